/*
 * Prompts for the next volume's file name, prefilled from "arcname", and returns "resstr" as "C"
 * on cancel or "Y" followed by the edited name. Browse opens the file picker in the current folder
 * with a filter built from the current extension, and the picked path replaces the field.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.gpt.winrar.R;

public class AskNextVolume extends AppCompatActivity
{
  @Override 
  protected void onCreate(Bundle savedInstanceState) 
  {
    SystemF.setTheme(this, 2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ask_next_volume);

    Intent intent=getIntent();
    String arcname=intent.getStringExtra("arcname");
    ((EditText)findViewById(R.id.asknextvol_name)).append(arcname);
  }


  private void done(String strres) 
  {
    Intent si=new Intent();
    si.putExtra("resstr",strres);
    setResult(RESULT_OK,si);
    // RESULT_OK is set even on cancel; the leading letter carries the choice.
    finish();
  }

  public void btncancel_clicked(View v) 
  {
    done("C");
  }

  public void btnok_clicked(View v) 
  {
    EditText et=(EditText)findViewById(R.id.asknextvol_name);
    String name=et.getText().toString();
    // The name is not checked, so an empty field returns just "Y".
    done("Y"+name);
  }

  public void btnbrowse_clicked(View v) 
  {
    Intent intb=new Intent(this,Browse.class);
    intb.putExtra("browseflonly",false);
    intb.putExtra("browsetitle",R.string.browse_for_archive);
    EditText et=(EditText)findViewById(R.id.asknextvol_name);
    String filename=et.getText().toString();
    String browsesrc=PathF.removeNameFromPath(filename);
    // With no folder part in the field, browsing starts at the filesystem root.
    if (browsesrc.isEmpty())
      browsesrc="/";
    intb.putExtra("browsesrc",browsesrc);
    // The filter is the current name's extension with a leading dot, so only matching files are
    // offered.
    intb.putExtra("browseflt",new String[]{"."+PathF.getExt(filename)});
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
          EditText et=(EditText)findViewById(R.id.asknextvol_name);
          et.setText(filename);
          et.setSelection(et.getText().length());
        }
      break;
    }
  }
}
