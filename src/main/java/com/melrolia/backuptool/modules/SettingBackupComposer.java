/*
 * Backs up device settings into text files plus a wallpaper image under a Settings subfolder of
 * the composer's parent folder, treating the whole backup as one entity. init picks the settings
 * URIs and output file names by SDK level and opens one query cursor per URI; onStart then opens
 * one output stream per file name, so init must run first. The single compose step writes every
 * file: settings rows as name:value lines, the current locale as language:country, and the
 * wallpaper as PNG bytes. onEnd flushes and closes the streams, closes the cursors and scans the
 * written files.
 */
package com.melrolia.backuptool.modules;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class SettingBackupComposer extends Composer {

    /**
     * The whole backup counts as one entity, so getCount reports 1 and one compose step does all
     * the work.
     */
    private static int BACK_COUNT = 1;
    /**
     * Static: set by initUris and shared by all instances, as is mFileName.
     */
    private static Uri[] mSettingUri;
    private static final String CLASS_TAG = "SettingBackupComposer";
    private FileOutputStream mOutStream[];
    /**
     * Output file names; this can hold more entries than there are cursors, and the extra indices
     * are served by the locale and wallpaper branches.
     */
    private static String[] mFileName;
    private Cursor[] mSettingCursor;//add some relevant cursors
    private int mIdx = 0; 
    private String[] mBackupFilePath;

    public SettingBackupComposer(Context context) {
        super(context);
    }

    @Override
    public int getModuleType() {
        return ModuleType.TYPE_SETTING;
    }

    @Override
    public int getCount() {
        return BACK_COUNT;
    }

    @Override
    public boolean init() {
        boolean ret = false;
        mSettingUri = initUris();
        // One cursor per URI; a query may return null, which the compose step checks before
        // reading.
        mSettingCursor = new Cursor[mSettingUri.length];
         try {
            for (int i = 0; i < mSettingCursor.length; i++) {
                mSettingCursor[i] = mContext.getContentResolver().query(mSettingUri[i], null, null, null, null);               
                // Set after the first query returns, so a later throwing query still leaves init
                // reporting success.
                ret = true ; 
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    

    @Override
    public boolean isAfterLast() {
        boolean ret = false;
        if ( mIdx >= BACK_COUNT) {
            ret = true;
        }
        return ret;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        MyLogger.logE(CLASS_TAG, "onStart():" + "mParentFolderPath:" + mParentFolderPath );
        // getCount is always 1 here, so the folder and streams are created on every start.
        if (getCount() > 0) {
            File path = new File(mParentFolderPath + File.separator + "Settings");
            if (!path.exists()) {
                path.mkdirs();
            }
            mOutStream = new FileOutputStream[mFileName.length];
            mBackupFilePath = new String[mFileName.length];
            for (int i = 0; i < mFileName.length; i++) {
                    String fileName = path + File.separator + mFileName[i];
                    mBackupFilePath[i] = fileName;
                    try {
                        mOutStream[i] = new FileOutputStream(fileName);
                    } catch (IOException e) {
                        // A null stream marks a file that could not be opened; the compose step
                        // skips writing it.
                        mOutStream[i] = null;
                        if(mReporter != null) {
                            mReporter.onErr(e);
                        }
                        e.printStackTrace();
                    }catch(Exception ex) {
                        MyLogger.logE(CLASS_TAG, "new BufferedWriter failed");
                    }
            }
        }
    }

    @Override
    public boolean onEnd() {
        super.onEnd();
        try{
            MyLogger.logE(CLASS_TAG, "SmsBackupComposer onEnd");
            if( mOutStream != null ) {
                for(int i = 0 ; i < mOutStream.length; i ++){
                    if( mOutStream[i] != null ) {
                        MyLogger.logE(CLASS_TAG, "mWriter.close()");
                        mOutStream[i].flush();
                        mOutStream[i].close();
                     }
                }
            }
        }catch(Exception ex){
            MyLogger.logE(CLASS_TAG, "mWriter.close() failed");
        }
        // Cursors are closed only here, so they stay open for the whole backup.
        if ( mSettingCursor != null ) {
            for(Cursor sc : mSettingCursor){
                if(sc != null) {
                    sc.close();
                }
            }  
        }
        if(mBackupFilePath != null) {
            MediaScannerConnection.scanFile(mContext, mBackupFilePath, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        }
        return true;
    }

    @Override
    protected boolean implementComposeOneEntity() {
        boolean ret = true;
        // Incremented before writing, so isAfterLast becomes true after this one call whatever its
        // outcome.
        mIdx ++;
        for(int i = 0; i < mFileName.length; i ++) {
            StringBuffer mSB = new StringBuffer();
            try {
                Bitmap bitmap = null;
                // The index just past the last cursor holds the locale, written as one line such
                // as en:US.
                if(i == mSettingCursor.length ) {
                    //language and country
                    IActivityManager am = ActivityManagerNative.getDefault();
                    Configuration config = mContext.getResources().getConfiguration();
                    Locale locale = config.locale;
                    String country = locale.getCountry();
                    String language = locale.getLanguage();
                    mSB.append(language + ":" + country + "\r\n");  
                }else {
                    if(mFileName[i].equalsIgnoreCase("wallpaper")) {
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
                        bitmap = wallpaperManager.getBitmap();
                    }else {
                        while (mSettingCursor[i] != null && mSettingCursor[i].moveToNext()) {
                            // Only these three table files are dumped; next_alarm_formatted is
                            // left out and every other row becomes name:value ending in CRLF, e.g.
                            // screen_brightness:102.
                            if(mFileName[i].equalsIgnoreCase("system.txt")
                                    || mFileName[i].equals("secure.txt") || mFileName[i].equals("global.txt")) {
                                String name = mSettingCursor[i].getString(mSettingCursor[i]
                                        .getColumnIndex("name"));
                                if (name.equals("next_alarm_formatted")) {
                                    continue;
                                }
                                String value = mSettingCursor[i].getString(mSettingCursor[i]
                                        .getColumnIndex("value"));
                                mSB.append(name + ":" + value + "\r\n");
                            }
                        }
                    }
                }
                try{
                    // Wallpaper entries are written as PNG bytes, all others as the text gathered
                    // above in the platform default charset.
                    if( mOutStream[i] != null ){
                        if(mFileName[i].equalsIgnoreCase("wallpaper")) {
                            mOutStream[i].write(Bitmap2Bytes(bitmap));
                        }else {
                            byte[] buf = mSB.toString().getBytes();
                            mOutStream[i].write(buf,0, buf.length);
                        }
                    }
                }catch(IOException e){
                    // A write failure marks the step failed and is reported, but the remaining
                    // files are still written.
                    ret = false;
                    if(mReporter != null) {
                        mReporter.onErr(e);
                    }
                    e.printStackTrace();
                }
                if(bitmap != null && !bitmap.isRecycled()) {
                    
                }
            } catch (Exception ex) {
                // Any other failure for this file, such as a cursor read error, marks the step
                // failed without reporting and moves on to the next file.
                ret = false;
                ex.printStackTrace();                  
            }
        }
        return ret;
    }

    private byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    private Uri[] initUris() {
        int count = 0;
        // SDK 17 and above back up three settings URIs with the newer file-name list; below that
        // only the first two URIs and the older list are used.
        if (Build.VERSION.SDK_INT >= 17) {
            count = 3;
            mFileName = Constants.SETTING_FILE_NAME_17;
        } else {
            count = 2;
            mFileName = Constants.SETTING_FILE_NAME;
        }
        Uri[] uris = new Uri[count];
        for (int i = 0; i < count; i++) {
            uris[i] = Constants.URI_SETTINGS_17[i];
        }
        return uris;
    }
}
