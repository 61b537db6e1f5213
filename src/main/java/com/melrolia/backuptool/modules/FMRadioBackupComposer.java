/*
 * Copies FM radio recordings listed in the media store into the backup folder, one file per call.
 * init queries external audio for rows whose path lies in an "FM Radio" folder on internal
 * storage, and also on the SD card when one is available, and puts each cursor on its first row.
 * getCount and isAfterLast sum up and check those cursors, while implementComposeOneEntity copies
 * the current row's file under mParentFolderPath and moves that cursor on. init must run before
 * the others, and onEnd closes the cursors, sends a media-mounted broadcast and has the media
 * scanner scan the last copied file.
 */
package com.melrolia.backuptool.modules;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.MediaColumns;

import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FMRadioBackupComposer extends Composer {
	private final static String CLASS_TAG = "BackupRestore/FMRadioBackupComposer";
	/**
	 * Only one URI is listed; the cursor array is sized from this array, so each added URI gets
	 * its own cursor slot.
	 */
	private static final Uri[] mFMRadioUriArray = new Uri[] { Media.EXTERNAL_CONTENT_URI };
	private static final String[] projection = new String[] { MediaColumns._ID,
			MediaColumns.DATA };
	private Cursor[] mFMRadioCursorArray = new Cursor[mFMRadioUriArray.length];
	private ArrayList<String> mNameList;
	private String mBackupFilePath = null;

	public FMRadioBackupComposer(Context context) {
		super(context);
	}

	@Override
	public final boolean init() {
		boolean result = false;
		for (int i = 0; i < mFMRadioCursorArray.length; i++) {
			if (mFMRadioUriArray[i] == Media.EXTERNAL_CONTENT_URI) {
				String where = null;
				String value[] = null;
				// The leading and trailing % make the LIKE match any path containing "<internal
				// root>/FM Radio/", for example "/storage/emulated/0/FM Radio/rec1.aac".
				String defaultFolderPath = "%" + SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_INTERNAL).getPath()
						+ File.separator + "FM Radio" + File.separator + "%";
				if (SDCardUtils.isSdCardAvailable(mContext)) {
					String sdcardFolderPath = "%" + SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_SDCARD).getPath()
							+ File.separator + "FM Radio" + File.separator + "%";
					where = "_data like ? or _data like ?";
					value = new String[] { defaultFolderPath, sdcardFolderPath };
				} else {
					where = "_data like ?";
					value = new String[] { defaultFolderPath };
				}
				mFMRadioCursorArray[i] = mContext.getContentResolver().query(
						mFMRadioUriArray[i], projection, where, value, null);
			} else {
				mFMRadioCursorArray[i] = mContext.getContentResolver().query(
						mFMRadioUriArray[i], projection, null, null, null);
			}
			// result becomes true once any query returns a cursor, even one with zero rows.
			if (mFMRadioCursorArray[i] != null) {
				// Start with cursor to the first property (for backup
				// operation)
				mFMRadioCursorArray[i].moveToFirst();
				result = true;
			}
		}
		mNameList = new ArrayList<String>();
		MyLogger.logD(CLASS_TAG, "init():" + result + ",count:" + getCount());
		return result;
	}

	@Override
	public final int getModuleType() {
		return ModuleType.TYPE_FMRADIO;
	}

	@Override
	public final int getCount() {
		int count = 0;
		for (Cursor c : mFMRadioCursorArray) {
			// Null cursors from failed queries add nothing, so failed queries give a count of 0.
			if (c != null && c.getCount() > 0) {
				count += c.getCount();
			}
		}
		MyLogger.logD(CLASS_TAG, "getCount():" + count);
		return count;
	}

	@Override
	public final boolean isAfterLast() {
		// Stays true unless some non-null cursor still has rows, so when every query failed the
		// module reports itself finished at once.
		boolean result = true;
		for (Cursor c : mFMRadioCursorArray) {
			if (c != null && !c.isAfterLast()) {
				result = false;
				break;
			}
		}
		MyLogger.logD(CLASS_TAG, "isAfterLast():" + result);
		return result;
	}

	@Override
	public final boolean implementComposeOneEntity() {
		boolean result = false;
		// Each call handles just the first cursor that still has rows, and the break below stops
		// after one file.
		for (int i = 0; i < mFMRadioCursorArray.length; ++i) {
			if (mFMRadioCursorArray[i] != null
					&& !mFMRadioCursorArray[i].isAfterLast()) {
				int filePathCol = mFMRadioCursorArray[i]
						.getColumnIndexOrThrow(MediaColumns.DATA);
				String srcFileName = mFMRadioCursorArray[i]
						.getString(filePathCol);
				try {
					// The destination keeps the source's own file name: lastIndexOf finds the last
					// separator, so "/x/FM Radio/a.aac" becomes mParentFolderPath + "/FM
					// Radio/a.aac". A path with no separator gives -1, subSequence throws, and the
					// catch below logs it.
					String destName = mParentFolderPath + File.separator
							+ "FM Radio"
							+ srcFileName
									.subSequence(
											srcFileName.lastIndexOf(File.separator),
											srcFileName.length()).toString();
					if (destName != null) {
						try {
							result = FileUtils.copyFile(new File(srcFileName),
									new File(destName), true);
							// Set only when copyFile did not throw; onEnd scans just the last path
							// stored here.
							mBackupFilePath = destName;
						} catch (IOException e) {
							if (mReporter != null) {
								mReporter.onErr(e);
							}
							MyLogger.logD(CLASS_TAG,
									"Music: zip file fail");
						}
					}
					MyLogger.logD(CLASS_TAG, srcFileName + ",destName:"
							+ destName);
				} catch (StringIndexOutOfBoundsException e) {
					MyLogger.logE(CLASS_TAG,
							"Music:  StringIndexOutOfBoundsException");
					e.printStackTrace();
				}
				// The cursor advances even after a failed copy, so a bad row is skipped rather
				// than retried forever.
				mFMRadioCursorArray[i].moveToNext();
				break;
			}
		}
		return result;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public boolean onEnd() {
		super.onEnd();
		if (mNameList != null) {
			mNameList.clear();
		}
		for (Cursor c : mFMRadioCursorArray) {
			if (c != null) {
				c.close();
			}
		}
		// The intent's data is a file URI for the external storage root.
		Intent intent = new Intent("com.melrolia.backuptoolutil.MEDIA_MOUNTED", Uri.parse("file://"
				+ Environment.getExternalStorageDirectory()));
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
}
