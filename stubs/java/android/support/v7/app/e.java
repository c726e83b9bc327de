// Stand-in for the support library's compat activity as this build names it: hands each call on to
// android.app.Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.ah;
import android.support.v7.widget.Toolbar;

public class e extends Activity
{
  public a getSupportActionBar()
  {
    return new a(getActionBar());
  }

  public void setSupportActionBar(Toolbar toolbar)
  {
    setActionBar(toolbar);
  }

  public ah getSupportFragmentManager()
  {
    return new ah(getFragmentManager());
  }
}
