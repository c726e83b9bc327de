/*
 * Starts extraction or testing from an activity. getExtrOpt checks the selection and opens the
 * options screen with a destination from proposeDestPath. doOptExtract and doContextExtract fill a
 * RarJni.LibCmdData and hand it to BackgroundCommand with cmdoptype 2 for extraction or 3 for
 * testing, using request codes 2, 5 and 6 for the results. Without an archive name, prepareArcList
 * turns the selected paths into archives to process, searching folders recursively and dropping
 * later volumes of a set.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.gpt.winrar.R;

import java.io.File;
import java.util.ArrayList;

public class CmdExtract {

  /**
   * Rejects an empty selection. It also rejects a single file selected outside an archive, unless
   * it is a folder or is recognised as an archive by name or by ContextMenu.isArchive. The options
   * screen then opens with the proposed destination.
   */
  public static void getExtrOpt(Activity activity,String arcName,String[] fileNames) {
    if (fileNames.length==0)
      Toast.makeText(activity,R.string.no_files_selected,Toast.LENGTH_SHORT).show();
    else {
      if (fileNames.length==1 && arcName.isEmpty()) {
        String fn=fileNames[0];
        if (!new File(fn).isDirectory() && !PathF.isArcName(fn) && !ContextMenu.isArchive(fn)) {
          Toast.makeText(activity, String.format(StrF.st(R.string.error_bad_archive),fn),Toast.LENGTH_SHORT).show();
          return;
        }
      }
      Intent intent=new Intent(activity,GetExtrOptActivity.class);
      intent.putExtra("arcname",arcName);
      DestPathInfo dpi=proposeDestPath(activity,arcName,fileNames,true,SystemF.getSharedPref().getBoolean("prefs_extr_folder_append_name",true));
      intent.putExtra("destpath",dpi.path);
      intent.putExtra("curdir",dpi.curDir);
      intent.putExtra("appendname",dpi.appendName);

      activity.startActivityForResult(intent,2);
    }
  }

  public static class DestPathInfo {
    public String path;
    public String appendName;
    public String defPath=""; // Set when the path is based on the default extraction folder preference.
    public String curDir;
  }

  // Propose a destination folder for extraction based on the archive name or given list of files.
  public static DestPathInfo proposeDestPath(Activity activity, String arcName, String[] fileNames, boolean checkWritableRoot, boolean appendName) {
    // Example: /sd/dl/pics.part1.rar with appendName gives /sd/dl/pics, or /sd/dl/pics~1 if pics
    // is a plain file. A name is taken unless it exists as a non-folder, for up to 100 tries,
    // after which path is empty. Without appendName the archive's own folder is proposed.
    DestPathInfo dpi=new DestPathInfo();
    String arcFolder=arcName;
    // Several items use the first item's parent folder, so /a/b/x.rar and /a/b/y.rar propose
    // /a/b/b; an empty list leaves arcFolder empty.
    if (arcFolder.isEmpty()) { // Extracting from archive list.
      if (fileNames.length==1)
        arcFolder=fileNames[0];
      else if (fileNames.length>1) {
        arcFolder=PathF.removeNameFromPath(fileNames[0]); // Extract to folder named after the parent folder of the first item.
        arcFolder=PathF.addEndSlash(arcFolder) + PathF.pointToName(arcFolder);
      }
    }
    SharedPreferences sp=SystemF.getSharedPref();
    dpi.curDir=PathF.removeNameFromPath(arcFolder);
    String defExtrFolder=sp.getString("prefs_def_extr_folder",SettingsActivity.getInitExtrFolder());
    if (!defExtrFolder.isEmpty()) {
      String defMode=sp.getString("prefs_def_extr_mode","");
      File extrTmpDir=App.ctx().getExternalFilesDir(null);
      // The default folder replaces the archive's location when the mode is Always, or when it is
      // Temp and the archive lies under the app's external files folder, which can be null.
      if (defMode.equals("Always") || extrTmpDir!=null && defMode.equals("Temp") && arcFolder.startsWith(extrTmpDir.getAbsolutePath())) {
        arcFolder=PathF.addEndSlash(defExtrFolder)+PathF.pointToName(arcFolder);
        dpi.defPath=defExtrFolder;
      }
    }
    String destName=arcFolder;
    if (checkWritableRoot && !ExternalCard.isPathWritable(destName)) {
      destName=PathF.addEndSlash(ExternalCard.getPath(true))+PathF.pointToName(destName);
      ExternalCard.homeUsedInfo(activity);
    }
    for (int i=0;i<100;i++) {
      String destPath=destName; // Archive name without extension, with a numeric suffix if the name is taken by a file.
      destPath=PathF.setExt(destPath,null).replaceFirst("\\.part\\d*$", "");
      if (destPath.endsWith(".tar"))
        destPath=PathF.setExt(destPath,null);
      dpi.appendName=PathF.pointToName(destPath);
      if (!appendName)
        destPath=PathF.removeNameFromPath(destPath);
      if (i>0)
        destPath=destPath.concat("~"+i);
      File parentFolder=new File(destPath);
      if (!parentFolder.exists() || parentFolder.isDirectory()) {
        dpi.path=destPath;
        return dpi;
      }
    }
    dpi.path="";
    return dpi;
  }

  /**
   * A null extrOptIntent means a test, run as opType 3 with request code 6, and no destination or
   * extraction options are read. An empty arcName expands the selection into an archive list.
   */
  public static void doOptExtract(Activity activity,String arcName,String arcPath,String[] fileNames,Intent extrOptIntent) {
    boolean isTest=extrOptIntent==null;
    RarJni.LibCmdData cmdData=new RarJni.LibCmdData();
    cmdData.arcName=arcName;
    cmdData.arcPath=arcPath;
    cmdData.fileNames=fileNames;
    if (arcName.isEmpty())
      cmdData.fileNames=prepareArcList(fileNames);
    if (!isTest) {
      cmdData.destPath=extrOptIntent.getStringExtra("destpath");
      cmdData.overwriteMode=extrOptIntent.getIntExtra("ovrmode",63);
      cmdData.keepBroken=extrOptIntent.getBooleanExtra("keepbrk",false);
      cmdData.noPath=extrOptIntent.getBooleanExtra("nopath",false);
      cmdData.arcToSubfolders=extrOptIntent.getBooleanExtra("arctosubf",false);
      cmdData.displayExtracted=extrOptIntent.getBooleanExtra("dispextr",false);
    }

    Intent intent=new Intent(activity,BackgroundCommand.class);
    intent.putExtra("cmdoptype",isTest ? 3 : 2);
    intent.putExtra("cmddata",cmdData);
    activity.startActivityForResult(intent,isTest ? 6 : 5);
  }

  /**
   * Uses the saved settings with the given destination and overwrite mode 63, skipping both the
   * options screen and the archive-list expansion.
   */
  public static void doContextExtract(Activity activity,String arcName,String arcPath,String[] fileNames,String destPath) {
    RarJni.LibCmdData cmdData=new RarJni.LibCmdData();
    GetExtrOptActivity.readSavedSettings(cmdData);
    cmdData.arcName=arcName;
    cmdData.arcPath=arcPath;
    cmdData.fileNames=fileNames;
    cmdData.destPath=destPath;
    cmdData.overwriteMode=63;
    Intent intent=new Intent(activity,BackgroundCommand.class);
    intent.putExtra("cmdoptype",2);
    intent.putExtra("cmddata",cmdData);
    activity.startActivityForResult(intent,5);
  }

  /**
   * Example: x.part2.rar, x.part02.rar, x.r00 and x.7z.002 count as later volumes, while
   * x.part1.rar, x.part001.rar and x.7z.001 do not.
   */
  private static boolean isNonFirstVolume(String name) {
    return name.matches(".*\\.part\\d*\\.rar$") && !name.matches(".*\\.part0*1\\.rar$") ||
            name.matches(".*\\.[rR]\\d\\d$") || // .rNN volumes are never treated as first.
            name.matches(".*\\.7z\\.\\d*$") && !name.matches(".*\\.7z\\.0*1$");
  }

  /**
   * Selected files are kept whatever their name, unless they are later volumes. Folders contribute
   * only archive-named files found under them, searched without entering symlinked folders and
   * skipping unreadable ones.
   */
  private static String[] prepareArcList(String[] fileNames) {
    ArrayList<String> arcList=new ArrayList<>();
    for (String f : fileNames) {
        File ft=new File(f);
        if (ft.isDirectory())
          getDirFiles(ft,arcList);
        else
          if (!isNonFirstVolume(f))
            arcList.add(f);
    }
    return(arcList.toArray(new String[arcList.size()]));
  }

  private static void getDirFiles(File item,ArrayList<String> arcList) {
    File files[] = item.listFiles();
    if (files!=null)
      for (File f : files) {
        if (f.isDirectory() && !SystemF.isSymlink(f))
          getDirFiles(f,arcList);
        else {
          String path=f.getAbsolutePath();
          if (PathF.isArcName(path) && !isNonFirstVolume(path))
            arcList.add(path);
        }
      }
  }
}
