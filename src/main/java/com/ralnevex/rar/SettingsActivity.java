/*
 * Shows the app settings by placing a PreferenceFragment into the settings frame. The fragment
 * loads the preference XML and shows the current values as summaries. The two folder preferences
 * open Browse for a result, with request codes 34 and 35, and onActivityResult writes the chosen
 * path to shared preferences and to the summary. List preferences that have no valid entry are set
 * to a default, and the charset list is filled from CharToWide's locale names. The options menu
 * opens the about and help screens.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.gpt.winrar.R;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class SettingsActivity extends AppCompatActivity
{
  protected void onCreate(Bundle savedInstanceState)
  {
    // The theme is set before super.onCreate and setContentView so that it applies to the views
    // being inflated. Type 0 selects the default branch in SystemF.setTheme.
    SystemF.setTheme(this,0);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    getFragmentManager().beginTransaction().replace(R.id.settings_content_frame,
        new SettingsFragment()).commit();
  }

  public static String getInitExtrFolder()
  {
    // Returns a "rar" folder under the external storage path, joined by PathF.addEndSlash. It is
    // the default extraction folder in both places that read that preference.
    return PathF.addEndSlash(Environment.getExternalStorageDirectory().getAbsolutePath())+("rar");
  }

  public static class SettingsFragment extends PreferenceFragment
  {
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. A listener
     * held nowhere else could be garbage collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preferences);

      final SharedPreferences sp=SystemF.getSharedPref();

      // When the preference was never set, the external storage root is used. The click handler
      // uses the same default, so Browse opens where the summary points.
      String startDir=sp.getString("prefs_start_folder",
          Environment.getExternalStorageDirectory().getAbsolutePath());

      Preference startFolder=findPreference("prefs_start_folder");
      startFolder.setSummary(startDir);
      startFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        public boolean onPreferenceClick(Preference p)
        {
          Intent i=new Intent(getActivity(),Browse.class);
          i.putExtra("browseflonly",true);
          // Passes the string resource id, not the text.
          i.putExtra("browsetitle",R.string.browse_for_folder);
          i.putExtra("browsesrc",sp.getString("prefs_start_folder",
              Environment.getExternalStorageDirectory().getAbsolutePath()));
          // Starting the activity from the fragment sends the result to the fragment's
          // onActivityResult, where case 34 handles it.
          startActivityForResult(i,34);
          return true;
        }
      });

      String extrFolder=sp.getString("prefs_def_extr_folder",getInitExtrFolder());

      Preference extrFolderP=findPreference("prefs_def_extr_folder");
      extrFolderP.setSummary(extrFolder);
      extrFolderP.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        public boolean onPreferenceClick(Preference p)
        {
          Intent i=new Intent(getActivity(),Browse.class);
          i.putExtra("browseflonly",true);
          i.putExtra("browsetitle",R.string.browse_for_folder);
          i.putExtra("browsesrc",sp.getString("prefs_def_extr_folder",getInitExtrFolder()));
          startActivityForResult(i,35);
          return true;
        }
      });

      // sort parameters
      ListPreference lp=(ListPreference) findPreference("prefs_sort");

      // getEntry is null when the stored value is missing or is not one of the entry values.
      // Picking index 0 makes sure the toString call below gets a non-null entry.
      if (lp.getEntry() == null)
        lp.setValueIndex(0);

      lp.setSummary(lp.getEntry().toString());

      // default extract mode
      lp=(ListPreference) findPreference("prefs_def_extr_mode");

      if (lp.getEntry() == null)
        lp.setValueIndex(0);

      lp.setSummary(lp.getEntry().toString());

      // theme
      lp=(ListPreference) findPreference("prefs_theme");

      if (lp.getEntry() == null)
        lp.setValueIndex(0);

      lp.setSummary(lp.getEntry().toString());

      // default archive character set
      CharToWide cw=new CharToWide();

      // The map's keys become the visible entries and its values become the stored entry values.
      Map localeMap=cw.getLocaleNames();
      Set keys=localeMap.keySet();
      CharSequence[] keyArr=(CharSequence[]) keys.toArray(new CharSequence[keys.size()]);
      Collection values=localeMap.values();
      CharSequence[] valueArr=(CharSequence[]) values.toArray(new CharSequence[values.size()]);

      lp=(ListPreference) findPreference("prefs_arc_charset");
      lp.setEntries(keyArr);
      lp.setEntryValues(valueArr);

      String defLocale=cw.getDefaultLocale();
      // setDefaultValue alone doesn't change the stored value, so setValue also writes the default
      // when the current value has no matching entry.
      lp.setDefaultValue(defLocale);
      if (lp.getEntry() == null)
        lp.setValue(defLocale);

      // keep the sort summary in line with the selected entry
      listener=new SharedPreferences.OnSharedPreferenceChangeListener()
      {

        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key)
        {
          // Fires for every changed key, but only the sort summary is updated here. The other list
          // summaries keep the text set in onCreate until the screen is built again.
          Preference pr=findPreference(key);

          if (pr instanceof ListPreference)
          {
            if (key.equals("prefs_sort"))
              pr.setSummary(((ListPreference) pr).getEntry());
          }
        }
      };
      sp.registerOnSharedPreferenceChangeListener(listener);
    }

    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
      super.onActivityResult(requestCode,resultCode,data);

      // Data is read only when the result is RESULT_OK, so a cancelled Browse leaves the
      // preference unchanged.
      switch(requestCode)
      {
        case 34:
          if (resultCode == RESULT_OK)
          {
            // "browseres" carries the folder chosen in Browse.
            String newDir=data.getStringExtra("browseres");
            findPreference("prefs_start_folder").setSummary(newDir);

            SharedPreferences sp=SystemF.getSharedPref();
            SharedPreferences.Editor spe=sp.edit();
            // These folder preferences are plain Preference items, so the value is written to
            // shared preferences here by hand.
            spe.putString("prefs_start_folder",newDir);
            spe.apply();
          }
          break;
        case 35:
          if (resultCode == RESULT_OK)
          {
            String newDir=data.getStringExtra("browseres");
            findPreference("prefs_def_extr_folder").setSummary(newDir);

            SharedPreferences sp=SystemF.getSharedPref();
            SharedPreferences.Editor spe=sp.edit();
            spe.putString("prefs_def_extr_folder",newDir);
            spe.apply();
          }
          break;
      }
    }
  }

  // Menu
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.settings,menu);
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The super call runs first, and the method returns true for every item, including ids that no
    // case handles.
    super.onOptionsItemSelected(item);

    switch(item.getItemId())
    {
    case R.id.cmd_about:
      startActivity(new Intent(this,AboutRAR.class));
      break;
    case R.id.cmd_help:
      Intent i=new Intent(this,Help.class);
      // Names the help page for the settings topic.
      i.putExtra("helptopic","settings.html");
      startActivity(i);
      break;
    }
    return true;
  }
}
