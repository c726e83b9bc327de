// Stand-in for the app store's billing service interface as this build names it.
package com.a.a.a;

import android.os.Bundle;
import android.os.RemoteException;

public interface a
{
  int a(int apiVersion,String packageName,String type) throws RemoteException;

  Bundle a(int apiVersion,String packageName,String type,String continuationToken) throws RemoteException;

  Bundle a(int apiVersion,String packageName,String sku,String type,String payload) throws RemoteException;
}
