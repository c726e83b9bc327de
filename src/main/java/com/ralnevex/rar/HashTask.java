package com.ralnevex.rar;

import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import com.gpt.winrar.R;

// AsyncTask to calculate file or all files hash and fill the hash list.
class HashTask extends AsyncTask<Void, Integer, Void> {
    final TaskFragment fragment; // Link to the parent fragment.

    HashTask(TaskFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Runs on the UI thread before doInBackground, so views can be touched here.
     */
    protected void onPreExecute() {
        // Clear previous results if available.
        for (int i = 0 ; i < fragment.hashItems.size() ; i++) {
            HashItem item = (HashItem)fragment.hashItems.get(i);
            item.hash = null;
            fragment.hashItems.set(i, item);
        }

        // Disable Export, it is empty anyway until we finish at least one file hash.
        ((Button)fragment.hostActivity.findViewById(R.id.info_save)).setEnabled(false);
        ((Button)fragment.hostActivity.findViewById(R.id.info_copy)).setEnabled(false);

        final ListView listView = (ListView)fragment.hostActivity.findViewById(R.id.info_checksum_list);

        // Remove file name from the path, so it shows only relative path to root subfile directory.
        String longName = PathF.removeNameFromPath(fragment.selNames[0]);

        // Initialize listAdapter. Further hash results will be shown in its listView.
        fragment.listAdapter = new HashListAdapter(fragment, fragment.hostActivity, fragment.hashItems, longName);
        listView.setAdapter(fragment.listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView a, View v, int position, long id) {
                HashItem hi = (HashItem)listView.getItemAtPosition(position);
                // Rows not hashed yet have nothing to copy.
                if (hi.hash != null) {
                    // Copy the hash value to clipboard.
                    Toast.makeText(fragment.hostActivity, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                    SystemF.copyToClipboard(hi.hash);
                }
            }
        });

        ((ProgressBar)fragment.hostActivity.findViewById(R.id.info_progress)).setProgress(0);
    }

    protected Void doInBackground(Void... stub) {
        byte[] data = new byte[32 * 1024];
        // Bytes read across all files, so progress covers the whole selection against totalSize.
        long done = 0;

        // Run the hashing algorithm.
        for (int c = 0 ; c < fragment.hashItems.size() && !isCancelled() ; c++) {
            HashItem item = (HashItem) fragment.hashItems.get(c);
            FileInputStream fis = null;

            // A failure on one file leaves its hash null, and the loop goes on with the next file.
            try {
                fis = new FileInputStream(item.name);
                MessageDigest digest = null;
                Checksum crc = null;
                try {
                    // Any other id leaves both digest and crc null, and the file gets no hash.
                    switch (fragment.hashButton) {
                        case R.id.info_md5:
                            digest = MessageDigest.getInstance("MD5");
                            break;
                        case R.id.info_sha1:
                            digest = MessageDigest.getInstance("SHA-1");
                            break;
                        case R.id.info_sha256:
                            digest = MessageDigest.getInstance("SHA-256");
                            break;
                        case R.id.info_crc32:
                            crc = new CRC32();
                            break;
                    }
                } catch (NoSuchAlgorithmException e) {}
                if (digest != null || crc != null) {
                    int nread;
                    int blockCount = 0;
                    while ((nread = fis.read(data)) > 0) {
                        if (crc != null)
                            crc.update(data, 0, nread); // Standard CRC32.
                        else
                            digest.update(data, 0, nread);

                        done += nread;
                        // Checked per block, so a cancel takes effect within one 32 KB read.
                        if (isCancelled())
                            break;
                        // Update the activity progress bar from time to time.
                        if ((++blockCount & 0xf) == 0)
                            publishProgress((int) (done / (float) fragment.totalSize * 100f));
                    }
                    if (crc != null)
                        item.hash = String.format("%08x", crc.getValue()); // Lower case.
                    else
                        item.hash = StrF.bytesToHex(digest.digest());
                    fragment.hashItems.set(c, item);

                    // Sent after each file so the list redraws with the new hash. With totalSize
                    // 0, 0/0f is NaN and the int cast gives 0.
                    publishProgress((int) (done / (float) fragment.totalSize * 100f));
                }
            } catch (IOException e) {
            } catch(Exception e) {
            } finally {
                if (fis != null)
                    try { fis.close(); } catch(Exception e) {}
            }
        }

        return null;
    }

    // Listener to update the progress bar and add list entries.
    protected void onProgressUpdate(Integer... values) {
        // The host activity may be detached at this point.
        if (fragment.hostActivity != null) {
            ProgressBar pBar = (ProgressBar) fragment.hostActivity.findViewById(R.id.info_progress);
            // Scales percent to the bar's maximum. For example, a max of 1000 at 25 gives 250.
            pBar.setProgress(pBar.getMax() * values[0] / 100);
            fragment.listAdapter.notifyDataSetChanged(); // Redraw the listView.
        }
    }

    // Called on UI thread after the task is cancelled.
    protected void onCancelled() {
        // Runs once doInBackground returns after cancel(false), and closes the dialog with its
        // result.
        if (fragment.hostActivity != null)
            fragment.hostActivity.doClose(); // Analogous to cancel button pressed.
    }

    protected void onPostExecute(Void stub) {
        // Export is enabled once the loop ends. Files without a hash are left out of the exported
        // text.
        if (fragment.hostActivity != null) {
            ((Button) fragment.hostActivity.findViewById(R.id.info_save)).setEnabled(true);
            ((Button)fragment.hostActivity.findViewById(R.id.info_copy)).setEnabled(true);
        }
    }
} // End HashTask
