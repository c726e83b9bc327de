/*
 * Main screen activity: it loads the native library, builds the navigation drawer, toolbar and
 * file list, and routes menu, key, dialog and drawer events to command helpers. On a fresh start
 * it looks for files sent or viewed from another app. Sent files open an extract or add dialog and
 * set closeOnDone, so the add and extract result handlers finish the activity. A viewed path opens
 * as a folder or archive; otherwise the folder is just listed. Child activities return through
 * onActivityResult, which offers each result to ExFile before onCommandResult refreshes and moves
 * the list. FileListViewer, OpenExternalFile and closeOnDone survive recreation through the
 * instance Bundle.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.gpt.winrar.R;

import java.io.File;
import java.util.ArrayList;

import utils.act.core.SDialog;

/**
 * Dialog button clicks arrive through DlgCallback and drawer navigation through
 * NavDrawer.Callback, and both are forwarded to the list viewer or to the delete command.
 */
public class MainActivity extends AppCompatActivity
        implements DlgFragment.DlgCallback, NavDrawer.Callback
{
    /**
     * Created in onCreate after openExternal, which it receives; nearly every handler below reads
     * or drives it.
     */
    FileListViewer listViewer;
    /**
     * Holds files sent or viewed from other apps and externalStartedTime, which onPause and
     * onResume compare with the clock.
     */
    OpenExternalFile openExternal;
    NavDrawer navDrawer;
    /**
     * Set only when the activity was started to handle sent files, so finishing after that one
     * command turns the activity into a one-shot dialog; saved with the instance state so
     * recreation keeps it.
     */
    private boolean closeOnDone;
    /**
     * prevBackTime and quickBackCount record Back presses that stepped back in history;
     * onBackPressed uses the count to decide whether to show the long-press hint.
     */
    private long prevBackTime;
    private int quickBackCount;

    /**
     * Runs once when the class loads, before any instance; a failed native load is recorded in
     * App.ctx().libLoadError rather than thrown, so onCreate can show an error dialog instead of
     * crashing.
     */
    static
    {
        try
        {
            System.loadLibrary("ralnevex_rar");
        }
        catch (UnsatisfiedLinkError e)
        {
            App.ctx().libLoadError = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Called before super.onCreate and setContentView so the theme it sets can affect the
        // views inflated afterwards.
        SystemF.setTheme(this, 1);
        super.onCreate(savedInstanceState);

        // Close a duplicate instance started from the launcher when the app task already exists.
        if (!isTaskRoot())
        {
            Intent intent = getIntent();
            String action = intent.getAction();
            // Only an intent with nonzero flags, the MAIN action and the LAUNCHER category is
            // closed; a view or send intent keeps running even when it is not the task root. The
            // return after finish skips building views for an activity that is closing.
            if (intent.getFlags() != 0 && action != null
                    && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && action.equals(Intent.ACTION_MAIN))
            {
                finish();
                return;
            }
        }

        // With false as the last argument, defaults from R.xml.preferences are applied only when
        // they have not been applied before, so user changes are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // The drawer wraps the main layout, so its content view is set first and init runs once
        // those views exist.
        navDrawer = new NavDrawer(this);
        setContentView(navDrawer.getContentView(R.layout.activity_main));

        new SDialog(this);

        navDrawer.init();

        Toolbar tb = (Toolbar) findViewById(R.id.mainlist_toolbar);
        setSupportActionBar(tb);
        ActionBar ab = getSupportActionBar();

        // Shows the home button that the drawer toggle uses; onOptionsItemSelected gives the
        // toggle the first look at each item.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        FavoritesAdd.initFavList();
        GetIcon.getInstance().setConfig();

        // The order matters because FileListViewer takes the OpenExternalFile instance in its
        // constructor.
        openExternal = new OpenExternalFile(this);
        listViewer = new FileListViewer(this, openExternal);

        // When the native library failed to load, only the error dialog is shown and no folder is
        // read or archive opened.
        if (App.ctx().libLoadError)
        {
            DlgFragment.infoMsg(this,  R.string.error_title, StrF.st(R.string.error_rarlib_load),
                    6);
        }
        else if (savedInstanceState == null)
        {
            // Do not process sent or viewed files again when restarted from recent apps.
            boolean launchedFromHistory = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

            // Sent files take priority over a viewed name, and both are skipped when the activity
            // is relaunched from recent apps so the same intent is not handled twice.
            String files[] = launchedFromHistory ? null : openExternal.getSentFiles();
            if (files != null && files.length > 0)
            {
                // The folder of the first sent file is shown when it is writable, otherwise the
                // usual folder is read; either way the sent files are pinned as the selection.
                String dir = PathF.removeNameFromPath(files[0]);
                if (SystemF.isPathWritable(dir))
                    listViewer.changeDir(dir);
                else
                    listViewer.readFiles();

                listViewer.setFixedSelection(files);
                closeOnDone = true;
                // A single name that PathF.isArcName accepts leads to extraction; two sent files,
                // or one that is not an archive, lead to the add dialog with the first file's
                // folder as the place for the new archive.
                if (files.length == 1 && PathF.isArcName(files[0]))
                {
                    CmdExtract.getExtrOpt(this, "", files);
                }
                else
                {
                    CmdAdd.getArcName(this, files, dir);
                }
            }
            else
            {
                String name = launchedFromHistory ? null : openExternal.getNameToView();

                if (name != null)
                {
                    // A viewed directory is browsed; anything else opens as an archive with an
                    // empty filter, and processingExternalOpen marks the list as opened from
                    // outside.
                    if ((new File(name)).isDirectory())
                    {
                        listViewer.changeDir(PathF.removeEndSlash(name));
                    }
                    else
                    {
                        listViewer.openArchive(name, "");
                        listViewer.processingExternalOpen = true;
                    }
                }
                else
                {
                    listViewer.readFiles();
                }
            }
        }
        else
        {
            // The viewer and openExternal read back what their saveState calls stored, and
            // closeOnDone is read under the same key written in onSaveInstanceState, so the keys
            // must match.
            listViewer.setState(savedInstanceState);
            openExternal.setState(savedInstanceState);
            closeOnDone = savedInstanceState.getBoolean("closeOnDone");
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes the drawer, then steps back through list history, and leaves the
        // activity only when historyBack returns false.
        if (navDrawer.isOpen())
        {
            navDrawer.close();
        }
        else if (listViewer.historyBack())
        {
            // Count quick successive Back presses to suggest a long press for exiting.
            long curTime = System.currentTimeMillis();
            // Example: three history steps, each under 2000 ms after the previous one, give counts
            // 0, 1 and 2, so the next Back that exits shows the hint. The first step resets to 0
            // because prevBackTime starts at 0, and any gap of 2000 ms or more resets it again.
            if (curTime - prevBackTime < 2000)
                quickBackCount++;
            else
                quickBackCount = 0;
            prevBackTime = curTime;
        }
        else
        {
            if (quickBackCount > 1)
            {
                Hints.showHint(R.string.hint_long_back_close,
                        Hints.HINT_LONG_PRESS_TO_CLOSE, 5);
            }
            // The password cache is reset before the activity closes, as it is for the long-press
            // exit.
            PasswordCache.getInstance().reset();

            super.onBackPressed();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        listViewer.activityPaused();

        // Background work in GetIcon is disabled while paused and enabled again in onResume; the
        // two calls are kept paired.
        GetIcon.getInstance().setDisableBackground(true);

        // externalStartedTime survives this pause only if the pause came within 1000 ms of it
        // being set. Example: a start at 0 and a pause at 300 keep it, while a pause at 1500
        // clears it, so onResume ignores it.
        if (openExternal.externalStartedTime != 0 && System.currentTimeMillis()-openExternal.externalStartedTime>1000)
        {
            openExternal.externalStartedTime = 0;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        listViewer.activityResumed();

        openExternal.deleteOld();

        // A kept start time older than 5000 ms counts as a return from an external app:
        // Advert.doInterstitial runs with request and result codes 0 and null data, and the time
        // is cleared so it fires once.
        if (openExternal.externalStartedTime != 0 &&
                System.currentTimeMillis()-openExternal.externalStartedTime > 5000)
        {
            // Return from external application.
            Advert.getInstance().doInterstitial(this, 0, 0, null);
            openExternal.externalStartedTime = 0;
        }

        GetIcon.getInstance().setDisableBackground(false);

        Advert.getInstance().load();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Tracking the Back key down lets the system deliver onKeyLongPress; returning true
        // consumes the down event, and a short press still reaches onBackPressed on key up.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            event.startTracking();
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // A long press on Back exits at once from any folder depth, skipping the history steps
            // in onBackPressed, after resetting the password cache.
            PasswordCache.getInstance().reset();
            finish();
            return true;
        }
        else
        {
            return super.onKeyLongPress(keyCode, event);
        }
    }

    public boolean onCreateOptionsMenu(Menu mn)
    {
        getMenuInflater().inflate(R.menu.main, mn);
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // syncState after the state is restored makes the drawer toggle icon match whether the
        // drawer is open.
        navDrawer.mDrawerToggle.syncState();
    }

    @Override
    public void recreate()
    {
        // GetIcon is notified before the activity is torn down and rebuilt; the settings result in
        // case 21 calls this.
        GetIcon.getInstance().onActivityRecreate();
        super.recreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        navDrawer.mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer toggle handles the home button; with no file list yet, every other item is
        // ignored but still reported as handled.
        if (navDrawer.mDrawerToggle.onOptionsItemSelected(item))
            return true;

        super.onOptionsItemSelected(item);

        if (listViewer.fileList == null)
            return true;

        switch (item.getItemId())
        {
            case R.id.maincmd_add:
            {
                // Adding is refused while an archive is open; otherwise autoSelectAll(false)
                // prepares the selection, which is sent with the current folder to the add dialog.
                if (listViewer.arcMode)
                {
                    Toast.makeText(this, R.string.close_arcmode, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    listViewer.autoSelectAll(false);
                    CmdAdd.getArcName(this, listViewer.getSelected(true), listViewer.getDir());
                }
            }
            break;
            case R.id.maincmd_extract:
            {
                // arcMode is passed to getSelected here, whereas add passes true and send and file
                // info pass false.
                listViewer.autoSelectAll(true);
                CmdExtract.getExtrOpt(this, listViewer.getArcName(), listViewer.getSelected(listViewer.arcMode));
            }
            break;
            case R.id.maincmd_delete:
            {
                // Inside an archive, delete is allowed only for arcFormat 0 or 1; any other format
                // shows a warning and stops. Repair applies the same check below.
                if (listViewer.arcMode && listViewer.arcInfo.arcFormat!=0 && listViewer.arcInfo.arcFormat!=1)
                {
                    DlgFragment.infoMsg(this, R.string.warning, StrF.st(R.string.error_rar_zip_only),
                            4);
                    return true;
                }
                // Write access is checked on the archive file when inside one and on the current
                // folder otherwise, and the delete is only offered if that check passes.
                String path = listViewer.arcMode ? listViewer.getArcName() : listViewer.curDir;
                if (ExternalCard.isPathWritableInfo(this, path))
                    CmdDelete.askDelete(this, listViewer.getSelected(listViewer.arcMode));
            }
            break;
            case R.id.maincmd_test:
            {
                listViewer.autoSelectAll(true);
                // Testing goes through the extract path with an empty destination and null options
                // in place of a dialog result.
                CmdExtract.doOptExtract(this, listViewer.getArcName(), "", listViewer.getSelected(listViewer.arcMode), null);
            }
            break;
            case R.id.maincmd_send:
            {
                listViewer.openExternal.sendFiles(listViewer.getArcName(), listViewer.getArcDir(), listViewer.getSelected(false));
            }
            break;
            case R.id.maincmd_info:
            {
                if (listViewer.arcMode)
                {
                    InfoArchive.showInfo(this, listViewer.getArcName(), listViewer.arcInfo);
                }
                else
                {
                    listViewer.autoSelectAll(false);
                    InfoFiles.showInfo(this, listViewer.getSelected(false));
                }
            }
            break;
            case R.id.maincmd_repair:
            {
                if (listViewer.arcMode && listViewer.arcInfo.arcFormat!=0 && listViewer.arcInfo.arcFormat!=1)
                {
                    DlgFragment.infoMsg(this, R.string.warning, StrF.st(R.string.error_rar_zip_only),
                            4);
                    return true;
                }
                CmdRepair.askRepair(this, listViewer);
            }
            break;
            case R.id.maincmd_benchmark:
            {
                // Benchmark runs in BackgroundCommand with operation type 7 and an empty command
                // data object; request code 18 has no case in onCommandResult.
                RarJni.LibCmdData cmdData = new RarJni.LibCmdData();
                Intent intent = new Intent(this, BackgroundCommand.class);
                intent.putExtra("cmdoptype", 7);
                intent.putExtra("cmddata", cmdData);
                startActivityForResult(intent, 18);
            }
            break;
            case R.id.maincmd_settings:
            {
                // Settings return under request code 21, whose handler refreshes the list and
                // recreates the activity.
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, 21);
            }
            break;
            case R.id.maincmd_help:
            {
                Intent intent = new Intent(this, Help.class);
                intent.putExtra("helptopic", "contents.html");
                startActivity(intent);
            }
            break;
            case R.id.maincmd_removeads:
            {
                // error starts empty, so the ternary takes its second branch and the toast shows
                // only the purchase_failed text.
                String msg = StrF.st(R.string.purchase_failed);
                String error = "";
                error += (error.length() > 0) ? ". "+msg+"." : msg;
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        // Keys written here are read back in onCreate when a saved Bundle is present.
        super.onSaveInstanceState(bundle);
        listViewer.saveState(bundle);
        openExternal.saveState(bundle);

        bundle.putBoolean("closeOnDone", closeOnDone);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // ExFile gets the first look at each result, and when it returns true the command handlers
        // are skipped.
        if (ExFile.onActivityResult(this, requestCode, resultCode, data))
            return; // Handled in ExFile.

        onCommandResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches a child activity result by request code; codes with no case are ignored. Several
     * cases let Advert.doInterstitial take over and return early when it returns true, skipping
     * the list refresh. RESULT_OK and the literal -1 are the same value on Android, so both forms
     * test for success.
     */
    public void onCommandResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 1:
            {
                // On success file watching is stopped before the add starts, as it is before
                // extract, repair and delete; on cancel a sent-files session finishes here.
                if (resultCode == RESULT_OK)
                {
                    listViewer.stopFileWatching();
                    CmdAdd.doOptAdd(this, listViewer, data);
                }
                else if (closeOnDone)
                    finish();
                listViewer.autoUnselectAll();
            }
            break;
            case 2:
            {
                if (resultCode == RESULT_OK)
                {
                    listViewer.stopFileWatching();
                    CmdExtract.doOptExtract(this, listViewer.getArcName(), listViewer.getArcDir(),
                            listViewer.getSelected(listViewer.arcMode), data);
                }
                else if (closeOnDone)
                    finish();
                // The automatic selection is cleared whether the extract started or was cancelled.
                if (listViewer.fileList != null)
                    listViewer.autoUnselectAll();
            }
            break;
            case 4:
            {
                if (resultCode == -1 && Advert.getInstance().doInterstitial(this, requestCode, resultCode, data))
                    return;

                update(false, true);

                // On success the list moves to the folder that removeNameFromPath gives for the
                // returned arcname, only if it differs from curDir, and then highlights the
                // archive.
                if (resultCode == -1 && data != null)
                {
                    String arcName = data.getStringExtra("arcname");
                    if (arcName != null)
                    {
                        if (ExternalCard.isHomeFolder(arcName))
                            OneTimeNotify.show(this, OneTimeNotify.MsgType.EXTERNAL_CARD);

                        String dest = PathF.removeNameFromPath(arcName);
                        if (!dest.equals(listViewer.curDir))
                            listViewer.changeDir(dest);
                        listViewer.goTo(arcName);
                    }
                }
                // closeOnDone finishes the activity after this command whatever the result code.
                if (closeOnDone)
                    finish();
            }
            break;
            case 5:
            {
                // With null data only a forced refresh runs, followed by the closeOnDone check.
                if (data !=null)
                {
                    if (resultCode == RESULT_OK && Advert.getInstance().
                            doInterstitial(this, requestCode, resultCode, data))
                        return;

                    String destPath = data.getStringExtra("destpath");
                    // dispextr is true when the extra is absent.
                    boolean dispExtr = data.getBooleanExtra("dispextr", true);

                    if (destPath != null && ExternalCard.isHomeFolder(destPath))
                        OneTimeNotify.show(this, OneTimeNotify.MsgType.EXTERNAL_CARD);

                    if (dispExtr && destPath != null)
                    {
                        // The toast about opening the extracted folder appears only when the
                        // folder changes and the activity is not about to close.
                        if (!destPath.equals(listViewer.curDir) && !closeOnDone)
                            Toast.makeText(this, String.format(StrF.st(R.string.open_extracted_folder),
                                    destPath), Toast.LENGTH_SHORT).show();
                        listViewer.changeDir(destPath);
                        String selectAfter = data.getStringExtra("gotoname");
                        // A gotoname that is missing or equal to "*" leaves the list without a
                        // highlighted item.
                        if (selectAfter != null && !selectAfter.equals("*"))
                            listViewer.goTo(PathF.pointToName(selectAfter));
                    }
                    else
                    {
                        // When the extracted folder is not displayed, the current folder is
                        // refreshed and the entry named by destPath is highlighted.
                        update(true, false);
                        if (destPath != null)
                            listViewer.goTo(PathF.pointToName(destPath));
                    }
                }
                else
                {
                    update(true, false);
                }
                if (closeOnDone)
                    finish();
            }
            break;
            case 6:
            {
                if (resultCode == RESULT_OK && Advert.getInstance().doInterstitial(this, requestCode, resultCode, data))
                    return;

                listViewer.autoUnselectAll();
            }
            break;
            case 7:
            {
                if (resultCode == -1 && Advert.getInstance().doInterstitial(this, requestCode, resultCode, data))
                    return;

                update(false, true);
            }
            break;
            case 8:
            {
                if (resultCode == -1)
                {
                    listViewer.openArchiveComplete(data);
                }
            }
            break;
            case 15:
                if (resultCode == -1)
                    openExternal.doOpen();
                break;
            case 16:
                if (resultCode == -1)
                {
                    listViewer.stopFileWatching();
                    CmdRepair.doRepair(this, listViewer);
                }
                else
                {
                    listViewer.autoUnselectAll();
                }
                break;
            case 17:
            {
                // A forced refresh runs first whatever the result; unlike case 4 there is no
                // Advert step and no closeOnDone check.
                update(true, true);

                if (resultCode == -1)
                {
                    String arcName = data.getStringExtra("arcname");
                    if (arcName != null)
                    {
                        if (ExternalCard.isHomeFolder(arcName))
                            OneTimeNotify.show(this, OneTimeNotify.MsgType.EXTERNAL_CARD);

                        String dest = PathF.removeNameFromPath(arcName);
                        if (!dest.equals(listViewer.curDir))
                            listViewer.changeDir(dest);
                        listViewer.goTo(arcName);
                    }
                }
            }
            break;
            case 19:
            {
                if (resultCode == RESULT_OK)
                {
                    String folderName = data.getStringExtra("foldername");
                    // The folder is created on disk only outside an archive; in arcMode only the
                    // refresh and goTo run.
                    if (!listViewer.arcMode)
                        NewFolder.createFileFolder(this, folderName);
                    update(true, true);
                    listViewer.goTo(PathF.pointToName(folderName));
                }
            }
            break;
            case 20:
            {
                // The body runs only when doInterstitial returns false, the reverse of the early
                // returns in the cases above.
                if (resultCode == -1 && !Advert.getInstance().doInterstitial(this, requestCode, resultCode, data))
                {
                    String destPath = data.getStringExtra("destpath");
                    if (destPath != null && ExternalCard.isHomeFolder(destPath))
                        OneTimeNotify.show(this, OneTimeNotify.MsgType.EXTERNAL_CARD);
                    update(false, true);
                    String fileName = data.getStringExtra("fname");
                    if (fileName != null)
                        listViewer.goTo(fileName);
                }
            }
            break;
            case 21:
            {
                // The list is refreshed and the activity recreated; then any history list whose
                // preference is off is cleared by saving an empty list, and a missing preference
                // counts as on.
                listViewer.update(false, true);
                recreate();

                SharedPreferences sp = SystemF.getSharedPref();
                if (!sp.getBoolean("prefs_archistory", true))
                {
                    SharedPreferences.Editor ed = sp.edit();
                    SystemF.prefStringsSave(ed, "ArcHistory", new ArrayList<String>());
                    ed.apply();
                }
                if (!sp.getBoolean("prefs_extr_folder_history", true))
                {
                    SharedPreferences.Editor ed = sp.edit();
                    SystemF.prefStringsSave(ed, "ExtrPathHistory", new ArrayList<String>());
                    ed.apply();
                }
                // GetIcon reads its configuration again here, since the settings may have changed
                // it.
                GetIcon.getInstance().setConfig();
            }
            break;
            case 22:
            {
                if (resultCode == RESULT_OK)
                {
                    String fileName = data.getStringExtra("fname");
                    update(false, true);
                    listViewer.goTo(fileName);
                }
                else
                {
                    listViewer.autoUnselectAll();
                }
            }
            break;
            case 24:
                if (resultCode == -1)
                    openExternal.doSend(null);
                break;
            case 25:
                if (resultCode == -1)
                {
                    String fileName = data.getStringExtra("fname");
                    if (fileName != null)
                    {
                        listViewer.update(true, true);
                        listViewer.goTo(fileName);
                    }
                }
                listViewer.autoUnselectAll();
                break;
            case 26:
                if (resultCode == RESULT_OK)
                    listViewer.editFavorite(data.getIntExtra("resint", 0));
                break;
            case 27:
            {
                if (resultCode == -1)
                {
                    String folderName = data.getStringExtra("foldername");
                    if (folderName != null)
                        listViewer.changeDir(folderName);
                }
                break;
            }
            case 29:
            {
                if (resultCode == -1)
                {
                    String mask = data.getStringExtra("resstr");
                    boolean select = data.getBooleanExtra("maskselect", true);
                    SelectionMenu.maskSelect(listViewer, mask, select);
                }
            }
            break;
            case 30:
            {
                if (resultCode == -1)
                {
                    String arcName = data.getStringExtra("arcname");
                    String filter = data.getStringExtra("foldername");
                    if (arcName != null)
                        listViewer.openArchive(arcName, filter);
                    else
                        listViewer.changeDir(filter);
                }
            }
            break;
            case 37:
                if (resultCode == RESULT_OK)
                    Toast.makeText(this, R.string.purchase_completed, Toast.LENGTH_SHORT).show();
                else
                {
                    // An empty error string shows no toast.
                    String errMsg = Purchase.getErrorStringFromIntent(data);
                    if (!errMsg.isEmpty())
                        Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
                }
                break;
       }

    }

    @Override
    public void onDlgClick(int dialogId, int btn)
    {
        // For dialog 2, button -1 starts the delete after file watching is stopped; any other
        // button clears the automatic selection.
        if (dialogId==2)
        {
            if (btn==-1)
            {
                listViewer.stopFileWatching();
                CmdDelete.doDelete(this, listViewer.getArcName(), listViewer.getSelected(listViewer.arcMode));
            }
            else
            {
                listViewer.autoUnselectAll();
            }
        }
        // Dialog 6 finishes the activity whichever button was pressed.
        if (dialogId == 6)
        {
            finish();
        }
    }

    /**
     * Used by the result handlers above; force and newDir pass straight to the viewer.
     */
    public void update(boolean force, boolean newDir)
    {
        listViewer.update(force, newDir);
    }

    @Override
    public void navigationEvent(int type, int code, String pathToGo)
    {
        // Drawer navigation is passed to the viewer unchanged.
        listViewer.navigationEvent(type, code, pathToGo);
    }
}
