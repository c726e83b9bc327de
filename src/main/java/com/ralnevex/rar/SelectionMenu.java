/*
 * Provides the "select by mask" dialog activity and the helpers that change which list items are
 * selected. setListener puts a long-click popup on a view that can select all, unselect all or
 * invert the selection. The two mask items of that popup start this activity for a result, with
 * request code 29 and a "maskselect" flag. The activity shows a text field filled with the last
 * mask saved in shared preferences. OK saves the mask and returns it with the flag. maskSelect
 * applies such a mask by turning the wildcard text into a case-insensitive regular expression.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.gpt.winrar.R;

import java.util.List;

public class SelectionMenu extends AppCompatActivity
{
  private static final String PREF_LASTMASK="last_mask";

  protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,3);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_get_string);

    // A missing extra defaults to true, so the dialog then acts as "select by mask".
    boolean maskselect=getIntent().getBooleanExtra("maskselect",true);
    setTitle(maskselect ? R.string.menu_select_select_by_mask:R.string.menu_select_unselect_by_mask);

    TextView info=(TextView) findViewById(R.id.getstring_info);

    info.setText(R.string.file_mask_info);

    String defMask="*";
    SharedPreferences sp=SystemF.getSharedPref();
    // Falls back to "*", which matches every name, until a mask has been saved once.
    defMask=sp.getString(PREF_LASTMASK,defMask);

    EditText et=(EditText) findViewById(R.id.getstring_string);
    et.append(defMask);
  }

  public void btnok_clicked(View v)
  {
    String fileMask=((EditText) findViewById(R.id.getstring_string)).getText().toString();
    // The flag is read again from the launching intent so the result reports the same mode the
    // dialog was opened with.
    boolean select=getIntent().getBooleanExtra("maskselect",true);

    SharedPreferences sp=SystemF.getSharedPref();
    SharedPreferences.Editor ed=sp.edit();
    // The text is saved as typed, even if it is empty, so the next dialog shows it again.
    ed.putString(PREF_LASTMASK,fileMask);
    ed.apply();

    Intent ires=new Intent();
    ires.putExtra("resstr",fileMask);
    ires.putExtra("maskselect",select);
    setResult(RESULT_OK,ires);
    finish();
  }

  public void btncancel_clicked(View v)
  {
    setResult(RESULT_CANCELED);
    finish();
  }

  /**
   * The lists are changed in place from the popup handler. Each bulk action then redraws the
   * adapter and recounts the status, so the status bar shows the new totals.
   */
  public static void setListener(View v,FileListAdapter adapter,
      final Activity activity,final Status status,final List list)
  {
    v.setOnLongClickListener(new View.OnLongClickListener()
    {
      public boolean onLongClick(View v)
      {
        PopupMenu popup=new PopupMenu(activity,v);
        MenuInflater inflater=popup.getMenuInflater();
        Menu menu=popup.getMenu();
        inflater.inflate(R.menu.select,menu);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
          public boolean onMenuItemClick(MenuItem item)
          {
            switch(item.getItemId())
            {
              case R.id.menu_select_select_all:
                for (Object o : list)
                {
                  ListItem li=(ListItem) o;
                  // Dummy items are never selected, which keeps them out of the counts made in
                  // Status.setSelected.
                  if (!li.isDummy())
                    li.selected=true;
                }
                adapter.notifyDataSetChanged();
                status.setSelected();
                break;
              case R.id.menu_select_unselect_all:
                for (Object o : list)
                {
                  ListItem li=(ListItem) o;
                  if (!li.isDummy())
                    li.selected=false;
                }
                adapter.notifyDataSetChanged();
                status.setSelected();
                break;
              case R.id.menu_select_invert:
                for (Object o : list)
                {
                  ListItem li=(ListItem) o;
                  if (!li.isDummy())
                    li.selected= !li.selected;
                }
                adapter.notifyDataSetChanged();
                status.setSelected();
                break;
              case R.id.menu_select_select_by_mask:
              case R.id.menu_select_unselect_by_mask:
                Intent i=new Intent(activity,SelectionMenu.class);

                // Both mask items open the same activity, and this boolean tells it which of them
                // was picked.
                i.putExtra("maskselect",item.getItemId() == R.id.menu_select_select_by_mask);
                // The host activity's result handling must check for request code 29 to read
                // "resstr" and "maskselect".
                activity.startActivityForResult(i,29);
                break;
            }
            // Returns true for every item id, so the click counts as handled even for an id that
            // no case matches.
            return true;
          }
        });
        popup.show();

        return true;
      }
    });
  }

  public static void maskSelect(FileListViewer flv,String fileMask,boolean select)
  {
    // This is a regex alternation that matches any one of the listed metacharacters.
    String aMask="\\.|\\+|\\^|\\\\|\\[|\\]|\\$|\\&|\\||\\(|\\)|\\{|\\}";

    // The characters . + ^ \ [ ] $ & | ( ) { } get a backslash so they match literally. "?" and
    // "*" are left for the wildcard step below.
    fileMask=fileMask.replaceAll(aMask,"\\\\$0");
    // Example: "*.txt" becomes "*\.txt" after escaping and then "(?i).*\.txt". Because "?" becomes
    // ".?", it matches zero or one character, so "a?c" matches both "ac" and "abc".
    String reMask="(?i)"+fileMask.replace("?",".?").replace("*",".*");

    for (Object o : flv.fileList)
    {
      ListItem li=(ListItem) o;

      if (li.isDummy())
        continue;
      // String.matches must match the whole name. Items that don't match keep their current
      // selection.
      if (li.name.matches(reMask))
        li.selected=select;
    }
    ((FileListAdapter) flv.listView.getAdapter()).notifyDataSetChanged();
    flv.status.setSelected();
  }
}
