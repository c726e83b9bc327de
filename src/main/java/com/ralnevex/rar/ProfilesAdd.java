/*
 * Lets the user enter a profile name and a default flag, and returns them to the caller as the
 * result extras "profname" and "profdef". Its static helpers keep archiving options per profile in
 * shared preferences under keys of the form "CP_<name>_<field>", with the sorted name list under
 * "CProfNames" and the default name under "CProfDefault". saveProfile writes a profile,
 * LoadProfile reads one with fallback values, and DeleteProfileData stages its removal.
 * loadDefaultProfile and LoadProfileById choose a name and load it, or load the empty-name keys if
 * none matches. FillProfileMenu gives each menu item the position of its name in the list, and
 * LoadProfileById resolves that same position.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.gpt.winrar.R;

import java.util.ArrayList;
import java.util.Collections;

public class ProfilesAdd extends AppCompatActivity
{
  @Override protected void onCreate(Bundle savedInstanceState)
  {
    // Called before super.onCreate and setContentView, so whatever it sets is in place before the
    // layout is inflated.
    SystemF.setTheme(this,2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profiles_add);

    // Suggests existing names, so picking one makes saveProfile overwrite that profile instead of
    // adding a second entry.
    fillAutocompleteList();
  }

    /**
     * The names are read once here, so the suggestions stay fixed for the life of this activity.
     */
    void fillAutocompleteList()
    {
        ArrayList<String> names=readProfNames(SystemF.getSharedPref());

        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,
            android.R.layout.simple_dropdown_item_1line, names);

        AutoCompleteTextView textView=(AutoCompleteTextView) findViewById(R.id.profadd_name);
        textView.setAdapter(adapter);
    }


  /**
   * Nothing is stored here. The typed name is returned untrimmed and unchecked, so an empty name
   * is passed on as it is.
   */
  public void btnok_clicked(View view)
  {
    Intent intent=new Intent();
    String edtext=((EditText) this.findViewById(R.id.profadd_name)).getText().toString();

    intent.putExtra("profname",edtext);
    boolean setdef=((CheckBox) this.findViewById(R.id.profadd_setdefault)).isChecked();
    intent.putExtra("profdef",setdef);

    setResult(RESULT_OK,intent);
    finish();
  }


  /**
   * No data intent is set, so the caller gets only the cancel code.
   */
  public void btncancel_clicked(View view)
  {
    setResult(RESULT_CANCELED);
    finish();
  }

  public void btnhelp_clicked(View view)
  {
    Intent intent=new Intent(this,Help.class);
    intent.putExtra("helptopic","profiles_add.html");
    startActivity(intent);
  }

    /**
     * Reads the same key that saveProfNames writes. The storage format of the list is left to
     * SystemF.
     */
    public static ArrayList<String> readProfNames(SharedPreferences prefs)
    {
        return SystemF.prefStringsRead(prefs,"CProfNames");
    }

    public static void saveProfNames(SharedPreferences.Editor editor,ArrayList<String> names)
    {
        SystemF.prefStringsSave(editor,"CProfNames",names);
    }

    /**
     * The loop removes every copy of the name, because ArrayList.remove(Object) drops only the
     * first match. One copy is then added and the list sorted. For example, ["a","b","a"] saved as
     * "a" becomes ["b"], then ["b","a"], then ["a","b"]. The order matters because menu ids and
     * LoadProfileById both index into it.
     */
    public static void saveProfile(String profname,boolean profdef,GetArcNameActivity.ArchivingOptions cmd)
    {
        SharedPreferences prefs=SystemF.getSharedPref();
        ArrayList<String> names=ProfilesAdd.readProfNames(prefs);

        for (;;)
        {
            boolean alreadyset=names.remove(profname);
            if (!alreadyset)
                break;
        }
        names.add(profname);
        Collections.sort(names);

        SharedPreferences.Editor editor=prefs.edit();
        // The default changes only when the flag is set, so saving with the box unchecked leaves
        // any earlier default in place.
        if (profdef)
            editor.putString("CProfDefault",profname);
        ProfilesAdd.saveProfNames(editor,names);

        // Each key embeds the profile name, so profiles keep separate values. LoadProfile and
        // DeleteProfileData must use the same suffixes.
        editor.putInt    ("CP_"+profname+"_Format",cmd.arcFormat);
        editor.putBoolean("CP_"+profname+"_RAR4",cmd.rar4);
        editor.putBoolean("CP_"+profname+"_DelFiles",cmd.delFiles);
        editor.putBoolean("CP_"+profname+"_Solid",cmd.solid);
        editor.putInt    ("CP_"+profname+"_Method",cmd.compMethod);
        editor.putInt    ("CP_"+profname+"_DictSize",cmd.dictSize);
        editor.putInt    ("CP_"+profname+"_RecSize",cmd.recoverySize);
        editor.putLong   ("CP_"+profname+"_VolSize",cmd.volSize);
        editor.putBoolean("CP_"+profname+"_VolPause",cmd.volPause);
        editor.putInt    ("CP_"+profname+"_RecVolNum",cmd.recVolNum);
        editor.putBoolean("CP_"+profname+"_TestArc",cmd.testArchived);
        editor.putBoolean("CP_"+profname+"_SepArc",cmd.separateArc);
        editor.putBoolean("CP_"+profname+"_Blake2",cmd.blake2);

        editor.putBoolean("CP_"+profname+"_ShowTime",cmd.showTime);
        editor.putBoolean("CP_"+profname+"_GenName",cmd.genArcName);
        editor.putString ("CP_"+profname+"_ArcMask",cmd.arcNameMask);

        // The name list, the default and all option values go into this one edit, and apply()
        // writes them asynchronously.
        editor.apply();
    }

    /**
     * Keys that were never saved fall back to method 3 and the mask "yyyymmddhhmmss"; every other
     * field falls back to zero or false. Passing "" reads keys such as "CP__Format".
     */
    public static void LoadProfile(SharedPreferences prefs,String profname,GetArcNameActivity.ArchivingOptions cmd)
    {
        cmd.arcFormat=prefs.getInt("CP_"+profname+"_Format",0);
        cmd.rar4=prefs.getBoolean("CP_"+profname+"_RAR4",false);
        cmd.delFiles=prefs.getBoolean("CP_"+profname+"_DelFiles",false);
        cmd.solid=prefs.getBoolean("CP_"+profname+"_Solid",false);
        cmd.compMethod=prefs.getInt("CP_"+profname+"_Method",3);
        cmd.dictSize=prefs.getInt("CP_"+profname+"_DictSize",0);
        cmd.recoverySize=prefs.getInt("CP_"+profname+"_RecSize",0);
        cmd.volSize=prefs.getLong("CP_"+profname+"_VolSize",0);
        cmd.volPause=prefs.getBoolean("CP_"+profname+"_VolPause",false);
        cmd.recVolNum=prefs.getInt("CP_"+profname+"_RecVolNum",0);
        cmd.testArchived=prefs.getBoolean("CP_"+profname+"_TestArc",false);
        cmd.separateArc=prefs.getBoolean("CP_"+profname+"_SepArc",false);
        cmd.blake2=prefs.getBoolean("CP_"+profname+"_Blake2",false);
        cmd.showTime=prefs.getBoolean("CP_"+profname+"_ShowTime",false);
        cmd.genArcName=prefs.getBoolean("CP_"+profname+"_GenName",false);
        cmd.arcNameMask=prefs.getString("CP_"+profname+"_ArcMask","yyyymmddhhmmss");
    }

    /**
     * Only stages removals in the caller's editor. The caller must apply or commit the edit, and
     * must also drop the name from the list.
     */
    public static void DeleteProfileData(SharedPreferences.Editor editor,String profname)
    {
        editor.remove("CP_"+profname+"_Format");
        editor.remove("CP_"+profname+"_RAR4");
        editor.remove("CP_"+profname+"_DelFiles");
        editor.remove("CP_"+profname+"_Solid");
        editor.remove("CP_"+profname+"_Method");
        editor.remove("CP_"+profname+"_DictSize");
        editor.remove("CP_"+profname+"_Recovery");
        editor.remove("CP_"+profname+"_RecSize");
        editor.remove("CP_"+profname+"_VolSize");
        editor.remove("CP_"+profname+"_VolPause");
        editor.remove("CP_"+profname+"_RecVolNum");
        editor.remove("CP_"+profname+"_TestArc");
        editor.remove("CP_"+profname+"_SepArc");
        editor.remove("CP_"+profname+"_Blake2");
        editor.remove("CP_"+profname+"_ShowTime");
        editor.remove("CP_"+profname+"_GenName");
        editor.remove("CP_"+profname+"_ArcMask");
    }

    /**
     * The stored default is used only while it is still in the name list. A default whose name was
     * removed falls through to the empty-name values.
     */
    public static void loadDefaultProfile(GetArcNameActivity.ArchivingOptions cmd)
    {
        SharedPreferences prefs=SystemF.getSharedPref();
        ArrayList<String> names=ProfilesAdd.readProfNames(prefs);
        String profdef=prefs.getString("CProfDefault","");

        for (String s:names) // Find set default profile and load its values.
        {
            if (s.equals(profdef))
            {
                LoadProfile(prefs,s,cmd);
                return;
            }
        }

        LoadProfile(prefs,"",cmd); // Last resort - load values not related to any profile.
    }

    /**
     * profid is a position in the sorted list, the same as a menu item id from FillProfileMenu.
     * With ["home","work"], id 1 loads "work", while id 2 or a negative id loads the empty-name
     * values.
     */
    public static void LoadProfileById(int profid,GetArcNameActivity.ArchivingOptions cmd)
    {
        SharedPreferences prefs=SystemF.getSharedPref();
        ArrayList<String> names=ProfilesAdd.readProfNames(prefs);

        int id=0;
        for (String s:names)
        {
            if (id++==profid)
            {
                LoadProfile(prefs,s,cmd);
                return;
            }
        }

        LoadProfile(prefs,"",cmd); // Last resort - load values not related to any profile.
    }

    /**
     * Items go into group 0 with order 0, and their ids count up from 0. A filled dot marks the
     * default and a hollow dot marks the others, with a tab before the name.
     */
    public static void FillProfileMenu(Menu mainMenu)
    {
        SharedPreferences prefs=SystemF.getSharedPref();
        ArrayList<String> names=ProfilesAdd.readProfNames(prefs);
        String profdef=prefs.getString("CProfDefault","");

        int id=0;
        for (String s:names)
        {
            String sid=(s.equals(profdef)) ? "●":"○";
            mainMenu.add(0,id++,0,sid+"\t"+s);
        }
    }

}
