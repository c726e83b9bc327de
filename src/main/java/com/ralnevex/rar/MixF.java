/*
 * Converts a position and total into a whole percentage, and appends timestamped messages to a log
 * file in external storage. After each append, the log path is passed to ScanMedia.scanMedia.
 */
package com.ralnevex.rar;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MixF
{
  /**
   * Caps the result at 100 when pos exceeds total. For example, pos 150 of total 100 gives 100
   * instead of 150; otherwise the work is left to toPercentUnlim.
   */
  public static int toPercent(long pos,long total)
  {
    return total<pos ? 100 : toPercentUnlim(pos,total);
  }

  // Unlimited toPercent(). Called from toPercent().
  public static int toPercentUnlim(long pos,long total)
  {
    // Multiplies before dividing so that integer division keeps precision: pos 1 of total 3 gives
    // 100/3 = 33, whereas 1/3*100 would give 0. A zero total returns 0 instead of throwing.
    return total==0 ? 0 : (int)(100*pos/total);
  }

  public static void log(String msg)
  {
    String path=Environment.getExternalStorageDirectory().getAbsolutePath();
    path=PathF.addEndSlash(path)+"rarlog.txt";
    String date=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime());
    // The trailing '\r' combines with the line separator that println adds, so each entry ends in
    // "\r\n".
    date+=": "+msg+'\r';

    PrintWriter out = null;
    try 
    {
      // FileWriter in append mode keeps earlier entries. An IOException is only printed to stderr,
      // so a logging failure never reaches the caller.
      out = new PrintWriter(new BufferedWriter(new FileWriter(path, true)));
      out.println(date);
    }
    catch (IOException e) 
    {
      System.err.println(e);
    }
    finally 
    {
      if (out != null) 
        out.close();
    }

    // Runs even when the write above failed.
    ScanMedia.scanMedia(new String[]{path});
  }
}
