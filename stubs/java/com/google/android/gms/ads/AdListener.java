// Plain stand-in for the ad service's listener: no ads are shown here, so nothing calls it.
package com.google.android.gms.ads;

public abstract class AdListener
{
  public void onAdClosed() {}
}
