/*
 * Shows a list of tappable buttons built from intent extras and returns the chosen one to the
 * caller. onCreate applies the theme and layout, then waits for the first layout pass before
 * createItems builds one button per string in "strlist", with optional icons from "intlist", a
 * title from "popuptitle" and a help button kept only when "helptopic" is set. A tap puts the
 * item's text in "resstr" and its index in "resint", sets RESULT_OK and finishes the activity.
 */
package com.ralnevex.rar;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gpt.winrar.R;

import java.util.ArrayList;

public class PopupList extends AppCompatActivity {
    int maxWidth = 0;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        int theme=4;
        SystemF.setTheme(this,theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_list);

        // Items are created after the first layout pass, when the width is known.
        final LinearLayout layout = (LinearLayout) findViewById(R.id.popuplist_linearlayout);
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // The listener runs on every layout pass, so the zero check on maxWidth keeps the
                // buttons from being added again after the first pass.
                if (maxWidth == 0) {
                    maxWidth = layout.getWidth();
                    createItems();
                }
            }
        });
    }

    final void createItems()
    {
        Intent intent=getIntent();
        // The loop below reads strlist's size, so that extra must be present; intlist is optional,
        // but when given it needs a drawable resource id for every index of strlist.
        ArrayList<String> strList=intent.getStringArrayListExtra("strlist");
        ArrayList<Integer> intList=intent.getIntegerArrayListExtra("intlist");

        LinearLayout layout=(LinearLayout) findViewById(R.id.popuplist_linearlayout);

        String title=intent.getStringExtra("popuptitle");
        TextView titleView=(TextView)findViewById(R.id.popuplist_title);
        if (title!=null)
        {
          titleView.setText(title);
          // Dividers are added only when a title is shown, so a divider separates the title from
          // the first button.
          layout.setShowDividers(layout.SHOW_DIVIDER_BEGINNING|layout.SHOW_DIVIDER_MIDDLE);
        }
        else
          titleView.setVisibility(View.GONE);

        String topic=intent.getStringExtra("helptopic");
        if (topic==null)
          ((ImageButton)findViewById(R.id.btnhelp)).setVisibility(View.GONE);

        for (int I=0;I<strList.size();I++)
        {
          String str=strList.get(I);

          Button button=new Button(this,null,android.R.attr.buttonStyleSmall);
          if (intList!=null) // Add an icon to the left of the text.
          {
            button.setCompoundDrawablesWithIntrinsicBounds(
              getResources().getDrawable(intList.get(I)),null,null,null);
            button.setCompoundDrawablePadding(6);
          }


          // Make sure button is showing correct background on tap
          TypedArray a=obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
          Drawable backgroundDrawable = a.getDrawable(0);
          a.recycle();
          button.setBackgroundDrawable(backgroundDrawable);


          button.setText(str);
          button.setLayoutParams(new ActionBar.LayoutParams(
            ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
          // Align text to the left and vertically center it.
          button.setGravity(Gravity.LEFT|Gravity.CENTER);
          // Converts 4 dp to pixels for the side padding; at a density of 2.0 this gives 8 pixels.
          int hp = (int) (getResources().getDisplayMetrics().density * 4f);
          button.setPadding(hp, 0, hp, 0);

          // The text and index are stored on the view so the click listener can read them back
          // from whichever button was tapped.
          button.setTag(R.id.tag_text, str);
          button.setTag(R.id.tag_id, I);
          layout.addView(button);
          button.setOnClickListener(new View.OnClickListener()
          {
            @Override public void onClick(View v)
            {
              String strres=(String)v.getTag(R.id.tag_text);
              // The index is the item's position in strlist; tapping the third button returns 2.
              int intres=(int)v.getTag(R.id.tag_id);

              Intent retIntent=new Intent();
              retIntent.putExtra("resstr",strres);
              retIntent.putExtra("resint",intres);
              setResult(RESULT_OK, retIntent);
              finish();
            }
          });
        }
    }

    public void btnhelp_clicked(View view)
    {
        // The help button is hidden when no topic was passed, so here the topic is expected to be
        // non-null.
        String topic=getIntent().getStringExtra("helptopic");
        Intent intent=new Intent(this,Help.class);
        intent.putExtra("helptopic",topic);
        startActivity(intent);
    }
}
