/*
 * Activity that asks for a new name for one file or archive item. askRename checks the selection
 * and then either warns, requests elevation or opens this activity with request code 22.
 * btnok_clicked passes the entered name to acceptable. On disk, acceptable renames the file
 * itself; inside an archive, it validates the name and starts BackgroundCommand with operation
 * type 9. The allowReplace field lets onDlgClick run the OK path again after the user confirms
 * replacing an existing target.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gpt.winrar.R;
import com.ralnevex.rar.RarJni.LibCmdData;

import java.util.Arrays;

public class CmdRename extends AppCompatActivity implements DlgFragment.DlgCallback {
    /**
     * Set to true only for the duration of the retry in onDlgClick.
     */
    boolean allowReplace;

    public static void askRename(Activity callingActivity, FileListViewer flv) {
        String[] selNames=flv.getSelected(false);
        // Exactly one selected name is required; otherwise the call does nothing.
        if (selNames.length!=1)
            return;
        // In archive mode, formats other than 0 and 1 get a warning and no rename.
        if (flv.arcMode && flv.arcInfo.arcFormat!=0 && flv.arcInfo.arcFormat!=1)
            DlgFragment.infoMsg(callingActivity,R.string.warning,StrF.st(R.string.error_rar_zip_only),4);
        else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && ExFile.requireElevation(flv.arcMode?flv.getArcName():selNames[0]))
            ExFile.elevate(callingActivity,32);
        else {
            Intent intent=new Intent(callingActivity,CmdRename.class);
            intent.putExtra("arcname",flv.getArcName());
            intent.putExtra("fname",selNames[0]);
            callingActivity.startActivityForResult(intent,22);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SystemF.setTheme(this,3);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_string);
        setTitle(R.string.rename_title);
        // Only the name part is shown and prefilled; append leaves the cursor after it.
        String oldFileName=PathF.pointToName(getIntent().getStringExtra("fname"));
        String msg=String.format(StrF.st(R.string.rename_info),oldFileName);
        TextView info=(TextView)findViewById(R.id.getstring_info);
        info.setText(msg);
        EditText text=(EditText)findViewById(R.id.getstring_string);
        text.append(oldFileName);
    }

    public void btnok_clicked(View view) {
        EditText text=(EditText)findViewById(R.id.getstring_string);
        String oldName=getIntent().getStringExtra("fname");
        String newName=text.getText().toString();
        if (acceptable(oldName,newName)) {
            Intent intent=new Intent();
            // The result carries the name as typed, not the resolved full path.
            intent.putExtra("fname",newName);
            setResult(RESULT_OK,intent);
            finish();
        }
    }

    public void btncancel_clicked(View view) {
        finish();
        setResult(RESULT_CANCELED);
    }

    private boolean acceptable(String oldName, String newName) {
        // A relative new name is resolved in the old item's folder: old "/sdcard/a/x.txt" and new
        // "y.txt" give "/sdcard/a/y.txt".
        String fullNewName=PathF.isFullPath(newName) ? newName:PathF.addEndSlash(PathF.removeNameFromPath(oldName))+newName;
        String arcName=getIntent().getStringExtra("arcname");
        if (arcName==null || arcName.isEmpty()) {
            // Rename file or folder on disk.
            if (oldName.equals(fullNewName))
                return true;
            ExFile toRename=new ExFile(fullNewName);
            // Case-only renames skip the replace prompt unless the folder lists the new spelling,
            // because on case-insensitive storage the existing target is the item itself.
            if (toRename.exists() && (!oldName.equalsIgnoreCase(fullNewName) ||
                Arrays.asList(toRename.getParentFile().list()).contains(toRename.getName())))
                if (!allowReplace) {
                    Bundle b=new Bundle();
                    b.putInt("dfbtntype",1);
                    b.putInt("dftitleid",R.string.ask_replace_title);
                    b.putString("dfmsgstr",String.format(StrF.st(R.string.rename_replace_existing),fullNewName));
                    DlgFragment.newInstance(b,this,5);
                    return false;
                } else
                    //noinspection ResultOfMethodCallIgnored
                    toRename.delete();
            ExFile fileToRename=new ExFile(oldName);
            // If the source no longer exists, nothing is renamed and true is still returned.
            if (fileToRename.exists()) {
                if (!fileToRename.renameTo(toRename)) {
                    String message=String.format(StrF.st(R.string.error_file_rename),oldName,fullNewName);
                    DlgFragment.infoMsg(this,R.string.error_title,message,4);
                    return false;
                }
                // Both the old and the new path are passed to ScanMedia.
                String[] scanFiles={oldName,fullNewName};
                ScanMedia.scanMedia(scanFiles);
            }

            return true;
        }
        else {
            App app=App.ctx();
            {
                // Archive item names may not contain a backslash, slash, asterisk, question mark
                // or double quote.
                for (int i=0;i<newName.length();i++)
                    if ("\\/*?\"".indexOf(newName.charAt(i))!=-1) {
                        Toast.makeText(this,String.format(StrF.st(R.string.error_invalid_name),newName),Toast.LENGTH_SHORT).show();
                        return false;
                    }
            }

            // An exact, case-sensitive name match in the loaded archive list blocks the rename;
            // the check is skipped if no list is loaded.
            if (app.arcList!=null)
                for (ListItem item : app.arcList)
                    if (item.name.equals(fullNewName)) {
                        Toast.makeText(this,String.format(StrF.st(R.string.error_item_exists),fullNewName),Toast.LENGTH_SHORT).show();
                        return false;
                    }
            String[] renNames={oldName,fullNewName};
            LibCmdData cmdData=new LibCmdData();
            cmdData.fileNames=renNames;
            cmdData.arcName=arcName;
            Intent intent=new Intent(this,BackgroundCommand.class);
            intent.putExtra("cmdoptype",9);
            intent.putExtra("cmddata",cmdData);
            startActivityForResult(intent,23);
            return true;
        }
    }

    // To be called from Dialog Fragment.
    @Override
    public void onDlgClick(int clickId, int buttonId) {
        // Only click id 5, the replace prompt raised by acceptable, with button id -1 triggers the
        // retry.
        if (clickId==5 && buttonId==-1) {
            allowReplace=true;
            btnok_clicked(findViewById(R.id.btnok));
            // The confirmation holds for this attempt only.
            allowReplace=false;
        }
    }
}
