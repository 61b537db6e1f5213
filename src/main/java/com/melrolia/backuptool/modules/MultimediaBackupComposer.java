/*
 * Backs up MediaStore files of media types 1 and 3 found on internal storage into
 * mParentFolderPath, keeping each file's path below the storage root. init builds the query,
 * optionally limited to the parent folder IDs passed in paraL and always limited to paths under
 * internal storage, then opens a cursor. Each implementComposeOneEntity call copies the current
 * row's file and advances the cursor. onEnd sends a media-mounted broadcast, scans the multimedia
 * path and closes the cursor.
 */
package com.melrolia.backuptool.modules;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.melrolia.backuptool.StorageItemData;
import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.SDCardUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MultimediaBackupComposer extends Composer {

	private static final String[] PROJECTION = new String[] {
		MediaStore.Files.FileColumns._ID,
	     MediaStore.Files.FileColumns.DATA,
	};
	private static final Uri URI = MediaStore.Files.getContentUri("external");
	
	private Cursor mCursor = null;
	
	/**
	 * Built by constructSelection; mArgs holds the parent IDs bound to its "?" placeholders, or
	 * null when no IDs were given.
	 */
	private String mSelection;
	private String[] mArgs;
	private ArrayList<String> mParameter;
	private String mMediaPath = null;
	/**
	 * Internal storage root; its length is stripped from each source path.
	 */
	private String mStartStr;
	
	public MultimediaBackupComposer(Context context, ArrayList<String> paraL) {
		super(context);
		mParameter = paraL;
	}

	@Override
	public int getModuleType() {
		return ModuleType.TYPE_MULTIMEDIA;
	}

	@Override
	public int getCount() {
		int count = 0;
		if(mCursor != null)
			count = mCursor.getCount();
		return count;
	}

	@Override
	public boolean isAfterLast() {
		boolean res = true;
		if (mCursor != null)
			res = mCursor.isAfterLast();
		return res;
	}

	@Override
	public boolean init() {
		boolean res = true;
		mMediaPath = SDCardUtils.getMultimediaPath(mContext);
		StorageItemData sd = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_INTERNAL);
		// Without an internal storage path no query runs; the cursor stays null, so getCount
		// returns 0 and isAfterLast returns true.
		if ((sd == null) || (sd.getPath() == null)) {
			return false;
		}
		mStartStr = sd.getPath();
		
		mSelection = constructSelection();
		// constructSelection never returns an empty string, so the prefix filter is always added;
		// for a root "/storage/emulated/0" it appends a like pattern '/storage/emulated/0%'.
		if((sd != null) && (sd.getPath() != null) && (mSelection != null) && (mSelection.length()>0)){
			mSelection +=" and " + MediaStore.Files.FileColumns.DATA + " like '"
					+sd.getPath() + "%'";
		}
		
		Log.d("MultimediaBackupComposer","-- Selection: "+mSelection);
		mCursor = mContext.getContentResolver().query(URI, PROJECTION, mSelection,
				mArgs,
				null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		} else {
			res = false;
		}
		return res;
	}

	@Override
	protected boolean implementComposeOneEntity() {
		boolean res = false;
		File destFile = null;
		
		String srcPath = mCursor.getString(mCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
			// keep the path relative to the storage root
			String subPath = srcPath.substring(mStartStr.length());
			String destPath = mParentFolderPath;
			// For example, source "/storage/emulated/0/DCIM/a.jpg" with root "/storage/emulated/0"
			// gives subPath "/DCIM/a.jpg", copied to mParentFolderPath + "/DCIM/a.jpg".
			destFile = new File(destPath+subPath);
			
				try {
					res = FileUtils.copyFile(new File(srcPath), destFile, true);
				} catch (IOException e) {
					e.printStackTrace();
					if (mReporter != null) {
						mReporter.onErr(e);
					}
				}
		mCursor.moveToNext();
		return res;
	}
	
	/**
	 * With two parent IDs this builds "parent in (?,? ) and media_type in (1, 3)" and fills mArgs
	 * with both IDs in order.
	 */
	private String constructSelection() {
		StringBuilder builder=new StringBuilder();
		if(mParameter.size()>0) {
			mArgs=new String[mParameter.size()];
			builder.append(MediaStore.Files.FileColumns.PARENT + " in (");
			for(int i=0;i<mParameter.size();i++) {
				if(i<(mParameter.size()-1)) {
					builder.append("?,");
				} else 
					builder.append("? )");
				mArgs[i]=mParameter.get(i);
			}
			// images and videos only
			builder.append(" and " + MediaStore.Files.FileColumns.MEDIA_TYPE + " in (1, 3)");
		} else  {
			mArgs = null;
			builder.append(MediaStore.Files.FileColumns.MEDIA_TYPE + " in (1, 3)");
		}
		
		return builder.toString();
	}
	
	
	/**
	 * Called when finish to compose data
	 */
	@Override
	public boolean onEnd() {
		super.onEnd();
		//send broadcast
		Intent intent = new Intent("com.melrolia.backuptoolutil.MEDIA_MOUNTED", 
				Uri.parse("file://" + Environment.getExternalStorageDirectory())); 
		mContext.sendBroadcast(intent);
		
		// The scan runs only when getMultimediaPath returned a path, and its completion callback
		// does nothing.
		if(mMediaPath != null)
		MediaScannerConnection.scanFile(mContext, new String[] {mMediaPath}, null,
			    new MediaScannerConnection.OnScanCompletedListener() {
			public void onScanCompleted(String path, Uri uri) {
			}
		});
		if(mCursor !=null){
			mCursor.close();
			mCursor = null;
		}
		return true;
	}
}
