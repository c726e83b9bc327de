/*
 * Shared base of the app's file lists. It wires a ListView's click and long click to subclass
 * hooks, fills fileList from curDir with a ".." row, sorts it, and binds it through one
 * FileListAdapter that is refreshed afterwards. The list is also stored in App.ctx().fileList,
 * which saveState and setState use with curDir, arcMode and the folder history. While the activity
 * is active and no archive is open, a FileObserver on curDir calls dirContentsChanged on the UI
 * thread after a change. Pausing stops the watching; resuming restarts it or rereads a folder that
 * was modified meanwhile.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.FileObserver;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gpt.winrar.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A folder listing shown in a ListView: reading, sorting, "..", folder history, going to a name,
 * state save and restore, and watching the folder for changes. Subclasses decide what a click does.
 */
public abstract class FileListBase
{
  static final String HISTORY_SEPARATOR="|";
  /**
   * historyAdd drops the oldest entry once the history exceeds 100.
   */
  private static final int HISTORY_SIZE=100;

  Activity hostActivity;
  ListView listView;
  Status status;
  String curDir="/";
  String arcDir="";
  boolean arcMode;
  InfoArchive.ArcInfo arcInfo=new InfoArchive.ArcInfo();
  ArrayList fileList;
  long lastFileReadTime;
  boolean preservePosition;
  boolean historyLock;
  boolean updateOnResume;
  /**
   * Only the main list attaches the selection menu to its status view, when its adapter is first
   * created.
   */
  private final boolean mainList;
  private ArrayList<String> history=new ArrayList<>();
  private FileObserver observer;
  /**
   * True between activityPaused and activityResumed. It blocks starting a watcher and discards
   * observer events that are already queued.
   */
  private boolean paused;

