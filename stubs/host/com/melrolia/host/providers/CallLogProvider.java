/*
 * Stand-in for the phone's call log provider (authority "call_log", CallLog.Calls.CONTENT_URI):
 * the calls table with the columns the call log composers read and write.
 */
package com.melrolia.host.providers;

public class CallLogProvider extends SqliteProvider {

	public CallLogProvider() {
		table("calls", "calls");
	}

	@Override
	protected String[] schema() {
		return new String[] {
			"CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
					+ " date INTEGER, duration INTEGER, type INTEGER, photo_id INTEGER DEFAULT 0,"
					+ " is_read INTEGER, formatted_number TEXT)"
		};
	}
}
