/*
 * Copies the launcher's home-screen data from three content-provider tables (favorites,
 * applications and whitelist) into entries of the backup zip through mZipHandler. init opens all
 * three cursors first. Each call to implementComposeOneEntity then handles one table in that fixed
 * order and advances mCount, so isAfterLast turns true after the third call. Each favorites row
 * becomes its own key->value text file, plus an icon file when the row has an icon blob. The
 * applications and whitelist tables each become a single text file with one line per row. Every
 * backup step closes and nulls its own cursor when it finishes, and onEnd closes whatever is still
 * open.
 */
package com.melrolia.backuptool.modules.cloud;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.modules.HomeScreenInfo;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;

import java.io.IOException;

public class VizioHomeScreenBackupComposerCloud extends Composer {

    /**
     * Tag passed to MyLogger for every debug line written by this composer.
     */
    private static final String HOMELOGTAG = "BackupRestore/HomeScreenBackupComposer";

    /**
     * Placed between the package name and the class name when getWidgetName turns a widget id into
     * its provider name.
     */
    public static final String SEPARATOR = "->";

    /**
     * Authority shared by the applications, favorites and whitelist URIs below; init queries only
     * those three.
     */
    public static final String VIZIO_AUTHORITY = "com.melrolia.foxlauncher.settings";

    public static final Uri CONTENT_URI1 = Uri
            .parse("content://com.melrolia.launcher.feeluxhome.settings/favorites?notify=false");

    public static final Uri CONTENT_URI_APP = Uri.parse("content://"
            + VIZIO_AUTHORITY + "/applications?notify=true");

    public static final Uri CONTENT_URI_FAV = Uri.parse("content://"
            + VIZIO_AUTHORITY + "/favorites?notify=true");

    public static final Uri CONTENT_URI_WHI = Uri.parse("content://"
            + VIZIO_AUTHORITY + "/whitelist");

    /**
     * Opened by init, then closed and set to null by backupFavDB; onEnd closes it only if that
     * step never ran.
     */
    private Cursor mFavoritesCursor;

    private Cursor mApplicationsCursor;

    private Cursor mWhitelistCursor;

    /**
     * Running count of favorites rows written, reset to 0 by init. backupFavDB increments it
     * before building the folder name, so the first row goes to homescreen1 and the third to
     * homescreen3.
     */
    private int mIdx;

    /**
     * Index of the next step: 0 favorites, 1 applications, 2 whitelist. Any value of COUNT_SIZE or
     * more means all steps are done.
     */
    private int mCount;
    private int COUNT_SIZE = 3;

    /**
     * Joins the key->value fields of one row inside the single-line formats of Applications.txt
     * and White.txt.
     */
    public static final String ONELINESEPARATOR = "@@";

    public static final String APPLICATION_FILE_NAME = "homescreen-foxlauncher/Applications.txt";

    public static final String WHITELIST_FILE_NAME = "homescreen-foxlauncher/White.txt";

    public VizioHomeScreenBackupComposerCloud(Context context) {
        super(context);
    }

    @Override
    public int getModuleType() {
        return ModuleType.TYPE_HOMESCREEN;
    }

    @Override
    public int getCount() {
        // one step each for favorites, applications and whitelist
        return COUNT_SIZE;
    }

