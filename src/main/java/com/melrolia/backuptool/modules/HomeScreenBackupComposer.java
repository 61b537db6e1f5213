/*
 * Backs up launcher home-screen favorites into the backup zip, one folder per row. init queries
 * the launcher's favorites provider and keeps the cursor open. Each implementComposeOneEntity call
 * turns the current row into "key->value" lines, writes them as
 * homescreen/homescreenN/homescreen.txt, and stores the raw icon blob beside them as icon.txt when
 * there is one, then moves the cursor on. isAfterLast follows the cursor, and onEnd closes it. A
 * widget is recorded by its provider's package and class name instead of its numeric id, in the
 * form HomeScreenRestoreComposer parses.
 */
package com.melrolia.backuptool.modules;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;

import java.io.IOException;

public class HomeScreenBackupComposer extends Composer {
    private final static String HOMELOGTAG = "BackupRestore/HomeScreenBackupComposer";
    /**
     * Favorites table of the launcher's settings provider; it is queried with no projection, so
     * every column is available by name.
     */
    private static final Uri CONTENT_URI1 = Uri.parse("content://com.melrolia.launcher.feeluxhome.settings/favorites?notify=true");
    private Cursor mBackupCursor;
    /**
     * Row count captured at init and reported by getCount.
     */
    private int mCount;
    /**
     * Folder number of the last written entry. It is incremented before use, so the first entry
     * goes to homescreen1.
     */
    private int mIdx;
    public HomeScreenBackupComposer(Context context) {
        super(context);
    }
    @Override
    public int getModuleType() {
        return ModuleType.TYPE_HOMESCREEN;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public boolean init() {
        mIdx = 0;
        // If the provider returns no cursor, init reports failure.
        mBackupCursor = mContext.getContentResolver().query(CONTENT_URI1, null, null, null, null);
        if(mBackupCursor != null){
            // Positions on the first row so the first compose call reads row 0. On an empty result
            // the cursor is already after last, so no entity is written.
            mBackupCursor.moveToFirst();
            mCount = mBackupCursor.getCount();
            return true;
        }
        return false;
    }

    @Override
    public boolean isAfterLast() {
        // Reports false when there is no cursor, including after onEnd has cleared it.
        boolean bNext = false;
        if(mBackupCursor != null){
            bNext = mBackupCursor.isAfterLast();
        }
        return bNext;
    }

    @Override
    protected boolean implementComposeOneEntity() {
        boolean isOK = false;
        if(mBackupCursor != null && !mBackupCursor.isAfterLast()){
            HomeScreenInfo Info = new HomeScreenInfo();
            Info.setId(mBackupCursor.getLong(mBackupCursor.getColumnIndex("_id")));
            String title = null;
            title = mBackupCursor.getString(mBackupCursor.getColumnIndex("title"));
            // A null, empty, or literal "null" value is all written as the placeholder "null",
            // which restoreDB turns back into an empty string. The same rule applies to intent,
            // iconPackage, iconResource and uri below.
            if(title == null || title.isEmpty() || title.equals("null")){
                title = "null";
            }
            Info.setTitle(title);
            String sIntent = null;
            sIntent = mBackupCursor.getString(mBackupCursor.getColumnIndex("intent"));
            if(sIntent == null || sIntent.isEmpty() || sIntent.equals("null")){
                sIntent = "null";
            }
            Info.setIntent(sIntent);
            Info.setContainer(mBackupCursor.getLong(mBackupCursor.getColumnIndex("container")));
            Info.setScreen(mBackupCursor.getInt(mBackupCursor.getColumnIndex("screen")));
            Info.set_group(mBackupCursor.getInt(mBackupCursor.getColumnIndex("_group")));
            Info.set_index(mBackupCursor.getInt(mBackupCursor.getColumnIndex("_index")));
            Info.setIsFixed(mBackupCursor.getInt(mBackupCursor.getColumnIndex("isFixed")));
            Info.setCellX(mBackupCursor.getInt(mBackupCursor.getColumnIndex("cellX")));
            Info.setCellY(mBackupCursor.getInt(mBackupCursor.getColumnIndex("cellY")));
            Info.setSpanX(mBackupCursor.getInt(mBackupCursor.getColumnIndex("spanX")));
            Info.setSpanY(mBackupCursor.getInt(mBackupCursor.getColumnIndex("spanY")));
            Info.setItemType(mBackupCursor.getInt(mBackupCursor.getColumnIndex("itemType")));
            // A value of -1 means the row has no widget; getWidgetName maps it to "-1".
            int appWId = mBackupCursor.getInt(mBackupCursor.getColumnIndex("appWidgetId"));
            // Widgets are saved as "package->class" instead of their id
            String appWIds = getWidgetName(appWId);
            Info.setIsShortcut(mBackupCursor.getInt(mBackupCursor.getColumnIndex("isShortcut")));
            Info.setIconType(mBackupCursor.getInt(mBackupCursor.getColumnIndex("iconType")));
            String iconPackage = null;
            iconPackage = mBackupCursor.getString(mBackupCursor.getColumnIndex("iconPackage"));
            if(iconPackage == null || iconPackage.isEmpty() || iconPackage.equals("null")){
                iconPackage = "null";
            }
            Info.setIconPackage(iconPackage);
            String iconRes = null;
            iconRes = mBackupCursor.getString(mBackupCursor.getColumnIndex("iconResource"));
            if(iconRes == null || iconRes.isEmpty() || iconRes.equals("null")){
                iconRes = "null";
            }
            Info.setIconResource(iconRes);
            // The icon is written to its own zip entry; homescreen.txt records only whether it
            // exists, as 1 or 0.
            byte[] iconByte = mBackupCursor.getBlob(mBackupCursor.getColumnIndex("icon"));
            int hasIconByte = 0 ;
            if(iconByte  != null){
                hasIconByte = 1;
            }
            String url = null;
            url = mBackupCursor.getString(mBackupCursor.getColumnIndex("uri"));
            MyLogger.logD(HOMELOGTAG, "backup url:" + url);
            if(url == null || url.isEmpty() || url.equals("null")){
                url = "null";
            }
            Info.setUri(url);
            Info.setDisplayMode(mBackupCursor.getInt(mBackupCursor.getColumnIndex("displayMode")));
            if(Info != null){
                StringBuilder sb = new StringBuilder();
                try {
                    // One "key->value" line per field, ending with "end-> over". The restore side
                    // splits each line on "->", so a widget value such as "pkg->cls" yields three
                    // parts, and that is how restoreDB recognises it.
                    sb.append("_id" + "->" + Info.getId() + "\n")
                    .append("title" + "->" + Info.getTitle() + "\n")
                    .append("intent" + "->" + Info.getIntent() + "\n")
                    .append("container" + "->" + Info.getContainer() + "\n")
                    .append("screen" + "->" + Info.getScreen() + "\n")
                    .append("_group" + "->" + Info.get_group() + "\n")
                    .append("_index" + "->" + Info.get_index() + "\n")
                    .append("isFixed" + "->" + Info.getIsFixed() + "\n")
                    .append("cellX" + "->" + Info.getCellX() + "\n")
                    .append("cellY" + "->" + Info.getCellY() + "\n")
                    .append("spanX" + "->" + Info.getSpanX() + "\n")
                    .append("spanY" + "->" + Info.getSpanY() + "\n")
                    .append("itemType" + "->" + Info.getItemType() + "\n")
                    .append("appWidgetId" + "->" + appWIds + "\n")
                    .append("isShortcut" + "->" + Info.getIsShortcut() + "\n")
                    .append("iconType" + "->" + Info.getIconType() + "\n")
                    .append("iconPackage" + "->" + Info.getIconPackage() + "\n")
                    .append("iconResource" + "->" + Info.getIconResource() + "\n")
                    .append("icon" + "->" + hasIconByte + "\n")
                    .append("uri" + "->" + Info.getUri() + "\n")
                    .append("displayMode" + "->" + Info.getDisplayMode() + "\n")
                    .append("end-> over \n");
                    MyLogger.logD(HOMELOGTAG, "query :"+sb.toString());
                    // For the third row, mIdx becomes 3, the fields go to
                    // homescreen/homescreen3/homescreen.txt and the icon to
                    // homescreen/homescreen3/icon.txt. The icon line reads mIdx after the
                    // increment, so both files share one folder.
                    int i = ++ mIdx;
                    String fileName = "homescreen/homescreen" + Integer.toString(i) + "/homescreen.txt";  
                    mZipHandler.addFile(fileName, sb.toString().getBytes());
                    if(hasIconByte == 1){
                        String fileNameIcon = "homescreen/homescreen" + Integer.toString(mIdx) + "/icon.txt";  
                        mZipHandler.addFile(fileNameIcon, iconByte);
                    }
                    isOK = true;
                } catch (IOException e) {
                    if(null != mReporter){
                        mReporter.onErr(e);
                   }
                    return isOK;
                }
            }
            // Advancing only after the row has been written makes isAfterLast true once the last
            // row is done.
            mBackupCursor.moveToNext();
        }
        return isOK;
    }
    @Override
    public boolean onEnd(){
        super.onEnd();
        if(mBackupCursor != null){
            // Nulling the field makes later isAfterLast and compose calls see no cursor rather
            // than a closed one.
            mBackupCursor.close();
            mBackupCursor =null;
        }
        return true;
    }

    /**
     * Maps a widget id to "package->class" of its provider through AppWidgetManager. The id -1,
     * and an id with no registered provider, both give "-1". For example, an id bound to provider
     * class cls in package pkg gives "pkg->cls".
     */
    public String getWidgetName(int appWid){
        String appWs = "-1";
        if(appWid != -1){
            AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
            AppWidgetProviderInfo provider = manager.getAppWidgetInfo(appWid);
            if (provider == null)
            {
                MyLogger.logD(HOMELOGTAG, "AppWidgetProviderInfo provider == null");
                return appWs;
            }
            appWs = provider.provider.getPackageName() + "->" + provider.provider.getClassName();
        }else{
            appWs = "-1";
        }
        MyLogger.logD(HOMELOGTAG, "appWs->" +appWs);
        return appWs;
    }
}
