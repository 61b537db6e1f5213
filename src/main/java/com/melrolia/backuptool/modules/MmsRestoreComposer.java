/*
 * Restores MMS messages from a backup folder. init reads Mms/mms_backup.xml into a record list,
 * and each composeOneEntity call reads one PDU file and queues it with its box, locked and read
 * values. When mIndex reaches a multiple of Constants.NUMBER_IMPORT_MMS_EACH, or at the last
 * record, the queued batch goes to a background MmsRestoreThread. That thread parses each PDU,
 * persists it into the provider, then updates sub_id, locked and read. mPduList is shared with the
 * thread under mLock: the caller waits for the previous batch to set it back to null before
 * starting another, and onEnd waits the same way.
 */
package com.melrolia.backuptool.modules;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.Utils;
import com.melrolia.mms.PduPersisterFihAdaptor;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MmsRestoreComposer extends Composer {
	private final static String CLASS_TAG = "BackupRestore/MmsRestoreComposer";

	/**
	 * Guards the hand-off of mPduList between the composing thread and MmsRestoreThread; waiters
	 * are woken by notifyAll when a batch finishes.
	 */
	private Object mLock = new Object();

	/**
	 * One queued message: target box URI, raw PDU bytes (null when the file could not be read),
	 * and the values written back after persisting.
	 */
	private class MmsRestoreContent {
		Uri mMsgUri;
		byte[] mPduMid;
		String mSimId;
		String mIsLocked;
		String mRead;
	}

	/**
	 * Next position in mRecordList, which is also the count of records queued so far; batch
	 * boundaries are computed from it.
	 */
	private int mIndex;

	/**
	 * Set in init; deleteAllPhoneMms removes messages dated before this moment.
	 */
	private long mTime;

	private ArrayList<MmsXmlInfo> mRecordList;

	/**
	 * Works through one batch in mPduList. Inbox entries are parsed as RetrieveConf, with
	 * NotificationInd as the fallback; all other boxes are parsed as SendReq. When Utils.isMTK()
	 * is true, parse and persist are called reflectively with an extra boolean argument.
	 */
	private class MmsRestoreThread extends Thread {
		public void run() {
			for (int i = 0; (mPduList != null) && (i < mPduList.size()); i++) {
				MmsRestoreContent tmpContent = mPduList.get(i);
				byte[] pduByteArray = tmpContent.mPduMid;
				Uri msgUri = tmpContent.mMsgUri;
				String simId = tmpContent.mSimId;
				String isLocked = tmpContent.mIsLocked;
				String isRead = tmpContent.mRead;

				if (pduByteArray != null) {
					Uri tmpUri = null;
					PduPersister pduPersister = PduPersister
							.getPduPersister(mContext);
					GenericPdu pdu = null;
					com.google.android.mms.pdu.SendReq sendConf = null;
					com.google.android.mms.pdu.RetrieveConf retrieveConf = null;
					com.google.android.mms.pdu.NotificationInd indConf = null;
					MyLogger.logD(CLASS_TAG, "Mms: MmsRestoreThread parse begin");

					// This is a reference comparison; it matches because getMsgBoxUri returns the
					// Inbox CONTENT_URI constant itself.
					if (msgUri == Telephony.Mms.Inbox.CONTENT_URI) {
						try {

							boolean isMms = true;
							if (Utils.isMTK()) {
								retrieveConf = (RetrieveConf) Utils.invokeMethod(
								new PduParser(pduByteArray, true), "parse",
								new Class[] { boolean.class },
								new Object[] { Boolean.valueOf(isMms) });
							} else {
								retrieveConf = (RetrieveConf) new PduParser(pduByteArray, true)
								.parse();
							}
							if (retrieveConf != null) {
								pdu = retrieveConf;
							}

						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// not a retrieved message: parse it as a notification
							if (retrieveConf == null) {
								boolean isMms = true;
								try {
								if ( Utils.isMTK()){
									indConf = (NotificationInd)Utils.invokeMethod(new PduParser(pduByteArray, true),"parse",new Class[]{boolean.class},new Object[]{Boolean.valueOf(isMms)});
								}
								else
									indConf = (NotificationInd) new PduParser(pduByteArray, true).parse();
								} catch (ClassCastException e) {
									e.printStackTrace();
								}
							}
						}
					} else {

						boolean isMms = true;
						try {
						if (Utils.isMTK()){

							sendConf = (SendReq)Utils.invokeMethod(new PduParser(pduByteArray, true),"parse",new Class[]{boolean.class},new Object[]{Boolean.valueOf(isMms)});
						}
						else
							sendConf = (SendReq) new PduParser(pduByteArray, true).parse();
						} catch (ClassCastException e) {
							e.printStackTrace();
						}

					}
					MyLogger.logD(CLASS_TAG, "Mms: MmsRestoreThread parse finish");

					try {

						if (msgUri == Telephony.Mms.Inbox.CONTENT_URI) {
							if (Utils.isMTK()){
								// Persists the RetrieveConf if parsing produced one, otherwise the
								// NotificationInd.
								tmpUri = (Uri) Utils.invokeMethod(pduPersister, "persist",new Class[]{GenericPdu.class,Uri.class,boolean.class}, new Object[]{pdu != null ? pdu : indConf,msgUri,Boolean.valueOf(true)});
							}
							else{
								PduPersisterFihAdaptor persister = PduPersisterFihAdaptor.getDefault(mContext);
								tmpUri = persister.persist(pdu != null ? pdu
								: indConf, msgUri, true, false, null);
							}
						} else {
							if(Utils.isMTK()){
								tmpUri = (Uri)Utils.invokeMethod(pduPersister,"persist",new Class[]{GenericPdu.class,Uri.class,boolean.class}, new Object[]{sendConf,msgUri,Boolean.valueOf(true)});
							}else
								tmpUri = PduPersisterFihAdaptor.getDefault(mContext).persist(sendConf,
								msgUri, true, false, null);
						}
						// Only a message that persisted gets its sub_id, locked and read columns
						// overwritten with the backed-up values; sub_id is "0" as queued by
						// implementComposeOneEntity.
						if (tmpUri != null) {
							ContentValues values = new ContentValues();
							values.put("sub_id", simId);
							values.put("locked", isLocked);
							values.put("read", isRead);
							mContext.getContentResolver().update(tmpUri, values, null, null);
						}
						MyLogger.logD(CLASS_TAG, "Mms: MmsRestoreThread persist finish");
					} catch (Exception e) {
						MyLogger.logD(CLASS_TAG, "Mms: MmsRestoreThread Exception");
						e.printStackTrace();
					} finally {
						// Placed in finally so every entry with PDU bytes counts toward progress;
						// it is reported as success only when persist returned a URI.
						increaseComposed(tmpUri != null);
					}

				} else {
					// An entry with no PDU bytes is reported as an error rather than counted as
					// composed.
					if (mReporter != null) {
						mReporter.onErr(new IOException());
					}
				}
			}

			// Clearing mPduList under the lock and notifying releases a composer waiting in
			// implementComposeOneEntity or onEnd.
			synchronized (mLock) {
				mPduList = null;
				mLock.notifyAll();
			}
		}
	}

	/**
	 * mPduList is the batch owned by the running thread and is null when no thread runs;
	 * mTmpPduList is the batch still being filled.
	 */
	private ArrayList<MmsRestoreContent> mPduList = null;
	private ArrayList<MmsRestoreContent> mTmpPduList = null;

	public MmsRestoreComposer(Context context) {
		super(context);
	}

	public int getModuleType() {
		return ModuleType.TYPE_MMS;
	}

	/**
	 * Counts the records parsed from the XML, including those whose PDU file later fails to read.
	 */
	public int getCount() {
		int count = 0;
		if (mRecordList != null) {
			count = mRecordList.size();
		}
		MyLogger.logD(CLASS_TAG, "getCount():" + count);
		return count;
	}

	/**
	 * If the XML cannot be read, this returns false with an empty list, so isAfterLast is true at
	 * once.
	 */
	public boolean init() {
		boolean res = false;

		mTmpPduList = new ArrayList<MmsRestoreContent>();

		String path = mParentFolderPath + File.separator + "Mms"
				+ File.separator + "mms_backup.xml";

		MyLogger.logD(CLASS_TAG, "init():path:" + path);

		String xMLText = getXmlInfo(path);
		if (xMLText != null) {
			mRecordList = MmsXmlParser.parse(xMLText);
			res = true;
		} else {
			mRecordList = new ArrayList<MmsXmlInfo>();
		}
		mIndex = 0;
		mTime = System.currentTimeMillis();
		MyLogger.logD(CLASS_TAG, "init():" + res);

		return res;
	}

	public boolean isAfterLast() {
		boolean res = true;
		if (mRecordList != null) {
			if (mIndex >= mRecordList.size()) {
				res = true;
			} else {
				res = false;
			}
		}
		MyLogger.logD(CLASS_TAG, "isAfterLast():" + res);

		return res;

	}

	public boolean composeOneEntity() {
		return implementComposeOneEntity();
	}

	/**
	 * Returns true only if the PDU file was read, but the entry is queued either way so the thread
	 * reports the failure.
	 */
	public boolean implementComposeOneEntity() {
		boolean res = false;
		if ((mRecordList != null) && (mIndex < mRecordList.size())) {
			MmsXmlInfo mXmlInfo = mRecordList.get(mIndex++);

			String type = mXmlInfo.getMsgBox();
			Uri mMsgUri = getMsgBoxUri(type);
			MyLogger.logD(CLASS_TAG, "mIdx:" + mIndex + ",mMsgUri:"
					+ mMsgUri.toString());

			String pduFileName = mXmlInfo.getID();

			String mmsFolder = mParentFolderPath + File.separator + "Mms";
			String fileName = mmsFolder + File.separator + pduFileName;
			MyLogger.logD(CLASS_TAG, "fileName:" + fileName);

			byte[] mPduMid = null;
			// Rejects IDs whose path resolves outside the Mms folder, such as "../x"; mPduMid then
			// stays null.
			if (isInsideFolder(new File(mmsFolder), new File(fileName))) {
				mPduMid = readFileContent(fileName);
			}
			if (mPduMid != null) {
				res = true;
			}
			MyLogger.logD(CLASS_TAG, "readFileContent finish, result:" + res);

			MmsRestoreContent tmpContent = new MmsRestoreContent();
			tmpContent.mMsgUri = mMsgUri;
			tmpContent.mPduMid = mPduMid;
			tmpContent.mSimId = Integer.toString(0);
			tmpContent.mIsLocked = mXmlInfo.getLocked();
			tmpContent.mRead = mXmlInfo.getIsRead();
			mTmpPduList.add(tmpContent);

			// If the constant were 5 and there were 12 records, batches would start after records
			// 5, 10 and 12, since mIndex is already incremented here.
			if ((mIndex % Constants.NUMBER_IMPORT_MMS_EACH == 0) || (isAfterLast())) {
				// A non-null mPduList means the previous thread is still working; waiting here
				// keeps at most one restore thread running.
				if (mPduList != null) {
					synchronized (mLock) {
						try {
							MyLogger.logD(CLASS_TAG,
									"Mms: wait for MmsRestoreThread");
							while (mPduList != null) mLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// The thread now owns this list, so a fresh one is created below for the next
				// group; after the last record none is needed.
				mPduList = mTmpPduList;
				new MmsRestoreThread().start();

				// for next group of Mms
				if (!isAfterLast()) {
					mTmpPduList = new ArrayList<MmsRestoreContent>();
				}
			}

		}

		return res;
	}

	/**
	 * Makes two deletes: every message whose msg_box is not "1", then every message dated before
	 * mTime. Returns true whenever a context exists, whatever the counts.
	 */
	private boolean deleteAllPhoneMms() {
		boolean res = false;

		if (mContext != null) {
			int inDel = mContext.getContentResolver().delete(
					Uri.parse("content://mms/"), "msg_box <> ?",
					new String[] { "1" });
			int preDel = mContext.getContentResolver().delete(
					Uri.parse("content://mms/"), "date < ?",
					new String[] { Long.toString(mTime) });
			MyLogger.logD(CLASS_TAG, "deleteAllPhoneMms():" + (inDel + preDel) + " mms deleted!");
			res = true;
		}

		return res;
	}

	/**
	 * Called when start to compose data
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (super.checkedCommand()) {
			deleteAllPhoneMms();
		}
		MyLogger.logD(CLASS_TAG, "onStart()");
	}
	
	/**
	 * Called when finish to compose data
	 */
	@Override
	public boolean onEnd() {
		// Waits for the final batch's thread so all persists finish before super.onEnd runs.
		if (mPduList != null) {
			synchronized (mLock) {
				try {
					MyLogger.logD(CLASS_TAG, "Mms: wait for MmsRestoreThread");
					while (mPduList != null) mLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		super.onEnd();
		MyLogger.logD(CLASS_TAG, "onEnd()");
		return true;
	}

	/**
	 * Maps msg_box "1" to "4" onto Inbox, Sent, Draft and Outbox; any other value falls back to
	 * Inbox.
	 */
	private Uri getMsgBoxUri(String type) {
		Uri res = Telephony.Mms.Inbox.CONTENT_URI;
		if (type.equals("1")) {
			res = Telephony.Mms.Inbox.CONTENT_URI;
		} else if (type.equals("2")) {
			res = Telephony.Mms.Sent.CONTENT_URI;
		} else if (type.equals("3")) {
			res = Telephony.Mms.Draft.CONTENT_URI;
		} else if (type.equals("4")) {
			res = Telephony.Mms.Outbox.CONTENT_URI;
		}

		return res;
	}

	/**
	 * The canonical path resolves ".." and symbolic links. Adding the trailing separator stops a
	 * sibling such as "/x/Mms2/a" from matching the base "/x/Mms".
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	// not to do close action out of this function
	private byte[] readFileContent(String filename) {
		byte[] result = null;
		InputStream in = null;
		try {
			in = new FileInputStream(filename);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int len;
			while ((len = in.read(buf, 0, 512)) != -1) {
				out.write(buf, 0, len);
			}
			result = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Uses the same read loop, decoding the bytes with ByteArrayOutputStream.toString's default
	 * charset; returns null if the file is missing or unreadable.
	 */
	private String getXmlInfo(String fileName) {
		InputStream in = null;
		String result = null;
		try {
			in = new FileInputStream(fileName);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int len;
			while ((len = in.read(buf, 0, 512)) != -1) {
				out.write(buf, 0, len);
			}
			result = out.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}
}
