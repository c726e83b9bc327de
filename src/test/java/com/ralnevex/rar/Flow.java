package com.ralnevex.rar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the activities that the app starts for a result, as the system would: each started
 * activity is created, runs until it finishes, and its result goes back to the one that started it.
 */
class Flow
{
  interface Condition
  {
    boolean met();
  }

  // Idles the main looper until cond holds, for at most 20 seconds.
  static void waitFor(Condition cond)
  {
    long end=System.currentTimeMillis()+20000;
    while (true)
    {
      shadowOf(Looper.getMainLooper()).idle();
      if (cond.met())
        return;
      if (System.currentTimeMillis()>end)
        throw new AssertionError("timed out");
      try { Thread.sleep(5); } catch (InterruptedException e) { }
    }
  }

  // Starts the next activity that parent started for a result, or null when there is none.
  static Activity next(Activity parent)
  {
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult started;
    do
      started=shadowOf(parent).getNextStartedActivityForResult();
    while (started!=null && started.requestCode<0);
    if (started==null)
      return null;
    try
    {
      Class<? extends Activity> cls=Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
      return Robolectric.buildActivity(cls,started.intent).setup().get();
    }
    catch (ClassNotFoundException e)
    {
      throw new AssertionError(e);
    }
  }

  // Waits until parent starts an activity for a result, then starts that one.
  static Activity waitNext(final Activity parent)
  {
    waitFor(new Condition() { public boolean met() { ShadowActivity.IntentForResult next=shadowOf(parent).peekNextStartedActivityForResult(); return next!=null && next.requestCode>=0; } });
    return next(parent);
  }

  // Waits until child finishes, then hands its result to parent.
  static void finish(final Activity child,Activity parent)
  {
    waitFor(new Condition() { public boolean met() { return child.isFinishing(); } });
    ShadowActivity sc=shadowOf(child);
    shadowOf(parent).receiveResult(child.getIntent(),sc.getResultCode(),sc.getResultIntent());
    shadowOf(Looper.getMainLooper()).idle();
  }

  // Answers the password request that parent makes. GetPassword wipes its array after finish(),
  // which the system has parcelled by then; Robolectric hands on the array itself, so the test
  // puts the typed password back, as the parcelled copy would hold it.
  static void password(Activity parent,String psw)
  {
    GetPassword ask=(GetPassword)waitNext(parent);
    ((android.widget.EditText)ask.findViewById(com.gpt.winrar.R.id.getpsw_edit)).setText(psw);
    ask.btnok_clicked(null);
    shadowOf(ask).getResultIntent().putExtra("respsw",psw.toCharArray());
    finish(ask,parent);
  }

  // Runs every background command that parent started, and what those start in turn, to the end.
  static void follow(Activity parent)
  {
    for (Activity child;(child=next(parent))!=null;)
    {
      if (!(child instanceof BackgroundCommand))
        return;
      finish(child,parent);
    }
  }
}
