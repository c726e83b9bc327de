/*
 * Dialog for the name and size of a volume to create, prefilled from the "arcname" and "volsize"
 * extras, with the size controls filled through VolumeSize. It returns a "resstr" extra: "C" on
 * cancel, or "A" (create all) or "Y" (create this one), then the size, "|" and the name. The
 * browse button opens Browse limited to folders, and on return the chosen folder replaces the
 * folder part of the name.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.gpt.winrar.R;

public class AskCreateVolume extends AppCompatActivity
{
  @Override 
  protected void onCreate(Bundle savedInstanceState) 
  {
    SystemF.setTheme(this, 2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ask_create_volume);

    Intent intent=getIntent();

    String arcname=intent.getStringExtra("arcname");
    ((EditText)findViewById(R.id.askcreatevol_name)).append(arcname);

    AutoCompleteTextView actv=(AutoCompleteTextView)findViewById(R.id.askcreatevol_volsize);
    Spinner spinsize=(Spinner)findViewById(R.id.askcreatevol_volsizeitem);

    VolumeSize.fillVolSizeList(this,actv,spinsize);
    VolumeSize.fillVolItemList(this,spinsize);

    // A missing "volsize" extra passes 0.
    VolumeSize.setVolSizeValue(actv,spinsize,intent.getLongExtra("volsize",0));
  }

  private void done(String strres) 
  {
    Intent si=new Intent();
    si.putExtra("resstr",strres);
    // RESULT_OK is set even on cancel; the caller tells outcomes apart by the leading letter of
    // resstr.
    setResult(RESULT_OK,si);
    finish();
  }

  public void btncancel_clicked(View v) 
  {
    done("C");
  }

  private void btnsuccess_clicked(boolean shall_create_all)
  {
    EditText et=(EditText)findViewById(R.id.askcreatevol_name);
    String name=et.getText().toString();

    AutoCompleteTextView actv=(AutoCompleteTextView)findViewById(R.id.askcreatevol_volsize);
    Spinner spinsize=(Spinner)findViewById(R.id.askcreatevol_volsizeitem);

    long volsize=VolumeSize.getVolSize(actv,spinsize);

    // E.g. create-all with size 1048576 and name "/sdcard/a.rar" gives "A1048576|/sdcard/a.rar".
    String strres=(shall_create_all ? "A":"Y")+String.valueOf(volsize)+"|"+name;

    done(strres);
  }

  public void btncreate_clicked(View v) 
  {
    btnsuccess_clicked(false);
  }

  public void btncreateall_clicked(View v) 
  {
    btnsuccess_clicked(true);
  }

  public void btnbrowse_clicked(View v) 
  {
    Intent intb=new Intent(this,Browse.class);
    intb.putExtra("browseflonly",true);
    intb.putExtra("browsetitle",R.string.browse_for_folder);
    EditText et=(EditText)findViewById(R.id.askcreatevol_name);
    String browsesrc=PathF.removeNameFromPath(et.getText().toString());
    intb.putExtra("browsesrc",browsesrc);
    // Request code 3 is the one matched in onActivityResult.
    startActivityForResult(intb,3);
  }

  @Override 
  public void onActivityResult(int requestCode,int resultCode,Intent intentData) 
  {
    super.onActivityResult(requestCode, resultCode, intentData);

    switch (requestCode)
    {
      case 3:
        if (RESULT_OK==resultCode)
        {
          String filename=intentData.getStringExtra("browseres");
          filename=PathF.addEndSlash(filename);

          EditText et=(EditText)findViewById(R.id.askcreatevol_name);
          String name=et.getText().toString();
          // The edited text is passed through PathF.pointToName and appended after the chosen
          // folder, so the folder changes while the rest of the name is kept.
          name=PathF.pointToName(name);

          et.setText(PathF.addEndSlash(filename)+name);
          // The cursor goes to the end so further typing continues the name.
          et.setSelection(et.getText().length());
        }
      break;
    }
  }
}
