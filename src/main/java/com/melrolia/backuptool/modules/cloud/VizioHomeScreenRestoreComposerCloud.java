/*
 * Restores a launcher's home screen from a backup zip in three fixed steps through the launcher's
 * content providers: favorites rows first, then the application table, then the whitelist table.
 * init collects one favorites file per numbered folder and resets the step counter. Each
 * implementComposeOneEntity call runs the step chosen by mCount and advances it, and isAfterLast
 * reports the end after three calls. onStart clears all three tables when the launcher package is
 * installed, and onEnd asks the launcher to reload. Backup lines hold key->value text, and
 * single-line records separate their fields with "@@".
 */
package com.melrolia.backuptool.modules.cloud;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class VizioHomeScreenRestoreComposerCloud extends Composer {
	private static final String HOMELOGTAG = "BackupRestore/HomeScreenRestoreComposer";

	public static final Uri CONTENT_URI1 = Uri.parse("content://com.melrolia.launcher.feeluxhome.settings/favorites?notify=false");
	private String mAppName;
	private String mWhiteName;
	private List<String> mFileNameList;
	/**
	 * Host id passed to AppWidgetHost in getWidgetId when a new widget id is allocated.
	 */
	public final int APPWIDGET_HOST_ID = 1024;
	/**
	 * Index of the next restore step: 0 favorites, 1 applications, 2 whitelist; reaching
	 * COUNT_SIZE ends the run.
	 */
	private int mCount = 0;
	private int COUNT_SIZE = 3;
	/**
	 * Reported by getCount, so progress is measured in the three steps, not in restored rows.
	 */
	private int mAllCount = 0;
	
	/**
	 * onEnd calls the reload_launcher method on this provider URI.
	 */
	final Uri LAUNCHER_EXTRA_METHOD_URI = Uri.parse("content://com.melrolia.foxlauncher.settings/extra_method");
	final String sClearAll = "launcher_clearall";	
	final String sRestoreDate = "restore_data";
	final String sValueKey = "value_key";
	final String sKillLauncher = "kill_launcher";
	final String sReloadLauncher = "reload_launcher";
	
	public VizioHomeScreenRestoreComposerCloud(Context context) {
		super(context);
	}

	@Override
	public int getModuleType() {
		return ModuleType.TYPE_HOMESCREEN;
	}

	@Override
	public int getCount() {
		return mAllCount;
	}

	@Override
	public boolean init() {
		boolean result = false;
		// Set before the try, so getCount reports three steps even if listing the zip fails.
		mAllCount = COUNT_SIZE ;
		try {
			mFileNameList = new ArrayList<String>();
			// The pattern picks each homescreen.txt inside a numbered folder, e.g.
			// homescreen-foxlauncher/homescreen12/homescreen.txt; each matched file becomes one
			// favorites row.
			mFileNameList = BackupZip.GetFileList(mZipFileName, true, true,"homescreen-foxlauncher/homescreen[0-9]+/homescreen.txt");
			mAppName = "homescreen-foxlauncher/Applications.txt";
			mWhiteName = "homescreen-foxlauncher/White.txt";
			mCount = 0;
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean isAfterLast() {
		boolean result = false;		
		if (mCount>=COUNT_SIZE){
			result = true;
		}				
		return result;
	}

	@Override
	protected boolean implementComposeOneEntity() {
		boolean result = false;

		switch (mCount) {
		case 0:
			// result is overwritten on each file, so it reflects only the last file; with no
			// matching files it stays false.
			for (int i = 0; i < mFileNameList.size(); i++) {
				String tmpFileName = mFileNameList.get(i);

				// icon data lives next to each homescreen.txt
				String temIconName = tmpFileName.substring(0, tmpFileName.lastIndexOf("/")) + "/" + "icon.txt";

				// For "homescreen-foxlauncher/homescreen3/homescreen.txt" the icon path is
				// "homescreen-foxlauncher/homescreen3/icon.txt".
				List<String> mList = BackupZip.readFileGetList(mZipFileName, tmpFileName);
				try {
					restoreFavDB(mList,temIconName);
					result = true;
				} catch (Exception e) {
					result = false;
					MyLogger.logE(HOMELOGTAG, "Exception" + e);
				}
			}
			break;
			
		case 1:
			List<String> mListApp = BackupZip.readFileGetList(mZipFileName, mAppName);			
			// A missing or empty Applications.txt leaves result false, yet the step is still
			// counted below.
			if (mListApp != null && mListApp.size() > 0) {
				try {
					result = restoreAppDB(mListApp);
				} catch (Exception e) {
					result = false;
					MyLogger.logE(HOMELOGTAG, "App DB Exception" + e);
				}
			}
			break;

		case 2:
			List<String> mListWhite = BackupZip.readFileGetList(mZipFileName, mWhiteName);			
			if (mListWhite != null && mListWhite.size() > 0) {
				try {
					result = restoreWhiteDB(mListWhite);
				} catch (Exception e) {
					result = false;
					MyLogger.logE(HOMELOGTAG, "App DB Exception" + e);
				}
			}
			break;
		}

		// Advanced whatever the outcome, so a failed step is not retried and the run always
		// finishes after three calls.
		mCount++;
		return result;
	}

	/**
	 * Each line has three "@@"-separated fields in the order _id, white_name, white_intent, each
	 * read after its "->". Each row is inserted on its own; a failed insert is logged and the next
	 * line continues. A line with fewer than three fields throws out of this method to the step's
	 * catch, dropping the remaining lines. Returns true otherwise.
	 */
	private boolean restoreWhiteDB(List<String> mListWhite) {		
		if (mListWhite != null ) {
			for(String line:mListWhite){
				ContentValues values = new ContentValues();
				String[] getStr = line.split("@@");
				String _id = getValue(getStr[0]);
				String white_name = getValue(getStr[1]);
				String white_intent = getValue(getStr[2]);
				
				if(isValid(_id)){
					values.put("_id", _id);
				}
				if(isValid(white_name)){
					values.put("white_name", white_name);
				}
				if(isValid(white_intent)){
					values.put("white_intent", white_intent);
				}
				
				//insert	
				try {
					// If insert returns null, uri.toString throws and the row is logged as an
					// insert error.
					Uri uri = mContext.getContentResolver().insert(VizioHomeScreenBackupComposerCloud.CONTENT_URI_WHI, values);		
					MyLogger.logD(HOMELOGTAG, "whitelist insert"+uri.toString());
				} catch (Exception ex) {	
					MyLogger.logE(HOMELOGTAG, "whitelist insert error"+ex);
				}
								
			}
		}else{
			return true;
		}
		return true;
	}

	/**
	 * Empty text and the literal "null" in any letter case count as absent, so that column is left
	 * out and the provider's default applies.
	 */
	private boolean isValid(String str){
		if(str == null || str.isEmpty()||str.equalsIgnoreCase("null")){
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the text between the first and second "->", e.g. "title->Mail" gives "Mail". For
	 * "title->" the trailing empty part is dropped by split, so index 1 throws.
	 */
	private String getValue(String str){
		return str.split("->")[1];
	}
	/**
	 * Each line carries nine "@@"-separated fields in the fixed order below. All rows are gathered
	 * and applied in a single batch. Returns false on RemoteException or
	 * OperationApplicationException, and true otherwise, including for a null list. Parsing errors
	 * propagate to the caller.
	 */
	private boolean restoreAppDB(List<String> mList) {
		String getStr[];
		String _id;
		String _index;
		String container;
		String title;
		String intent;
		String itemType;
		String password;
		String addtofoldertime;
		String frequency ;
		if (mList != null) {
			
			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			for (String line : mList) {
				ContentValues values = new ContentValues();
				getStr = line.split("@@");
				_id = getValue(getStr[0]);
				_index = getValue(getStr[1]);
				container = getValue(getStr[2]);
				title = getValue(getStr[3]);
				intent = getValue(getStr[4]);
				itemType = getValue(getStr[5]);
				password = getValue(getStr[6]);
				addtofoldertime = getValue(getStr[7]);
				frequency = getValue(getStr[8]);
				
				if(isValid(_id)){
					values.put("_id", _id);
				}
				if(isValid(_index)){
					values.put("_index", _index);
				}
				
				if(isValid(container)){
					values.put("container", container);
				}
				if(isValid(title)){
					values.put("title", title);
				}
				if(isValid(intent)){
					values.put("intent", intent);
				}
				if(isValid(itemType)){
					values.put("itemType", itemType);
				}
				if(isValid(password)){
					values.put("password", password);
				}
				if(isValid(addtofoldertime)){
					values.put("addtofoldertime", addtofoldertime);
				}
				if(isValid(frequency)){
					values.put("frequency", frequency);
				}
				
				ContentProviderOperation opr = ContentProviderOperation.newInsert(VizioHomeScreenBackupComposerCloud.CONTENT_URI_APP).withValues(values).build();
				operationList.add(opr);

			}
			try {
				mContext.getContentResolver().applyBatch("com.melrolia.foxlauncher.settings", operationList);

			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			} catch (OperationApplicationException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;

	}
	/**
	 * Builds one favorites row from all key->value lines of a single homescreen.txt, dispatching
	 * on the key before "->", then inserts it once. title, intent, container, iconPackage and
	 * iconResource turn "null" into an empty string, while the numeric keys are parsed and throw
	 * on bad text. isShortcut, uri, displayMode and unknown keys add nothing.
	 */
	public void restoreFavDB(List<String> mList, String temIconName) {
		ContentValues values = new ContentValues();
		values.clear();
		boolean isWidget = false;
		for (String line : mList) {
			if (line.split("->")[0].equals("_id")) {
				values.put("_id", Long.valueOf(line.split("->")[1]));
			} else if (line.split("->")[0].equals("title")) {
				String s;
				if (line.split("->")[1].equals("null")) {
					s = "";
				} else {
					s = line.split("->")[1];
				}
				values.put("title",  s);
				MyLogger.logD(HOMELOGTAG, "title:" + s);
			} else if (line.split("->")[0].equals("intent")) {
				values.put("intent", line.split("->")[1].equals("null") ? "" : line.split("->")[1]);				
			} else if (line.split("->")[0].equals("container")) {
				values.put("container", line.split("->")[1].equals("null") ? "" : line.split("->")[1]);				
			} else if (line.split("->")[0].equals("screen")) {
				values.put("screen", Integer.valueOf(line.split("->")[1]));				
			} else if (line.split("->")[0].equals("cellX")) {
				values.put("cellX", Integer.valueOf(line.split("->")[1]));				
			} else if (line.split("->")[0].equals("cellY")) {
				values.put("cellY", Integer.valueOf(line.split("->")[1]));				
			} else if (line.split("->")[0].equals("spanX")) {
				values.put("spanX", Integer.valueOf(line.split("->")[1]));				
			} else if (line.split("->")[0].equals("spanY")) {
				values.put("spanY", Integer.valueOf(line.split("->")[1]));				
			} else if (line.split("->")[0].equals("itemType")) {
				int type = Integer.valueOf(line.split("->")[1]);
				// itemType 4 marks the row as a widget for the appWidgetId and iconType lines, so
				// the row is treated as a widget only if this line precedes them in the file.
				if (type == 4) isWidget = true;
				values.put("itemType", type);				
			} else if (line.split("->")[0].equals("password")) {
				if (isValid(line.split("->")[1])) {
					values.put("password", line.split("->")[1]);
				}				
			} else if (line.split("->")[0].equals("addtofoldertime")) {
				if (isValid(line.split("->")[1])) {
					values.put("addtofoldertime", line.split("->")[1]);
				}				
			} else if (line.split("->")[0].equals("appWidgetId")) {
				String[] sline = line.split("->");
				if (sline != null) {
					// A value that itself contains "->", e.g. "appWidgetId->a->b", splits into
					// three parts; for widgets this stores -1 instead of a parsed id.
					if (isWidget && sline.length == 3) {
						// widget entries stored as package and class get no bound id
						int newWidgetId = -1;
						MyLogger.logD(HOMELOGTAG, "new widget id ==" + newWidgetId);
						values.put("appWidgetId", newWidgetId);
					} else {
						values.put("appWidgetId", Integer.valueOf(line.split("->")[1]));
						MyLogger.logD(HOMELOGTAG, "normal widget id ==" + Integer.valueOf(line.split("->")[1]));
					}
				} else {
					values.put("appWidgetId", -1);
					MyLogger.logD(HOMELOGTAG, "widget id split == null");
				}
			} else if(!line.split("->")[0].equals("isShortcut")){
				if (line.split("->")[0].equals("iconType")) {
					// Widget rows never get an iconType column.
					if (!isWidget) {
						values.put("iconType", Integer.valueOf(line.split("->")[1]));
					}
				} else if (line.split("->")[0].equals("iconPackage")) {
					values.put("iconPackage", line.split("->")[1].equals("null") ? "" : line.split("->")[1]);				
				} else if (line.split("->")[0].equals("iconResource")) {
					values.put("iconResource", line.split("->")[1].equals("null") ? "" : line.split("->")[1]);				
				} else if (line.split("->")[0].equals("icon")) {
					// Only the flag "1" loads bytes from the sibling icon.txt; a read failure
					// stores a null icon.
					if (line.split("->")[1].equals("1")) {
						byte[] iconByte = getIconByte(temIconName);
						values.put("icon", iconByte);
					}
				} else if (line.split("->")[0].equals("uri")) {
					
				} else if (line.split("->")[0].equals("displayMode")) {
					
				}
			}
		}
		
		// If insert returns null, uri.toString throws, and step 0 logs it and marks that file as
		// failed.
		Uri uri = mContext.getContentResolver().insert(VizioHomeScreenBackupComposerCloud.CONTENT_URI_FAV, values);
		MyLogger.logD(HOMELOGTAG, "fav insert->"+uri.toString());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Tables are cleared only when the launcher package is installed.
		if (Utils.isApkInstalled(mContext, "com.melrolia.foxlauncher")) {
			deleteAllHomeScreenDB();
		}
	}

	@Override
	public boolean onEnd() {
		ContentResolver cr = mContext.getContentResolver();	
		if (Utils.isApkInstalled(mContext, "com.melrolia.foxlauncher")) {
			// Asks the launcher to reload before the base class finishes, so it picks up the
			// restored rows.
			cr.call(LAUNCHER_EXTRA_METHOD_URI, sReloadLauncher, null, null);
		}
		super.onEnd();

		if (mFileNameList != null) {
			mFileNameList.clear();
		}
		return true;
	}
	
	
	/**
	 * Deletes every row of the favorites, application and whitelist tables with no selection;
	 * always returns true.
	 */
	public boolean deleteAllHomeScreenDB() {
		mContext.getContentResolver().delete(VizioHomeScreenBackupComposerCloud.CONTENT_URI_FAV, null, null);
		mContext.getContentResolver().delete(VizioHomeScreenBackupComposerCloud.CONTENT_URI_APP, null, null);
		mContext.getContentResolver().delete(VizioHomeScreenBackupComposerCloud.CONTENT_URI_WHI, null, null);
		return true;

	}

	/**
	 * Allocates a fresh id from the host and binds it to the given component. bindAppWidgetId
	 * throws SecurityException unless the caller may bind widgets.
	 */
	public int getWidgetId(String packageName, String pkgClass) {
		AppWidgetHost mAppWidgetHost = new AppWidgetHost(mContext, APPWIDGET_HOST_ID);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
		int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
		appWidgetManager.bindAppWidgetId(appWidgetId, new ComponentName(packageName, pkgClass));
		MyLogger.logD(HOMELOGTAG, "packageName->" + packageName + "--pkgClass" + pkgClass + "--appWidgetId" + appWidgetId);
		return appWidgetId;
	}

	/**
	 * Returns null when reading the icon entry fails, after logging the exception.
	 */
	public byte[] getIconByte(String temIconName) {
		byte[] iconByte = null;

		try {
			iconByte = BackupZip.readIconFileGetList(mZipFileName, temIconName);
		} catch (Exception e) {
			MyLogger.logE(HOMELOGTAG, "iconByteException" + e);
		}
		return iconByte;
	}	

}
