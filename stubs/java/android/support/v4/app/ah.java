// Stand-in for the support library's fragment manager as this build names it: a(tag) finds,
// a() begins a transaction, whose a(fragment,tag) adds and a() commits. Hands on to
// android.app.FragmentManager.
package android.support.v4.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class ah
{
  private final FragmentManager manager;

  public ah(FragmentManager manager)
  {
    this.manager=manager;
  }

  public android.app.Fragment a(String tag)
  {
    return manager.findFragmentByTag(tag);
  }

  public Transaction a()
  {
    return new Transaction(manager.beginTransaction());
  }

  public static class Transaction
  {
    private final FragmentTransaction transaction;

    Transaction(FragmentTransaction transaction)
    {
      this.transaction=transaction;
    }

    public Transaction a(android.app.Fragment fragment,String tag)
    {
      transaction.add(fragment,tag);
      return this;
    }

    public int a()
    {
      return transaction.commitAllowingStateLoss();
    }
  }
}
