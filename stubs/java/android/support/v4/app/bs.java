// Stand-in for the support library's notification builder as this build names it: hands each
// call on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class bs
{
  private final Notification.Builder builder;

  public bs(Context context)
  {
    builder=new Notification.Builder(context);
  }

  public bs a(int smallIcon) { builder.setSmallIcon(smallIcon); return this; }

  public bs a(long when) { builder.setWhen(when); return this; }

  public bs a(boolean ongoing) { builder.setOngoing(ongoing); return this; }

  public bs a(PendingIntent intent) { builder.setContentIntent(intent); return this; }

  public bs a(CharSequence title) { builder.setContentTitle(title); return this; }

  public bs b(CharSequence text) { builder.setContentText(text); return this; }

  public bs c(CharSequence ticker) { builder.setTicker(ticker); return this; }

  public bs a(int max,int progress,boolean indeterminate)
  {
    builder.setProgress(max,progress,indeterminate);
    return this;
  }

  public Notification a() { return builder.build(); }
}
