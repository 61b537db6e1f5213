/*
 * Restores note backups the same way memo restore does, but reads Notes/sdcard and Notes/internal
 * and writes to the .notes folder of each storage. init resolves a destination only for sides that
 * have backup files. Each compose call copies one file by parent folder name and broadcasts an
 * intent. onStart, when checkedCommand() is true, deletes the internal destination's entries
 * first, which happens only if init has set mInternalPath. onEnd only triggers a media scan and
 * adds no provider rows.
 */
package com.melrolia.backuptool.modules;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.melrolia.backuptool.StorageItemData;
import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FihNoteRestoreComposer extends Composer {
	private static final String CLASS_TAG = "BackupRestore/FihNoteRestoreComposer";
	private int mIndex;
	private ArrayList<File> mFileNameList;
	private String mSdCardPath = null;
	private String mInternalPath = null;
	private boolean mOverWritten = true;
	private String mBackupFilePath = null;

	public FihNoteRestoreComposer(Context c) {
		super(c);
	}

	@Override
	public int getModuleType() {
		return ModuleType.TYPE_NOTE;
	}

	@Override
	public int getCount() {
		int cnt = 0;
		if (mFileNameList != null) {
			cnt = mFileNameList.size();
		}

		MyLogger.logD(CLASS_TAG, "getCount():" + cnt);
		return cnt;
	}

	@Override
	public boolean isAfterLast() {
		boolean end = true;
		if (mFileNameList != null) {
			if (mIndex >= mFileNameList.size()) {
				end = true;
			} else {
				end = false;
			}
		}

		MyLogger.logD(CLASS_TAG, "isAfterLast():" + end);
		return end;
	}

	@Override
	public boolean init() {
		boolean ret = true;
		mIndex = 0;
		mFileNameList = new ArrayList<File>();
		// Reads the Notes folder written by the note backup.
		String backupPath = mParentFolderPath + File.separator + "Notes";

		String sdFilePath = backupPath + File.separator + "sdcard";
		File[] files = new File(sdFilePath).listFiles();
		ArrayList<File> sdcardFileNameList = FileUtils
				.constructFileList(files);

		String internalFilePath = backupPath + File.separator + "internal";
		File[] files2 = new File(internalFilePath).listFiles();
		ArrayList<File> internalFileNameList = FileUtils
				.constructFileList(files2);

		if (sdcardFileNameList != null && sdcardFileNameList.size() > 0) {
			mFileNameList.addAll(sdcardFileNameList);
			StorageItemData sdStorage = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_SDCARD);
			if (sdStorage != null) {
				// Restored files go back to the .notes folder on the same storage type they came
				// from.
				mSdCardPath = sdStorage.getPath() + "/.notes";
			}
		}
		if (internalFileNameList != null && internalFileNameList.size() > 0) {
			mFileNameList.addAll(internalFileNameList);
			StorageItemData phoneStorage = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_INTERNAL);
			if (phoneStorage != null) {
				mInternalPath = phoneStorage.getPath() + "/.notes";
			}
		}

		MyLogger.logD(CLASS_TAG, "init():" + ret + ",count:"
				+ mFileNameList.size());
		return ret;
	}

	@Override
	protected boolean implementComposeOneEntity() {
		boolean ret = false;
		boolean needBroadcast = false;
		String destnationPath = null;
		final String sdcardEndWith = "sdcard";
		final String internalEndWith = "internal";
		// Incremented before routing, so an unroutable file is skipped and isAfterLast still
		// advances.
		File file = mFileNameList.get(mIndex++);
		// Parent folder names route each file: "sdcard" goes to mSdCardPath, "internal" to
		// mInternalPath, and anything else returns false.
		if (file.getParentFile().getName().startsWith(sdcardEndWith)) {
			destnationPath = mSdCardPath;
		} else if (file.getParentFile().getName().startsWith(internalEndWith)) {
			destnationPath = mInternalPath;
		}
		if (destnationPath == null) {
			return ret;
		}

		String filename = destnationPath + File.separator + file.getName();
		File out = new File(filename);
		mBackupFilePath = filename;

		try {
			ret = FileUtils.copyFile(file, out, mOverWritten);
			// Set only when copyFile returns without throwing, whatever its boolean result.
			needBroadcast = true;
		} catch (IOException e) {
			if (mReporter != null)
				mReporter.onErr(e);
			MyLogger.logD(CLASS_TAG, "unzipfile failed");
			e.printStackTrace();
		}

		if (needBroadcast) {
			// Sends the same action string as memo restore, once per copied file.
			mContext.sendBroadcast(new Intent("com.melrolia.notepad.action.BACKUP"));
		}

		return ret;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Both the copy flag and the deletion below come from the same checkedCommand() result.
		mOverWritten = super.checkedCommand();

		if (super.checkedCommand()) {
			deleteAllMemoData();
			// Short pause after deleting the old data
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onEnd() {
		super.onEnd();
		if (mBackupFilePath != null) {
			MediaScannerConnection.scanFile(mContext,
					new String[] { mBackupFilePath }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
						}
					});
		}
		return true;
	}

	/**
	 * Deletes each entry of the internal .notes folder with File.delete, which removes only files
	 * and empty folders and whose result is ignored, so a non-empty subfolder remains.
	 */
	private void deleteAllMemoData() {
		/**
		 * Only data in phone storage is deleted here.
		 */
		if (mInternalPath != null) {
			File file = new File(mInternalPath);
			File[] files = file.listFiles();
			if (files != null && files.length > 0) {
				for (File f : files) {
					f.delete();
				}
			}
		}
	}
}
