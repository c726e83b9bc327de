package com.ralnevex.rar;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton holding the shared queue of paths whose media entries must be removed, and the one
 * worker that drains it.
 */
public enum ScanMedia
{
  INSTANCE;

  private DeleteThread deleteThread;
  ArrayList namesToDelete=new ArrayList();
  AtomicBoolean threadBusy=new AtomicBoolean();

  public static ScanMedia getInstance()
  {
    return INSTANCE;
  }

  /**
   * Existing files are scanned and missing paths are queued for removal. Non-empty directories are
   * skipped.
   */
  public static void scanMedia(final String namesToScan[])
  {
    if (namesToScan.length==0)
    {
      return;
    }

    ArrayList namesToDelete=new ArrayList();
    final ArrayList namesToScanArr=new ArrayList();

    final ArrayList tempFiles=new ArrayList();
    for (String name:namesToScan)
    {
      File file=new File(name);
      if (file.exists())
      {
        if (file.isDirectory())
        {
          String list[]=file.list();
          // list is null when the folder cannot be read, and such a folder is skipped.
          if (list!=null && list.length==0)
          {
            // An empty folder gets a .rartemp placeholder, so scanning the placeholder
            // adds the folder to the media library. The placeholder is removed after scanning.
            File tempFile=new File(file,".rartemp"+System.currentTimeMillis());
            try
            {
              // A failed create is ignored and the path is still scanned.
              tempFile.createNewFile();
            }
            catch (IOException e) {}
            namesToScanArr.add(tempFile.getAbsolutePath());

            // We add this .rartemp to list we delete immediately after scanning.
            tempFiles.add(tempFile.getAbsolutePath());
          }
        }
        else
          namesToScanArr.add(file.getAbsolutePath());
      }
      else
        namesToDelete.add(file.getAbsolutePath());
    }

    final App ctx=App.ctx();

    if (namesToScanArr.size()!=0)
    {
      String namesToScan2[]=(String[])namesToScanArr.toArray(new String[namesToScanArr.size()]);
      final AtomicInteger pending=new AtomicInteger(namesToScan2.length);

      MediaScannerConnection.scanFile(ctx,namesToScan2,null,
          new MediaScannerConnection.OnScanCompletedListener()
          {
            public void onScanCompleted(String path,Uri uri)
            {
              // Runs once per scanned path. The placeholders are removed after the last one.
              if (pending.decrementAndGet()==0 && !tempFiles.isEmpty())
              {
                // Let's delete all temp files just created.
                for(Object fname:tempFiles)
                  new File((String) fname).delete();
                deleteMedia(tempFiles);
              }
            }
          });
    }

    if (namesToDelete.size()!=0)
      deleteMedia(namesToDelete);
  }

  static void deleteMedia(ArrayList collectedNames)
  {
    ScanMedia media=ScanMedia.getInstance();
    // Every access to namesToDelete is locked, because the worker drains it on another thread.
    synchronized(media.namesToDelete)
    {
      media.namesToDelete.addAll(collectedNames);

      // compareAndSet(false,false) only tests that the flag is false. A running worker picks up the
      // new names on its next loop, as it clears the flag under the same lock.
      if (media.deleteThread==null ||
        media.threadBusy.compareAndSet(false,false)) // Return false if thread is incomplete.
      {
        media.deleteThread=media.new DeleteThread();
        new Thread(media.deleteThread).start();
      }
    }
  }

  class DeleteThread implements Runnable
  {
    public void run()
    {
      threadBusy.set(true);
      MediaScannerConnection.OnScanCompletedListener onScanCompleted=new MediaScannerConnection.OnScanCompletedListener()
      {
        public void onScanCompleted(String scannedFile,Uri scannedUri)
        {
          // A null uri means there is no media entry to remove.
          if (scannedUri!=null)
          {
            Context ctx=App.ctx();
            ContentResolver cr=ctx.getContentResolver();
            cr.delete(scannedUri, null, null);
          }
        }
      };

      for (;;)
      {
        ArrayList currBatch;
        synchronized(namesToDelete)
        {
          if (namesToDelete.size()==0)
          {
            // scanFile returns before scanning ends, so callbacks may still run after the flag
            // is cleared.
            threadBusy.set(false);
            break;
          }

          // Copying and clearing under the lock lets the scan run unlocked, and names added
          // meanwhile go to the next batch.
          currBatch=(ArrayList) namesToDelete.clone();
          namesToDelete.clear();
        }

        String mediaNamesArr[]=(String[])currBatch.toArray(new String[currBatch.size()]);

        Context ctx=App.ctx();
        MediaScannerConnection.scanFile(ctx,mediaNamesArr,null,onScanCompleted);
      }
    }
  }

}
