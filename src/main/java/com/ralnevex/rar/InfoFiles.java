package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.gpt.winrar.R;

/**
 * Info dialog for the selected files: counts, total size and checksums, gathered by tasks kept in
 * a retained fragment.
 */
public class InfoFiles extends AppCompatActivity {
    int cancelCount; // Counts "Back" keys, touches outside of dialog borders.
    TaskFragment retainedFragment; // To save its data between screen rotations.
    String savedName; // Name of saved checksum file.

    // Call info dialog.
    public static void showInfo(Activity parent, String[] names) {
        // An empty selection never starts the activity, since onCreate reads selNames[0].
        if (names.length == 0)
            Toast.makeText(parent, R.string.no_files_selected, Toast.LENGTH_SHORT).show();
        else {
            Intent infoIntent = new Intent(parent, InfoFiles.class);
            infoIntent.putExtra("selnames", names);
            // Request code 25. The result carries "fname" only when a checksum list was saved (see
            // doClose).
            parent.startActivityForResult(infoIntent, 25);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SystemF.setTheme(this, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_files);
        android.support.v7.app.ActionBar actionBar=getSupportActionBar(); actionBar.setDisplayShowHomeEnabled(false);
        // Restores the saved checksum file name after rotation, so doClose can still report it.
        if (savedInstanceState != null)
            savedName = savedInstanceState.getString("savedName");

        Intent intent = getIntent();
        String[] selNames = intent.getStringArrayExtra("selnames");
        EditText pathName = (EditText) findViewById(R.id.info_file_pathname);
        // Title and path are set only for a single file. With several files the title stays unset.
        if (selNames.length == 1) {
            setTitle(PathF.pointToName(selNames[0]));
            pathName.setText(selNames[0]);
        } else
            pathName.setVisibility(View.GONE);  // No need to show the path with multiple files.

        // Find the saved fragment (screen rotation).
        FragmentManager fm = getSupportFragmentManager();
        // Same tag as used below when adding. After rotation the existing fragment and its running
        // tasks are reused instead of starting new ones.
        retainedFragment = (TaskFragment)fm.findFragmentByTag("InfoFragment");
        // If not retained, create the fragment and an information gathering task.
        if (retainedFragment == null) {
            retainedFragment = new TaskFragment();
            Bundle args = new Bundle();
            args.putStringArray("selnames", selNames);
            retainedFragment.setArguments(args); // The fragment will load this data from Bundle.
            fm.beginTransaction().add(retainedFragment, "InfoFragment").commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A recreated activity starts with savedName null, so it is kept here across rotation.
        outState.putString("savedName", savedName);
    }

    // Dialog is cancelled if 'Back' button or any touch outside of it are detected.
    // To exit we need to receive two cancel signals in a row, otherwise the user
    // can accidentally break the task if clicks twice, we already broke it with first
    // click and have no screen feedback for second.
    @Override
    public void onBackPressed() {
        // The first cancel only stops running tasks and the second one exits. If no task runs,
        // cancel() itself closes through doClose.
        retainedFragment.cancel();
        if (++cancelCount>1)
            super.onBackPressed();
    }

    // Call from XML.
    public void btnclose_clicked(View v) {
        retainedFragment.cancel();
        if (++cancelCount>1)
            finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent Event) {
        // Only the first outside touch cancels. Later ones fall through to the default handler and
        // never close the dialog.
        if(Event.getAction()== MotionEvent.ACTION_OUTSIDE && ++cancelCount==1)
            retainedFragment.cancel();
        else
            return super.onTouchEvent(Event);
        return true;
    }

    /**
     * Reports RESULT_OK even when nothing was saved, so callers check for "fname".
     */
    void doClose() {
        Intent intent = new Intent();
        if (savedName!=null)
            intent.putExtra("fname", savedName);
        setResult(RESULT_OK, intent);
        finish();
    }

    // Call from XML.
    public void btnhelp_clicked(View v) {
        Intent intent=new Intent(this,Help.class);
        intent.putExtra("helptopic", "info_files.html");
        startActivity(intent);
    }
}
