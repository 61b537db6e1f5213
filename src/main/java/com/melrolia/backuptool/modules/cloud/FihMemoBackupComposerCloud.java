/*
 * Collects memo files from the Memo folder on the SD card and on internal storage, and adds each
 * one to the backup archive. Each compose call zips one memo into a temporary file beside it and
 * adds that file under "Memo/sdcard" or "Memo/internal". init builds mFileList; getCount and
 * isAfterLast are derived from that list and from mIndex.
 */
package com.melrolia.backuptool.modules.cloud;

import android.content.Context;

import com.melrolia.backuptool.StorageItemData;
import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.modules.FihMemoFileInfo;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;
import com.melrolia.backuptool.utils.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class FihMemoBackupComposerCloud extends Composer {
	private static final String CLASS_TAG = "BackupRestore/FihMemoBackupComposer";

	private int mIndex;

	private ArrayList<FihMemoFileInfo> mFileList = null;

	public FihMemoBackupComposerCloud(Context context) {
		super(context);
	}

	@Override
	public int getModuleType() {
		return ModuleType.TYPE_MEMO;
	}

	@Override
	public int getCount() {
		return mFileList != null ? mFileList.size() : 0;
	}

	@Override
	public boolean isAfterLast() {
		// A null list counts as finished, so no compose step runs before init has built the list.
		return mFileList == null || mIndex == mFileList.size();
	}

	@Override
	public boolean init() {
		mIndex = 0;
		mFileList = new ArrayList<FihMemoFileInfo>();

		// SD card files are added before internal ones, which fixes the order in which entities
		// are composed.
		StorageItemData sdItem = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_SDCARD);
		if (sdItem != null) {
			String pathName = sdItem.getPath() + "/" + "Memo";
			File file = new File(pathName);
			// listFiles gives null when the folder is missing; filterFile then returns null and
			// nothing is added for that storage.
			File[] files = file.listFiles();
			ArrayList<FihMemoFileInfo> fileList = filterFile(files, SDCardUtils.TYPE_SDCARD);
			if (fileList != null) {
				mFileList.addAll(fileList);
			}
		}

		sdItem = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_INTERNAL);
		if (sdItem != null) {
			String pathName = sdItem.getPath() + "/" + "Memo";
			File file = new File(pathName);
			File[] files = file.listFiles();
			ArrayList<FihMemoFileInfo> fileList = filterFile(files, SDCardUtils.TYPE_INTERNAL);
			if (fileList != null) {
				mFileList.addAll(fileList);
			}
		}

		boolean ret = false;

		MyLogger.logD(CLASS_TAG, "init():" + ret + ",count:" + getCount());

		return ret;
	}

	@Override
	protected boolean implementComposeOneEntity() {
		boolean ret = false;
		try {
			String outerName = null;

			// For example, an SD card file named Memo_1 becomes the archive entry
			// "Memo/sdcard/Memo_1.memo.zip".
			if (mFileList.get(mIndex).getStorageType() == SDCardUtils.TYPE_SDCARD) {
				outerName = "Memo" + File.separator + "sdcard"
						+ File.separator
						+ mFileList.get(mIndex).getMemoFile().getName();
			} else if (mFileList.get(mIndex).getStorageType() == SDCardUtils.TYPE_INTERNAL) {
				outerName = "Memo" + File.separator + "internal"
						+ File.separator
						+ mFileList.get(mIndex).getMemoFile().getName();
			}

			if (outerName != null) {

				String surceFileName = mFileList.get(mIndex).getMemoFile()
						.toString();
				// The temporary zip sits beside the source file; the finally block deletes it
				// whether or not adding it to the archive succeeded.
				String zipFileNameWithSuffix = surceFileName + ".memo.zip";
				try {
					ZipUtil.createZip(surceFileName, zipFileNameWithSuffix);
					mZipHandler
							.addFileByFileName(zipFileNameWithSuffix, outerName +".memo.zip");
				} finally {
					File memoFile = new File(zipFileNameWithSuffix);
					memoFile.delete();
				}

				ret = true;
			} else {
				ret = false;
			}
		} catch (FileNotFoundException e) {
			MyLogger.logD(CLASS_TAG, "memo file not found");
		} catch (IOException e) {
			// Only I/O failures are passed to mReporter; a missing file or any other exception is
			// just logged, and every failure leaves ret false.
			if (mReporter != null) {
				mReporter.onErr(e);
			}
			MyLogger.logD(CLASS_TAG, "add memo zip failed");
		} catch (Exception e) {
			MyLogger.logD(CLASS_TAG, "create memo zip failed");
		}

		// mIndex advances even when this file failed, so one bad memo is skipped instead of
		// retried forever.
		mIndex++;

		return ret;
	}

	private ArrayList<FihMemoFileInfo> filterFile(File[] files, int storageType) {
		if (files == null) {
			return null;
		} else {
			ArrayList<FihMemoFileInfo> fileList = new ArrayList<FihMemoFileInfo>();

			for (File item : files) {
				// Keeps any entry whose name starts with "Memo", tagging it with the storage it
				// came from.
				if (item.getName().startsWith("Memo")) {
					fileList.add(new FihMemoFileInfo(item, storageType));
				}
			}
			return fileList;
		}
	}

}
