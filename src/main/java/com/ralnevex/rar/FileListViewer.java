/*
 * Browses either the device file system or the contents of an opened archive in one list,
 * switching on arcMode. In file mode the list is read from curDir on disk. Opening an archive
 * starts a background command activity. Its result reaches openArchiveComplete, which takes the
 * full archive entry list from the App object, and displayArcFiles then builds the visible level
 * for arcDir. Navigation records history entries as either a folder path or an archive name plus
 * separator plus archive dir, and historyLock stops replayed navigation from adding new entries.
 * Selection helpers work on fileList and skip dummy items, and fixedSelection, when set, replaces
 * the selection taken from the list.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.gpt.winrar.R;

import java.io.File;
import java.util.ArrayList;

// Display a hierarchy of files and subdirectories in file viewer mode.
public class FileListViewer extends FileListBase
{
	OpenExternalFile openExternal;
	App app;
	String lastArcName; // Absolute path for opened archive.
	/**
	 * Holds every entry of the opened archive, while fileList holds only the items shown for the
	 * current arcDir.
	 */
	ArrayList<ListItem> arcList;
	/**
	 * True when the selection was made by autoSelectAll or for a .rev repair, so that
	 * autoUnselectAll knows it may clear it.
	 */
	boolean autoSelected;
	boolean processingExternalOpen; // Flag for message differences.
	String[] fixedSelection;

	FileListViewer(MainActivity parent, OpenExternalFile dest)
	{
		super(parent,R.id.mainlist_list,true);
		app=App.ctx();
		SharedPreferences prefs=SystemF.getSharedPref();
		curDir=prefs.getString("prefs_start_folder", 
				Environment.getExternalStorageDirectory().getAbsolutePath());
		arcMode=false;
		this.hostActivity=parent;
		openExternal=dest;
		status=new Status(this);
	}
	
	public void saveState(Bundle state)
	{
		super.saveState(state);
		state.putString("arcDir",arcDir);
		state.putString("lastArcName",lastArcName);
		state.putBoolean("autoSelected",autoSelected);
		state.putSerializable("arcinfo", arcInfo);
		state.putStringArray("fixedSelection", fixedSelection);
		// The archive list goes to the App object rather than the bundle. setState takes it back
		// and clears the App reference.
		app.arcList=arcList;
	}

	public void setState(Bundle state)
	{
		super.setState(state);
		arcDir=state.getString("arcDir");
		lastArcName=state.getString("lastArcName");
		autoSelected=state.getBoolean("autoSelected");
		arcInfo=(InfoArchive.ArcInfo)state.getSerializable("arcinfo");
		fixedSelection=state.getStringArray("fixedSelection");
		arcList=app.arcList;
		app.arcList=null;

		// Is possible that arc system data were reset at this point in case of low memory shutdown. 
		// Re-read contents of archive in this case.
		if (arcMode && (arcList==null || fileList==null))
		{
			// arcMode stays false until openArchiveComplete sets it again after a successful read.
			arcMode=false;
			openArchive(lastArcName,arcDir);
		}
		else
		{
			setStatus();
			displayFiles();
		}
	}

	void setStatus()
	{
		if (arcMode)
			status.setDir(lastArcName,"/"+arcDir);
		else
			status.setDir(null,curDir);
	}
	
	// Display the hierarchy of files and folders in current directory.
	public void readFiles()
	{
		processingExternalOpen=false;
		arcMode=false;
		status.setDir(null,curDir);
		super.readFiles(null,false);
	}

	public String[] getSelected(boolean reads_arc)
	{
		if (fixedSelection!=null)
			return fixedSelection;

		String source_dir=arcMode ? arcDir : curDir;
		boolean all_selected=true;
		String[] names;
		int n=0;
		int sel_count=0;

		for (ListItem item:(ArrayList<ListItem>)fileList)
		{
			if (!item.isDummy())
				if (item.selected)
					sel_count++;
				else
					all_selected=false;
		}

		if (all_selected && reads_arc && sel_count>1)
			names=new String[]{PathF.addEndSlash(source_dir)+"*"};
		else
		{
			names=new String[sel_count];
			for(ListItem item:(ArrayList<ListItem>)fileList)
				if(item.selected && !item.isDummy())
					names[n++]=PathF.addEndSlash(source_dir)+item.name;
		}
		return names;
	}

	public boolean isAnythingSelected()
	{
		for (ListItem item:(ArrayList<ListItem>)fileList)
			if (item.selected && !item.isDummy())
				return true;
		return false;
	}

	public int getSelectedCount()
	{
		int count=0;
		for (ListItem item:(ArrayList<ListItem>)fileList)
			if (item.selected && !item.isDummy())
				count++;
		return count;
	}

	// Set or remove selection from all items.
	public void selectAll(boolean select)
	{
		for(ListItem item:(ArrayList<ListItem>)fileList)
			if(!item.isDummy())
			{
				item.selected=select;
			}
		((FileListAdapter)listView.getAdapter()).notifyDataSetChanged();
	}


	public void setFixedSelection(String[] names)
	{
		fixedSelection=names;
		// Null clears the fixed selection. Lists longer than 30 are stored and returned by
		// getSelected but are not marked in the list.
		if (fixedSelection==null || fixedSelection.length>30)
			return;
		String[] select_names=new String[fixedSelection.length];
		for (int i=0;i<fixedSelection.length;i++)
			select_names[i]=PathF.pointToName(fixedSelection[i]);

		for (ListItem item:(ArrayList<ListItem>)fileList)
			if (!item.isDummy())
				for (String name:select_names)
				{
					if (item.name.equals(name))
						item.selected=true;
				}
		((FileListAdapter)listView.getAdapter()).notifyDataSetChanged();
		if (select_names.length>0)
			goTo(select_names[0]);
	}


	// "Select archive' from context menu.
	public void selectArchives()
	{
		for (ListItem item:(ArrayList<ListItem>)fileList)
			if (!item.isDummy() && !item.dir && PathF.isArcName(item.name))
				item.selected=true;
		((FileListAdapter)listView.getAdapter()).notifyDataSetChanged();
	}


	void autoSelectAll(boolean reads_arc)
	{
		if (!isAnythingSelected())
		{
			// For archive-reading commands in file mode, only files with archive names are
			// selected.
			if (reads_arc && !arcMode)
				selectArchives();
			else
				selectAll(true);
			autoSelected=true;
			status.setSelected();
		}
	}

	
	void autoUnselectAll()
	{
		if (autoSelected)
		{
			selectAll(false);
			autoSelected=false;
			setStatus(); // Reset the 'Selected' text in status.
		}
	}

	public void changeDir(String dir)
	{
		historyAdd();
		String prev_arc_file=null;
		if (arcMode)
		{
			// A full path leaves the archive for that folder. ".." at the archive root returns to
			// curDir, which openArchive set to the archive's folder. Any other name moves inside
			// the archive, and "/" is turned into "" for the root.
			if (PathF.isFullPath(dir))
			{
				prev_arc_file=lastArcName;
				curDir=super.changeDir(curDir,dir);
				arcMode=false;
			}
			else
			{
				if (arcDir.isEmpty() && dir.equals(".."))
				{
					prev_arc_file=lastArcName;
					arcMode=false;
				}
				else
				{
					prev_arc_file=arcDir;
					arcDir=super.changeDir(arcDir,dir);
					if (arcDir.equals("/"))
						arcDir="";
				}
			}
		}
		else
		{
			// The previous location is passed to goTo once the list is rebuilt.
			prev_arc_file=curDir;
			curDir=super.changeDir(curDir,dir);
		}

		// curDir and arcDir must be set before the call of readFiles to display the path in status.
		if (arcMode)
			displayArcFiles();
		else
			readFiles();
		if (prev_arc_file!=null)
			goTo(prev_arc_file);
	}
	
	@Override
	public void openArchive(String file, String dir)
	{
		// Add to history only if something is opened already.
		if (lastFileReadTime!=0)
			historyAdd();
		// Relative names are resolved against curDir. A full path makes its folder the new curDir.
		if (PathF.isFullPath(file))
			curDir=PathF.removeNameFromPath(file);
		else
			file=PathF.addEndSlash(curDir)+file;

		RarJni.LibCmdData data=new RarJni.LibCmdData();
		data.arcName=file;
		Intent do_command=new Intent(hostActivity,BackgroundCommand.class);
		do_command.putExtra("cmdoptype", 5);
		do_command.putExtra("cmddata", data);
		// The result arrives later with request code 8. lastArcName and arcDir are set now so that
		// openArchiveComplete and setStatus can use them.
		hostActivity.startActivityForResult(do_command,8);
		lastArcName=file;
		arcDir=dir;
	}

	public void openArchiveComplete(Intent data)
	{
		// If rarx is missing it defaults to 7, which takes the failure branch. Code 0 counts as
		// success only if a result list is present; code 0 without a list is reported as an
		// interruption.
		int rarx=data.getIntExtra("rarx",7);
		if (rarx==1) // Out of memory.
			Toast.makeText(hostActivity, R.string.error_out_of_memory, 0).show();
		else
		if(rarx==0 && app.arcListResult!=null)
		{
			stopFileWatching();
			arcMode=true;
			arcInfo=(InfoArchive.ArcInfo)data.getSerializableExtra("arcinfo");
			arcList=app.arcListResult;
			app.arcListResult=null;
			// The archive is added to a history list limited by the argument 10.
			if (SystemF.getSharedPref().getBoolean("prefs_archistory",true))
				SystemF.prefStringsAppend("ArcHistory",lastArcName,10);
			displayArcFiles();
		}
		else
		{
			if (rarx==0 && app.arcListResult==null)
				DlgFragment.infoMsg(hostActivity,R.string.error_title,
						StrF.st(R.string.error_system_interrupt),4);
			if (rarx==6) // Not an archive.
			{
				if (processingExternalOpen)
					DlgFragment.infoMsg(hostActivity, R.string.error_title, 
						String.format(StrF.st(R.string.error_not_archive), lastArcName),4);
				openExternal.openUnarchived(lastArcName);
			}
			// The folder is read only when nothing has been read yet or the App file list is
			// empty.
			if (lastFileReadTime==0 || app.fileList==null)
				readFiles();
		}
	}

	/**
	 * Builds one level from the flat entry list. For example, with arcDir "docs", "docs/a.txt"
	 * gives file a.txt, "/docs/sub/b.txt" gives folder sub with its sizes set to zero, "docsX/c"
	 * is skipped because the character after "docs" is not '/', and "other/d" does not match.
	 * Entries whose remaining name is empty are dropped, and folders repeated by several files are
	 * added only once, using a linear scan.
	 */
	private void displayArcFiles()
	{
		status.setDir(lastArcName,"/"+arcDir);
		try
		{
			if (fileList==null)
				fileList=new ArrayList<ListItem>();
			fileList.clear();
			int dir_len=arcDir.length();
			for(ListItem item:arcList)
			{
				ListItem new_item=new ListItem(item);
				int dir_shift=0;
				if (new_item.name.startsWith("/"))
					dir_shift=1;
				int name_len=new_item.name.length();
				int path_len=Math.min(dir_len,name_len-dir_shift);
				if (arcDir.regionMatches(false,0,new_item.name,dir_shift,path_len))
				{
					int subname_start;
					if (path_len>0)
					{
						// Skip this file if its name starts with dir name, but the next char
						// after it is not '/'.
						if (!(dir_shift+path_len<name_len && 
								new_item.name.charAt(dir_shift+path_len)=='/'))
							continue; 
						subname_start=dir_shift+path_len+1;
					}
					else
						subname_start=dir_shift;
					int slash_pos=new_item.name.indexOf('/',subname_start);
					if (slash_pos!=-1)
					{
						new_item.name=new_item.name.substring(subname_start,slash_pos);
						new_item.dir=true;
						new_item.size=0;
						new_item.packedSize=0;
					}
					else
						new_item.name=new_item.name.substring(subname_start,name_len);
					
					if (!new_item.name.isEmpty())
					{
						// Test against duplicate folder, if it is already in visible files list.
						boolean is_duplicate=false;
						if (new_item.dir)
						for(int i=0;i<fileList.size();i++)
						{
							ListItem item2=(ListItem)fileList.get(i);
							if (item2.dir && item2.name.equals(new_item.name))
							{
								is_duplicate=true;
								break;
							}
						}
						if (!is_duplicate)
							fileList.add(new_item);
					}
				}
			}
			addUpDir();
		}
		catch(OutOfMemoryError e)
		{
			// If memory runs out, both lists are emptied and the view goes back to reading the
			// file-system folder.
			arcList.clear();
			fileList.clear();
			System.gc();
			Toast.makeText(hostActivity, R.string.error_out_of_memory, 0).show();
			arcMode=false;
			readFiles();
		}
		displaySorted();
	}

	
	// Current directory in the file system.
	public String getDir()
	{
		return curDir;
	}
	
	public String getArcDir()
	{
		return arcMode ? arcDir:"";
	}
	
	// The case when current directory was deleted, renamed or received external modification.
	@Override
	protected void dirContentsChanged()
	{
		update(true,true);
	}
	
	public void update(boolean keep_arc,boolean keep_ui)
	{
		// keep_arc leaves an open archive as it is. Otherwise the archive is reopened if its file
		// still exists, or the folder is reread. historyLock stops history entries during this
		// refresh, and keep_ui sets preservePosition.
		if (arcMode && keep_arc)
			return;
		preservePosition=keep_ui;
		historyLock=true;
		if (arcMode && (new File(lastArcName)).exists())
			openArchive(lastArcName,arcDir);
		else
			readFiles();
		historyLock=false;
	}
	
	public String getArcName()
	{
		return arcMode ? lastArcName:"";
	}
	
	@Override
	protected void processClick(ListItem item)
	{
		if (item.dir)
			changeDir(item.name);
		else 
			if (arcMode)
				openExternal.openArchived(lastArcName,PathF.addEndSlash(arcDir)+item.name);
			else
			{
				// A .rev file is selected on its own and handed to the repair prompt. It is marked
				// as auto-selected so the selection can be cleared afterwards.
				if (item.name.endsWith(".rev"))
				{
					selectAll(false);
					item.selected=true;
					autoSelected=true;
					CmdRepair.askRepair(hostActivity,this);
					return;
				}
				// Open as a file, or as an archive in the internal file manager
				// if it was not opened as a file.
				if (!openExternal.openAsFile(PathF.addEndSlash(curDir)+item.name))
					openArchive(item.name,"");
			}
	}

	@Override
	protected void processLongClick(View view,int position)
	{
		new ContextMenu(hostActivity,this).processLongClick(view,position);
	}

	public boolean historyBack()
	{
		for (;;)
		{
			String line=historyGet(); // Archive name and archive dir, or folder.
			if (line==null) // History is empty.
				return false;
			// The first part is a file-system path. If it is a directory the entry is a folder;
			// otherwise it is an archive with an optional inner dir as the second part.
			String[] values=line.split("\\"+HISTORY_SEPARATOR);
			if (values.length<1) 
				return false;
			File file=new File(values[0]);
			if (!file.exists())
				continue; // Entry was removed, try previous entry in history.
			// historyLock stops changeDir and openArchive from adding back the entry that was just
			// taken from history.
			historyLock=true;
			if (file.isDirectory())
				changeDir(values[0]);
			else
			{
				String dir="";
				if (values.length==2)
					dir=values[1];
				if (arcMode)
				{
					// Redisplay the already read archive list in the needed dir
					// instead of re-reading the archive.
					String prev_dir=arcDir;
					arcDir=dir;
					displayArcFiles();
					goTo(prev_dir);
				}
				else
					openArchive(values[0],dir);
			}
			historyLock=false;
			return true;
		}
	}

	private void historyAdd()
	{
		if (historyLock)
			return;
		if (arcMode)
			super.historyAdd(lastArcName+HISTORY_SEPARATOR+arcDir);
		else
			super.historyAdd(curDir);
	}
}
