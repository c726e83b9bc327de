/*
 * Shows the miscellaneous archiving options: test after archiving, separate archives, BLAKE2
 * checksums, show time, and generated archive names with a mask. SetFromProfile copies the flags
 * from the host's shared options into the checkboxes and sets the mask field's enabled state, and
 * then applies the format-dependent BLAKE2 state. The click listener then keeps the mask field
 * enabled only while generated names are checked.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.gpt.winrar.R;

public class GetArcOptionsFragment extends Fragment
{
  GetArcNameActivity HostActivity;

  @Override
  public void onAttach(Activity hostActivity)
  {
    super.onAttach(hostActivity);
    HostActivity = (GetArcNameActivity) hostActivity;
  }

  @Override
  public void setMenuVisibility(boolean visible)
  {
    super.setMenuVisibility(visible);

    if (visible && HostActivity != null)
      HostActivity.setHelpTopic("arcopt_options.html");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    final View view=inflater.inflate(R.layout.fragment_getarcname_options, container, false);
    // The profile is applied before the click listener is set.
    SetFromProfile(view, HostActivity.opt);
    final CheckBox genArcName=(CheckBox)view.findViewById(R.id.getarc_genarcname);
    genArcName.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        EditText arcNameMask=(EditText)view.findViewById(R.id.getarc_arcnamemask);
        // Only user clicks reach this listener, which is why SetFromProfile sets the mask's
        // enabled state itself.
        arcNameMask.setEnabled(genArcName.isChecked());
      }
    });

    return view;
  }

  public static void SetControlState(View view, boolean isRar, boolean rar4)
  {
    View AV=view.findViewById(R.id.getarc_blake2);
    if (AV != null) // BLAKE2 is enabled only for RAR format, but not for RAR4.
      AV.setEnabled(isRar && !rar4);
  }

  public static void SetFromProfile(View view, GetArcNameActivity.ArchivingOptions profile)
  {
    CheckBox testArchived=(CheckBox)view.findViewById(R.id.getarc_testarchived);
    testArchived.setChecked(profile.testArchived);

    CheckBox separateArc=(CheckBox)view.findViewById(R.id.getarc_separatearc);
    separateArc.setChecked(profile.separateArc);

    CheckBox blake2=(CheckBox)view.findViewById(R.id.getarc_blake2);
    blake2.setChecked(profile.blake2);

    CheckBox showTime=(CheckBox)view.findViewById(R.id.getarc_showtime);
    showTime.setChecked(profile.showTime);

    CheckBox genArcName=(CheckBox)view.findViewById(R.id.getarc_genarcname);
    genArcName.setChecked(profile.genArcName);

    EditText arcNameMask=(EditText)view.findViewById(R.id.getarc_arcnamemask);
    arcNameMask.setText(profile.arcNameMask);
    arcNameMask.setEnabled(profile.genArcName);

    // arcFormat 0 means a RAR archive, and rar4 then tells whether it is RAR4.
    SetControlState(view, profile.arcFormat==0, profile.rar4);
  }
}
