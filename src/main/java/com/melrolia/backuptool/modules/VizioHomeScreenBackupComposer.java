/*
 * Backs up a launcher's home-screen data from three content-provider tables (favorites,
 * applications and whitelist) into text files under a "HomeScreen" folder. init opens the three
 * cursors and onStart creates the root folder. After that, each call to implementComposeOneEntity
 * runs one backup method, chosen by the counter mCount, until isAfterLast sees that all three
 * steps have run. Each backup method closes its own cursor when it finishes, and onEnd closes any
 * cursor still open. Each favorites row gets its own numbered folder, while applications and
 * whitelist rows go into one file per table, and every written file is handed to the media
 * scanner.
 */
package com.melrolia.backuptool.modules;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VizioHomeScreenBackupComposer extends Composer{
	private static final String TAG = "/VizioHomeScreenBackupComposer";
    public static final Uri CONTENT_URI1 = Uri.parse("content://com.melrolia.launcher.feeluxhome.settings/favorites?notify=false");

	public static final Uri CONTENT_URI_APP = Uri.parse("content://com.melrolia.foxlauncher.settings/applications?notify=false");
	public static final Uri CONTENT_URI_FAV = Uri.parse("content://com.melrolia.foxlauncher.settings/favorites?notify=false");
	public static final Uri CONTENT_URI_WHI = Uri.parse("content://com.melrolia.foxlauncher.settings/whitelist");
	public static final String VIZIO_AUTHORITY = "com.melrolia.foxlauncher.settings";
    public static final String WHITELIST_FILE_NAME = "homescreen-foxlauncher/White.txt";
    public static final String APPLICATION_FILE_NAME = "homescreen-foxlauncher/Applications.txt";
    /**
     * Joins the fields of one row on a single line in Applications.txt and White.txt, whereas
     * favorites rows put one field per line.
     */
    public static final String ONELINESEPARATOR = "@@";
	/**
	 * Separates a key from its value, as in "white_name->value".
	 */
	public static final String SEPARATOR = "->";
	/**
	 * Number of compose steps, one per table; getCount returns it and implementComposeOneEntity
	 * has one case for each value below it.
	 */
	private int COUNT_SIZE = 3;
	/**
	 * Running number for favorites folder names; init resets it to 0, and it is pre-incremented,
	 * so the first row goes into "homescreen1".
	 */
	private int mIdx;
	
	private Cursor mFavoritesCursor;
	private Cursor mApplicationsCursor;
	private Cursor mWhitelistCursor;
	
	/**
	 * Index of the next compose step, from 0 to 2; isAfterLast compares it against COUNT_SIZE.
	 */
	private int mCount;
	/**
	 * Stays empty until onStart builds it from mParentFolderPath, and every backup path is built
	 * under it.
	 */
	private String mRootDir = "";
	 public VizioHomeScreenBackupComposer(Context mContext) 
	    {
	    	super(mContext);
	    }
    @Override
    public int getModuleType() {
        return ModuleType.TYPE_HOMESCREEN;
    }
    @Override
    public int getCount() {
        return COUNT_SIZE;
    }
    @Override
    public boolean init(){
    	// All three queries run before the null check, so when one fails the others stay open
    	// until onEnd closes them.
    	mIdx = 0;
    	
    	mFavoritesCursor = mContext.getContentResolver().query(CONTENT_URI_FAV, null, null, null, null);
    	mApplicationsCursor = mContext.getContentResolver().query(CONTENT_URI_APP, null, null, null, null);
    	mWhitelistCursor = mContext.getContentResolver().query(CONTENT_URI_WHI, null, null, null, null);
        if (mFavoritesCursor == null || mApplicationsCursor == null||mWhitelistCursor == null) {
            return false;
        }
        
        mFavoritesCursor.moveToFirst();
        mApplicationsCursor.moveToFirst();
        mWhitelistCursor.moveToFirst();
        
        mCount = 0;
    	return true;
    }
    @Override
    public void onStart(){
    	super.onStart();
    	MyLogger.logE(TAG, "onStart():mParentFolderPath:"+mParentFolderPath);
    	// getCount always returns COUNT_SIZE (3), so the root folder is always created here.
    	if (getCount() > 0) {
            mRootDir = mParentFolderPath + File.separator +  "HomeScreen";
            File f = new File(mRootDir);
            if(!f.exists())
            	f.mkdirs();
        }
    }
    @Override
    public boolean isAfterLast(){
    	boolean result = false;
    	
        // mCount grows after each step whether or not it succeeded, so this turns true after
        // exactly three calls.
        if (mCount >= COUNT_SIZE) {
        	result = true;
        } 

    	return result;
    }
    
    @Override
    protected boolean implementComposeOneEntity(){
    	boolean result = false;
    	// Step 0 writes favorites, step 1 applications and step 2 the whitelist; any other value
    	// matches no case and returns false.
    	switch (mCount) {
    	case 0:
    		 result = backupFavDB();
    		 break;
    	case 1:
    		result = backupAppDB();
    		break;
    	case 2:
    		result = backupWhiDB();
    		break;
    	}

        // Advances even when the backup failed, so a failed table is skipped rather than retried.
        mCount++;
    	return result;
    }

    @Override
    public boolean onEnd(){
    	// Each backup method sets its cursor to null after closing it, so this only closes cursors
    	// whose step never ran, such as after init returned false partway.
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
     * "com.example->ClockWidget", and returns "-1" both for id -1 and for an id the
     * AppWidgetManager does not know.
     */
    public String getWidgetName(int appWid){
    	String appWs = "-1";
    	
    	if (appWid != -1) {
    		AppWidgetProviderInfo info = AppWidgetManager.getInstance(mContext). getAppWidgetInfo(appWid);
    		if (info == null) {
    			MyLogger.logD(TAG, "AppWidgetProviderInfo provider == null");
    			return appWs;
    		} 
    		appWs = info.provider.getPackageName() +"->"+ info.provider.getClassName();
    	} else {
    		appWs = "-1";
    	}
    	
    	MyLogger.logD(TAG, "appWs->"+appWs);
    	return appWs;
    }
    
    /**
     * Writes each favorites row to its own folder as a "key->value" text file, plus the raw icon
     * bytes when the row has any.
     */
    public boolean backupFavDB() {
		boolean result = false;
		FileOutputStream fos = null;
		try{
	    	if (mFavoritesCursor != null) {
	    		for (int i = 0; i < mFavoritesCursor.getCount(); i++) {
	    			HomeScreenInfo Info ;
	    			mFavoritesCursor.moveToPosition(i);
	    			Info = new HomeScreenInfo();
						
	    			long id = mFavoritesCursor.getLong(mFavoritesCursor.getColumnIndex("_id"));
	    			Info.setId(id);
	    			
	    			String title= mFavoritesCursor.getString(mFavoritesCursor.getColumnIndex("title"));
	    			// Null, empty and the literal text "null" are all stored as "null", the same
	    			// rule getValidString applies.
	    			if (title == null || title.isEmpty() || title.equals("null")) {
	    				title = "null";
	    			}
	    			Info.setTitle(title);
	    			
	    			String sIntent = mFavoritesCursor.getString(mFavoritesCursor.getColumnIndex("intent"));
	    			if (sIntent == null || sIntent.isEmpty() || sIntent.equals("null")) {
	    				sIntent = "null";
	    			}
	    			Info.setIntent(sIntent);
	    			
	    			Info.setContainer(mFavoritesCursor.getLong(mFavoritesCursor.getColumnIndex("container")));
	    			Info.setScreen(mFavoritesCursor.getInt(mFavoritesCursor.getColumnIndex("screen")));
	    			Info.setCellX(mFavoritesCursor.getInt(mFavoritesCursor.getColumnIndex("cellX")));
	    			Info.setCellY(mFavoritesCursor.getInt(mFavoritesCursor.getColumnIndex("cellY")));
	    			Info.setSpanX(mFavoritesCursor.getInt(mFavoritesCursor.getColumnIndex("spanX")));
	    			Info.setSpanY(mFavoritesCursor.getInt(mFavoritesCursor.getColumnIndex("spanY")));
	    			Info.setItemType(mFavoritesCursor.getInt(mFavoritesCursor.getColumnIndex("itemType")));
	    			
	    			
	    			// These two columns are not kept in HomeScreenInfo and are written straight
	    			// into the text below through getValidString.
	    			String password = mFavoritesCursor.getString(mFavoritesCursor.getColumnIndex("password"));
	    			String addtofoldertime = mFavoritesCursor.getString(mFavoritesCursor.getColumnIndex("addtofoldertime"));
	    			
	    			// The numeric widget id is written as its provider name rather than as the
	    			// number.
	    			int appWId =  mFavoritesCursor.getInt(mFavoritesCursor.getColumnIndex("appWidgetId"));
	    			String appWIds = getWidgetName(appWId);
	    			
	    			Info.setIsShortcut(mFavoritesCursor.getInt(mFavoritesCursor.getColumnIndex("isShortcut")));
	    			Info.setIconType(mFavoritesCursor.getInt(mFavoritesCursor.getColumnIndex("iconType")));
	    			
	    			String iconPackage = mFavoritesCursor.getString(mFavoritesCursor.getColumnIndex("iconPackage"));
	    			if (iconPackage == null || iconPackage.isEmpty() || iconPackage.equals("null")) {
	    				iconPackage = "null";
	    			}
	    			Info.setIconPackage(iconPackage);
	    			
	    			String iconRes = mFavoritesCursor.getString(mFavoritesCursor.getColumnIndex("iconResource"));
	    			if (iconRes == null || iconRes.isEmpty() || iconRes.equals("null")) {
	    				iconRes = "null";
	    			}
	    			Info.setIconResource(iconRes);
	    			
	    			// Only a 0/1 flag for the icon goes into homescreen.txt; the bytes themselves
	    			// go to icon.txt.
	    			byte[] iconByte = mFavoritesCursor.getBlob(mFavoritesCursor.getColumnIndex("icon"));
	    			int hasIconByte;
	    			if ( iconByte == null) {
	    				hasIconByte = 0;
	    			} else {
	    				hasIconByte = 1;
	    			}
	    			
	    			String url = mFavoritesCursor.getString(mFavoritesCursor.getColumnIndex("uri"));
	    			MyLogger.logD(TAG, "backup url:"+url);
	    			if (url == null || url.isEmpty() || url.equals("null")) {
	    				url = "null";
	    			}
	    			Info.setUri(url);
	    			
	    			Info.setDisplayMode(mFavoritesCursor.getInt(mFavoritesCursor.getColumnIndex("displayMode")));
	    			
	    			if (Info != null) {
	    				StringBuffer mSB = new StringBuffer();
	    				// Produces one field per line, such as "screen->2" and "appWidgetId->-1",
	    				// and ends with the marker line "end-> over ".
	    				mSB.append("_id->"+Info.getId()+"\n")
	    				.append("title->"+Info.getTitle()+"\n")
	    				.append("intent->"+Info.getIntent()+"\n")
	    				.append("container->"+Info.getContainer()+"\n")
	    				.append("screen->"+Info.getScreen()+"\n")
	    				.append("cellX->"+Info.getCellX()+"\n")
	    				.append("cellY->"+Info.getCellY()+"\n")
	    				.append("spanX->"+Info.getSpanX()+"\n")
	    				.append("spanY->"+Info.getSpanY()+"\n")
	    				.append("itemType->"+Info.getItemType()+"\n")
	    				.append("password->"+getValidString(password)+"\n")
	    				.append("addtofoldertime->"+getValidString(addtofoldertime)+"\n")
	    				.append("appWidgetId->"+appWIds+"\n")
	    				.append("isShortcut->"+Info.getIsShortcut()+"\n")
	    				.append("iconType->"+Info.getIconType()+"\n")
	    				.append("iconPackage->"+Info.getIconPackage()+"\n")
	    				.append("iconResource->"+Info.getIconResource()+"\n")
	    				.append("icon->"+hasIconByte+"\n")
	    				.append("uri->"+Info.getUri()+"\n")
	    				.append("displayMode->"+Info.getDisplayMode()+"\n")
	    				.append("end-> over \n");
	    				
	    				MyLogger.logD(TAG, "query _id:"+Info.getId()); 


	    				{// write files
	    					try {
	    						// With the third row after init, this gives
	    						// mRootDir/homescreen-foxlauncher/homescreen3.
	    						String oneDir = mRootDir + "/" + "homescreen-foxlauncher" +"/"+ "homescreen" +Integer.toString(++mIdx);
	    						File oneDirFile = new File(oneDir);
	    						if (oneDirFile != null) {
	    							if (!oneDirFile.exists()) {
	    								oneDirFile.mkdirs();
	    							}
	    						}

	    						File oneFile = new File(oneDirFile, "homescreen.txt");
	    						// Opening the stream replaces any homescreen.txt already in that
	    						// folder.
	    						fos = new FileOutputStream(oneFile);
	    						// getBytes() encodes with the platform's default charset.
	    						byte[] ba = mSB.toString().getBytes();
	    						fos.write(ba, 0, ba.length);
	    						fos.flush();
	    						fos.close();
	    						fos = null;
								
	    						if (hasIconByte == 1) {
	    							File oneFileIcon = new File(oneDirFile, "icon.txt");
	    							// icon.txt holds the raw blob bytes of the icon column, not
	    							// text.
	    							fos = new FileOutputStream(oneFileIcon);
	    							fos.write(iconByte);
	    							fos.flush();
	    							fos.close();
	    							fos = null;
										
	    							scanFile(oneFileIcon.getPath());
	    						}
								
	    						// The icon file, if any, is scanned before the text file.
	    						scanFile(oneFile.getPath());
	    					} catch (IOException e) {
	    						// a failed entry is reported and the remaining entries are still written
	    						if (mReporter != null) {
	    							mReporter.onErr(e);
	    						}
	    					} finally {
	    						try {
	    							if (fos != null) {
	    								fos.flush();
	    								fos.close();
	    								fos = null;
	    							}
	    						} catch (Exception e) {
	    							;
	    						}
	    					}
	    				}
	    			}
	    		
	    		}//for
	    		
	    		// Stays true even when some rows failed inside the inner catch, because those
	    		// failures go only to mReporter.
	    		result = true;
	    	}//cursor != null
		} catch (Exception e) {
			// An exception outside the per-row write, such as a failed column read, stops the
			// remaining rows. It is only printed and is not sent to mReporter.
			result = false;
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
					fos = null;
				} 
			} catch (Exception e) {
				;
			}
			
    		// The cursor is closed here whatever the outcome, so backupFavDB cannot run twice
    		// after one init; onEnd then skips it because it is null.
    		if (mFavoritesCursor != null) {
    			mFavoritesCursor.close();
    			mFavoritesCursor = null;
    		}
		}
		
		return result;
	}
 
	
    /**
     * Writes the whole applications table into one Applications.txt, one line per row.
     */
    public boolean backupAppDB() {
		boolean result = false;
		StringBuffer mSB = new StringBuffer();
		FileOutputStream fos = null;
		try {
	    	if (mApplicationsCursor != null) {
	    		for (int i = 0; i < mApplicationsCursor.getCount(); i++) {
	    			mApplicationsCursor.moveToPosition(i);
						
	    			String _id = mApplicationsCursor.getString(mApplicationsCursor.getColumnIndex("_id"));
	    			String _index = mApplicationsCursor.getString(mApplicationsCursor.getColumnIndex("_index"));
	    			String container = mApplicationsCursor.getString(mApplicationsCursor.getColumnIndex("container"));
	    			String title = mApplicationsCursor.getString(mApplicationsCursor.getColumnIndex("title"));
	    			String intent = mApplicationsCursor.getString(mApplicationsCursor.getColumnIndex("intent"));
	    			String itemType = mApplicationsCursor.getString(mApplicationsCursor.getColumnIndex("itemType"));
	    			String password = mApplicationsCursor.getString(mApplicationsCursor.getColumnIndex("password"));
	    			String addtofoldertime = mApplicationsCursor.getString(mApplicationsCursor.getColumnIndex("addtofoldertime"));
	    			String frequency = mApplicationsCursor.getString(mApplicationsCursor.getColumnIndex("frequency"));
					
	    			// One row becomes, for example, "_id->5@@_index->2@@...@@frequency->3@@", with
	    			// a separator after the last field too.
	    			mSB.append("_id->"+getValidString(_id)+ONELINESEPARATOR)
	    			.append("_index->"+getValidString(_index)+ONELINESEPARATOR)
	    			.append("container->"+getValidString(container)+ONELINESEPARATOR)
	    			.append("title->"+getValidString(title)+ONELINESEPARATOR)
	    			.append("intent->"+getValidString(intent)+ONELINESEPARATOR)
	    			.append("itemType->"+getValidString(itemType)+ONELINESEPARATOR)
	    			.append("password->"+getValidString(password)+ONELINESEPARATOR)
	    			.append("addtofoldertime->"+getValidString(addtofoldertime)+ONELINESEPARATOR)
	    			.append("frequency->"+getValidString(frequency)+ONELINESEPARATOR)
	    			.append("\n");
	    		}
	    			
	    		// Set before the file is written; an IOException from the write sets it back to
	    		// false in the catch below.
	    		result = true;
						
	    		{
	    			File oneFile;

	    			// Shares the folder that holds the favorites' numbered subfolders.
	    			String oneDir = mRootDir + "/homescreen-foxlauncher";
	    			File oneDirFile = new File(oneDir);
	    			if (oneDirFile != null) {
	    				if (!oneDirFile.exists()) {
	    					oneDirFile.mkdirs();
	    				}
	    			}
	    			oneFile = new File(oneDirFile, "Applications.txt");
	    			// Overwrites any Applications.txt already there, and when the cursor has no
	    			// rows the file is created empty.
	    			fos = new FileOutputStream(oneFile);

	    			byte[] ba = mSB.toString().getBytes();
	    			fos.write(ba, 0, ba.length);
	    			fos.flush();
	    			fos.close();
	    			fos = null;
						
	    			scanFile(oneFile.getPath());
	    		}
	    	} else {
	    		result = false;
	    	}
		} catch (IOException e) {
			result = false;
			if (mReporter != null) {
				mReporter.onErr(e);
			}
			e.printStackTrace();
		} catch (Exception e) {
			result = false;
			e.printStackTrace();	
		} finally {
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
					fos = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Closes and clears the cursor even after a failure, so onEnd finds it null.
			if (mApplicationsCursor != null) {
				mApplicationsCursor.close();
				mApplicationsCursor = null;
			}
		}
		
		return result;
	}

    /**
     * Writes the whole whitelist table into one White.txt, one line per row with three fields.
     */
    public boolean backupWhiDB() {
		boolean result = false;
		StringBuffer mSB = new StringBuffer();
		FileOutputStream fos = null;
		try {
	    	if (mWhitelistCursor != null) {
	    		for (int i = 0; i < mWhitelistCursor.getCount(); i++) {
	    			mWhitelistCursor.moveToPosition(i);
						

	    			String _id = mWhitelistCursor.getString(mWhitelistCursor.getColumnIndex("_id"));
	    			String white_name = mWhitelistCursor.getString(mWhitelistCursor.getColumnIndex("white_name"));
	    			String white_intent = mWhitelistCursor.getString(mWhitelistCursor.getColumnIndex("white_intent"));

					 
					// A row becomes, for example, "_id->1@@white_name->Foo@@white_intent->null",
					// with no separator after the last field, unlike Applications.txt.
					mSB.append("_id"+SEPARATOR+getValidString(_id)+ONELINESEPARATOR)
	    			.append("white_name"+SEPARATOR+getValidString(white_name)+ONELINESEPARATOR)
	    			.append("white_intent"+SEPARATOR+getValidString(white_intent))
	    			.append("\n");
	    		}
	    			
	    		result = true;
	    			
	    		{
	    			File oneFile;

	    			String oneDir = mRootDir + "/homescreen-foxlauncher";
	    			File oneDirFile = new File(oneDir);
	    			if (oneDirFile != null) {
	    				if (!oneDirFile.exists()) {
	    					oneDirFile.mkdirs();
	    				}
	    			}
	    			// Goes into the same folder as Applications.txt and replaces any White.txt
	    			// already there.
	    			oneFile = new File(oneDirFile, "White.txt");
	    			fos = new FileOutputStream(oneFile);

	    			byte[] ba = mSB.toString().getBytes();
	    			fos.write(ba, 0, ba.length);
	    			fos.flush();
	    			fos.close();
	    			fos = null;
	    			
	    			scanFile(oneFile.getPath());
	    		}
	    	} else {
	    		result = false;
	    	}
		} catch (IOException e) {
			// Reported to mReporter the same way as in backupAppDB.
			result = false;
			if (mReporter != null) {
				mReporter.onErr(e);
			}
			e.printStackTrace();
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
					fos = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Closed in finally, so the whitelist cursor is released whether the write worked or
			// not.
			if (mWhitelistCursor != null) {
				mWhitelistCursor.close();
				mWhitelistCursor = null;
			}
		}
		return result;
	}
    
    /**
     * Maps null, "" and "null" to "null", so these three inputs end up written the same way.
     */
    public String getValidString(String str){
        if (str == null || str.isEmpty() || str.equals("null")) {
			str = "null";
		}
        
        return str;
    }
	/**
	 * Sends one path to the media scanner. The request runs asynchronously, so this returns before
	 * scanning finishes.
	 */
	public void scanFile(String desPath){
		String path = desPath;
		MyLogger.logD(TAG, "scanFile path:"+path);
		// The completion callback does nothing, so scan results and failures are not checked.
		MediaScannerConnection.scanFile(mContext, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String path, Uri uri) {
			}
		});	
	}    
}
