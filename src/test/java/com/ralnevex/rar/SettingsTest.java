/*
 * Checks that Settings choices, About, Help and the start-up config reach the screens and stored
 * preferences that use them. The tests drive real activities under Robolectric and use Flow to
 * start each activity that is requested for a result and to return its result. The theme test
 * relies on MainActivity applying the result after Settings closes. The config test points Java's
 * HTTP proxy at a local server, so the app's request reaches a test-controlled answer. It then
 * checks the preferences the app stores from that answer.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.gpt.winrar.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;

// Settings, About, Help and the start-up config.
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
  /**
   * Gives each test its own empty folder, which is deleted afterwards, so listings never see files
   * from another test.
   */
  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();

  @Test
  public void themeAndSortFromSettingsReachMainList() throws Exception
  {
    FileListTest.write(tmp.getRoot(),"small.txt",1);
    FileListTest.write(tmp.getRoot(),"big.txt",100);
    // Makes MainActivity open the temp folder; commit() writes the change before the activity is
    // built.
    SystemF.getSharedPref().edit().putString("prefs_start_folder",tmp.getRoot().getAbsolutePath()).commit();
    ActivityController<MainActivity> ctl=Robolectric.buildActivity(MainActivity.class,new Intent(Intent.ACTION_MAIN)).setup();
    // With nothing chosen yet, the dark theme is the default.
    assertEquals(R.style.DarkThemeNoActionBar,(int)shadowOf(ctl.get()).callGetThemeResId());
    shadowOf(ctl.get()).clickMenuItem(R.id.maincmd_settings);
    // Settings is started for a result, so Flow.next builds it from the intent MainActivity
    // queued.
    SettingsActivity settings=(SettingsActivity)Flow.next(ctl.get());
    PreferenceFragment frag=(PreferenceFragment)settings.getFragmentManager().findFragmentById(R.id.settings_content_frame);
    ((ListPreference)frag.findPreference("prefs_theme")).setValue("Light");
    ((ListPreference)frag.findPreference("prefs_sort")).setValue("Size");
    // Flow.finish waits for isFinishing(), so the activity must be finished before the call, or it
    // times out after 20 seconds.
    settings.finish();
    Flow.finish(settings,ctl.get());
    MainActivity main=ctl.get();
    assertEquals(R.style.LightThemeNoActionBar,(int)shadowOf(main).callGetThemeResId());
    // The parent row ".." stays first whatever the sort order.
    assertEquals(List.of("..","big.txt","small.txt"),FileListTest.rows(main,R.id.mainlist_list));
  }

  @Test
  public void aboutShowsVersionAndYears()
  {
    MainActivity main=FileListTest.start(tmp.getRoot());
    shadowOf(main).clickMenuItem(R.id.maincmd_settings);
    SettingsActivity settings=(SettingsActivity)Flow.next(main);
    shadowOf(settings).clickMenuItem(R.id.cmd_about);
    // About is started with a plain startActivity, not for a result, so it is taken from
    // getNextStartedActivity rather than through Flow.
    AboutRAR about=Robolectric.buildActivity(AboutRAR.class,shadowOf(settings).getNextStartedActivity()).setup().get();
    assertEquals("1.0",((TextView)about.findViewById(R.id.about_rar_version)).getText().toString());
    // The end year comes from the native library, so the test reads it the same way instead of
    // fixing a number.
    assertEquals("Copyright 2014 - "+RarJni.libGetBuildYear(),((TextView)about.findViewById(R.id.about_rar_copyright)).getText().toString());
  }

  @Test
  public void helpButtonOpensPageWithText() throws Exception
  {
    // The extract options screen is given a destpath extra, here "/x".
    GetExtrOptActivity opt=Robolectric.buildActivity(GetExtrOptActivity.class,new Intent().putExtra("destpath","/x")).setup().get();
    opt.findViewById(R.id.btnhelp).performClick();
    Help help=Robolectric.buildActivity(Help.class,shadowOf(opt).getNextStartedActivity()).setup().get();
    // The WebView is read as the first child of the content view.
    String url=shadowOf((android.webkit.WebView)((android.view.ViewGroup)help.findViewById(android.R.id.content))
        .getChildAt(0)).getLastLoadedUrl();
    // The URL shows that the page is loaded from the app's assets.
    assertEquals("file:///android_asset/help/extract_options.html",url);
    try (InputStream in=help.getAssets().open("help/extract_options.html"))
    {
      assertTrue(new String(in.readAllBytes()).contains("destination folder"));
    }
  }

  @Test
  public void startupConfigStoredFromAnswerOrTrueOnFailure() throws Exception
  {
    // Port 0 makes the system pick a free port.
    HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
    // A one-element array lets the handler see the answer that the second run swaps in.
    final String[] answer={"{\"data\":{\"allow_ui\":false,\"is_vn\":true}}"};
    server.createContext("/",ex -> {
      byte[] body=answer[0].getBytes();
      // An empty answer gives HTTP 500, and a length of -1 tells HttpServer there is no body.
      ex.sendResponseHeaders(answer[0].isEmpty() ? 500 : 200,body.length==0 ? -1 : body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    // Sending requests through the local server as a proxy means the app's own URL is kept, while
    // the answer comes from this handler.
    String port=System.getProperty("http.proxyPort");
    System.setProperty("http.proxyHost","127.0.0.1");
    System.setProperty("http.proxyPort",String.valueOf(server.getAddress().getPort()));
    try
    {
      App.ctx().onCreate();
      // The default is true, so this returns only once the app has stored the false from the
      // answer.
      Flow.waitFor(() -> !SystemF.getSharedPref().getBoolean("allow_ui",true));
      assertTrue(SystemF.getSharedPref().getBoolean("is_vn",false));
      answer[0]="";
      App.ctx().onCreate();
      // After the 500 the app stores true; the default here is false, so only that stored value
      // ends the wait.
      Flow.waitFor(() -> SystemF.getSharedPref().getBoolean("allow_ui",false));
    }
    finally
    {
      System.setProperty("http.proxyPort",port);
      server.stop(0);
    }
  }
}
