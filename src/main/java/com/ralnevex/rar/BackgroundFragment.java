/*
 * Keeps one background operation alive when the activity is recreated. onCreate reads the
 * operation type and the parcelled command data from the arguments, points the data at this
 * fragment's BackgroundAPI and starts a BackgroundAsyncTask at once. hostActivity is set on attach
 * and cleared on detach, so closeHost does nothing while no activity is attached. Dialog results
 * reaching onActivityResult go straight to the same api.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * Retained fragment behind BackgroundCommand: it owns the running BackgroundAsyncTask and the
 * state that must outlive a recreated activity, and hands results of the dialogs the engine opens
 * (request codes 9 to 12) to the BackgroundAPI.
 */
public class BackgroundFragment extends Fragment
{
  int opType;
  RarJni.LibCmdData cmdData;
  final BackgroundAPI api=new BackgroundAPI(this);
  BackgroundAsyncTask bckTask;
  BackgroundCommand hostActivity;
  ArrayList<String> msgList;
  ArrayList<Integer> msgCodes;
  int errCount;
  int retCode;
  InfoArchive.ArcInfo arcInfo=new InfoArchive.ArcInfo();
  ArrayList<String> scanList=new ArrayList<>();
  long startTime;
  long timeSpent;
  String commentText;
  boolean benchRestart;
  int cancelCount;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // A retained fragment survives recreation, so the task and these fields persist and onCreate,
    // with its startTask, runs once per fragment.
    setRetainInstance(true);
    opType=getArguments().getInt("cmdoptype");
    cmdData=getArguments().getParcelable("cmddata");
    // Set after unparcelling, so the data the task runs with refers to this fragment's api.
    cmdData.api=api;
    startTask();
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    hostActivity=(BackgroundCommand)activity;
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    hostActivity=null;
  }

  void startTask()
  {
    startTime=System.currentTimeMillis();
    bckTask=new BackgroundAsyncTask(this);
    bckTask.execute();
  }

  boolean isCancelled()
  {
    return bckTask!=null && bckTask.isCancelled();
  }

  boolean isRunning()
  {
    // Before startTask bckTask is null, so isRunning, isDone and isCancelled are all false.
    return bckTask!=null && bckTask.getStatus()!=AsyncTask.Status.FINISHED;
  }

  boolean isDone()
  {
    return bckTask!=null && bckTask.getStatus()==AsyncTask.Status.FINISHED;
  }

  void cancel()
  {
    // cancel(false) only flags the task and does not interrupt its thread. cancelCount grows on
    // every call, even when no task exists yet.
    cancelCount++;
    if (bckTask!=null)
      bckTask.cancel(false);
  }

  void closeHost()
  {
    if (hostActivity!=null)
      hostActivity.requestClose();
  }

  @Override
  public void onActivityResult(int requestCode,int resultCode,Intent data)
  {
    super.onActivityResult(requestCode,resultCode,data);
    api.onActivityResult(requestCode,resultCode,data);
  }
}
