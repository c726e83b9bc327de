/*
 * Drives MainActivity through the archive-side commands: deleting and renaming entries inside a
 * zip, repairing a truncated zip, showing archive info and its comment, running and restarting the
 * benchmark, and refusing commands on a 7z archive or an empty selection. Each test builds its
 * input in the TemporaryFolder, starts the list there through FileListTest.start, and steps
 * through the activities each command opens with Flow. A test either waits on the
 * BackgroundCommand's retained fragment or answers the latest AlertDialog before it checks the
 * list rows or the files on disk.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.gpt.winrar.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Delete, rename, repair, info with comment and benchmark on the archive side.
@RunWith(RobolectricTestRunner.class)
public class ArchiveMaintenanceTest
{
  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();

  // x.zip with one.txt, two.txt and three.txt (stored), and the given comment.
  File zip(String comment) throws Exception
  {
    File f=new File(tmp.getRoot(),"x.zip");
    try (ZipOutputStream out=new ZipOutputStream(new FileOutputStream(f)))
    {
      // Each entry holds the text of its name followed by the numbers 0 to 1999, so it is large
      // and repetitive enough to compress.
      out.setMethod(ZipOutputStream.DEFLATED);
      for (String name : new String[]{"one.txt","two.txt","three.txt"})
      {
        out.putNextEntry(new ZipEntry(name));
        for (int i=0;i<2000;i++)
          out.write((name+i).getBytes());
      }
      // ZipOutputStream writes the archive comment into the end record when the stream closes, so
      // the comment only has to be set before the try block ends.
      if (comment!=null)
        out.setComment(comment);
    }
    return f;
  }

  static void select(MainActivity main,String name)
  {
    // A null name matches nothing, because equals(null) is false, so select(main,null) clears
    // every selection.
    for (Object o : main.listViewer.fileList)
      ((ListItem)o).selected=((ListItem)o).name.equals(name);
  }

  @Test
  public void deleteAndRenameInsideZip() throws Exception
  {
    zip(null);
    MainActivity main=FileListTest.start(tmp.getRoot());
    ArchiveReadTest.open(main,"x.zip");
    select(main,"two.txt");
    shadowOf(main).clickMenuItem(R.id.maincmd_delete);
    // The confirmation dialog is posted to the main looper, so the looper is idled before the
    // latest dialog is fetched.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Flow.follow(main);
    assertEquals(List.of("..","one.txt","three.txt"),FileListTest.rows(main,R.id.mainlist_list));

    select(main,"three.txt");
    CmdRename.askRename(main,main.listViewer);
    CmdRename ren=(CmdRename)Flow.next(main);
    ((EditText)ren.findViewById(R.id.getstring_string)).setText("renamed.txt");
    ren.btnok_clicked(null);
    // Ren has started a further activity; that one is finished back into ren first, and then ren
    // is finished back into main.
    Flow.finish(Flow.next(ren),ren);
    Flow.finish(ren,main);
    Flow.follow(main);
    assertEquals(List.of("..","one.txt","renamed.txt"),FileListTest.rows(main,R.id.mainlist_list));

    select(main,null);
    // Deleting every entry removes the archive file itself, as the assertion at the end of the
    // test checks.
    main.listViewer.selectAll(true);
    shadowOf(main).clickMenuItem(R.id.maincmd_delete);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Flow.follow(main);
    assertTrue(!new File(tmp.getRoot(),"x.zip").exists());
  }

  @Test
  public void repairSavesWhatIsReadable() throws Exception
  {
    File f=zip(null);
    byte[] bytes=java.nio.file.Files.readAllBytes(f.toPath());
    // Cutting the last 200 bytes removes the tail of the zip, where the central directory and the
    // end record lie, so the repair has to rebuild from the local entries.
    java.nio.file.Files.write(f.toPath(),java.util.Arrays.copyOf(bytes,bytes.length-200));
    MainActivity main=FileListTest.start(tmp.getRoot());
    select(main,"x.zip");
    shadowOf(main).clickMenuItem(R.id.maincmd_repair);
    CmdRepair ask=(CmdRepair)Flow.next(main);
    ask.btnok_clicked(null);
    Flow.finish(ask,main);
    BackgroundCommand bc=(BackgroundCommand)Flow.next(main);
    Flow.waitFor(() -> bc.retainedFragment.isDone());
    File fixed=new File(CmdRepair.getRepairedName(f.getAbsolutePath()));
    // The repaired copy gets "fixed." put in front of the original file name.
    assertEquals("fixed.x.zip",fixed.getName());
    // The list is reread so that the new fixed.x.zip shows as a row that can be opened.
    main.listViewer.readFiles();
    ArchiveReadTest.open(main,"fixed.x.zip");
    assertTrue(main.listViewer.arcMode);
    assertTrue(FileListTest.rows(main,R.id.mainlist_list).contains("one.txt"));
  }

  @Test
  public void infoShowsCountsAndComment() throws Exception
  {
    zip("archive comment text");
    MainActivity main=FileListTest.start(tmp.getRoot());
    ArchiveReadTest.open(main,"x.zip");
    shadowOf(main).clickMenuItem(R.id.maincmd_info);
    Intent intent=shadowOf(main).getNextStartedActivity();
    InfoArchive info=Robolectric.buildActivity(InfoArchive.class,intent).setup().get();
    String text=((TextView)info.findViewById(R.id.infoarc_text)).getText().toString();
    // The zip is written by ZipOutputStream with three entries, and the test expects the info text
    // to report "Files: 3" and the host OS "MS DOS".
    assertTrue(text,text.contains("Files: 3"));
    assertTrue(text,text.contains("Host OS: MS DOS"));
    info.findViewById(R.id.infoarc_comment).performClick();
    Flow.follow(info);
    InfoComment cmt=Robolectric.buildActivity(InfoComment.class,shadowOf(info).getNextStartedActivity()).setup().get();
    assertEquals("archive comment text",((EditText)cmt.findViewById(R.id.info_comment_text)).getText().toString());
  }

  @Test
  public void benchmarkRestartsOnThreadChange() throws Exception
  {
    MainActivity main=FileListTest.start(tmp.getRoot());
    shadowOf(main).clickMenuItem(R.id.maincmd_benchmark);
    BackgroundCommand bc=(BackgroundCommand)Flow.next(main);
    TextView speed=(TextView)bc.findViewById(R.id.bckcmd_resspeed);
    // The loop waits until the speed field starts with a digit, meaning the first benchmark run
    // has reported a result.
    Flow.waitFor(() -> speed.getText().length()>0 && Character.isDigit(speed.getText().charAt(0)));
    BackgroundAsyncTask first=bc.retainedFragment.bckTask;
    Spinner threads=(Spinner)bc.findViewById(R.id.bckcmd_threads);
    // The selection is switched between positions 0 and 1, so the spinner always moves to a
    // different thread count.
    threads.setSelection(threads.getSelectedItemPosition()==0 ? 1 : 0);
    // A changed thread count replaces the running task with a new one, which shows as a different
    // bckTask object.
    Flow.waitFor(() -> bc.retainedFragment.bckTask!=first);
    // Spinner position p maps to p+1 threads; for example, position 1 means 2 threads.
    assertEquals(threads.getSelectedItemPosition()+1,bc.retainedFragment.cmdData.threads);
    Flow.waitFor(() -> Character.isDigit(speed.getText().charAt(0)));
    // The first cancel stops the running benchmark, and once the fragment is done, a second cancel
    // closes the activity.
    bc.btncancel_clicked(null);
    Flow.waitFor(() -> bc.retainedFragment.isDone());
    bc.btncancel_clicked(null);
    assertTrue(bc.isFinishing());
  }

  @Test
  public void wrongFormatAndEmptySelectionAreRefused() throws Exception
  {
    FileListTest.write(tmp.getRoot(),"src/a.txt",5);
    ArchiveReadTest.bsdtar(new File(tmp.getRoot(),"src"),"--format","7zip","-cf","../s.7z","a.txt");
    MainActivity main=FileListTest.start(tmp.getRoot());
    shadowOf(main).clickMenuItem(R.id.maincmd_repair);
    // Repair with nothing selected only shows a toast and starts nothing.
    assertEquals(StrF.st(R.string.no_files_selected),org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    ArchiveReadTest.open(main,"s.7z");
    for (int cmd : new int[]{R.id.maincmd_delete,R.id.maincmd_repair})
    {
      shadowOf(main).clickMenuItem(cmd);
      shadowOf(android.os.Looper.getMainLooper()).idle();
      assertEquals(StrF.st(R.string.error_rar_zip_only),shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getMessage().toString());
      ShadowDialog.getLatestDialog().dismiss();
    }
    // Neither refused command may leave a started activity behind.
    assertEquals(null,Flow.next(main));
  }
}
