package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

import com.gpt.winrar.R;

// The fragment retains over screen rotations, allowing our background tasks
// to continue using references to it even after their parent activity is killed.
public class TaskFragment extends Fragment implements View.OnClickListener {
    /**
     * Null while detached, for example during rotation. Tasks check it before touching the UI.
     */
    InfoFiles hostActivity; // Parent activity.
    private InfoTask infoTask; // Information gathering task.
    private HashTask hashTask; // Checksum calculation task.
    HashListAdapter listAdapter; // Data adapter for ListView.
    String[] selNames; // Selected files names, retrieved in onCreate.
    long fileCount; // File count, for Info purposes.
    long folderCount; // Folder count, for Info purposes.
    /**
     * Sum of file lengths in bytes. HashTask divides by it for progress.
     */
    long totalSize; // Total size of selected files, calculated by InfoTask.
    ArrayList hashItems; // List of all files with fields for associated hash names.
    /**
     * Chooses the algorithm and the save-file suffix. It is 0 until a hash button is clicked.
     */
    int hashButton; // Hash type for recent button click.

    // this method is only called once for each fragment.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        // Set by InfoFiles before the fragment is added.
        selNames = getArguments().getStringArray("selnames");

        // Disable all buttons, activate them after determining file count.
        for (int id : new int[]{R.id.info_md5, R.id.info_sha1, R.id.info_sha256, R.id.info_crc32, R.id.info_save, R.id.info_copy})
            ((Button) hostActivity.findViewById(id)).setEnabled(false);

        // Create and initialize the arrayList for checksums calculation.
        hashItems = new ArrayList();

        infoTask = new InfoTask(this);
        infoTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Attach the hash buttons to fragment, so we can process their events here.
        for (int id : new int[]{R.id.info_md5, R.id.info_sha1, R.id.info_sha256, R.id.info_crc32, R.id.info_save, R.id.info_copy})
            ((Button)hostActivity.findViewById(id)).setOnClickListener(this);

        // Null until the first hash run creates it in HashTask.onPreExecute.
        if (listAdapter != null) {
            // Restore listAdapter after screen rotation.
            ListView listView = (ListView) hostActivity.findViewById(R.id.info_checksum_list);
            listView.setAdapter(listAdapter);
        }
        // No own view. The fragment drives the activity's layout.
        return null;
    }

    // this method is called when the fragment is associated with an activity.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = (InfoFiles)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostActivity = null;
    }

    void cancel() {
        // && binds tighter than ||, so this holds when either task is running.
        if (infoTask != null && infoTask.getStatus() == AsyncTask.Status.RUNNING
                || hashTask!=null && hashTask.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(false) does not interrupt. The tasks stop at their next isCancelled check.
            if (infoTask!=null) infoTask.cancel(false);
            if (hashTask!=null) hashTask.cancel(false);
        } else
            hostActivity.doClose();
    }

    // Main click event handler.
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.info_md5:
            case R.id.info_sha1:
            case R.id.info_sha256:
            case R.id.info_crc32:
                // Stored before starting, so HashTask and the save name both use this algorithm.
                hashButton = v.getId();

                if (hashTask != null) {
                    hashTask.cancel(false);
                    // Continue without waiting for results, we start a new task anyway.
                }
                hashTask = new HashTask(this);
                hashTask.execute();

                break;
            case R.id.info_save:
                saveChecksumListStart();
                break;
            case R.id.info_copy:
                Toast.makeText(hostActivity, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                SystemF.copyToClipboard(getChecksumList());
                break;
        }
    }

    // Generate the string with calculated checksums and file names.
    private String getChecksumList() {
        // Remove file name from the path, so it shows only relative path to root subfile directory.
        String lname = PathF.removeNameFromPath(selNames[0]);

        // Only hashed items are listed, one per line as hash, two spaces, relative name. For
        // example: "00001a2b  a.txt".
        String result = "";
        // Same prefix rule as HashListAdapter, so exported names match the list.
        int curDirLength = lname.length()+1;
        for (HashItem item : (ArrayList<HashItem>)hashItems)
            if (item.hash != null) {
                int len = item.name.length();
                String curName = item.name.substring(Math.min(len, curDirLength));
                result += item.hash+"  "+curName+'\n';
            }
        return result;
    }

    // Called before showing the file browsing activity
    // to ask user for name of file being saved.
    private void saveChecksumListStart() {
        Intent intent = new Intent(hostActivity, Browse.class);
        intent.putExtra("browsesavefile", true);
        intent.putExtra("browsetitle", R.string.save_file);

        // Current directory for Browse screen.
        intent.putExtra("browsesrc", PathF.removeNameFromPath(selNames[0]));

        String name = "";
        // One file uses its name passed through PathF.setExt plus "_". Several files use
        // "checksum_". The algorithm and ".txt" follow, as in "checksum_sha256.txt".
        if (selNames.length == 1)
            name += PathF.setExt(PathF.pointToName(selNames[0]), null)+"_";
        else
            name += "checksum_";
        switch (hashButton) {
            case R.id.info_md5:    name += "md5";    break;
            case R.id.info_sha1:   name += "sha1";   break;
            case R.id.info_sha256: name += "sha256"; break;
            case R.id.info_crc32:  name += "crc32";  break;
        }
        name += ".txt";
        intent.putExtra("fname", name);

        // Request code 3 is matched in this fragment's onActivityResult.
        startActivityForResult(intent, 3);
    }

    // Called for checksums saving to complete after file name is entered by user.
    private void saveChecksumListComplete(String dstFilePath) {
        File dstFile = new File(dstFilePath);
        OutputStream fileStream = null;
        try {
            fileStream = ExFile.getOutputStream(dstFile);
            // Written as UTF-8 so non-ASCII file names are kept.
            fileStream.write(getChecksumList().getBytes(Charset.forName("UTF-8")));
            // Stored so doClose returns the saved path as "fname".
            if (hostActivity != null)
                hostActivity.savedName = dstFilePath;
        } catch (IOException e) {
            // On failure savedName stays as it was.
            DlgFragment.infoMsg(hostActivity, R.string.error_title, String.format(StrF.st(R.string.error_file_create), dstFilePath), 4);
        } finally {
            if (fileStream != null)
                try { fileStream.close(); } catch(IOException e) {}
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case 3:
                // If browsing is cancelled, nothing is saved.
                if (resultCode == Activity.RESULT_OK)
                    saveChecksumListComplete(data.getStringExtra("browseres"));
                break;
        }
    }
}
