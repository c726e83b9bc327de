/*
 * Starts MainActivity on a temporary folder and checks listing, sorting, moving between folders
 * with the back history, and picking a save name in Browse. The static helpers write, start, rows
 * and click are shared by the other test classes. start stores the folder in the start-folder
 * preference and then builds a fresh MainActivity; rows reads the names from the list adapter, and
 * click selects a row by name.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.gpt.winrar.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Start and browsing, through MainActivity and Browse.
@RunWith(RobolectricTestRunner.class)
public class FileListTest
{
  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();

  static File write(File dir,String name,int size) throws IOException
  {
    File f=new File(dir,name);
    // Missing parent folders are created first, so a name such as "dir/b.txt" works.
    f.getParentFile().mkdirs();
    try (FileOutputStream out=new FileOutputStream(f))
    {
      out.write(new byte[size]);
    }
    return f;
  }

  static MainActivity last;

  // The list started before stops watching its folder: a test's end deletes that folder, and a
  // late change event would reread it in the next test.
  static MainActivity start(File dir)
  {
    if (last!=null)
      last.listViewer.activityPaused();
    // The folder is stored as the start-folder preference before the activity is built, and the
    // new activity reads it when it starts.
    SystemF.getSharedPref().edit().putString("prefs_start_folder",dir.getAbsolutePath()).commit();
    return last=Robolectric.buildActivity(MainActivity.class,new Intent(Intent.ACTION_MAIN)).setup().get();
  }

  static List<String> rows(Activity activity,int listId)
  {
    ListView list=(ListView)activity.findViewById(listId);
    List<String> names=new ArrayList<>();
    for (int i=0;i<list.getAdapter().getCount();i++)
      names.add(((ListItem)list.getAdapter().getItem(i)).name);
    return names;
  }

  static void click(Activity activity,int listId,String name)
  {
    ListView list=(ListView)activity.findViewById(listId);
    int pos=rows(activity,listId).indexOf(name);
    // A name that is not in the list fails the test, with the name as the message.
    assertTrue(name,pos>=0);
    list.performItemClick(null,pos,pos);
  }

  @Test
  public void startListsFolder() throws IOException
  {
    write(tmp.getRoot(),"a.txt",10);
    write(tmp.getRoot(),"b.txt",20);
    new File(tmp.getRoot(),"sub").mkdir();
    MainActivity main=start(tmp.getRoot());
    assertFalse(App.ctx().libLoadError);
    // The test expects the native library's build year to equal the current calendar year.
    assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR),RarJni.libGetBuildYear());
    // Folders are listed before files, each group in name order, with ".." always first.
    assertEquals(List.of("..","sub","a.txt","b.txt"),rows(main,R.id.mainlist_list));
    String status=((TextView)main.findViewById(R.id.mainlist_status)).getText().toString();
    // The status line ends with the current folder's name.
    assertTrue(status,status.endsWith(tmp.getRoot().getName()));
  }

  @Test
  public void foldersUpAndBackThroughHistory() throws IOException
  {
    write(tmp.getRoot(),"sub/inner/deep.txt",1);
    MainActivity main=start(tmp.getRoot());
    click(main,R.id.mainlist_list,"sub");
    click(main,R.id.mainlist_list,"inner");
    assertEquals(List.of("..","deep.txt"),rows(main,R.id.mainlist_list));
    click(main,R.id.mainlist_list,"..");
    assertEquals(List.of("..","inner"),rows(main,R.id.mainlist_list));
    // Back retraces the visited folders rather than going to the parent: root, sub, inner and then
    // sub again through "..", so the first back returns to inner.
    main.onBackPressed();
    assertEquals(List.of("..","deep.txt"),rows(main,R.id.mainlist_list));
    main.onBackPressed();
    main.onBackPressed();
    assertEquals(List.of("..","sub"),rows(main,R.id.mainlist_list));
    main.onBackPressed();
    // Pressing back once the history is used up closes the activity.
    assertTrue(main.isFinishing());
  }

  @Test
  public void sortBySizeFromSettings() throws IOException
  {
    write(tmp.getRoot(),"small.txt",1);
    write(tmp.getRoot(),"big.txt",300);
    write(tmp.getRoot(),"mid.txt",20);
    SystemF.getSharedPref().edit().putString("prefs_sort","Size").commit();
    // "Size" sorts from largest to smallest and "SizeReverse" from smallest to largest; start is
    // called again each time so the new preference is read.
    assertEquals(List.of("..","big.txt","mid.txt","small.txt"),rows(start(tmp.getRoot()),R.id.mainlist_list));
    SystemF.getSharedPref().edit().putString("prefs_sort","SizeReverse").commit();
    assertEquals(List.of("..","small.txt","mid.txt","big.txt"),rows(start(tmp.getRoot()),R.id.mainlist_list));
  }

  @Test
  public void browsePickerReturnsSaveName() throws IOException
  {
    write(tmp.getRoot(),"sub/x.txt",1);
    Intent intent=new Intent().putExtra("browsesavefile",true).putExtra("fname","list.txt")
        .putExtra("browsesrc",tmp.getRoot().getAbsolutePath());
    Browse browse=Robolectric.buildActivity(Browse.class,intent).setup().get();
    click(browse,R.id.browse_list,"sub");
    click(browse,R.id.browse_list,"x.txt");
    // In save mode, OK returns the full path of the clicked file in the "browseres" extra.
    browse.btnok_clicked(null);
    assertEquals(new File(tmp.getRoot(),"sub/x.txt").getAbsolutePath(),
        shadowOf(browse).getResultIntent().getStringExtra("browseres"));
  }
}
