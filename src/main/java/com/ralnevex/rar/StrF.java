/*
 * Holds static string helpers: short sizes with units, resource lookup through App.ctx(), numbers
 * grouped with spaces, truncation from the left with an ellipsis, and lowercase hex encoding.
 */
package com.ralnevex.rar;

import com.gpt.winrar.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class StrF
{
  public static String getShortSize(long x)
  {
    final int LOWLIM=1000000;

    // Values at or above this limit return "?" without any division.
    if (x >= 9223372034707292159L)
      return "?";
    int[] sizeIds=
    { R.string.b,R.string.kb,R.string.mb,R.string.gb,R.string.tb };
    int i=0;

    // Divides by 1024 while the value is above one million or is a nonzero exact multiple of 1024.
    // For example, 2048 gives 2 with the KB unit, and 1500000 gives 1464, shown as "1 464" with
    // the KB unit. Zero stays at 0 bytes.
    while ((x > LOWLIM || (x != 0 && x % 1024 == 0)) && i < sizeIds.length)
    {
      x/=1024;
      ++i;
    }

    // After five divisions there are no unit strings left, so "?" is returned.
    if (i >= sizeIds.length)
      return "?";

    String shortStr=spaceFormat(x);
    String prefStr=st(sizeIds[i]);
    return shortStr+" "+prefStr;
  }

  public static String st(int id)
  {
    return App.ctx().getResources().getString(id);
  }

  public static String spaceFormat(long x)
  {
    DecimalFormatSymbols dfs=DecimalFormatSymbols.getInstance();
    dfs.setGroupingSeparator(' ');
    // Uses a space as the grouping separator, so 1234567 becomes "1 234 567". Since x is a long,
    // no fraction digits ever appear.
    DecimalFormat df=new DecimalFormat("###,###.##",dfs);
    return df.format(x);
  }

  public static String truncate(String source,int size)
  {
    if (source.length() <= size)
      return source;
    // Keeps the last size characters and puts an ellipsis in front, so "abcdef" with size 3 gives
    // "…def", which is one character longer than size.
    return "\u2026"+source.substring(source.length()-size);
  }

  public static String bytesToHex(byte[] in)
  {
    final char[] hexArray={ '0','1','2','3','4','5','6','7','8','9','a','b','c','d',
        'e','f' };
    char[] hexChars=new char[in.length * 2];
    for (int i=0; i < in.length; ++i)
    {
      // Masking with 0xff makes the byte unsigned, so -1 gives "ff" and not a negative index.
      int v=in[i] & 0xff;
      hexChars[i * 2]=hexArray[v >>> 4];
      hexChars[i * 2+1]=hexArray[v & 0xf];
    }
    return new String(hexChars);
  }
}
