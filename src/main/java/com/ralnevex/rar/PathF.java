package com.ralnevex.rar;

import java.util.Locale;

/**
 * Path string helpers. Paths use '/' separators; an empty path stays empty.
 */
public class PathF
{
  private static final String[] ARC_EXTS={"rar","zip","zipx","7z","arj","tar","gz","tgz","bz2",
      "tbz","tbz2","xz","txz","lz","lzma","z","cab","iso","lzh","lha","jar","cpio","xar"};

  public static String addEndSlash(String path)
  {
    return path.isEmpty() || path.endsWith("/") ? path : path+"/";
  }

  public static String removeEndSlash(String path)
  {
    return path.length()>1 && path.endsWith("/") ? path.substring(0,path.length()-1) : path;
  }

  public static int getNamePos(String path)
  {
    return path.lastIndexOf('/')+1;
  }

  public static String pointToName(String path)
  {
    return path.substring(getNamePos(path));
  }

  // "/a/b.rar" gives "/a", "/b.rar" gives "/" and "b.rar" gives "".
  public static String removeNameFromPath(String path)
  {
    int pos=path.lastIndexOf('/');
    return pos<0 ? "" : pos==0 ? "/" : path.substring(0,pos);
  }

  public static boolean isFullPath(String path)
  {
    return path.startsWith("/");
  }

  public static boolean isWildcard(String path)
  {
    return path.indexOf('*')>=0 || path.indexOf('?')>=0;
  }

  // Extension without the dot, or "" when the name has none.
  public static String getExt(String path)
  {
    String name=pointToName(path);
    int dot=name.lastIndexOf('.');
    return dot<0 ? "" : name.substring(dot+1);
  }

  // Replaces the extension; a null ext removes it with its dot.
  public static String setExt(String path,String ext)
  {
    int namePos=getNamePos(path);
    int dot=path.lastIndexOf('.');
    String base=dot<namePos ? path : path.substring(0,dot);
    return ext==null ? base : base+"."+ext;
  }

  public static boolean isArcName(String path)
  {
    String ext=getExt(path).toLowerCase(Locale.US);
    if (ext.matches("r\\d\\d|\\d\\d\\d"))
      return true;
    for (String arcExt : ARC_EXTS)
      if (ext.equals(arcExt))
        return true;
    return false;
  }
}
