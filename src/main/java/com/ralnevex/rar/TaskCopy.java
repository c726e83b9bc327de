/*
 * Runs the copy in two passes: it first sums the sizes of every source, then copies each top-level
 * name in turn. It stops at the first item for which copyItem returns false. copyItem recurses
 * into folders, and the shared totalSize and doneSize counters drive every progress report.
 * Cancellation is checked between top-level items and between buffers.
 */
package com.ralnevex.rar;

import com.gpt.winrar.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Background copy (opType 8) of cmdData.fileNames into cmdData.destPath, or a move when
 * cmdData.deleteFiles is set. Existing names are offered to api.askReplace, progress goes through
 * api, and the first name written is put first in the fragment's scanList.
 */
class TaskCopy
{
  private final BackgroundFragment fragment;
  private final RarJni.LibCmdData cmdData;
  private final BackgroundAPI api;
  /**
   * totalSize is fixed by the first pass. doneSize only grows, so progress never moves back.
   */
  private long totalSize,doneSize;

  TaskCopy(BackgroundFragment fragment,RarJni.LibCmdData cmdData,BackgroundAPI api)
  {
    this.fragment=fragment;
    this.cmdData=cmdData;
    this.api=api;
  }

  void process()
  {
    // Totals are computed up front so that every totalProgress call has the full amount to compare
    // against.
    for (String name : cmdData.fileNames)
      totalSize+=size(new File(name));
    for (String name : cmdData.fileNames)
    {
      if (fragment.isCancelled())
        break;
      File src=new File(name);
      File dest=new File(cmdData.destPath,src.getName());
      if (!copyItem(src,dest))
        break;
    }
  }

  /**
   * Adds the length of a folder's entry to that of all its contents, recursively. An unreadable
   * folder counts only its own length.
   */
  private static long size(File f)
  {
    long total=f.length();
    File[] children=f.isDirectory() ? f.listFiles() : null;
    if (children!=null)
      for (File child : children)
        total+=size(child);
    return total;
  }

  // Copies or moves src to dest; returns false when the operation is to stop.
  private boolean copyItem(File src,File dest)
  {
    if (!api.startFileProcess(src.getPath(),R.string.copy_title))
      return false;
    // Only files are checked for a name clash. An existing destination folder is merged into.
    if (dest.exists() && !src.isDirectory())
    {
      // Copying a file onto itself is skipped and counted as done.
      if (dest.getAbsolutePath().equals(src.getAbsolutePath()))
        return true;
      String answer;
      // A preset 'Y' or 'N' answers without asking. An answer of "C" stops everything, "N" or "AN"
      // skips the file, and "R" plus a name renames the copy. "AR" picks a free numbered name, and
      // any other answer overwrites.
      switch (cmdData.overwriteMode)
      {
        case 'Y': answer="Y"; break;
        case 'N': answer="N"; break;
        default: answer=api.askReplace(dest.getPath(),src.length(),src.lastModified()/1000,false);
      }
      if (answer.equals("C"))
        return false;
      if (answer.equals("N") || answer.equals("AN"))
        return true;
      if (answer.startsWith("R") && answer.length()>1 && !answer.equals("AR"))
        dest=new File(dest.getParentFile(),answer.substring(1));
      if (answer.equals("AR"))
        dest=freeName(dest);
    }
    if (fragment.scanList.isEmpty())
      fragment.scanList.add(dest.getAbsolutePath());
    // A move first tries a plain rename when the destination is absent. If that succeeds, the
    // moved item's size is counted and no copy is made.
    if (cmdData.deleteFiles && !dest.exists() && src.renameTo(dest))
    {
      doneSize+=size(dest);
      api.totalProgress(doneSize,totalSize);
      return true;
    }
    // A folder is copied one child at a time, and a false return from any child stops the whole
    // copy. When a single file fails to copy, the copy goes on with the next item unless the user
    // cancelled.
    if (src.isDirectory())
    {
      dest.mkdirs();
      File[] children=src.listFiles();
      if (children!=null)
        for (File child : children)
          if (!copyItem(child,new File(dest,child.getName())))
            return false;
    }
    else if (!copyFile(src,dest))
      return !fragment.isCancelled();
    // A move deletes the source only after its copy has finished.
    if (cmdData.deleteFiles)
      src.delete();
    return true;
  }

  /**
   * "a.txt" becomes "a(1).txt", then "a(2).txt", until the name is free. "a" becomes "a(1)".
   */
  private static File freeName(File dest)
  {
    String name=dest.getName(),ext=PathF.getExt(name);
    String base=ext.isEmpty() ? name : PathF.setExt(name,null);
    for (int i=1;;i++)
    {
      File f=new File(dest.getParentFile(),base+"("+i+")"+(ext.isEmpty() ? "" : "."+ext));
      if (!f.exists())
        return f;
    }
  }

  private boolean copyFile(File src,File dest)
  {
    byte[] buf=new byte[65536];
    try (InputStream in=new FileInputStream(src);OutputStream out=ExFile.getOutputStream(dest))
    {
      // Reading stops when read returns 0 or -1. Progress is reported after each buffer.
      for (int n;(n=in.read(buf))>0;)
      {
        if (fragment.isCancelled())
          return false;
        out.write(buf,0,n);
        doneSize+=n;
        api.totalProgress(doneSize,totalSize);
      }
    }
    catch (IOException e)
    {
      // A read or write error is reported as a file copy message naming both paths, and the caller
      // is told the copy failed.
      String msg=Messages.getInstance().getMsgStr(Messages.UIERROR_FILECOPY.ordinal(),
          new String[]{"",src.getPath(),dest.getPath()},null);
      api.addMessage(Messages.UIERROR_FILECOPY.ordinal(),msg,true);
      return false;
    }
    // The copy keeps the source's modification time.
    dest.setLastModified(src.lastModified());
    return true;
  }
}
