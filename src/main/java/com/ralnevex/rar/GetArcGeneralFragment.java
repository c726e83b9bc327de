/*
 * Drives the general archiving page, which holds the archive name, the RAR/RAR4/ZIP format choice,
 * delete-after-archiving, solid, folder browsing and password setup. onCreateView proposes a name
 * from the caller's selected names, applies the shared options in hostActivity.opt, and then wires
 * the listeners. A format change writes arcFormat and rar4 back to the shared options, refreshes
 * the host's control state and rewrites the name's extension. In the other direction, typing a
 * .rar or .zip extension switches the format. The browse and password screens report back through
 * onActivityResult with request codes 3 and 10.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.gpt.winrar.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class GetArcGeneralFragment extends Fragment
{
  GetArcNameActivity hostActivity;
  /**
   * This is the destination folder from the caller; it feeds name autocompletion and is the browse
   * start folder when the name has no path.
   */
  String listDir;

  @Override
  public void onAttach(Activity hostActivity)
  {
    super.onAttach(hostActivity);
    this.hostActivity = (GetArcNameActivity) hostActivity;
  }

  @Override
  public void setMenuVisibility(boolean visible)
  {
    super.setMenuVisibility(visible);

    if (visible && hostActivity != null)
      hostActivity.setHelpTopic("arcopt_general.html");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    final View view = inflater.inflate(R.layout.fragment_getarcname_general, container, false);
    Intent callerIntent = hostActivity.getIntent();
    final String selectedNames[] = callerIntent.getStringArrayExtra("selnames");
    // savedInstanceState is null only on a fresh start, so the external card notice is shown once
    // and not again when the page is recreated.
    boolean firstStart = savedInstanceState == null;

    setProposedArcName(view, selectedNames, firstStart);
    // The profile is applied before the format listener exists, so rg.check here does not write
    // back to the options or call setControlState.
    setFromProfile(view, hostActivity.opt);
    RadioGroup rg = (RadioGroup) view.findViewById(R.id.getarc_format_group);
    rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
      {
        // RAR and RAR4 both map to arcFormat 0, and only the rar4 flag tells them apart.
        boolean rar = checkedId == R.id.getarc_format_rar || checkedId == R.id.getarc_format_rar4;
        hostActivity.opt.arcFormat = rar ? 0 : 1;
        hostActivity.opt.rar4 = checkedId == R.id.getarc_format_rar4;
        hostActivity.setControlState();
        // The extension rewrite fires the text watcher, but the new extension already matches the
        // checked format, so the watcher does not switch formats again.
        setArcExt(view);
      }
    });

    Button btn = (Button) view.findViewById(R.id.btnbrowse);
    btn.setOnClickListener(new android.view.View.OnClickListener()
    {
      @Override
      public void onClick(android.view.View v)
      {
        btnbrowse_clicked(v);
      }
    });

    btn = (Button) view.findViewById(R.id.getarc_setpsw);
    btn.setOnClickListener(new android.view.View.OnClickListener()
            {
              @Override
              public void onClick(android.view.View v)
              {
                btnsetpsw_clicked(v);
              }
            });

    final EditText arcName=(EditText)view.findViewById(R.id.getarc_name);
    // This is captured after the proposed name and its extension are set, and btnarcname_clicked
    // uses it as the current-folder choice.
    final String unforcedArcName=arcName.getText().toString();


    btn=(Button)view.findViewById(R.id.getarc_arcnamebtn);
    btn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        btnarcname_clicked(view, unforcedArcName, selectedNames);
      }
    });


    arcName.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
      {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
      {

      }

      @Override
      public void afterTextChanged(Editable editable)
      {
        String newName=editable.toString();
        RadioGroup rg=(RadioGroup)view.findViewById(R.id.getarc_format_group);
        // The match is case-sensitive, and a .rar name always selects plain RAR, not RAR4.
        // rg.check runs the format listener, which calls setArcExt and re-enters this watcher, but
        // with the extension already matching.
        if (rg.getCheckedRadioButtonId()==R.id.getarc_format_zip)
        {
          // If the user changed .zip extension to .rar, switch to RAR format.
          // And vice versa.
          if (newName.endsWith(".rar"))
            rg.check(R.id.getarc_format_rar);
        }
        else
          if (newName.endsWith(".zip"))
            rg.check(R.id.getarc_format_zip);
      }
    });
    listDir=callerIntent.getStringExtra("destpath");
    setArcNameAutocomplete(view, listDir);
    setNameSelection(view);
    return view;
  }

  public static void setControlState(View view, boolean enable)
  {
    for (int id : new int[] {R.id.getarc_solid})
      view.findViewById(id).setEnabled(enable);
  }

  public static void setFromProfile(View view, GetArcNameActivity.ArchivingOptions profile)
  {
    RadioGroup rg=(RadioGroup)view.findViewById(R.id.getarc_format_group);
    // arcFormat 1 is ZIP; any other value gives RAR, or RAR4 when profile.rar4 is set.
    if (profile.arcFormat==1)
      rg.check(R.id.getarc_format_zip);
    else
      if (profile.rar4)
        rg.check(R.id.getarc_format_rar4);
      else
        rg.check(R.id.getarc_format_rar);

    CheckBox delFiles=(CheckBox)view.findViewById(R.id.getarc_delfiles);
    delFiles.setChecked(profile.delFiles);

    CheckBox solidArc=(CheckBox)view.findViewById(R.id.getarc_solid);
    solidArc.setChecked(profile.solid);

    setArcExt(view);
    setControlState(view, profile.arcFormat == 0);
  }

  static void setArcExt(View view)
  {
    String fmt;
    RadioButton rbFormatZip=(RadioButton)view.findViewById(R.id.getarc_format_zip);
    // Only the ZIP button is checked, so RAR and RAR4 both get the "rar" extension.
    if (rbFormatZip.isChecked())
      fmt="zip";
    else
      fmt="rar";

    EditText name=(EditText)view.findViewById(R.id.getarc_name);
    int selStart=name.getSelectionStart();
    int selEnd=name.getSelectionEnd();

    // setText() resets both selection points to 0, which results in "jumping
    // cursor" effect, so we need to restore them manually.
    String newName=PathF.setExt(name.getText().toString(), fmt);
    name.setText(newName);
    int newNameLength=newName.length();
    // The old selection points are clamped to the new length, in case the name got shorter; for
    // example, a cursor at 9 in a name that is now 8 characters long moves to 8.
    name.setSelection(Math.min(newNameLength, selStart), Math.min(newNameLength, selEnd));
  }

  private void setProposedArcName(View view, String[] selectedNames, boolean firstStart)
  {
    // With no selection the name field keeps its layout default.
    if (selectedNames.length==0)
      return;

    EditText name=(EditText)view.findViewById(R.id.getarc_name);
    String Proposed;
    String FirstName=selectedNames[0];
    // A single plain name proposes its own name; several names or a wildcard propose the name of
    // the first one's folder, falling back to "archive" when that is empty.
    if (selectedNames.length == 1 && !PathF.isWildcard(FirstName))
      Proposed=PathF.pointToName(FirstName);
    else
    {
      Proposed=PathF.pointToName(PathF.removeNameFromPath(FirstName));
      if (Proposed.isEmpty())
        Proposed="archive";
    }
    // When the source location is not writable, the name is prefixed with the path from
    // ExternalCard.getPath(true).
    if (!ExternalCard.isPathWritable(selectedNames[0]))
    {
      Proposed=PathF.addEndSlash(ExternalCard.getPath(true)) + Proposed;
      if (firstStart)
        ExternalCard.homeUsedInfo(getActivity());
    }
    name.setText(Proposed);
    setArcExt(view);
    // This puts the cursor at the end of the full name.
    name.setSelection(name.getText().length());
  }

  private void setArcNameAutocomplete(View view, String selectedDir)
  {
    ArrayList<String> proposedNames=new ArrayList<String>();
    // listFiles returns null when the path is not a readable directory, and then the list stays
    // empty.
    File[] files=new File(selectedDir).listFiles();
    if (files != null)
      for (File item : files)
        if (!item.isDirectory())
        {
          String fileName = item.getName();
          String fileNameLower = fileName.toLowerCase(Locale.US);
          if (fileNameLower.endsWith(".rar") || fileNameLower.endsWith(".zip"))
            proposedNames.add(fileName);
        }
    Collections.sort(proposedNames);
    AutoCompleteTextView view1=(AutoCompleteTextView)view.findViewById(R.id.getarc_name);
    ArrayAdapter adapter=new ArrayAdapter(hostActivity, android.R.layout.simple_dropdown_item_1line,
        proposedNames);
    view1.setAdapter(adapter);
  }

  void setNameSelection(View view)
  {
    final EditText name=(EditText)view.findViewById(R.id.getarc_name);
    // Select-all on focus is narrowed by the focus listener to the base name only.
    name.setSelectAllOnFocus(true);
    name.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View view, boolean gotFocus)
      {
        if (gotFocus)
          selectNameOnly(name);
      }
    });
  }

  static void selectNameOnly(EditText name)
  {
    String Text=name.getText().toString();
    int Dotpos=Text.lastIndexOf('.');
    // A name with no dot, or one whose only dot is the first character, keeps the select-all.
    // Otherwise the selection runs from PathF.getNamePos up to the last dot, which leaves the
    // folder and extension out.
    if (Dotpos>0)
    {
      int NamePos=PathF.getNamePos(Text);
      name.setSelection(NamePos, Dotpos);
    }
  }

  public void btnbrowse_clicked(View arg0)
  {
    Intent Intent=new Intent(hostActivity, Browse.class);
    Intent.putExtra("browseflonly", false);
    Intent.putExtra("browsetitle", R.string.browse_for_archive);
    String DirName=((EditText)getView().findViewById(R.id.getarc_name)).getText().toString();
    // The dialog opens in the folder part of the typed name, or in listDir when the name has no
    // folder.
    DirName=PathF.removeNameFromPath(DirName);
    if (DirName.isEmpty())
      DirName=listDir;
    Intent.putExtra("browsesrc", DirName);
    String[] filter=new String[] { ".rar", ".zip"};
    Intent.putExtra("browseflt", filter);
    // Request code 3 is handled in onActivityResult.
    startActivityForResult(Intent, 3);
  }

  public void btnsetpsw_clicked(View arg0)
  {
    Intent Intent=new Intent(hostActivity, GetPassword.class);
    Intent.putExtra("arcfmt", hostActivity.opt.arcFormat);
    Intent.putExtra("cmdoptype", 1);
    // The password type is passed as its enum ordinal.
    Intent.putExtra("pswtype", Def.UIPASSWORD_TYPE.UIPASSWORD_GLOBAL.ordinal());
    startActivityForResult(Intent, 10);
  }

  /**
   * This index of the last chosen location persists across clicks and starts at 0, so the first
   * click moves to the second entry.
   */
  private int arcNameType;
  private Toast arcNameTypeToast;

  public void btnarcname_clicked(View view, String origArcName, String selNames[])
  {
    String sdcard=Environment.getExternalStorageDirectory().getAbsolutePath();
    String proposed=PathF.addEndSlash(sdcard) + PathF.pointToName(origArcName);
    String alternateSdcard=ExternalCard.getPath(true);

    // LinkedHashMap keeps insertion order, so the indexes follow the current folder, then the
    // external card home, then internal storage root. If two paths are equal, the later label
    // replaces the earlier one and the map gets smaller.
    Map<String,String> names = new LinkedHashMap<String,String>();
    names.put(origArcName, StrF.st(R.string.arc_current_folder));
    if (alternateSdcard!=null)
    {
      alternateSdcard=PathF.addEndSlash(alternateSdcard) + PathF.pointToName(origArcName);
      names.put(alternateSdcard, StrF.st(R.string.arc_extsd_home));
    }
    names.put(proposed, StrF.st(R.string.arc_intsd_root));

    // The prefix increment happens before the modulo, so three entries cycle 1, 2, 0, 1 and two
    // entries cycle 1, 0, 1.
    arcNameType=++arcNameType%names.size();
    String toastText=new ArrayList<String>(names.values()).get(arcNameType);
    String arcName = new ArrayList<String>(names.keySet()).get(arcNameType);

    EditText arcNameEdit=(EditText)view.findViewById(R.id.getarc_name);
    arcNameEdit.setText("");
    arcNameEdit.append(arcName);
    // The previous toast is cancelled so that rapid clicks show only the newest label.
    if (arcNameTypeToast!=null)
      arcNameTypeToast.cancel();
    arcNameTypeToast=Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT);
    arcNameTypeToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    arcNameTypeToast.show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    View view=getView();
    switch (requestCode)
    {
      case 3:
        if (resultCode==Activity.RESULT_OK)
        {
          String res=data.getStringExtra("browseres");
          AutoCompleteTextView archiveName = (AutoCompleteTextView) view.findViewById(R.id.getarc_name);

          // A result ending in "/" is a folder, so the current file name part is kept and appended
          // to it.
          if (res.endsWith("/"))
          {
            String oldName=archiveName.getText().toString();
            res+=PathF.pointToName(oldName);
          }
          archiveName.setText(res);
          archiveName.setSelection(archiveName.getText().length());
        }
        break;
      case 10:
        if (resultCode==Activity.RESULT_OK)
        {
          // The password and its code are stored on the host activity for the archiving command.
          hostActivity.pswResult=data.getCharArrayExtra("respsw");
          hostActivity.pswCode=data.getStringExtra("resstr");
        }
        else
          hostActivity.pswCode=null;
        break;
    }
  }
}
