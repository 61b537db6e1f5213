package com.melrolia.backuptool.modules;

/**
 * One record of Mms/mms_backup.xml: the PDU file name (relative to the Mms folder), the message
 * box ("1" inbox to "4" outbox) and the read and locked flags ("0" or "1"). MmsXml gives the
 * names these use in the XML.
 */
public class MmsXmlInfo {
	// names used in the MMS XML
	public static class MmsXml {

		public static final String ROOT = "mms";

		public static final String RECORD = "record";

		public static final String ID = "_id";

		public static final String ISREAD = "isread";

		public static final String MSGBOX = "msg_box";

		public static final String ISLOCKED = "islocked";
	}

	private String mId;
	private String mMsgBox;
	private String mIsRead;
	private String mLocked;

	public String getID() {
		return mId;
	}

	public void setID(String id) {
		mId = id;
	}

	public String getMsgBox() {
		return mMsgBox;
	}

	public void setMsgBox(String msgBox) {
		mMsgBox = msgBox;
	}

	public String getIsRead() {
		return mIsRead;
	}

	public void setIsRead(String isRead) {
		mIsRead = isRead;
	}

	public String getLocked() {
		return mLocked;
	}

	public void setLocked(String locked) {
		mLocked = locked;
	}
}
