/*
 * Posts, refreshes and removes a single ongoing notification with id 0 for an operation sent to
 * the background. add sets up the builder and a launcher intent for MainActivity. update copies
 * the activity title, plus the benchmark speed or the current file name, from the activity's
 * views. progress sets the progress bar, complete marks the end and delete removes it. update and
 * progress each post at most once per second using their own timestamps, and an update blocked by
 * that limit sets updateDelayed so the next progress tick performs it.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.TextView;

import com.gpt.winrar.R;

public class BackgroundNotify
{
  Activity activity;
  NotificationManager mNotificationManager;
  NotificationCompat.Builder mBuilder;
  int opType;
  private static final int NOTIFY_RAR=0;
  
  // timestamps used to throttle notification updates
  long lastUpdateTime;
  long lastProgressTime;
  /**
   * Set when update was skipped by its one-second limit; progress then calls update instead of
   * reposting the old text.
   */
  boolean updateDelayed;
  
  BackgroundNotify(Activity activity)
  {
    this.activity=activity;
    mBuilder = new NotificationCompat.Builder(activity);
    mNotificationManager=(NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
  }
  
  void add(int opType)
  {
    this.opType=opType;
    mBuilder.setSmallIcon(R.drawable.ic_stat_notify_rar);
    mBuilder.setWhen(System.currentTimeMillis());
    mBuilder.setOngoing(true);
    Intent intent=new Intent(activity,MainActivity.class);
    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    PendingIntent pendingIntent=PendingIntent.getActivity(activity, 0, intent, 0);
    mBuilder.setContentIntent(pendingIntent);
    update();
        
  }

  void update()
  {
    long curTime=System.currentTimeMillis();
    // A zero lastUpdateTime means nothing was posted yet, so the first call always posts.
    if (lastUpdateTime!=0 && curTime-lastUpdateTime<1000)
      updateDelayed=true;
    else
    {
      lastUpdateTime=curTime;
      updateDelayed=false;
      String message = "";
      String title = activity.getTitle().toString(); 
      if (opType==7)
      {
        TextView view=(TextView) activity.findViewById(R.id.bckcmd_curspeed);
        if (view == null)
          message = "";
        else
          message = view.getText().toString();
        message = StrF.st(R.string.benchmark_curspeed) + "  " + message;
      }
      else
      {
        TextView textFileName=(TextView) activity.findViewById(R.id.bckcmd_filename);
        if (textFileName == null)
          message = "";
        else
          message=textFileName.getText().toString();
        // Only the name part of the shown path fits the notification line.
        message=PathF.pointToName(message);
      }
      mBuilder.setContentTitle(title);
      mBuilder.setContentText(message);
      try
      {
        mNotificationManager.notify(NOTIFY_RAR,mBuilder.build());
      }
      catch (SecurityException e)
      {
        // Occasional SecurityException from 'notify' is ignored.
      }
    }
  }
  
  void delete()
  {
    mNotificationManager.cancel(NOTIFY_RAR);    
  }
  
  void complete()
  {
    mBuilder.setTicker(StrF.st(R.string.operation_completed));
    mBuilder.setContentText(StrF.st(R.string.operation_completed));
    mNotificationManager.notify(NOTIFY_RAR,mBuilder.build());
  }

  public void progress(int current,int total)
  {
    long curTime=System.currentTimeMillis();
    if (lastProgressTime==0 || curTime-lastProgressTime>=1000)
    {
      lastProgressTime=curTime;
      if (updateDelayed)
        update();
      else
        mNotificationManager.notify(NOTIFY_RAR,mBuilder.build());
      // The new values are stored after the post, so they appear on the next post: a tick at 0 s
      // posts, and one at 1.2 s shows its predecessor's values.
      mBuilder.setProgress(current,total,false);
    }
  }
}
