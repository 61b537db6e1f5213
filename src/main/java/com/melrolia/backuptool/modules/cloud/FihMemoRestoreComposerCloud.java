/*
 * Restores memo folders from a backup zip onto the SD card and internal storage. init collects
 * archive entries under Memo/sdcard/ and Memo/internal/ and records a "Memo/" destination folder
 * for each storage. Each implementComposeOneEntity call extracts the next entry to a temporary
 * .Backup folder and, for ".memo.zip" entries, unpacks it into the matching destination. onStart
 * reads the overwrite choice and may empty the internal folder first, so init must run before it
 * for that wipe to reach anything. onEnd registers each restored memo.xml that the Notes provider
 * does not yet list.
 */
package com.melrolia.backuptool.modules.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.DOMReadProject;
import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.Notes;
import com.melrolia.backuptool.utils.SDCardUtils;
import com.melrolia.backuptool.utils.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FihMemoRestoreComposerCloud extends Composer {
	private static final String CLASS_TAG = "BackupRestore/FihMemoRestoreComposer";

	/**
	 * Destination for SD card entries, "<sd root>/Memo/". It stays null when the archive has none
	 * or no SD card is found, and then those entries are skipped.
	 */
	private String mSdCardPath = null;
	private String mInternalPath = null;
	private ArrayList<String> mFileNameList;
	private int mIndex;
	/**
	 * Whether extraction may replace existing files; onStart sets it from checkedCommand.
	 */
	private boolean mOverWritten = true;
	
	public FihMemoRestoreComposerCloud(Context context) {
        super(context);
    }
	
	@Override
	public int getModuleType() {
		return ModuleType.TYPE_MEMO;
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
			// The SD card list is added first, so its entries are restored before the internal
			// ones.
			ArrayList<String> sdcardFileList = (ArrayList<String>)BackupZip.GetFileList(mZipFileName, true, true, "Memo/sdcard/Memo.*");
			ArrayList<String> internalFileList = (ArrayList<String>)BackupZip.GetFileList(mZipFileName, true, true, "Memo/internal/Memo.*");
			
			if(sdcardFileList != null && sdcardFileList.size() > 0){
				mFileNameList.addAll(sdcardFileList);
				// Entries are still queued without an SD card; with mSdCardPath left null, each of
				// them returns false.
				if (SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_SDCARD) != null) {
					String sdPath = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_SDCARD).getPath();
					StringBuilder sb = new StringBuilder();
					sb.append(sdPath).append("/Memo");
					sb.append(File.separator);
					mSdCardPath = sb.toString();
				}
			}
			if(internalFileList != null && internalFileList.size() > 0){
				mFileNameList.addAll(internalFileList);
				String internalPath = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_INTERNAL).getPath();
				StringBuilder sb = new StringBuilder();
				sb.append(internalPath).append("/Memo");
				sb.append(File.separator);
				mInternalPath = sb.toString();
			}
			
			// Reaching here means both lists were read. An IOException leaves result false but
			// keeps any entries already added.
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
	    
	     // The index advances before any check, so a skipped or failed entry is never retried.
	     String fullFilename = mFileNameList.get(mIndex++);
	     // The internal prefix is matched without a trailing slash, so any name starting with
	     // "Memo/internal" picks mInternalPath.
	     if (fullFilename.startsWith("Memo/sdcard/"))
	     {
	       destnationPath = mSdCardPath;
	     }
	     else if (fullFilename.startsWith("Memo/internal"))
	     {
	       destnationPath = mInternalPath;
	     }
	     
	     if (destnationPath == null){
	    	 return result;
	     }

	     // Every entry is first extracted into "<internal root>/.Backup/", created on demand,
	     // under its bare file name.
	     File tmpPath = new File(SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_INTERNAL).getPath() + "/.Backup/");
	     if (!tmpPath.exists())
	     {
	       tmpPath.mkdirs();
	     }
	     
	     File tempfile = new File(fullFilename);	 
	     String fileName = tempfile.getName();
	     tempfile = new File(tmpPath, fileName);
	     
	     try {
	    	BackupZip.unZipFile(mZipFileName, fullFilename, tempfile.toString(), mOverWritten);	
	        // Only names containing ".memo.zip" are unzipped, so "Memo1.memo.zip" lands as the
	        // folder "Memo1" in the destination folder. Other entries stay in the temporary folder.
	        if (fileName.indexOf(".memo.zip") > -1) {
	        	File targetFile = new File(destnationPath+ fileName.substring(0, fileName.indexOf(".memo.zip")));
	        	// When not overwriting, an existing target folder is left untouched, but the
	        	// temporary zip is still deleted.
	        	if (mOverWritten || !targetFile.exists()) ZipUtil.unZip(tempfile.getPath(), destnationPath);
	         	tempfile.delete();
	        }
	        
	        // The broadcast goes out once per entry, including entries that were only copied to
	        // the temporary folder.
	        mContext.sendBroadcast(new Intent("com.melrolia.notepad.action.BACKUP"));
	        result = true;
	    } catch (IOException e) {
		    if (mReporter != null) {
		        mReporter.onErr(e);	            
		    }
		    MyLogger.logD(CLASS_TAG, "unzipfile failed");
		    e.printStackTrace();
		} catch (Exception e1) {
		}
		return result;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		mOverWritten = super.checkedCommand();
		if(super.checkedCommand()){
			// Only the internal Memo folder is emptied; SD card contents stay and are replaced
			// entry by entry.
			deleteAllMemoData();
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

		// Only folders set by init are rescanned, so storage with no archived memos is left alone.
		if (mSdCardPath != null){
			refreshMemo(mSdCardPath);
		}
		if (mInternalPath != null){
			refreshMemo(mInternalPath);
		}
		
		return true;
	}
	
	/**
	 * Scans subfolders whose names start with "Memo" for a readable memo.xml. The file's full
	 * path, e.g. "<root>/Memo/Memo1/memo.xml", is the key looked up in the note column.
	 */
	private void refreshMemo(String filePath){
		File path = new File(filePath);
		if(!path.exists()){
			return;
		}
		
		File[] files = path.listFiles();
		
		for(File d : files){
			if(d.exists() && d.isDirectory() && d.getName().startsWith("Memo")){
				File f = new File(d,"memo.xml");
				if(f.exists() && f.isFile() && f.canRead()){
	                boolean inTable = false;
	                String memoFile = f.toString();
	                Cursor cur = mContext.getContentResolver().query(Notes.CONTENT_URI, new String[] { "note" }, "note = ?",
	                		new String[] { memoFile },
							null);
	                if(cur != null){
	                	try{
	                		inTable = cur.getCount() > 0?true:false;
	                	}finally{
	                		cur.close();
	                	}
	                }
	                
	                // A new row takes its title from the XML, or "" when there is none, and both
	                // timestamps are set to the current time.
	                if(!inTable){
	                	DOMReadProject dom = new DOMReadProject(f);
	    				dom.readXml();
	    				ContentValues values = new ContentValues();
	    				values.put("title", dom.getTitle()==null?"":dom.getTitle());
	    				values.put("note", memoFile);
	    				values.put("created", System.currentTimeMillis());
	    				values.put("modified", System.currentTimeMillis());
	    				mContext.getContentResolver().insert(Notes.CONTENT_URI, values);
	                }
	                
				}
			}
		}
	}
	
	private void deleteAllMemoData(){
		if (mInternalPath == null){
			return;
		}
		// Every child is removed with FileUtils.deleteFileOrFolder, so folders go as well as
		// files.
		File f = new File(mInternalPath);
		File[] files = f.listFiles();
		if(files == null || files.length <= 0){
			return;
		}
		
		for(File file : files){
			FileUtils.deleteFileOrFolder(file);
		}
	}
}
