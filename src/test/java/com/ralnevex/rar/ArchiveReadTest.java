/*
 * Opens, browses, extracts and tests archives through MainActivity, with the archives written by
 * the external bsdtar tool into the TemporaryFolder. makeArchive packs the same two files for
 * every format, and the static helpers bsdtar, open, read and messages are also used by the other
 * test classes. A command started from the menu runs in a BackgroundCommand, and each test waits
 * for its retained fragment, answering any AskReplace or password prompt on the way. The tests
 * then check file sizes on disk, the current folder, or the messages the fragment collected.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.gpt.winrar.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;

// Opening, extracting and testing archives through MainActivity, with the background run.
@RunWith(RobolectricTestRunner.class)
public class ArchiveReadTest
{
  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();

  static void bsdtar(File dir,String... args) throws Exception
  {
    String[] cmd=new String[args.length+1];
    cmd[0]="bsdtar";
    System.arraycopy(args,0,cmd,1,args.length);
    // The process runs in dir, so relative names in args resolve there, and inheritIO sends
    // bsdtar's output to the test log.
    Process p=new ProcessBuilder(cmd).directory(dir).inheritIO().start();
    // A nonzero exit status from bsdtar fails the test.
    assertEquals(0,p.waitFor());
  }

  // A folder "src" with a.txt and dir/b.txt, packed as name in the given format.
  File makeArchive(String name,String format,String... options) throws Exception
  {
    File src=new File(tmp.getRoot(),"src");
    // Both files hold only zero bytes, so a size check later is enough to tell which copy won.
    FileListTest.write(src,"a.txt",100);
    FileListTest.write(src,"dir/b.txt",200);
    // The option list is placed between the format and the output name. For example, options
    // {"--options","zip:compression=store"} give eight arguments: --format zip --options
    // zip:compression=store -cf <path> a.txt dir.
    String[] args=new String[options.length+6];
    args[0]="--format";
    args[1]=format;
    System.arraycopy(options,0,args,2,options.length);
    args[options.length+2]="-cf";
    args[options.length+3]=new File(tmp.getRoot(),name).getAbsolutePath();
    args[options.length+4]="a.txt";
    args[options.length+5]="dir";
    bsdtar(src,args);
    return new File(tmp.getRoot(),name);
  }

  @Test
  public void zipAnd7zOpenAsTree() throws Exception
  {
    makeArchive("t.zip","zip");
    makeArchive("t.7z","7zip");
    MainActivity main=FileListTest.start(tmp.getRoot());
    for (String name : new String[]{"t.zip","t.7z"})
    {
      FileListTest.click(main,R.id.mainlist_list,name);
      Flow.follow(main);
      assertTrue(main.listViewer.arcMode);
      // Inside an archive, the list puts ".." first, then folders, then files, the same as for a
      // folder on disk.
      assertEquals(List.of("..","dir","a.txt"),FileListTest.rows(main,R.id.mainlist_list));
      FileListTest.click(main,R.id.mainlist_list,"dir");
      assertEquals(List.of("..","b.txt"),FileListTest.rows(main,R.id.mainlist_list));
      FileListTest.click(main,R.id.mainlist_list,"..");
      // The first ".." leaves dir for the archive root, and the second leaves the archive itself.
      FileListTest.click(main,R.id.mainlist_list,"..");
      assertTrue(!main.listViewer.arcMode);
    }
  }

  static String read(File f) throws IOException
  {
    return new String(java.nio.file.Files.readAllBytes(f.toPath()));
  }

  // Opens name from the list of main, where it must lie.
  static void open(MainActivity main,String name)
  {
    FileListTest.click(main,R.id.mainlist_list,name);
    Flow.follow(main);
  }

  static List<String> messages(BackgroundCommand bc)
  {
    return bc.retainedFragment.msgList;
  }

  @Test
  public void extractAsksBeforeReplacing() throws Exception
  {
    makeArchive("t.zip","zip");
    MainActivity main=FileListTest.start(tmp.getRoot());
    open(main,"t.zip");
    shadowOf(main).clickMenuItem(R.id.maincmd_extract);
    GetExtrOptActivity opt=(GetExtrOptActivity)Flow.next(main);
    File dest=new File(tmp.getRoot(),"t");
    // The proposed destination is a folder named after the archive without its extension.
    assertEquals(dest.getAbsolutePath(),((android.widget.TextView)opt.findViewById(R.id.extropt_destpath)).getText().toString());
    // The destination already holds both names with small sizes, so each extracted file has to ask
    // before replacing.
    FileListTest.write(dest,"a.txt",3);
    FileListTest.write(dest,"dir/b.txt",4);
    opt.btnok_clicked(null);
    Flow.finish(opt,main);
    BackgroundCommand bc=(BackgroundCommand)Flow.next(main);
    AskReplace ask=(AskReplace)Flow.waitNext(bc);
    ask.btnreplace_clicked(null);
    Flow.finish(ask,bc);
    ask=(AskReplace)Flow.waitNext(bc);
    ask.btnskip_clicked(null);
    Flow.finish(ask,bc);
    Flow.finish(bc,main);
    // The replaced a.txt now has the archive's 100 bytes, while the skipped dir/b.txt keeps its 4.
    assertEquals(100,new File(dest,"a.txt").length());
    assertEquals(4,new File(dest,"dir/b.txt").length());
    // After the extraction, the list has moved to the destination folder.
    assertEquals(dest.getAbsolutePath(),main.listViewer.curDir);
  }

  @Test
  public void testReportsSuccessOrErrors() throws Exception
  {
    // The archive is stored without compression, so the flipped byte at offset 100 changes the
    // archive near the start of its first entry, and the test failure must name a.txt.
    File zip=makeArchive("t.zip","zip","--options","zip:compression=store");
    byte[] bytes=java.nio.file.Files.readAllBytes(zip.toPath());
    bytes[100]^=0x55;
    // The changed bytes go to bad.zip, while t.zip stays intact for the first check.
    java.nio.file.Files.write(new File(tmp.getRoot(),"bad.zip").toPath(),bytes);
    MainActivity main=FileListTest.start(tmp.getRoot());
    open(main,"t.zip");
    shadowOf(main).clickMenuItem(R.id.maincmd_test);
    BackgroundCommand bc=(BackgroundCommand)Flow.next(main);
    Flow.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog()!=null);
    // A clean test collects no messages and shows the "test finished" dialog instead.
    assertTrue(messages(bc).isEmpty());
    android.app.AlertDialog dlg=(android.app.AlertDialog)org.robolectric.shadows.ShadowDialog.getLatestDialog();
    assertEquals(StrF.st(R.string.test_finished),shadowOf(dlg).getTitle().toString());
    dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    Flow.finish(bc,main);

    main.onBackPressed();
    open(main,"bad.zip");
    shadowOf(main).clickMenuItem(R.id.maincmd_test);
    bc=(BackgroundCommand)Flow.next(main);
    final BackgroundCommand running=bc;
    Flow.waitFor(() -> running.retainedFragment.isDone());
    assertTrue(messages(bc).toString(),messages(bc).toString().contains("a.txt"));
    // When errors occur, the activity stays open so the messages remain visible.
    assertTrue(!bc.isFinishing());

    // A RAR 5 and a RAR 4 made by Add, with bytes flipped inside a.txt's data, name a.txt alone.
    for (int format : new int[]{R.id.getarc_format_rar,R.id.getarc_format_rar4})
    {
      // The list starts in src, so Add packs a.txt and dir, and the new archive is named after the
      // format's resource id.
      main=FileListTest.start(new File(tmp.getRoot(),"src"));
      main.listViewer.selectAll(true);
      shadowOf(main).clickMenuItem(R.id.maincmd_add);
      GetArcNameActivity arc=(GetArcNameActivity)Flow.next(main);
      ((android.widget.RadioButton)arc.findViewById(format)).setChecked(true);
      ArchiveCreateTest.name(arc,"p"+format+".rar");
      arc.btnok_clicked(null);
      Flow.finish(arc,main);
      Flow.follow(main);
      File rar=new File(main.listViewer.curDir,"p"+format+".rar");
      byte[] data=java.nio.file.Files.readAllBytes(rar.toPath());
      // ISO-8859-1 maps each byte to one char, so the index of "a.txt" in the string equals its
      // byte offset; the byte 50 past that offset is flipped.
      data[new String(data,"ISO-8859-1").indexOf("a.txt")+50]^=0x55;
      java.nio.file.Files.write(rar.toPath(),data);
      open(main,rar.getName());
      assertEquals("Unix",main.listViewer.arcInfo.hostOS);
      shadowOf(main).clickMenuItem(R.id.maincmd_test);
      final BackgroundCommand check=(BackgroundCommand)Flow.next(main);
      Flow.waitFor(() -> check.retainedFragment.isDone());
      // Exactly one message must appear: the checksum error for a.txt.
      assertEquals(List.of(String.format(StrF.st(R.string.error_checksum),"a.txt")),messages(check));
      assertTrue(rar.delete());
    }
  }

  @Test
  public void encryptedZipAsksAgainAfterWrongPassword() throws Exception
  {
    makeArchive("enc.zip","zip","--options","zip:encryption=aes256","--passphrase","secret");
    MainActivity main=FileListTest.start(tmp.getRoot());
    open(main,"enc.zip");
    // The archive is marked as encrypted as soon as it is opened, before any password is asked
    // for.
    assertTrue(main.listViewer.arcInfo.encrypted);
    main.listViewer.selectAll(true);
    CmdExtract.doContextExtract(main,main.listViewer.getArcName(),"",new String[]{"a.txt"},tmp.getRoot().getAbsolutePath());
    BackgroundCommand bc=(BackgroundCommand)Flow.next(main);
    for (String psw : new String[]{"wrong","secret"})
      Flow.password(bc,psw);
    Flow.waitFor(() -> bc.retainedFragment.isDone());
    assertEquals(100,new File(tmp.getRoot(),"a.txt").length());
    // The wrong password counts as one error, yet a.txt is still extracted in full.
    assertEquals(1,bc.retainedFragment.errCount);
  }

  @Test
  public void sentArchiveAndSelectedArchivesExtract() throws Exception
  {
    File zip=makeArchive("one.zip","zip");
    makeArchive("two.7z","7zip");
    android.content.Intent send=new android.content.Intent(android.content.Intent.ACTION_SEND)
        .putExtra(android.content.Intent.EXTRA_STREAM,android.net.Uri.fromFile(zip));
    MainActivity main=org.robolectric.Robolectric.buildActivity(MainActivity.class,send).setup().get();
    GetExtrOptActivity opt=(GetExtrOptActivity)Flow.next(main);
    opt.btnok_clicked(null);
    Flow.finish(opt,main);
    Flow.follow(main);
    // After extracting a sent archive, the activity finishes, and the files land in a folder named
    // after the archive.
    assertTrue(main.isFinishing());
    assertEquals(200,new File(tmp.getRoot(),"one/dir/b.txt").length());

    main=FileListTest.start(tmp.getRoot());
    for (Object o : main.listViewer.fileList)
      ((ListItem)o).selected=((ListItem)o).name.matches("one.zip|two.7z");
    shadowOf(main).clickMenuItem(R.id.maincmd_extract);
    opt=(GetExtrOptActivity)Flow.next(main);
    opt.btnok_clicked(null);
    Flow.finish(opt,main);
    Flow.follow(main);
    // With several archives selected, the default destination is a folder named after the current
    // folder, with each archive extracted into its own subfolder.
    File dest=new File(tmp.getRoot(),tmp.getRoot().getName());
    assertEquals(100,new File(dest,"one/a.txt").length());
    assertEquals(200,new File(dest,"two/dir/b.txt").length());
  }
}
