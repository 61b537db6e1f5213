/*
 * Restores note files from a backup zip into the ".notes" folder of the SD card or internal
 * storage. init lists archive entries under Notes/sdcard/ and Notes/internal/ whose names contain
 * ".note" and records the destination folder for each storage. Each implementComposeOneEntity call
 * extracts the next entry to "<internal root>/.Backup/" and unzips it into the destination.
 * onStart sets the overwrite flag and, when it is set, empties the internal ".notes" folder, which
 * only happens if init has already filled mInternalPath.
 */
package com.melrolia.backuptool.modules.cloud;

import android.content.Context;
import android.content.Intent;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;
import com.melrolia.backuptool.utils.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FihNoteRestoreComposerCloud extends Composer {
	private static final String CLASS_TAG = "BackupRestore/FihNoteRestoreComposer";

	/**
	 * "<sd root>/.notes/" when the archive has SD card entries and an SD card is present;
	 * otherwise null, and those entries return false.
	 */
	private String mSdCardPath = null;
	private String mInternalPath = null;
	private ArrayList<String> mFileNameList;
	private int mIndex;
	private boolean mOverWritten = true;
	
	public FihNoteRestoreComposerCloud(Context context) {
        super(context);
    }
	
	@Override
	public int getModuleType() {
		return ModuleType.TYPE_NOTE;
	}
	
	@Override
	public int getCount() {
		int count = 0;
		if (mFileNameList != null) {
			count = mFileNameList.size();
		}
		
        MyLogger.logD(CLASS_TAG, "getCount():" + count);
        return count;
	}	
	
	@Override
	public boolean isAfterLast() {
		boolean result = true;
		if (mFileNameList != null) {
			if (mIndex < mFileNameList.size()) {
				result = false;
			} else {
				result = true;
			}
		}
		
		MyLogger.logD(CLASS_TAG, "isAfterLast():" + result); 
		return result;
	}

	@Override
	public boolean init() {
		boolean result = false;
		
		mIndex = 0;
		mFileNameList = new ArrayList<String>();
		
		try {
			// With the escaped dot, the pattern asks for a literal ".note" after the folder
			// prefix, so "Notes/sdcard/a.note.zip" qualifies.
			ArrayList<String> sdcardFileList = (ArrayList<String>)BackupZip.GetFileList(mZipFileName, true, true, "Notes/sdcard/" + ".*\\.note.*");
			ArrayList<String> internalFileList = (ArrayList<String>)BackupZip.GetFileList(mZipFileName, true, true, "Notes/internal/" + ".*\\.note.*");
			
			if(sdcardFileList != null && sdcardFileList.size() > 0){
				mFileNameList.addAll(sdcardFileList);
				if (SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_SDCARD) != null) {
					String sdPath = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_SDCARD).getPath();
					StringBuilder sb = new StringBuilder();
					sb.append(sdPath).append("/.notes");
					sb.append(File.separator);
					mSdCardPath = sb.toString();
				}
			}
			if(internalFileList != null && internalFileList.size() > 0){
				mFileNameList.addAll(internalFileList);
				String internalPath = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_INTERNAL).getPath();
				StringBuilder sb = new StringBuilder();
				sb.append(internalPath).append("/.notes");
				sb.append(File.separator);
				mInternalPath = sb.toString();
			}
			
			result = true;
		} catch (IOException e) {
		    e.printStackTrace();
		}
		
		MyLogger.logD(CLASS_TAG, "init():" + result + ",count:" + mFileNameList.size());
        return result;		
	}

	@Override
	protected boolean implementComposeOneEntity() {
	     boolean result = false;
	     String destnationPath = null;;
	    
	     // The index moves on before any check, so a skipped or failing entry is not retried.
	     String fullFilename = mFileNameList.get(mIndex++);
	     if (fullFilename.startsWith("Notes/sdcard/"))
	     {
	       destnationPath = mSdCardPath;
	     }
	     else if (fullFilename.startsWith("Notes/internal"))
	     {
	       destnationPath = mInternalPath;
	     }
	     
	     if (destnationPath == null){
	    	 return result;
	     }

	     File tmpPath = new File(SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_INTERNAL).getPath() + "/.Backup/");
	     if (!tmpPath.exists())
	     {
	       tmpPath.mkdirs();
	     }
	     
	     File tempfile = new File(fullFilename);	 
	     String fileName = tempfile.getName();
	     // Only the bare file name is kept, so every entry is staged as "<internal
	     // root>/.Backup/<name>".
	     tempfile = new File(tmpPath, fileName);
	     
	     try {
	    	BackupZip.unZipFile(mZipFileName, fullFilename, tempfile.toString(), mOverWritten);	
	        // The zip holds the note under its own name, so "a.note.zip" gives "a.note" again.
	        // Entries without ".zip" are extracted but never unzipped.
	        if (fileName.indexOf(".zip") > -1) {
	        	File targetFile = new File(destnationPath+ fileName.substring(0, fileName.indexOf(".zip")));
	        	// Without overwrite, an existing note is kept; the staged zip is deleted in both
	        	// cases.
	        	if (mOverWritten || !targetFile.exists()) ZipUtil.unZip(tempfile.getPath(), destnationPath);
	         	tempfile.delete();
	        }
	        
	        mContext.sendBroadcast(new Intent("com.melrolia.notepad.action.BACKUP"));
	        result = true;
	    } catch (IOException e) {
		    if (mReporter != null) {
		        mReporter.onErr(e);	            
		    }
		    MyLogger.logD(CLASS_TAG, "unzipfile failed");
		    e.printStackTrace();
		} catch (Exception e1) {
		    MyLogger.logD(CLASS_TAG, "restore note entry failed: " + fullFilename);
		    e1.printStackTrace();
		}
		return result;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The flag is read here rather than in init, so it holds for every entry restored
		// afterwards.
		mOverWritten = super.checkedCommand();
		if(super.checkedCommand()){
			deleteAllNoteData();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void deleteAllNoteData(){
		if (mInternalPath == null) {
			return;
		}
		File f = new File(mInternalPath);
		File[] files = f.listFiles();
		if(files == null || files.length <= 0){
			return;
		}
		
		// Each direct child is deleted with File.delete; SD card notes are not cleared.
		for(File file : files){
			file.delete();
		}
	}
}
