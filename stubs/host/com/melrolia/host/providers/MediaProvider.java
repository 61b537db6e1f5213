/*
 * Stand-in for the phone's media store (authority "media"): the files table behind
 * MediaStore.Files.getContentUri(volume) with _id, _data, parent and media_type, and the audio
 * rows of it behind MediaStore.Audio.Media (media_type 2). As the media store does, a row added
 * with a path and no parent gets the _id of its folder's row as parent, the folder rows (media
 * type 0) being made as needed, so files of one folder share a parent. Robolectric's own
 * FakeMediaProvider does not fit: it refuses _data and drops media_type on insert.
 */
package com.melrolia.host.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

public class MediaProvider extends SqliteProvider {

	@Override
	protected String[] schema() {
		return new String[] {
			"CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
					+ " parent INTEGER, media_type INTEGER DEFAULT 0)"
		};
	}

	@Override
	protected Target match(Uri uri) {
		List<String> segments = uri.getPathSegments();
		int count = segments.size();
		Target target;
		int next;
		if (count >= 2 && "file".equals(segments.get(1))) {
			target = new Target("files", base(uri, segments.get(0) + "/file"));
			next = 2;
		} else if (count >= 3 && "audio".equals(segments.get(1)) && "media".equals(segments.get(2))) {
			target = new Target("files", base(uri, segments.get(0) + "/audio/media"))
					.where("media_type = ?", "2").put("media_type", "2");
			next = 3;
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (count > next + 1 || (count == next + 1 && !TextUtils.isDigitsOnly(segments.get(next)))) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count == next ? target : target.where("_id = ?", segments.get(next));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (values != null && values.getAsString("_data") != null && !values.containsKey("parent")) {
			values = new ContentValues(values);
			values.put("parent", folderId(new File(values.getAsString("_data")).getParent()));
		}
		return super.insert(uri, values);
	}

	private long folderId(String path) {
		if (path == null) {
			return 0;
		}
		Cursor cursor = mDb.query("files", new String[] { "_id" }, "_data = ?",
				new String[] { path }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			cursor.close();
		}
		ContentValues folder = new ContentValues();
		folder.put("_data", path);
		folder.put("parent", folderId(new File(path).getParent()));
		return mDb.insertOrThrow("files", null, folder);
	}
}
