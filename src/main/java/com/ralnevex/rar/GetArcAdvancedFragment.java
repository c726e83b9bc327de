/*
 * Builds the advanced archiving page, which holds the compression method, the dictionary sizes
 * allowed by free memory, the volume size and pause, and the recovery record and recovery volume
 * counts. onCreateView fills the spinner adapters first, then copies the host activity's shared
 * options into the controls, then enables RAR-only controls when arcFormat is 0. setDictList
 * stores the dictionary range in hostActivity.opt.dictRange, and setFromProfile reads it from
 * there, so the adapters and range must exist before a profile is applied.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.gpt.winrar.R;

import java.util.ArrayList;

public class GetArcAdvancedFragment extends Fragment
{
  GetArcNameActivity hostActivity;

  @Override
  public void onAttach(Activity hostActivity)
  {
    super.onAttach(hostActivity);
    // The host must be a GetArcNameActivity, or the cast throws ClassCastException.
    this.hostActivity = (GetArcNameActivity) hostActivity;
  }

  @Override
  public void setMenuVisibility(boolean visible)
  {
    super.setMenuVisibility(visible);

    // Without an attached host there is nowhere to set the help topic, so none is set.
    if (visible && hostActivity != null)
      hostActivity.setHelpTopic("arcopt_advanced.html");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_getarcname_advanced, container, false);
    // Both adapters must be set before setFromProfile, which selects positions within them;
    // setDictList also fills dictRange, which setFromProfile reads.
    setCompressionList(view);
    setDictList(view);
    VolumeSize.fillVolSizeList(hostActivity, (AutoCompleteTextView) view.findViewById(R.id.getarc_volsize), (Spinner) view.findViewById(R.id.getarc_volsizeitem));
    VolumeSize.fillVolItemList(hostActivity, (Spinner) view.findViewById(R.id.getarc_volsizeitem));
    setFromProfile(view, hostActivity.opt);
    // arcFormat 0 means RAR or RAR4, as set by the general page's format listener.
    setControlState(view, hostActivity.opt.arcFormat==0);
    return view;
  }

  public static void setControlState(View view, boolean enable)
  {
    // These are the controls that apply only to RAR archives.
    for (int id : new int[] {R.id.getarc_dictsizespinner, R.id.getarc_recrec, R.id.getarc_recrecnum,
        R.id.getarc_recrecpercent, R.id.getarc_volsizetitle, R.id.getarc_volsize, R.id.getarc_volsizeitem,
        R.id.getarc_volpause, R.id.getarc_recvolnumtitle, R.id.getarc_recvolnum})
    {
      View ctrl=view.findViewById(id);
      if (ctrl!=null) // Skip controls missing in this layout.
        ctrl.setEnabled(enable);
    }
  }

  public static void setFromProfile(View view, GetArcNameActivity.ArchivingOptions profile)
  {
    Spinner compSpinner=(Spinner)view.findViewById(R.id.getarc_compressionspinner);
    compSpinner.setSelection(profile.compMethod);

    Spinner dictSpinner=(Spinner)view.findViewById(R.id.getarc_dictsizespinner);
    Adapter dictAdapter=dictSpinner.getAdapter();
    for (int I=0;I<dictAdapter.getCount();I++)
      if (profile.dictSize == (profile.dictRange.minDictMB<<I)*1024*1024)
        dictSpinner.setSelection(I);

    EditText recNum=(EditText)view.findViewById(R.id.getarc_recrecnum);
    // A zero or negative count shows an empty field instead of "0".
    if (profile.recoverySize > 0)
      recNum.setText(Integer.toString(profile.recoverySize));
    else
      recNum.setText("");

    EditText volSize=(EditText)view.findViewById(R.id.getarc_volsize);
    if (profile.volSize > 0)
    {
      Spinner volSizeItem = (Spinner) view.findViewById(R.id.getarc_volsizeitem);
      VolumeSize.setVolSizeValue(volSize, volSizeItem, profile.volSize);
    }
    else
      volSize.setText("");

    CheckBox volPause=(CheckBox)view.findViewById(R.id.getarc_volpause);
    volPause.setChecked(profile.volPause);

    EditText recVolNum=(EditText)view.findViewById(R.id.getarc_recvolnum);
    if (profile.recVolNum > 0)
      recVolNum.setText(Integer.toString(profile.recVolNum));
    else
      recVolNum.setText("");
  }

  private void setCompressionList(View view)
  {
    ArrayList<String> values=new ArrayList<String>();
    values.add(StrF.st(R.string.comp_store));
    values.add(StrF.st(R.string.comp_fastest));
    values.add(StrF.st(R.string.comp_fast));
    values.add(StrF.st(R.string.comp_normal));
    values.add(StrF.st(R.string.comp_good));
    values.add(StrF.st(R.string.comp_best));

    ArrayAdapter<String> listAdapter=new ArrayAdapter<String>(hostActivity,
        android.R.layout.simple_spinner_item, values);
    listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    final Spinner compSpinner=(Spinner)view.findViewById(R.id.getarc_compressionspinner);
    compSpinner.setAdapter(listAdapter);
    // Index 3 is "normal" in the list order built above.
    compSpinner.setSelection(3); // Normal compression.
  }

  public static void getDictRange(DictRange dictRange)
  {
      // Free memory is in MB, and maxDict doubles once for each threshold it exceeds, stopping at
      // the first one it does not. For example, 300 MB exceeds 96, 160 and 256 but not 320, so
      // maxDict is 8 and minDict is max(8/32,1)=1. That gives 1, 2, 4 and 8 MB, four entries, with
      // default position min(3,2)=2, which is 4 MB. Above 2048 MB the range is 8 to 256 MB.
      long ram = SystemF.getFreeMem() / 1024/ 1024;      // Mb
      int[] dictSizes= {96, 160, 256, 320, 512, 640, 1024, 2048};

      int dictPos = 0;
      int maxDict = 1;
      while (dictPos < dictSizes.length && ram > dictSizes[dictPos])
      {
        maxDict *= 2;
        dictPos++;
      }
      dictRange.maxDictMB = maxDict;
      // The range spans at most 32 times (six doublings), and never goes below 1 MB.
      dictRange.minDictMB = Math.max(dictRange.maxDictMB/32, 1);
      dictPos = 0;
      // Counts the same doubling steps that setDictList turns into list entries, so dictPos equals
      // the list length.
      for (int CurDict = dictRange.minDictMB;CurDict <= dictRange.maxDictMB;CurDict *= 2)
      {
        dictPos++;
      }
      // The default is the third entry, or the last one when the list is shorter.
      dictRange.defaultDictPos = Math.min(dictPos - 1, 2);
      dictRange.defaultDictSizeMB = dictRange.minDictMB<<dictRange.defaultDictPos;
  }

  private void setDictList(View view)
  {
    DictRange dictRange=hostActivity.opt.dictRange;
    getDictRange(dictRange);

    ArrayList<String> values=new ArrayList<String>();
    for (int I=dictRange.minDictMB;I<=dictRange.maxDictMB;I*=2)
      values.add(String.format(StrF.st(R.string.arcopt_dictionary), I));

    ArrayAdapter<String> listAdapter=new ArrayAdapter<String>(hostActivity,
        android.R.layout.simple_spinner_item, values);
    listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    Spinner dictSpinner=(Spinner)view.findViewById(R.id.getarc_dictsizespinner);
    dictSpinner.setAdapter(listAdapter);
    dictSpinner.setSelection(dictRange.defaultDictPos);
  }

  // Dictionary sizes offered for the free memory, in MB.
  public static class DictRange
  {
    /**
     * defaultDictPos is a spinner index, and defaultDictSizeMB is minDictMB shifted left by that
     * index.
     */
    int minDictMB,maxDictMB,defaultDictPos,defaultDictSizeMB;
  }
}
