/*
 * Holds one row of the cloud-content table and writes it to the content provider that the server
 * name selects. The constructors pick the provider uri from the server name, fill the two
 * user-info name sets and set the account id, which is either looked up by server name or passed
 * in. Callers fill the fields through setValue and the setters. dbinsert then adds a new row,
 * dbupdateData rewrites the row that matches Ref and full path, and writeUserinfo updates a
 * user-info row by display name or inserts one when none exists. setData decides which fields
 * reach the row.
 */
package com.melrolia.backuptool.CloudClient.module;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashSet;

public class CloudAccountContextInfo {
	private static final String TAG = "Cloud_DB";
	private static final boolean DBG = false;
	/**
	 * Values stored in the Folder_File_Type column; writeUserinfo sets either the first or the
	 * third.
	 */
	public static final int FOLDER_TYPE_FOLDER = 1;
	public static final int FOLDER_TYPE_FILE = 2;
	public static final int FOLDER_TYPE_USERINFO = 3;

	public int mId = 0;
	public String mCloudServer = "";
	public int mAccountID = 0;
	public String mFullPath = "";
	public int mFolderType = 153;
	public int mParentsId = 0;
	public String mDisplayName = "";
	public String mDsid = "";
	public String mTimeCreated = "";
	public String mCollections = "";
	public String mFiles = "";
	public String mContents = "";
	public int mShareEnable = 0;
	public String mRef = "";
	public long mSize = 0;
	public String mLastModified = "";
	public String mMimeType = "";
	public String mPresentOnServer = "";
	public String mFileData = "";
	public String mLocalFilePAth = "";
	public String mThumbnailFilePath = "";

	private Context mContext = null;
	/**
	 * Content uri chosen in init from the server name; it stays null for names other than
	 * SugarSync and Baidu, and dbinsert then returns -1.
	 */
	private Uri mUri = null;

	/**
	 * Names that writeUserinfo stores as folder rows; names in UserInfoinfo are stored as
	 * user-info rows, and any other name is skipped.
	 */
	HashSet<String> UserInfoFolder = new HashSet<String>();
	HashSet<String> UserInfoinfo = new HashSet<String>();

	/**
	 * Looks up the account id in the account table by server name; it stays 0 if no row matches.
	 */
	public CloudAccountContextInfo(Context context, String CloudServer) {
		init(context, CloudServer);
		setAccountID();
	}

	public CloudAccountContextInfo(Context context, String CloudServer,
			int AccountID) {
		init(context, CloudServer);
		mAccountID = AccountID;
	}

	/**
	 * pid is assigned after init because init resets mParentsId to 0.
	 */
	public CloudAccountContextInfo(Context context, String CloudServer,
			int AccountID, int pid) {
		init(context, CloudServer);
		mAccountID = AccountID;
		mParentsId = pid;
	}

	private void init(Context context, String CloudServer) {
		mContext = context;
		mCloudServer = CloudServer;
		mParentsId = 0;

		// CloudServer must not be null. The match is exact and case-sensitive, so it must equal
		// the server segment of the content uris.
		if (mCloudServer.equals("SugarSync")) {
			mUri = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;
		} else if (mCloudServer.equals("Baidu")) {
			mUri = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;
		}

		UserInfoFolder.add("magicBriefcase");
		UserInfoFolder.add("albums");
		UserInfoFolder.add("mobilePhotos");

		UserInfoinfo.add("username");
		UserInfoinfo.add("nickname");
		UserInfoinfo.add("limit");
		UserInfoinfo.add("usage");

	}

