package com.melrolia.backuptool.modules;

/**
 * One call-log row as the call-log backup composers read it from the provider.
 */
public class CallsInfo {

	private String mNumber;
	private String mDate;
	private int mDuration;
	private int mType;
	private int mPhotoId;
	private int mIsRead;
	private String mFormattedNumber;

	public CallsInfo() {
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		mDate = date;
	}

	public int getDuration() {
		return mDuration;
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public int getPhoto_id() {
		return mPhotoId;
	}

	public void setPhoto_id(int photoId) {
		mPhotoId = photoId;
	}

	public int getIs_read() {
		return mIsRead;
	}

	public void setIs_read(int isRead) {
		mIsRead = isRead;
	}

	public String getFormatted_number() {
		return mFormattedNumber;
	}

	public void setFormatted_number(String formattedNumber) {
		mFormattedNumber = formattedNumber;
	}
}
