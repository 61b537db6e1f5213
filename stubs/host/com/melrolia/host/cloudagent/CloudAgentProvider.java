// Stands in for the cloud agent app's provider (authority com.melrolia.cloudagent.provider.cloudagent):
// the table CloudStorageContext, one row per file or folder that the agent last saw on a server,
// under content/Baidu and content/SugarSync (content/<server>/<id> for one row). A batch of changes
// runs in one transaction and tells observers once, so a reader never sees half a change.
package com.melrolia.host.cloudagent;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CloudAgentProvider extends ContentProvider {
	private static final String TABLE = "CloudStorageContext";

	private SQLiteOpenHelper mHelper;
	// The servers whose rows the batch running on this thread changed; null outside a batch
	private final ThreadLocal<List<Uri>> mBatchChanges = new ThreadLocal<List<Uri>>();

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "cloudagent.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " CloudServer TEXT, Account_id INTEGER, fullPath TEXT,"
						+ " Folder_File_Type INTEGER, Parents_id INTEGER, DisplayName TEXT, dsid TEXT,"
						+ " TimeCreated TEXT, Collections TEXT, Files TEXT, Contents TEXT,"
						+ " Sharing_Enabled INTEGER, Ref TEXT, Size INTEGER, LastModified INTEGER,"
						+ " MediaType TEXT, PresentOnServer TEXT, FileData TEXT, localfilepath TEXT,"
						+ " thumbnailfilepath TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String> args = new ArrayList<String>();
		Cursor c = mHelper.getReadableDatabase().query(TABLE, projection,
				where(uri, selection, selectionArgs, args), args.toArray(new String[args.size()]),
				null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), serverUri(uri));
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("CloudServer", server(uri));
		long id = mHelper.getWritableDatabase().insert(TABLE, null, row);
		notifyChange(uri);
		return ContentUris.withAppendedId(serverUri(uri), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		int count = mHelper.getWritableDatabase().update(TABLE, values,
				where(uri, selection, selectionArgs, args), args.toArray(new String[args.size()]));
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		int count = mHelper.getWritableDatabase().delete(TABLE,
				where(uri, selection, selectionArgs, args), args.toArray(new String[args.size()]));
		notifyChange(uri);
		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		List<Uri> changes = new ArrayList<Uri>();
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		mBatchChanges.set(changes);
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			mBatchChanges.remove();
			db.endTransaction();
			for (Uri uri : changes) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	// content/<server> keeps to that server's rows, content/<server>/<id> to one row.
	private String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
		String where = "CloudServer = ?";
		args.add(server(uri));
		if (uri.getPathSegments().size() > 2) {
			where += " AND _id = ?";
			args.add(uri.getPathSegments().get(2));
		}
		if (!TextUtils.isEmpty(selection)) {
			where += " AND (" + selection + ")";
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}
		return where;
	}

	private static String server(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 2 || !"content".equals(segments.get(0))
				|| !("Baidu".equals(segments.get(1)) || "SugarSync".equals(segments.get(1)))) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return segments.get(1);
	}

	private static Uri serverUri(Uri uri) {
		return Uri.parse("content://" + CloudAgent.AUTHORITY + "/content/" + server(uri));
	}

	private void notifyChange(Uri uri) {
		List<Uri> changes = mBatchChanges.get();
		if (changes != null) {
			if (!changes.contains(serverUri(uri))) {
				changes.add(serverUri(uri));
			}
			return;
		}
		Context context = getContext();
		context.getContentResolver().notifyChange(serverUri(uri), null);
	}
}
