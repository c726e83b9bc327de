/*
 * Rows of a file or archive listing, plus SortFiles, a comparator set up from the "prefs_sort" and
 * "prefs_arcfirst" preferences. compare puts ".." rows and directories ahead of files, then, with
 * arcFirst, archives and ".rev" files ahead of other files, and orders the rest by the chosen
 * mode.
 */
package com.ralnevex.rar;

import android.content.SharedPreferences;

import java.util.Comparator;

/**
 * One row of a file or archive listing. The ".." row is a dummy that is never selected or counted.
 * Sizes and times of archive entries come from the engine.
 */
public class ListItem
{
  String name;
  boolean dir;
  boolean selected;
  boolean encrypted;
  long size;
  long packedSize;
  long mtime; // Milliseconds since the epoch.
  long dictSize;

  ListItem()
  {
  }

  /**
   * Copies all eight fields one by one, so a field added to the class must be added here too or
   * copies lose it.
   */
  ListItem(ListItem src)
  {
    name=src.name;
    dir=src.dir;
    selected=src.selected;
    encrypted=src.encrypted;
    size=src.size;
    packedSize=src.packedSize;
    mtime=src.mtime;
    dictSize=src.dictSize;
  }

  boolean isDummy()
  {
    return name.equals("..");
  }

  public static class SortFiles implements Comparator
  {
    enum SortMode { NAME, SIZE, TYPE, TIME }

    SortMode sortMode = SortMode.NAME;
    int reverse = 1;
    boolean arcFirst = true;

    /**
     * The mode comes from the start of the stored string and the direction from its end:
     * "TimeReverse" gives TIME with reverse -1, while an empty or unknown value keeps NAME with
     * reverse 1.
     */
    SortFiles()
    {
      SharedPreferences sp = SystemF.getSharedPref();
      String sort = sp.getString("prefs_sort", "");
      if (sort.startsWith("Size"))
        sortMode = SortMode.SIZE;
      if (sort.startsWith("Type"))
        sortMode = SortMode.TYPE;
      if (sort.startsWith("Time"))
        sortMode = SortMode.TIME;
      reverse = sort.endsWith("Reverse") ? -1 : 1;

      arcFirst = sp.getBoolean("prefs_arcfirst", true);
    }

    @Override
    public int compare(Object first, Object second)
    {
      // The raw Comparator passes Objects, so anything that is not a ListItem throws
      // ClassCastException here.
      return compare((ListItem) first, (ListItem) second);
    }

    public int compare(ListItem item1, ListItem item2)
    {
      boolean arc1 = item1.name.equals("..");
      boolean arc2 = item2.name.equals("..");
      if ((arc1) && (!arc2))
        return -1;
      if ((item1.dir) && (!item2.dir))
        return -1;
      if ((arc2) && (!arc1))
        return 1;
      if ((item2.dir) && (!item1.dir)) {
        return 1;
      }
      if ((arcFirst) && (!item1.dir) && (!item2.dir))
      {
        arc1 = PathF.isArcName(item1.name) || item1.name.endsWith(".rev");
        arc2 = PathF.isArcName(item2.name) || item2.name.endsWith(".rev");
        if ((arc1) && (!arc2))
          return -1;
        if ((arc2) && (!arc1)) {
          return 1;
        }
      }
      int i;
      switch (sortMode)
      {
        // Equal extensions fall back to ascending name order, which reverse does not flip.
        case TYPE:
          i = PathF.getExt(item1.name).compareToIgnoreCase(PathF.getExt(item2.name));
          if (i == 0)
            i = item1.name.compareToIgnoreCase(item2.name);
          else
            i *= reverse;
          break;
        // Larger sizes come first: sizes 5 and 3 give -1 with reverse 1, so 5 sorts ahead, and
        // "SizeReverse" turns this into 1; equal sizes use unflipped name order.
        case SIZE:
          if (item1.size == item2.size)
            i = item1.name.compareToIgnoreCase(item2.name);
          else
            i = item1.size > item2.size ? -reverse : reverse;
          break;
        // Newer times come first, as with SIZE.
        case TIME:
          if (item1.mtime == item2.mtime)
            i = item1.name.compareToIgnoreCase(item2.name);
          else
            i = item1.mtime > item2.mtime ? -reverse : reverse;
          break;
        default:
          i = item1.name.compareToIgnoreCase(item2.name) * reverse;
      }

      return i;
    }
  }
}
