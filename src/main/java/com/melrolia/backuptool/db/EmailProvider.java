package com.melrolia.backuptool.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.melrolia.backuptool.utils.MyLogger;

/**
 * The app's own store of email accounts behind Email.EmailColumns.CONTENT_URI: one SQLite table,
 * one row per account.
 */
public class EmailProvider extends ContentProvider {
	private static final String CLASS_TAG = "BackupRestore/EmailProvider";
	private static final String DATABASE_NAME = "email.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "email";
	private SQLiteOpenHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (" + Email.EmailColumns._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + Email.EmailColumns.EMAIL_ADDRESS
					+ " TEXT, " + Email.EmailColumns.PASSWORD + " TEXT, "
					+ Email.EmailColumns.ACCOUNT_TYPE + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return mOpenHelper.getReadableDatabase().query(TABLE, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.melrolia.email";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
		MyLogger.logD(CLASS_TAG, "insert:" + id);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}
}
