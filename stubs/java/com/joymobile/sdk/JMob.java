// Plain stand-in for the analytics SDK: initialising it does nothing.
package com.joymobile.sdk;

import android.content.Context;

public class JMob
{
  public static void init(Context context) {}
}
