// Stand-in for the app store's billing service binding: it answers unpaid, owning nothing and
// offering no purchase.
package com.a.a.a;

import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public abstract class b implements a
{
  /**
   * Ignores binder and gives fixed answers whatever the arguments, where a service binding would
   * forward each call through binder.
   */
  public static a a(IBinder binder)
  {
    return new a()
    {
      public int a(int apiVersion,String packageName,String type)
      {
        return 0;
      }

      public Bundle a(int apiVersion,String packageName,String type,String continuationToken)
      {
        Bundle owned=new Bundle();
        owned.putInt("RESPONSE_CODE",0);
        owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST",new ArrayList<String>());
        return owned;
      }

      public Bundle a(int apiVersion,String packageName,String sku,String type,String payload)
      {
        Bundle answer=new Bundle();
        answer.putInt("RESPONSE_CODE",3);
        return answer;
      }
    };
  }
}
