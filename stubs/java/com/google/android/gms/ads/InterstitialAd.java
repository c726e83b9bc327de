// Plain stand-in for the ad service's interstitial: no ads are shown here.
package com.google.android.gms.ads;

public class InterstitialAd
{
}
