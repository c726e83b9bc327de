/*
 * Turns a file selection into an archive-creation request for BackgroundCommand. getArcName opens
 * GetArcNameActivity with the selected names and destination folder, or shows a toast if nothing
 * is selected. doOptAdd builds a LibCmdData from option extras in a result intent. doContextAdd
 * fills the same structure from the default profile instead. Both send it with operation type 1
 * and request code 4.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.gpt.winrar.R;
import com.ralnevex.rar.RarJni.LibCmdData;

public class CmdAdd {
    public static void getArcName(Activity callingActivity, String[] selNames, String dir) {
        if (selNames.length==0)
            Toast.makeText(callingActivity,R.string.no_files_selected,Toast.LENGTH_SHORT).show();
        else {
            Intent intent=new Intent(callingActivity,GetArcNameActivity.class);
            intent.putExtra("selnames",selNames);
            intent.putExtra("destpath",dir);
            callingActivity.startActivityForResult(intent,1);
        }
    }

    public static void doOptAdd(Activity callingActivity, FileListViewer flv, Intent data) {
        LibCmdData cmdData=new LibCmdData();
        cmdData.separateArc=data.getBooleanExtra("separc",false);
        // separateArc is read first because its inverse is the flag passed to getSelected.
        cmdData.fileNames=flv.getSelected(!cmdData.separateArc);
        cmdData.arcName=data.getStringExtra("arcname");
        cmdData.arcFormat=data.getIntExtra("arcfmt",0);
        cmdData.rar4=data.getBooleanExtra("rar4",false);
        // A name without an extension gets one from the format: "backup" becomes "backup.rar" for
        // format 0 and "backup.zip" for any other value.
        if (PathF.getExt(cmdData.arcName).isEmpty())
            cmdData.arcName+=(cmdData.arcFormat==0) ? ".rar":".zip";
        // The extension is added before this, so a relative "backup.rar" with viewer folder
        // "/sdcard/Docs" becomes "/sdcard/Docs/backup.rar".
        if (!PathF.isFullPath(cmdData.arcName))
            cmdData.arcName=PathF.addEndSlash(flv.getDir())+cmdData.arcName;
        cmdData.password=data.getCharArrayExtra("respsw");
        String resstr=data.getStringExtra("resstr");
        // Header encryption is set only when both a password and the "resstr" extra are present;
        // then it depends on whether that string contains "H".
        if (cmdData.password!=null && resstr!=null)
            cmdData.encryptHeaders=resstr.contains("H");
        cmdData.deleteFiles=data.getBooleanExtra("delfiles",false);
        cmdData.solid=data.getBooleanExtra("solid",false);
        // Missing extras fall back to defaults, such as compression method 3 and a dictionary of
        // 1<<20 = 1048576 bytes.
        cmdData.compMethod=data.getIntExtra("compmethod",3);
        cmdData.dictSize=data.getIntExtra("dictsize",1<<20);
        cmdData.recoverySize=data.getIntExtra("rrsize",0);
        cmdData.volSize=data.getLongExtra("volsize",0);
        cmdData.volPause=data.getBooleanExtra("volpause",false);
        cmdData.recVolNumber=data.getIntExtra("recvolnum",0);
        cmdData.testArchived=data.getBooleanExtra("testarchived",false);
        cmdData.blake2=data.getBooleanExtra("useblake2",false);
        cmdData.showTime=data.getBooleanExtra("showtime",false);
        cmdData.genArcName=data.getBooleanExtra("genaname",false);
        // The mask is read only when name generation is on; otherwise it is the empty string.
        cmdData.generateMask= cmdData.genArcName ? data.getStringExtra("anamemask"):"";
        Intent intent=new Intent(callingActivity,BackgroundCommand.class);
        intent.putExtra("cmdoptype",1);
        intent.putExtra("cmddata",cmdData);
        callingActivity.startActivityForResult(intent,4);
   }

    /**
     * Unlike doOptAdd, arcName is used exactly as given: no extension or folder is added, and no
     * password or separate-archive option is set.
     */
    public static void doContextAdd(Activity activity, String arcName, String[] fileNames) {
        LibCmdData cmdData=new LibCmdData();
        cmdData.fileNames=fileNames;
        cmdData.arcName=arcName;
        GetArcNameActivity.ArchivingOptions opt=new GetArcNameActivity.ArchivingOptions();
        ProfilesAdd.loadDefaultProfile(opt);
        cmdData.arcFormat=opt.arcFormat;
        cmdData.rar4=opt.rar4;
        cmdData.deleteFiles=opt.delFiles;
        cmdData.solid=opt.solid;
        cmdData.compMethod=opt.compMethod;
        cmdData.dictSize=opt.dictSize;
        // A profile dictionary size of 0 is replaced by the default from getDictRange, converted
        // from MB to bytes, so 32 MB becomes 33554432.
        if (cmdData.dictSize==0) {
           GetArcAdvancedFragment.DictRange dictRange=new GetArcAdvancedFragment.DictRange();
           GetArcAdvancedFragment.getDictRange(dictRange);
           cmdData.dictSize=dictRange.defaultDictSizeMB*1024*1024;
        }
        cmdData.recoverySize=opt.recoverySize;
        cmdData.volSize=opt.volSize;
        cmdData.volPause=opt.volPause;
        cmdData.recVolNumber=opt.recVolNum;
        cmdData.testArchived=opt.testArchived;
        cmdData.blake2=opt.blake2;
        cmdData.showTime=opt.showTime;
        cmdData.genArcName=opt.genArcName;
        cmdData.generateMask=cmdData.genArcName ? opt.arcNameMask:"";
        Intent intent=new Intent(activity,BackgroundCommand.class);
        intent.putExtra("cmdoptype",1);
        intent.putExtra("cmddata",cmdData);
        activity.startActivityForResult(intent,4);
   }
}
