package com.ralnevex.rar;

import android.os.AsyncTask;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;

import com.gpt.winrar.R;

// AsyncTask to gather file information and write it to UI.
class InfoTask extends AsyncTask<Void, Void, Void> {
    final TaskFragment fragment; // Link to the parent fragment.

    InfoTask(TaskFragment fragment) {
        this.fragment = fragment;
    }

    protected Void doInBackground(Void... stub) {
        // Cancel is checked per selected name here and per entry in calcItemSize.
        for (String fileName : fragment.selNames) {
            if (isCancelled())
                break;
            calcItemSize(new File(fileName));
        }
        return null;
    }

    // Calculate folder and file count, total size and fill item list for checksums.
    private void calcItemSize(File file) {
        // Paths that no longer exist are skipped and counted nowhere.
        if (!isCancelled() && file.exists()) {
            // Symlinked directories are counted as files and not entered, which also avoids loops
            // through links.
            if (file.isDirectory() && !SystemF.isSymlink(file)) {
                fragment.folderCount++;
                File[] items = file.listFiles();
                // listFiles returns null when a folder cannot be read. Such folders are counted
                // but add no files.
                if (items != null)
                    for (File item : items)
                        calcItemSize(item);
            } else {
                fragment.fileCount++;
                fragment.totalSize += file.length();

                HashItem item = new HashItem(fragment);
                item.name = file.getAbsolutePath();
                fragment.hashItems.add(item);
            }
        }
    }

    protected void onPostExecute(Void stub) {
        super.onPostExecute(stub);

        // The host activity may be detached at this point.
        if (fragment.hostActivity != null) {
            // Grouping follows the default locale.
            NumberFormat numberFormat = NumberFormat.getIntegerInstance(); // Returns 0 digits after point and auto locale.
            ((TextView) fragment.hostActivity.findViewById(R.id.info_file_count)).setText(numberFormat.format(fragment.fileCount));
            ((TextView) fragment.hostActivity.findViewById(R.id.info_folder_count)).setText(numberFormat.format(fragment.folderCount));
            ((TextView) fragment.hostActivity.findViewById(R.id.info_total_size)).setText(numberFormat.format(fragment.totalSize));

            // With no files found, the hash buttons stay disabled, so HashTask never runs on an
            // empty list.
            if (fragment.fileCount > 0) {
                // Enable hash calculation buttons.
                for (int id : new int[]{R.id.info_md5, R.id.info_sha1, R.id.info_sha256, R.id.info_crc32})
                    ((Button) fragment.hostActivity.findViewById(id)).setEnabled(true);
            }
        }
    }
} // End InfoTask
