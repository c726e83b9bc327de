// Stand-in for the support library's drawer layout: a FrameLayout whose child with a
// layout_gravity is the drawer, shown when open and gone when closed. e(gravity) closes,
// f(gravity) tells whether it is open, d(gravity) opens.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout
{
  public interface DrawerListener
  {
    void onDrawerOpened(View drawer);
    void onDrawerClosed(View drawer);
  }

  private DrawerListener listener;

  public DrawerLayout(Context context,AttributeSet attrs)
  {
    super(context,attrs);
  }

  private View drawer()
  {
    for (int i=0;i<getChildCount();i++)
      if (((LayoutParams)getChildAt(i).getLayoutParams()).gravity!=LayoutParams.UNSPECIFIED_GRAVITY)
        return getChildAt(i);
    return null;
  }

  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
    drawer().setVisibility(GONE);
  }

  public void setDrawerListener(DrawerListener listener)
  {
    this.listener=listener;
  }

  public boolean f(int gravity)
  {
    return drawer().getVisibility()==VISIBLE;
  }

  public void d(int gravity)
  {
    drawer().setVisibility(VISIBLE);
    if (listener!=null)
      listener.onDrawerOpened(drawer());
  }

  public void e(int gravity)
  {
    drawer().setVisibility(GONE);
    if (listener!=null)
      listener.onDrawerClosed(drawer());
  }
}
