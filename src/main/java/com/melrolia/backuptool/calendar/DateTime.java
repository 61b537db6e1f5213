package com.melrolia.backuptool.calendar;

import com.melrolia.backuptool.utils.MyLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts between provider times (UTC milliseconds) and iCalendar date-time values.
 */
public class DateTime {
	private static final String CLASS_TAG = "BackupRestore/DateTime";
	private static final String UTC = "UTC";
	private static final String FORMAT_DATE = "yyyyMMdd";
	private static final String FORMAT_DATE_TIME = "yyyyMMdd'T'HHmmss";

	private DateTime() {
	}

	/**
	 * Formats the time in UTC with the trailing Z, e.g. 0 gives "19700101T000000Z".
	 */
	public static String getUtcTimeString(long millis) {
		SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATE_TIME + "'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone(UTC));
		return format.format(millis);
	}

	/**
	 * Parses a date-time ("yyyyMMddTHHmmss", with or without Z) or a date ("yyyyMMdd"). A value
	 * ending in Z is UTC; any other value is local time of the zone tzId.
	 */
	public static long getUtcTimeMillis(String value, String tzId) throws ParseException {
		String text = value.trim();
		TimeZone timeZone;
		if (text.endsWith("Z") || text.endsWith("z")) {
			text = text.substring(0, text.length() - 1);
			timeZone = TimeZone.getTimeZone(UTC);
		} else {
			timeZone = getTimeZone(tzId);
		}
		SimpleDateFormat format = new SimpleDateFormat(text.indexOf('T') > -1 ? FORMAT_DATE_TIME
				: FORMAT_DATE, Locale.US);
		format.setLenient(false);
		format.setTimeZone(timeZone);
		return format.parse(text).getTime();
	}

	/**
	 * An id the system knows names that zone; otherwise the offset of the VTIMEZONE block with
	 * that TZID is used, and UTC when there is none.
	 */
	private static TimeZone getTimeZone(String tzId) {
		if (tzId == null || tzId.length() == 0) {
			return TimeZone.getTimeZone(UTC);
		}
		TimeZone timeZone = TimeZone.getTimeZone(tzId);
		if (timeZone.getID().equals(tzId)) {
			return timeZone;
		}
		synchronized (VCalendar.TIMEZONE_LIST) {
			for (int i = VCalendar.TIMEZONE_LIST.size() - 1; i >= 0; i--) {
				VTimezone vTimezone = VCalendar.TIMEZONE_LIST.get(i);
				if (tzId.equals(vTimezone.getTimeZone()) && vTimezone.getOffset() != null) {
					return getOffsetTimeZone(vTimezone.getOffset());
				}
			}
		}
		MyLogger.logW(CLASS_TAG, "unknown time zone " + tzId + ", using UTC");
		return TimeZone.getTimeZone(UTC);
	}

	// "+0800", "-0530" or "+05:30" give GMT+08:00, GMT-05:30 and GMT+05:30.
	private static TimeZone getOffsetTimeZone(String offset) {
		String digits = offset.trim().replace(":", "");
		if (digits.length() != 5 || (digits.charAt(0) != '+' && digits.charAt(0) != '-')) {
			MyLogger.logW(CLASS_TAG, "bad offset " + offset + ", using UTC");
			return TimeZone.getTimeZone(UTC);
		}
		return TimeZone.getTimeZone("GMT" + digits.substring(0, 3) + ":" + digits.substring(3));
	}
}
