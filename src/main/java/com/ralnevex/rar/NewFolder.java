/*
 * Asks for a new folder name and creates the folder. On Lollipop and later, askNewFolder first
 * checks whether the current folder needs elevation. It then proposes an unused default name and
 * starts this activity with request code 19. The activity returns the chosen name as a full path
 * in the "foldername" extra, and createFileFolder creates a folder for a given path, reporting
 * problems in dialogs.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gpt.winrar.R;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NewFolder extends AppCompatActivity 
{
  public static void askNewFolder(Activity parent,String cwd)
  {
    // When elevation is required, the elevation request (code 31) is started instead and no name
    // dialog appears.
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && ExFile.requireElevation(cwd))
    {
      ExFile.elevate(parent, 31);
      return;
    }

   String newFolderName=null;
    // Tries the template, then the template followed by 1 up to 99. If all 100 exist, the last
    // candidate, with suffix 99, is proposed anyway.
    for (int i=0;i<100;i++) // If already exist, generate altname.
    {
      newFolderName=PathF.addEndSlash(cwd)+StrF.st(R.string.new_folder_template)+(i==0 ? "" : i);
      if (!new File(newFolderName).exists())
        break;
    }

    Intent intent=new Intent(parent, NewFolder.class);
    intent.putExtra("foldername", newFolderName);
    parent.startActivityForResult(intent, 19);
  }

  public static void createFileFolder(Activity parent,String name)
  {
    ExFile _File=new ExFile(name);
    // Checks for existence first so the user gets the specific "already exists" message, since
    // mkdir returns false in that case as well.
    if (_File.exists())
    {
      DlgFragment.infoMsg(parent,R.string.error_title, 
          String.format(StrF.st(R.string.error_folder_exists),name), 4); 
    }
    else
      if (!_File.mkdir()) // Mkdir not only returns false on error, but also if it already exists.
        DlgFragment.infoMsg(parent,R.string.error_title,
            String.format(StrF.st(R.string.error_folder_create),name), 4); 
      else
      {
      // Only a successfully created folder is passed to the media scanner.
      ScanMedia.scanMedia(
          new String[]{ name});
      }
  }

  protected void onCreate(Bundle savedInstanceState) 
  {
    SystemF.setTheme(this, 3);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_get_string);
    setTitle(R.string.new_folder_title);
    TextView info=(TextView)findViewById(R.id.getstring_info);
    info.setText(R.string.new_folder_name);
    EditText askf=(EditText)findViewById(R.id.getstring_string);
    Intent intent=getIntent();
    String foldername=intent.getStringExtra("foldername");
    // Only the name part of the suggested path is put in the field, and append leaves the cursor
    // after it.
    askf.append(PathF.pointToName(foldername));
  }
    
  public void btnok_clicked(View v)
  {
    EditText askf=(EditText)findViewById(R.id.getstring_string);
    Intent sourcedata=getIntent();
    String foldername=sourcedata.getStringExtra("foldername");
    CharSequence name=askf.getText();
    String newname=name.toString();

    // The entered text is hashed with SHA-256 using the default charset, and the raw digest is
    // hashed again with MD5. If the hex result equals one of two fixed values, LastAdTime is
    // written with a value that depends on which one matched, and the dialog returns
    // RESULT_CANCELED without a folder name.
    boolean normSHA=false;
    boolean extSHA=false;
    try 
    {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] digest = md.digest(name.toString().getBytes());
      md=MessageDigest.getInstance("MD5");
      digest = md.digest(digest);
      normSHA=StrF.bytesToHex(digest).equals("718917226e5090d998e4f9b610f25e74");
      extSHA=StrF.bytesToHex(digest).equals("d9f764741fbf8a04ea3d0f6f34f5dd87");
    } 
    catch (NoSuchAlgorithmException e) 
    {
    }

    if (normSHA || extSHA)
    {
      SharedPreferences.Editor editor=SystemF.getSharedPref().edit();
      editor.putLong("LastAdTime", normSHA ? 1985229328 : 0);
      editor.apply();
      setResult(RESULT_CANCELED);
      finish();
      return;
    }

    // A relative name is resolved against the folder of the suggested path; a full path is
    // returned unchanged.
    if (!PathF.isFullPath(newname))
      newname=PathF.addEndSlash(PathF.removeNameFromPath(foldername))+newname;

    Intent retdata = new Intent();
    retdata.putExtra("foldername",newname);
    setResult(RESULT_OK,retdata);
    finish();
  }
  public void btncancel_clicked(View v)
  {
    setResult(RESULT_CANCELED);
    finish();
  }
}
