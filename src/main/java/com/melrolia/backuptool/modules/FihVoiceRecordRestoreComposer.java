/*
 * Restores recording files from the backup's "Recording" folder into a "Recording" folder under
 * the device's default storage path. init lists the backed-up files and sets the destination
 * folder. onStart reads the checked command, which both sets the overwrite flag and decides
 * whether the destination is emptied first. Each implementComposeOneEntity call copies one file
 * and advances mIndex until isAfterLast reports the end. onEnd asks for a media rescan. The
 * destination is only emptied when init has already set the destination path.
 */
package com.melrolia.backuptool.modules;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FihVoiceRecordRestoreComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/VoiceRecordRestoreComposer";
    /**
     * Destination folder, ending in a separator so a relative path can be appended directly. It
     * stays null until init runs, and while it is null implementComposeOneEntity returns false
     * without copying.
     */
    private String mDestnationPath = null;
    private ArrayList<File> mFileNameList;

    /**
     * Position in mFileNameList of the next file to restore.
     */
    private int mIndex;
    /**
     * Passed to FileUtils.copyFile as its overwrite flag; onStart replaces it with the
     * checked-command state.
     */
    private boolean mOverWritten = true;
    /**
     * Destination of the most recently copied file, and the only path that onEnd hands to the
     * media scanner.
     */
    private String mBackupFilePath = null;

    public FihVoiceRecordRestoreComposer(Context context) {
        super(context);
    }

    @Override
    public final int getModuleType() {
        return ModuleType.TYPE_VOICERECORD;
    }

    @Override
    public final int getCount() {
        // Reports 0 before init has built the list.
        int count = 0;

        if (null != mFileNameList) {
            count = mFileNameList.size();
        }
        MyLogger.logD(CLASS_TAG, "getCount():" + count);
        return count;
    }

    @Override
    public final boolean init() {
        boolean result = true;

        mFileNameList = new ArrayList<File>();
        String tempPath = null;
        // Source folder inside the backup that holds the recordings.
        tempPath = mParentFolderPath + File.separator + "Recording";
        mFileNameList = FileUtils.getAllFiles(tempPath, "temp", true);
        String path = Utils.getStorageDefaultPath(mContext);
        mDestnationPath = path + File.separator + "Recording"
                + File.separator;

        MyLogger.logD(CLASS_TAG, "init():" + result + ",count:"
                + mFileNameList.size());
        return result;
    }

    @Override
    public final boolean isAfterLast() {
        // Stays true while the list is null, so the restore loop sees no entities before init.
        boolean result = true;

        if (null != mFileNameList) {
            if (mIndex >= mFileNameList.size()) {
                result = true;
            } else {
                result = false;
            }
        }
        MyLogger.logD(CLASS_TAG, "isAfterLast():" + result);
        return result;
    }

    @Override
    public final boolean implementComposeOneEntity() {
        boolean result = false;
        if (null == mDestnationPath) {
            return result;
        }
        // The post-increment moves the index on even if the copy below throws, so a failing file
        // is not retried.
        File file = mFileNameList.get(mIndex++);

        String fileName = file.getAbsolutePath();
        int recordPathLength = "Recording".length();

        // Path relative to the "Recording" folder of the backup
        String path = fileName.substring((fileName.indexOf("Recording")
                + recordPathLength + 1));

        // For a source such as ".../backup/Recording/a/b.amr", indexOf finds the first
        // "Recording", adding 9 + 1 skips "Recording/", and "a/b.amr" is appended to the
        // destination folder.
        String destFileName = mDestnationPath + path;

        MyLogger.logD(CLASS_TAG,
                "Music: restoreOnePicture()," + "zipFileName:" + mZipFileName
                        + "\n" + "musicName:" + file + "\n" + "destFileName:"
                        + destFileName);
        try {
            // The entity counts as restored whenever copyFile returns without throwing, because
            // result is set to true afterwards whatever copyFile returned.
            result = FileUtils.copyFile(file, new File(destFileName),
                    mOverWritten);
            mBackupFilePath = destFileName;
            result = true;
        } catch (IOException e) {
            // The reporter is optional, so errors are only forwarded when one is attached.
            if (mReporter != null) {
                mReporter.onErr(e);
            }
            MyLogger.logD(CLASS_TAG, "unzipfile failed");
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The same checked state that allows overwriting also triggers the clean-out below.
        mOverWritten = super.checkedCommand();
        // Delete the existing recordings before restoring
        if (super.checkedCommand()) {
            if (mDestnationPath != null) {
                File tmpFolder = new File(mDestnationPath);
                deleteFolder(tmpFolder);
            }
        }
    }

    @Override
    public boolean onEnd() {
        // Ask for a media rescan of the external storage
        Intent intent = new Intent("com.melrolia.backuptoolutil.MEDIA_MOUNTED",
                Uri.parse("file://" + Environment.getExternalStorageDirectory()));
        // Sent before super.onEnd, carrying a file URI for the external storage root.
        mContext.sendBroadcast(intent);

        super.onEnd();

        // Null when no file was copied, in which case no scan is requested.
        if (mBackupFilePath != null) {
            MediaScannerConnection.scanFile(mContext, new String[] {
                mBackupFilePath
            }, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        }
        return true;
    }

    /**
     * Deletes recursively. For a file, it first removes MediaStore audio rows whose DATA column
     * matches the path through LIKE, so any % or _ in the path act as wildcards, and then deletes
     * the file. For a directory, it recurses into the children and then removes the directory
     * itself.
     */
    private void deleteFolder(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                int delete = mContext
                        .getContentResolver()
                        .delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Files.FileColumns.DATA
                                        + " like ?", new String[] {
                                    file.getAbsolutePath()
                                });
                MyLogger.logD(CLASS_TAG, "deleteFolder():" + delete + ":"
                        + file.getAbsolutePath());
                file.delete();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFolder(files[i]);
                }
            }
            // Removes a directory once its children have been deleted; for a plain file it runs
            // after the delete above.
            file.delete();
        }
    }
}
