/*
 * Restores call-log rows from the calllog/calllogN.txt entries in the backup zip, one entry per
 * compose call. Each entry is applied as its own batch of inserts. init lists the entries, mIdx
 * moves through them, and isAfterLast compares mIdx with the count. onStart deletes all existing
 * call-log rows first when checkedCommand returns true.
 */
package com.melrolia.backuptool.modules.cloud;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.CallLog;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.ModuleType;

import java.util.ArrayList;
import java.util.List;

public class CalllogRestoreComposerCloud extends Composer {

	private static final String CALLLOGTAG = "BackupRestore/CalllogRestoreComposer";

	private List<String> mFileNameList;
	/**
	 * Set to 0 only when the object is built; init does not reset it.
	 */
	private int mIdx = 0;

	public CalllogRestoreComposerCloud(Context context) {
		super(context);

	}

	@Override
	public int getModuleType() {

		return ModuleType.TYPE_CALLLOG;

	}

	@Override
	public int getCount() {
		if (null != mFileNameList)
			return mFileNameList.size();
		else
			return 0;
	}

	@Override
	public boolean init() {
		mFileNameList = new ArrayList<String>();
		boolean ret = false;
		try {
			// On any exception the empty list stays in place, so getCount is 0 and nothing is
			// restored.
			mFileNameList = (ArrayList<String>) BackupZip.GetFileList(
					mZipFileName, true, true, "calllog/calllog[0-9]+\\.txt");
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public boolean isAfterLast() {
		if (mIdx >= getCount()) {
			return true;
		} else {

			return false;
		}

	}

	@Override
	protected boolean implementComposeOneEntity() {

		// mIdx advances before the read, so a failed entry is not retried.
		String tmpFileName = mFileNameList.get(mIdx++);
		List<String> mList = BackupZip.readFileGetList(mZipFileName,
				tmpFileName);
		try {
			// Any exception, including one from a null list when the entry can't be
			// read or a failed insert, is printed and false is returned.
			backupCalllog(mList);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Builds one insert per number...formatted_number record and applies them all together. Each
	 * value is the second colon-separated part, so "duration:42" gives "42".
	 */
	public void backupCalllog(List<String> mList) {
		ContentValues values = null;
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		for (String mTmpstr : mList) {
			// "number" starts a record, "formatted_number" completes it
			if (mTmpstr.split(":")[0].equals("number")) {
				values = new ContentValues();
				// number and formatted_number split with limit -1, so "number:" gives "" instead
				// of a missing element. The other keys use the default split, which drops trailing
				// empty parts.
				values.put(CallLog.Calls.NUMBER, mTmpstr.split(":", -1)[1]);
			} else if (mTmpstr.split(":")[0].equals("date")) {
				values.put(CallLog.Calls.DATE, mTmpstr.split(":")[1]);
			} else if (mTmpstr.split(":")[0].equals("duration")) {
				values.put(CallLog.Calls.DURATION, mTmpstr.split(":")[1]);
			} else if (mTmpstr.split(":")[0].equals("type")) {
				values.put(CallLog.Calls.TYPE, mTmpstr.split(":")[1]);
			} else if (mTmpstr.split(":")[0].equals("photo_id")) {
				values.put(CallLog.Calls.CACHED_PHOTO_ID, mTmpstr.split(":")[1]);
			} else if (mTmpstr.split(":")[0].equals("is_read")) {
				values.put(CallLog.Calls.IS_READ, mTmpstr.split(":")[1]);
			} else if (mTmpstr.split(":")[0].equals("formatted_number")) {
				values.put(CallLog.Calls.CACHED_FORMATTED_NUMBER, mTmpstr.split(":", -1)[1]);
				// The record is complete once formatted_number is read. Keys with no branch, such
				// as simtype, are ignored.
				ContentProviderOperation opr = ContentProviderOperation
						.newInsert(CallLog.Calls.CONTENT_URI).withValues(values).build();
				operationList.add(opr);
			}

		}
		try {
			mContext.getContentResolver().applyBatch(android.provider.CallLog.AUTHORITY, operationList);
		} catch (RemoteException e) {
			// Batch failures are rethrown unchecked, and implementComposeOneEntity catches them
			// and returns false.
			throw new RuntimeException(e);
		} catch (OperationApplicationException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (super.checkedCommand()) {
			deleteAllCalllog();
		}

	}

	@Override
	public boolean onEnd() {
		super.onEnd();
		if (null != mFileNameList)
			mFileNameList.clear();
		return true;
	}

	/**
	 * Deletes every call-log row and returns true without checking the deleted count.
	 */
	public boolean deleteAllCalllog() {
		mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null,
				null);
		return true;
	}

}
