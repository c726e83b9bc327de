// Plain stand-in for the analytics SDK's crash catcher: crashes take their usual course.
package com.joymobile.sdk.helpers;

import android.content.Context;

public class JMobCrashCatcher
{
  public static void doCatch(Context context) {}
}
