/*
 * Stand-in base for the content providers of the phone and of other apps (sms, mms, contacts,
 * call log, calendar, browser, settings, media, the launchers, the notepad), which Robolectric
 * does not have. Rows live in an in-memory SQLite database; selections and their arguments go to
 * SQLite as the caller gives them. A subclass names its tables and maps its URIs to them.
 */
package com.melrolia.host.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SqliteProvider extends ContentProvider {
	private final Map<String, String> mTables = new HashMap<String, String>();
	protected SQLiteDatabase mDb;

	/**
	 * Where a URI points: a table, the rows of it that the URI alone selects, the values an
	 * insert through it gets unless the caller gives them, and the URI a new row's id is added to.
	 */
	protected static final class Target {
		final String mTable;
		final Uri mBase;
		final ContentValues mDefaults = new ContentValues();
		private String mWhere;
		private final List<String> mArgs = new ArrayList<String>();

		public Target(String table, Uri base) {
			mTable = table;
			mBase = base;
		}

		public Target where(String clause, String arg) {
			mWhere = mWhere == null ? clause : mWhere + " AND " + clause;
			mArgs.add(arg);
			return this;
		}

		public Target put(String column, String value) {
			mDefaults.put(column, value);
			return this;
		}

		String selection(String selection) {
			if (mWhere == null) {
				return selection;
			}
			return TextUtils.isEmpty(selection) ? mWhere : mWhere + " AND (" + selection + ")";
		}

		String[] args(String[] selectionArgs) {
			if (mArgs.isEmpty()) {
				return selectionArgs;
			}
			List<String> all = new ArrayList<String>(mArgs);
			if (selectionArgs != null) {
				for (String arg : selectionArgs) {
					all.add(arg);
				}
			}
			return all.toArray(new String[all.size()]);
		}
	}

	/** The CREATE statements of the tables, views and triggers. */
	protected abstract String[] schema();

	/** Maps the first path segment of a URI to a table. */
	protected void table(String segment, String table) {
		mTables.put(segment, table);
	}

	/**
	 * Default mapping: content://authority/segment[/id], the segment named through table().
	 */
	protected Target match(Uri uri) {
		List<String> segments = uri.getPathSegments();
		String table = segments.isEmpty() ? null : mTables.get(segments.get(0));
		if (table == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Target target = new Target(table, base(uri, segments.get(0)));
		if (segments.size() > 1 && TextUtils.isDigitsOnly(segments.get(1))) {
			target.where("_id = ?", segments.get(1));
		}
		return target;
	}

	protected static Uri base(Uri uri, String path) {
		return new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
				.path(path).build();
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		for (String sql : schema()) {
			mDb.execSQL(sql);
		}
		return true;
	}

	@Override
	public void shutdown() {
		mDb.close();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Target target = match(uri);
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(target.mTable);
		// The builder puts the selection in brackets, as the platform's providers do.
		Cursor cursor = builder.query(mDb, projection, target.selection(selection),
				target.args(selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Target target = match(uri);
		ContentValues row = new ContentValues(target.mDefaults);
		if (values != null) {
			row.putAll(values);
		}
		long id = mDb.insertOrThrow(target.mTable, "_id", row);
		notifyChange(uri);
		return ContentUris.withAppendedId(target.mBase, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target target = match(uri);
		int count = mDb.update(target.mTable, values, target.selection(selection),
				target.args(selectionArgs));
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Target target = match(uri);
		int count = mDb.delete(target.mTable, target.selection(selection),
				target.args(selectionArgs));
		notifyChange(uri);
		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		mDb.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			mDb.setTransactionSuccessful();
			return results;
		} finally {
			mDb.endTransaction();
		}
	}

	protected void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
