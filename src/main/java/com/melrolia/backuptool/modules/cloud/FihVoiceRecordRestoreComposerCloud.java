/*
 * Restores voice recordings from a backup zip by unpacking every entry under "Recording/" into the
 * default storage path. init lists the entries and fixes the destination root, and onStart may
 * delete the existing Recording folder together with its media-store rows. Each
 * implementComposeOneEntity extracts one entry, and onEnd broadcasts an intent naming the external
 * storage directory. init must run before onStart, because the deletion needs mDestnationPath.
 */
package com.melrolia.backuptool.modules.cloud;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;
import com.melrolia.backuptool.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FihVoiceRecordRestoreComposerCloud extends Composer {
    private static final String CLASS_TAG = "BackupRestore/VoiceRecordRestoreComposer";
    public FihVoiceRecordRestoreComposerCloud(Context context) {
        super(context);
    }
    private ArrayList<String> mFileNameList;

    private String mDestnationPath = null;
    private int mIndex ;

    /**
     * Set from the checked command in onStart and passed to BackupZip.unZipFile for each entry.
     */
    private boolean mOverWritten = true;

    @Override
    public final boolean init(){
        boolean result = false;
        mFileNameList = new ArrayList<String>();
        try {
            mFileNameList = (ArrayList<String>) BackupZip.GetFileList(mZipFileName, true, true, "Recording/.*");
            SDCardUtils.getStoragePath(mContext);
            String internalPath = Utils.getStorageDefaultPath(mContext);
            // Entries are joined to this root, so "Recording/a.amr" lands at "<default
            // path>/Recording/a.amr".
            mDestnationPath = internalPath + File.separator;
            result = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        MyLogger.logD(CLASS_TAG,"init():" + result + ",count:" + mFileNameList.size());
        return result;
    }

    @Override
    public final int getModuleType(){
        return ModuleType.TYPE_VOICERECORD;
    }

    @Override
    public final int getCount() {
        int count =0;

        if(mFileNameList!=null){
            count = mFileNameList.size();
        }

        MyLogger.logD(CLASS_TAG,"getCount():" + count);
        return count;
    }

    @Override
    public final boolean isAfterLast(){
        boolean result = true;

        if(mFileNameList!=null){
            if(mIndex >= mFileNameList.size()){
                result =true;
            }else{
                result =false;
            }
        }

        MyLogger.logD(CLASS_TAG,"isAfterLast():" + result);
        return  result;
    }

    @Override
    public final boolean implementComposeOneEntity(){
        boolean result = false;
        // This is null only when init failed or was not called; in that case the entry is not
        // consumed.
        if(mDestnationPath == null){
            return result;
        }

        String musicName = mFileNameList.get(mIndex++);
        String destFileName = mDestnationPath + musicName;

        MyLogger.logD(CLASS_TAG, "Music: restoreOnePicture(),zipFileName:"+mZipFileName
                +"\nmusicName:"+musicName
                +"\ndestFileName:"+destFileName);
        try {
            // Rejects entry names that resolve outside the root, such as "Recording/../../x". The
            // failure goes through the same reporter path as an unzip error.
            if (!isInsideFolder(mDestnationPath, destFileName)) {
                throw new IOException("Entry outside of destination folder: " + musicName);
            }
            BackupZip.unZipFile(mZipFileName,musicName,destFileName,mOverWritten);
            result = true;
        } catch (IOException ex) {
            if(mReporter!=null)mReporter.onErr(ex);
            MyLogger.logD(CLASS_TAG, "unzipfile failed");
            ex.printStackTrace();
        }

        return result;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Overwriting and the pre-delete both follow the checked command.
        mOverWritten = super.checkedCommand();
        if (super.checkedCommand() && mDestnationPath != null) {
            File tmpFolder = new File(mDestnationPath + "Recording/");
            deleteFolder(tmpFolder);
        }
    }

    @Override
    public boolean onEnd() {
        super.onEnd();

        Intent intent = new Intent("com.melrolia.backuptoolutil.MEDIA_MOUNTED");
        intent.setData(Uri.parse("file://" + Environment.getExternalStorageDirectory()));
        mContext.sendBroadcast(intent);

        return true;
    }

    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // Appending the separator stops a sibling such as "/data2" from matching the base "/data".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    private void deleteFolder(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                // The media-store row for the file's path is removed before the file itself, so
                // the audio index keeps no entry for a deleted file. The argument adds no
                // wildcards, so it matches the full path.
                int nRet = mContext.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Audio.AudioColumns.DATA + " like ?", new String[]{file.getAbsolutePath()});
                MyLogger.logD(CLASS_TAG, "deleteFolder():" + nRet + ":" +file.getAbsolutePath());
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFolder(files[i]);
                }
            }
            // Directories are removed after their children, because delete fails on a directory
            // that is not empty.
            file.delete();
        }
    }
}
