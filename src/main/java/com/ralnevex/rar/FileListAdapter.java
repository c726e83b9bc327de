/*
 * Binds ListItem rows of a FileListBase into the listview_file layout, reusing recycled rows.
 * Dummy rows and folders show no size, and a modification time of 0 shows no date. Dates use the
 * device's locale date and time formats. The checkbox is hidden on dummy rows and when the list
 * has no status line. A click on it writes the new state into the item and calls
 * status.setSelected.
 */
package com.ralnevex.rar;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.gpt.winrar.R;

import java.util.Date;
import java.util.List;

/**
 * Rows of a file list: icon, name, size, date and a selection box. Ticking the box selects the
 * item and refreshes the status line.
 */
public class FileListAdapter extends ArrayAdapter
{
  private final FileListBase fileList;

  FileListAdapter(FileListBase fileList,List items)
  {
    super(fileList.hostActivity,R.layout.listview_file,items);
    this.fileList=fileList;
  }

  @Override
  public View getView(int position,View convertView,ViewGroup parent)
  {
    View row=convertView!=null ? convertView :
        LayoutInflater.from(getContext()).inflate(R.layout.listview_file,parent,false);
    final ListItem item=(ListItem)getItem(position);
    ((ImageView)row.findViewById(R.id.filelist_icon)).setImageResource(GetIcon.getInstance().getIcon(item));
    ((TextView)row.findViewById(R.id.filelist_name)).setText(item.name);
    boolean dummy=item.isDummy();
    ((TextView)row.findViewById(R.id.filelist_size)).setText(dummy || item.dir ? "" : StrF.getShortSize(item.size));
    ((TextView)row.findViewById(R.id.filelist_date)).setText(dummy || item.mtime==0 ? "" :
        DateFormat.getDateFormat(getContext()).format(new Date(item.mtime))+" "+
        DateFormat.getTimeFormat(getContext()).format(new Date(item.mtime)));
    CheckBox select=(CheckBox)row.findViewById(R.id.filelist_select);
    select.setVisibility(dummy || fileList.status==null ? View.INVISIBLE : View.VISIBLE);
    // Clearing any check-change listener before setChecked keeps a listener on a recycled row from
    // firing for this item.
    select.setOnCheckedChangeListener(null);
    select.setChecked(item.selected);
    // A click listener rather than a check-change one, so only a user tap changes item.selected;
    // setChecked above does not.
    select.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        item.selected=((CheckBox)v).isChecked();
        fileList.status.setSelected();
      }
    });
    return row;
  }
}
