/*
 * Receives the archive name and an ArcInfo through intent extras and formats them into one text
 * block from a string template. The comment button appears only when ArcInfo.comment is set. It
 * runs BackgroundCommand with request code 10, and a returned "arccmt" string opens InfoComment.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.gpt.winrar.R;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

/**
 * Properties of the open archive. When the archive has a comment, its button reads it in the
 * background (opType 10) and shows it in InfoComment.
 */
public class InfoArchive extends AppCompatActivity
{
  // Filled by BackgroundAsyncTask.taskList while the archive is read.
  public static class ArcInfo implements Serializable
  {
    /**
     * ArcInfo is Serializable so that showInfo can pass it as a single intent extra.
     */
    int arcFormat;
    boolean rar4;
    String format="";
    String algoName="";
    String hostOS="";
    boolean solid,volume,encHeaders,comment,encrypted;
    int volumeNumber,unpVer;
    long sfxSize,recoverySize,dictSize;
    long fileCount,dirCount,unpSize,packSize;
  }

  public static void showInfo(Activity parent,String arcName,ArcInfo arcInfo)
  {
    Intent intent=new Intent(parent,InfoArchive.class);
    intent.putExtra("arcname",arcName);
    intent.putExtra("arcinfo",arcInfo);
    parent.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,0);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_info_archive);
    String arcName=getIntent().getStringExtra("arcname");
    ArcInfo info=(ArcInfo)getIntent().getSerializableExtra("arcinfo");
    setTitle(PathF.pointToName(arcName));

    String yes=StrF.st(R.string.yes),no=StrF.st(R.string.no);
    // The RAR4 note is added only for format 0 (RAR) archives.
    String format=info.format+(info.arcFormat==0 && info.rar4 ? " ("+StrF.st(R.string.arcopt_rar4)+")" : "");
    // unpVer holds tenths: 29 is shown as 2.9.
    if (info.unpVer!=0)
      format+=", "+String.format(StrF.st(R.string.info_version),info.unpVer/10.0f);
    // A zero unpacked size gives ratio 0, which avoids dividing by it; so does a size at or above
    // this limit.
    int ratio=info.unpSize==0 || info.unpSize>=9223372034707292159L ? 0 :
        MixF.toPercentUnlim(info.packSize,info.unpSize);
    // The packed size shown is the archive file's length on disk, not info.packSize.
    String text=String.format(StrF.st(R.string.info_archive),arcName,format,info.algoName,
        info.fileCount,info.dirCount,StrF.getShortSize(info.unpSize),
        StrF.getShortSize(new File(arcName).length()),ratio,
        info.solid ? yes:no,info.volume ? String.format(Locale.US,"%s, %d",yes,info.volumeNumber+1):no,
        info.encrypted||info.encHeaders ? yes:no,info.encHeaders ? yes:no,
        info.dictSize>0 ? StrF.getShortSize(info.dictSize):"-",info.hostOS);
    ((TextView)findViewById(R.id.infoarc_text)).setText(text);
    // The button is hidden unless the archive reports a comment.
    findViewById(R.id.infoarc_comment).setVisibility(info.comment ? View.VISIBLE:View.GONE);
  }

  public void btncomment_clicked(View v)
  {
    RarJni.LibCmdData data=new RarJni.LibCmdData();
    data.arcName=getIntent().getStringExtra("arcname");
    Intent intent=new Intent(this,BackgroundCommand.class);
    // Both the operation type and the request code are 10; onActivityResult checks the same
    // request code.
    intent.putExtra("cmdoptype",10);
    intent.putExtra("cmddata",data);
    startActivityForResult(intent,10);
  }

  @Override
  protected void onActivityResult(int requestCode,int resultCode,Intent data)
  {
    super.onActivityResult(requestCode,resultCode,data);
    // A missing result intent or a null comment opens nothing.
    if (requestCode==10 && resultCode==RESULT_OK && data!=null && data.getStringExtra("arccmt")!=null)
    {
      Intent intent=new Intent(this,InfoComment.class);
      intent.putExtra("arccmt",data.getStringExtra("arccmt"));
      startActivity(intent);
    }
  }

  public void btnok_clicked(View v)
  {
    finish();
  }
}
