/*
 * Collects static system helpers: CPU count, available memory, symlink and writability checks, and
 * lists of strings stored as JSON arrays in the default shared preferences. It also covers the
 * notification sound, theme and locale setup, the clipboard and right-to-left detection.
 * prefStringsAppend is built on prefStringsRead and prefStringsSave. Every preference read goes
 * through getSharedPref, and the system services are reached through App.ctx().
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.gpt.winrar.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class SystemF
{
  public static int getCpuNumber()
  {
    // Counts the "cpuN" entries. Any exception, including a null listFiles result, is ignored and
    // keeps the count reached so far. The larger of that count and the runtime count is used, with
    // a minimum of 1.
    int processors=0;

    try
    {
      File dir=new File("/sys/devices/system/cpu");
      File[] files=dir.listFiles();

      for (File file : files)
      {
        if (file.getName().matches("cpu[0-9]+"))
          processors++;
      }
    }
    catch(Exception e)
    {
    }

    processors=Math.max(processors,Runtime.getRuntime().availableProcessors());
    if (processors <= 0)
      processors=1;

    return processors;
  }

  public static long getFreeMem()
  {
    ActivityManager.MemoryInfo mi=new ActivityManager.MemoryInfo();
    ActivityManager activityManager=(ActivityManager) App.ctx().
        getSystemService(Activity.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(mi);
    // Memory left above the system's low-memory threshold. The result can be negative.
    return mi.availMem - mi.threshold;
  }

  public static boolean isSymlink(File file)
  {
    String absPath=file.getAbsolutePath();
    String canPath;

    try
    {
      canPath=file.getCanonicalPath();
    }
    catch(IOException ex)
    {
      return false;
    }
    // Returns true whenever the canonical path differs from the absolute path. An IOException
    // gives false.
    return !absPath.equals(canPath);
  }

  public static ArrayList prefStringsRead(SharedPreferences sp,String spName)
  {
    ArrayList alist=new ArrayList();

    try
    {
      // A missing key reads as "[]", and JSON that can't be parsed leaves the list empty.
      String prefExt=sp.getString(spName,"[]");
      JSONArray json=new JSONArray(prefExt);

      for (int i=0; i < json.length(); ++i)
        alist.add(json.getString(i));
    }
    // JSONException, NullPointerException
    catch(Exception e)
    {
    }
    return alist;
  }

  public static void prefStringsSave(SharedPreferences.Editor spe,
      String spName,List list)
  {
    spe.putString(spName,new JSONArray(list).toString());
  }

  // remove the old copy of the string before adding the new copy to the list
  // and place the string at the start
  public static void prefStringsAppend(String spName,String prefix,int limit)
  {
    SharedPreferences sp=SystemF.getSharedPref();

    ArrayList al=SystemF.prefStringsRead(sp,spName);
    List rl=al;

    while (al.remove(prefix));

    // Example with limit 3: appending "d" to ["b","a","c"] gives ["d","b","a","c"], which is then
    // cut down to ["d","b","a"].
    al.add(0,prefix);
    if (al.size() > limit)
      rl=al.subList(0,limit);

    SharedPreferences.Editor spe=sp.edit();
    SystemF.prefStringsSave(spe,spName,rl);
    spe.apply();
  }

  public static void alarm()
  {
    SharedPreferences sp=getSharedPref();
    // Sound is off unless the preference is set. Any failure while playing is ignored.
    boolean soundEn=sp.getBoolean("prefs_sound",false);

    if (soundEn)
    {
      try
      {
        Uri notificationSound=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r=RingtoneManager.getRingtone(App.ctx(),notificationSound);
        r.play();
      }
      catch (Exception e)
      {
      }
    }
  }

  public static boolean isLightTheme()
  {
    SharedPreferences sp=getSharedPref();
    String curTheme=sp.getString("prefs_theme","");
    // Only these two theme names count as light. Any other value, or a missing one, means dark.
    return curTheme.equals("HoloLight") || curTheme.equals("Light");
  }

  public static void setTheme(Activity a,int themeType)
  {
    boolean light=isLightTheme();

    int theme;

    // Types 1 to 4 choose the no-action-bar, dialog-when-large, dialog and dialog-no-action-bar
    // styles. Any other number, such as 0, chooses the plain theme.
    switch(themeType)
    {
      case 1:
        theme=light ? R.style.LightThemeNoActionBar:R.style.DarkThemeNoActionBar;
        break;
      case 2:
        theme=light ? R.style.LightTheme_DialogWhenLarge:R.style.DarkTheme_DialogWhenLarge;
        break;
      case 3:
        theme=light ? R.style.LightTheme_Dialog:R.style.DarkTheme_Dialog;
        break;
      case 4:
        theme=light ? R.style.LightTheme_Dialog_NoActionBar:R.style.DarkTheme_Dialog_NoActionBar;
        break;
      default:
        theme=light ? R.style.LightTheme:R.style.DarkTheme;
        break;
    }
    a.setTheme(theme);
  }

  public static void setLocale(Activity a,String currentLanguage)
  {
    // "pt_BR" gives Locale("pt","BR"), and "de" gives Locale("de"). Parts after the second are
    // ignored.
    String[] locList=currentLanguage.split("_");
    Locale myLocale;

    if (locList.length < 2)
      myLocale=new Locale(currentLanguage);
    else
      myLocale=new Locale(locList[0],locList[1]);

    // Changes the process-wide default locale and the base context's resources, which affects
    // string lookups made afterwards.
    Locale.setDefault(myLocale);
    Configuration config=new Configuration();
    config.locale=myLocale;
    DisplayMetrics dm=a.getBaseContext().getResources().getDisplayMetrics();
    a.getBaseContext().getResources().updateConfiguration(config,dm);
  }

  public static String[] getLocales()
  {
    Locale[] locs=Locale.getAvailableLocales();
    ArrayList gls=new ArrayList();
    // Adds one entry per available locale, so the same language name can appear many times.
    for (Locale curLoc : locs)
      gls.add(curLoc.getDisplayLanguage().toString());

    String[] langs=new String[gls.size()];
    return (String[]) gls.toArray(langs);
  }

  public static void copyToClipboard(String text)
  {
    ClipboardManager clipboard=(ClipboardManager) App.ctx().
        getSystemService(Context.CLIPBOARD_SERVICE);
    if (clipboard != null)
    {
      // the first characters of the text serve as clip data label
      ClipData clip=ClipData.newPlainText(text.substring(0,Math.min(10,text.length())),text);
      clipboard.setPrimaryClip(clip);
    }
  }

  public static boolean isPathWritable(String path)
  {
    // Both the external card check and File.canWrite must pass.
    if (!ExternalCard.isPathWritable(path))
      return false;
    return new File(path).canWrite();
  }

  public static boolean isRTL()
  {
    Locale lc=Locale.getDefault();
    String localizedName=lc.getDisplayName();
    // Looks only at the first character of the default locale's display name. Any directionality
    // other than left-to-right counts as RTL.
    byte dir=Character.getDirectionality(localizedName.charAt(0));
    return dir != Character.DIRECTIONALITY_LEFT_TO_RIGHT;
  }

  public static SharedPreferences getSharedPref()
  {
    // Every preference helper here reads and writes this one default preferences file.
    return PreferenceManager.getDefaultSharedPreferences(App.ctx());
  }
}
