/*
 * Restores backed-up FM radio files from the backup's "FM Radio" subfolder into an "FM Radio"
 * folder under the device's default storage path, one file per call. init lists the backup folder
 * and fixes the destination; mIndex walks that list, and isAfterLast compares it with the list
 * size. When checkedCommand is true, onStart deletes the destination tree, along with its media
 * store rows, and makes copies overwrite. onEnd broadcasts a media-mounted intent and scans the
 * last restored file.
 */
package com.melrolia.backuptool.modules;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.MediaColumns;

import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FMRadioRestoreComposer extends Composer {
	private final static String CLASS_TAG = "BackupRestore/MusicRestoreComposer";
	private ArrayList<File> mFileNameList;
	/**
	 * Index of the next file to restore; it starts at 0 and only implementComposeOneEntity
	 * advances it.
	 */
	private int mIndex;
	private String mDestnationPath = null;
	/**
	 * Passed to copyFile as the overwrite flag; onStart replaces it with checkedCommand's result.
	 */
	private boolean mOverWritten = true;
	private String mBackupFilePath = null;

	public FMRadioRestoreComposer(Context context) {
		super(context);
	}

	@Override
	public final boolean init() {
		mFileNameList = new ArrayList<File>();
		String fileFolderPath = mParentFolderPath + File.separator + "FM Radio";
		File fileFolder = new File(fileFolderPath);
		// listFiles gives null when the folder is missing or unreadable, and that result goes to
		// constructFileList as is.
		File[] fileNames = fileFolder.listFiles();
		mFileNameList = FileUtils.constructFileList(fileNames);
		String storePath = Utils.getStorageDefaultPath(mContext);
		mDestnationPath = storePath + File.separator + "FM Radio";
		// init always succeeds
		boolean result = true;
		MyLogger.logD(CLASS_TAG, "init():" + result + ",count:"
				+ mFileNameList.size());
		return result;
	}

	@Override
	public final int getModuleType() {
		return ModuleType.TYPE_FMRADIO;
	}

	@Override
	public final int getCount() {
		int result = 0;
		if (mFileNameList != null) {
			result = mFileNameList.size();
		}
		MyLogger.logD(CLASS_TAG, "getCount():" + result);
		return result;
	}

	@Override
	public final boolean isAfterLast() {
		// Before init has built the list, this reports finished.
		boolean result = true;
		if (mFileNameList != null) {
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
		if (mDestnationPath == null)
			return result;
		// The caller must check isAfterLast first. The index moves on before the copy, so a failed
		// file is skipped, not retried.
		File currentSongFileName = mFileNameList.get(mIndex++);
		String currentSongFilePath = currentSongFileName.getAbsolutePath();
		// Keeps the backup file's name, so "<backup>/FM Radio/a.aac" restores to mDestnationPath +
		// "/a.aac".
		String destFileName = mDestnationPath
				+ currentSongFilePath.subSequence(
						currentSongFilePath.lastIndexOf(File.separator),
						currentSongFilePath.length()).toString();
		MyLogger.logD(CLASS_TAG, "Music: restoreOnePicture()," +
				"zipFileName:" + mZipFileName +
				"\nmusicName:" + currentSongFileName +
				"\ndestFileName:" + destFileName);
		try {
			result = FileUtils.copyFile(currentSongFileName, new File(
					destFileName), mOverWritten);
			mBackupFilePath = destFileName;
		} catch (IOException e) {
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
		mOverWritten = super.checkedCommand();

		// mDestnationPath is set only by init, so the deletion runs only when init came before
		// onStart.
		if ((super.checkedCommand()) && (mDestnationPath != null)) {
			File tmpFolder = new File(mDestnationPath);
			deleteFolder(tmpFolder);
		}
	}

	@Override
	public boolean onEnd() {
		super.onEnd();
		Intent intent = new Intent("com.melrolia.backuptoolutil.MEDIA_MOUNTED", Uri
				.parse("file://" + Environment.getExternalStorageDirectory()));
		mContext.sendBroadcast(intent);
		if (mBackupFilePath != null) {
			MediaScannerConnection.scanFile(mContext,
					new String[] { mBackupFilePath }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
						}
					});
		}
		return true;
	}

	/**
	 * Recursively removes a tree. For each file it first deletes media store rows whose path
	 * matches the file's absolute path, then the file; directories are emptied before they are
	 * removed.
	 */
	private void deleteFolder(File folder) {
		if (folder.exists()) {
			if (folder.isFile()) {
				int result = mContext.getContentResolver().delete(
						Media.EXTERNAL_CONTENT_URI,
						MediaColumns.DATA + " like ?",
						new String[] { folder.getAbsolutePath() });
				MyLogger.logD(CLASS_TAG, "deleteFolder():" + result
						+ ":" + folder.getAbsolutePath());
				folder.delete();
			} else if (folder.isDirectory()) {
				File[] files = folder.listFiles();
				for (int i = 0; i < files.length; ++i) {
					deleteFolder(files[i]);
				}
			}
			folder.delete();
		}
	}
}
