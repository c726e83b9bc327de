package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A file that may lie on the read-only root of the external card. Writing there needs the user to
 * grant access to the card first (elevation, request codes 31 to 33).
 */
public class ExFile extends File
{
  public ExFile(String path)
  {
    super(path);
  }

  public static boolean requireElevation(String path)
  {
    return path!=null && !ExternalCard.isPathWritable(path);
  }

  public static boolean requireElevation(String[] paths)
  {
    if (paths!=null)
      for (String path : paths)
        if (requireElevation(path))
          return true;
    return false;
  }

  // Asks the user to pick the card root, so the app may write there.
  public static void elevate(Activity activity,int requestCode)
  {
    activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),requestCode);
  }

  public static boolean onActivityResult(Activity activity,int requestCode,int resultCode,Intent data)
  {
    if (requestCode<31 || requestCode>33)
      return false;
    if (resultCode==Activity.RESULT_OK && data!=null && data.getData()!=null)
    {
      Uri uri=data.getData();
      activity.getContentResolver().takePersistableUriPermission(uri,
          Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      App.ctx().extCardUri=uri;
      if (activity instanceof BackgroundCommand)
        ((BackgroundCommand)activity).startProcessing();
    }
    else if (activity instanceof BackgroundCommand)
      activity.finish();
    return true;
  }

  public static OutputStream getOutputStream(File file) throws IOException
  {
    return new FileOutputStream(file);
  }
}
