package com.melrolia.backuptool.modules;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony.Mms;
import android.util.Xml;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Writes every MMS of the four boxes as its encoded PDU, Mms/mms<N>.pdu (N from 1), under
 * mParentFolderPath, and in onEnd Mms/mms_backup.xml with one record per written PDU in the same
 * order, as MmsRestoreComposer reads them. A message the framework cannot encode (such as a
 * notification not yet downloaded) is skipped.
 */
public class MmsBackupComposer extends Composer {
	private static final String CLASS_TAG = "BackupRestore/MmsBackupComposer";
	private static final String[] PROJECTION = new String[] {
			Mms._ID, Mms.MESSAGE_BOX, Mms.READ, Mms.LOCKED
	};
	private Cursor mCursor;
	private int mMmsIdx;
	private ArrayList<MmsXmlInfo> mRecordList = new ArrayList<MmsXmlInfo>();

	public MmsBackupComposer(Context context) {
		super(context);
	}

	@Override
	public int getModuleType() {
		return ModuleType.TYPE_MMS;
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
		mMmsIdx = 0;
		mRecordList.clear();
		mCursor = mContext.getContentResolver().query(Mms.CONTENT_URI, PROJECTION,
				"msg_box=? or msg_box=? or msg_box=? or msg_box=?",
				new String[] { "1", "2", "3", "4" }, "_id asc");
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
	 * Loads the message at the cursor through the framework's PduPersister, encodes it with
	 * PduComposer and writes it; then advances the cursor.
	 */
	@Override
	protected boolean implementComposeOneEntity() {
		boolean result = false;
		if (mCursor == null || mCursor.isAfterLast()) {
			return result;
		}
		long id = mCursor.getLong(mCursor.getColumnIndex(Mms._ID));
		try {
			GenericPdu pdu = PduPersister.getPduPersister(mContext).load(
					ContentUris.withAppendedId(Mms.CONTENT_URI, id));
			// PduComposer refuses a message without a transaction id, which a stored message
			// need not have; it gets one made from its row id.
			byte[] transactionId = ("T" + id).getBytes();
			if (pdu instanceof SendReq && ((SendReq) pdu).getTransactionId() == null) {
				((SendReq) pdu).setTransactionId(transactionId);
			} else if (pdu instanceof RetrieveConf
					&& ((RetrieveConf) pdu).getTransactionId() == null) {
				((RetrieveConf) pdu).setTransactionId(transactionId);
			}
			byte[] pduBytes = new PduComposer(mContext, pdu).make();
			if (pduBytes == null) {
				MyLogger.logW(CLASS_TAG, "make() gave no PDU for mms " + id);
			} else {
				String name = Constants.ModulePath.NAME_MMS + (mMmsIdx + 1)
						+ Constants.ModulePath.FILE_EXT_PDU;
				if (addFile(name, pduBytes)) {
					mMmsIdx++;
					MmsXmlInfo info = new MmsXmlInfo();
					info.setID(name);
					info.setMsgBox(mCursor.getString(mCursor.getColumnIndex(Mms.MESSAGE_BOX)));
					info.setIsRead(mCursor.getString(mCursor.getColumnIndex(Mms.READ)));
					info.setLocked(mCursor.getString(mCursor.getColumnIndex(Mms.LOCKED)));
					mRecordList.add(info);
					result = true;
				}
			}
		} catch (MmsException e) {
			MyLogger.logE(CLASS_TAG, "load mms " + id + " failed: " + e.getMessage());
		} catch (IOException e) {
			if (mReporter != null) {
				mReporter.onErr(e);
			}
			MyLogger.logE(CLASS_TAG, "write mms " + id + " failed");
		} finally {
			mCursor.moveToNext();
		}
		return result;
	}

	/**
	 * Writes one file of the Mms folder and returns whether it was written.
	 */
	protected boolean addFile(String name, byte[] data) throws IOException {
		File folder = new File(mParentFolderPath + File.separator
				+ Constants.ModulePath.FOLDER_MMS);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(new File(folder, name));
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return true;
	}

	private String composeXml() throws IOException {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag(null, MmsXmlInfo.MmsXml.ROOT);
		for (MmsXmlInfo info : mRecordList) {
			serializer.startTag(null, MmsXmlInfo.MmsXml.RECORD);
			serializer.attribute(null, MmsXmlInfo.MmsXml.ID, info.getID());
			serializer.attribute(null, MmsXmlInfo.MmsXml.ISREAD, info.getIsRead());
			serializer.attribute(null, MmsXmlInfo.MmsXml.MSGBOX, info.getMsgBox());
			serializer.attribute(null, MmsXmlInfo.MmsXml.ISLOCKED, info.getLocked());
			serializer.endTag(null, MmsXmlInfo.MmsXml.RECORD);
		}
		serializer.endTag(null, MmsXmlInfo.MmsXml.ROOT);
		serializer.endDocument();
		return writer.toString();
	}

	@Override
	public boolean onEnd() {
		super.onEnd();
		if (mRecordList.size() > 0) {
			try {
				addFile(Constants.ModulePath.MMS_XML, composeXml().getBytes("UTF-8"));
			} catch (IOException e) {
				if (mReporter != null) {
					mReporter.onErr(e);
				}
				MyLogger.logE(CLASS_TAG, "write " + Constants.ModulePath.MMS_XML + " failed");
			}
		}
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		return true;
	}
}
