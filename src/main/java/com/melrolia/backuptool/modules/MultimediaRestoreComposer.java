/*
 * Restores backed-up media files by collecting every file under a list of restore folders and
 * copying them, one per compose step, into internal storage at the same path relative to the
 * composer's parent folder. init must run first: it resolves the internal storage root and builds
 * the file list that getCount, isAfterLast and implementComposeOneEntity read through the shared
 * index. onEnd then broadcasts and asks the media scanner to index the destination root.
 */
package com.melrolia.backuptool.modules;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.melrolia.backuptool.StorageItemData;
import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MultimediaRestoreComposer extends Composer{

    private static final String CLASS_TAG = "App: /MultimediaRestoreComposer";

    /**
     * Folders to scan; only the two-argument constructor sets it, and init iterates it.
     */
    private List<String> mRestoreFolderList;
    private ArrayList<File> mFileList;

    private int mIndex;
    private String mDestStorage;

    public MultimediaRestoreComposer(Context context) {
        super(context);
    }

    public MultimediaRestoreComposer(Context context ,List<String> list) {
        super(context);
        mRestoreFolderList = list;
    }

    @Override
    public int getModuleType() {
        return ModuleType.TYPE_MULTIMEDIA;
    }

    @Override
    public int getCount() {
        int count = 0;
        if ( null != mFileList ) {
            count = mFileList.size();
        }
        return count;
    }

    @Override
    public boolean isAfterLast() {
        // Defaults to true so a composer whose init never built the list reports nothing left to
        // compose.
        boolean ret = true;
        if ( null != mFileList) {
            if ( mIndex >= mFileList.size() ) {
                ret = true;
            }else {
                ret = false;
            }
        }
        MyLogger.logD(CLASS_TAG, "isAfterLast():" + ret);
        return ret;
    }

    @Override
    public boolean init() {
        mIndex = 0;
        boolean ret = false;

        // Without an internal storage path there is nowhere to copy to, so init fails before
        // reading the folder list.
        StorageItemData intdata = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_INTERNAL);
        if ((intdata == null) || (intdata.getPath() == null)) {
            return ret;
        }
        mDestStorage = intdata.getPath();

        mFileList = new ArrayList<File>();

        for (int i = 0; i < mRestoreFolderList.size(); i++) {
            ArrayList<File> list = FileUtils.getAllFiles(mRestoreFolderList.get(i), "temp", false);
            mFileList.addAll(list);
        }

        // init succeeds only when at least one file was found.
        if ( null != mFileList && mFileList.size() > 0 ) {
            ret = true;
        }

        return ret;

    }

    @Override
    protected boolean implementComposeOneEntity() {
        boolean ret = false;
        // Post-increment moves past this file even when the copy below fails, so a bad file is
        // skipped rather than retried.
        File srcFile = mFileList.get(mIndex++);

        // Strips the parent folder prefix, so the source must lie under mParentFolderPath; e.g.
        // parent /sdcard/backup/Media, source /sdcard/backup/Media/DCIM/a.jpg and destination root
        // /storage/emulated/0 give /storage/emulated/0/DCIM/a.jpg.
        String subPath = srcFile.getAbsolutePath().substring(mParentFolderPath.length());
        String destPath = mDestStorage + subPath;
        File destFile = new File(destPath);
        try {
            ret = FileUtils.copyFile(srcFile, destFile, true);
        } catch (IOException e) {
            e.printStackTrace();
            if(mReporter != null) {
                mReporter.onErr(e);
            }
        }
        return ret;
    }

    @Override
    public boolean onEnd() {
        super.onEnd();
        Intent intent = new Intent("com.melrolia.backuptoolutil.MEDIA_MOUNTED", Uri.parse("file://"+ Environment.getExternalStorageDirectory()));
        mContext.sendBroadcast(intent);
        if ( null != mDestStorage) {
            // Scans the destination root so copied media can be indexed; the completion callback
            // does nothing.
            MediaScannerConnection.scanFile(mContext, new String[] { mDestStorage }, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        }
        return true;
    }
}
