/*
 * Runs one archive operation in the background, chosen by the fragment's opType, and returns its
 * outcome to the fragment's host activity. doInBackground calls a task method that fills the
 * shared fragment.cmdData and calls RarJni. fragment.api receives per-archive names and counters,
 * fragment.scanList collects paths for media scanning, and arcInfo, retCode and commentText carry
 * the results of listing or reading a comment. Progress goes through publishProgress to
 * onProgressUpdate on the UI thread. onPostExecute or onCancelled then scans the collected paths
 * and closes the host with an Intent whose extras depend on opType.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.gpt.winrar.R;

import java.io.File;
import java.util.ArrayList;

class BackgroundAsyncTask extends AsyncTask<Void,Integer,Void> {
  BackgroundFragment fragment;

  BackgroundAsyncTask(BackgroundFragment frg) {
    fragment=frg;
  }

  /**
   * Acquires the wake lock unless opType is 7, runs the matching task, then calls wakeLockRelease;
   * opType values outside 1 to 10 run nothing. Task loops check isCancelled between items, so a
   * cancel takes effect only at the next item.
   */
  protected Void doInBackground(Void... params) {
    if (fragment.opType!=7) // Benchmark does not hold the wake lock.
      fragment.api.wakeLockAcquire();

    switch(fragment.opType) {
      case 1:taskAdd();break;
      case 2:case 3:taskExtract(fragment.opType==3);break;
      case 4:taskDelete();break;
      case 5:taskList();break;
      case 6:taskRepair();break;
      case 7:taskBenchmark();break;
      case 8:new TaskCopy(fragment,fragment.cmdData,fragment.api).process();break;
      case 9:taskRename();break;
      case 10:taskGetComment();break;
      default:break;
    }

    fragment.api.wakeLockRelease();
    return(null);
  }

  /**
   * Percentages are dropped while listing (opType 5), where taskList publishes item counts
   * instead, so onProgressUpdate never receives both scales.
   */
  public void totalProgress(int percent) {
    if (fragment.opType!=5)
      publishProgress(percent);
  }

  /**
   * With separateArc, each file gets its own archive in the folder of cmdData.arcName, named after
   * the file plus .rar when arcFormat is 0, or .zip otherwise. For example, files /x/b.txt and
   * /x/c.txt with arcName /sd/out/a.rar give /sd/out/b.txt.rar and /sd/out/c.txt.rar.
   */
  private void taskAdd() {
    RarJni libRar=new RarJni();
    fragment.cmdData.command="A";
    fragment.cmdData.freeMem=SystemF.getFreeMem();

    if (!fragment.cmdData.separateArc)
      libRar.libAdd(fragment.cmdData);
    else { // Add files to separate archives.
      for (String fn : fragment.cmdData.fileNames)
        fragment.api.groupTotalAddSize += new File(fn).length();
      int filesToAdd=fragment.cmdData.fileNames.length;
      fragment.api.totalArcNumber=filesToAdd;
      String fileNames[]=fragment.cmdData.fileNames;
      String arcName=PathF.addEndSlash(PathF.removeNameFromPath(fragment.cmdData.arcName));
      for (String fn : fileNames) {
        if (isCancelled()) // Terminate the task.
          break;
        // cmdData is reused for each file, so after the loop fileNames and arcName hold the last
        // file and its archive, which onPostExecute reports.
        fragment.cmdData.fileNames=new String[1];
        fragment.cmdData.fileNames[0]=fn;

        fragment.cmdData.arcName=arcName+PathF.pointToName(fn)+(fragment.cmdData.arcFormat==0 ? ".rar" : ".zip");
        fragment.api.curArcName=fragment.cmdData.arcName;
        libRar.libAdd(fragment.cmdData);
        fragment.api.groupProcessedAddSize += new File(fn).length();
      }
    }
  }

  /**
   * An empty arcName means fileNames lists whole archives, each processed with the mask "*";
   * otherwise one archive is processed with the caller's file selection. destPath is rewritten for
   * each archive, so its base is saved here and restored at the end.
   */
  private void taskExtract(boolean test) {
    RarJni libRar=new RarJni();
    fragment.cmdData.command = test ? "T" : "X";

    String saveDestPath=fragment.cmdData.destPath;
    String fileNames[];
    if (fragment.cmdData.arcName.isEmpty()) { // Extracting from arc list.
      fileNames=fragment.cmdData.fileNames;
      fragment.cmdData.fileNames=new String[1];
      fragment.cmdData.fileNames[0]="*";
    } else
      fileNames=new String[]{fragment.cmdData.arcName}; // Extracting from single archive.

    fragment.api.totalArcNumber=fileNames.length;

    for (String fn : fileNames) {
      if (isCancelled()) // Terminate the task.
        break;
      fragment.api.startArchiveTitle(fragment.cmdData.command.charAt(0),fn);
      fragment.api.curArcName=fn;
      fragment.cmdData.arcName=fn;

      // Subfolders are made only when there is more than one archive. Example: base /sd/out and
      // /x/data.part1.rar give /sd/out/data.part1.rar, then /sd/out/data.part1, then /sd/out/data/
      // once the .part suffix is removed. For backup.tar.gz both extensions are dropped.
      if (fragment.cmdData.arcToSubfolders && fileNames.length>1) {
        fragment.cmdData.destPath=PathF.addEndSlash(saveDestPath);
        fragment.cmdData.destPath=fragment.cmdData.destPath+PathF.pointToName(fn);
        fragment.cmdData.destPath=PathF.setExt(fragment.cmdData.destPath,null);
        if (fragment.cmdData.destPath.endsWith(".tar"))
          fragment.cmdData.destPath=PathF.setExt(fragment.cmdData.destPath,null);
        fragment.cmdData.destPath=fragment.cmdData.destPath.replaceFirst("\\.part\\d*$", "");
        fragment.cmdData.destPath=PathF.addEndSlash(fragment.cmdData.destPath);
      }
      fragment.cmdData.freeMem=SystemF.getFreeMem();
      libRar.libExtract(fragment.cmdData);
      if (fragment.cmdData.destPath!=null) // NULL for test operations.
        scanItem(new File(fragment.cmdData.destPath),System.currentTimeMillis());
    }
    fragment.cmdData.destPath=saveDestPath;
  }

  /**
   * Walks the tree depth-first, children before their folder, without entering symlinked folders,
   * and flushes scanList to ScanMedia once it holds more than 100 paths. After a cancel, items are
   * skipped once 3000 ms have passed since startTime, but this is checked only when the list size
   * is a multiple of 128.
   */
  private void scanItem(File item,long startTime) {
    if (item.isDirectory() && !SystemF.isSymlink(item)) {
      File files[]=item.listFiles();
      if (files!=null)
        for (File f : files)
          scanItem(f,startTime);
    }
    int savePoint=128;
    int maxDur=3000;
    if (fragment.scanList.size()%savePoint==0 && isCancelled() && System.currentTimeMillis()-startTime>maxDur)
      return; // Skip the item if cancelled and scanning has taken too long.
    fragment.scanList.add(item.getAbsolutePath());
    if (fragment.scanList.size()>100) {
      ScanMedia.scanMedia(fragment.scanList.toArray(new String[fragment.scanList.size()]));
      fragment.scanList=new ArrayList<>();
    }
  }

  /**
   * Files and folders on disk are deleted directly and queued for scanning in batches of just over
   * 1000, with the rest flushed after the loop, even after a cancel. With an archive name, RarJni
   * deletes entries inside that archive, and the archive path is queued only if the archive no
   * longer exists.
   */
  private void taskDelete() {
    // Delete files and folders directly.
    if (fragment.cmdData.arcName.isEmpty()) {
      for (String file : fragment.cmdData.fileNames) {
        if (isCancelled()) // Terminate the task.
          break;
        fragment.api.startFileProcess(file,R.string.deleting);
        CmdDelete.deleteItem(new ExFile(file),this);
        fragment.scanList.add(file);
        if (fragment.scanList.size()>1000) {
          ScanMedia.scanMedia(fragment.scanList.toArray(new String[fragment.scanList.size()]));
          fragment.scanList=new ArrayList<>();
        }
      }
      ScanMedia.scanMedia(fragment.scanList.toArray(new String[fragment.scanList.size()]));
      fragment.scanList=new ArrayList<>();
    } else { // Delete from archive.
      RarJni libRar=new RarJni();
      fragment.cmdData.command="D";
      fragment.cmdData.freeMem=SystemF.getFreeMem();
      libRar.libDelete(fragment.cmdData);
      if (!new File(fragment.cmdData.arcName).exists())
        fragment.scanList.add(fragment.cmdData.arcName);
    }
  }

  private void taskBenchmark() {
    new RarJni().libBenchmark(fragment.cmdData);
  }

  /**
   * Each archive is repaired with the mask "*". Only the folder of the first archive is queued for
   * scanning, and an empty selection queues nothing.
   */
  private void taskRepair() {
    RarJni libRar=new RarJni();
    fragment.cmdData.command="R";
    fragment.cmdData.freeMem=SystemF.getFreeMem();

    String[] fileNames=fragment.cmdData.fileNames;
    fragment.cmdData.fileNames=new String[1];
    fragment.cmdData.fileNames[0]="*";

    for (String fn : fileNames) {
      if (isCancelled()) // Terminate the task.
        break;
      fragment.cmdData.arcName=fn;
      libRar.libRepair(fragment.cmdData);
    }

    if (fileNames.length>0)
      fragment.scanList.add(PathF.removeNameFromPath(fileNames[0]));
  }

  private void taskRename() {
    RarJni libRar=new RarJni();
    fragment.cmdData.command="RN";
    libRar.libRename(fragment.cmdData);
  }

  private void taskGetComment() {
    RarJni libRar=new RarJni();
    fragment.commentText=libRar.libGetComment(fragment.cmdData);
  }

  /**
   * retCode ends as 0 on success, 2 when opening fails, 4 on cancel and 1 on out of memory. A bad
   * archive gives 5 or 6, depending on whether PathF.isArcName accepts the name, and only 5 adds a
   * message.
   */
  private void taskList() {
    RarJni libRar=new RarJni();
    fragment.retCode=0;
    long arcHandle=libRar.libArcOpen(fragment.cmdData);
    if (arcHandle>=0 && arcHandle<=RarJni.LIBARCOPEN_MAXERROR) { // Values in this range are error codes.
      fragment.retCode=2;
      if (arcHandle==RarJni.LIBARCOPEN_BADARC) {
        fragment.retCode=PathF.isArcName(fragment.cmdData.arcName) ? 5 : 6;
        if (fragment.retCode==5)
          fragment.api.addMessage(-1, String.format(StrF.st(R.string.error_bad_archive),fragment.cmdData.arcName),true);
      }
    } else {
      ArrayList<ListItem> arcList=new ArrayList<>();

      try {
        int curItem=0;
        // The variable needs a value for the checks after the loop; CANCEL matches a loop that
        // stops on isCancelled before the first read.
        RarJni.FMTGETITEM_CODE getCode=RarJni.FMTGETITEM_CODE.FMTGETITEM_CANCEL;
        while (true) {
          if (isCancelled()) {
            arcList.clear();
            fragment.retCode=4;
            break;
          }
          ListItem item=new ListItem();
          // The native result is used as an index into values(), so the native codes must follow
          // the enum's order.
          getCode=RarJni.FMTGETITEM_CODE.values()[libRar.libArcGetItem(fragment.cmdData, arcHandle, item)];
          if (getCode!=RarJni.FMTGETITEM_CODE.FMTGETITEM_SUCCESS)
            break;

          item.name=item.name.replace('\\', '/');

          boolean unpSizeUnknown=false;
          boolean packSizeUnknown=false;

          if (item.dir) // Directory.
            fragment.arcInfo.dirCount++;
          else { // File or service item.
            fragment.arcInfo.fileCount++;
            // The large constant marks an unknown size. Once an item or the running total is
            // unknown, the total is reset to the marker after each addition, so it stays unknown.
            // An unknown packed size is replaced by the archive's length on disk.
            if (item.size==9223372034707292159L || fragment.arcInfo.unpSize==9223372034707292159L)
              unpSizeUnknown=true;
            if (item.packedSize==9223372034707292159L)
              packSizeUnknown=true;
            fragment.arcInfo.unpSize+=item.size;
            fragment.arcInfo.packSize+=item.packedSize;
          }
          if (unpSizeUnknown)
            fragment.arcInfo.unpSize=9223372034707292159L; // Total unpacked size becomes unknown.
          if (packSizeUnknown)
            fragment.arcInfo.packSize=new File(fragment.cmdData.arcName).length();
          if (item.encrypted)
            fragment.arcInfo.encrypted=true;
          if (item.dictSize>fragment.arcInfo.dictSize)
            fragment.arcInfo.dictSize=item.dictSize;

          arcList.add(item);

          if (curItem%256==0)
            publishProgress(curItem); // Do not update UI too often.
          curItem++;
        }
        // BROKEN and UNEXPEOF only add a message and leave retCode at 0, so the entries read
        // before the failure are still listed.
        if (getCode==RarJni.FMTGETITEM_CODE.FMTGETITEM_CANCEL)
          fragment.retCode=4;
        if (getCode==RarJni.FMTGETITEM_CODE.FMTGETITEM_BROKEN)
          fragment.api.addMessage(-1, String.format(StrF.st(R.string.error_arc_broken),fragment.cmdData.arcName),true);
        if (getCode==RarJni.FMTGETITEM_CODE.FMTGETITEM_UNEXPEOF)
          fragment.api.addMessage(-1, StrF.st(R.string.error_unexp_eof),true);
      } catch (OutOfMemoryError e) {
        // A listing that runs out of memory is discarded with retCode 1; the archive is still
        // closed below.
        arcList.clear();
        System.gc();
        fragment.retCode=1;
      }

      // Closing also passes fmtInfo, whose fields are then copied into arcInfo; this runs on every
      // path after a successful open.
      RarJni.FmtArcInfo fmtInfo=new RarJni.FmtArcInfo();
      libRar.libArcClose(fragment.cmdData,arcHandle,fmtInfo);

      fragment.arcInfo.arcFormat=fragment.cmdData.arcFormat;
      fragment.arcInfo.rar4=fragment.cmdData.rar4;
      fragment.arcInfo.format=fmtInfo.arcType;
      fragment.arcInfo.algoName=fmtInfo.algoName;
      fragment.arcInfo.solid=fmtInfo.solid;
      fragment.arcInfo.volume=fmtInfo.volume;
      fragment.arcInfo.volumeNumber=fmtInfo.volumeNumber;
      fragment.arcInfo.sfxSize=fmtInfo.sfxSize;
      fragment.arcInfo.recoverySize=fmtInfo.recoverySize;
      fragment.arcInfo.encHeaders=fmtInfo.encHeaders;
      fragment.arcInfo.comment=fmtInfo.comment;
      fragment.arcInfo.hostOS=fmtInfo.hostOS;
      fragment.arcInfo.unpVer=fmtInfo.unpVer;

      // The entries go through the application object rather than the result Intent; after a
      // cancel or out of memory the list is empty.
      App.ctx().arcListResult=arcList;
    }
  }

  /**
   * Runs on the UI thread; values are dropped while no host activity is attached.
   */
  protected void onProgressUpdate(Integer... values) {
    if (fragment.hostActivity!=null)
      fragment.hostActivity.onProgressUpdate(values[0]);
  }

  /**
   * After a cancel, a pending benchmark restart starts a new task and leaves the host open.
   * Otherwise the queued paths are scanned and the host closes with RESULT_CANCELED, still passing
   * destpath when that folder exists.
   */
  @Override protected void onCancelled() {
    // Restart the benchmark if a restart was requested.
    if (fragment.opType==7 && fragment.benchRestart) {
      fragment.benchRestart=false;
      fragment.startTask();
      return;
    }
    ScanMedia.scanMedia(fragment.scanList.toArray(new String[fragment.scanList.size()]));
    Intent intent=new Intent();
    if (fragment.cmdData.destPath!=null && new File(fragment.cmdData.destPath).exists()) {
      intent.putExtra("destpath",fragment.cmdData.destPath);
      intent.putExtra("dispextr",fragment.cmdData.displayExtracted);
    }
    if (fragment.hostActivity!=null)
      fragment.hostActivity.setResult(Activity.RESULT_CANCELED,intent);
    fragment.closeHost();
  }

  /**
   * If a host is attached, a test with no errors is reported without closing it. Any other result
   * closes the host with RESULT_OK and extras chosen by opType, and rarx carries retCode in every
   * case.
   */
  protected void onPostExecute(Void result) {
    if (System.currentTimeMillis()-fragment.startTime>10000) // Notify operation end only if it took over 10 seconds.
      SystemF.alarm();
    ScanMedia.scanMedia(fragment.scanList.toArray(new String[fragment.scanList.size()]));
    if (fragment.hostActivity!=null) {
      fragment.hostActivity.notifyComplete();
      if (fragment.opType==3 && fragment.errCount==0) // No errors during test operation.
        fragment.hostActivity.reportTestSuccess(false);
      else {
        Intent intent=new Intent();
        if (fragment.cmdData.arcName!=null && new File(fragment.cmdData.arcName).exists())
          intent.putExtra("arcname",fragment.cmdData.arcName);
        if (fragment.cmdData.destPath!=null && new File(fragment.cmdData.destPath).exists()) {
          intent.putExtra("destpath",fragment.cmdData.destPath);
          intent.putExtra("dispextr",fragment.cmdData.displayExtracted);
          if (fragment.api.firstExtracted!=null)
            intent.putExtra("gotoname",fragment.api.firstExtracted);
        }
        if (fragment.opType==8 && fragment.scanList.size()>0)
          intent.putExtra("fname",fragment.scanList.get(0));
        if (fragment.opType==5) {
          intent.putExtra("arcfmt",fragment.cmdData.arcFormat);
          intent.putExtra("rar4",fragment.cmdData.rar4);
          intent.putExtra("arcinfo",fragment.arcInfo);
        }
        if (fragment.opType==10) {
          if (fragment.commentText!=null)
            intent.putExtra("arccmt", fragment.commentText);
        }
        intent.putExtra("rarx",fragment.retCode);
        fragment.hostActivity.setResult(Activity.RESULT_OK,intent);
        fragment.closeHost();
      }
    }
  }
}
