package com.melrolia.backuptool.calendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The time zones declared by the calendar files read so far. DateTime looks a TZID up here when
 * it is not a zone id the system knows.
 */
public class VCalendar {

	public static final List<VTimezone> TIMEZONE_LIST = Collections
			.synchronizedList(new ArrayList<VTimezone>());

	private VCalendar() {
	}
}
