/*
 * Backs up device settings into the zip held by the base Composer. init picks the settings tables
 * and file names for the running SDK and opens one cursor per table. implementComposeOneEntity
 * then writes one zip entry per file name, and onEnd closes the cursors. Each table becomes a text
 * file of name:value lines, one further entry holds the current locale as language:country, and
 * the wallpaper entry holds a PNG image. The file-name array and URI array are static and are
 * filled by init, so init must run before composing.
 */
package com.melrolia.backuptool.modules.cloud;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

public class SettingBackupComposerCloud extends Composer {
	
	public SettingBackupComposerCloud(Context ctx) {
		super(ctx);
	}

	final static private String SETTINGTAG = "SettingBackupComposerCloud";

	/**
	 * Static, so the most recent init on any instance decides the URIs that all instances see.
	 */
	private static Uri[] mSettingUri;
	private Cursor[] mSettingCursor;
	/**
	 * One entity per run: composing once raises mIdx from 0 to 1, and isAfterLast then reports
	 * true.
	 */
	private static int BACK_COUNT = 1;
	private int mIdx = 0;
	/**
	 * Set by initUris. For table files, index j lines up with mSettingCursor[j], while an index
	 * equal to the cursor count is the locale entry.
	 */
	private static String[] mFileName;
	 
	
	@Override
	public int getModuleType() {
		
		return ModuleType.TYPE_SETTING;
	}

	@Override
	public int getCount() {
		
		return BACK_COUNT;
	}

	/**
	 * Queries every table with no projection or filter, so each row's name and value columns are
	 * available. Returns true if at least one query finished before any exception; a null cursor
	 * is kept and skipped later.
	 */
	@Override
	public boolean init() {
		boolean isOK = false;
		mSettingUri = initUris();
		mSettingCursor = new Cursor[mSettingUri.length];
		try {
			for(int i = 0; i < mSettingCursor.length; i++)
			{
				mSettingCursor[i] = mContext.getContentResolver().query(
						mSettingUri[i], null, null, null, null);
					isOK = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOK;
	}

	@Override
	public boolean isAfterLast() {
		boolean isAfterEnd = false;
		if (mIdx >= BACK_COUNT){
			isAfterEnd = true;
		}
		return isAfterEnd;
	}

	/**
	 * Closes every non-null cursor, and both paths return true.
	 */
	@Override
	public boolean onEnd() {
		
		super.onEnd();
		if (mSettingCursor != null)
        {
	    	for(Cursor mC:mSettingCursor)
	    	{
	    		if (mC != null)
	    			mC.close();
	    	}
            return true;
        }
		
		return true;
		
		
	}

	@Override
	protected boolean implementComposeOneEntity() {
		boolean isOk = true;
		String fileName;
		String mDetailLine;
		// Incremented first so that isAfterLast ends the run after this single call even if
		// writing fails.
		mIdx++;
		//read data and zip
	
		for (int j = 0; j < mFileName.length; j++)
		{
			StringBuffer mSB = new StringBuffer();
			// Only the wallpaper entry has no .txt suffix; for example, "system" becomes
			// "setting/system.txt".
			if (mFileName[j].equals("wallpaper"))
			{
				fileName = "setting/" + mFileName[j];
			}
			else
			{
				fileName = "setting/" + mFileName[j] + ".txt";
			}
			try {
				Bitmap bitmap = null;
				// With three cursors on API 17 and later, index 3 is the locale entry rather than
				// a table.
				if (j == mSettingCursor.length)
				{
					IActivityManager am = ActivityManagerNative.getDefault();
					Configuration config = mContext.getResources().getConfiguration();
					Locale mCurrentLocale = config.locale;
					mDetailLine = mCurrentLocale.getCountry();
					String mLanguage = mCurrentLocale.getLanguage();
					// For example, English in the US gives "en:US".
					mSB.append(mLanguage + ":" + mDetailLine + "\n");
				}
				else if (mFileName[j].equals("wallpaper"))
				{
					WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
					bitmap = wallpaperManager.getBitmap();
				}
				else
				{
					// Each row becomes one name:value line, and a null name or value becomes the
					// text "null" through string concatenation.
					while (mSettingCursor[j] != null && mSettingCursor[j].moveToNext()) {
							if ((mFileName[j].equals("system")) || (mFileName[j].equals("system.txt"))) {

								// record the data
								String name = mSettingCursor[j].getString(mSettingCursor[j].getColumnIndex(Settings.System.NAME));
								String value = mSettingCursor[j].getString(mSettingCursor[j].getColumnIndex(Settings.System.VALUE));
								mDetailLine = name + ":" + value;
									mSB.append(mDetailLine + "\n");
		
							} else if ((mFileName[j].equals("secure")) || (mFileName[j].equals("secure.txt"))) {
								// record the data
								String name = mSettingCursor[j].getString(mSettingCursor[j].getColumnIndex(Settings.Secure.NAME));
								String value = mSettingCursor[j].getString(mSettingCursor[j].getColumnIndex(Settings.Secure.VALUE));
								mDetailLine = name + ":" + value;
									mSB.append(mDetailLine + "\n");
							} else if ((mFileName[j].equals("global")) || (mFileName[j].equals("global.txt"))) {
								// record the data
								String name = mSettingCursor[j].getString(mSettingCursor[j].getColumnIndex(Settings.Global.NAME));
								String value = mSettingCursor[j].getString(mSettingCursor[j].getColumnIndex(Settings.Global.VALUE));
								mDetailLine = name + ":" + value;
									mSB.append(mDetailLine + "\n");
							}	
						}
						
					
				}
				try {
					
					// A missing wallpaper bitmap marks the result false, but the other entries are
					// still written.
					if (mFileName[j].equals("wallpaper"))
					{
						if (bitmap != null)
							mZipHandler.addFile(fileName, Bitmap2Bytes(bitmap));
						else
						{
							isOk = false;
						}
					}
					else
					{
						mZipHandler.addFile(fileName, mSB.toString().getBytes());
					}
				} catch (IOException e) {
					isOk = false;
					if (mReporter != null)
						mReporter.onErr(e);
					e.printStackTrace();
				}
				if (bitmap != null)
					bitmap.isRecycled();
			} catch (Exception e) {
				// Any other failure for this entry marks the result false, and the loop moves on
				// to the next file.
				isOk = false;
				e.printStackTrace();
			}
			
		}
		return isOk;
	}
	
	/**
	 * PNG is lossless, so the quality argument of 100 has no effect on the output.
	 */
	private byte[] Bitmap2Bytes(Bitmap bm){  
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);  
        return baos.toByteArray();  
    }  
	
	private Uri[] initUris(){

		final int len;
		// API 17 and later use three tables and earlier versions use two; both take the first len
		// URIs of URI_SETTINGS_17.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			len = 3;
			mFileName = Constants.SETTING_FILE_NAME_17;
		}else {
			len = 2;
			mFileName = Constants.SETTING_FILE_NAME;
		}
		

		Uri[] mSettingUris = new Uri[len];
		for (int i = 0; i<len; i++){
			mSettingUris[i] = Constants.URI_SETTINGS_17[i];
		}
		return mSettingUris;
	}

}
