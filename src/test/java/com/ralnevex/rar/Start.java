package com.ralnevex.rar;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.gpt.winrar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * Starts the app under Robolectric and prints what the screen shows. Not part of the test suite:
 * the README's start command runs it. START_DIR is the start folder; START_VIEW a path to open
 * with a VIEW intent; START_SEND paths, separated by ':', to send with SEND or SEND_MULTIPLE.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
  @Test
  public void start()
  {
    String dir=System.getenv("START_DIR"),view=System.getenv("START_VIEW"),send=System.getenv("START_SEND");
    if (dir!=null)
      SystemF.getSharedPref().edit().putString("prefs_start_folder",new File(dir).getAbsolutePath()).commit();
    Intent intent=new Intent(Intent.ACTION_MAIN);
    if (view!=null)
      intent=new Intent(Intent.ACTION_VIEW,Uri.fromFile(new File(view)));
    if (send!=null)
    {
      ArrayList<Uri> uris=new ArrayList<>();
      for (String path : send.split(":"))
        uris.add(Uri.fromFile(new File(path)));
      intent=new Intent(uris.size()==1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
      if (uris.size()==1)
        intent.putExtra(Intent.EXTRA_STREAM,uris.get(0));
      else
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
    }
    MainActivity main=Robolectric.buildActivity(MainActivity.class,intent).setup().get();
    Flow.follow(main);
    System.out.println("Title:  "+main.getTitle());
    System.out.println("Status: "+((TextView)main.findViewById(R.id.mainlist_status)).getText()+"  "+
        ((TextView)main.findViewById(R.id.mainlist_status_right)).getText());
    ListView list=(ListView)main.findViewById(R.id.mainlist_list);
    for (int i=0;list.getAdapter()!=null && i<list.getAdapter().getCount();i++)
    {
      ListItem item=(ListItem)list.getAdapter().getItem(i);
      System.out.println("  "+(item.dir ? "[" + item.name + "]" : item.name+"  "+StrF.getShortSize(item.size)));
    }
    Dialog dialog=ShadowDialog.getLatestDialog();
    if (dialog!=null && dialog.isShowing())
      System.out.println("Dialog: "+((TextView)dialog.findViewById(android.R.id.message)).getText());
  }
}
