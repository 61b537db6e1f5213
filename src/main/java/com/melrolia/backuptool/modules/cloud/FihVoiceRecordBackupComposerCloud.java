/*
 * Backs up voice recordings by copying files from the Recording folder of internal storage, and of
 * the SD card when one is available, into the backup zip. init walks both folders recursively into
 * mFileList. Each implementComposeOneEntity call adds the file at mIndex under its path starting
 * at "Recording/" and advances the index whether or not the copy succeeded.
 */
package com.melrolia.backuptool.modules.cloud;

import android.content.Context;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/// FihComposer for the backup of the voice record data to cloud
public class FihVoiceRecordBackupComposerCloud extends Composer{

    private static final String CLASS_TAG = "BackupRestore/FihVoiceRecordBackupComposerCloud";
    private ArrayList<String> mFileList;
    private int mIndex;
    private ArrayList<String> mNameList;

    public FihVoiceRecordBackupComposerCloud(Context context) {
        super(context);
    }

    @Override
    public final boolean init(){
        boolean result = false;

        mIndex = 0;
        mFileList = new ArrayList<String>();
        // The internal folder is always scanned; files whose names end with "temp" are left out.
        String intenalPath = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_INTERNAL).getPath() + "/Recording";
        addFiles(mFileList, intenalPath, "temp");
        if (SDCardUtils.isSdCardAvailable(mContext)) {
           String sdcardPath = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_SDCARD).getPath() + "/Recording";
           addFiles(mFileList, sdcardPath, "temp");
        }

        // mFileList was assigned just above, so result is true even when no recordings exist.
        if(mFileList != null){
            result = true;
        }

        mNameList = new ArrayList<String>();

        MyLogger.logD(CLASS_TAG, "init():" + result + ",count:" + getCount());
        return result;
    }

    @Override
    public final int getModuleType(){
        return ModuleType.TYPE_VOICERECORD;
    }

    @Override
    public final int getCount() {
        int count =0;

        if(mFileList != null){
            count = mFileList.size();
        }

        MyLogger.logD(CLASS_TAG, "getCount():" + count);
        return count;
    }

    @Override
    public final boolean isAfterLast(){
        boolean result;

        // Equality is enough here because mIndex starts at 0 and grows by one per entity.
        if(mFileList == null || mIndex == mFileList.size()){
            result = true;
        } else {
            result = false;
        }

        return  result;
    }

     /**
      * Depth-first walk that adds the absolute paths of regular files whose names do not end with
      * filter. A missing or unreadable directory gives null from listFiles and is skipped.
      */
     private void addFiles(ArrayList<String> filelist, String filePath, String filter) {
         File root = new File(filePath);
         File[] files = root.listFiles();
         if (files != null) {
             for (File file : files) {
                 if (file.isDirectory()) {
                     addFiles(filelist, file.getAbsolutePath(), filter);
                 } else {
                     if (!file.getName().endsWith(filter)) {
                         filelist.add(file.getAbsolutePath());
                     }
                 }
             }
         }
     }

    @Override
    public final boolean implementComposeOneEntity(){
        boolean result = false;
        try {
            if(mFileList == null){
                return false;
            }

            String srcfileName = mFileList.get(mIndex);
            String desfileName = mFileList.get(mIndex);
            // The zip name keeps the path from "Recording/" onward, so
            // "/storage/x/Recording/call/a.amr" is stored as "Recording/call/a.amr", and internal
            // and SD card copies share one layout.
            desfileName = desfileName.substring(desfileName.indexOf("Recording/"), desfileName.length());

            mZipHandler.addFileByFileName(srcfileName, desfileName);
            result = true;
        } catch (FileNotFoundException fe) {
        } catch (IOException ie) {
            MyLogger.logD(CLASS_TAG, "add memo zip failed");
        }

        // Incrementing outside the try means a failed file still counts as processed, and the loop
        // moves on.
        mIndex++;
        return result;
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public boolean onEnd(){
        super.onEnd();

        if(mFileList != null){
            mFileList.clear();
        }
        return true;
    }
}
