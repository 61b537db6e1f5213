package com.melrolia.backuptool.modules;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.Telephony.Sms;

import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes every received or sent SMS as one vmsg entry into Sms/sms.vmsg under mParentFolderPath,
 * the file FihSmsRestoreComposer reads: the writer is opened in onStart and closed in onEnd.
 */
public class FihSmsBackupComposer extends Composer {
	private static final String CLASS_TAG = "BackupRestore/FihSmsBackupComposer";
	private static final String END_OF_LINE = "\r\n";
	private static final String END_VBODY = "END:VBODY";
	private String[] mProjection;
	private Cursor mCursor;
	private Writer mWriter = null;
	private String mBackupFilePath = null;

	public FihSmsBackupComposer(Context context) {
		super(context);
		mProjection = new String[] {
				Sms._ID, Sms.ADDRESS, Sms.BODY, Sms.DATE, Sms.TYPE, Sms.READ, Sms.LOCKED, "seen",
				"service_center"
		};
	}

	@Override
	public int getModuleType() {
		return ModuleType.TYPE_SMS;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (mCursor != null) {
			count = mCursor.getCount();
		}
		MyLogger.logD(CLASS_TAG, "getCount():" + count);
		return count;
	}

	@Override
	public boolean init() {
		boolean result = false;
		mCursor = mContext.getContentResolver().query(Uri.parse("content://sms"), mProjection,
				"type=? or type=?", new String[] { "1", "2" }, "_id asc");
		if (mCursor != null) {
			mCursor.moveToFirst();
			result = true;
		}
		MyLogger.logD(CLASS_TAG, "init():" + result + ",count:" + getCount());
		return result;
	}

	@Override
	public boolean isAfterLast() {
		boolean result = true;
		if (mCursor != null) {
			result = mCursor.isAfterLast();
		}
		return result;
	}

	/**
	 * Writes the message at the cursor and advances it. The body is quoted-printable on one line,
	 * and each "END:VBODY" in it gets a '/' before it, the character the reader drops again.
	 */
	@Override
	protected boolean implementComposeOneEntity() {
		boolean result = false;
		if (mCursor == null || mCursor.isAfterLast()) {
			return result;
		}
		SmsItem item = new SmsItem();
		item.setId(mCursor.getInt(mCursor.getColumnIndex(Sms._ID)));
		item.setAddress(mCursor.getString(mCursor.getColumnIndex(Sms.ADDRESS)));
		item.setBody(mCursor.isNull(mCursor.getColumnIndex(Sms.BODY)) ? "" : mCursor
				.getString(mCursor.getColumnIndex(Sms.BODY)));
		item.setType(mCursor.getInt(mCursor.getColumnIndex(Sms.TYPE)));
		item.setDate(mCursor.getLong(mCursor.getColumnIndex(Sms.DATE)));
		item.setRead(mCursor.getInt(mCursor.getColumnIndex(Sms.READ)));
		item.setLocked(mCursor.getInt(mCursor.getColumnIndex(Sms.LOCKED)));
		item.setSeen(mCursor.getString(mCursor.getColumnIndex("seen")));
		item.setService_center(mCursor.getString(mCursor.getColumnIndex("service_center")));

		// A header whose value is null is left out, so the reader restores null (or its default).
		StringBuilder sb = new StringBuilder();
		sb.append("BEGIN:VMSG" + END_OF_LINE).append("VERSION:1.1" + END_OF_LINE)
				.append("BEGIN:VCARD" + END_OF_LINE);
		if (item.getAddress() != null) {
			sb.append("TEL:" + item.getAddress() + END_OF_LINE);
		}
		sb.append("END:VCARD" + END_OF_LINE).append("BEGIN:VBODY" + END_OF_LINE)
				.append("X-BOX:" + (item.getType() == Sms.MESSAGE_TYPE_INBOX ? "INBOX" : "OUTBOX") + END_OF_LINE)
				.append("X-READ:" + (item.getRead() == 1 ? "READ" : "UNREAD") + END_OF_LINE);
		if (item.getSeen() != null) {
			sb.append("X-SEEN:" + item.getSeen() + END_OF_LINE);
		}
		if (item.getService_center() != null) {
			sb.append("X-SERVICE_CENTER:" + item.getService_center() + END_OF_LINE);
		}
		sb.append("X-SIMID:" + item.getSimId() + END_OF_LINE)
				.append("X-LOCKED:" + (item.getLocked() == 1 ? "LOCKED" : "UNLOCKED") + END_OF_LINE)
				.append("X-TYPE:SMS" + END_OF_LINE)
				.append("Date:" + Utils.formatDate(item.getDate()) + END_OF_LINE)
				.append("Subject;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:"
						+ Utils.encodeQuotedPrintable(item.getBody().replace(END_VBODY,
								"/" + END_VBODY)) + END_OF_LINE)
				.append(END_VBODY + END_OF_LINE).append("END:VMSG" + END_OF_LINE);
		try {
			if (mWriter != null) {
				mWriter.write(sb.toString());
				result = true;
			}
		} catch (IOException e) {
			if (mReporter != null) {
				mReporter.onErr(e);
			}
			MyLogger.logE(CLASS_TAG, "mWriter.write() failed");
		} finally {
			mCursor.moveToNext();
		}
		return result;
	}

	@Override
	public void onStart() {
		super.onStart();
		MyLogger.logD(CLASS_TAG, "onStart():mParentFolderPath:" + mParentFolderPath);
		if (getCount() > 0) {
			File folder = new File(mParentFolderPath + File.separator
					+ Constants.ModulePath.FOLDER_SMS);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			File file = new File(folder, Constants.ModulePath.SMS_VMSG);
			try {
				mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
				mBackupFilePath = file.getAbsolutePath();
			} catch (IOException e) {
				if (mReporter != null) {
					mReporter.onErr(e);
				}
				MyLogger.logE(CLASS_TAG, "onStart():create file failed");
			}
		}
	}

	@Override
	public boolean onEnd() {
		super.onEnd();
		boolean result = true;
		try {
			if (mWriter != null) {
				mWriter.close();
				mWriter = null;
			}
		} catch (IOException e) {
			result = false;
			if (mReporter != null) {
				mReporter.onErr(e);
			}
			MyLogger.logE(CLASS_TAG, "mWriter.close() failed");
		}
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		if (mBackupFilePath != null) {
			MediaScannerConnection.scanFile(mContext, new String[] { mBackupFilePath }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {

						}
					});
		}
		return result;
	}
}
