/*
 * Activity and helpers for repairing archives. askRepair collects the names, which is the open
 * archive itself in archive mode, and opens this activity with request code 16. After the user
 * confirms, doRepair collects the names again the same way and sends them to BackgroundCommand as
 * operation type 6 with request code 17. getRepairedName then finds the output by the "fixed." or
 * "rebuilt." prefix.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gpt.winrar.R;
import com.ralnevex.rar.RarJni.LibCmdData;

import java.io.File;

public class CmdRepair extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SystemF.setTheme(this,3);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cmd_repair);
        String[] selNames=getIntent().getStringArrayExtra("selnames");
        String msg;
        // One name is quoted in the message; several are reported by count.
        if (selNames.length==1) {
            String arcName=selNames[0];
            // A lowercase ".rev" name is shown with a rar extension, so "data.rev" appears as
            // "data.rar". doRepair also accepts ".REV".
            if (arcName.endsWith(".rev")) {
                arcName=PathF.setExt(arcName,"rar");
            }
            msg=String.format(StrF.st(R.string.ask_repair_single),arcName);
        }
        else
            msg=String.format(StrF.st(R.string.ask_repair_multiple),selNames.length);
        TextView info=(TextView)findViewById(R.id.cmdrepair_title);
        info.setText(msg);
    }

    public void btnok_clicked(View view) {
        setResult(RESULT_OK);
        finish();
    }

    public void btncancel_clicked(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void btnhelp_clicked(View view) {
        // Help opens on the "repair.html" topic.
        Intent intent=new Intent(this,Help.class);
        intent.putExtra("helptopic","repair.html");
        startActivity(intent);
    }

    public static void askRepair(Activity callingActivity, FileListViewer flv) {
        String[] selNames;
        if (flv.arcMode)
            selNames=new String[]{flv.getArcName()};
        else
            selNames=flv.getSelected(false);
        if (selNames.length==0)
            Toast.makeText(callingActivity,R.string.no_files_selected,Toast.LENGTH_SHORT).show();
        else {
            Intent intent=new Intent(callingActivity,CmdRepair.class);
            intent.putExtra("selnames",selNames);
            callingActivity.startActivityForResult(intent,16);
        }
    }

    public static void doRepair(Activity callingActivity, FileListViewer flv) {
        LibCmdData cmdData=new LibCmdData();
        if (flv.arcMode) {
            cmdData.fileNames=new String[1];
            cmdData.fileNames[0]=flv.getArcName();
        }
        else
            cmdData.fileNames=flv.getSelected(false);
        // Unlike askRepair, an empty selection returns silently without a toast.
        if (cmdData.fileNames.length==0)
            return;
        // Output goes next to the first name only.
        cmdData.destPath=PathF.removeNameFromPath(cmdData.fileNames[0]);
        boolean revfile=cmdData.fileNames[0].endsWith(".rev") || cmdData.fileNames[0].endsWith(".REV");
        // A non-.rev archive in an unwritable folder is redirected to ExternalCard.getPath(true),
        // and the user is told through homeUsedInfo. .rev files keep their own folder.
        if (!revfile && !ExternalCard.isPathWritable(cmdData.destPath)) {
            cmdData.destPath=ExternalCard.getPath(true);
            ExternalCard.homeUsedInfo(callingActivity);
        }
        Intent intent=new Intent(callingActivity,BackgroundCommand.class);
        intent.putExtra("cmdoptype",6);
        intent.putExtra("cmddata",cmdData);
        callingActivity.startActivityForResult(intent,17);
    }

    /**
     * For "/sdcard/a.rar" this checks "/sdcard/fixed.a.rar" first, then "/sdcard/rebuilt.a.rar",
     * and returns null if neither exists. Only the original folder is searched, not a destination
     * substituted by doRepair.
     */
    public static String getRepairedName(String oldName) {
        String path=PathF.addEndSlash(PathF.removeNameFromPath(oldName));
        String name=PathF.pointToName(oldName);
        String fixedName=path+"fixed."+name;
        File f=new File(fixedName);
        if (!f.exists()) {
            fixedName=path+"rebuilt."+name;
            f=new File(fixedName);
            if (!f.exists())
                fixedName=null;
        }
        return fixedName;
    }
}
