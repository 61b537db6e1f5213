package com.melrolia.backuptool.modules.cloud;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.MediaColumns;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;

import java.io.File;
import java.io.IOException;

/**
 * Backs up the audio files under the "FM Radio" folders into the zip, one file per compose call,
 * as "FM Radio/<name>".
 */
public class FMRadioBackupComposerCloud extends Composer {
	private static final String CLASS_TAG = "BackupRestore/FMRadioBackupComposerCloud";
	private static final Uri[] mFMRadioUriArray = new Uri[] { Media.EXTERNAL_CONTENT_URI };
	private static final String[] projection = new String[] { MediaColumns._ID,
			MediaColumns.DATA };
	private Cursor[] mFMRadioCursorArray = new Cursor[mFMRadioUriArray.length];

	public FMRadioBackupComposerCloud(Context context) {
		super(context);
	}

	@Override
	public final boolean init() {
		boolean result = false;
		for (int i = 0; i < mFMRadioCursorArray.length; i++) {
			String defaultFolderPath = "%" + SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_INTERNAL).getPath()
					+ File.separator + "FM Radio" + File.separator + "%";
			String where = "_data like ?";
			String value[] = new String[] { defaultFolderPath };
			if (SDCardUtils.isSdCardAvailable(mContext)) {
				String sdcardFolderPath = "%" + SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_SDCARD).getPath()
						+ File.separator + "FM Radio" + File.separator + "%";
				where = "_data like ? or _data like ?";
				value = new String[] { defaultFolderPath, sdcardFolderPath };
			}
			mFMRadioCursorArray[i] = mContext.getContentResolver().query(
					mFMRadioUriArray[i], projection, where, value, null);
			if (mFMRadioCursorArray[i] != null) {
				mFMRadioCursorArray[i].moveToFirst();
				result = true;
			}
		}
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
			if (c != null) {
				count += c.getCount();
			}
		}
		return count;
	}

	@Override
	public final boolean isAfterLast() {
		boolean result = true;
		for (Cursor c : mFMRadioCursorArray) {
			if (c != null && !c.isAfterLast()) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Adds the file at the first cursor with rows left. The cursor advances even when adding
	 * fails, so a failing file is not retried.
	 */
	@Override
	public final boolean implementComposeOneEntity() {
		boolean result = false;
		for (int i = 0; i < mFMRadioCursorArray.length; ++i) {
			if (mFMRadioCursorArray[i] != null && !mFMRadioCursorArray[i].isAfterLast()) {
				String srcFileName = mFMRadioCursorArray[i].getString(mFMRadioCursorArray[i]
						.getColumnIndexOrThrow(MediaColumns.DATA));
				try {
					mZipHandler.addFileByFileName(srcFileName,
							"FM Radio/" + new File(srcFileName).getName());
					result = true;
				} catch (IOException e) {
					if (mReporter != null) {
						mReporter.onErr(e);
					}
					MyLogger.logD(CLASS_TAG, "add " + srcFileName + " to zip failed");
				}
				mFMRadioCursorArray[i].moveToNext();
				break;
			}
		}
		return result;
	}

	@Override
	public boolean onEnd() {
		super.onEnd();
		for (int i = 0; i < mFMRadioCursorArray.length; i++) {
			if (mFMRadioCursorArray[i] != null) {
				mFMRadioCursorArray[i].close();
				mFMRadioCursorArray[i] = null;
			}
		}
		return true;
	}
}
