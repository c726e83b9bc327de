/*
 * Collects an archive name and options across three page fragments that share one container,
 * showing one page and hiding the others. opt starts from the default profile. readOptions
 * refreshes it from the controls before OK returns it as extras, and before a profile is saved.
 * Choosing a profile from the options menu loads it into opt and shows it on every page. Saving
 * and deleting profiles go through ProfilesAdd and PopupList, whose answers come back with request
 * codes 1 and 2.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.gpt.winrar.R;

import java.util.ArrayList;

/**
 * Archive name and parameters, on the General, Advanced and Options pages, with a menu of saved
 * profiles. OK returns the extras CmdAdd.doOptAdd reads.
 */
public class GetArcNameActivity extends AppCompatActivity
{
  private static final int MENU_SAVE_PROFILE=1000;
  private static final int MENU_DELETE_PROFILE=1001;
  private static final String[] PAGE_TAGS={"general","advanced","options"};

  // The archiving parameters that a profile keeps.
  public static class ArchivingOptions
  {
    int arcFormat;
    boolean rar4,delFiles,solid,volPause,testArchived,separateArc,blake2,showTime,genArcName;
    int compMethod,dictSize,recoverySize,recVolNum;
    long volSize;
    String arcNameMask="";
    GetArcAdvancedFragment.DictRange dictRange=new GetArcAdvancedFragment.DictRange();
  }

