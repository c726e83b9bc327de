// Stand-in for the support library's drawer toggle as this build names it: the home button opens
// and closes the drawer.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

public class s implements DrawerLayout.DrawerListener
{
  private final DrawerLayout layout;

  public s(Activity activity,DrawerLayout layout,int openRes,int closeRes)
  {
    this.layout=layout;
  }

  public void onDrawerOpened(View view) {}

  public void onDrawerClosed(View view) {}

  public void syncState() {}

  public void onConfigurationChanged(Configuration config) {}

  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId()!=android.R.id.home)
      return false;
    if (layout.f(Gravity.START))
      layout.e(Gravity.START);
    else
      layout.d(Gravity.START);
    return true;
  }
}
