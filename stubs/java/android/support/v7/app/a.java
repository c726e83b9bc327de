// Stand-in for the support library's action bar as this build names it: hands each call on to
// android.app.ActionBar, and does nothing where the window has no action bar.
package android.support.v7.app;

import android.app.ActionBar;

public class a
{
  private final ActionBar bar;

  a(ActionBar bar)
  {
    this.bar=bar;
  }

  public void a(boolean show)
  {
    if (bar!=null)
      bar.setDisplayShowHomeEnabled(show);
  }

  public void b(boolean enabled)
  {
    if (bar!=null)
      bar.setHomeButtonEnabled(enabled);
  }

  public void c(boolean show)
  {
    if (bar!=null)
      bar.setDisplayHomeAsUpEnabled(show);
  }

  public void a(CharSequence subtitle)
  {
    if (bar!=null)
      bar.setSubtitle(subtitle);
  }
}
