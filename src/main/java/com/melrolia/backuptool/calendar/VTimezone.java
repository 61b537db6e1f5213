package com.melrolia.backuptool.calendar;

/**
 * One VTIMEZONE block of a calendar file: its TZID and the TZOFFSETTO offset, such as "+0800".
 */
public class VTimezone {

	private String mTimeZone;
	private String mOffset;

	public VTimezone() {
	}

	public String getTimeZone() {
		return mTimeZone;
	}

	public void setTimeZone(String timeZone) {
		mTimeZone = timeZone;
	}

	public String getOffset() {
		return mOffset;
	}

	public void setOffset(String offset) {
		mOffset = offset;
	}
}
