package com.ralnevex.rar;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.gpt.winrar.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AboutRAR extends AppCompatActivity
{
  int clickCount;

  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    SystemF.setTheme(this, 3);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about_rar);

    TextView tvVer=(TextView)findViewById(R.id.about_rar_version);

    // If the package lookup fails, this empty default survives, so the replaces below run on ""
    // and the version view stays blank.
    String pkgVer="";
    try
    {
      pkgVer=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException e) { }

    pkgVer=pkgVer.replace("beta",StrF.st(R.string.about_beta));
    // The marker is surrounded by spaces so the localized word stands apart from the numbers on
    // either side.
    pkgVer=pkgVer.replace(".build"," "+StrF.st(R.string.about_build)+" ");
    tvVer.setText( pkgVer );

    TextView tvCopy=(TextView)findViewById(R.id.about_rar_copyright);

    int buildYear=RarJni.libGetBuildYear();
    int firstYear=2014;

    // The string holds %1$d and %2$d specifiers for the first and build years.
    String str=StrF.st(R.string.about_rar_copyright);
    // Drop the "- <build year>" part when both years are the same.
    if (firstYear==buildYear)
    {
      // Matches optional whitespace, a dash and the second-year specifier, e.g. " - %2$d", so a
      // single year remains; String.format then ignores the unused buildYear argument.
      Pattern pat=Pattern.compile("\\s*-\\s*\\%2\\$d");
      Matcher mat=pat.matcher(str);
      str=mat.replaceFirst("");
    }

    tvCopy.setText( String.format(str,firstYear,buildYear) );

    TextView tvTrans=(TextView)findViewById(R.id.about_translator);
    String strTrans=StrF.st(R.string.about_translator);
    // Still containing the template marker "your_name" means no translator was entered.
    if (strTrans.contains("your_name") || strTrans.isEmpty())
      tvTrans.setVisibility(View.GONE);
    else
      tvTrans.setText( strTrans );

    findViewById(R.id.about_logo).setOnClickListener( new View.OnClickListener() { 
      @Override
      public void onClick(View v)
      {
        Animation anim=AnimationUtils.loadAnimation(AboutRAR.this,R.anim.about_logo);
        // clickCount starts at 0, so the post-increment values 2, 5, 8… (taps 3, 6, 9…) swap the
        // logo for the root content view.
        if ((clickCount++%3)==2)
          v=findViewById(android.R.id.content);
        v.startAnimation(anim);
      } }); 
  }
  
  public void btnok_clicked(View v) 
  {
    Intent intentData = new Intent();
    setResult(RESULT_OK,intentData);
    finish();
  }
}
