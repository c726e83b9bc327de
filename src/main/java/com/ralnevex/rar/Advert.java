package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Singleton holding ad settings and a no-ads purchase state, whose ad operations do nothing here:
 * areAdsDisabled always returns true, load is empty and doInterstitial always returns false. The
 * nested listener is built with the host activity's request, result and data; when an interstitial
 * closes it clears the singleton's interstitial and forwards that result to the host through
 * onResult.
 */
public enum Advert
{
  INSTANCE;

  public final static boolean ALLOW_ADS=true;

  private final static boolean TEST_ADS=false;
  private final static boolean ADS_EVERY_TIME=false;
  private final static int MAX_PRELOAD_TIME=10000;
  private final static int MIN_TIME_BETWEEN_ADS=TEST_ADS ? 0:1800000; // 30 minutes.

  public final static long SPECIAL1=0x76543210L;

  // Whether the "no ads" item was bought; the billing check fills it in.
  public enum PURCHASE_NOADS { UNKNOWN, MISSING, PRESENT }

  public PURCHASE_NOADS purchase=PURCHASE_NOADS.UNKNOWN;

  private InterstitialAd interstitial;
  private long startLoadTime;

  public static Advert getInstance()
  {
    return INSTANCE;
  }

  public boolean areAdsDisabled()
  {
    return true;
  }

  public void load()
  {
  }

  public boolean doInterstitial(Activity ctx, int requestCode, int resultCode, Intent data)
  {
    return false;
  }

  private class AdClosedListener extends AdListener
  {
    private final Activity hostActivity;
    private final Intent hostData;
    private final int requestCode,resultCode;
    final Advert advert;

    AdClosedListener(Advert ad,Intent origDataIntent,Activity origActivity,int origRequestCode,int origResultCode)
    {
      advert=ad;
      hostData=origDataIntent;
      hostActivity=origActivity;
      requestCode=origRequestCode;
      resultCode=origResultCode;
    }

    @Override
    public void onAdClosed()
    {
      advert.interstitial=null;
      // The result goes on only when data was supplied and the host implements onResult; otherwise
      // closing the ad just drops the interstitial reference.
      if ((hostData!=null) && (hostActivity instanceof onResult))
        ((onResult)hostActivity).onCommandResult(requestCode,resultCode,hostData);
    }
  }
}
