/*
 * Declares the native calls used for each archive command, and the data types they exchange with
 * it. A listing runs as libArcOpen, then repeated libArcGetItem calls that each fill a ListItem,
 * then libArcClose, which fills an FmtArcInfo. LibCmdData is Parcelable so that a command's
 * parameters can travel between activities in an Intent. The native side reads and writes its
 * fields directly.
 */
package com.ralnevex.rar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Java side of the archive engine, the native library "ralnevex_rar". Every command takes a
 * LibCmdData and reports progress, questions and messages through its BackgroundAPI.
 */
public class RarJni
{
  // libArcOpen returns one of these codes, 0 to LIBARCOPEN_MAXERROR, or else an open handle.
  public static final int LIBARCOPEN_NOMEMORY=0;
  /**
   * Because error codes go up to LIBARCOPEN_MAXERROR, any return above 255 is taken as a handle.
   */
  public static final int LIBARCOPEN_BADARC=1;
  public static final int LIBARCOPEN_OPENERROR=2;
  public static final int LIBARCOPEN_MAXERROR=255;

  // libArcGetItem returns the ordinal of one of these.
  public enum FMTGETITEM_CODE
  {
    /**
     * Only ordinals come back from the engine, so reordering these constants changes their
     * meaning.
     */
    FMTGETITEM_SUCCESS, FMTGETITEM_END, FMTGETITEM_CANCEL, FMTGETITEM_BROKEN, FMTGETITEM_UNEXPEOF
  }

  public static native int libGetBuildYear();

  public native void libAdd(LibCmdData data);

  public native void libExtract(LibCmdData data);

  public native void libDelete(LibCmdData data);

  public native void libRepair(LibCmdData data);

  public native void libRename(LibCmdData data);

  public native void libBenchmark(LibCmdData data);

  /**
   * Returns the archive comment as a string.
   */
  public native String libGetComment(LibCmdData data);

  public native long libArcOpen(LibCmdData data);

  public native int libArcGetItem(LibCmdData data,long handle,ListItem item);

  /**
   * Must be called with the handle from libArcOpen once the listing ends. The engine fills info at
   * that point.
   */
  public native void libArcClose(LibCmdData data,long handle,FmtArcInfo info);

  // Archive properties the engine fills when the listing is closed.
  public static class FmtArcInfo
  {
    String arcType="";
    String algoName="";
    String hostOS="";
    boolean solid,volume,encHeaders,comment;
    int volumeNumber,unpVer;
    long sfxSize,recoverySize;
  }

  public static class LibCmdData implements Parcelable
  {
    String command="";
    String arcName="";
    String arcPath="";
    String destPath;
    String[] fileNames=new String[0];
    char[] password;
    String generateMask="";
    /**
     * Formats that are only read can be opened but not created or changed.
     */
    int arcFormat; // 0 RAR, 1 ZIP, others for formats that are only read.
    boolean rar4;
    boolean separateArc,deleteFiles,solid,encryptHeaders,testArchived,blake2,showTime,genArcName;
    boolean keepBroken,noPath,arcToSubfolders,displayExtracted,volPause;
    int compMethod=3;
    int dictSize;
    int recoverySize;
    int recVolNumber;
    /**
     * Same char codes as the extraction options: '?' asks, 'Y' overwrites, 'N' skips.
     */
    int overwriteMode='?';
    /**
     * Defaults to the device's CPU count.
     */
    int threads=SystemF.getCpuNumber();
    long volSize;
    long freeMem;
    /**
     * After unparcelling this is null and must be set again before a native call.
     */
    BackgroundAPI api; // Where the engine reports to; not parcelled.

    public LibCmdData()
    {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, or every later value
     * shifts.
     */
    private LibCmdData(Parcel in)
    {
      command=in.readString();
      arcName=in.readString();
      arcPath=in.readString();
      destPath=in.readString();
      fileNames=in.createStringArray();
      password=in.createCharArray();
      generateMask=in.readString();
      arcFormat=in.readInt();
      // The flag array has 14 entries. Its order must match the array built in writeToParcel.
      boolean[] flags=in.createBooleanArray();
      rar4=flags[0]; separateArc=flags[1]; deleteFiles=flags[2]; solid=flags[3];
      encryptHeaders=flags[4]; testArchived=flags[5]; blake2=flags[6]; showTime=flags[7];
      genArcName=flags[8]; keepBroken=flags[9]; noPath=flags[10]; arcToSubfolders=flags[11];
      displayExtracted=flags[12]; volPause=flags[13];
      compMethod=in.readInt();
      dictSize=in.readInt();
      recoverySize=in.readInt();
      recVolNumber=in.readInt();
      overwriteMode=in.readInt();
      threads=in.readInt();
      volSize=in.readLong();
      freeMem=in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out,int flags)
    {
      out.writeString(command);
      out.writeString(arcName);
      out.writeString(arcPath);
      out.writeString(destPath);
      out.writeStringArray(fileNames);
      out.writeCharArray(password);
      out.writeString(generateMask);
      out.writeInt(arcFormat);
      // Adding a boolean field means adding it here and at the same index in the constructor.
      out.writeBooleanArray(new boolean[]{rar4,separateArc,deleteFiles,solid,encryptHeaders,
          testArchived,blake2,showTime,genArcName,keepBroken,noPath,arcToSubfolders,
          displayExtracted,volPause});
      out.writeInt(compMethod);
      out.writeInt(dictSize);
      out.writeInt(recoverySize);
      out.writeInt(recVolNumber);
      out.writeInt(overwriteMode);
      out.writeInt(threads);
      out.writeLong(volSize);
      out.writeLong(freeMem);
    }

    @Override
    public int describeContents()
    {
      // No file descriptors are parcelled, so the contents flags are 0.
      return 0;
    }

    public static final Parcelable.Creator<LibCmdData> CREATOR=new Parcelable.Creator<LibCmdData>()
    {
      public LibCmdData createFromParcel(Parcel in)
      {
        return new LibCmdData(in);
      }

      public LibCmdData[] newArray(int size)
      {
        return new LibCmdData[size];
      }
    };
  }
}
