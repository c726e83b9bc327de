package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.gpt.winrar.R;
import com.ralnevex.rar.Def.UIPASSWORD_TYPE;

import java.util.Arrays;

public class GetPassword extends AppCompatActivity {
    private static final String KEY_REMEMBER_MINUTES="PswRememberMinutes";
    private static final String KEY_SHOW_PASSWORD="ShowPassword";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SystemF.setTheme(this,2);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_password);

        Intent in=getIntent();
        String TitleText=StrF.st(R.string.get_password_hint)+ "\r\n\r\n";
        int ipt=in.getIntExtra("pswtype", UIPASSWORD_TYPE.UIPASSWORD_FILE.ordinal());
        UIPASSWORD_TYPE PswType=UIPASSWORD_TYPE.values()[ipt];
        String FileName=in.getStringExtra("fname");
        TextView txInfo=(TextView)findViewById(R.id.getpsw_info);
        switch(PswType)
        {
            case UIPASSWORD_FILE:
                String ArcName=in.getStringExtra("arcname");
                if (ArcName!=null)
                {
                    TitleText+=PathF.pointToName(ArcName);
                    if (!FileName.isEmpty())
                        TitleText+=": ";
                }
                if (!FileName.isEmpty())
                {
                    String FileTitle=String.format(StrF.st(R.string.file_string),FileName);
                    TitleText+=FileTitle;
                }
                break;
            case UIPASSWORD_ARCHIVE:
                String ArcTitle=String.format(StrF.st(R.string.archive_string), PathF.pointToName(FileName));
                TitleText+=ArcTitle;
                break;
            case UIPASSWORD_GLOBAL:
                txInfo.setVisibility(View.GONE);
                break;
        }
        txInfo.setText(TitleText);
        EditText PswEdit=(EditText)findViewById(R.id.getpsw_edit);
        PswEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        int ArcFmt=in.getIntExtra("arcfmt",0);
        int CmdOpType=in.getIntExtra("cmdoptype", 2);
        if (CmdOpType==2 || ArcFmt==1)
            ((CheckBox)findViewById(R.id.getpsw_encnames)).setVisibility(View.GONE);
        SharedPreferences shp=SystemF.getSharedPref();
        if (shp.getBoolean(KEY_SHOW_PASSWORD,false))
        {
            PswEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD |
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            ((CheckBox)findViewById(R.id.getpsw_showpsw)).setChecked(true);
        }
        EditText RememberMinutesEdit=(EditText)findViewById(R.id.getpsw_minutes);
        if (CmdOpType==2)
        {
            int MinTimeout=shp.getInt(KEY_REMEMBER_MINUTES,5);
            RememberMinutesEdit.setText(String.valueOf(MinTimeout));
        }
        else
        {
            RememberMinutesEdit.setVisibility(View.GONE);
            findViewById(R.id.getpsw_remember).setVisibility(View.GONE);
            findViewById(R.id.getpsw_minutes_text).setVisibility(View.GONE);
        }
    }

    public void btnshowpsw_clicked(View v)
    {
        CheckBox ShowPsw=(CheckBox)findViewById(R.id.getpsw_showpsw);
        EditText PswEdit=(EditText)findViewById(R.id.getpsw_edit);
        // Save current selection in a variable.
        int NowPos=PswEdit.getSelectionStart();
        boolean State=ShowPsw.isChecked();
        if (State)
            PswEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD |
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        else
            PswEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Restore saved selection.
        PswEdit.setSelection(NowPos);
        SharedPreferences shp=SystemF.getSharedPref();
        SharedPreferences.Editor ed=shp.edit();
        ed.putBoolean(KEY_SHOW_PASSWORD,State);
        ed.apply();
    }

    public void btnok_clicked(View v)
    {
        Intent intent=new Intent();
        EditText PswEdit=(EditText)findViewById(R.id.getpsw_edit);
        int NewLen=PswEdit.length();
        char[] psw=new char[NewLen];
        PswEdit.getText().getChars(0, NewLen, psw, 0);
        intent.putExtra("respsw",psw);
        boolean bEncNames=((CheckBox)findViewById(R.id.getpsw_encnames)).isChecked();
        String ResStr="Y";
        if (bEncNames)
            ResStr+="H";
        intent.putExtra("resstr",ResStr);

        EditText RememberMinutesEdit=(EditText)findViewById(R.id.getpsw_minutes);
        String MinStr=RememberMinutesEdit.getText().toString();
        int NewRem=0;
        try
        {
            NewRem=Integer.valueOf(MinStr);
        }
        catch (NumberFormatException e)
        {
        }

        if (NewRem>0)
        {
            SharedPreferences shp=SystemF.getSharedPref();
            SharedPreferences.Editor ed=shp.edit();
            ed.putInt(KEY_REMEMBER_MINUTES,NewRem);
            ed.apply();
        }
        else
            NewRem=0;
        boolean Remember=((CheckBox)findViewById(R.id.getpsw_remember)).isChecked();
        if (Remember && NewLen>0)
            intent.putExtra("resrempsw", NewRem);
        setResult(Activity.RESULT_OK, intent);
        finish();
        // Wipe the local copy of the password.
        Arrays.fill(psw,'\u0000');
    }

    public void btnhelp_clicked(View v)
    {
        Intent in=new Intent(this, Help.class);
        in.putExtra("helptopic","get_password.html");
        startActivity(in);
    }

    public void btncancel_clicked(View v)
    {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
