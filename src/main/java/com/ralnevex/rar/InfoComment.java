/*
 * Shows the archive comment passed in the "arccmt" extra in an editable text field, then closes
 * with RESULT_OK when the OK button handler runs, passing no data back.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.gpt.winrar.R;

public class InfoComment extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the layout is inflated
        // with it.
        SystemF.setTheme(this,0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_comment);
        String CmtText=getIntent().getStringExtra("arccmt");
        EditText EditCmt=(EditText)findViewById(R.id.info_comment_text);
        EditCmt.setText(CmtText);
    }

    public void btnok_clicked(View v)
    {
        setResult(Activity.RESULT_OK);
        finish();
    }
}
