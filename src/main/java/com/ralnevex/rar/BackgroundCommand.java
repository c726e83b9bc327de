/*
 * Runs one long archive operation in a dialog-like activity and keeps it alive across recreation.
 * onCreate reads the op type and cmddata from the launching Intent, then either asks ExFile to
 * elevate or hands them to a retained BackgroundFragment. That fragment keeps the message lists,
 * error count and timing between activity instances. onProgressUpdate, addMessage, requestClose
 * and the notify methods are the hooks through which progress, messages and completion reach the
 * screen. While the activity is hidden, a BackgroundNotify notification mirrors it, and result
 * dialogs due then are deferred to onResume through flags.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.gpt.winrar.R;

import java.util.ArrayList;

public class BackgroundCommand extends AppCompatActivity implements DlgFragment.DlgCallback
{
  /**
   * Tag used to find the retained fragment again after recreation, so a running task is reattached
   * instead of started twice.
   */
  private final static String FRAGMENT_TAG = "BckTask";

  BackgroundFragment retainedFragment;
  /**
   * True between onResume and onPause; it decides whether dialogs show now or wait, and whether
   * the notification is touched.
   */
  boolean active = false;

  private ArrayAdapter listAdapter;
  /**
   * Counts cancel requests: the first only asks the fragment to cancel, a later one lets the
   * activity close.
   */
  private int cancelCount;
  private BackgroundNotify notify;

  /**
   * Comes from the "cmdoptype" extra, default 0. Type 7 selects the benchmark layout and threads
   * spinner, and type 5 shows a plain count instead of a percentage.
   */
  int opType;

  /** getting the Intent values and starting the operation */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The theme is set before super.onCreate so it applies to the views inflated below.
    SystemF.setTheme(this,2);
    super.onCreate(savedInstanceState);
    notify = new BackgroundNotify(this);

    Intent intent = getIntent();
    opType=intent.getIntExtra("cmdoptype",0);
    if (opType==7)
    {
      setContentView(R.layout.activity_background_benchmark);
      setTitle(StrF.st(R.string.benchmark_title));
      setThreadsSpinner();
    }
    else
      setContentView(R.layout.activity_background_command);
    
    // An outside tap must not close the activity outright; onTouchEvent counts it like a back
    // press instead.
    setFinishOnTouchOutside(false);
    setSleepMode(true);

    // Titles and showTime are set only on a fresh start, so a recreated activity gets them back
    // from the saved state.
    if (savedInstanceState!=null)
    {
      setTitle(savedInstanceState.getString("Title"));
      showTime=savedInstanceState.getBoolean("ShowTime");
    }
    
    // A null result means a fresh start; otherwise the task from the previous instance is still
    // held by the fragment.
    retainedFragment =(BackgroundFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);

    if (retainedFragment==null)
    {
      cancelCount=0;
      onProgressUpdate(0);
      // Create the retained fragment and send to it the parameters
      retainedFragment = new BackgroundFragment();
      // Initialize the value to show
      retainedFragment.msgList=new ArrayList<String>();
      retainedFragment.msgCodes=new ArrayList<Integer>();
      
      // cmddata must be present in the Intent, since showTime is read from it at once.
      RarJni.LibCmdData cmdData=(RarJni.LibCmdData)intent.getParcelableExtra("cmddata");
      showTime=cmdData.showTime;

      if (opType==5)
      {
        setTitle(R.string.reading_archive);
        getSupportActionBar().setSubtitle(PathF.pointToName(cmdData.arcName));
        
        TextView subtitle=(TextView) findViewById(R.id.bckcmd_subtitle);
        subtitle.setText(R.string.files_read);
      }

      if (opType==8)
        setTitle(R.string.copy_title);
    
      if (opType==9)
        setTitle(R.string.rename_title);
    
      if (opType==10)
        setTitle(R.string.read_arc_comment);

      // && binds tighter than ||, so each group of types is paired with its own path check: types
      // 1, 9 and 6 check the archive name, 2 and 8 the destination, and 4 the archive and file
      // names. If any check needs elevation, startProcessing is not called here.
      if ((opType==1 || opType==9 || opType==6)
          && ExFile.requireElevation(cmdData.arcName) 
          || (opType==2 || opType==8)
             && ExFile.requireElevation(cmdData.destPath)
          || opType==4 && 
             (ExFile.requireElevation(cmdData.arcName)||ExFile.requireElevation(cmdData.fileNames)))
        ExFile.elevate(this,33);
      else
        startProcessing();
    }
    else
    {
      // A recreated activity whose task has already ended gets its Close button state back.
      if (retainedFragment.isDone())
        setCloseState();
    }

    // Creating the adapter to show the message list
    ListView msgList=(ListView) findViewById(R.id.bckcmd_msglist);
    listAdapter=new ArrayAdapter<String>(this,R.layout.listview_errmsg);
    if (retainedFragment.msgList==null)
    {
      retainedFragment.msgList=new ArrayList<String>();
      retainedFragment.msgCodes=new ArrayList<Integer>();
    }
    // Refilling the adapter from the fragment's list keeps earlier messages visible after
    // rotation.
    listAdapter.addAll(retainedFragment.msgList);
    msgList.setAdapter(listAdapter);
  }

  /**
   * Passes the op type and the Intent's cmddata to the fragment as arguments and attaches it
   * without a view under FRAGMENT_TAG, where onCreate finds it on recreation.
   */
  public void startProcessing()
  {    
    Intent intent = getIntent();
    Bundle args = new Bundle();
    args.putInt("cmdoptype",opType);
    args.putParcelable("cmddata",(RarJni.LibCmdData)intent.getParcelableExtra("cmddata"));
    retainedFragment.setArguments(args);
    getSupportFragmentManager().beginTransaction().add(retainedFragment, FRAGMENT_TAG).commit();
  }

  // Called when the Activity is now visible
  boolean reportTestSuccessOnResume=false;
  /**
   * These flags are set when a result dialog is requested while the activity is hidden. onResume
   * shows the dialog, then clears the flag.
   */
  boolean reportTimeOnResume=false;
  @Override 
  protected void onResume()
  {
    super.onResume();
    notify.delete();
    active=true;
    if (reportTestSuccessOnResume)
    {
      // Passing true keeps the already measured timeSpent instead of measuring again at resume
      // time.
      reportTestSuccess(true);
      reportTestSuccessOnResume=false;
    }
    if (reportTimeOnResume)
    {
      reportTime(true);
      reportTimeOnResume=false;
    }
  }
  
  // Called when the Activity has lost visibility
  @Override 
  protected void onPause()
  {
    super.onPause();
    active=false;
    // A notification is posted only if the task is still running when the activity is hidden.
    if (retainedFragment.isRunning())
      notify.add(opType);
  }
  
  /**
   * Fills the spinner with "\t1" up to the CPU count and selects the last entry; with 4 CPUs that
   * is "\t4" at index 3. Choosing another count while the benchmark runs restarts it with that
   * thread count.
   */
  private void setThreadsSpinner()
  {
    Spinner spinner=(Spinner)findViewById(R.id.bckcmd_threads);
    ArrayList<String> list=new ArrayList<String>();
    int cpuCount=SystemF.getCpuNumber();
    for (int i=1;i<=cpuCount;i++)
      list.add("\t"+String.valueOf(i));
    ArrayAdapter<String> dataAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(dataAdapter);
    // Position to the last thread
    spinner.setSelection(cpuCount-1);
    
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
      {
        String item;
        int threads;
        if (retainedFragment.isRunning())
        {
          item = (String) parent.getItemAtPosition(pos);
          // Leading tabs and spaces are stripped before parsing. If parsing fails, threads keeps
          // its current value and nothing restarts.
          item=item.replaceAll("^[ \t]+", "");

          threads=retainedFragment.cmdData.threads;
          try{threads=Integer.valueOf(item);} catch(NumberFormatException e){};
          if (threads!=retainedFragment.cmdData.threads)
          {
            retainedFragment.cmdData.threads=threads;
            TextView resSpeed=(TextView) findViewById(R.id.bckcmd_resspeed);
            resSpeed.setTypeface(null,Typeface.NORMAL);
            resSpeed.setText(R.string.please_wait);
            TextView curSpeed=(TextView) findViewById(R.id.bckcmd_curspeed);
            curSpeed.setText(R.string.please_wait);
            // benchRestart is set before cancel and the fragment's cancel count is cleared, so
            // this cancel is marked as a restart.
            retainedFragment.benchRestart=true;
            retainedFragment.cancelCount=0;
            retainedFragment.cancel();
          }
        }
      }
    
      @Override
      public void onNothingSelected(AdapterView<?> parent){}
    });
    // Spinner end
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putString("Title",(String)getTitle());
    outState.putBoolean("ShowTime",showTime);
  }

  @Override
  public void onBackPressed()
  {
    // The first back press only cancels the task; the second one falls through to the default
    // handling that closes the activity.
    cancelCount++;
    if (cancelCount==1)
      cancelling();
    else
      super.onBackPressed();
  }
 
  @Override
  protected void onDestroy()
  {
    // Runs on every destroy, including destroys caused by configuration changes.
    if (retainedFragment!=null)
      retainedFragment.api.clean();
    super.onDestroy();
  }

  boolean showTime;

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if (event.getAction()==MotionEvent.ACTION_OUTSIDE)
    {
      cancelCount++;
      // The first outside tap is consumed as a cancel and returns true; later taps go to the
      // default handling.
      if (cancelCount==1)
        cancelling();
      else
        return super.onTouchEvent(event);
    }
    else
      return super.onTouchEvent(event);
    return true;
  }
  
  public void btnhelp_clicked(View view)
  {
    if (opType==7)
    {
      Intent intent=new Intent(BackgroundCommand.this,Help.class);
      intent.putExtra("helptopic", "benchmark.html");
      startActivity(intent);
    }
  }
  
  public void btncancel_clicked(View view)
  {
    // cancelling runs on every click, and only the second click or a later one finishes the
    // activity.
    cancelling();
    cancelCount++;
    if (cancelCount>1)
      finish();
  }

  public void btnbackground_clicked(View view)
  {
    // The task keeps running; onPause then posts the notification.
    moveTaskToBack(true);
  }

  private void cancelling()
  {
    // Clearing showTime stops reportTime from showing a time dialog after a cancel.
    showTime=false;
    if (!retainedFragment.isDone())
    {
      Handler repeatUpdateHandler=new Handler();
      // If the task is still running one second after the cancel request, the subtitle shows a
      // bold hint naming the button to press again: Close for the benchmark, Cancel otherwise.
      repeatUpdateHandler.postDelayed(new Runnable(){
        public void run()
        {
          if (retainedFragment.isRunning())
          {
            TextView subtitle=(TextView) findViewById(R.id.bckcmd_subtitle);
            int btnText;
            if (opType==7)
              btnText=R.string.btn_close;
            else
              btnText=R.string.btn_cancel;
            String txt=String.format(StrF.st(R.string.cancel_twice),StrF.st(btnText));
            subtitle.setTypeface(null,Typeface.BOLD);
            subtitle.setText(txt);
          }
        }
      }, 1000);
    }
    retainedFragment.cancel();
  }

  public void onProgressUpdate(int percent)
  {
    // The benchmark shows no progress. Type 5 prints the raw value. Other types scale the percent
    // to the bar: 50 with max 1000 gives 50*1000/100 = 500, multiplying first so no precision is
    // lost.
    if (opType!=7)
    {
      TextView text;
      text=(TextView) findViewById(R.id.bckcmd_percent);

      if (opType==5)
        text.setText(Integer.toString(percent));
      else
      {
        ProgressBar progressBar;
        progressBar=(ProgressBar) findViewById(R.id.bckcmd_progress);
        progressBar.setProgress(percent*progressBar.getMax()/100);
        text.setText(new StringBuilder().append(percent).append("%").toString());
      }
    }
  }

  /**
   * Counts errors even when the message is dropped. At 33 entries, repeated runs are collapsed. At
   * exactly 100 entries, the message is replaced by a too-many notice, making 101, and later calls
   * add nothing. A null msg only refreshes the list. An OutOfMemoryError empties both lists.
   */
  void addMessage(int msgId,ArrayList<String> msgList,ArrayList<Integer> msgCodes,String msg,boolean isErrMsg)
  {
    try
    {
      if (isErrMsg)
        retainedFragment.errCount++;
      if (msgList.size()>=33)
        removeSimilarMessages(msgList,msgCodes);
      if (msgList.size()>=100)
      {
        if (msgList.size()>100)
          return;
        else
          msg=StrF.st(R.string.too_many_messages);
      }
      if (msg!=null)
      {
        msgList.add(msg);
        msgCodes.add(msgId);
      }
      listAdapter.clear();
      listAdapter.addAll(msgList);
      listAdapter.notifyDataSetChanged();
      TextView errCount=(TextView) findViewById(R.id.bckcmd_errcount);
      errCount.setText(String.format(StrF.st(R.string.total_errors),retainedFragment.errCount));
    }
    catch (OutOfMemoryError e)
    {
      msgList.clear();
      msgCodes.clear();
      System.gc();
    }
  }

  // Collapses runs of repeated messages into a single 'similar messages skipped' line
  private void removeSimilarMessages(ArrayList<String> msgList,ArrayList<Integer> msgCodes)
  {
    // Index i belongs to a run when its code equals the code two entries back and the entry
    // between has the same code or the sys-error code; the last entry is never examined. The first
    // hit is replaced by the skip line, and later hits are removed, with i-- to recheck the
    // shifted slot. Codes [5,5,5,5,7] end as [5,5,skip,7].
    boolean got2Messages,removed;
    removed=false;
    int msgId1,msgId2,msgId3;
    int sysErrMsgId=Messages.UIERROR_SYSERRMSG.ordinal();
    for (int i=2;i<msgList.size()-1;i++)
    {
      msgId1=msgCodes.get(i);
      msgId2=msgCodes.get(i-1);
      msgId3=msgCodes.get(i-2);
      got2Messages=msgId3==msgId1 && (msgId2==msgId1 || msgId2==sysErrMsgId);
      if (msgId1==-1 || msgId1==sysErrMsgId || !got2Messages)
      {
        removed=false;
        continue;
      }
      if (!removed)
      {
        removed=true;
        msgList.set(i,"... "+StrF.st(R.string.similar_messages_skipped));
      }
      else
      {
        msgList.remove(i);
        msgCodes.remove(i--);
      }
      // A sys-error message that follows a collapsed entry is dropped along with it.
      if (i+1<msgList.size() && msgCodes.get(i+1)==sysErrMsgId)
      {
        msgList.remove(i+1);
        msgCodes.remove(i+1);
      }
    }
  }

  /**
   * Keeps the window open for reading: the cancel button becomes Close and sending to background
   * is disabled.
   */
  private void setCloseState()
  {
    if (opType!=5)
      onProgressUpdate(100);
    TextView subtitle=(TextView) findViewById(R.id.bckcmd_subtitle);
    subtitle.setText("");
    Button btn=(Button)findViewById(R.id.btncancel);
    btn.setText(R.string.btn_close);
    btn=(Button)findViewById(R.id.btnbackground);
    btn.setEnabled(false);
  }
  
  public void requestClose()
  {
    setSleepMode(false);
    // Closes at once only when there are no messages, or for type 9 with no errors. Even then, a
    // time dialog shown by reportTime keeps the activity open until onDlgClick finishes it.
    if (retainedFragment.msgList.isEmpty()||
       opType==9 && retainedFragment.errCount==0)
    {
      if (!reportTime(false))
        finish();
    }
    else
      setCloseState();
  }

  /**
   * Returns true when a time dialog is shown or deferred, so the caller must not finish. An
   * argument of true means timeSpent was already measured. For example, 2500 ms prints as 2.5
   * seconds in dialog 3.
   */
  boolean reportTime(boolean reportTestSuccess)
  {
    if (showTime)
    {
      notify.delete();
      if (!reportTestSuccess)
        retainedFragment.timeSpent=System.currentTimeMillis()-retainedFragment.startTime;
      if (!this.active)
        reportTimeOnResume=true;
      else
        DlgFragment.infoMsg(this, R.string.total_time,
            String.format(StrF.st(R.string.total_time_spent),retainedFragment.timeSpent/1000.0f),3);
      return true;
    }
    return false;
  }
  
  /**
   * Shows the success dialog with id 1, or defers it to onResume while the activity is hidden.
   */
  public void reportTestSuccess(boolean reportTimeAfter)
  {
    notify.delete();
    if (!reportTimeAfter)
      retainedFragment.timeSpent=System.currentTimeMillis()-retainedFragment.startTime;
    setSleepMode(false);
    if (!this.active)
      reportTestSuccessOnResume=true;
    else
    {
      String dlgText=StrF.st(R.string.test_success)+"\n\n";
      dlgText+=String.format(StrF.st(R.string.total_time_spent),retainedFragment.timeSpent/1000.0f);
      DlgFragment.infoMsg(this, R.string.test_finished, dlgText, 1);
    }
  }
  
  @Override
  public void onDlgClick(int dlgId,int buttonNum)
  {
    // Ids 1 and 3 are the result dialogs: they return RESULT_OK with "rarx" 0 and finish. Any
    // other id is forwarded to the fragment's api.
    if (dlgId==1 || dlgId==3)
    {
      Intent intent=new Intent();
      intent.putExtra("rarx",0);
      setResult(Activity.RESULT_OK,intent);
      finish();
    }
    else
      retainedFragment.api.onDlgClick(dlgId,buttonNum);
  }

  public void notifyUpdate()
  {
    // The notification is refreshed only while the activity is hidden, because onResume removes
    // it.
    if (!active && notify!=null)
      notify.update();
  }

  public void notifyProgress(int current,int total)
  {
    if (!active && notify!=null)
      notify.progress(current,total);
  }

  public void notifyComplete()
  {
    if (!active && notify!=null)
      notify.complete();
  }
  
  private void setSleepMode(boolean value)
  {
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Also forwards the result to ExFile, which handles the outcome of the elevate request.
    ExFile.onActivityResult(this,requestCode,resultCode,data);
  }
}
