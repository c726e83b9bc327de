package com.ralnevex.rar;

import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * One-line hints shown as toasts, each at most a given number of times. The count is kept in the
 * preferences under the hint's key.
 */
public class Hints
{
  public static final String HINT_LONG_PRESS_TO_CLOSE="hint_long_press_to_close";

  public static void showHint(int textId,String key,int maxCount)
  {
    SharedPreferences sp=SystemF.getSharedPref();
    int shown=sp.getInt(key,0);
    if (shown>=maxCount)
      return;
    sp.edit().putInt(key,shown+1).apply();
    Toast.makeText(App.ctx(),textId,Toast.LENGTH_LONG).show();
  }
}
