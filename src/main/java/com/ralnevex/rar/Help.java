package com.ralnevex.rar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Shows the help page named by the "helptopic" extra from the app's assets folder "help".
 */
public class Help extends AppCompatActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,0);
    super.onCreate(savedInstanceState);
    WebView page=new WebView(this);
    setContentView(page);
    page.loadUrl("file:///android_asset/help/"+getIntent().getStringExtra("helptopic"));
  }
}