  FileListBase(Activity activity,int listId,boolean mainList)
  {
    hostActivity=activity;
    this.mainList=mainList;
    listView=(ListView)activity.findViewById(listId);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent,View view,int position,long id)
      {
        processClick((ListItem)fileList.get(position));
      }
    });
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    {
      public boolean onItemLongClick(AdapterView<?> parent,View view,int position,long id)
      {
        processLongClick(view,position);
        return true;
      }
    });
  }

  protected abstract void processClick(ListItem item);

  protected abstract void processLongClick(View view,int position);

  protected abstract void dirContentsChanged();

  public abstract void changeDir(String dir);

  public void openArchive(String file,String dir)
  {
  }

  // Lists curDir: folders only when foldersOnly, and files whose names end with a filter entry.
  public void readFiles(String[] filter,boolean foldersOnly)
  {
    // The same list object is reused and cleared, so an adapter already bound to it sees the new
    // contents on notifyDataSetChanged.
    if (fileList==null)
      fileList=new ArrayList<ListItem>();
    fileList.clear();
    File[] files=new File(curDir).listFiles();
    // listFiles returns null for a missing or unreadable folder, which leaves only the ".." row.
    if (files!=null)
      for (File file : files)
      {
        boolean dir=file.isDirectory();
        // Folders always pass. With filter {".rar"} a file "A.RAR" is kept, because matching
        // ignores case. With foldersOnly every file is dropped, and a null filter keeps all files.
        if (!dir && (foldersOnly || filter!=null && !matchesFilter(file.getName(),filter)))
          continue;
        ListItem item=new ListItem();
        item.name=file.getName();
        item.dir=dir;
        item.size=dir ? 0 : file.length();
        item.mtime=file.lastModified();
        fileList.add(item);
      }
    addUpDir();
    // Stamped after reading, so activityResumed can compare it with the folder's modification
    // time.
    lastFileReadTime=System.currentTimeMillis();
    App.ctx().fileList=fileList;
    displaySorted();
    // Restarts watching, since the observer stops itself after each event.
    startFileWatching();
  }

  private static boolean matchesFilter(String name,String[] filter)
  {
    for (String ext : filter)
      if (name.toLowerCase().endsWith(ext.toLowerCase()))
        return true;
    return false;
  }

  // The ".." row, shown everywhere but in the file system root.
  void addUpDir()
  {
    // In archive mode ".." is added even at the archive root.
    if (arcMode || !curDir.equals("/"))
    {
      ListItem up=new ListItem();
      up.name="..";
      up.dir=true;
      fileList.add(up);
    }
  }

  void displaySorted()
  {
    Collections.sort(fileList,new ListItem.SortFiles());
    displayFiles();
  }

  void displayFiles()
  {
    FileListAdapter adapter=(FileListAdapter)listView.getAdapter();
    if (adapter==null)
    {
      adapter=new FileListAdapter(this,fileList);
      listView.setAdapter(adapter);
      if (mainList)
        SelectionMenu.setListener(hostActivity.findViewById(R.id.mainlist_status),adapter,
            hostActivity,status,fileList);
    }
    else
      adapter.notifyDataSetChanged();
    // Without preservePosition every redisplay scrolls back to the top; activityResumed sets it
    // around its reread.
    if (!preservePosition)
      listView.setSelection(0);
  }

  // The new path after going from cur to dir: a full path, "..", or a name inside cur.
  String changeDir(String cur,String dir)
  {
    // A full path replaces cur, minus any trailing slash. A plain name is appended: "a" under
    // "/sdcard/Docs" gives "/sdcard/Docs/a".
    if (PathF.isFullPath(dir))
      return PathF.removeEndSlash(dir);
    if (dir.equals(".."))
    {
      String parent=PathF.removeNameFromPath(cur);
      // An empty parent becomes the root "/".
      return parent.isEmpty() ? "/" : parent;
    }
    return PathF.addEndSlash(cur)+dir;
  }

  // Moves the list to the row named like the last part of name.
  public void goTo(String name)
  {
    if (name==null || fileList==null)
      return;
    String shortName=PathF.pointToName(name);
    // The first row with exactly that case-sensitive name wins; with no match the position is left
    // unchanged.
    for (int i=0;i<fileList.size();i++)
      if (((ListItem)fileList.get(i)).name.equals(shortName))
      {
        listView.setSelection(i);
        return;
      }
  }

  void historyAdd(String entry)
  {
    // Repeating the newest entry is skipped, so staying in one place records it only once.
    if (!history.isEmpty() && history.get(history.size()-1).equals(entry))
      return;
    history.add(entry);
    if (history.size()>HISTORY_SIZE)
      history.remove(0);
  }

  // Takes the newest history entry, or null when the history is empty.
  String historyGet()
  {
    // Because the entry is removed, repeated calls walk back through the history.
    return history.isEmpty() ? null : history.remove(history.size()-1);
  }

  public void navigationEvent(int group,int id,String text)
  {
    switch (group)
    {
      case NavDrawer.GROUP_FAVORITES:
        // A null location, as for an unknown id, does nothing.
        String loc=FavoritesAdd.getLocation(hostActivity,id);
        if (loc!=null)
          changeDir(loc);
        break;
      case NavDrawer.GROUP_HISTORY:
        ArrayList<String> arcs=SystemF.prefStringsRead(SystemF.getSharedPref(),"ArcHistory");
        // id indexes the stored archive history; an id past its end is ignored.
        if (id<arcs.size())
          openArchive(arcs.get(id),"");
        break;
      case NavDrawer.GROUP_COMMANDS:
        if (id==NavDrawer.COMMAND_FAV_ADD)
        {
          Intent intent=new Intent(hostActivity,FavoritesAdd.class);
          intent.putExtra("favname",PathF.pointToName(curDir));
          intent.putExtra("favloc",curDir);
          hostActivity.startActivity(intent);
        }
        else
        {
          Intent intent=new Intent(hostActivity,PopupList.class);
          intent.putExtra("strlist",FavoritesAdd.getFavNames());
          intent.putExtra("popuptitle",text);
          // The favorite the user picks comes back to the host activity's onActivityResult with
          // request code 26.
          hostActivity.startActivityForResult(intent,26);
        }
        break;
    }
  }

  // Opens the favorite at pos, picked from "organize favorites", for editing in its place.
  void editFavorite(int pos)
  {
    Intent intent=new Intent(hostActivity,FavoritesAdd.class);
    intent.putExtra("favreplace",true);
    intent.putExtra("favpos",pos);
    intent.putExtra("favname",FavoritesAdd.getFavNames().get(pos));
    intent.putExtra("favloc",SystemF.prefStringsRead(SystemF.getSharedPref(),"FavLocations").get(pos).toString());
    hostActivity.startActivity(intent);
  }

  public void saveState(Bundle state)
  {
    state.putString("curDir",curDir);
    state.putBoolean("arcMode",arcMode);
    // The history goes into the bundle, while fileList is handed over through App.ctx() rather
    // than the bundle.
    state.putStringArrayList("history",history);
    App.ctx().fileList=fileList;
  }

  public void setState(Bundle state)
  {
    curDir=state.getString("curDir");
    arcMode=state.getBoolean("arcMode");
    history=state.getStringArrayList("history");
    fileList=App.ctx().fileList;
  }

  void startFileWatching()
  {
    // At most one observer exists at a time; the old one is stopped first.
    stopFileWatching();
    if (arcMode || paused)
      return;
    observer=new FileObserver(new File(curDir),FileObserver.CREATE|FileObserver.DELETE|
        FileObserver.MOVED_FROM|FileObserver.MOVED_TO|FileObserver.DELETE_SELF|FileObserver.MOVE_SELF)
    {
      @Override
      public void onEvent(int event,String path)
      {
        // The observer stops at its first event, so a burst of changes gives one
        // dirContentsChanged. Watching resumes only when startFileWatching runs again, for example
        // from readFiles.
        stopWatching();
        hostActivity.runOnUiThread(new Runnable()
        {
          public void run()
          {
            // Events arrive on the observer's own thread. The state is checked again on the UI
            // thread, since the activity may have paused or opened an archive meanwhile.
            if (!paused && !arcMode)
              dirContentsChanged();
          }
        });
      }
    };
    observer.startWatching();
  }

  public void stopFileWatching()
  {
    if (observer!=null)
      observer.stopWatching();
    observer=null;
  }

  public void activityPaused()
  {
    paused=true;
    stopFileWatching();
  }

  // Rereads the folder if it changed while the activity was away, then watches it again.
  public void activityResumed()
  {
    paused=false;
    if (fileList==null || arcMode)
      return;
    // updateOnResume forces a reread. Otherwise the folder is reread only if it was modified after
    // the last read, for example when a file was added while another activity was on top.
    if (updateOnResume || new File(curDir).lastModified()>lastFileReadTime)
    {
      updateOnResume=false;
      // Keeps the scroll position during this reread and is reset right after it.
      preservePosition=true;
      dirContentsChanged();
      preservePosition=false;
    }
    else
      startFileWatching();
  }
}
