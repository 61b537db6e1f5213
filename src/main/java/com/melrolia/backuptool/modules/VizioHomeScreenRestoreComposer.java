/*
 * Restores a launcher's home-screen data from a backup folder into three launcher content-provider
 * tables: favorites, applications and whitelist. init builds the file paths under
 * mParentFolderPath and lists one subdirectory per favorite item. onStart clears the three tables
 * when the launcher package is installed. Each call to implementComposeOneEntity then runs one
 * restore step chosen by mCount, and isAfterLast stops the caller after three steps. onEnd asks
 * the launcher, through a provider call, to reload. Backup files hold "key->value" fields, one per
 * line for favorites and joined by "@@" within one row for applications and whitelist.
 */
package com.melrolia.backuptool.modules;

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

import com.melrolia.backuptool.modules.cloud.VizioHomeScreenBackupComposerCloud;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class VizioHomeScreenRestoreComposer extends Composer {
    private static final String TAG = "HomeScreenRestoreComposer";

    public static final Uri CONTENT_URI1 = Uri
	    .parse("content://com.melrolia.launcher.feeluxhome.settings/"
		    + "favorites?notify=false");
    /**
     * Host ID given to the AppWidgetHost that getWidgetId creates, so allocated IDs belong to this
     * host.
     */
    public final int APPWIDGET_HOST_ID = 1024;

    /**
     * Index of the next restore step, 0 to 2; reset in init and advanced once per
     * implementComposeOneEntity call.
     */
    private int mCount = 0;
    /**
     * Provider URI whose call() method receives a method name; onEnd sends sReloadLauncher here.
     */
    final Uri LAUNCHER_EXTRA_METHOD_URI = Uri
	    .parse("content://com.melrolia.foxlauncher.settings/extra_method");

    /**
     * Method names for calls on LAUNCHER_EXTRA_METHOD_URI; of these, onEnd sends only
     * sReloadLauncher.
     */
    final String sClearAll = "launcher_clearall";
    final String sRestoreDate = "restore_data";
    final String sValueKey = "value_key";
    final String sKillLauncher = "kill_launcher";
    final String sReloadLauncher = "reload_launcher";
    private String mRootDir = "";
    private String mAppName;
    private String mWhiteName;
    private List<String> mFileNameList;
    /**
     * One subdirectory of mRootDir per favorite item, each expected to hold homescreen.txt and,
     * optionally, icon.txt.
     */
    private List<File> mFavDirsList = null;
    private int mAllCount = 0;
    /**
     * Number of restore steps; it is also the count getCount reports, since init copies it into
     * mAllCount.
     */
    private int COUNT_SIZE = 3;// fav, app, white

    public VizioHomeScreenRestoreComposer(Context context) {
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
	// The count is fixed at three steps, not the number of rows, so progress advances per table.
	mAllCount = COUNT_SIZE;
	mFileNameList = new ArrayList<String>();
	try {
	    // Root of the home-screen backup: the parent folder, then HomeScreen, then
	    // homescreen-foxlauncher, all joined with the platform separator.
	    mRootDir = mParentFolderPath + File.separator + "HomeScreen"
		    + File.separator + "homescreen-foxlauncher";
	    mFavDirsList = getFavDirs();
	    mAppName = mRootDir + File.separator + "Applications.txt";
	    mWhiteName = mRootDir + File.separator + "White.txt";
	    mCount = 0;
	    result = true;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return result;
    }

    /**
     * Delegates to FileUtils for the subdirectories of mRootDir, so init must set mRootDir before
     * this is called.
     */
    public ArrayList<File> getFavDirs() {
	return FileUtils.getAllFileDirsInCurDir(mRootDir);
    }

    @Override
    public boolean isAfterLast() {
	boolean result = false;
	// Becomes true after the third step call, when mCount has gone 0, 1, 2 and reached 3.
	if (mCount >= COUNT_SIZE)
	    result = true;
	return result;
    }

    @Override
    protected boolean implementComposeOneEntity() {
	boolean result = false;
	switch (mCount) {
	case 0:
	    if (mFavDirsList == null)
		return false;
	    // Each favorite directory becomes one provider row. result is overwritten on every pass,
	    // so it reflects only the last directory. restoreFavDB handles IOException itself, so only
	    // runtime errors such as a bad number reach this catch.
	    for (int i = 0; i < mFavDirsList.size(); i++) {

		MyLogger.logD(TAG, "restoreFavDB i==" + i);
		String oneFile = mFavDirsList.get(i).getAbsolutePath()
			+ File.separator + "homescreen.txt";
		String temIconName = mFavDirsList.get(i).getAbsolutePath()
			+ File.separator + "icon.txt";
		MyLogger.logD(TAG, "FavDB--oneFile:" + oneFile + "---temIcon:"
			+ temIconName);

		try {
		    result = true;
		    restoreFavDB(oneFile, temIconName);
		} catch (Exception e) {
		    result = false;
		    MyLogger.logD(TAG, "Exception" + e);
		}
	    }
	    break;
	case 1:
	    try {
		result = restoreAppDB();
	    } catch (Exception e) {
		result = false;
		MyLogger.logE(TAG, "App DB Exception" + e);
	    }
	    break;

	case 2:
	    try {
		result = restoreWhiteDB();
	    } catch (Exception e) {
		result = false;
		MyLogger.logE(TAG, "App DB Exception" + e);
	    }
	    break;
	default:
	    break;

	}
	// The step index advances whatever the outcome, so a failed step is not retried and the next
	// call moves to the next table.
	mCount++;
	return result;

    }

    /**
     * Reads White.txt line by line and inserts each row on its own. A failed insert is logged and
     * the loop goes on, so the step still returns true once the file is read. A missing file
     * returns false.
     */
    private boolean restoreWhiteDB() {
	boolean result = false;
	InputStream instream = null;
	InputStreamReader inreader = null;
	BufferedReader buffreader = null;

	File appFile = new File(mWhiteName);

	try {
	    if (appFile != null && appFile.exists() && appFile.isFile()) {
		instream = new FileInputStream(appFile);
	    } else {
		MyLogger.logE(TAG, "restoreAppDB appFile is error");
		return false;
	    }
	    inreader = new InputStreamReader(instream);
	    buffreader = new BufferedReader(inreader);

	    String line = null;

	    while ((line = buffreader.readLine()) != null) {
		ContentValues values = new ContentValues();
		// Expects three fields, for example "_id->5@@white_name->Foo@@white_intent->null", which
		// yields _id=5 and white_name=Foo and skips the intent. Fewer fields throw
		// ArrayIndexOutOfBoundsException, which leaves this method and fails the step in
		// implementComposeOneEntity.
		String getStr[] = line.split("@@");
		String _id = getValue(getStr[0]);
		String white_name = getValue(getStr[1]);
		String white_intent = getValue(getStr[2]);
		if (isValid(_id)) {
		    values.put("_id", _id);

		}
		if (isValid(white_name)) {
		    values.put("white_name", white_name);

		}

		if (isValid(white_intent)) {
		    values.put("white_intent", white_intent);

		}
		try {
		    Uri uri = mContext.getContentResolver().insert(
			    VizioHomeScreenBackupComposerCloud.CONTENT_URI_WHI,
			    values);
		    // If insert returns null, toString throws, and the surrounding catch logs it as an
		    // insert error without stopping the loop.
		    MyLogger.logD(TAG, "whitelist insert" + uri.toString());
		} catch (Exception w) {
		    MyLogger.logE(TAG, "whitelist insert error" + w);
		}
	    }
	    result = true;
	} catch (IOException e) {
	    MyLogger.logE(TAG, "restoreAppDB IO error:" + e);
	    result = false;
	} finally {
	    try {
		if (instream != null)
		    instream.close();

		if (inreader != null)
		    inreader.close();

		if (buffreader != null)
		    buffreader.close();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}

	return result;
    }

    /**
     * Rejects null, empty and the text "null" in any letter case, so "NULL" also counts as absent.
     */
    private boolean isValid(String value) {
	if (value != null && !value.isEmpty()
		&& !value.equalsIgnoreCase("null"))
	    return true;
	else
	    return false;
    }

    /**
     * Returns the text after the first "->"; "title->Mail" gives "Mail". For "title->", split
     * drops the trailing empty string, so index 1 does not exist and
     * ArrayIndexOutOfBoundsException is thrown.
     */
    private String getValue(String value) {
	return value.split("->")[1];
    }

    /**
     * Unlike the whitelist step, rows are collected as insert operations and applied together. An
     * empty file yields an empty batch and still returns true.
     */
    private boolean restoreAppDB() {
	boolean result = false;
	InputStream instream = null;
	InputStreamReader inreader = null;
	BufferedReader buffreader = null;

	ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
	File appFile = new File(mAppName);

	try {
	    if (appFile != null && appFile.exists() && appFile.isFile()) {
		instream = new FileInputStream(appFile);
	    } else {
		MyLogger.logE(TAG, "restoreAppDB appFile is error");
		return false;
	    }
	    inreader = new InputStreamReader(instream);
	    buffreader = new BufferedReader(inreader);

	    String line = null;

	    while ((line = buffreader.readLine()) != null) {
		ContentValues values = new ContentValues();
		// Nine "@@" fields in a fixed order: _id, _index, container, title, intent, itemType,
		// password, addtofoldertime, frequency. Only valid values are put, so absent ones are left
		// to the provider's defaults.
		String getStr[] = line.split("@@");
		String _id = getValue(getStr[0]);
		String _index = getValue(getStr[1]);
		String container = getValue(getStr[2]);
		String title = getValue(getStr[3]);
		String intent = getValue(getStr[4]);
		String itemType = getValue(getStr[5]);
		String password = getValue(getStr[6]);
		String addtofoldertime = getValue(getStr[7]);
		String frequency = getValue(getStr[8]);
		if (isValid(_id)) {
		    values.put("_id", _id);

		}
		if (isValid(_index)) {
		    values.put("_index", _index);

		}
		if (isValid(container)) {
		    values.put("container", container);

		}

		if (isValid(title)) {
		    values.put("title", title);

		}
		if (isValid(intent)) {
		    values.put("intent", intent);

		}
		if (isValid(itemType)) {
		    values.put("itemType", itemType);

		}
		if (isValid(password)) {
		    values.put("password", password);

		}
		if (isValid(addtofoldertime)) {
		    values.put("addtofoldertime", addtofoldertime);

		}

		if (isValid(frequency)) {
		    values.put("frequency", frequency);

		}
		ContentProviderOperation opr = ContentProviderOperation
			.newInsert(
				VizioHomeScreenBackupComposerCloud.CONTENT_URI_APP)
			.withValues(values).build();

		operationList.add(opr);

	    }
	    // All rows go to the provider in a single batch. A batch failure is logged, and the
	    // step reports failure.
	    try {
		mContext.getContentResolver().applyBatch(
			"com.melrolia.foxlauncher.settings", operationList);
	    } catch (RemoteException e) {
		e.printStackTrace();
		return false;
	    } catch (OperationApplicationException e) {
		e.printStackTrace();
		return false;
	    }

	    result = true;
	} catch (IOException e) {
	    MyLogger.logE(TAG, "restoreAppDB IO error:" + e);
	    result = false;
	} finally {
	    try {
		if (instream != null)
		    instream.close();

		if (inreader != null)
		    inreader.close();

		if (buffreader != null)
		    buffreader.close();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}

	return result;

    }

    /**
     * Builds one row from one file. Each recognized key sets a column, unknown keys are skipped,
     * and the single insert happens after the whole file is read, so a later line with the same
     * key overwrites an earlier one.
     */
    public void restoreFavDB(String homescreen, String icon) {
	InputStream instream = null;
	InputStreamReader inreader = null;
	BufferedReader buffreader = null;

	File oneFile = new File(homescreen);
	File iconFile = new File(icon);
	try {
	    if (oneFile != null && oneFile.exists() && oneFile.isFile()) {
		instream = new FileInputStream(oneFile);
	    } else {
		MyLogger.logE(TAG, "restoreFavDB onefile is null");
		return;
	    }
	    inreader = new InputStreamReader(instream);
	    buffreader = new BufferedReader(inreader);

	    String line = null;
	    boolean isWidget = false;
	    ContentValues values = new ContentValues();
	    values.clear();
	    while ((line = buffreader.readLine()) != null) {

		if (line.split("->")[0].equals("_id")) {
		    values.put("_id", Long.valueOf(line.split("->")[1]));
		} else if (line.split("->")[0].equals("title")) {
		    String title;
		    // The text "null" becomes an empty string for title, intent, container, iconPackage
		    // and iconResource; the other keys keep their raw text.
		    title = line.split("->")[1].equals("null") ? ""
			    : line.split("->")[1];
		    values.put("title", title);
		    MyLogger.logD(TAG, "title:" + title);
		} else if (line.split("->")[0].equals("intent")) {
		    values.put("intent",
			    line.split("->")[1].equals("null") ? "" : line
				    .split("->")[1]);
		} else if (line.split("->")[0].equals("container")) {
		    values.put("container",
			    line.split("->")[1].equals("null") ? "" : line
				    .split("->")[1]);
		} else if (line.split("->")[0].equals("screen")) {
		    // Integer.valueOf throws NumberFormatException on a non-numeric value, which leaves
		    // this method and is caught by the caller's loop.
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
		    // Type 4 marks a widget. The itemType line must come before the appWidgetId and
		    // iconType lines, because those branches read isWidget as it stands when they are
		    // reached.
		    int type = Integer.valueOf(line.split("->")[1]);
		    if (type == 4)
			isWidget = true;
		    values.put("itemType", type);
		} else if (line.split("->")[0].equals("password")) {
		    if (isValid(line.split("->")[1]))
			values.put("password", line.split("->")[1]);
		} else if (line.split("->")[0].equals("addtofoldertime")) {
		    if (isValid(line.split("->")[1]))
			values.put("addtofoldertime", line.split("->")[1]);
		} else if (line.split("->")[0].equals("appWidgetId")) {

		    String sline[] = line.split("->");
		    if (sline != null) {
			// A widget line with three parts, such as "appWidgetId->7->x", stores -1. A two-part
			// line, such as "appWidgetId->12", stores 12 even for a widget.
			if (isWidget && sline.length == 3) {
			    int newWidgetId = -1;
			    MyLogger.logD(TAG, "new widget id ==" + newWidgetId);
			    values.put("appWidgetId",
				    Integer.valueOf(newWidgetId));
			} else {
			    values.put("appWidgetId",
				    Integer.valueOf(line.split("->")[1]));
			    MyLogger.logD(TAG,
				    "normal widget id =="
					    + Integer.valueOf(line.split("->")[1]));
			}
		    } else {
			values.put("appWidgetId", Integer.valueOf(-1));
			MyLogger.logD(TAG, "widget id split == null");
		    }

		} else if (line.split("->")[0].equals("isShortcut")) {
		} else if (line.split("->")[0].equals("iconType")) {

		    // Widgets get no iconType column; the provider's default applies.
		    if (!isWidget) {
			values.put("iconType",
				Integer.valueOf(line.split("->")[1]));
		    }
		} else if (line.split("->")[0].equals("iconPackage")) {
		    values.put("iconPackage",
			    line.split("->")[1].equals("null") ? "" : line
				    .split("->")[1]);
		} else if (line.split("->")[0].equals("iconResource")) {
		    values.put("iconResource",
			    line.split("->")[1].equals("null") ? "" : line
				    .split("->")[1]);
		} else if (line.split("->")[0].equals("icon")) {
		    byte[] byteArray = null;
		    String isHasIcon = line.split("->")[1];

		    // A value of "1" means the icon bytes are in icon.txt, stored raw as a blob. Any other
		    // value, or a missing file, leaves the icon column out.
		    if (isHasIcon.equals("1") && iconFile != null
			    && iconFile.exists() && iconFile.isFile()) {
			byteArray = loadIcon(iconFile);
			if (byteArray != null) {
			    values.put("icon", byteArray);
			}
		    }
		} else if (line.split("->")[0].equals("uri")) {
		} else if (line.split("->")[0].equals("displayMode")) {
		}
	    } // end while
	    Uri uri = mContext.getContentResolver().insert(
		    VizioHomeScreenBackupComposerCloud.CONTENT_URI_FAV, values);
	    MyLogger.logE(TAG, "fav insert->" + uri.toString());
	} catch (IOException e) {
	    MyLogger.logE(TAG, "restoreFavDB IO error:" + e);

	} finally {

	    try {

		if (instream != null)
		    instream.close();

		if (inreader != null)
		    inreader.close();

		if (buffreader != null)
		    buffreader.close();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}

    }

    @Override
    public void onStart() {
	super.onStart();
	// The tables are cleared before any step inserts, so restored rows replace the old layout
	// rather than adding to it.
	if (Utils.isApkInstalled(mContext, "com.melrolia.foxlauncher")) {
	    deleteAllHomeScreenDB();
	}
    }

    @Override
    public boolean onEnd() {
	if (Utils.isApkInstalled(mContext, "com.melrolia.foxlauncher")) {
	    ContentResolver cr = mContext.getContentResolver();
	    // Runs after all steps so the launcher reloads from the restored tables.
	    cr.call(LAUNCHER_EXTRA_METHOD_URI, sReloadLauncher, null, null);
	}

	super.onEnd();
	if (mFileNameList != null) {
	    mFileNameList.clear();
	}
	return true;
    }

    /**
     * Deletes every row of the three tables, since the selection is null. An exception in any
     * delete skips the ones after it, is logged as a warning and yields false.
     */
    public boolean deleteAllHomeScreenDB() {
	boolean result = false;
	try {
	    mContext.getContentResolver().delete(
		    VizioHomeScreenBackupComposerCloud.CONTENT_URI_FAV, null,
		    null);
	    mContext.getContentResolver().delete(
		    VizioHomeScreenBackupComposerCloud.CONTENT_URI_APP, null,
		    null);
	    mContext.getContentResolver().delete(
		    VizioHomeScreenBackupComposerCloud.CONTENT_URI_WHI, null,
		    null);
	    result = true;
	} catch (Exception e) {
	    MyLogger.logW(TAG,
		    "java.lang.SecurityException: Permission Denial: opening provider com.melrolia.foxlauncher.LauncherProvider from ProcessRecord"
			    + e);
	}
	return result;
    }

    /**
     * Allocates a fresh ID in host 1024 and binds it to the given provider component, returning
     * the new ID.
     */
    public int getWidgetId(String packageName, String pkgClass) {
	AppWidgetHost host = new AppWidgetHost(mContext, APPWIDGET_HOST_ID);
	AppWidgetManager appWidgetManager = AppWidgetManager
		.getInstance(mContext);

	int appWidgetId = host.allocateAppWidgetId();

	appWidgetManager.bindAppWidgetId(appWidgetId, new ComponentName(
		packageName, pkgClass));

	MyLogger.logD(TAG, "packageName->" + packageName + "--pkgClass"
		+ pkgClass + "--appWidgetId" + appWidgetId);
	return appWidgetId;
    }

    /**
     * Reads the named entry from the backup zip mZipFileName and returns null on any exception.
     */
    public byte[] getIconByte(String temIconName) {
	byte[] iconByte = null;
	try {

	    iconByte = BackupZip.readIconFileGetList(mZipFileName, temIconName);
	} catch (Exception e) {
	    MyLogger.logD(TAG, "iconByteException" + e);
	}
	return iconByte;
    }

    /**
     * Reads the whole file in 512-byte chunks; a 1300-byte file is read as 512, 512 and 276 bytes.
     * Returns null when reading fails.
     */
    public byte[] loadIcon(File file) {
	InputStream inputStream = null;
	ByteArrayOutputStream outStream = null;
	try {
	    inputStream = new FileInputStream(file);
	    outStream = new ByteArrayOutputStream();
	    byte[] buffer = new byte[512];
	    int len = 0;
	    while ((len = inputStream.read(buffer, 0, 512)) != -1) {
		outStream.write(buffer, 0, len);
	    }
	    inputStream.close();
	    return outStream.toByteArray();
	} catch (IOException e) {
	    MyLogger.logW(TAG, "Icon load from FileInputStream is error" + e);
	} finally {
	    try {
		if (outStream != null) {
		    outStream.flush();
		    outStream.close();
		}
	    } catch (IOException e) {
		e.printStackTrace();
	    }

	}
	return null;
    }
}
