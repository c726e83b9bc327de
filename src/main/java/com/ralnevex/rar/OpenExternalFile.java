package com.ralnevex.rar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.gpt.winrar.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OpenExternalFile
{
  MainActivity hostActivity=null; // Instance of MainActivity which output is sent.
  String fileToOpen=null;

  // We extract embedded archive files to sub('dir') of temporary folder,
  // such files must have this prefix to let us unlink them "dir" later. 
  public static String TEMP_PREFIX="_rartemp_";

  // Age in seconds after which temporary folders are deleted.
  private static int AGE_TO_DELETE = 60*60;
  private long lastOldDelete = 0;

  public long externalStartedTime = 0;

  OpenExternalFile(MainActivity hostActivity)
  {
    this.hostActivity=hostActivity;
  }
  protected void saveState(Bundle savedInstanceState)
  {
    savedInstanceState.putString("fileToOpen",fileToOpen);
    savedInstanceState.putLong("lastOldDelete",lastOldDelete);
    savedInstanceState.putLong("externalStarted",externalStartedTime);
  }
  protected void setState(Bundle savedInstanceState)
  {
    fileToOpen=savedInstanceState.getString("fileToOpen");
    lastOldDelete=savedInstanceState.getLong("lastOldDelete");
    externalStartedTime = savedInstanceState.getLong("externalStarted");
  }

  /**
   * Returns a new, not yet created folder path such as "<external files>/_rartemp_open_5000", or
   * null after showing an error when external storage is missing. deleteOld relies on TEMP_PREFIX
   * and on the first run of digits in the name being the creation time in milliseconds.
   */
  String getNewTempDir()
  {
    String destPath=null;
    File extDir=hostActivity.getExternalFilesDir(null);
    if (extDir==null)
      DlgFragment.infoMsg(hostActivity,R.string.error_title,
                          StrF.st(R.string.no_external_storage),4);
    else
    {
      String topExtFolder=extDir.getAbsolutePath();
      destPath=PathF.addEndSlash(topExtFolder)+TEMP_PREFIX+
               "open_"+System.currentTimeMillis();

      // We cannot unlink it now, because temporary 'dest' contain files
      // to open or to send. So we schedule a delayed broadcast which
      // deletes the folder contents and then the folder itself.
      BroadcastReceiver receiver = new BroadcastReceiver()
      { 
        @Override
        public void onReceive(Context context, Intent intent)
        {
          try
          { 
            // Unregister first so each receiver handles only one broadcast and is not left
            // registered on the activity.
            context.unregisterReceiver(this); 
          } 
          catch (IllegalArgumentException e) 
          { 
            // Receiver is not registered anymore.
          } 
          String foldername=intent.getStringExtra("foldername");
          // Better to double check temp file names just in case, to avoid
          // unlinking wrong folder in case of any kind of scrambling.
          if (foldername!=null) // Check if we use correct intent this way.
            if (foldername.contains(TEMP_PREFIX)) // Check the folder.
            {
              File extDir=new File(foldername);
              File[] files=extDir.listFiles();
              if (files!=null) // Can be null if external storage is unavailable.
                for (File file:files) // Delete files in this folder.
                  CmdDelete.deleteItem(file,null);
              extDir.delete(); // Delete this folder itself.
            }
        }
      };
      // Action string includes the folder name to allow multiple
      // simultaneous unlink timers for different folders.
      String IACT_DELETE="com.ralnevex.rar.cleantemp"+PathF.pointToName(destPath);
      // The receiver is registered on the activity, so the broadcast is only handled while it is
      // registered. Folders missed this way are removed later by deleteOld.
      hostActivity.registerReceiver(receiver,new IntentFilter(IACT_DELETE));

      Intent intent=new Intent(IACT_DELETE);
      intent.putExtra("foldername",destPath);
      PendingIntent pintent;
      // Exception handled without message.
      try
      {
        // Request code 0 is shared by all timers. They stay distinct PendingIntents only because
        // each action string differs.
        pintent=PendingIntent.getBroadcast(hostActivity,0,intent,
                                  PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarm=(AlarmManager)hostActivity.
                           getSystemService(hostActivity.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so deletion can be later than one hour
        // (3,600,000 ms). If scheduling fails, the folder is left for deleteOld.
        alarm.set(AlarmManager.ELAPSED_REALTIME,
                  SystemClock.elapsedRealtime()+AGE_TO_DELETE*1000,pintent);
      }
      catch (SecurityException e) {}
    }
    return destPath;
  }

  /**
   * Extracts one archived file into a new temp folder and opens it once BackgroundCommand returns
   * for request code 15.
   */
  void openArchived(String arcName,String fileName)
  {
    String destPath=getNewTempDir();
    if (destPath!=null)
    {
      RarJni.LibCmdData data=new RarJni.LibCmdData();
      data.arcName=arcName;
      data.fileNames=new String[1];
      data.fileNames[0]=fileName;
      data.destPath=destPath;
      // noPath extracts the file without its archive subfolders, which is why fileToOpen below
      // joins the temp folder with the bare name only.
      data.noPath=true;
      data.overwriteMode=89;
      // Set before extraction starts and kept by saveState, so the path is still known when the
      // result arrives after the activity is recreated.
      fileToOpen=PathF.addEndSlash(destPath)+PathF.pointToName(fileName);

      Intent intent=new Intent(hostActivity, BackgroundCommand.class);
      intent.putExtra("cmdoptype",2);
      intent.putExtra("cmddata",data);
      hostActivity.startActivityForResult(intent,15);
    }
  }


  public void openUnarchived(String name)
  {
    fileToOpen=name;
    doOpen();
  }


  /**
   * Does nothing if fileToOpen does not exist.
   */
  public void doOpen()
  {
    Intent intent=new Intent();
	  intent.setAction(Intent.ACTION_VIEW);

    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 

    // Archives are opened by MainActivity of this app.
    File f=new File(fileToOpen);
    if (f.exists())
    {
      MimeTypeMap mime=MimeTypeMap.getSingleton();
      String ext=PathF.getExt(fileToOpen);
      String mimeType=mime.getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
      intent.setDataAndType(Uri.fromFile(f),mimeType);
      // An explicit class keeps archives inside this app instead of offering them to other
      // viewers.
      if (PathF.isArcName(fileToOpen))
        intent.setClass(hostActivity,MainActivity.class);

      PackageManager pm=hostActivity.getPackageManager();
      List<ResolveInfo> list=pm.queryIntentActivities(intent,
                             PackageManager.MATCH_DEFAULT_ONLY);
      if (list.size()==0) // No app to open this mime type.
      {
        if (mimeType==null) // If we cannot find the app by unknown mime type.
        {
          // let's try the "application/x-extension" mime type.
          intent.setDataAndType(Uri.fromFile(f),"application/x-"+ext);
          list=pm.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
        }
        if (list.size()==0) // If still nothing, give it to user to decide.
          intent.setDataAndType(Uri.fromFile(f),"*/*");
      }
      try {
        // Set just before launching and reset to 0 on failure, so a nonzero value means an
        // external viewer was actually started.
        externalStartedTime = System.currentTimeMillis();
        hostActivity.startActivity(intent);
      }
      catch (ActivityNotFoundException e)
      {
        externalStartedTime = 0;
        String msg=String.format(StrF.st(R.string.no_app_to_open),
                                 PathF.pointToName(fileToOpen));
        Toast.makeText(hostActivity,msg,Toast.LENGTH_SHORT).show();
      }
      catch (SecurityException e) { externalStartedTime = 0; }
    }
  }

  /**
   * Returns false for archive names and for files no app can show, so the caller can handle them
   * itself.
   */
  public boolean openAsFile(String filePath)
  {
    boolean opened=false;
    if (!PathF.isArcName(filePath))
    {
      MimeTypeMap mime=MimeTypeMap.getSingleton();
      String mimeType=mime.getMimeTypeFromExtension(PathF.getExt(filePath).
                          toLowerCase(Locale.US));
      if (mimeType==null) // To avoid opening unknown formats unintentionally.
      {
        Intent intent=new Intent();
	      intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)),mimeType);
        PackageManager pm=hostActivity.getPackageManager();
        List<ResolveInfo> list=pm.queryIntentActivities(intent,
                               PackageManager.MATCH_DEFAULT_ONLY);
        // No app can handle this file.
        if (list.size()==0)
          return(false);
      }
      openUnarchived(filePath);
      opened=true;
    }
    return(opened);
  }



  /**
   * An empty arcName means fileList holds plain paths. With an archive and an empty list, the
   * archive file itself is sent. Otherwise the selected items are extracted to a temp folder
   * first.
   */
  public void sendFiles(String arcName,String currentSubPath,String[] fileList)
  {
    if (arcName.isEmpty())
      doSend(fileList);
    else
    {
      if (fileList.length==0) // All file sending.
        doSend(new String[]{arcName});
      else
      {
        String destPath=getNewTempDir();
        if (destPath!=null)
        {
          RarJni.LibCmdData data=new RarJni.LibCmdData();
          data.arcName=arcName;
          data.fileNames=fileList;
          data.destPath=destPath;
          data.arcPath=currentSubPath;
          data.overwriteMode=89;
          // doSend(null) lists fileToOpen as a folder, so it must point at the extraction folder
          // here.
          fileToOpen=destPath;

          Intent intent=new Intent(hostActivity, BackgroundCommand.class);
          intent.putExtra("cmdoptype",2);
          intent.putExtra("cmddata",data);
          hostActivity.startActivityForResult(intent,24);
        }
      }
    }
  }

  public void doSend(String[] fileList)
  {
    // Sends every entry of the fileToOpen folder.
    if (fileList==null) // null list means to send all items in the folder.
    {
      ArrayList<String> sendList=new ArrayList<String>();
      File[] files=new File(fileToOpen).listFiles();
      if (files!=null) // Can be null if folder or storage is unavailable.
        for (File item : files)
          sendList.add(item.getAbsolutePath());
      fileList=sendList.toArray(new String[sendList.size()]);
    }
    if (fileList.length==0)
    {
      Toast.makeText(hostActivity,R.string.no_files_selected,
                     Toast.LENGTH_SHORT).show();
      return;
    }
    ArrayList<Uri> uris=new ArrayList<Uri>();
    for (String fn : fileList)
      uris.add(Uri.fromFile(new File(fn)));
	  Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    intent.setType("*/*"); 
    String title;
    if (fileList.length==1)
      title=String.format(StrF.st(R.string.send_filename),
                          PathF.pointToName(fileList[0]));
    else
      title=StrF.st(R.string.maincmd_send);
	  try {
      hostActivity.startActivity(Intent.createChooser(intent,title));
    }
    catch (ActivityNotFoundException e)
    {
      // fileList is non-empty here because of the length check above.
      if (fileToOpen==null)
        fileToOpen=fileList[0];
      String msg=String.format(StrF.st(R.string.no_app_to_send),
                               PathF.pointToName(fileToOpen));
      Toast.makeText(hostActivity,msg,Toast.LENGTH_SHORT).show();
    }
    
    // Refresh the file list when returning to the app.
    hostActivity.listViewer.updateOnResume=true;
  }

  public void deleteOld()
  {
    long curTime=System.currentTimeMillis();
    // Throttled to one scan per 60,000 ms. lastOldDelete starts at 0, so the first call always
    // scans.
    if (curTime-lastOldDelete<1*60*1000) // Delete old no more frequently than once in 1 minute.
      return;

    lastOldDelete=curTime;
    File extDir=hostActivity.getExternalFilesDir(null);
    if (extDir==null)
      return;
    String topExtFolder=extDir.getAbsolutePath();
    File topDir=new File(topExtFolder);
    File[] files=topDir.listFiles();
    if (files==null) // Can be null if folder or storage is unavailable.
      return;
    for (File file:files)
    {
      String name=file.getName();
      if (file.isDirectory() && name.startsWith(TEMP_PREFIX))
      {
        // Extract the creation timestamp from the folder name, so old
        // folders are deleted even if the delayed broadcast did not run.
        int start;
        // Takes the first run of digits in the name. "_rartemp_open_5000" gives 5000. A name
        // without digits fails to parse and leaves fileTime at 0, so it is treated as old and
        // deleted.
        for (start=0;start<name.length() && !Character.isDigit(name.charAt(start));start++);
        int end;
        for (end=start;end<name.length() && Character.isDigit(name.charAt(end));end++);
        long fileTime=0;
        try
        {
          fileTime=Long.valueOf(name.substring(start,end));
        }
        catch (NumberFormatException e)
        {
        }
        if ((curTime-fileTime)/1000>AGE_TO_DELETE)
          CmdDelete.deleteItem(file,null);
      }
    }
  }

  // Debugging function to show system MIME types for archive extensions.
  public static void ListMimeTypes(Activity activity)
  {
    String[] exts={"rar","zip","zipx","7z","arj","tar","gz","tgz","bz2","xz","z","Z"};
    MimeTypeMap mime=MimeTypeMap.getSingleton();
    String msg=new String();
    for (String ext : exts)
    {
      String mimeType=mime.getMimeTypeFromExtension(ext);
 	    msg += ext+":"+(mimeType == null ? "null" : mimeType)+"\n";
    }
    DlgFragment.infoMsg(activity,R.string.app_name,msg,4);
  }

  public String getNameToView()
  {
    String fileName=null;
    Intent intent=hostActivity.getIntent();
    String action=intent.getAction();
    if (action!=null && action.equals(Intent.ACTION_VIEW))
      fileName=uriToFilePath(intent.getData());
    return(fileName);
  }
  
  // This function is called if we open a file from external explorer.
  // We may get archive name as 'content://...' Such name cannot
  // be processed by UnRAR library as is. So we try here to extract
  // a physical path to it or copy the data to a temporary file.
  private String uriToFilePath(Uri uri)
  {
    if (uri == null)
      return(null);

    String scheme = uri.getScheme();

    if (scheme == null || scheme.equals("file"))
    {
      String path=uri.getPath(); // A normal local name.
      return(path!=null && new File(path).exists() ? path : null);
    }

    String outputPath = null;

    if (scheme.equals("content"))
    {
      ContentResolver resolver=hostActivity.getContentResolver();
      // Try to get the associated physical file name.
      Cursor cursor=null;
      try // Use try-catch to avoid a crash here.
      {
        cursor=resolver.query(uri, new String[] { MediaStore.MediaColumns.DATA },
                              null, null, null);
        if (cursor!=null) {
          // On an empty cursor getString throws, and the exception falls through to the catch
          // below.
          cursor.moveToFirst();
          outputPath=cursor.getString(0);
        }
      }
      catch (Exception e)
      {
        outputPath=null;
      }
      if (cursor!=null)
        cursor.close();
      if (outputPath != null && new File(outputPath).exists())
        return(outputPath); // Associated physical name is valid, return it.

      // Get the file display name, falling back to the associated name.
      String displayName=outputPath;
      cursor=null; // Need to reset this value from previous part of function.
      try // Use try-catch to avoid a crash here.
      {
        cursor=hostActivity.getContentResolver().query(uri,
                               new String[] { OpenableColumns.DISPLAY_NAME },
                               null, null, null);
      }
      catch (Exception e) { }
      if (cursor != null)
      {
        cursor.moveToFirst();
        int index=cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (index >= 0)
          try // Use try-catch to avoid a crash here.
          {
            displayName=cursor.getString(index);
          } catch (Exception e) { }
        cursor.close();
      }
        
      if (displayName==null)
        displayName="filename.ext";

      // Create a temp directory.
      String destPath=getNewTempDir();
      if (destPath==null)
        return(null); // No external storage so nothing else to do here.

      // Create an output file. Only the name part is used, so a provided
      // name cannot point outside of the temp directory.
      File destDir=new File(destPath);
      destDir.mkdir();
      // For example, "a/b/c.rar" becomes "<temp>/c.rar".
      outputPath=PathF.addEndSlash(destPath)+new File(displayName).getName();

      // Copy data to the output file.
      InputStream inputStream=null;
      FileOutputStream outputStream=null;
      try
      {
        inputStream=hostActivity.getContentResolver().openInputStream(uri);
        outputStream=new FileOutputStream(outputPath);
        byte[] buf = new byte[32768]; // Copy buffer.
        try
        {
          int read;
          // A return value of -1 at end of stream also ends the loop.
          while ((read=inputStream.read(buf)) > 0)
            outputStream.write(buf,0,read);
        }
        catch (IOException e)
        {
          DlgFragment.infoMsg(hostActivity,R.string.error_title,
                             StrF.st(R.string.error_temp_file),4);
          // The partial copy is not returned. The existence check below decides the result using
          // this name.
          outputPath=displayName; // Failed to copy the file.
        }
      }
      catch (Exception e)
      {
        DlgFragment.infoMsg(hostActivity,R.string.error_title,
                           String.format(StrF.st(R.string.error_file_open),
                           displayName),4);
        outputPath=displayName; // Failed to copy the file.
      }
      if (inputStream != null)
        try { inputStream.close(); } catch (Exception e) {}
      if (outputStream != null)
        try { outputStream.close(); } catch (Exception e) {}

      // Temp folder is cleaned automatically later.
      if (!new File(outputPath).exists())
        return(null);
      return(outputPath); // Return the temp output file name.
    }
    return(null); // Unknown scheme
  }
    
  /**
   * Returns null, after showing a message, if even one stream cannot be resolved, so callers never
   * get a partial list.
   */
  public String[] getSentFiles()
  {
    Intent intent=hostActivity.getIntent();
    String action=intent.getAction();
    if (action!=null && (action.equals(Intent.ACTION_SEND) ||
        action.equals(Intent.ACTION_SEND_MULTIPLE)))
    {
      ArrayList<Uri> uris=null;
      if (action.equals(Intent.ACTION_SEND_MULTIPLE))
      {
        uris=intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uris==null)
        {
          DlgFragment.infoMsg(hostActivity,R.string.empty_string,
                       StrF.st(R.string.no_files_selected),6);
          return(null);
        }
      }
      else
      {
        uris=new ArrayList<Uri>();
        Uri uri=intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri==null)
        {
          DlgFragment.infoMsg(hostActivity,R.string.empty_string,
                       StrF.st(R.string.no_files_selected),6);
          return(null);
        }
        uris.add(uri);
      }
      String[] outPaths=new String[uris.size()];
      for (int I=0;I<uris.size();I++)
      {
        String filePath=uriToFilePath(uris.get(I));
        if (filePath==null)
        {
          DlgFragment.infoMsg(hostActivity,R.string.empty_string,
                       StrF.st(R.string.no_files_selected),6);
          return(null);
        }
        outPaths[I]=filePath;
      }
      return(outPaths);
    }
    return(null); // This intent is not SEND or SEND_MULTIPLE.
  }
}
