/*
 * Restores settings saved by the backup side by reading each file from the Settings subfolder of
 * the composer's parent folder: name:value lines are inserted into the matching settings URI, a
 * language:country line is applied as the device locale, and the saved image becomes the
 * wallpaper. The whole restore is one entity, so a single compose step walks every file, and a
 * file's position in the name list picks its URI or the locale branch. init must run first to
 * build the path list the compose step iterates; onEnd clears it.
 */
package com.melrolia.backuptool.modules;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.WallpaperManager;
import android.app.backup.BackupManager;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;

import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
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
import java.util.Locale;

public class SettingRestoreComposer extends Composer {

    /**
     * Always the full SDK 17 URI list, whatever the running SDK; a file at index j maps to
     * mSettingUri[j].
     */
    private static final Uri[] mSettingUri = Constants.URI_SETTINGS_17;
    private static final String CLASS_TAG = "SettingRestoreComposer";
    private int mIdx = 0;
    private static final int BACK_COUNT = 1;
    private List<String> mFileNameList = null;
    private int mCount = 0;

    public SettingRestoreComposer(Context context) {
        super(context);
    }

    @Override
    public int getModuleType() {
        return ModuleType.TYPE_SETTING;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public boolean init() {
        boolean ret = false;
        // Fixed at 1: the restore is reported as a single entity.
        mCount = BACK_COUNT;
        mFileNameList = new ArrayList<String>();

        // Paths follow the SDK 17 file-name list in order, so position i here is the index
        // restoreSetting uses to pick a URI.
        for (String settingFileName : Constants.SETTING_FILE_NAME_17) {
            String fileName = mParentFolderPath + File.separator
                    + "Settings" + File.separator + settingFileName;
            mFileNameList.add(fileName);
        }
        // mSettingUri is a static constant, so init succeeds unless it is null; missing files only
        // surface when composing.
        if (mSettingUri != null) {
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean isAfterLast() {
        boolean ret;
        if (mIdx >= BACK_COUNT) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onEnd() {
        super.onEnd();
        if (mFileNameList != null) {
            mFileNameList.clear();
        }
        return true;
    }

    /**
     * Deletes every row of each settings URI with no selection; returns true only if no delete
     * throws, and a throw stops the remaining URIs.
     */
    public boolean deleteAllSettingDataFromProvider() {
        boolean ret = false;
        try {
            for (Uri uri : mSettingUri) {
                if (uri != null) {
                    mContext.getContentResolver().delete(uri, null,
                            null);
                }
            }
            ret = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    @Override
    protected boolean implementComposeOneEntity() {
        // Incremented first, so this single call ends the restore even when some files fail.
        mIdx++;
        boolean ret = true;

        for (int i = 0; i < mFileNameList.size(); i++) {
            try {
                // The test is on the full path string, not only the file name.
                if(mFileNameList.get(i).contains("wallpaper")) {
                    File file = new File(mFileNameList.get(i));
                    InputStream is = new FileInputStream(file);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The whole file is read into memory in 512-byte chunks before decoding.
                    byte[] buffer = new byte[512];
                    int len = 0;
                    while ((len = is.read(buffer, 0, 512)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    is.close();
                    byte[] byteArray = baos.toByteArray();
                    WallpaperManager wallpaperManager = WallpaperManager
                            .getInstance(mContext);
                    Bitmap bitmap = null;
                    try {
                        bitmap = byteToBitmap(byteArray);
                        if(bitmap != null) {
                            wallpaperManager.setBitmap(bitmap);
                        }else {
                            // An empty or undecodable file yields a null bitmap, which marks the
                            // step failed without changing the current wallpaper.
                            ret = false;
                        }
                        if(bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    } catch (IOException e1) {
                        ret = false;
                        e1.printStackTrace();
                    }finally {
                        if (baos != null) {
                            baos.flush();
                            baos.close();
                        }
                    }
                }else {
                    File file = new File(mFileNameList.get(i));
                    if (!restoreSetting(file,i)) {
                        ret = false;
                    }
                }
            } catch (Exception e) {
                // Any failure for one file, such as a missing backup file, is reported as a plain
                // IOException and the loop continues with the next file.
                ret = false;
                if (mReporter != null) {
                    mReporter.onErr(new IOException());
                }
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Restores one settings file whose list index j selects the target: below mSettingUri.length
     * its lines become inserts into mSettingUri[j], equal to it each line is applied as a locale,
     * and above it lines are read but nothing is applied. Returns false on any read error or
     * failed batch, true otherwise.
     */
    public boolean restoreSetting(File file, int j) {
        InputStream instream = null;
        try {
            instream = new FileInputStream(file);
            InputStreamReader inreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inreader);

            String line = "";
            ArrayList<ContentProviderOperation> operationList =
                    new ArrayList<ContentProviderOperation>();
            while ((line = buffreader.readLine()) != null) {
                ContentValues values = new ContentValues();
                // For a line such as screen_brightness:102, the first element is used as the name
                // and the second as the value; a split with fewer than two elements throws and
                // makes the method return false.
                String[] getStr = Utils.splitStringWithFirstNumber(line, ":");
                String name = getStr[0];
                String value = getStr[1];

                if (j < mSettingUri.length) {
                    values.put("name", name);
                    values.put("value", value);
                    ContentProviderOperation opr = ContentProviderOperation
                            .newInsert(mSettingUri[j]).withValues(values)
                            .build();
                    // Inserts are collected and applied in one batch after the whole file is read,
                    // so a file that fails mid-read inserts nothing.
                    operationList.add(opr);
                    continue;
                }
                if (j == mSettingUri.length) {
                    try {
                        IActivityManager am = ActivityManagerNative.getDefault();
                        Configuration config = new Configuration(mContext.getResources().getConfiguration());
                        // Name and value here are language and country, e.g. en and US; the
                        // configuration is pushed system-wide, then to this context's resources,
                        // and the settings provider's backup data is marked changed.
                        Locale locale = new Locale(name, value);
                        config.locale = locale;
                        config.userSetLocale = true;
                        am.updateConfiguration(config);
                        mContext.getResources().updateConfiguration(config, mContext.getResources().getDisplayMetrics());
                        BackupManager.dataChanged("com.android.providers.settings");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (j < mSettingUri.length) {
                try {
                    // The batch goes to the settings authority; a remote or operation failure
                    // makes the method return false.
                    mContext.getContentResolver().applyBatch("settings", operationList);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return false;
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } catch (Exception e) {
            // Any other exception, including a missing file, returns false; the finally block
            // still closes the stream.
            return false;
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    private static Bitmap byteToBitmap(byte[] byteArray) {
        Bitmap bitmap = null;
        // An empty array gives null without decoding; BitmapFactory also returns null for bytes it
        // cannot decode.
        if ( byteArray.length != 0 ){
            bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);                 
        }
        return bitmap;
    }
}