  ArchivingOptions opt=new ArchivingOptions();
  char[] pswResult;
  String pswCode;
  private String helpTopic="arcopt_general.html";

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Set before super.onCreate, so the theme applies to the views created below.
    SystemF.setTheme(this,0);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_get_arc_name);
    ProfilesAdd.loadDefaultProfile(opt);
    // After recreation the fragment manager restores the three pages itself, so they are added
    // only on a fresh start.
    if (savedInstanceState==null)
    {
      FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
      ft.add(R.id.getarc_page,new GetArcGeneralFragment(),PAGE_TAGS[0]);
      ft.add(R.id.getarc_page,new GetArcAdvancedFragment(),PAGE_TAGS[1]);
      ft.add(R.id.getarc_page,new GetArcOptionsFragment(),PAGE_TAGS[2]);
      ft.commit();
      // Runs the commit at once, so page() finds the fragments in showPage just below.
      getSupportFragmentManager().executePendingTransactions();
      showPage(0);
    }
  }

  private Fragment page(int n)
  {
    return getSupportFragmentManager().findFragmentByTag(PAGE_TAGS[n]);
  }

  // Shows page n alone; the shown page's menu visibility sets the help topic.
  void showPage(int n)
  {
    FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
    for (int i=0;i<PAGE_TAGS.length;i++)
    {
      if (i==n)
        ft.show(page(i));
      else
        ft.hide(page(i));
      page(i).setMenuVisibility(i==n);
    }
    ft.commit();
  }

  public void btngeneral_clicked(View v) { showPage(0); }

  public void btnadvanced_clicked(View v) { showPage(1); }

  public void btnoptions_clicked(View v) { showPage(2); }

  void setHelpTopic(String topic)
  {
    helpTopic=topic;
  }

  void setControlState()
  {
    // Each page enables its controls by whether arcFormat is 0; the options page also gets the
    // rar4 flag.
    GetArcGeneralFragment.setControlState(page(0).getView(),opt.arcFormat==0);
    GetArcAdvancedFragment.setControlState(page(1).getView(),opt.arcFormat==0);
    GetArcOptionsFragment.SetControlState(page(2).getView(),opt.arcFormat==0,opt.rar4);
  }

  private boolean checked(View page,int id)
  {
    return ((CheckBox)page.findViewById(id)).isChecked();
  }

  private static int number(View page,int id)
  {
    try
    {
      // An empty or non-numeric field reads as 0: " 5 " reads 5 after trim, and "abc" reads 0.
      return Integer.parseInt(((EditText)page.findViewById(id)).getText().toString().trim());
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

  // Reads the controls of all pages into opt.
  void readOptions()
  {
    View general=page(0).getView(),advanced=page(1).getView(),options=page(2).getView();
    opt.delFiles=checked(general,R.id.getarc_delfiles);
    opt.solid=checked(general,R.id.getarc_solid);
    opt.compMethod=((Spinner)advanced.findViewById(R.id.getarc_compressionspinner)).getSelectedItemPosition();
    int dictPos=((Spinner)advanced.findViewById(R.id.getarc_dictsizespinner)).getSelectedItemPosition();
    // The spinner position is a power of two over the minimum size in MB. With minDictMB 1 and
    // position 3 this gives 1<<3 = 8 MB, stored as 8388608 bytes.
    opt.dictSize=(opt.dictRange.minDictMB<<dictPos)*1024*1024;
    opt.recoverySize=number(advanced,R.id.getarc_recrecnum);
    opt.volSize=VolumeSize.getVolSize((EditText)advanced.findViewById(R.id.getarc_volsize),
        (Spinner)advanced.findViewById(R.id.getarc_volsizeitem));
    opt.volPause=checked(advanced,R.id.getarc_volpause);
    opt.recVolNum=number(advanced,R.id.getarc_recvolnum);
    opt.testArchived=checked(options,R.id.getarc_testarchived);
    opt.separateArc=checked(options,R.id.getarc_separatearc);
    opt.blake2=checked(options,R.id.getarc_blake2);
    opt.showTime=checked(options,R.id.getarc_showtime);
    opt.genArcName=checked(options,R.id.getarc_genarcname);
    opt.arcNameMask=((EditText)options.findViewById(R.id.getarc_arcnamemask)).getText().toString();
  }

  // Shows opt in the controls of all pages.
  private void showOptions()
  {
    GetArcGeneralFragment.setFromProfile(page(0).getView(),opt);
    GetArcAdvancedFragment.setFromProfile(page(1).getView(),opt);
    GetArcOptionsFragment.SetFromProfile(page(2).getView(),opt);
    setControlState();
  }

  public void btnok_clicked(View v)
  {
    // readOptions does not touch arcFormat or rar4; the extras below carry whatever opt already
    // holds for them.
    readOptions();
    Intent result=new Intent();
    result.putExtra("arcname",((EditText)page(0).getView().findViewById(R.id.getarc_name)).getText().toString());
    result.putExtra("arcfmt",opt.arcFormat);
    result.putExtra("rar4",opt.rar4);
    // The password and its code are passed only together, and only for a non-empty password.
    if (pswCode!=null && pswResult!=null && pswResult.length>0)
    {
      result.putExtra("respsw",pswResult);
      result.putExtra("resstr",pswCode);
    }
    result.putExtra("separc",opt.separateArc);
    result.putExtra("delfiles",opt.delFiles);
    result.putExtra("solid",opt.solid);
    result.putExtra("compmethod",opt.compMethod);
    result.putExtra("dictsize",opt.dictSize);
    result.putExtra("rrsize",opt.recoverySize);
    result.putExtra("volsize",opt.volSize);
    result.putExtra("volpause",opt.volPause);
    result.putExtra("recvolnum",opt.recVolNum);
    result.putExtra("testarchived",opt.testArchived);
    result.putExtra("useblake2",opt.blake2);
    result.putExtra("showtime",opt.showTime);
    result.putExtra("genaname",opt.genArcName);
    result.putExtra("anamemask",opt.arcNameMask);
    setResult(RESULT_OK,result);
    finish();
  }

  public void btncancel_clicked(View v)
  {
    setResult(RESULT_CANCELED);
    finish();
  }

  public void btnhelp_clicked(View v)
  {
    Intent intent=new Intent(this,Help.class);
    intent.putExtra("helptopic",helpTopic);
    startActivity(intent);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Rebuilt each time the menu opens, so it lists profiles saved or deleted meanwhile.
    menu.clear();
    ProfilesAdd.FillProfileMenu(menu);
    menu.add(0,MENU_SAVE_PROFILE,0,R.string.profile_save);
    menu.add(0,MENU_DELETE_PROFILE,0,R.string.profile_delete);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId()==MENU_SAVE_PROFILE)
      startActivityForResult(new Intent(this,ProfilesAdd.class),1);
    else if (item.getItemId()==MENU_DELETE_PROFILE)
    {
      Intent intent=new Intent(this,PopupList.class);
      intent.putExtra("strlist",ProfilesAdd.readProfNames(SystemF.getSharedPref()));
      intent.putExtra("popuptitle",StrF.st(R.string.profile_delete));
      startActivityForResult(intent,2);
    }
    else
    {
      // Any other item id is taken as a profile entry, and its settings replace opt and the
      // controls.
      ProfilesAdd.LoadProfileById(item.getItemId(),opt);
      showOptions();
    }
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode,int resultCode,Intent data)
  {
    super.onActivityResult(requestCode,resultCode,data);
    // A cancelled save or delete dialog changes nothing.
    if (resultCode!=RESULT_OK)
      return;
    if (requestCode==1)
    {
      // The controls are read first, so the saved profile matches what is shown.
      readOptions();
      ProfilesAdd.saveProfile(data.getStringExtra("profname"),data.getBooleanExtra("profdef",false),opt);
    }
    if (requestCode==2)
    {
      String name=data.getStringExtra("resstr");
      SharedPreferences sp=SystemF.getSharedPref();
      ArrayList<String> names=ProfilesAdd.readProfNames(sp);
      // The name is removed from the list and its data deleted in one editor, applied once at the
      // end.
      names.remove(name);
      SharedPreferences.Editor editor=sp.edit();
      ProfilesAdd.saveProfNames(editor,names);
      ProfilesAdd.DeleteProfileData(editor,name);
      // Deleting the default profile also removes the default setting.
      if (name.equals(sp.getString("CProfDefault","")))
        editor.remove("CProfDefault");
      editor.apply();
    }
  }
}
