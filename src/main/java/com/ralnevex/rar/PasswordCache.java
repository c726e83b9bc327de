package com.ralnevex.rar;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Passwords kept in memory for a while: per archive for a given time, and one remembered password
 * for a number of minutes that serves every archive. reset drops them all.
 */
public enum PasswordCache
{
  INSTANCE;

  private static class Entry
  {
    final char[] psw;
    final long expires;

    Entry(char[] psw,long lifeTime)
    {
      this.psw=psw.clone();
      expires=System.currentTimeMillis()+lifeTime;
    }
  }

  private final Map<String,Entry> arcPasswords=new HashMap<>();
  private Entry remembered;

  public static PasswordCache getInstance()
  {
    return INSTANCE;
  }

  public synchronized void addPassword(String arcName,char[] psw,long lifeTime)
  {
    arcPasswords.put(arcName,new Entry(psw,lifeTime));
  }

  public synchronized void remember(char[] psw,int minutes)
  {
    remembered=new Entry(psw,minutes*60*1000L);
  }

  public synchronized char[] getPassword(String arcName)
  {
    long now=System.currentTimeMillis();
    Entry entry=arcPasswords.get(arcName);
    if (entry!=null && entry.expires>now)
      return entry.psw;
    if (remembered!=null && remembered.expires>now)
      return remembered.psw;
    return null;
  }

  public synchronized void reset()
  {
    for (Entry entry : arcPasswords.values())
      Arrays.fill(entry.psw,'\0');
    arcPasswords.clear();
    if (remembered!=null)
      Arrays.fill(remembered.psw,'\0');
    remembered=null;
  }
}
