/*
 * Stand-in for the phone's combined MMS-SMS provider (authority "mms-sms") as far as
 * Telephony.Threads.getOrCreateThreadId uses it: content://mms-sms/threadID?recipient=...
 * answers the _id of the thread with exactly those recipients, made on first use.
 */
package com.melrolia.host.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.TreeSet;

public class MmsSmsProvider extends SqliteProvider {

	@Override
	protected String[] schema() {
		return new String[] {
			"CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipients TEXT UNIQUE)"
		};
	}

	@Override
	protected Target match(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() != 1 || !"threadID".equals(segments.get(0))) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return new Target("threads", base(uri, "threadID"));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		match(uri);
		String recipients = TextUtils.join(" ",
				new TreeSet<String>(uri.getQueryParameters("recipient")));
		String[] args = new String[] { recipients };
		Cursor cursor = mDb.query("threads", new String[] { "_id" }, "recipients = ?", args,
				null, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			ContentValues values = new ContentValues();
			values.put("recipients", recipients);
			mDb.insertOrThrow("threads", null, values);
			cursor = mDb.query("threads", new String[] { "_id" }, "recipients = ?", args,
					null, null, null);
		}
		return cursor;
	}
}
