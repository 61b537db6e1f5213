/*
 * Packs every ".note" file from the ".notes" folder of the SD card and internal storage into the
 * backup archive. init builds one list of file and storage-type pairs, SD card first. Each
 * implementComposeOneEntity call zips the next file beside the original, copies that zip into the
 * archive under Notes/sdcard/ or Notes/internal/, and deletes the local zip.
 */
package com.melrolia.backuptool.modules.cloud;

import android.content.Context;

import com.melrolia.backuptool.StorageItemData;
import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.modules.FihMemoFileInfo;
import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;
import com.melrolia.backuptool.utils.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class FihNoteBackupComposerCloud extends Composer {
	private static final String CLASS_TAG = "BackupRestore/FihNoteBackupComposer";
	
	/**
	 * Filled by init; getCount and isAfterLast read its size, and a null list counts as empty and
	 * finished.
	 */
	private ArrayList<FihMemoFileInfo> mFileList = null;
	/**
	 * Advanced once per implementComposeOneEntity call whatever the outcome, so isAfterLast's
	 * equality test is reached.
	 */
	private int mIndex;
	
	public FihNoteBackupComposerCloud(Context context) {
        super(context);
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
		return (mFileList == null || mIndex == mFileList.size()) ? true : false;	
	}

	@Override
	public boolean init() {
		boolean result = false;
		mIndex = 0;
		mFileList = new ArrayList<FihMemoFileInfo>();

		StorageItemData sdcard = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_SDCARD);
		if(sdcard != null){
			String sdcardNotePath = sdcard.getPath() + "/.notes";
			// listFiles returns null when the folder is missing, and filterFile passes that on as
			// null, so nothing is added.
			File[] sdcardNoteTables = new File(sdcardNotePath).listFiles();
			ArrayList<FihMemoFileInfo> sdcardNoteTablesArray = filterFile(sdcardNoteTables, SDCardUtils.TYPE_SDCARD);
			if(sdcardNoteTablesArray != null){
				mFileList.addAll(sdcardNoteTablesArray);
			}
		}
		
		StorageItemData phone = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_INTERNAL);
		if(phone != null){
			String phoneNotePath = phone.getPath() + "/.notes";
			File[] phoneNoteTables = new File(phoneNotePath).listFiles();
			ArrayList<FihMemoFileInfo> phoneNoteTablesArray = filterFile(phoneNoteTables, SDCardUtils.TYPE_INTERNAL);
			if(phoneNoteTablesArray != null){
				mFileList.addAll(phoneNoteTablesArray);
			}
		}
		
		MyLogger.logD(CLASS_TAG, "init():" + result + ",count:" + getCount());
		return result;
	}

	@Override
	protected boolean implementComposeOneEntity() {
	     boolean result = false;	
	     try {	        
	    	String memoName = null;
	    	// For "a.note" on the SD card the archive entry is "Notes/sdcard/a.note.zip", which
	    	// matches the prefix and ".note" that the restore side lists.
	    	if(mFileList.get(mIndex).getStorageType() == SDCardUtils.TYPE_SDCARD){
	    		memoName = "Notes" + File.separator 
	    				+ "sdcard" + File.separator 
	    				+ mFileList.get(mIndex).getMemoFile().getName();
	    	}else if(mFileList.get(mIndex).getStorageType() == SDCardUtils.TYPE_INTERNAL){
	    		memoName = "Notes" + File.separator 
	    				+ "internal" + File.separator 
	    				+ mFileList.get(mIndex).getMemoFile().getName();
	    	}
	    	if(memoName != null){
	    		String notePath = mFileList.get(mIndex).getMemoFile().toString(); 
	    		// The temporary zip sits next to the note itself, e.g. "<root>/.notes/a.note.zip",
	    		// and is removed once copied.
	    		String zipName = notePath + ".zip"; 
	    		ZipUtil.createZip(notePath, zipName);
	    		mZipHandler.addFileByFileName(zipName, memoName + ".zip");
	    		new File(zipName).delete();
	    		result = true;
	 		}else{
				result = false;
			}
   	        
	     } catch (FileNotFoundException e) {
	        // A missing file is only logged, without notifying the reporter.
	        MyLogger.logD(CLASS_TAG, "add memo zip failed");
	     } catch (IOException e1) {
	        if (mReporter != null) {
	            mReporter.onErr(e1);
	        }
	        MyLogger.logD(CLASS_TAG, "add memo zip failed");
	     } catch (Exception e) {
	        MyLogger.logD(CLASS_TAG, "add memo zip failed: " + e);
	     }
	    
	     mIndex++;
	     return result;
	}
	
	private ArrayList<FihMemoFileInfo> filterFile(File[] files,int storageType) {
		if(files == null){
			return null;
		}
		
		ArrayList<FihMemoFileInfo> array = new ArrayList<FihMemoFileInfo>();
		for(File file : files){
			// The extension is compared case-insensitively, so "A.NOTE" qualifies; files for which
			// getExt gives null are skipped.
			if(FileUtils.getExt(file) != null && FileUtils.getExt(file).equalsIgnoreCase("note")){
				array.add(new FihMemoFileInfo(file,storageType));
			}
		}
		
		return array;
	}
}