    /**
     * Succeeds only when all three queries return a non-null cursor; a null cursor or a
     * SQLiteException makes it return false. Any cursor already obtained stays in its field, and
     * onEnd closes it.
     */
    @Override
    public boolean init() {
        boolean b = false;
        mIdx = 0;
        try {
            mFavoritesCursor = mContext.getContentResolver().query(
                    CONTENT_URI_FAV, null, null, null, null);
            mApplicationsCursor = mContext.getContentResolver().query(
                    CONTENT_URI_APP, null, null, null, null);
            mWhitelistCursor = mContext.getContentResolver().query(
                    CONTENT_URI_WHI, null, null, null, null);
            if (mFavoritesCursor != null && mApplicationsCursor != null
                    && mWhitelistCursor != null) {
                // These return values are ignored, so an empty table still counts as success. The
                // backup loops then run zero times and write an empty text file, or, for
                // favorites, no file at all.
                mFavoritesCursor.moveToFirst();
                mApplicationsCursor.moveToFirst();
                mWhitelistCursor.moveToFirst();
                // Resetting the step index here means a repeated init starts again from favorites.
                mCount = 0;
                b = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return b;
    }

    @Override
    public boolean isAfterLast() {
        boolean b = false;
        if (mCount >= COUNT_SIZE) {
            b = true;
        }
        return b;
    }

    /**
     * mCount advances even when a step fails, so a failing table is skipped rather than retried. A
     * call past the third step hits the default case and returns false.
     */
    @Override
    protected boolean implementComposeOneEntity() {
        boolean b = false;
        switch(mCount) {
        case 0:
            b = backupFavDB();
            break;
        case 1:
            b = backupAppDB();
            break;
        case 2:
            b = backupWhiDB();
            break;
        default:
            break;
        }
        mCount++;
        return b;
    }

    @Override
    public boolean onEnd() {
        super.onEnd();
        if (mFavoritesCursor != null) {
            mFavoritesCursor.close();
            mFavoritesCursor = null;
        }
        if (mApplicationsCursor != null) {
            mApplicationsCursor.close();
            mApplicationsCursor = null;
        }
        if (mWhitelistCursor != null) {
            mWhitelistCursor.close();
            mWhitelistCursor = null;
        }
        return true;
    }

    /**
     * Turns a widget id into "package->class" of its provider, for example
     * "com.example->com.example.ClockWidget". It returns "-1" when the id is -1 or when
     * AppWidgetManager has no provider info for the id.
     */
    public String getWidgetName(int appWid) {
        String appWs = "-1";

        if (appWid != -1) {
            AppWidgetManager mAppWidgetManager = AppWidgetManager
                    .getInstance(mContext);
            AppWidgetProviderInfo provider = mAppWidgetManager
                    .getAppWidgetInfo(appWid);
            if (provider == null) {
                MyLogger.logD(HOMELOGTAG, "AppWidgetProviderInfo provider == null");
                return appWs;
            }
            appWs = provider.provider.getPackageName()
                    + SEPARATOR
                    + provider.provider.getClassName();
        } else {
            appWs = "-1";
        }

        MyLogger.logD(HOMELOGTAG, "appWs->" + appWs);
        return appWs;
    }

    /**
     * Writes one zip entry per favorites row: a homescreen.txt of key->value lines ending with an
     * "end-> over" line, and an icon.txt holding the raw icon bytes when the blob is non-null. It
     * returns true once the loop finishes, even if some entries failed to write.
     */
    public boolean backupFavDB() {
        boolean b = false;
        HomeScreenInfo info;

        try {
            if (mFavoritesCursor == null) {
                    b = false;
                return b;
            }
            // moveToPosition walks the rows by index, so the position set in init does not matter
            // here.
            for (int i = 0; i < mFavoritesCursor.getCount(); i++) {
                mFavoritesCursor.moveToPosition(i);
                info = new HomeScreenInfo();
                
                info.setId(mFavoritesCursor.getLong(mFavoritesCursor.getColumnIndex("_id")));

                String title = mFavoritesCursor.getString(mFavoritesCursor.getColumnIndex("title"));
                // Null, empty and the literal text "null" are all stored as "null", the same rule
                // getValidString applies to the other string fields.
                if (title == null || title.isEmpty() || title.equals("null")) {
                    title = "null";
                }
                info.setTitle(title);

                String sIntent = mFavoritesCursor.getString(mFavoritesCursor.getColumnIndex("intent"));
                if (sIntent == null || sIntent.isEmpty() || sIntent.equals("null")) {
                    sIntent = "null";
                }

                info.setIntent(sIntent);

                info.setContainer(mFavoritesCursor.getLong(mFavoritesCursor.getColumnIndex("container")));

                info.setScreen(mFavoritesCursor.getInt(mFavoritesCursor.getColumnIndex("screen")));

                info.setCellX(mFavoritesCursor.getInt(mFavoritesCursor.getColumnIndex("cellX")));

                info.setCellY(mFavoritesCursor.getInt(mFavoritesCursor.getColumnIndex("cellY")));

                info.setSpanX(mFavoritesCursor.getInt(mFavoritesCursor.getColumnIndex("spanX")));

                info.setSpanY(mFavoritesCursor.getInt(mFavoritesCursor.getColumnIndex("spanY")));

                info.setItemType(mFavoritesCursor.getInt(mFavoritesCursor.getColumnIndex("itemType")));

                // These two values go straight into the text through getValidString rather than
                // through HomeScreenInfo.
                String password = mFavoritesCursor.getString(mFavoritesCursor.getColumnIndex("password"));
                String addtofoldertime = mFavoritesCursor.getString(mFavoritesCursor.getColumnIndex("addtofoldertime"));

                // The numeric id is written as the provider's "package->class" name, or "-1".
                int appWId = mFavoritesCursor.getInt(mFavoritesCursor.getColumnIndex("appWidgetId"));
                String appWIds = getWidgetName(appWId);

                info.setIsShortcut(mFavoritesCursor.getInt(mFavoritesCursor.getColumnIndex("isShortcut")));

                info.setIconType(mFavoritesCursor.getInt(mFavoritesCursor.getColumnIndex("iconType")));

                String iconPackage = mFavoritesCursor.getString(mFavoritesCursor.getColumnIndex("iconPackage"));
                if (iconPackage == null || iconPackage.isEmpty() || iconPackage.equals("null")) {
                    iconPackage = "null";
                }

                info.setIconPackage(iconPackage);

                String iconRes = mFavoritesCursor.getString(mFavoritesCursor.getColumnIndex("iconResource"));
                if (iconRes == null || iconRes.isEmpty() || iconRes.equals("null")) {
                    iconRes = "null";
                }

                info.setIconResource(iconRes);

                byte[] iconByte = mFavoritesCursor.getBlob(mFavoritesCursor.getColumnIndex("icon"));
                // Only a 1/0 flag goes into homescreen.txt; the icon bytes themselves go to a
                // separate icon.txt entry.
                int hasIconByte = 0;
                if(iconByte == null) {
                } else {
                    hasIconByte = 1;
                }

                String url = mFavoritesCursor.getString(mFavoritesCursor.getColumnIndex("uri"));
                // Logged before normalisation, so the log can show null or an empty value where
                // the file will say "null".
                MyLogger.logD(HOMELOGTAG, "backup url:"+ url);
                if (url == null || url.isEmpty() || url.equals("null")) {
                    url = "null";
                }

                info.setUri(url);

                info.setDisplayMode(mFavoritesCursor.getInt(mFavoritesCursor.getColumnIndex("displayMode")));

                if (info != null) {
                    //write db to backup file
                    StringBuilder sb = new StringBuilder();
                    try {
                                sb.append("_id->" + info.getId() + "\n");
                                sb.append("title->" + info.getTitle() + "\n");
                                sb.append("intent->" + info.getIntent() + "\n");
                                sb.append("container->" + info.getContainer() + "\n");
                                sb.append("screen->" + info.getScreen() + "\n");
                                sb.append("cellX->" + info.getCellX() + "\n");
                                sb.append("cellY->" + info.getCellY() + "\n");
                                sb.append("spanX->" + info.getSpanX() + "\n");
                                sb.append("spanY->" + info.getSpanY() + "\n");
                                sb.append("itemType->" + info.getItemType() + "\n");

                                sb.append("password->" + getValidString(password) + "\n");
                                sb.append("addtofoldertime->" + getValidString(addtofoldertime) + "\n");
                                sb.append("appWidgetId->" + appWIds + "\n");

                                sb.append("isShortcut->" + info.getIsShortcut() + "\n");
                                sb.append("iconType->" + info.getIconType() + "\n");
                                sb.append("iconPackage->" + info.getIconPackage() + "\n");
                                sb.append("iconResource->" + info.getIconResource() + "\n");
                                sb.append("icon->" + hasIconByte + "\n");
                                sb.append("uri->" + info.getUri() + "\n");
                                sb.append("displayMode->" + info.getDisplayMode() + "\n");
                                sb.append("end-> over \n");

                        String str = sb.toString();
                        MyLogger.logD(HOMELOGTAG,
                                "query _id:" + info.getId());
                        // Pre-increment: after two rows have been written, the next row goes to
                        // homescreen-foxlauncher/homescreen3/homescreen.txt.
                        mIdx++;
                        String fileName = "homescreen-foxlauncher/homescreen"
                                + Integer.toString(mIdx) + "/homescreen.txt";
                        // getBytes() with no argument encodes with the platform default charset.
                        mZipHandler.addFile(fileName, str.getBytes());
                        if (hasIconByte == 1) {
                            String fileNameIcon = "homescreen-foxlauncher/homescreen"
                                + Integer.toString(mIdx) + "/icon.txt";
                            mZipHandler.addFile(fileNameIcon, iconByte);
                        }
                     } catch (IOException e) {
                            // report and go on with the next entry
                            if (mReporter != null) {
                                // An IOException on one row is reported and the loop moves on to
                                // the next row. It does not change the method's result.
                                mReporter.onErr(e);
                            }
                     }
                }
            }
            b = true;
        } catch (Exception e) {
            b = false;
            e.printStackTrace();
        } finally {
            // Closing and nulling the cursor here means onEnd's null check skips it.
            if (mFavoritesCursor != null) {
                mFavoritesCursor.close();
                mFavoritesCursor = null;
            }

        }
        return b;
    }

    public boolean backupAppDB() {
        boolean b = false;
        StringBuffer mSB = new StringBuffer();
        try {
            if (mApplicationsCursor == null) {
                return false;
            }
            for (int i = 0; i < mApplicationsCursor.getCount(); i++) {
                mApplicationsCursor.moveToPosition(i);
                String _id = mApplicationsCursor.getString(mApplicationsCursor
                        .getColumnIndex("_id"));
                String _index = mApplicationsCursor.getString(mApplicationsCursor
                        .getColumnIndex("_index"));
                String container = mApplicationsCursor.getString(mApplicationsCursor
                        .getColumnIndex("container"));
                String title = mApplicationsCursor.getString(mApplicationsCursor
                        .getColumnIndex("title"));
                String intent = mApplicationsCursor.getString(mApplicationsCursor
                        .getColumnIndex("intent"));
                String itemType = mApplicationsCursor.getString(mApplicationsCursor
                        .getColumnIndex("itemType"));
                String password = mApplicationsCursor.getString(mApplicationsCursor
                        .getColumnIndex("password"));
                String addtofoldertime = mApplicationsCursor
                        .getString(mApplicationsCursor
                                .getColumnIndex("addtofoldertime"));
                String frequency = mApplicationsCursor.getString(mApplicationsCursor
                        .getColumnIndex("frequency"));
                mSB.append("_id->" + getValidString(_id) + ONELINESEPARATOR)
                        .append("_index->" + getValidString(_index) + ONELINESEPARATOR)
                        .append("container->" + getValidString(container)
                                + ONELINESEPARATOR)
                        .append("title->" + getValidString(title) + ONELINESEPARATOR)
                        .append("intent->" + getValidString(intent) + ONELINESEPARATOR)
                        .append("itemType->" + getValidString(itemType)
                                + ONELINESEPARATOR)
                        .append("password->" + getValidString(password)
                                + ONELINESEPARATOR)
                        .append("addtofoldertime->"
                                + getValidString(addtofoldertime)
                                + ONELINESEPARATOR)
                        .append("frequency->" + getValidString(frequency)
                                + ONELINESEPARATOR).append("\n");
            }
            // Success is set before the zip write so that a write failure can turn it back to
            // false.
            b = true;
            try {
                // Written once after the loop, so an exception while reading any row leaves no
                // Applications.txt at all.
                mZipHandler.addFile(APPLICATION_FILE_NAME, mSB.toString().getBytes());
            } catch (IOException e) {
                b = false;
                if (mReporter != null) {
                    mReporter.onErr(e);
                }
                e.printStackTrace();
            }
        } catch (Exception e) {
            b = false;
            e.printStackTrace();
        } finally {
            if (mApplicationsCursor != null) {
                mApplicationsCursor.close();
                mApplicationsCursor = null;
            }

        }
        return b;
    }

    public boolean backupWhiDB() {
        boolean b = false;
        StringBuffer mSB = new StringBuffer();
        try {
            if (mWhitelistCursor == null) {
                return false;
            }
            for (int i = 0; i < mWhitelistCursor.getCount(); i++) {
                mWhitelistCursor.moveToPosition(i);
                String _id = mWhitelistCursor.getString(mWhitelistCursor
                        .getColumnIndex("_id"));
                String white_name = mWhitelistCursor.getString(mWhitelistCursor
                        .getColumnIndex("white_name"));
                String white_intent = mWhitelistCursor.getString(mWhitelistCursor
                        .getColumnIndex("white_intent"));
                mSB.append("_id->" + getValidString(_id) + ONELINESEPARATOR)
                        .append("white_name->" + getValidString(white_name) + ONELINESEPARATOR)
                        .append("white_intent->" + getValidString(white_intent))
                        .append("\n");
            }
            b = true;
            try {
                // If this write fails the error is reported and the step returns false. The cursor
                // is still closed in finally.
                mZipHandler.addFile(WHITELIST_FILE_NAME, mSB.toString().getBytes());
            } catch (IOException e) {
                b = false;
                if (mReporter != null) {
                    mReporter.onErr(e);
                }
                e.printStackTrace();
            }
        } catch (Exception e) {
            b = false;
            e.printStackTrace();
        } finally {
            if (mWhitelistCursor != null) {
                mWhitelistCursor.close();
                mWhitelistCursor = null;
            }

        }
        return b;
    }

    /**
     * Maps null, "" and "null" all to "null" and returns any other value unchanged. A stored value
     * of "" therefore cannot be told apart from null in the backup text.
     */
    public String getValidString(String str) {
        String valueToInsert = "null";
            if (str != null && !str.isEmpty() && !str.equals("null")) {
                    valueToInsert = str;
            }
            return valueToInsert;
    }
}
