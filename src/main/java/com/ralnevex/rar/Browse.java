/*
 * Activity that lets a caller pick a file, a folder, or a name to save under, with the mode chosen
 * by intent extras. It returns the chosen path in the "browseres" extra with RESULT_OK, or returns
 * RESULT_CANCELED. onCreate picks the layout from the mode flags and sets the starting folder,
 * either from the intent or from saved state, then hands listing to the nested FileListViewer,
 * which reads the activity's flags and filter. Each folder change through the viewer pushes the
 * previous folder onto a history, so Back revisits earlier folders before leaving the activity.
 * Drawer events and the results of requests 19 and 30 are forwarded to the viewer.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.gpt.winrar.R;

import java.io.File;

public class Browse extends AppCompatActivity implements NavDrawer.Callback {

    FileListViewer listViewer;
    NavDrawer navDrawer;

    // Browse for a folder instead of a file.
    boolean browseForFolder;
    // Show the file name field for saving.
    boolean saveFile;
    // Filter file extensions.
    String[] filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SystemF.setTheme(this, 1);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        browseForFolder = intent.getBooleanExtra("browseflonly", false);
        saveFile = intent.getBooleanExtra("browsesavefile", false);
        filter = intent.getStringArrayExtra("browseflt");
        navDrawer = new NavDrawer(this);
        
        // saveFile is tested first, so if both flags are true the save layout is used.
        // btnhelp_clicked picks its help topic in the same order.
        int mainLayoutId =
                saveFile ?
                R.layout.activity_browse_save :
                browseForFolder ?
                        R.layout.activity_browse_folder :
                        R.layout.activity_browse_file;
        
        setContentView(navDrawer.getContentView(mainLayoutId));
        navDrawer.init();

        Toolbar toolbar = (Toolbar) findViewById(R.id.browse_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Non-null here because the toolbar was installed as the support action bar just above.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        listViewer = new FileListViewer(this, this);

        String initalDir;
        // On a fresh start, the folder and the save name come from the intent. After recreation,
        // the folder comes from the saved "CurDir" key and the viewer restores its own state, so
        // the save name field is not overwritten.
        if (savedInstanceState==null)
        {
            initalDir = intent.getStringExtra("browsesrc");

            if (saveFile)
            {
                // Initialize file name field.
                String srcName = intent.getStringExtra("fname");
                EditText saveName = (EditText) findViewById(R.id.browse_savename);
                saveName.setText(srcName);
            }
        }
        else
        {
            initalDir = savedInstanceState.getString("CurDir");

            listViewer.setState(savedInstanceState);
        }
        // Convert an empty path to the root folder and remove the trailing slash.
        if (initalDir.isEmpty())
            initalDir = "/";
        // For example, "/sdcard/" becomes "/sdcard", while "/" stays "/" because of the length
        // check.
        if (initalDir.endsWith("/") && initalDir.length() > 1)
            initalDir = initalDir.substring(0, initalDir.length() - 1);

        // The title is a string resource id passed by the caller, defaulting to browse_common.
        setTitle(intent.getIntExtra("browsetitle", R.string.browse_common));
        // curDir is assigned directly rather than through changeDir, so the starting folder is not
        // pushed onto the history.
        listViewer.curDir = initalDir;
        listViewer.readFiles();
    }

    /**
     * Back is handled in order: close the drawer, then step back in folder history, and only when
     * the history is exhausted finish the activity.
     */
    @Override public void onBackPressed() {
        // If navigation drawer is open, then back closes it.
        if (navDrawer.isOpen()) {
            navDrawer.close();
        }
        // We do not handle back if we had switched in history to previous folder.
        else if (!listViewer.historyBack())
            super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate when the activity is recreated.
        outState.putString("CurDir", listViewer.curDir);
        listViewer.saveState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        listViewer.activityPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        listViewer.activityResumed();
    }

    // Hamburger animation.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        navDrawer.mDrawerToggle.syncState();
    }

    // Hamburger rotation.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        navDrawer.mDrawerToggle.onConfigurationChanged(newConfig);
    }

    // Hamburger button.
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true whether or not the drawer toggle handled the item.
        if (navDrawer.mDrawerToggle.onOptionsItemSelected(item))
            return true;
        return true;
    }

    /**
     * Returns curDir passed through PathF.addEndSlash, whereas btnok_clicked returns curDir
     * unchanged when not saving.
     */
    public void btnfolderonly_clicked(View v) {
        Intent i=new Intent();
        i.putExtra("browseres", PathF.addEndSlash(listViewer.curDir));
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    public void btnok_clicked(View v) {
        Intent i=new Intent();

        if (saveFile) {
            EditText fileName = (EditText) findViewById(R.id.browse_savename);
            String res = fileName.getText().toString();

            // The typed name is appended without checks, so an empty field yields just the folder
            // part.
            String resName = PathF.addEndSlash(listViewer.curDir) + res;
            i.putExtra("browseres", resName);
        } else {
            // Return the current folder to the calling program.
            i.putExtra("browseres", listViewer.curDir);
        }

        setResult(Activity.RESULT_OK, i);
        finish();
    }

    public void btnhelp_clicked(View v) {
        Intent intent = new Intent(this, Help.class);
        String helpTopic = saveFile?"save_file.html":
            browseForFolder?"browse_for_folder.html":"browse_for_file.html";
        intent.putExtra("helptopic", helpTopic);
        startActivity(intent);
    }

    public void btncancel_clicked(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // Request 19 delivers a new folder name. The folder is created and the list is reread
            // before goTo, so the new entry exists when the cursor moves to it.
            case 19:
                if (resultCode == Activity.RESULT_OK) {
                    String newFolderName = data.getStringExtra("foldername");
                    NewFolder.createFileFolder(this, newFolderName);

                    listViewer.readFiles();
                    listViewer.goTo(newFolderName);
                }
                break;
            case 30:
                if (resultCode == Activity.RESULT_OK) {
                    String arcName = data.getStringExtra("arcname");
                    String pickedFolder = data.getStringExtra("foldername");
                    // A non-null "arcname" opens that archive at the picked folder. Otherwise only
                    // the folder is changed, which also records history.
                    if (arcName != null)
                        listViewer.openArchive(arcName, pickedFolder);
                    else
                        listViewer.changeDir(pickedFolder);
                }
                break;
        }
    }

    @Override
    public void navigationEvent(int eventId, int folderType, String folderName) {
        listViewer.navigationEvent(eventId, folderType, folderName);
    }

    /**
     * Binds the shared list logic to the browse_list view and supplies Browse-specific click,
     * long-click and history behaviour. It reads the mode flags and filter from the owning Browse.
     */
    static class FileListViewer extends FileListBase {
        final Browse browse;

        FileListViewer(Browse _browse, Activity _hostActivity) {
            super(_hostActivity, R.id.browse_list, false);
            browse = _browse;
        }

        /**
         * Shows curDir in the selected-name view, then calls the base overload with the extension
         * filter and the folder-only flag.
         */
        public void readFiles() {
            TextView selName = (TextView) hostActivity.findViewById(R.id.browse_selectedname);
            selName.setText(curDir);
            readFiles(browse.filter, browse.browseForFolder);
        }

        /**
         * The old folder is pushed before curDir changes, unless historyBack has locked the
         * history. After rereading, goTo(oldCurDir) highlights the folder just left, for example
         * the child folder after moving up to its parent.
         */
        public void changeDir(String newDir) {
            String oldCurDir;
            historyAdd();

            oldCurDir = curDir;
            curDir = super.changeDir(curDir, newDir);
            readFiles();

            // Set hilight on previous dir.
            goTo(oldCurDir);
        }

        /**
         * A folder click navigates into it. In save mode a file click only fills the name field.
         * Otherwise the file's full path is returned and the activity closes.
         */
        protected void processClick(ListItem li) {
            if (li.dir)
                changeDir(li.name);
            else if (browse.saveFile) {
                // Copy the file name to the name field. Do not close Browse.
                EditText exeName = (EditText) browse.findViewById(R.id.browse_savename);
                exeName.setText(li.name);
            } else {
                // Select a file and return full path and file name.
                Intent i=new Intent();
                String fullName = PathF.addEndSlash(curDir) + li.name;
                i.putExtra("browseres", fullName);
                browse.setResult(Activity.RESULT_OK, i);
                browse.finish();
            }
        }

        /**
         * preservePosition is true only for the duration of this reread and is reset right after.
         */
        @Override
        protected void dirContentsChanged() {
            // Reread the list keeping the current position.
            preservePosition = true;
            readFiles();
            preservePosition = false;
        }

        /**
         * Only the new-folder item is acted on; true is returned for any item.
         */
        @Override
        protected void processLongClick(View v, int index) {
            // Show context menu with the folder creation command.
            PopupMenu popup = new PopupMenu(hostActivity, v);

            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.context_browse, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_mainctx_new_folder:
                            NewFolder.askNewFolder(hostActivity, curDir);
                            break;
                    }
                    return true;
                }
            });

            popup.show();
        }

        // Skip history entries which no longer exist as folders.
        public boolean historyBack() {
            boolean res = false;

            for (;;) {
                String dir = historyGet();
                if (dir == null) {
                    break;
                }

                File curDirectory = new File(dir);
                if (!curDirectory.exists() || !curDirectory.isDirectory()) {
                    continue;
                }

                // Prevent adding current dir to history during changeDir call.
                historyLock = true;
                changeDir(dir);
                historyLock = false;

                res = true;
                break;
            }

            return res;
        }

        /**
         * Overload used by changeDir; forwards curDir to the base class unless historyLock is set.
         */
        private void historyAdd() {
            // Memorize previous directory.
            if (!historyLock)
                super.historyAdd(curDir);
        }
    }
}
