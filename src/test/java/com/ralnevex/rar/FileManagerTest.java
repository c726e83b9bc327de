/*
 * Checks the file-side commands of MainActivity: copy, cut and paste, rename, delete, new folder,
 * selection by mask, favorites and history in the navigation drawer, file info with checksums, and
 * sending or opening files with other apps. Commands are reached the way a user reaches them:
 * longPress opens a row's popup menu, pick runs one of its items, and okDialog confirms the latest
 * dialog. Later steps in a test depend on the files left on disk by earlier steps. Results are
 * checked on disk, in the list rows, or in the intents the activity started.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.gpt.winrar.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

// Delete, rename, file info, clipboard, new folder and selection, the drawer and sending on the
// file side, through MainActivity.
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest
{
  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();

  // Long press on the row name; returns the popup menu it opens.
  static PopupMenu longPress(MainActivity main,String name)
  {
    ListView list=(ListView)main.findViewById(R.id.mainlist_list);
    int pos=FileListTest.rows(main,R.id.mainlist_list).indexOf(name);
    // The looper is idled first so the list has created its child views, which the long-click
    // listener is given.
    shadowOf(Looper.getMainLooper()).idle();
    // getChildAt counts only visible rows, so the adapter position is shifted by the first visible
    // position.
    list.getOnItemLongClickListener().onItemLongClick(list,list.getChildAt(pos-list.getFirstVisiblePosition()),pos,pos);
    return ShadowPopupMenu.getLatestPopupMenu();
  }

  static void pick(PopupMenu popup,int id)
  {
    // The click listener is called directly, with the menu item found by its id.
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
  }

  static void okDialog()
  {
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  @Test
  public void copyCutRenameDelete() throws Exception
  {
    FileListTest.write(tmp.getRoot(),"a.txt",10);
    FileListTest.write(tmp.getRoot(),"b.txt",20);
    FileListTest.write(tmp.getRoot(),"sub/c.txt",30);
    MainActivity main=FileListTest.start(tmp.getRoot());
    main.listViewer.selectAll(true);
    ((ListItem)main.listViewer.fileList.get(1)).selected=false;
    pick(longPress(main,"a.txt"),R.id.menu_mainctx_copy);
    FileListTest.click(main,R.id.mainlist_list,"sub");
    pick(longPress(main,"c.txt"),R.id.menu_mainctx_paste);
    Flow.follow(main);
    assertEquals(List.of("..","a.txt","b.txt","c.txt"),FileListTest.rows(main,R.id.mainlist_list));

    // sub/a.txt gets new content, so the cut and paste back to the root can be told apart from the
    // root's own a.txt.
    java.nio.file.Files.write(new File(tmp.getRoot(),"sub/a.txt").toPath(),"changed".getBytes());
    pick(longPress(main,"a.txt"),R.id.menu_mainctx_cut);
    FileListTest.click(main,R.id.mainlist_list,"..");
    pick(longPress(main,"a.txt"),R.id.menu_mainctx_paste);
    BackgroundCommand bc=(BackgroundCommand)Flow.next(main);
    AskReplace ask=(AskReplace)Flow.waitNext(bc);
    ask.btnreplace_clicked(null);
    Flow.finish(ask,bc);
    Flow.finish(bc,main);
    assertEquals("changed",new String(Files.readAllBytes(new File(tmp.getRoot(),"a.txt").toPath())));
    // Cut means move: after the replace, the source copy is gone.
    assertFalse(new File(tmp.getRoot(),"sub/a.txt").exists());

    FileListTest.write(tmp.getRoot(),"c.txt",30);
    // The list is reread so that the c.txt just written shows up before the rename collides with
    // it.
    main.listViewer.readFiles();
    pick(longPress(main,"b.txt"),R.id.menu_mainctx_rename);
    CmdRename ren=(CmdRename)Flow.next(main);
    ((EditText)ren.findViewById(R.id.getstring_string)).setText("c.txt");
    ren.btnok_clicked(null);
    // Renaming b.txt to the existing c.txt asks to replace it; after confirming, c.txt has b.txt's
    // 20 bytes.
    okDialog();
    Flow.finish(ren,main);
    assertEquals(20,new File(tmp.getRoot(),"c.txt").length());
    assertEquals(List.of("..","sub","a.txt","c.txt"),FileListTest.rows(main,R.id.mainlist_list));

    pick(longPress(main,"sub"),R.id.menu_mainctx_delete);
    okDialog();
    Flow.follow(main);
    assertFalse(new File(tmp.getRoot(),"sub").exists());
    assertEquals(List.of("..","a.txt","c.txt"),FileListTest.rows(main,R.id.mainlist_list));
  }

  // Each replace is asked for: after a confirmed replace failed, and for a name that differs only
  // in case from a separate existing file.
  @Test
  public void renameAsksBeforeEachReplace() throws Exception
  {
    FileListTest.write(tmp.getRoot(),"x.txt",10);
    FileListTest.write(tmp.getRoot(),"X.txt",20);
    FileListTest.write(tmp.getRoot(),"full/f.txt",1);
    MainActivity main=FileListTest.start(tmp.getRoot());
    pick(longPress(main,"x.txt"),R.id.menu_mainctx_rename);
    CmdRename ren=(CmdRename)Flow.next(main);
    EditText name=(EditText)ren.findViewById(R.id.getstring_string);
    name.setText("full");
    ren.btnok_clicked(null);
    // The replace of the folder full is confirmed, but it fails because the folder is not empty,
    // and a "Cannot rename" message follows.
    okDialog();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Cannot rename"));
    name.setText("X.txt");
    ren.btnok_clicked(null);
    shadowOf(Looper.getMainLooper()).idle();
    // X.txt differs from x.txt only in case, yet it is a separate file, so the replace is asked
    // for again and nothing is changed yet.
    assertTrue(shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getMessage().toString().endsWith("X.txt already exists. Replace it?"));
    assertEquals(20,new File(tmp.getRoot(),"X.txt").length());
    assertTrue(new File(tmp.getRoot(),"x.txt").exists());
  }

  @Test
  public void newFolderAndSelectByMask() throws Exception
  {
    FileListTest.write(tmp.getRoot(),"a.txt",1);
    FileListTest.write(tmp.getRoot(),"b.bin",1);
    MainActivity main=FileListTest.start(tmp.getRoot());
    pick(longPress(main,"a.txt"),R.id.menu_mainctx_new_folder);
    NewFolder nf=(NewFolder)Flow.next(main);
    ((EditText)nf.findViewById(R.id.getstring_string)).setText("made");
    nf.btnok_clicked(null);
    Flow.finish(nf,main);
    assertTrue(new File(tmp.getRoot(),"made").isDirectory());
    // Creating a folder that already exists reports "already exists" instead of failing without a
    // message.
    NewFolder.createFileFolder(main,new File(tmp.getRoot(),"made").getAbsolutePath());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getMessage().toString().contains("already exists"));

    // A long press on the status line opens the selection menu.
    main.findViewById(R.id.mainlist_status).performLongClick();
    pick(ShadowPopupMenu.getLatestPopupMenu(),R.id.menu_select_select_by_mask);
    SelectionMenu mask=(SelectionMenu)Flow.next(main);
    ((EditText)mask.findViewById(R.id.getstring_string)).setText("*.txt");
    mask.btnok_clicked(null);
    Flow.finish(mask,main);
    assertEquals(List.of(main.listViewer.curDir+"/a.txt"),List.of(main.listViewer.getSelected(false)));
    // The status shows the selected count over the total count; with made, a.txt and b.bin listed,
    // "*.txt" selects 1 of 3.
    assertEquals("1 / 3",((TextView)main.findViewById(R.id.mainlist_status)).getText().toString());
    main.findViewById(R.id.mainlist_status).performLongClick();
    pick(ShadowPopupMenu.getLatestPopupMenu(),R.id.menu_select_invert);
    // Inverting the selection of 1 out of 3 selects the other 2.
    assertEquals(2,main.listViewer.getSelectedCount());

    FileListTest.write(tmp.getRoot(),"a(1).txt",1);
    FileListTest.write(tmp.getRoot(),"a1.txt",1);
    main.listViewer.readFiles();
    main.listViewer.selectAll(false);
    main.findViewById(R.id.mainlist_status).performLongClick();
    pick(ShadowPopupMenu.getLatestPopupMenu(),R.id.menu_select_select_by_mask);
    mask=(SelectionMenu)Flow.next(main);
    ((EditText)mask.findViewById(R.id.getstring_string)).setText("a(1).*");
    mask.btnok_clicked(null);
    Flow.finish(mask,main);
    assertEquals(List.of(main.listViewer.curDir+"/a(1).txt"),List.of(main.listViewer.getSelected(false)));
  }

  @Test
  public void favoritesAndHistoryFromDrawer() throws Exception
  {
    FileListTest.write(tmp.getRoot(),"fav/x.txt",1);
    new ArchiveReadTest().tmp=tmp;
    MainActivity main=FileListTest.start(tmp.getRoot());
    FileListTest.click(main,R.id.mainlist_list,"fav");
    main.navigationEvent(NavDrawer.GROUP_COMMANDS,NavDrawer.COMMAND_FAV_ADD,null);
    FavoritesAdd add=(FavoritesAdd)org.robolectric.Robolectric.buildActivity(FavoritesAdd.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    add.btnok_clicked(null);
    main.onBackPressed();
    // After the favorite is saved, back returns from fav to the root.
    assertEquals(tmp.getRoot().getAbsolutePath(),main.listViewer.curDir);

    // The drawer is refilled so that it includes the new favorite.
    main.navDrawer.fillList();
    ExpandableListView drawer=(ExpandableListView)main.findViewById(R.id.left_drawer);
    int fav=FavoritesAdd.getFavNames().indexOf("fav");
    // The drawer is an expandable list, so the child in the favorites group is turned into a flat
    // row position before it is clicked.
    int flat=drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(NavDrawer.GROUP_FAVORITES,fav));
    drawer.performItemClick(null,flat,fav);
    assertEquals(new File(tmp.getRoot(),"fav").getAbsolutePath(),main.listViewer.curDir);

    main.navigationEvent(NavDrawer.GROUP_COMMANDS,NavDrawer.COMMAND_FAV_ORGANIZE,"organize");
    PopupList list=(PopupList)Flow.next(main);
    shadowOf(Looper.getMainLooper()).idle();
    list.createItems();
    android.widget.LinearLayout items=(android.widget.LinearLayout)list.findViewById(R.id.popuplist_linearlayout);
    // The favorites are the last rows of the organize list, so the row is found by counting back
    // from the end: childCount minus the number of favorites plus fav.
    items.getChildAt(items.getChildCount()-FavoritesAdd.getFavNames().size()+fav).performClick();
    Flow.finish(list,main);
    FavoritesAdd edit=(FavoritesAdd)org.robolectric.Robolectric.buildActivity(FavoritesAdd.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    ((EditText)edit.findViewById(R.id.favadd_name)).setText("renamed fav");
    edit.btnok_clicked(null);
    assertEquals("renamed fav",FavoritesAdd.getFavNames().get(fav));

    FileListTest.write(tmp.getRoot(),"src/a.txt",5);
    ArchiveReadTest.bsdtar(new File(tmp.getRoot(),"src"),"--format","zip","-cf","../h.zip","a.txt");
    main.listViewer.changeDir(tmp.getRoot().getAbsolutePath());
    ArchiveReadTest.open(main,"h.zip");
    // Leaving the archive through ".." keeps it in the history, and history entry 0 then reopens
    // h.zip in archive mode.
    main.listViewer.changeDir("..");
    main.navigationEvent(NavDrawer.GROUP_HISTORY,0,"h.zip");
    Flow.follow(main);
    assertTrue(main.listViewer.arcMode);
    assertEquals(new File(tmp.getRoot(),"h.zip").getAbsolutePath(),main.listViewer.getArcName());
  }

  @Test
  public void fileInfoChecksumsCopyAndSave() throws Exception
  {
    byte[] data="checksum me".getBytes();
    Files.write(new File(tmp.getRoot(),"a.txt").toPath(),data);
    MainActivity main=FileListTest.start(tmp.getRoot());
    pick(longPress(main,"a.txt"),R.id.menu_mainctx_info);
    InfoFiles info=(InfoFiles)Flow.next(main);
    Flow.waitFor(() -> ((TextView)info.findViewById(R.id.info_file_count)).getText().length()>0);
    assertEquals("1",((TextView)info.findViewById(R.id.info_file_count)).getText().toString());
    assertEquals(String.valueOf(data.length),((TextView)info.findViewById(R.id.info_total_size)).getText().toString());
    info.findViewById(R.id.info_sha256).performClick();
    // The copy button is enabled only after the hash has been computed, so waiting for it means
    // the SHA-256 value is ready.
    Flow.waitFor(() -> info.findViewById(R.id.info_copy).isEnabled());
    String sha=StrF.bytesToHex(MessageDigest.getInstance("SHA-256").digest(data));
    assertEquals(sha,((HashItem)info.retainedFragment.hashItems.get(0)).hash);
    info.findViewById(R.id.info_copy).performClick();
    ClipboardManager cm=(ClipboardManager)main.getSystemService(Context.CLIPBOARD_SERVICE);
    // The copied line has the hex hash, two spaces, the file name and a newline.
    assertEquals(sha+"  a.txt\n",cm.getPrimaryClip().getItemAt(0).getText().toString());
    info.findViewById(R.id.info_save).performClick();
    Browse browse=(Browse)Flow.next(info);
    // The proposed save name is the file's base name followed by "_sha256.txt".
    assertEquals("a_sha256.txt",((EditText)browse.findViewById(R.id.browse_savename)).getText().toString());
    browse.btnok_clicked(null);
    Flow.finish(browse,info);
    assertEquals(sha+"  a.txt\n",new String(Files.readAllBytes(new File(tmp.getRoot(),"a_sha256.txt").toPath())));
  }

  @Test
  public void sendAndOpenWithOtherApps() throws Exception
  {
    FileListTest.write(tmp.getRoot(),"src/a.txt",5);
    ArchiveReadTest.bsdtar(new File(tmp.getRoot(),"src"),"--format","zip","-cf","../s.zip","a.txt");
    MainActivity main=FileListTest.start(tmp.getRoot());
    shadowOf(main).clickMenuItem(R.id.maincmd_send);
    // Send with nothing selected only shows a toast.
    assertEquals(StrF.st(R.string.no_files_selected),org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    main.listViewer.selectAll(true);
    shadowOf(main).clickMenuItem(R.id.maincmd_send);
    Intent chooser=shadowOf(main).getNextStartedActivity();
    Intent send=chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE,send.getAction());
    // Select all picks the folder src and s.zip, and the two items go out together as one
    // ACTION_SEND_MULTIPLE with two streams.
    assertEquals(2,send.<android.net.Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

    ArchiveReadTest.open(main,"s.zip");
    main.listViewer.selectAll(true);
    shadowOf(main).clickMenuItem(R.id.maincmd_send);
    Flow.follow(main);
    send=shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    File sent=new File(((android.net.Uri)send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getPath());
    assertEquals("a.txt",sent.getName());
    // Sending from inside an archive first extracts the entry into a folder whose name starts with
    // TEMP_PREFIX.
    assertTrue(sent.getParentFile().getName().startsWith(OpenExternalFile.TEMP_PREFIX));

    FileListTest.click(main,R.id.mainlist_list,"a.txt");
    Flow.follow(main);
    // Clicking a file inside the archive extracts it and starts ACTION_VIEW on the extracted copy.
    Intent view=shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW,view.getAction());
    assertEquals("a.txt",view.getData().getLastPathSegment());

    // A leftover folder with TEMP_PREFIX and an "open_" name is made by hand to see what a new
    // start does with it.
    File old=new File(main.getExternalFilesDir(null),OpenExternalFile.TEMP_PREFIX+"open_1000");
    old.mkdirs();
    FileListTest.start(tmp.getRoot());
    // Starting the list again removes the leftover open_ folder but keeps the file that was
    // extracted for sending.
    assertFalse(old.exists());
    assertTrue(sent.exists());
  }
}
