// Stand-in for the support library toolbar's menu click listener as this build names it.
package android.support.v7.widget;

public interface ap extends android.widget.Toolbar.OnMenuItemClickListener
{
}