	/**
	 * Uses the _id of the first row with exactly this full path as the parent id; with no match,
	 * mParentsId keeps its value.
	 */
	public void setmParentsId(String fullpath) {
		Cursor cursor = mContext.getContentResolver().query(mUri,
				CloudStoreInfo.Account_Context_Projection,
				CloudStoreInfo.AccountContextInfoColumns.FULLPATH + " =?",
				new String[] { fullpath }, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			mParentsId = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
	}

	private void setAccountID() {
		// This local mUri shadows the field, so the content uri chosen in init is not replaced by
		// the account uri.
		Uri mUri = CloudStoreInfo.AccountInfoColumns.ACCOUNT_URI;
		Cursor cursor = mContext.getContentResolver().query(mUri,
				CloudStoreInfo.Account_Projection,
				CloudStoreInfo.AccountInfoColumns.CLOUDSERVERNAME + " =?",
				new String[] { mCloudServer }, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			mAccountID = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
	}

	public void setAccountID(int ID) {
		mAccountID = ID;
	}

	public void setParentsId(int ID) {
		mParentsId = ID;
	}

	public void setFolderType(int type) {
		mFolderType = type;
	}

	public void setFullPath(String value) {
		mFullPath = value;
	}

	/**
	 * Returns 0 without writing when the name is in neither set. Otherwise it returns the id of
	 * the updated or inserted row, or -1 from dbinsert when there is no content uri.
	 */
	public long writeUserinfo(String name, String contents) {

		if (UserInfoFolder.contains(name)) {
			setFolderType(FOLDER_TYPE_FOLDER);
		} else if (UserInfoinfo.contains(name)) {
			setFolderType(FOLDER_TYPE_USERINFO);
		} else {
			return 0;
		}

		mDisplayName = name;
		mContents = contents;

		// Updating first avoids a second row for a name already stored. Only when no row matches
		// (id 0) is a row inserted, and the account id is looked up first if it is not yet known.
		long ID = dbupdateUserInfo(name, contents);
		if (ID == 0) {
			if (mAccountID <= 0) {
				setAccountID();
			}

			ID = dbinsert();
		}
		return ID;
	}

	public void setValue(String tagname, String Value) {
		// Tag names are matched ignoring case, and unknown tags are ignored. Sharing_Enabled and
		// Size must be numeric, or parsing throws NumberFormatException.
		if ("DisplayName".equalsIgnoreCase(tagname)) {
			mDisplayName = Value;
		} else if ("dsid".equalsIgnoreCase(tagname)) {
			mDsid = Value;
		} else if ("TimeCreated".equalsIgnoreCase(tagname)) {
			mTimeCreated = Value;
		} else if ("Collections".equalsIgnoreCase(tagname)) {
			mCollections = Value;
		} else if ("Files".equalsIgnoreCase(tagname)) {
			mFiles = Value;
		} else if ("Contents".equalsIgnoreCase(tagname)) {
			mContents = Value;
		} else if ("Sharing_Enabled".equalsIgnoreCase(tagname)) {
			mShareEnable = Integer.parseInt(Value);
		} else if ("Ref".equalsIgnoreCase(tagname)) {
			mRef = Value;
		} else if ("Size".equalsIgnoreCase(tagname)) {
			mSize = Long.parseLong(Value);
		} else if ("LastModified".equalsIgnoreCase(tagname)) {
			mLastModified = Value;
		} else if ("MediaType".equalsIgnoreCase(tagname)) {
			mMimeType = Value;
		} else if ("PresentOnServer".equalsIgnoreCase(tagname)) {
			mPresentOnServer = Value;
		} else if ("FileData".equalsIgnoreCase(tagname)) {
			mFileData = Value;
		}
	}

	/**
	 * Empty strings are left out of values, so an update keeps the stored column and an insert
	 * does not set it. The numeric fields are always written, so a 0 here overwrites the stored
	 * value.
	 */
	private void setData(ContentValues values) {
		if (!mCloudServer.isEmpty()) {
			values.put(CloudStoreInfo.AccountContextInfoColumns.CLOUDSERVER,
					mCloudServer);
		}
		values.put(CloudStoreInfo.AccountContextInfoColumns.ACCOUNT_ID,
				mAccountID);
		values.put(
				CloudStoreInfo.AccountContextInfoColumns.FOLDER_FILE_TYPE,
				mFolderType);
		if (!mFullPath.isEmpty()) {
			values.put(CloudStoreInfo.AccountContextInfoColumns.FULLPATH,
					mFullPath);
		}
		values.put(CloudStoreInfo.AccountContextInfoColumns.PARENTS_ID,
				mParentsId);
		if (!mDisplayName.isEmpty()) {
			values.put(CloudStoreInfo.AccountContextInfoColumns.DISPLAYNAME,
					mDisplayName);
		}
		if (!mDsid.isEmpty()) {
			values.put(CloudStoreInfo.AccountContextInfoColumns.DSID, mDsid);
		}
		if (!mTimeCreated.isEmpty()) {
			values.put(CloudStoreInfo.AccountContextInfoColumns.TIMECREARTED,
					mTimeCreated);
		}
		if (!mCollections.isEmpty()) {
			values.put(CloudStoreInfo.AccountContextInfoColumns.COLLECTIONS,
					mCollections);
		}
		if (!mFiles.isEmpty()) {
			values.put(CloudStoreInfo.AccountContextInfoColumns.FILES, mFiles);
		}
		if (!mContents.isEmpty()) {
			values.put(CloudStoreInfo.AccountContextInfoColumns.CONTENTS,
					mContents);
		}
		values.put(
				CloudStoreInfo.AccountContextInfoColumns.SHARING_ENABLE,
				mShareEnable);
		if (!mRef.isEmpty()) {
			values.put(CloudStoreInfo.AccountContextInfoColumns.REF, mRef);
		}
		values.put(CloudStoreInfo.AccountContextInfoColumns.SIZE, mSize);
		if (!mLastModified.isEmpty()) {
			values.put(
					CloudStoreInfo.AccountContextInfoColumns.LASTMODIFIED,
					mLastModified);
		}
		if (!mMimeType.isEmpty()) {
			values.put(CloudStoreInfo.AccountContextInfoColumns.MEDIATYPE,
					mMimeType);
		}
		if (!mPresentOnServer.isEmpty()) {
			values.put(
					CloudStoreInfo.AccountContextInfoColumns.PRESENTONSERVER,
					mPresentOnServer);
		}
		if (!mFileData.isEmpty()) {
			values.put(CloudStoreInfo.AccountContextInfoColumns.FILEDATA,
					mFileData);
		}
		if (!mLocalFilePAth.isEmpty()) {
			values.put(
					CloudStoreInfo.AccountContextInfoColumns.LOCALFILEPATH,
					mLocalFilePAth);
		}
		if (!mThumbnailFilePath.isEmpty()) {
			values.put(
					CloudStoreInfo.AccountContextInfoColumns.THUMBNAILFILEPATH,
					mThumbnailFilePath);
		}
	}

	public long dbinsert() {
		long ret = 0;
		// Returns -1 when there is no context or uri, and 0 when the provider returns no uri.
		if (mContext != null && mUri != null) {
			ContentValues values = new ContentValues();
			setData(values);
			Uri nu = mContext.getContentResolver().insert(mUri, values);
			if (nu == null) {
				ret = 0;
			} else {
				// The new row id is the third path segment of the returned uri
				String strUriId = nu.getPathSegments().get(2);
				ret = Long.parseLong(strUriId);
			}
		} else {
			ret = -1;
		}
		return ret;
	}

	private long dbupdateUserInfo(String name, String content) {
		ContentValues values = new ContentValues();
		int ID = 0;
		// Matches on display name alone within this server's table and updates only the Contents
		// of the first match. It returns that row's _id, or 0 when no row matches.
		Cursor cursor = mContext.getContentResolver().query(mUri,
				CloudStoreInfo.Account_Context_Projection,
				"(" + CloudStoreInfo.AccountContextInfoColumns.DISPLAYNAME
						+ " =?)", new String[] { name }, null);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			values.put(CloudStoreInfo.AccountContextInfoColumns.CONTENTS,
					content);
			ID = cursor.getInt(cursor.getColumnIndex("_id"));
			Uri uri = ContentUris.withAppendedId(mUri, ID);
			long rown = mContext.getContentResolver().update(uri, values, null,
					null);
		}
		cursor.close();

		return ID;
	}

	public long dbupdateData() {
		ContentValues values = new ContentValues();
		int ID = 0;
		// A row must match both Ref and full path, and then every field from setData overwrites
		// it. Returns its _id, or 0 when no row matches, in which case nothing is written.
		Cursor cursor = mContext.getContentResolver().query(
				mUri,
				CloudStoreInfo.Account_Context_Projection,
				"(" + CloudStoreInfo.AccountContextInfoColumns.REF
						+ " =?) AND ("
						+ CloudStoreInfo.AccountContextInfoColumns.FULLPATH
						+ "=?)", new String[] { mRef, mFullPath }, null);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			setData(values);
			ID = cursor.getInt(cursor.getColumnIndex("_id"));
			Uri uri = ContentUris.withAppendedId(mUri, ID);
			long rown = mContext.getContentResolver().update(uri, values, null,
					null);
		}
		cursor.close();

		return ID;
	}
}
