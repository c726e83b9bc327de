/*
 * Drives MainActivity's Add flow and the archive name screen under Robolectric. The Flow helpers
 * step from one started activity to the next and finish each with its result. Each test reads the
 * new archive back and compares extracted files with the sources. Covered are passwords, both RAR
 * formats, volumes, saved profiles, and adding from the context menu, the clipboard and a share
 * intent.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.gpt.winrar.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

// Creating archives through MainActivity's Add and the archive name and parameters screen.
@RunWith(RobolectricTestRunner.class)
public class ArchiveCreateTest
{
  /**
   * Each test gets fresh folders, so archives and output from one test never reach another.
   */
  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();

  /**
   * Set by add() and replaced in the share test by an activity started with a send intent.
   */
  MainActivity main;

  // Selects a.txt, b.txt and dir, made in a new folder, and opens the Add screen.
  GetArcNameActivity add() throws Exception
  {
    // The files cover three cases: b.txt has known text for byte comparison, dir/c.txt sits in a
    // subfolder with a known length, and a.txt is a third top-level file.
    File dir=tmp.newFolder();
    FileListTest.write(dir,"a.txt",1000);
    Files.write(new File(dir,"b.txt").toPath(),"second file".getBytes());
    FileListTest.write(dir,"dir/c.txt",30000);
    main=FileListTest.start(dir);
    main.listViewer.selectAll(true);
    // Everything in the folder, including dir, is selected before Add is chosen, so the archive
    // gets all three sources.
    shadowOf(main).clickMenuItem(R.id.maincmd_add);
    return (GetArcNameActivity)Flow.next(main);
  }

  static void name(GetArcNameActivity arc,String name)
  {
    ((EditText)arc.findViewById(R.id.getarc_name)).setText(name);
  }

  // OK on the Add screen, then the background command to its end.
  void create(GetArcNameActivity arc)
  {
    // Pressing OK starts the command. The Add screen is then finished back to main, and the
    // background command is followed until it ends.
    arc.btnok_clicked(null);
    Flow.finish(arc,main);
    Flow.follow(main);
  }

  @Test
  public void zipWithPasswordExtractsSameBytes() throws Exception
  {
    GetArcNameActivity arc=add();
    name(arc,"secret.zip");
    // Opens the password prompt, which Flow.password answers.
    arc.findViewById(R.id.getarc_setpsw).performClick();
    Flow.password(arc,"pass");
    create(arc);
    File zip=new File(main.listViewer.curDir,"secret.zip");
    assertTrue(zip.exists());
    ArchiveReadTest.open(main,"secret.zip");
    assertTrue(main.listViewer.arcInfo.encrypted);
    // The listing shows ".." first, then the folder, then files by name.
    assertEquals(List.of("..","dir","a.txt","b.txt"),FileListTest.rows(main,R.id.mainlist_list));
    File out=tmp.newFolder("out");
    CmdExtract.doContextExtract(main,zip.getAbsolutePath(),"",new String[]{"*"},out.getAbsolutePath());
    BackgroundCommand bc=(BackgroundCommand)Flow.next(main);
    // Extracting the encrypted ZIP asks for the password again, and the test answers it.
    Flow.password(bc,"pass");
    Flow.finish(bc,main);
    assertArrayEquals("second file".getBytes(),Files.readAllBytes(new File(out,"b.txt").toPath()));
    assertEquals(30000,new File(out,"dir/c.txt").length());
  }

  @Test
  public void rarReadsBack() throws Exception
  {
    // Runs once per RAR format. The resource id in each file name keeps the two archives apart.
    for (int format : new int[]{R.id.getarc_format_rar,R.id.getarc_format_rar4})
    {
      GetArcNameActivity arc=add();
      ((android.widget.RadioButton)arc.findViewById(format)).setChecked(true);
      name(arc,"t"+format+".rar");
      create(arc);
      ArchiveReadTest.open(main,"t"+format+".rar");
      // The archive info must report RAR4 exactly when the RAR4 button was chosen.
      assertEquals(format==R.id.getarc_format_rar4,main.listViewer.arcInfo.rar4);
      assertEquals(List.of("..","dir","a.txt","b.txt"),FileListTest.rows(main,R.id.mainlist_list));
      File out=tmp.newFolder("out"+format);
      CmdExtract.doContextExtract(main,main.listViewer.getArcName(),"",new String[]{"*"},out.getAbsolutePath());
      // Nothing is encrypted here, so the extraction is simply followed to its end.
      Flow.follow(main);
      assertArrayEquals("second file".getBytes(),Files.readAllBytes(new File(out,"b.txt").toPath()));
      assertEquals(30000,new File(out,"dir/c.txt").length());
    }
  }

  @Test
  public void volumesAskedForAndMade() throws Exception
  {
    GetArcNameActivity arc=add();
    // A size of 10 with unit index 1 splits the files over several volumes. The pause option makes
    // the command ask before each new volume.
    name(arc,"vol.rar");
    ((EditText)arc.findViewById(R.id.getarc_volsize)).setText("10");
    ((android.widget.Spinner)arc.findViewById(R.id.getarc_volsizeitem)).setSelection(1);
    ((android.widget.CheckBox)arc.findViewById(R.id.getarc_volpause)).setChecked(true);
    arc.btnok_clicked(null);
    Flow.finish(arc,main);
    BackgroundCommand bc=(BackgroundCommand)Flow.next(main);
    AskCreateVolume ask=(AskCreateVolume)Flow.waitNext(bc);
    // The first question offers the second part's name. "Create all" then answers the rest without
    // asking again.
    assertTrue(((EditText)ask.findViewById(R.id.askcreatevol_name)).getText().toString().endsWith("vol.part2.rar"));
    ask.btncreateall_clicked(null);
    Flow.finish(ask,bc);
    Flow.finish(bc,main);
    File dir=new File(main.listViewer.curDir);
    // Exactly four parts must exist.
    assertTrue(new File(dir,"vol.part4.rar").exists());
    assertTrue(!new File(dir,"vol.part5.rar").exists());
    File moved=new File(tmp.newFolder("elsewhere"),"vol.part3.rar");
    // Moving part 3 away makes both opening and extracting ask for it. nextVolume then types the
    // new path.
    assertTrue(new File(dir,"vol.part3.rar").renameTo(moved));
    FileListTest.click(main,R.id.mainlist_list,"vol.part1.rar");
    bc=(BackgroundCommand)Flow.next(main);
    nextVolume(bc,moved);
    Flow.finish(bc,main);
    assertTrue(main.listViewer.arcInfo.volume);
    File out=tmp.newFolder("out");
    CmdExtract.doContextExtract(main,main.listViewer.getArcName(),"",new String[]{"*"},out.getAbsolutePath());
    bc=(BackgroundCommand)Flow.next(main);
    nextVolume(bc,moved);
    Flow.finish(bc,main);
    assertEquals(30000,new File(out,"dir/c.txt").length());
  }

  /**
   * Waits for the next-volume question, enters the given path and confirms it.
   */
  static void nextVolume(BackgroundCommand bc,File where)
  {
    AskNextVolume ask=(AskNextVolume)Flow.waitNext(bc);
    ((EditText)ask.findViewById(R.id.asknextvol_name)).setText(where.getAbsolutePath());
    ask.btnok_clicked(null);
    Flow.finish(ask,bc);
  }

  @Test
  public void profileSavedAndLoaded() throws Exception
  {
    GetArcNameActivity arc=add();
    ((android.widget.RadioButton)arc.findViewById(R.id.getarc_format_zip)).setChecked(true);
    ((android.widget.CheckBox)arc.findViewById(R.id.getarc_testarchived)).setChecked(true);
    // Menu item 1000 opens the screen that saves the current settings as a profile.
    shadowOf(arc).clickMenuItem(1000);
    ProfilesAdd prof=(ProfilesAdd)Flow.next(arc);
    ((EditText)prof.findViewById(R.id.profadd_name)).setText("zip test");
    ((android.widget.CheckBox)prof.findViewById(R.id.profadd_setdefault)).setChecked(true);
    prof.btnok_clicked(null);
    Flow.finish(prof,arc);
    // The first Add is cancelled. The second Add must start from the default profile, with ZIP
    // chosen, testing on and a ".zip" name.
    arc.btncancel_clicked(null);

    arc=add();
    assertTrue(((android.widget.RadioButton)arc.findViewById(R.id.getarc_format_zip)).isChecked());
    assertTrue(((android.widget.CheckBox)arc.findViewById(R.id.getarc_testarchived)).isChecked());
    assertTrue(((EditText)arc.findViewById(R.id.getarc_name)).getText().toString().endsWith(".zip"));
  }

  @Test
  public void contextAddUpdatesAndSentFilesGoToSeparateArchives() throws Exception
  {
    // The Add screen is opened and cancelled only to create the files and main.
    add().btncancel_clicked(null);
    main.listViewer.selectAll(false);
    File dir=new File(main.listViewer.curDir);
    // Adding b.txt from the context menu makes b.rar next to it.
    FileManagerTest.pick(FileManagerTest.longPress(main,"b.txt"),R.id.menu_mainctx_add);
    Flow.follow(main);
    FileManagerTest.pick(FileManagerTest.longPress(main,"a.txt"),R.id.menu_mainctx_copy);
    main.listViewer.autoUnselectAll();
    // a.txt, copied to the clipboard, is pasted into the archive b.rar, which must then hold both
    // files.
    Clipboard.getInstance().paste(main,new File(dir,"b.rar").getAbsolutePath(),"");
    Flow.follow(main);
    ArchiveReadTest.open(main,"b.rar");
    assertEquals(List.of("..","a.txt","b.txt"),FileListTest.rows(main,R.id.mainlist_list));

    java.util.ArrayList<android.net.Uri> uris=new java.util.ArrayList<>();
    for (String name : new String[]{"a.txt","b.txt"})
      uris.add(android.net.Uri.fromFile(new File(dir,name)));
    // A new MainActivity started by a multiple-file share intent goes straight to the Add screen.
    main=org.robolectric.Robolectric.buildActivity(MainActivity.class,new android.content.Intent(
        android.content.Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM,uris)).setup().get();
    GetArcNameActivity arc=(GetArcNameActivity)Flow.next(main);
    ((android.widget.RadioButton)arc.findViewById(R.id.getarc_format_zip)).setChecked(true);
    ((android.widget.CheckBox)arc.findViewById(R.id.getarc_separatearc)).setChecked(true);
    ((android.widget.CheckBox)arc.findViewById(R.id.getarc_delfiles)).setChecked(true);
    ((android.widget.CheckBox)arc.findViewById(R.id.getarc_testarchived)).setChecked(true);
    create(arc);
    // After the shared files are archived, the activity finishes.
    assertTrue(main.isFinishing());
    assertTrue(new File(dir,"a.txt.zip").exists() && new File(dir,"b.txt.zip").exists());
    assertTrue(!new File(dir,"a.txt").exists() && !new File(dir,"b.txt").exists());
  }
}
