/*
 * Binds to the billing service in the com.android.vending package and, once connected, checks
 * whether the "no_ads" item is owned, recording the result in Advert's purchase state. Whenever
 * that state moves from UNKNOWN to MISSING, ads are loaded. init must run first, because it stores
 * the package name and sets up mService, which isPurchased and makePurchase need; close unbinds.
 * makePurchase launches the buy flow as an intent sender for result. The error helpers turn
 * response codes from bundles or result intents into message text.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.a.a.a.a;
import com.a.a.a.b;
import com.gpt.winrar.R;

import java.util.ArrayList;
import java.util.List;

public class Purchase
{
    /**
     * When true, the connection callback checks ownership whatever the stored state, and
     * isPurchased always returns false.
     */
    public static final boolean PURCHASE_DEBUG=false;
    private ServiceConnection mServiceConn;
    /**
     * Set true on connect, then replaced by whether the first call returned OK, but only when that
     * check branch runs. It stays false if no connection is made.
     */
    boolean serviceAvailable;
    /**
     * Set in onServiceConnected and cleared on disconnect or close. makePurchase refuses to start
     * while it is null.
     */
    a mService;

    public static final String PURCHASE_NOADS="no_ads";
    public static final String ITEM_TYPE_INAPP="inapp";
    public static final String ITEM_TYPE_SUBS="subs";

    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public static final String RESPONSE_BUY_INTENT="BUY_INTENT";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_ITEM_LIST="INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST="INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA="INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST="INAPP_DATA_SIGNATURE_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";


    /**
     * Compared against codes read from service bundles and from result intents.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    // User pressed back or canceled a dialog
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED=1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE=2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE=3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE=4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR=5;
    public static final int BILLING_RESPONSE_RESULT_ERROR=6;
    // Failure to purchase since item is already owned
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED=7;
    // Failure to consume since item is not owned
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;


    public void init(final Activity activity)
    {
        final Advert adv=Advert.getInstance();
        // Stored here because isPurchased and makePurchase pass it on every call.
        packageName=activity.getPackageName();
        mServiceConn = new ServiceConnection()
        {
            @Override public void onServiceDisconnected(ComponentName name)
            {
                mService = null;
            }
            @Override public void onServiceConnected(ComponentName name, IBinder service)
            {
                serviceAvailable=true;
                mService = b.a(service);

                // The check is skipped once the state is PRESENT. A MISSING state is checked
                // again, so a purchase made later can still switch it to PRESENT.
                if (PURCHASE_DEBUG || adv.purchase==Advert.PURCHASE_NOADS.UNKNOWN || adv.purchase==Advert.PURCHASE_NOADS.MISSING)
                {
                    // Starts as an error code, so a RemoteException leaves serviceAvailable false.
                    int responseCode = BILLING_RESPONSE_RESULT_ERROR;
                    try
                    {
                        responseCode = mService.a(3, activity.getPackageName(), ITEM_TYPE_INAPP);
                    }
                    catch (RemoteException e) {}

                    serviceAvailable=(responseCode == BILLING_RESPONSE_RESULT_OK);

                    if (serviceAvailable && isPurchased())
                        adv.purchase=Advert.PURCHASE_NOADS.PRESENT;
                    else
                    {
                        // Only the move from UNKNOWN triggers loading, so ads load once. The load
                        // is posted through runOnUiThread.
                        if (adv.purchase == Advert.PURCHASE_NOADS.UNKNOWN)
                        {
                            adv.purchase= Advert.PURCHASE_NOADS.MISSING;
                            activity.runOnUiThread(new Runnable() {@Override public void run() {adv.load();}});
                        }
                    }
                }
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService requires on newer
        // Android releases.
        serviceIntent.setPackage("com.android.vending");

        // If no service matches, no binding is made and the callback never runs, so the ad
        // decision has to be made right here.
        List<ResolveInfo> services = activity.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services != null && !services.isEmpty())
            activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        else
        {
            if (adv.purchase==Advert.PURCHASE_NOADS.UNKNOWN)
            {
                adv.purchase= Advert.PURCHASE_NOADS.MISSING;
                adv.load(); // Now we know that there is no purchase service, display ads.
            }
        }
    }

    public void close(Context context)
    {
        // Skipped when mService is null, so close is harmless before a connection exists.
        if (mService!=null)
        {
            context.unbindService(mServiceConn);
            mService=null;
        }
    }

    public boolean isServiceAvailable()
    {
        return serviceAvailable;
    }

    private String packageName;

    /**
     * Uses mService without a null check, so it is reached only from the connection callback,
     * after the first call returned OK. It returns true only for an OK response whose owned list
     * contains "no_ads".
     */
    final boolean isPurchased()
    {
        if (PURCHASE_DEBUG)
            return false;

        Bundle ownedItems;
        try
        {
            ownedItems = mService.a(3, packageName, ITEM_TYPE_INAPP,(String)null);
        }
        catch(RemoteException e)
        {
            return false;
        }

        int response = ownedItems.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK)
            return false;
        else
        {
            ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
            if (ownedSkus.contains(PURCHASE_NOADS))
                return true;
        }
        return false;
    }

    // Returns true if purchase is started.
    public boolean makePurchase(Activity activity,StringBuilder errorMessage)
    {
        // Without a connection it returns false and leaves errorMessage empty, so the caller shows
        // nothing.
        if (mService==null)
            return false;

        Bundle buyIntentBundle = null;
        try
        {
            buyIntentBundle = mService.a(3, packageName, PURCHASE_NOADS, ITEM_TYPE_INAPP, "");
            if (buyIntentBundle==null)
                return false;
        }
        catch(RemoteException e)
        {
            return false;
        }

        // Passed as the request code to startIntentSenderForResult, which hands it back to the
        // activity along with the result.
        int mRequestCode = 37;
        int responseCode = getResponseCodeFromBundle(buyIntentBundle);
        if (responseCode == BILLING_RESPONSE_RESULT_OK)
        {
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            try
            {
                // Uses an empty fill-in intent and zero flags, so the pending intent is sent
                // unchanged.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), mRequestCode,
                        new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            }
            catch(IntentSender.SendIntentException e)
            {
                return false;
            }

            return true;
        }
        else
        {
            // For a user cancel this appends an empty string. Other codes append readable text.
            errorMessage.append(getErrorString(responseCode));
            return false;
        }
    }

    /**
     * A missing code counts as OK. An Integer or a Long is accepted, with the Long narrowed to an
     * int, and any other type counts as an error. For example, Long 7 gives 7, which means already
     * owned.
     */
    private int getResponseCodeFromBundle(Bundle bundle)
    {
        Object responseCode = bundle.get(RESPONSE_CODE);
        if (responseCode == null)
            return BILLING_RESPONSE_RESULT_OK;
        else if (responseCode instanceof Integer)
            return ((Integer)responseCode).intValue();
        else if (responseCode instanceof Long)
            return (int)((Long)responseCode).longValue();
        else
            return BILLING_RESPONSE_RESULT_ERROR;
    }

    /**
     * A missing code counts as OK, and a Long is narrowed to an int, as in the bundle version.
     */
    private static int getResponseCodeFromIntent(Intent intent)
    {
        Object responseCode = intent.getExtras().get("RESPONSE_CODE");
        if (responseCode == null)
            return BILLING_RESPONSE_RESULT_OK;
        else if (responseCode instanceof Integer)
            return ((Integer)responseCode).intValue();
        else if (responseCode instanceof Long)
            return (int)((Long) responseCode).longValue();
        else
            return BILLING_RESPONSE_RESULT_OK;
    }

    private static String getErrorString(int responseCode)
    {
        // Cancel and OK map to an empty string, so nothing is shown for them. Codes 7 and 2 get
        // their own messages. Any other code, such as 4, is formatted into the generic error text.
        return  (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED)  ? "":
                (responseCode == BILLING_RESPONSE_RESULT_OK)             ? "":
                (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) ? StrF.st(R.string.purchase_already_done):
                (responseCode == BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE) ? StrF.st(R.string.network_down):
                String.format(StrF.st(R.string.error_code_value),responseCode);
    }

    public static String getErrorStringFromIntent(Intent data)
    {
        // The generic failure text is kept when data is null.
        String error= StrF.st(R.string.purchase_failed);
        if (data!=null)
        {
            int responseCode = getResponseCodeFromIntent(data);
            if (responseCode == Purchase.BILLING_RESPONSE_RESULT_USER_CANCELED)
                error="";
            else
            {
                String errorCode=getErrorString(responseCode);
                // OK yields empty text, so code 0 gives only the generic message. Code 7 gives
                // "<already done>. <failed>."
                if (!errorCode.isEmpty())
                    error=errorCode+". "+error+".";
            }
        }
        return error;
    }
}
