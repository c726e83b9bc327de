/*
 * Writes the status bar of the main file list for one FileListViewer. setDir shows the current
 * folder name in bold, an optional RAR4 marker and the archive name, and it clears the right-hand
 * field. setSelected counts the non-dummy items and their sizes. It shows "selected / total" on
 * the left and the size pair on the right, or hands back to the viewer's setStatus when nothing is
 * selected. Both methods look up the host activity's views by id on every call.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.gpt.winrar.R;

import java.util.Locale;

public class Status
{
  private FileListViewer listView;

  Status(FileListViewer lv)
  {
    listView=lv;
  }

  void setDir(String curDir,String archiveName)
  {
    String statusStr=new String();

    if (curDir != null)
    {
      statusStr+="<b>"+TextUtils.htmlEncode(PathF.pointToName(curDir))+"</b>";
      // The RAR4 marker is added only for format 0 with the rar4 flag, in lowercase and in
      // italics.
      if (listView.arcInfo.arcFormat == 0 && listView.arcInfo.rar4)
        statusStr+="<i>("+StrF.st(R.string.arcopt_rar4).toLowerCase(Locale.US)+")</i>";
    }

    if (archiveName != null)
    {
      // An archive name of "/" is shown only when there is no current folder.
      if (curDir == null || !archiveName.equals("/"))
        statusStr+=TextUtils.htmlEncode(archiveName);
    }

    Activity activity=listView.hostActivity;
    TextView tv=(TextView) activity.findViewById(R.id.mainlist_status);
    // The string contains <b> and <i> tags, so it is parsed as HTML; the names in it are escaped.
    tv.setText(Html.fromHtml(statusStr));
    tv=(TextView) activity.findViewById(R.id.mainlist_status_right);
    // Clears the right-hand field, which setSelected fills with sizes.
    tv.setText("");

    ImageView iv=(ImageView) activity.findViewById(R.id.mainlist_icon_micro);
    if (listView.arcMode)
    {
      iv.setImageResource(R.drawable.ic_rar_micro);
      iv.setVisibility(ImageView.VISIBLE);
    }
    else
      iv.setVisibility(ImageView.GONE);
  }

  void setSelected()
  {
    int total=0, selected=0;
    long totalSize=0, selectedSize=0;

    for (Object o : listView.fileList)
    {
      ListItem li=(ListItem) o;
      if (!li.isDummy())
      {
        ++total;
        totalSize+=li.size;
        if (li.selected)
        {
          ++selected;
          selectedSize+=li.size;
        }
      }
    }

    // With nothing selected, the viewer's normal status takes the place of the counts.
    if (selected == 0)
    {
      listView.setStatus();
      return;
    }
    // Example: 3 of 10 items selected gives "3 / 10".
    String selStr=String.format(Locale.US,"%d / %d",selected,total);
    String szString=String.format(Locale.US,"%s / %s",
        StrF.getShortSize(selectedSize),StrF.getShortSize(totalSize));

    Activity activity=listView.hostActivity;
    TextView tv=(TextView) activity.findViewById(R.id.mainlist_status);
    tv.setText(selStr);
    tv=(TextView) activity.findViewById(R.id.mainlist_status_right);
    tv.setText(szString);

    // Under RTL the icon is made INVISIBLE so it still takes up space. Otherwise it is GONE.
    activity.findViewById(R.id.mainlist_icon_micro).
        setVisibility(SystemF.isRTL() ? ImageView.INVISIBLE:ImageView.GONE);
  }
}
