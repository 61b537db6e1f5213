/*
 * Stand-in for the phone's calendar provider (authority "com.android.calendar": events,
 * reminders, attendees). Events keep the vendor column isLunar. As the platform does, adding a
 * reminder sets the event's hasAlarm, and deleting an event deletes its reminders and attendees.
 */
package com.melrolia.host.providers;

public class CalendarProvider extends SqliteProvider {

	public CalendarProvider() {
		table("events", "events");
		table("reminders", "reminders");
		table("attendees", "attendees");
	}

	@Override
	protected String[] schema() {
		return new String[] {
			"CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
					+ " title TEXT, eventLocation TEXT, description TEXT, dtstart INTEGER,"
					+ " dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0, rrule TEXT,"
					+ " hasAlarm INTEGER DEFAULT 0, eventTimezone TEXT, eventStatus INTEGER,"
					+ " accessLevel INTEGER DEFAULT 0, availability INTEGER DEFAULT 0,"
					+ " hasAttendeeData INTEGER DEFAULT 0, selfAttendeeStatus INTEGER DEFAULT 0,"
					+ " account_name TEXT, account_type TEXT, isLunar INTEGER DEFAULT 0)",
			"CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
					+ " minutes INTEGER, method INTEGER DEFAULT 0)",
			"CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
					+ " attendeeName TEXT, attendeeEmail TEXT, attendeeRelationship INTEGER,"
					+ " attendeeType INTEGER, attendeeStatus INTEGER)",
			"CREATE TRIGGER reminder_alarm AFTER INSERT ON reminders BEGIN"
					+ " UPDATE events SET hasAlarm = 1 WHERE _id = new.event_id; END",
			"CREATE TRIGGER event_cleanup AFTER DELETE ON events BEGIN"
					+ " DELETE FROM reminders WHERE event_id = old._id;"
					+ " DELETE FROM attendees WHERE event_id = old._id; END"
		};
	}
}
