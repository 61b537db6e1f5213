/*
 * Stand-in for the phone's SMS provider (authority "sms": content://sms, /inbox, /sent, /draft,
 * /outbox and content://sms/<id>). A box URI selects and inserts messages of its type.
 */
package com.melrolia.host.providers;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class SmsProvider extends SqliteProvider {
	private static final List<String> BOXES = Arrays.asList("inbox", "sent", "draft", "outbox");

	@Override
	protected String[] schema() {
		return new String[] {
			"CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
					+ " address TEXT, body TEXT, date INTEGER, type INTEGER, read INTEGER DEFAULT 0,"
					+ " seen INTEGER DEFAULT 0, locked INTEGER DEFAULT 0, service_center TEXT,"
					+ " sub_id INTEGER DEFAULT -1)"
		};
	}

	@Override
	protected Target match(Uri uri) {
		List<String> segments = uri.getPathSegments();
		Target target = new Target("sms", base(uri, ""));
		int next = 0;
		if (!segments.isEmpty() && BOXES.contains(segments.get(0))) {
			String type = Integer.toString(BOXES.indexOf(segments.get(0)) + 1);
			target.where("type = ?", type).put("type", type);
			next = 1;
		}
		if (segments.size() > next) {
			if (!TextUtils.isDigitsOnly(segments.get(next))) {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			target.where("_id = ?", segments.get(next));
		}
		return target;
	}
}
