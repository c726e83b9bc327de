/*
 * Asks what to do with a file that already exists. It shows the existing file's size and
 * modification time read from disk next to the incoming size and time passed as extras, and
 * returns one of the code constants in "resstr"; rename results carry the new name after "R". The
 * "fnoren" extra disables both rename options.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gpt.winrar.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class AskReplace extends AppCompatActivity
{
  /**
   * Result codes; the two-letter ones prefixed "A" apply the choice to all remaining files.
   */
  public final static String REPLACE="Y";
  public final static String SKIP="N";
  public final static String REPLACE_ALL="AY";
  public final static String SKIP_ALL="AN";
  public final static String RENAME="R";
  public final static String RENAME_AUTO="AR";
  public final static String CANCEL="C";

  @Override 
  protected void onCreate(Bundle savedInstanceState) 
  {
    SystemF.setTheme(this, 2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ask_replace);

    Intent intent=getIntent();

    String fname=intent.getStringExtra("fname");
    boolean fnoren=intent.getBooleanExtra("fnoren",false);

    if (fnoren)
    {
      ((TextView)findViewById(R.id.askreplace_rename)).setEnabled(false);
      ((TextView)findViewById(R.id.askreplace_renameauto)).setEnabled(false);
    }

    ((TextView)findViewById(R.id.askreplace_filename1)).append(fname);
    ((EditText)findViewById(R.id.askreplace_filename2)).append(fname);

    String str="";
    File ftest=new File(fname);
    // If the file is not on disk, the first info line stays empty.
    if (ftest.exists())
    {
      str+=String.valueOf(ftest.length())+" "+StrF.st(R.string.bytes);

      Date dod=new Date(ftest.lastModified());
      DateFormat dformat=DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
      str+=", "+StrF.st(R.string.modified_on)+" "+dformat.format(dod);
    }
    ((TextView)findViewById(R.id.askreplace_info1)).setText(str);

    str="";
    long neededbytes=intent.getLongExtra("fsize",0);
    // Sizes at or above Long.MAX_VALUE/8 are taken as unknown and left out, so a following time
    // part then starts with ", ".
    if (neededbytes<Long.MAX_VALUE/8)
      str+=String.valueOf(neededbytes)+" "+StrF.st(R.string.bytes);

    long neededtime=intent.getLongExtra("fmtime",0);
    if (neededtime!=0)
    {
      // "fmtime" is in seconds and Date takes milliseconds, hence the factor 1000; 0 means no time
      // was given.
      Date dod=new Date(neededtime*1000);
      DateFormat dformat=DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
      str+=", "+StrF.st(R.string.modified_on)+" "+dformat.format(dod);
    }

    ((TextView)findViewById(R.id.askreplace_info2)).setText(str);
  }

  private void done(String strres) 
  {
    Intent si=new Intent();
    si.putExtra("resstr",strres);
    setResult(RESULT_OK,si);
    finish();
  }

  public void btnskip_clicked(View v) 
  {
    done(SKIP);
  }

  public void btnreplace_clicked(View v) 
  {
    EditText et=(EditText)findViewById(R.id.askreplace_filename2);
    String name=et.getText().toString();
    String str=getIntent().getStringExtra("fname");
    // Replacing with an edited name is treated as a rename to that name.
    if (name.equals(str))
      done(REPLACE);
    else
      done(RENAME+name);
  }

  public void btnskipall_clicked(View v)
  {
    done(SKIP_ALL);
  }

  public void btnreplaceall_clicked(View v) 
  {
    done(REPLACE_ALL);
  }

  public void btnrename_clicked(View v) 
  {
    EditText et=(EditText)findViewById(R.id.askreplace_filename2);
    String name=et.getText().toString();
    String str=getIntent().getStringExtra("fname");
    // Renaming to the same name is refused with a toast and the dialog stays open.
    if (name.equals(str))
      Toast.makeText(this,R.string.rename_enter_name,Toast.LENGTH_SHORT).show();
    else
      done(RENAME+name);
  }

  public void btnrenameauto_clicked(View v)
  {
    done(RENAME_AUTO);
  }


  public void btncancel_clicked(View v) 
  {
    done(CANCEL);
  }

  public void btnhelp_clicked(View v) 
  {
    Intent intenthelp=new Intent(this,Help.class);
    // Opens the help screen at the replace-dialog topic without closing this dialog.
    intenthelp.putExtra("helptopic","ask_replace.html");
    startActivity(intenthelp);
  }
}
