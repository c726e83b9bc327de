/*
 * Bridges a background archive task and the UI. The task calls these methods to report progress,
 * file names, messages and events, which are posted to the host activity's UI thread. It also
 * calls them to ask questions such as replace, next volume or password, which are launched as
 * activities. onActivityResult or onDlgClick puts the answer string into a bounded queue, and the
 * background thread blocks in queueTake until it arrives. While no activity is attached the task
 * sleeps in waitIfInBackground, and a held partial wake lock is released for any such wait and
 * reacquired afterwards.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.gpt.winrar.R;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

public class BackgroundAPI {
  /**
   * Capacity 20; queueTake clears the queue after each take so extra answers cannot satisfy a
   * later question.
   */
  final ArrayBlockingQueue queue=new ArrayBlockingQueue(20);
  // queue passes results from the UI thread to the background task.
  private boolean cancelAll,autorenameAll;
  /**
   * Password returned by the GetPassword activity (request 10); clean() overwrites it with zeros.
   */
  private char pswResult[];
  /**
   * lastMsgArcName starts empty, so the first non-null archive name differs from it and gets a
   * header in addMessage.
   */
  String curArcName,lastMsgArcName=new String(),firstExtracted,savedTitle;
  BackgroundFragment host;
  PowerManager.WakeLock wakeLock;
  /**
   * currentCommand holds the command letter passed to startArchiveTitle, compared as a char code.
   */
  int totalArcNumber,msgArcNameCount,currentCommand;
  /**
   * Group totals are used by totalProgress only while currentCommand is 'A' and groupTotalAddSize
   * is nonzero.
   */
  long groupTotalAddSize,groupProcessedAddSize;

  BackgroundAPI(BackgroundFragment bf) {
    host = bf;
  }

  /**
   * put blocks while 20 results are pending; if interrupted, the result is dropped.
   */
  void postResult(String data) {
    try {
      queue.put(data);
    } catch (InterruptedException e) { }
  }

  public void totalProgress(long current,long total) {
    if (host.hostActivity==null) return;
    // Example: groupTotalAddSize=1000, groupProcessedAddSize=400, current=100 gives 500 of 1000.
    if (groupTotalAddSize!=0 && currentCommand=='A') {
      // For group add operations show progress of the whole group.
      total=groupTotalAddSize;
      current+=groupProcessedAddSize;
    }
    if (current>total)
      current=total;
    // Both values are divided together, so their ratio is roughly kept; e.g. 1 GiB of 2 GiB
    // becomes 262144 of 524288.
    while (current>256*1024*1024 || total>256*1024*1024) {
      current/=4096;
      total/=4096;
    }
    int percent=MixF.toPercent(current,total);
    host.bckTask.totalProgress(percent);
    if (host.hostActivity!=null)
      host.hostActivity.notifyProgress(100,percent);
  }

  /**
   * On error only the errors field changes, set to bold "yes"; otherwise the speeds are in KB, the
   * processed size is shown in MiB, and the maximum speed is shown only when both speeds are
   * positive.
   */
  public void benchmarkProgress(final long processedSize, final long speedKB, final long maxSpeedKB, final boolean error) {
    if (host.hostActivity==null)
      return;
    host.hostActivity.runOnUiThread(new Runnable() {
      public void run() {
        if (error) {
          TextView errText=(TextView)host.hostActivity.findViewById(R.id.bckcmd_errors);
          errText.setTypeface(null,Typeface.BOLD);
          errText.setText(StrF.st(R.string.yes));
        } else {
          if (speedKB > 0) {
            ((TextView)host.hostActivity.findViewById(R.id.bckcmd_curspeed)).setText(StrF.spaceFormat(speedKB));
            if (maxSpeedKB>0) {
              TextView resText=(TextView)host.hostActivity.findViewById(R.id.bckcmd_resspeed);
              resText.setTypeface(null,Typeface.BOLD);
              resText.setText(StrF.spaceFormat(maxSpeedKB));
            }
          }
          ((TextView)host.hostActivity.findViewById(R.id.bckcmd_elapsedtime)).setText(getElapsedTime());
          ((TextView)host.hostActivity.findViewById(R.id.bckcmd_processed)).setText(String.valueOf(StrF.spaceFormat(processedSize/(1024*1024))));
          host.hostActivity.notifyUpdate();
        }
      }
    });
  }

  String getElapsedTime() {
    // Whole seconds since host.startTime; e.g. 3725 s formats as 01:02:05, and hours are not
    // wrapped at 24.
    long elapsed=(System.currentTimeMillis()-host.startTime)/1000;
    return String.format(Locale.US,
        "%02d:%02d:%02d",elapsed/3600,(elapsed%3600)/60,elapsed%60);
  }

  String queueTake() {
    // Only a lock that was held before the wait is reacquired afterwards.
    boolean released = wakeLock!=null && wakeLock.isHeld();
    if (released)
      wakeLockRelease(); // Release the wake lock while waiting for user input.
    String res="C"; // Treated as cancel if the wait is interrupted.
    try {
      res=(String)queue.take();
    } catch (InterruptedException e) {
    }
    queue.clear(); // In case we received several results.
    if (released)
      wakeLockAcquire();
    return res;
  }

  // Send intent to UI thread, wait for response.
  private String intentToString(final Intent intent,final int req) {
    // A cancelled task gets "C" at once and no activity is launched.
    if (host.isCancelled())
      return "C";
    // Waiting first guarantees hostActivity is non-null for the runOnUiThread call.
    waitIfInBackground();
    host.hostActivity.runOnUiThread(new Runnable() {
      public void run() {
        host.startActivityForResult(intent,req);
      }
    });
    return queueTake();
  }

  /**
   * Answers "AY", "AN", "AR" and "C" are remembered below; any other answer is returned unchanged
   * and applies to this file only.
   */
  public String askReplace(String fileName,long fileSize,long arcMTime,boolean noRename) {
    if (autorenameAll)
      return "AR";
    if (cancelAll)
      return "C";

    Intent intent=new Intent(host.hostActivity,AskReplace.class);
    intent.putExtra("fname",fileName);
    intent.putExtra("fsize",fileSize);
    intent.putExtra("fmtime",arcMTime);
    intent.putExtra("fnoren",noRename);

    // Request code 9 routes the activity result back through onActivityResult into the queue.
    String res=intentToString(intent,9);

    // Remember responses applying to all following files.
    if (res.equals("AY"))
      host.cmdData.overwriteMode='Y';
    if (res.equals("AN"))
      host.cmdData.overwriteMode='N';
    if (res.equals("AR"))
      autorenameAll=true;
    if (res.equals("C"))
      cancelAll=true;

    return res;
  }

  public String askCreateVolume(String nextName,long nextVolumeSize)
  {
    Intent intent=new Intent(host.hostActivity,AskCreateVolume.class);
    intent.putExtra("arcname",nextName);
    intent.putExtra("volsize",nextVolumeSize);

    // Request 11; the answer string from the activity is returned as is.
    return intentToString(intent,11);
  }

  public String askNextVolume(String nextName) {
    Intent intent=new Intent(host.hostActivity,AskNextVolume.class);
    intent.putExtra("arcname",nextName);

    // Request 12; the answer string from the activity is returned as is.
    return intentToString(intent,12);
  }

  boolean getPassword(Def.UIPASSWORD_TYPE pswType, String arcName, char[] pswText) {
    // File password requests without a name use the current archive name for cache lookup.
    boolean useCurArcName=pswType==Def.UIPASSWORD_TYPE.UIPASSWORD_FILE && arcName.isEmpty() && curArcName!=null;

    if (pswType==Def.UIPASSWORD_TYPE.UIPASSWORD_ARCHIVE || pswType==Def.UIPASSWORD_TYPE.UIPASSWORD_FILE) {
      // Only archive and file password types consult the cache; a hit skips the dialog entirely.
      char[] cachedPsw=PasswordCache.getInstance().getPassword(useCurArcName ? curArcName:arcName);
      if (cachedPsw!=null) {
          // Copies at most pswText.length chars; if pswText is longer, its remaining chars are
          // left untouched.
          System.arraycopy(cachedPsw,0,pswText,0,Math.min(cachedPsw.length,pswText.length));
          return true;
      }
    }

    Intent intent=new Intent(host.hostActivity,GetPassword.class);
    intent.putExtra("cmdoptype", 2);
    intent.putExtra("pswtype", pswType.ordinal());
    intent.putExtra("arcname",curArcName);
    intent.putExtra("fname",arcName);

    if (intentToString(intent,10).equals("C"))
      return false;

    // onActivityResult stores pswResult before posting the answer, so it is set by the time
    // queueTake returns.
    System.arraycopy(pswResult,0,pswText,0,Math.min(pswResult.length,pswText.length));
    if (pswType==Def.UIPASSWORD_TYPE.UIPASSWORD_ARCHIVE)
      PasswordCache.getInstance().addPassword(arcName, pswResult, 60*1000);
    return true;
  }

  // Returns false if the operation was cancelled.
  public boolean startFileProcess(final String filename,final int state) {
    // Only the first file reported with the extracting state is kept.
    if (firstExtracted==null && state==R.string.extracting)
      firstExtracted=filename;

    if (host.hostActivity != null) {
      host.hostActivity.runOnUiThread(new Runnable() {
        public void run() {
          ((TextView) host.hostActivity.findViewById(R.id.bckcmd_subtitle)).setText(state);
          ((TextView) host.hostActivity.findViewById(R.id.bckcmd_filename)).setText(filename);
          host.hostActivity.notifyUpdate();
        }
      });
      // Cancellation is checked only while an activity is attached; in the background this returns
      // true.
      if (host.isCancelled())
        return false;
    }
    return true;
  }

  public void startArchiveTitle(int command,final String arcName) {
    // Stored before the activity check so totalProgress can still apply group progress in the
    // background.
    currentCommand=command;

    if (host.hostActivity==null) // Nothing to do with title if we cannot update it.
      return;

    final String title;
    switch(command)
    {
      case 'T':
        title=StrF.st(R.string.testing);
        break;
      case 'X':
        title=StrF.st(R.string.extracting_from);
        break;
      case 'D':
        // An empty archive name selects the plain "deleting" title.
        title=StrF.st(arcName.isEmpty() ? R.string.deleting:R.string.deleting_from);
        break;
      case 'U':
        title=StrF.st(R.string.updating);
        break;
      case 'A':
        title=StrF.st(R.string.creating);
        break;
      default:
        title="";
        break;
    }
    host.hostActivity.runOnUiThread(new Runnable() {
      public void run() {
        if (host.hostActivity!=null)
          host.hostActivity.setTitle(title+" "+PathF.pointToName(arcName));
      }
    });
  }

  public void waitIfInBackground() {
    if (host.hostActivity==null) {
      // Release the wake lock while waiting for the activity to return.
      boolean released = wakeLock!=null && wakeLock.isHeld();
      if (released)
        wakeLockRelease();

      // Polls every 500 ms; there is no timeout.
      while (host.hostActivity==null)
        SystemClock.sleep(500); // Block until our activity resumes.

      if (released)
        wakeLockAcquire();
    }
  }

  public void addMessage(final int msgType,final String message,final boolean countErrors) {
    if (!host.isCancelled()) {
      waitIfInBackground();
      // Snapshot taken on the task thread because the runnable runs later, when the field may have
      // changed.
      final String curArcName=this.curArcName;
      host.hostActivity.runOnUiThread(new Runnable() {
        public void run() {
          // With several archives, group messages under archive names.
          if (totalArcNumber>1 && curArcName!=null &&
                  !lastMsgArcName.equals(curArcName)) {
            lastMsgArcName=curArcName;
            // A blank separator goes before every archive header except the first.
            if (msgArcNameCount++ > 0)
              host.hostActivity.addMessage(-1,host.msgList,host.msgCodes,"",false);
            host.hostActivity.addMessage(-1,host.msgList,host.msgCodes,curArcName,false);
          }
          host.hostActivity.addMessage(msgType,host.msgList,host.msgCodes,message,countErrors);
        }
      });
    }
  }

  public void waitMessage(final String message) {
    if (!host.isCancelled()) {
      waitIfInBackground();
      host.hostActivity.runOnUiThread(new Runnable() {
        public void run() {
          // Button index 4 matches onDlgClick, which posts "Y" and unblocks the queueTake below.
          DlgFragment.infoMsg(host.hostActivity,R.string.empty_string,message,4);
        }
      });
      queueTake(); // Wait for infoMsg reaction from UI thread.
    }
  }

  public void eventMessage(final int eventType,final String message) {
    if (!host.isCancelled()) {
      waitIfInBackground();
      host.hostActivity.runOnUiThread(new Runnable() {
        public void run() {
          Messages eventMsg=Messages.getInstance().getItem(eventType);
          TextView subtitle=(TextView)host.hostActivity.findViewById(R.id.bckcmd_subtitle);
          // Start events save the current subtitle so the matching end event can restore it.
          if (eventMsg==Messages.UIEVENT_FILESUMSTART ||
              eventMsg==Messages.UIEVENT_PROTECTSTART ||
              eventMsg==Messages.UIEVENT_RRTESTINGSTART)
            savedTitle=subtitle.getText().toString();
          switch (eventMsg) {
            case UIEVENT_FILESUMPROGRESS:
            case UIEVENT_PROTECTSTART:
            case UIEVENT_RRTESTINGSTART:
            case UIEVENT_SEARCHDUPFILES:
            case UIEVENT_DELADDEDSTART:
            case UIEVENT_FILESFOUND:
              subtitle.setText(message);
              break;
            case UIEVENT_FILESUMEND:
            case UIEVENT_PROTECTEND:
            case UIEVENT_RRTESTINGEND:
              // There is no break here, so the end events also run the next case and store the
              // activity title in savedTitle.
              if (savedTitle!=null)
                subtitle.setText(savedTitle);
            case UIEVENT_TESTADDEDSTART:
              savedTitle=host.hostActivity.getTitle().toString();
              break;
            case UIEVENT_TESTADDEDEND:
              host.hostActivity.setTitle(savedTitle);
              break;
            case UIEVENT_DELADDEDFILE:
              ((TextView)host.hostActivity.findViewById(R.id.bckcmd_filename)).setText(message);
              break;
          }
        }
      });
    }
  }

  public void onDlgClick(int bidx, int dialog) {
    // Only button index 4 posts a result; other buttons leave the background thread waiting.
    if (bidx==4)
      postResult("Y");
  }

  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      case 12:
      case 11:
      case 10:
      case 9:
        if (resultCode == Activity.RESULT_OK) {
          // The password is taken only for request 10, before the answer is posted.
          if (requestCode == 10)
            pswResult = intent.getCharArrayExtra("respsw");
          String res = intent.getStringExtra("resstr");
          int rempsw=intent.getIntExtra("resrempsw",0);
          // A positive resrempsw passes pswResult to PasswordCache.remember.
          if (rempsw>0 && pswResult!=null)
            PasswordCache.getInstance().remember(pswResult,rempsw);
          postResult(res);
        } else
          postResult("C"); // Any other result is treated as cancel.
        break;
    }
  }

  public void clean() {
    if (pswResult != null)
      Arrays.fill(pswResult, '\0');
  }

  public void wakeLockAcquire() {
    // Releasing first means at most one lock object is held at a time.
    wakeLockRelease();
    PowerManager pm = (PowerManager) App.ctx().getSystemService(Context.POWER_SERVICE);
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:com.ralnevex.rar/BackgroundAPI");
    // Not reference counted, so a single release in wakeLockRelease frees the lock however often
    // acquire ran.
    wakeLock.setReferenceCounted(false);
    wakeLock.acquire();
  }

  public void wakeLockRelease() {
    if (wakeLock!=null) {
      wakeLock.release();
      // Nulling marks the lock as gone, so the isHeld checks in the waiting methods see it as not
      // held.
      wakeLock = null;
    }
  }
}
