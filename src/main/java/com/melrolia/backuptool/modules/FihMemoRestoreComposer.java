/*
 * Restores memo backups. init lists the files under Memo/sdcard and Memo/internal in
 * mParentFolderPath and resolves a live Memo destination folder for each side that has files. Each
 * implementComposeOneEntity call copies one file to the destination chosen by its parent folder
 * name and then broadcasts an intent. When checkedCommand() is true, onStart first clears the
 * internal destination, which happens only if init has already set mInternalPath. onEnd scans the
 * last path and adds a notes provider row for each Memo subfolder's memo.xml not yet recorded.
 */
package com.melrolia.backuptool.modules;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.melrolia.backuptool.StorageItemData;
import com.melrolia.backuptool.utils.DOMReadProject;
import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.Notes;
import com.melrolia.backuptool.utils.SDCardUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FihMemoRestoreComposer extends Composer {
	private static final String CLASS_TAG = "BackupRestore/FihMemoRestoreComposer";
	private int mIndex;
	/**
	 * Holds the SD card backup files first, then the internal ones, so the restore order follows
	 * that grouping.
	 */
	private ArrayList<File> mFileNameList;
	/**
	 * Stays null when the backup's sdcard folder is empty or no SD storage is found; files from
	 * that side are then skipped during restore.
	 */
	private String mSdCardPath = null;
	private String mInternalPath = null;
	/**
	 * Passed as copyFile's third argument; onStart replaces the default with checkedCommand().
	 */
	private boolean mOverWritten = true;
	private String mBackupFilePath = null;

	public FihMemoRestoreComposer(Context c) {
		super(c);
	}

	@Override
	public int getModuleType() {
		return ModuleType.TYPE_MEMO;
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
			// The >= comparison still ends the loop if the index is ever past the list size.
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
		String backupPath = mParentFolderPath + File.separator + "Memo";

		String sdFilePath = backupPath + File.separator + "sdcard";
		File[] files = new File(sdFilePath).listFiles();
		ArrayList<File> sdcardFileNameList = FileUtils
				.constructFileList(files);

		String internalFilePath = backupPath + File.separator + "internal";
		File[] files2 = new File(internalFilePath).listFiles();
		ArrayList<File> internalFileNameList = FileUtils
				.constructFileList(files2);

		// A destination is looked up only when that backup side has files, so an empty side leaves
		// its path null and refreshMemo skips it.
		if (sdcardFileNameList != null && sdcardFileNameList.size() > 0) {
			mFileNameList.addAll(sdcardFileNameList);
			StorageItemData sdStorage = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_SDCARD);
			if (sdStorage != null) {
				mSdCardPath = sdStorage.getPath() + "/Memo";
			}
		}
		if (internalFileNameList != null && internalFileNameList.size() > 0) {
			mFileNameList.addAll(internalFileNameList);
			StorageItemData phoneStorage = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_INTERNAL);
			if (phoneStorage != null) {
				mInternalPath = phoneStorage.getPath() + "/Memo";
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
		// The index is advanced before any early return, so a file with no destination still
		// counts as processed.
		File file = mFileNameList.get(mIndex++);
		// Parent folder names route each file, e.g. .../Memo/internal/Memo3 has parent "internal"
		// and is copied to mInternalPath + "/Memo3".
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
			// Set whenever copyFile returns without throwing, even if it returned false, so the
			// broadcast follows any completed copy attempt.
			needBroadcast = true;
		} catch (IOException e) {
			if (mReporter != null)
				mReporter.onErr(e);
			MyLogger.logD(CLASS_TAG, "unzipfile failed");
			e.printStackTrace();
		}

		if (needBroadcast) {
			// Sent once for every file that reached this point, not once per restore.
			mContext.sendBroadcast(new Intent("com.melrolia.notepad.action.BACKUP"));
		}

		return ret;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Both this flag and the clearing below depend on the same checkedCommand() result.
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
		
		if(mSdCardPath != null){
			// Each resolved destination is indexed into the notes provider after all files have
			// been copied.
			refreshMemo(mSdCardPath);	
		}
		
		if(mInternalPath != null){
			refreshMemo(mInternalPath);
		}		
        return true;
	}
	
	/**
	 * For each subfolder whose name starts with "Memo" and holds a readable memo.xml, queries
	 * Notes.CONTENT_URI for a row whose note column equals that XML path. A row is inserted only
	 * when none exists, so running restore again adds no duplicates and leaves existing rows
	 * unchanged. The title comes from DOMReadProject, with an empty string when it is null.
	 */
	private void refreshMemo(String path){ 
		File mFolder = new File(path);
    	if(mFolder.exists()){
    		for(File mSubFile : mFolder.listFiles()){
    		    if(mSubFile.exists() && mSubFile.isDirectory() && mSubFile.getName().startsWith("Memo")){
    		    	File mXmlFile = new File(mSubFile,"memo.xml");
    		    	if(mXmlFile.exists() && mXmlFile.isFile() && mXmlFile.canRead()){
    		    		String mXmlFileSrt = mXmlFile.toString();
    		    		boolean isExist = false;
    		    		// The absolute XML path string is the key used to tell whether a memo is
    		    		// already recorded.
    		    		Cursor mCursor = mContext.getContentResolver().query(Notes.CONTENT_URI, new String[] { "note" }, "note = ?", new String[] { mXmlFileSrt }, null);
    		    		if (mCursor != null) { 	              
    		                try {
    		                    if (mCursor.getCount() > 0) {
    		                        isExist = true;       
    		                    }
    		                }finally{
    		                    mCursor.close();
    		                } 		              
    		    		}
    		    		
    		    		if(!isExist){
    		    			DOMReadProject mXmlNote = new DOMReadProject(mXmlFile);
    		    			mXmlNote.readXml();
    		    			
    		    			ContentValues mValues = new ContentValues();
    		    			mValues.put("title", mXmlNote.getTitle() == null ? "" : mXmlNote.getTitle());
    		    			mValues.put("note",mXmlFileSrt);
    		    			// Two separate clock reads mean created and modified can differ by a
    		    			// millisecond.
    		    			mValues.put("created",System.currentTimeMillis());
    		    			mValues.put("modified",System.currentTimeMillis());

    		    			mContext.getContentResolver().insert(Notes.CONTENT_URI, mValues);
    		    		}
    		    	}
    		    }
    		}
    	} 
	}

	/**
	 * Removes every entry inside the internal destination folder through deleteFileOrFolder, while
	 * the SD destination is left untouched. It does nothing while mInternalPath is null, for
	 * example when init has not run or the backup had no internal files.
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
					FileUtils.deleteFileOrFolder(f);
				}
			}
		}
	}
}
