/*
 * Backs up voice recordings by copying every file listed under the Recording folder of internal
 * storage, and of the SD card when one is available, into a Recording folder under
 * mParentFolderPath. init builds the file list. Each implementComposeOneEntity call copies the
 * file at mIndex, keeping its path relative to the Recording folder, and advances the index
 * whether or not the copy worked. onEnd sends a storage broadcast and asks the media scanner to
 * index the last copied file.
 */
package com.melrolia.backuptool.modules;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FihVoiceRecordBackupComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/FihVoiceRecordBackupComposer";
    /**
     * Names checked by getZipName and rename for clashes; init sets it to an empty list.
     */
    private ArrayList<String> mNameList;
    private ArrayList<File> mFileList;
    private int mIndex;
    /**
     * Destination of the most recent copy; onEnd passes only this one path to the media scanner.
     */
    private String mBackupFilePath = null;

    public FihVoiceRecordBackupComposer(Context context) {
        super(context);
    }

    @Override
    public final boolean init() {
        mIndex = 0;
        mFileList = new ArrayList<File>();

        List<File> list = FileUtils.getAllFiles(
        		SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_INTERNAL).getPath() +"/Recording", "temp", true);
        if (list != null) {
            mFileList.addAll(list);
        }
        if(SDCardUtils.isSdCardAvailable(mContext)){
        	list = FileUtils.getAllFiles(
        			SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_SDCARD).getPath() +"/Recording", "temp", true);
            if (list != null) {
                mFileList.addAll(list);
            }
        }
        // mFileList was just created, so this is always true.
        boolean result = (mFileList != null) ? true : false;
        mNameList = new ArrayList<String>();
        MyLogger.logD(CLASS_TAG, "init():" + result + ",count:" + getCount());
        return result;
    }

    @Override
    public final int getModuleType() {
        return ModuleType.TYPE_VOICERECORD;
    }

    @Override
    public final int getCount() {
        int count = 0;
        if (mFileList != null) {
            count = mFileList.size();
        }
        MyLogger.logD(CLASS_TAG, "getCount():" + count);
        return count;
    }

    @Override
    public final boolean isAfterLast() {
        // The end is reached when the list is missing or mIndex equals its size exactly.
        return ((mFileList != null) && (mIndex != mFileList.size())) ? false : true;
    }

    @Override
    public final boolean implementComposeOneEntity() {
        boolean result = false;
        try {
            if (mFileList == null) {
                return false;
            }
            File srcfileName = mFileList.get(mIndex);
            // create target file name
            String srcName = srcfileName.getAbsolutePath();
             // The relative path starts one character after the first "Recording" in the absolute
             // path, skipping its separator; e.g. /storage/x/Recording/sub/a.amr gives sub/a.amr,
             // copied to mParentFolderPath/Recording/sub/a.amr.
             int index = srcName.indexOf("Recording")
                    + "Recording".length();
             String subPath = srcName.substring(index + 1);
            String desfileName= mParentFolderPath + File.separator +
                    "Recording" + File.separator+ subPath;
            File file = new File(desfileName);
            mBackupFilePath = file.getAbsolutePath();
            result = FileUtils.copyFile(srcfileName, file, true);
            MyLogger.logD(CLASS_TAG, "destFileName = "+desfileName);
        } catch (FileNotFoundException e) {
            // A missing source file is only logged, not reported, and result stays false.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            if (mReporter != null) {
                mReporter.onErr(e);
            }
            MyLogger.logW(CLASS_TAG, "add voice record zip failed");
        }
        // Advanced after failures too, so a file that fails is skipped rather than retried.
        ++mIndex;
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onEnd() {
        super.onEnd();
        if (mFileList != null) {
            mFileList.clear();
        }
        
        // Sends the app's own media-mounted action, with the external storage root as its file
        // URI.
        Intent tempIntent = new Intent("com.melrolia.backuptoolutil.MEDIA_MOUNTED",
                Uri.parse("file://" + Environment.getExternalStorageDirectory()));
        mContext.sendBroadcast(tempIntent);
        if (mBackupFilePath != null) {
            MediaScannerConnection.scanFile(mContext, new String[]{mBackupFilePath}, null, new MediaScannerConnection.OnScanCompletedListener(){
                @Override
                public void onScanCompleted(String name, Uri uri) {
                }
            });
        }
        return true;
    }

    private String getZipName(String fileName) {
        if (mNameList.contains(fileName)) {
            return rename(fileName);
        } else {
            return fileName;
        }
    }

    /**
     * Builds name~i.ext for i from 1 to 4095 and returns the first alias not in mNameList, or null
     * if every one is taken. The stem is cut so the alias fits in 255 characters: for "a.mp3" and
     * i = 1, length = 255 - (1 + 1 + 4) = 249, so the whole stem fits and the result is "a~1.mp3".
     * The name is expected to contain a dot.
     */
    private String rename(String fileName) {
        final int MAXNAMELEN = 255;
        int i = 1;
        String alias = null;
        int dotIndex = fileName.lastIndexOf(".");
        for (; i < 4096; ++i) {

            int length = MAXNAMELEN - (Integer.toString(i).length() + 1 + fileName.length() - dotIndex);

            alias = fileName.subSequence(0, dotIndex <= length ? dotIndex : length) + "~"
                + i + fileName.subSequence(dotIndex, fileName.length());
            if (!mNameList.contains(alias)) {
                break;
            }
        }
        alias = (
            i < 4096) ? alias : null;
        return alias;
    }

}
