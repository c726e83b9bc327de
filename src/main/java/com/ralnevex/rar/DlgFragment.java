/*
 * Shows a simple alert dialog as a DialogFragment added under the tag "dlg" plus its id. infoMsg
 * fills the argument bundle for a plain message, and newInstance stores the id before adding the
 * dialog. onCreateDialog builds the dialog from those arguments. Each button click is forwarded to
 * the host activity only if it implements DlgCallback.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Message and question dialogs. "dfbtntype" 1 gives OK and Cancel, anything else OK only. A button
 * click reaches the activity's onDlgClick with the dialog id and the button.
 */
public class DlgFragment extends DialogFragment implements DialogInterface.OnClickListener
{
  public interface DlgCallback
  {
    void onDlgClick(int dlgId,int button);
  }

  public static void infoMsg(Activity activity,int titleId,String text,int dlgId)
  {
    Bundle b=new Bundle();
    b.putInt("dfbtntype",0);
    b.putInt("dftitleid",titleId);
    b.putString("dfmsgstr",text);
    newInstance(b,activity,dlgId);
  }

  public static void newInstance(Bundle b,Activity activity,int dlgId)
  {
    DlgFragment dlg=new DlgFragment();
    b.putInt("dfid",dlgId);
    dlg.setArguments(b);
    // commitAllowingStateLoss lets the dialog be added even after the activity saved its state,
    // though such an addition can be lost on restore.
    activity.getFragmentManager().beginTransaction().add(dlg,"dlg"+dlgId).commitAllowingStateLoss();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Bundle b=getArguments();
    AlertDialog.Builder builder=new AlertDialog.Builder(getActivity())
        .setMessage(b.getString("dfmsgstr"))
        .setPositiveButton(android.R.string.ok,this);
    // A missing title id reads as 0, and the dialog then has no title.
    if (b.getInt("dftitleid")!=0)
      builder.setTitle(b.getInt("dftitleid"));
    if (b.getInt("dfbtntype")==1)
      builder.setNegativeButton(android.R.string.cancel,this);
    return builder.create();
  }

  @Override
  public void onClick(DialogInterface dialog,int which)
  {
    if (getActivity() instanceof DlgCallback)
      ((DlgCallback)getActivity()).onDlgClick(getArguments().getInt("dfid"),which);
  }
}
