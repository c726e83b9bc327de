package com.ralnevex.rar;

import android.app.Activity;
import android.widget.Toast;

import com.gpt.winrar.R;

import java.io.File;

/**
 * The removable card: its root is read only for apps unless access was granted, while the app's
 * own folder on it is writable. Without a card every path counts as writable.
 */
public class ExternalCard
{
  // The card root (home false) or the app's folder on the card (home true); null without a card.
  public static String getPath(boolean home)
  {
    File[] dirs=App.ctx().getExternalFilesDirs(null);
    if (dirs==null || dirs.length<2 || dirs[1]==null)
      return null;
    String appDir=dirs[1].getAbsolutePath();
    if (home)
      return appDir;
    int pos=appDir.indexOf("/Android/");
    return pos<0 ? null : appDir.substring(0,pos);
  }

  public static boolean isRootWritable()
  {
    return App.ctx().extCardUri!=null;
  }

  public static boolean isHomeFolder(String path)
  {
    String home=getPath(true);
    return home!=null && path.startsWith(home);
  }

  public static boolean isPathWritable(String path)
  {
    String root=getPath(false);
    if (root==null || !path.startsWith(root) || isHomeFolder(path))
      return true;
    return isRootWritable();
  }

  public static boolean isPathWritableInfo(Activity activity,String path)
  {
    if (isPathWritable(path))
      return true;
    DlgFragment.infoMsg(activity,R.string.error_title,StrF.st(R.string.extcard_ro_info2),4);
    return false;
  }

  public static void homeUsedInfo(Activity activity)
  {
    String msg=String.format(StrF.st(R.string.extcard_ro_info1),getPath(true));
    Toast.makeText(activity,msg,Toast.LENGTH_LONG).show();
  }
}
