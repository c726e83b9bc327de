/*
 * Builds and runs the long-press popup of the main list. processLongClick ignores the dummy row,
 * selects the pressed row if needed, builds its full path, and hides the items that do not fit the
 * mode or the row. doCommand dispatches on the chosen id and ends with a status refresh. Copy and
 * cut are the one exception: they return early after clearing the selection.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.gpt.winrar.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The popup menu of a long press on a row of the main list. The pressed row joins the selection,
 * and each item hands the selection on to the command that serves it.
 */
public class ContextMenu
{
  private final Activity activity;
  private final FileListViewer flv;

  ContextMenu(Activity activity,FileListViewer flv)
  {
    this.activity=activity;
    this.flv=flv;
  }

  void processLongClick(View view,int position)
  {
    final ListItem item=(ListItem)flv.fileList.get(position);
    if (item.isDummy())
      return;
    if (!item.selected)
    {
      // autoSelected marks a selection made by the press itself rather than by the user; copy and
      // cut clear it again.
      if (!flv.isAnythingSelected())
        flv.autoSelected=true;
      item.selected=true;
      ((FileListAdapter)flv.listView.getAdapter()).notifyDataSetChanged();
    }
    // In archive mode the path lies inside the archive under arcDir; otherwise it is a real file
    // under curDir.
    final String path=PathF.addEndSlash(flv.arcMode ? flv.arcDir : flv.curDir)+item.name;
    PopupMenu popup=new PopupMenu(activity,view);
    popup.getMenuInflater().inflate(R.menu.context_main,popup.getMenu());
    Menu menu=popup.getMenu();
    // Only a file on disk is probed, because isArchive opens the path with FileInputStream;
    // folders and entries of an open archive are not.
    boolean arcItem=!item.dir && !flv.arcMode && isArchive(path);
    // Extract here fits both an archive file on disk and the selection of an open archive; extract
    // to fits only the former.
    menu.findItem(R.id.menu_mainctx_extract_here).setVisible(arcItem || flv.arcMode);
    menu.findItem(R.id.menu_mainctx_extract_to).setVisible(arcItem);
    menu.findItem(R.id.menu_mainctx_add).setVisible(!flv.arcMode);
    menu.findItem(R.id.menu_mainctx_paste).setVisible(!Clipboard.getInstance().isEmpty());
    menu.findItem(R.id.menu_mainctx_new_folder).setVisible(!flv.arcMode);
    menu.findItem(R.id.menu_mainctx_add_fav).setVisible(!flv.arcMode && item.dir);
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
    {
      public boolean onMenuItemClick(MenuItem menuItem)
      {
        doCommand(menuItem.getItemId(),item,path);
        return true;
      }
    });
    popup.show();
  }

  void doCommand(int id,ListItem item,String path)
  {
    // Extract and delete use this selection; add, copy, cut and file info call getSelected(false)
    // instead.
    String[] selected=flv.getSelected(flv.arcMode);
    switch (id)
    {
      case R.id.menu_mainctx_extract_here:
        if (flv.arcMode)
          CmdExtract.doContextExtract(activity,flv.getArcName(),flv.getArcDir(),selected,
              PathF.removeNameFromPath(flv.getArcName()));
        else
          CmdExtract.doContextExtract(activity,"","",new String[]{path},flv.curDir);
        break;
      case R.id.menu_mainctx_extract_to:
        String dest=CmdExtract.proposeDestPath(activity,path,new String[]{path},true,true).path;
        CmdExtract.doContextExtract(activity,"","",new String[]{path},dest);
        break;
      case R.id.menu_mainctx_add:
        GetArcNameActivity.ArchivingOptions opt=new GetArcNameActivity.ArchivingOptions();
        ProfilesAdd.loadDefaultProfile(opt);
        // One selected item names the archive after that item, several after the current folder.
        // The extension comes from the default profile: rar when arcFormat is 0, otherwise zip.
        String name=selected.length==1 ? item.name : PathF.pointToName(flv.curDir);
        CmdAdd.doContextAdd(activity,PathF.addEndSlash(flv.curDir)+
            PathF.setExt(name,opt.arcFormat==0 ? "rar" : "zip"),flv.getSelected(false));
        break;
      case R.id.menu_mainctx_copy:
      case R.id.menu_mainctx_cut:
        Clipboard.getInstance().addNames(flv.arcMode ? flv.getArcName() : null,flv.getArcDir(),
            flv.getSelected(false),id==R.id.menu_mainctx_cut);
        // These calls replace the status.setSelected call at the end, which the early return
        // skips.
        flv.selectAll(false);
        flv.autoSelected=false;
        flv.setStatus();
        return;
      case R.id.menu_mainctx_paste:
        Clipboard.getInstance().paste(activity,flv.arcMode ? flv.getArcName() : null,
            flv.arcMode ? flv.getArcDir() : flv.curDir);
        break;
      case R.id.menu_mainctx_rename:
        CmdRename.askRename(activity,flv);
        break;
      case R.id.menu_mainctx_delete:
        // If the folder or archive is not writable, an info dialog with id 4 is shown and nothing
        // is deleted.
        if (ExternalCard.isPathWritableInfo(activity,flv.arcMode ? flv.getArcName() : flv.curDir))
          CmdDelete.askDelete(activity,selected);
        break;
      case R.id.menu_mainctx_new_folder:
        NewFolder.askNewFolder(activity,flv.curDir);
        break;
      case R.id.menu_mainctx_add_fav:
        Intent intent=new Intent(activity,FavoritesAdd.class);
        intent.putExtra("favname",item.name);
        intent.putExtra("favloc",path);
        activity.startActivity(intent);
        break;
      case R.id.menu_mainctx_info:
        if (flv.arcMode)
          InfoArchive.showInfo(activity,flv.getArcName(),flv.arcInfo);
        else
          InfoFiles.showInfo(activity,flv.getSelected(false));
        break;
    }
    flv.status.setSelected();
  }

  private static final byte[][] SIGNATURES={{'R','a','r','!',0x1a,0x07},{'P','K',3,4},{'P','K',5,6},
      {'7','z',(byte)0xbc,(byte)0xaf,0x27,0x1c},{0x1f,(byte)0x8b},{'B','Z','h'},
      {(byte)0xfd,'7','z','X','Z',0}};

  // Tells an archive by the signature at the start of the file, or "ustar" of a tar header.
  public static boolean isArchive(String name)
  {
    // 262 bytes reach past offset 257, where the five bytes compared with "ustar" lie.
    byte[] head=new byte[262];
    int read=0;
    try (InputStream in=new FileInputStream(name))
    {
      // A single read may return fewer bytes than asked, so it loops until the buffer is full or
      // the stream ends. A short file leaves read below 262.
      for (int n;read<head.length && (n=in.read(head,read,head.length-read))>0;)
        read+=n;
    }
    catch (IOException e)
    {
      // A file that cannot be opened or read counts as not an archive.
      return false;
    }
    for (byte[] sig : SIGNATURES)
      if (read>=sig.length && Arrays.equals(Arrays.copyOf(head,sig.length),sig))
        return true;
    // The tar check needs the full 262-byte head, so a shorter file never passes it.
    return read>=262 && new String(head,257,5).equals("ustar");
  }
}
