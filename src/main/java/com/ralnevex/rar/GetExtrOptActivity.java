/*
 * Fills the form from the intent's "destpath" and the saved preferences, and lets Browse replace
 * the destination through a child activity with request code 3. OK writes every option back to the
 * same keys that readSavedSettings reads, so the next opening starts from the last choice. It then
 * returns the same values as result extras. Cancel returns only RESULT_CANCELED.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.gpt.winrar.R;

/**
 * Extraction options: destination folder (with Browse and the folder history "ExtrPathHistory"),
 * overwrite mode as a char code ('?' ask, 'Y' overwrite, 'N' skip), keep broken files, no paths,
 * archives to subfolders and display extracted files. The options are saved for the next time.
 */
public class GetExtrOptActivity extends AppCompatActivity
{
  /**
   * Parallel tables: the radio button at index i stands for the mode character at index i of
   * OVR_MODES, so both must keep the same order.
   */
  private static final int[] OVR_IDS={R.id.extropt_ovr_ask,R.id.extropt_ovr_replace,R.id.extropt_ovr_skip};
  private static final String OVR_MODES="?YN";

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Called before super.onCreate and setContentView, so whatever it applies is in place when the
    // layout is inflated.
    SystemF.setTheme(this,2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_get_extr_opt);
    AutoCompleteTextView dest=(AutoCompleteTextView)findViewById(R.id.extropt_destpath);
    // On recreation the text view restores its own saved text, so the intent's path is set only on
    // first creation and does not overwrite the user's edits.
    if (savedInstanceState==null)
      dest.setText(getIntent().getStringExtra("destpath"));
    dest.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,
        SystemF.prefStringsRead(SystemF.getSharedPref(),"ExtrPathHistory")));
    RarJni.LibCmdData saved=new RarJni.LibCmdData();
    readSavedSettings(saved);
    // overwriteMode is an int char code, so indexOf(int) finds its position: 'N' gives 2 and
    // selects the skip button. An unknown code gives -1 and falls back to index 0, ask.
    int mode=OVR_MODES.indexOf(saved.overwriteMode);
    ((RadioGroup)findViewById(R.id.extropt_overwrite)).check(OVR_IDS[mode<0 ? 0:mode]);
    check(R.id.extropt_keepbroken,saved.keepBroken);
    check(R.id.extropt_nopath,saved.noPath);
    check(R.id.extropt_arctosubf,saved.arcToSubfolders);
    check(R.id.extropt_dispextr,saved.displayExtracted);
  }

  private void check(int id,boolean checked)
  {
    ((CheckBox)findViewById(id)).setChecked(checked);
  }

  private boolean checked(int id)
  {
    return ((CheckBox)findViewById(id)).isChecked();
  }

  // Loads the options saved by the last extraction into data.
  public static void readSavedSettings(RarJni.LibCmdData data)
  {
    SharedPreferences sp=SystemF.getSharedPref();
    // The default '?' is stored as its int char code, matching LibCmdData.overwriteMode.
    data.overwriteMode=sp.getInt("ExtrOvrMode",'?');
    data.keepBroken=sp.getBoolean("ExtrKeepBroken",false);
    data.noPath=sp.getBoolean("ExtrNoPath",false);
    // Unlike the other two flags, these two default to true when nothing was saved yet.
    data.arcToSubfolders=sp.getBoolean("ExtrArcToSubf",true);
    data.displayExtracted=sp.getBoolean("ExtrDispExtr",true);
  }

  public void btnok_clicked(View v)
  {
    String dest=((AutoCompleteTextView)findViewById(R.id.extropt_destpath)).getText().toString();
    int checkedId=((RadioGroup)findViewById(R.id.extropt_overwrite)).getCheckedRadioButtonId();
    // Maps the checked button back to its character. Any other id, including -1 when nothing is
    // checked, gives '?'. For example, the skip button gives index 2 and so 'N'.
    int mode=OVR_MODES.charAt(checkedId==OVR_IDS[1] ? 1 : checkedId==OVR_IDS[2] ? 2 : 0);
    SharedPreferences sp=SystemF.getSharedPref();
    sp.edit().putInt("ExtrOvrMode",mode)
        .putBoolean("ExtrKeepBroken",checked(R.id.extropt_keepbroken))
        .putBoolean("ExtrNoPath",checked(R.id.extropt_nopath))
        .putBoolean("ExtrArcToSubf",checked(R.id.extropt_arctosubf))
        .putBoolean("ExtrDispExtr",checked(R.id.extropt_dispextr)).apply();
    // The folder goes to the history only when the preference is on or was never set.
    if (sp.getBoolean("prefs_extr_folder_history",true))
      SystemF.prefStringsAppend("ExtrPathHistory",dest,16);

    Intent result=new Intent();
    result.putExtra("destpath",dest);
    // The mode is sent as the same int char code that was saved, for example 'Y' for replace.
    result.putExtra("ovrmode",mode);
    result.putExtra("keepbrk",checked(R.id.extropt_keepbroken));
    result.putExtra("nopath",checked(R.id.extropt_nopath));
    result.putExtra("arctosubf",checked(R.id.extropt_arctosubf));
    result.putExtra("dispextr",checked(R.id.extropt_dispextr));
    setResult(RESULT_OK,result);
    finish();
  }

  public void btncancel_clicked(View v)
  {
    setResult(RESULT_CANCELED);
    finish();
  }

  public void btnbrowse_clicked(View v)
  {
    // Browses folders only, starting from the parent of the typed path: "/sdcard/out" starts at
    // "/sdcard", and a name without '/' gives "".
    Intent intent=new Intent(this,Browse.class);
    intent.putExtra("browseflonly",true);
    intent.putExtra("browsetitle",R.string.browse_for_folder);
    String dest=((AutoCompleteTextView)findViewById(R.id.extropt_destpath)).getText().toString();
    intent.putExtra("browsesrc",PathF.removeNameFromPath(dest));
    startActivityForResult(intent,3);
  }

  public void btnhelp_clicked(View v)
  {
    Intent intent=new Intent(this,Help.class);
    intent.putExtra("helptopic","extract_options.html");
    startActivity(intent);
  }

  @Override
  protected void onActivityResult(int requestCode,int resultCode,Intent data)
  {
    super.onActivityResult(requestCode,resultCode,data);
    // Ignores other request codes and cancelled browsing. The trailing slash is dropped, but a
    // lone "/" stays as it is.
    if (requestCode==3 && resultCode==RESULT_OK)
      ((AutoCompleteTextView)findViewById(R.id.extropt_destpath)).setText(
          PathF.removeEndSlash(data.getStringExtra("browseres")));
  }
}
