/*
 * Backs up note files by collecting entries with the extension "note" (any letter case) from the
 * .notes folder of the SD card storage and then of internal storage. Each
 * implementComposeOneEntity call copies one entry into Notes/sdcard or Notes/internal under
 * mParentFolderPath. init must run first, since it resets mIndex and builds the mFileList that the
 * counting and copy steps read. The copy loop ends when mIndex equals the list size. onEnd asks
 * the media scanner to index the last destination path only.
 */
package com.melrolia.backuptool.modules;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.melrolia.backuptool.StorageItemData;
import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class FihNoteBackupComposer extends Composer {
	private static final String CLASS_TAG = "BackupRestore/FihNoteBackupComposer";
	private ArrayList<FihMemoFileInfo> mFileList = null;
	private String mBackupFilePath = null;
	private int mIndex;

	public FihNoteBackupComposer(Context c) {
		super(c);
	}

	@Override
	public int getModuleType() {
		return ModuleType.TYPE_NOTE;
	}

	@Override
	public int getCount() {
		return mFileList != null ? mFileList.size() : 0;
	}

	@Override
	public boolean isAfterLast() {
		return mFileList == null ? true : mIndex == mFileList.size();
	}

	@Override
	public boolean init() {
		boolean ret = false;
		mIndex = 0;
		mFileList = new ArrayList<FihMemoFileInfo>();

		StorageItemData sd = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_SDCARD);
		if (sd != null) {
			// The source folder is .notes on each storage, while the backup side uses a folder
			// named Notes.
			String sdPath = sd.getPath() + "/.notes";
			File[] sdFiles = new File(sdPath).listFiles();
			ArrayList<FihMemoFileInfo> sdMemoFileList = filterFile(sdFiles, SDCardUtils.TYPE_SDCARD);
			if (sdMemoFileList != null) {
				mFileList.addAll(sdMemoFileList);
			}
		}

		sd = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_INTERNAL);
		if (sd != null) {
			String internalPath = sd.getPath() + "/.notes";
			File[] internalFiles = new File(internalPath).listFiles();
			ArrayList<FihMemoFileInfo> internalMemoFileList = filterFile(
					internalFiles, SDCardUtils.TYPE_INTERNAL);
			if (internalMemoFileList != null) {
				mFileList.addAll(internalMemoFileList);
			}
		}

		MyLogger.logD(CLASS_TAG, "init():" + ret + ",count:" + getCount());
		return ret;
	}

	@Override
	protected boolean implementComposeOneEntity() {
		boolean ret = false;
		String filePath = null;
		try {
			// The stored storage type picks the subfolder, e.g. internal a.note becomes
			// Notes/internal/a.note; any other type makes the call return false without copying.
			if (mFileList.get(mIndex).getStorageType() == SDCardUtils.TYPE_SDCARD) {
				filePath = mParentFolderPath + File.separator + "Notes"
						+ File.separator + "sdcard/"
						+ mFileList.get(mIndex).getMemoFile().getName();
			} else if (mFileList.get(mIndex).getStorageType() == SDCardUtils.TYPE_INTERNAL) {
				filePath = mParentFolderPath + File.separator + "Notes"
						+ File.separator
						+ "internal/"
						+ mFileList.get(mIndex).getMemoFile().getName();
			}
			if (filePath != null) {
				File out = new File(filePath);
				mBackupFilePath = filePath;
				ret = FileUtils.copyFile(mFileList.get(mIndex).getMemoFile(),
						out, true);
			} else {
				ret = false;
			}
		} catch (FileNotFoundException e) {
			// A missing source is only logged; unlike IOException, it is not passed to mReporter.
			MyLogger.logD(CLASS_TAG, "add memo file not found");
		} catch (IOException e) {
			if (mReporter != null)
				mReporter.onErr(e);
			MyLogger.logD(CLASS_TAG, "add memo zip failed");
		} catch(Exception e){
			e.printStackTrace();
		}
		// The index advances even when the copy threw, so one failing file does not stall the
		// loop.
		mIndex++;
		return ret;
	}

	/**
	 * Returns null for a null array, otherwise a possibly empty list of entries whose extension
	 * from FileUtils.getExt matches "note"; an entry with a null extension is left out.
	 */
	private ArrayList<FihMemoFileInfo> filterFile(File[] files, int storageType) {

		ArrayList<FihMemoFileInfo> fih_files_list = null;
		if (files == null) {
			return fih_files_list;
		}

		fih_files_list = new ArrayList<FihMemoFileInfo>();
		for (File f : files) {
			String anExt = FileUtils.getExt(f);
			if (anExt != null && anExt.equalsIgnoreCase("note")) {
				fih_files_list.add(new FihMemoFileInfo(f, storageType));
			}
		}

		return fih_files_list;
	}

	@Override
	public boolean onEnd() {
		super.onEnd();
		if (mBackupFilePath != null) {
			// Only the one path stored in mBackupFilePath is scanned.
			MediaScannerConnection.scanFile(mContext,
					new String[] { mBackupFilePath }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
						}
					});
		}
		return true;
	}
}
