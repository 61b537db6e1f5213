/*
 * Names the content provider authority, its uris and the column names of its two tables, one for
 * accounts and one for per-server content rows, used by the code that queries and writes them. The
 * projections list the columns read back. CloudAccountContextInfo and the request helper look
 * columns up by name with getColumnIndex, so the order inside each array is not relied on.
 */
package com.melrolia.backuptool.CloudClient.module;

import android.net.Uri;

public class CloudStoreInfo {
	private static final String TAG = "CloudStoreInfo";
	/**
	 * Must match the authority the provider is registered under, or no provider answers the uris
	 * built from it.
	 */
	public static final String AUTHORITY = "com.melrolia.cloudagent.provider.cloudagent";
	public static final int DATABASE_VERSION = 1;

	/**
	 * Row id column; queries read it back, and updates append it to the table uri with
	 * ContentUris.withAppendedId.
	 */
	public static final String ID = "_id";
	public static final String DEFAULT_SORT_ORDER = "displayName";

	public static final String[] Account_Projection = new String[] {
			ID, AccountInfoColumns.DISPLAY_NAME,
			AccountInfoColumns.USERNAME, AccountInfoColumns.PASSWORD,
			AccountInfoColumns.CLOUDSERVERNAME,
			AccountInfoColumns.REFRESHTOKEN, AccountInfoColumns.ACCESSTOKEN

	};

	public static final String[] Account_Context_Projection = new String[] {
			ID, AccountContextInfoColumns.CLOUDSERVER,
			AccountContextInfoColumns.ACCOUNT_ID,
			AccountContextInfoColumns.FULLPATH,
			AccountContextInfoColumns.FOLDER_FILE_TYPE,
			AccountContextInfoColumns.PARENTS_ID,
			AccountContextInfoColumns.DISPLAYNAME, AccountContextInfoColumns.DSID,
			AccountContextInfoColumns.TIMECREARTED,
			AccountContextInfoColumns.COLLECTIONS,
			AccountContextInfoColumns.FILES, AccountContextInfoColumns.CONTENTS,
			AccountContextInfoColumns.SHARING_ENABLE,
			AccountContextInfoColumns.REF, AccountContextInfoColumns.SIZE,
			AccountContextInfoColumns.LASTMODIFIED,
			AccountContextInfoColumns.MEDIATYPE,
			AccountContextInfoColumns.PRESENTONSERVER,
			AccountContextInfoColumns.FILEDATA,
			AccountContextInfoColumns.LOCALFILEPATH,
			AccountContextInfoColumns.THUMBNAILFILEPATH };

	/**
	 * Package-private, and all members are static, so other packages use the constants without
	 * creating an instance.
	 */
	CloudStoreInfo() {
	}

	public interface AccountInfoColumns {
		/**
		 * Account rows are looked up by CLOUDSERVERNAME to find an account id.
		 */
		Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/account");
		public static final String TABLE_NAME = "CloudStorageAccount";
		public static final String DISPLAY_NAME = "DisplayName";
		public static final String USERNAME = "UserName";
		public static final String PASSWORD = "Password";
		public static final String CLOUDSERVERNAME = "CloudServerName";
		public static final String REFRESHTOKEN = "Refreshtoken";
		public static final String ACCESSTOKEN = "Accesstoken";
	}

	public interface AccountContextInfoColumns {
		Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/content");
		/**
		 * The last segment names the server and must equal the strings that
		 * CloudAccountContextInfo compares in init, SugarSync or Baidu. dbinsert reads the new row
		 * id as the segment that follows these two.
		 */
		Uri SUGARSYNC_CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/content/" + "SugarSync");
		Uri BAIDU_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/content/"
				+ "Baidu");

		public static final String TABLE_NAME = "CloudStorageContext";
		public static final String CLOUDSERVER = "CloudServer";
		public static final String ACCOUNT_ID = "Account_id";
		public static final String FULLPATH = "fullPath";
		public static final String FOLDER_FILE_TYPE = "Folder_File_Type";
		public static final String PARENTS_ID = "Parents_id";
		public static final String DISPLAYNAME = "DisplayName";
		public static final String DSID = "dsid";
		public static final String TIMECREARTED = "TimeCreated";
		public static final String COLLECTIONS = "Collections";
		public static final String FILES = "Files";
		public static final String CONTENTS = "Contents";
		public static final String SHARING_ENABLE = "Sharing_Enabled";
		public static final String REF = "Ref";
		public static final String SIZE = "Size";
		public static final String LASTMODIFIED = "LastModified";
		public static final String MEDIATYPE = "MediaType";
		public static final String PRESENTONSERVER = "PresentOnServer";
		public static final String FILEDATA = "FileData";
		public static final String LOCALFILEPATH = "localfilepath";
		public static final String THUMBNAILFILEPATH = "thumbnailfilepath";
	}
}
