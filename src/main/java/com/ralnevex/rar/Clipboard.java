/*
 * Process-wide single instance holding one pending copy-or-cut selection: a source archive name
 * and folder, the item names, and the cut flag. addNames replaces the whole selection and also
 * places the names on the system clipboard through SystemF. paste picks one of three
 * BackgroundCommand operations, according to whether the source and the destination are archives.
 * Each is started with startActivityForResult using its own request code: 20 for copy, 4 for
 * compress, 5 for extract. paste does not clear the stored selection.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;

// Application clipboard storing file names to copy, move, compress or extract.
public enum Clipboard {
    INSTANCE;

    private String srcArcName, srcArcDir;
    private String[] names;
    boolean cut;

    static public Clipboard getInstance() {
        return INSTANCE;
    }

    public void addNames(String _srcArcName, String _srcArcDir, String[] _names,
            boolean _cut)
    {
        srcArcName = _srcArcName;
        srcArcDir = _srcArcDir;
        // Empty list is stored as null.
        names = _names.length==0 ? null : _names;
        cut = _cut;

        // Joins the names with newlines, for example {"a","b"} becomes "a\nb".
        String namesList = "";
        for (String name : _names)
        {
            namesList += namesList.isEmpty() ? "" : "\n";
            namesList += name;
        }
        SystemF.copyToClipboard(namesList);
    }

    boolean isEmpty() {
        return names==null;
    }

    boolean isArcSource() {
        return srcArcName!=null;
    }

    public void paste(Activity activity, String arcName, String arcPath) {
        // Plain source and plain destination give a file copy. Plain source and an archive
        // destination compress into arcName. An archive source always extracts into arcPath,
        // whatever arcName is.
        if (srcArcName==null && arcName==null)
            startCopy(activity, arcPath);
        else
            if (srcArcName==null)
                startCompress(activity, arcName, arcPath);
            else
                startExtract(activity, arcPath);
    }

    private void startCopy(Activity activity, String arcPath) {
        RarJni.LibCmdData cmd = new RarJni.LibCmdData();
        cmd.fileNames = names;
        cmd.destPath = arcPath;
        // A cut selection deletes the source files after copying, turning the copy into a move.
        cmd.deleteFiles = cut;

        Intent intent = new Intent(activity, BackgroundCommand.class);
        intent.putExtra("cmdoptype", 8);
        intent.putExtra("cmddata", cmd);
        activity.startActivityForResult(intent, 20);
    }

    private void startCompress(Activity activity, String arcName, String arcPath) {
        GetArcNameActivity.ArchivingOptions options = new GetArcNameActivity.ArchivingOptions();
        ProfilesAdd.loadDefaultProfile(options);

        RarJni.LibCmdData cmd = new RarJni.LibCmdData();
        cmd.fileNames = names;
        cmd.arcName = arcName;
        // Format 0 is fixed here; the other settings come from the default profile.
        cmd.arcFormat = 0;
        cmd.arcPath = arcPath;
        cmd.deleteFiles = cut;
        cmd.compMethod = options.compMethod;
        cmd.dictSize = options.dictSize;
        // A dictionary size of 0 falls back to the range default given in MB, for example 32
        // becomes 33554432 bytes.
        if (cmd.dictSize == 0) {
            GetArcAdvancedFragment.DictRange range = new GetArcAdvancedFragment.DictRange();
            GetArcAdvancedFragment.getDictRange(range);
            cmd.dictSize = range.defaultDictSizeMB * 1024 * 1024;
        }
        cmd.recoverySize = options.recoverySize;
        cmd.testArchived = options.testArchived;
        cmd.blake2 = options.blake2;

        Intent intent = new Intent(activity, BackgroundCommand.class);
        intent.putExtra("cmdoptype", 1);
        intent.putExtra("cmddata", cmd);
        activity.startActivityForResult(intent, 4);
    }

    private void startExtract(Activity activity, String arcPath) {
        RarJni.LibCmdData cmd = new RarJni.LibCmdData();
        GetExtrOptActivity.readSavedSettings(cmd);
        cmd.arcName = srcArcName;
        cmd.arcPath = srcArcDir;
        cmd.fileNames = names;
        cmd.destPath = arcPath;
        // Set after readSavedSettings, so this fixed mode replaces any saved value.
        cmd.overwriteMode = 63;

        Intent intent = new Intent(activity, BackgroundCommand.class);
        intent.putExtra("cmdoptype", 2);
        intent.putExtra("cmddata", cmd);
        activity.startActivityForResult(intent, 5);
    }
}
