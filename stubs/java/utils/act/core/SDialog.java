// Plain stand-in for the SDK's promotional dialog: it shows nothing.
package utils.act.core;

import android.app.Activity;

public class SDialog
{
  public SDialog(Activity activity) {}
}
