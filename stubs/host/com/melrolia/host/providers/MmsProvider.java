/*
 * Stand-in for the phone's MMS provider (authority "mms") as the framework's PduPersister uses
 * it: messages in content://mms[/<box>][/<id>], their parts in content://mms/<id>/part (a part's
 * data is a file served through openFile on content://mms/part/<id>, a text part keeps its text
 * in the row) and their addresses in content://mms/<id>/addr. Deleting a message deletes its
 * parts and addresses.
 */
package com.melrolia.host.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class MmsProvider extends SqliteProvider {
	private static final List<String> BOXES = Arrays.asList("inbox", "sent", "drafts", "outbox");

	@Override
	protected String[] schema() {
		return new String[] {
			"CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
					+ " date INTEGER DEFAULT (strftime('%s', 'now')), msg_box INTEGER,"
					+ " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, locked INTEGER DEFAULT 0,"
					+ " sub_id INTEGER DEFAULT -1, text_only INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
					+ " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER,"
					+ " v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER,"
					+ " st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER,"
					+ " read_status INTEGER, ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER,"
					+ " d_rpt INTEGER)",
			"CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER"
					+ " DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT,"
					+ " cl TEXT, _data TEXT, text TEXT)",
			"CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER,"
					+ " address TEXT, type INTEGER, charset INTEGER)",
			"CREATE TRIGGER pdu_cleanup AFTER DELETE ON pdu BEGIN"
					+ " DELETE FROM part WHERE mid = old._id;"
					+ " DELETE FROM addr WHERE msg_id = old._id; END"
		};
	}

	@Override
	protected Target match(Uri uri) {
		List<String> segments = uri.getPathSegments();
		int count = segments.size();
		String first = count > 0 ? segments.get(0) : null;
		String second = count > 1 ? segments.get(1) : null;
		if ("part".equals(first) && count <= 2) {
			Target target = new Target("part", base(uri, "part"));
			return second == null ? target : target.where("_id = ?", id(uri, second));
		}
		if (count == 2 && ("part".equals(second) || "addr".equals(second))) {
			String msgId = id(uri, first);
			if ("part".equals(second)) {
				return new Target("part", base(uri, "part")).where("mid = ?", msgId).put("mid", msgId);
			}
			return new Target("addr", base(uri, msgId + "/addr")).where("msg_id = ?", msgId)
					.put("msg_id", msgId);
		}
		Target target = new Target("pdu", base(uri, ""));
		String id = first;
		if (BOXES.contains(first)) {
			String box = Integer.toString(BOXES.indexOf(first) + 1);
			target.where("msg_box = ?", box).put("msg_box", box);
			id = second;
		} else if (count > 1) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return id == null ? target : target.where("_id = ?", id(uri, id));
	}

	private static String id(Uri uri, String segment) {
		if (!TextUtils.isDigitsOnly(segment)) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return segment;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Target target = match(uri);
		Cursor cursor = mDb.query(target.mTable, new String[] { "_id", "_data" },
				target.selection(null), target.args(null), null, null, null);
		String path;
		long id;
		try {
			if (!"part".equals(target.mTable) || cursor.getCount() != 1 || !cursor.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			id = cursor.getLong(0);
			path = cursor.getString(1);
		} finally {
			cursor.close();
		}
		if (path == null) {
			path = new File(getContext().getDir("parts", 0), "PART_" + id).getPath();
			ContentValues values = new ContentValues();
			values.put("_data", path);
			mDb.update("part", values, "_id = ?", new String[] { Long.toString(id) });
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}
}
