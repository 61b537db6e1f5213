package com.melrolia.backuptool.modules;

/**
 * Holds one SMS row as the SMS composers write and read it. seen and service_center are kept as
 * the provider's text; the SIM id stays 0 unless set.
 */
public class SmsItem {
	private int mId;
	private String mAddress;
	private String mBody;
	private int mType;
	private long mDate;
	private int mRead;
	private int mLocked;
	private int mSimId = 0;
	private String mSeen;
	private String mService_center;

	public void setId(int id) {
		mId = id;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String body) {
		mBody = body;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public long getDate() {
		return mDate;
	}

	public void setDate(long date) {
		mDate = date;
	}

	public int getRead() {
		return mRead;
	}

	public void setRead(int read) {
		mRead = read;
	}

	public int getLocked() {
		return mLocked;
	}

	public void setLocked(int locked) {
		mLocked = locked;
	}

	public int getSimId() {
		return mSimId;
	}

	public String getSeen() {
		return mSeen;
	}

	public void setSeen(String seen) {
		mSeen = seen;
	}

	public String getService_center() {
		return mService_center;
	}

	public void setService_center(String service_center) {
		mService_center = service_center;
	}
}
