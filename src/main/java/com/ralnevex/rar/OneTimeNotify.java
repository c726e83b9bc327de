/*
 * Shows a one-time notice about the external card with a "do not show again" checkbox. show reads
 * the done flag and, when it is unset, builds an HTML message and starts this activity with
 * request code 28. onCreate displays the message and ties the checkbox to two preferences: the
 * remembered checkbox state, and the done flag that show consults. The help button opens the help
 * topic passed in the launching intent.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gpt.winrar.R;

public class OneTimeNotify extends AppCompatActivity 
{
  enum MsgType { EXTERNAL_CARD }

  static final String KEY_STATE_EXT_CARD="one_time_notify_state_extcard"; // 'Do not show again' state.
  static final String KEY_DONE_EXT_CARD="one_time_notify_done_extcard"; // One time notification done.


  protected void onCreate(Bundle savedInstanceState) 
  {
    SystemF.setTheme(this, 3);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_one_time_notify);

    Intent intent=getIntent();
    
    String title=intent.getStringExtra("notifytitle");
    setTitle(title);
    
    String info=intent.getStringExtra("notifymsg");
    TextView infotv=(TextView)findViewById(R.id.onetimenotify_info);
    // The message is HTML built by show, so its markup is rendered.
    infotv.setText(Html.fromHtml(info));

    final SharedPreferences prefs=SystemF.getSharedPref();

    CheckBox notshowagain=(CheckBox)findViewById(R.id.onetimenotify_notshowagain);

    // The checkbox starts checked unless the user has unchecked it before.
    boolean stateKeepNotify=prefs.getBoolean(KEY_STATE_EXT_CARD, true);

    final SharedPreferences.Editor editor=prefs.edit();
    // Displaying the notice marks it done unless the box was previously unchecked, so with the
    // default state it appears only once.
    editor.putBoolean(KEY_DONE_EXT_CARD, stateKeepNotify);
    editor.apply();

    notshowagain.setChecked(stateKeepNotify);
    notshowagain.setOnClickListener(new View.OnClickListener() 
    {  
      @Override
      public void onClick(View v) 
      {
        // Both keys follow the checkbox. Unchecking clears the done flag, so show displays the
        // notice again next time with the box still unchecked.
        boolean checked = ((CheckBox) v).isChecked();
        editor.putBoolean(KEY_DONE_EXT_CARD, checked);
        editor.putBoolean(KEY_STATE_EXT_CARD, checked);
        editor.apply();
      }
    });
  }
    
  public void btnok_clicked(View v)
  {
    setResult(RESULT_OK);
    finish();
  }

  public void btnhelp_clicked(View v)
  {
    // Forwards the topic that show put into the launching intent.
    Intent intent=this.getIntent();
    String topic=intent.getStringExtra("helptopic");
    intent=new Intent(this, Help.class);
    intent.putExtra("helptopic", topic);
    startActivity(intent);
  }

  // This function generates and shows a window with one time notification message and 'do not show again'
  // checkbox. Depending on user selection, the message will be shown again or not.
  public static void show(Activity parent,OneTimeNotify.MsgType msgtype)
  {
    if (msgtype==MsgType.EXTERNAL_CARD)
    {
      boolean done=SystemF.getSharedPref().getBoolean(OneTimeNotify.KEY_DONE_EXT_CARD, false); // Key used to show only one time.
      if (!done)
      {
        Intent intent=new Intent(parent, OneTimeNotify.class);

        // The card path is set in bold and indented inside its own paragraph, then placed into the
        // format placeholder of the first message string.
        String item="<p>&emsp;<b>"+ExternalCard.getPath(true)+"</b></p>";
        String msg=String.format(StrF.st(R.string.extcard_ro_info1), item);

        msg+=' ';
        msg+=StrF.st(R.string.extcard_ro_info2);

        msg+="<br><br>";

        msg+=StrF.st(R.string.extcard_ro_info4);
        msg+=' ';
        msg+=StrF.st(R.string.extcard_ro_info5);
        intent.putExtra("notifymsg", msg);
        String title=StrF.st(R.string.extcard_title);
        intent.putExtra("notifytitle", title);
        // This key string is the same as KEY_DONE_EXT_CARD.
        intent.putExtra("notifykey","one_time_notify_done_extcard");
        intent.putExtra("helptopic", "external_sdcard.html");

        parent.startActivityForResult(intent, 28);
      }
    }
  }
}
