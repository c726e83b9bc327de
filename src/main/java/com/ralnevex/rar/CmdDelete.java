/*
 * Handles deletion in three ways. askDelete builds a confirmation message that fits the selection
 * and shows it through DlgFragment with id 2. doDelete passes the archive name and selected names
 * to BackgroundCommand as operation type 4 with request code 7. deleteItem removes files and
 * folders directly on disk.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.gpt.winrar.R;
import com.ralnevex.rar.RarJni.LibCmdData;

import java.io.File;

public class CmdDelete {
    public static void askDelete(Activity callingActivity, String[] selNames) {
        if (selNames.length==0)
            Toast.makeText(callingActivity,R.string.no_files_selected,Toast.LENGTH_SHORT).show();
        else {
            String msg;
            if (selNames.length==1)
                if (selNames[0].equals("*"))
                    msg=String.format(StrF.st(R.string.ask_del_entire_arc));
                else if (selNames[0].endsWith("/*"))
                    msg=String.format(StrF.st(R.string.ask_del_entire_folder),selNames[0].substring(0,selNames[0].length()-2));
                else
                    msg=String.format(StrF.st(R.string.ask_del_single),selNames[0]);
            else
                msg=String.format(StrF.st(R.string.ask_del_multiple),selNames.length);
            Bundle b=new Bundle();
            b.putInt("dfbtntype",1);
            b.putInt("dftitleid",R.string.maincmd_delete);
            b.putString("dfmsgstr",msg);
            DlgFragment.newInstance(b,callingActivity,2);
        }
    }

    /**
     * Deletes depth-first, children before their parent, because File.delete fails on a non-empty
     * directory. Symlinked folders are not descended, so only the link is removed. Children whose
     * absolute path is 2048 characters or longer are skipped, which leaves their parent non-empty.
     */
    public static void deleteItem(File fileItem, AsyncTask task) {
        if (fileItem.isDirectory() && !SystemF.isSymlink(fileItem)) {
            File[] dirlist=fileItem.listFiles();
            if (dirlist!=null)
                for (File f:dirlist)
                    if (f.getAbsolutePath().length()<2048)
                        deleteItem(f,task);
        }
        // A null task means the deletion cannot be cancelled. After cancellation the recursion
        // still walks the tree but deletes nothing more.
        if (task==null || !task.isCancelled())
            //noinspection ResultOfMethodCallIgnored
            fileItem.delete();
    }

    public static void doDelete(MainActivity callingActivity, String arcName, String[] selNames) {
        LibCmdData cmdData=new LibCmdData();
        cmdData.fileNames=selNames;
        cmdData.arcName=arcName;
        Intent intent=new Intent(callingActivity,BackgroundCommand.class);
        intent.putExtra("cmdoptype",4);
        intent.putExtra("cmddata",cmdData);
        callingActivity.startActivityForResult(intent,7);
    }
}
