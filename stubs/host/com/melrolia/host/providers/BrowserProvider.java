/*
 * Stand-in for the stock browser's bookmark provider (authority "com.android.browser",
 * BrowserContract.Bookmarks.CONTENT_URI). As the browser does, a query leaves out the rows that
 * are marked deleted.
 */
package com.melrolia.host.providers;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class BrowserProvider extends SqliteProvider {

	public BrowserProvider() {
		table("bookmarks", "bookmarks");
	}

	@Override
	protected String[] schema() {
		return new String[] {
			"CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT,"
					+ " folder INTEGER DEFAULT 0, parent INTEGER, position INTEGER DEFAULT 0,"
					+ " deleted INTEGER DEFAULT 0, created INTEGER, version INTEGER DEFAULT 1,"
					+ " dirty INTEGER DEFAULT 0)"
		};
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String visible = TextUtils.isEmpty(selection) ? "deleted = 0"
				: "deleted = 0 AND (" + selection + ")";
		return super.query(uri, projection, visible, selectionArgs, sortOrder);
	}
}
