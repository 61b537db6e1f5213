/*
 * Restores settings from the backup zip named by mZipFileName. init builds the list of entry
 * paths, implementComposeOneEntity reads each entry and hands it on, and onEnd clears the list.
 * Table entries are parsed into name/value pairs and inserted into the matching settings URI as
 * one batch, the entry after the last URI is applied as the system locale, and the wallpaper entry
 * is decoded and set as the wallpaper. A failure in one entry sets the result false but does not
 * stop later entries.
 */
package com.melrolia.backuptool.modules.cloud;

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
import android.provider.Settings;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingRestoreComposerCloud extends Composer {

	private static final String SETTINGTAG = "SettingRestoreComposer";
	/**
	 * Index i of this array pairs with index i of mFileNameList, so the list order follows
	 * SETTING_FILE_NAME_17.
	 */
	private static final Uri[] mSettingUri = Constants.URI_SETTINGS_17;
    private static final int BACK_COUNT = 1;
    private int mIdx = 0;
    /**
     * Filled by init and cleared by onEnd, so init must run again before another compose.
     */
    private List<String> mFileNameList = null;
    private int mCount = 0;
	
    public SettingRestoreComposerCloud(Context context) {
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

	/**
	 * Uses the API 17 name list whatever the SDK, giving "setting/<name>.txt" for tables and
	 * "setting/wallpaper" for the image. These match the backup paths when the separator is "/".
	 * Returns true whenever the URI array is non-null.
	 */
	@Override
	public boolean init() {
		
		boolean isOK = false;
		mCount = BACK_COUNT;
		
		mFileNameList = new ArrayList<String>();
		for (String mFileName:Constants.SETTING_FILE_NAME_17)
		{
			if (!mFileName.equals("wallpaper"))
				mFileNameList.add("setting" + File.separator +mFileName + ".txt");
			else
				mFileNameList.add("setting" + File.separator +mFileName);
		}
		
		if (mSettingUri != null){
			for(int j = 0; j < mSettingUri.length; j++)
			{
				
			}
			isOK = true;
			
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

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public boolean onEnd() {
		super.onEnd();
		if (mFileNameList != null)
			mFileNameList.clear();
		return true;
	}
	
	/**
	 * Deletes every row in each settings table. Returns false if any delete throws, possibly after
	 * earlier tables were already cleared.
	 */
	public boolean deleteAllSettingDataFromProvider() {
		boolean isOK = false;
		try {
			for(Uri mUri:mSettingUri)
			{
				if (mUri != null)
					mContext.getContentResolver().delete(mUri, null, null);
			}
			isOK = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOK;
	}

	@Override
	protected boolean implementComposeOneEntity() {
		//first read data from file and restore
		mIdx++;
		boolean isOk = true;
		for (int i = 0; i < mFileNameList.size(); i++)
        {
			try {
				// Paths are tested with contains, so any entry whose path includes "wallpaper"
				// takes the image branch.
				if (!mFileNameList.get(i).contains("wallpaper"))
				{
					List<String> mList = BackupZip.readFileGetList(mZipFileName, mFileNameList.get(i));
					// The list index doubles as the table id; for example, i = 0 inserts into the
					// first URI.
					restoreSetting(mList, i);
				}
				else
				{
					byte[] byteArray = BackupZip.readFileContent(mZipFileName, mFileNameList.get(i));
					WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
					try {
						Bitmap bitmap = byteToBitmap(byteArray);
						// An empty entry or undecodable bytes give null, which marks the result
						// false without throwing.
						if (bitmap != null)
							wallpaperManager.setBitmap(bitmap);
						else
							isOk = false;
						// Recycled right after setBitmap, since this bitmap is not used again.
						if (bitmap != null)
						{
							if (!bitmap.isRecycled())
							{
								bitmap.recycle();
		                    }
						}
						
					} catch (IOException e1) {
						isOk = false;
						if (mReporter != null)
							mReporter.onErr(e1);
						e1.printStackTrace();
					}
					
				}
				
			} catch (Exception e) {
				// Also catches the RuntimeException that restoreSetting throws when the batch
				// fails, reporting it as a plain IOException.
				isOk = false;
				if (mReporter != null)
					mReporter.onErr(new IOException());
				e.printStackTrace();
			}
        }
		
		
		return  isOk;
	}
	
	/**
	 * A null list does nothing. When id is below the URI count, every line becomes an insert into
	 * that table. When id equals the count, each line is a language:country pair applied as the
	 * locale. Higher ids are ignored.
	 */
	public void restoreSetting(List<String> mList, int id) {
		if (mList != null)
		{
			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			
			for (String line:mList)
			{
					ContentValues values = new ContentValues();
					// Index 0 is taken as the name and index 1 as the value; for example, "en:US"
					// gives name "en" and value "US".
					String[] getStr = Utils.splitStringWithFirstNumber(line, ":");
					String name = getStr[0];
					String value = getStr[1];
					if (id < mSettingUri.length)
					{
						// Secure column names are used for every table, since all settings tables
						// share the same name and value column names.
						values.put(Settings.Secure.NAME, name);
						values.put(Settings.Secure.VALUE, value);
						ContentProviderOperation opr = ContentProviderOperation.newInsert(mSettingUri[id]).withValues(values).build();
						operationList.add(opr);
					}
					else if (id == mSettingUri.length)
					{
						try {
							IActivityManager am = ActivityManagerNative.getDefault();
							Configuration config = new Configuration(mContext.getResources().getConfiguration());
							// For the locale entry, the name is the language and the value is the
							// country.
							config.locale = new Locale(name, value);
							// indicate this isn't some passing default - the user wants this remembered
							config.userSetLocale = true;
							// Pushes the new configuration system-wide through the activity
							// manager, then updates this context's own resources so they match.
							am.updateConfiguration(config);  
							mContext.getResources().updateConfiguration(config, mContext.getResources().getDisplayMetrics());
							// Tells the backup service that the settings provider's data has
							// changed.
							BackupManager.dataChanged("com.android.providers.settings");
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
			}
			if (id < mSettingUri.length)
			{
			
				// All inserts for one table go to the "settings" authority in a single batch, and
				// a failure surfaces as a RuntimeException.
				try {
					// apply batch operation
					mContext.getContentResolver().applyBatch("settings", operationList);
				
				} catch (RemoteException e) {
					throw new RuntimeException(e);
				} catch (OperationApplicationException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	/**
	 * A zero-length array returns null instead of calling the decoder.
	 */
	private static Bitmap byteToBitmap(byte[] byteArray) {  
	    if (byteArray.length != 0) {  
	        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length); 
	    }  
	    else {  
	       return null;
	    }  
    }  
	
}
