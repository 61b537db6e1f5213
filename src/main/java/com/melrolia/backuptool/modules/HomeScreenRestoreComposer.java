/*
 * Restores launcher home-screen favorites from the zip layout that HomeScreenBackupComposer
 * writes. init lists the homescreen/homescreenN/homescreen.txt entries, and onStart empties the
 * launcher's favorites table when the launcher package is installed. Each
 * implementComposeOneEntity call reads the next listed file's "key->value" lines; restoreDB turns
 * them into ContentValues and inserts one row, taking the icon bytes from the sibling icon.txt
 * entry. mIdx is shared between the per-entity call and isAfterLast. onEnd broadcasts a launcher
 * reload and clears the list.
 */
package com.melrolia.backuptool.modules;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class HomeScreenRestoreComposer extends Composer {
    /**
     * Same favorites table as the backup side but with notify=false; used for both the clean-out
     * delete and the inserts.
     */
    public static final Uri CONTENT_URI1 = Uri.parse("content://com.melrolia.launcher.feeluxhome.settings/favorites?notify=false");
    private static final String RELOAD_ACTION = "com.android.launcher.action.RELOAD";
    private final static String HOMELOGTAG = "BackupRestore/HomeScreenRestoreComposer";
    private List<String> mFileNameList;
    /**
     * Host id that getWidgetId uses to allocate widget ids.
     */
    public final int APPWIDGET_HOST_ID = 1024;
    /**
     * Index of the next entry in mFileNameList; it is advanced before parsing, so an entry that
     * fails is skipped, not retried.
     */
    private int mIdx = 0;
    public HomeScreenRestoreComposer(Context context) {
        super(context);
    }
    @Override
    public int getModuleType() {
        return ModuleType.TYPE_HOMESCREEN;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (null != mFileNameList) {
            count = mFileNameList.size();
        }
        return count;
    }

    @Override
    public boolean init() {
        mFileNameList = new ArrayList<String>();
        try {
            // The pattern keeps only homescreen.txt entries, so icon.txt files are not counted as
            // entities. If listing throws, the empty list created above stays and getCount returns
            // 0.
            mFileNameList = BackupZip.GetFileList(mZipFileName, true, true,"homescreen/homescreen[0-9]+/homescreen.txt");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isAfterLast() {
        // The loop ends once every listed file has been handed out.
        return mIdx >= getCount();
    }

    @Override
    protected boolean implementComposeOneEntity() {
        boolean isOK = false;
        String tmpFileName = mFileNameList.get(mIdx);
        mIdx ++;
        // For "homescreen/homescreen3/homescreen.txt", the folder is "homescreen/homescreen3" and
        // the icon is looked up at "homescreen/homescreen3/icon.txt".
        String temPath = tmpFileName.substring(0, tmpFileName.lastIndexOf("/"));
        String temIconName = temPath + "/" + "icon.txt";
        List<String> mList = BackupZip.readFileGetList(mZipFileName, tmpFileName);
        try {
            // Any exception from parsing or inserting is logged, and the entity is reported as not
            // restored.
            restoreDB(mList, temIconName);
            isOK = true;
        } catch (Exception e) {
            MyLogger.logE(HOMELOGTAG,"Exception" + e);
        }
        return isOK;
    }
    public void restoreDB(List<String> mList, String temIconName){
        // Set when the itemType line reads 4. It relies on itemType coming before the appWidgetId
        // and iconType lines, which is the order the backup writes.
        boolean isWidget = false;
        ContentValues values = new ContentValues();
        values.clear();
        // Each line is split on "->": part 0 is the column key and part 1 the value. Keys not
        // listed here, such as the closing "end-> over" line, add nothing. One row is inserted
        // after the loop.
        for (String line : mList) {
            if (line.split("->")[0].equals("_id")) {
                values.put("_id", Long.valueOf(line.split("->")[1]));
            } else if (line.split("->")[0].equals("title")) {
                String str = "";
                // The backup's "null" placeholder becomes an empty string in the restored row.
                if(!line.split("->")[1].equals("null")){
                    str = line.split("->")[1];
                }
                values.put("title", str);
                MyLogger.logD(HOMELOGTAG,"title:"+str);
            } else if (line.split("->")[0].equals("intent")) {
                String str = "";
                if(!line.split("->")[1].equals("null")){
                    str = line.split("->")[1];
                }
                values.put("intent", str);
            } else if (line.split("->")[0].equals("container")) {
                String str = "";
                if(!line.split("->")[1].equals("null")){
                    str = line.split("->")[1];
                }
                values.put("container", str);
            } else if (line.split("->")[0].equals("screen")) {
                values.put("screen", Integer.valueOf(line.split("->")[1]));
            } else if (line.split("->")[0].equals("_group")) {
                values.put("_group", Integer.valueOf(line.split("->")[1]));
            } else if (line.split("->")[0].equals("_index")) {
                values.put("_index", Integer.valueOf(line.split("->")[1]));
            } else if (line.split("->")[0].equals("isFixed")) {
                values.put("isFixed", Integer.valueOf(line.split("->")[1]));
            } else if (line.split("->")[0].equals("cellX")) {
                values.put("cellX", Integer.valueOf(line.split("->")[1]));
            } else if (line.split("->")[0].equals("cellY")) {
                values.put("cellY", Integer.valueOf(line.split("->")[1]));
            } else if (line.split("->")[0].equals("spanX")) {
                values.put("spanX", Integer.valueOf(line.split("->")[1]));
            } else if (line.split("->")[0].equals("spanY")) {
                values.put("spanY", Integer.valueOf(line.split("->")[1]));
            } else if (line.split("->")[0].equals("itemType")) {
                int itemType = Integer.valueOf(line.split("->")[1]);
                // 4 is the app widget item type
                if(itemType == 4){
                    isWidget = true;
                }
                values.put("itemType",itemType);
            } else if (line.split("->")[0].equals("appWidgetId")) {
                // A saved widget is written as "appWidgetId->package->class"; it gets no id back
                String appSplit[] = line.split("->");
                if(appSplit != null){
                    // "appWidgetId->pkg->cls" splits into three parts, so a widget row stores -1
                    // in place of an id. "appWidgetId->-1" splits into two parts and stores -1
                    // through Integer.valueOf.
                    if(isWidget && appSplit.length == 3){
                        int appWidgetId = -1;
                        MyLogger.logD(HOMELOGTAG, "new widget id ==" + appWidgetId);
                        values.put("appWidgetId", appWidgetId);
                    }else{
                        values.put("appWidgetId", Integer.valueOf(line.split("->")[1]));
                        MyLogger.logD(HOMELOGTAG,"normal widget id ==" + Integer.valueOf(line.split("->")[1]));
                    }
                }else{
                    values.put("appWidgetId", -1);
                    MyLogger.logD(HOMELOGTAG,"widget id split == null");
                }
            }else if (line.split("->")[0].equals("isShortcut")) {
                // not restored
            } else if (line.split("->")[0].equals("iconType")) {
                // Widget rows get no iconType column.
                if(!isWidget){
                    values.put("iconType", Integer.valueOf(line.split("->")[1]));
                }
            } else if (line.split("->")[0].equals("iconPackage")) {
                String str = "";
                if(!line.split("->")[1].equals("null")){
                    str = line.split("->")[1];
                }
                values.put("iconPackage", str);
            } else if (line.split("->")[0].equals("iconResource")) {
                String str = "";
                if(!line.split("->")[1].equals("null")){
                    str = line.split("->")[1];
                }
                values.put("iconResource", str);
            } else if (line.split("->")[0].equals("icon")) {
                // The icon is only read when the backup flagged it with 1; otherwise the icon
                // column is left unset.
                if(line.split("->")[1].equals("1")){
                    byte[] iconByte = getIconByte(temIconName);
                    values.put("icon", iconByte);
                }
            } else if (line.split("->")[0].equals("uri")) {
                // not restored
            } else if (line.split("->")[0].equals("displayMode")) {
                // not restored
            }

        }
        //insert
        Uri uri = mContext.getContentResolver().insert(CONTENT_URI1, values);
        MyLogger.logD(HOMELOGTAG,"id:"+mIdx+"--insert->" + uri.toString());
    }
    @Override
    public void onStart() {
        super.onStart();
        // The favorites table is only cleared when the launcher package is installed; otherwise
        // the rows are inserted beside the existing ones.
        if(Utils.isApkInstalled(mContext,
                "com.melrolia.launcher.feeluxhome")){
            deleteAllHomeScreenDB();
        }
    }
    @Override
    public boolean onEnd(){
        Intent intent = new Intent();
        intent.setAction(RELOAD_ACTION);
        // Sent before super.onEnd and before the list is cleared.
        mContext.sendBroadcast(intent);
        super.onEnd();
        if(mFileNameList != null){
            mFileNameList.clear();
        }
        return true;
    }

    public boolean deleteAllHomeScreenDB(){
        // A null selection deletes every row in the favorites table.
        mContext.getContentResolver().delete(CONTENT_URI1, null, null);
        return true;
    }
    /**
     * Allocates a new widget id from host APPWIDGET_HOST_ID and binds it to the given provider
     * component, then returns the new id.
     */
    public int getWidgetId(String packageName,String pkgClass){
        AppWidgetHost mAppWidgetHost = new AppWidgetHost(mContext, APPWIDGET_HOST_ID);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
        appWidgetManager.bindAppWidgetId(appWidgetId,new ComponentName(packageName, pkgClass));
        MyLogger.logD(HOMELOGTAG,"packageName->" + packageName + "--pkgClass" + pkgClass +"--appWidgetId" + appWidgetId);
        return appWidgetId;
    }
    /**
     * Returns null if reading the icon entry throws; the exception is only logged.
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
