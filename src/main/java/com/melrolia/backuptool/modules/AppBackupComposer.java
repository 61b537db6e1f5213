/*
 * Backs up the data of every installed non-system app, except this app and one fixed package, as a
 * single entity. init gathers the app list. implementComposeOneEntity asks the platform backup
 * service for a full backup of those packages into an App.zip file, then blocks on a shared lock
 * until the observer reports the end or a failure sets the failed flag. On success, the archive is
 * added to the inherited zip handler as apps/App.zip. The temporary AppBackup folder is cleared at
 * start and at end, and init must run before composing because it resets the flags and the index.
 */
package com.melrolia.backuptool.modules;

import com.melrolia.platform.IBackupManager;
import android.app.backup.IFullBackupRestoreObserver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AppBackupComposer extends Composer {
	/**
	 * Fixed at one because every app goes into a single archive, so isAfterLast turns true after
	 * one compose call.
	 */
	private static final int BACKUP_COUNT = 1;
	private List<ApplicationInfo> mUserAppInfoList = null;
	private int mAppIndex = 0;
	private static final String CLASS_TAG = "BackupRestore/AppBackupComposer";
	private static final String TAG = "FihAppBackupComposer";
	private IBackupManager mBackupManager;
	private FullObserver mObserver;
	private ArrayList<String> mPackageName;
	/**
	 * Guards mIsFinish and mIsFailed: the composing thread waits on it, while observer callbacks
	 * and signalFailed set a flag and call notifyAll.
	 */
	private Object mLock; 
	private boolean mIsFinish;
	private boolean mIsFailed;
	/**
	 * Kept in a field so the composing thread can close it once the wait ends, not in
	 * BackupAppDataEx.
	 */
	private ParcelFileDescriptor mOutFD;
	
	
	public AppBackupComposer(Context context) {
		super(context);
		mBackupManager = IBackupManager.Stub.asInterface(ServiceManager
				.getService(Context.BACKUP_SERVICE));
		mObserver = new FullObserver();
		mLock = new Object();
		mIsFinish = false;
	}
	
	public AppBackupComposer(Context context,ArrayList<String> pkgName) {
		super(context);
		mBackupManager = IBackupManager.Stub.asInterface(ServiceManager
				.getService(Context.BACKUP_SERVICE));
		mObserver = new FullObserver();
		mLock = new Object();
		mIsFinish = false;
		mPackageName = pkgName;
	}
	
	@Override
	public final int getModuleType() {
		return ModuleType.TYPE_APP;
	}

	@Override
	public final int getCount() {
		int count = BACKUP_COUNT;
		MyLogger.logD(CLASS_TAG, "getCount():" + count);
		return count;
	}

	@Override
	public final boolean init() {
		boolean result = false;
		// Flags are reset so that a finish or failure left over from an earlier run does not end
		// the next wait at once.
		mIsFinish = false;
		mIsFailed = false;
		mUserAppInfoList = getUserAppInfoList(mContext);
		// getUserAppInfoList returns null only for a null context, so an empty list still counts
		// as success.
		if (null != mUserAppInfoList) {
			result = true;
			mAppIndex = 0;
		}
		MyLogger.logD(CLASS_TAG, "init():" + result);
		return result;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		delteTempFolder();
	}

	@Override
	public final boolean isAfterLast() {
		boolean result = false;
		// Example: index 0 gives false; after one compose call the index is 1 and this gives true.
		if (mAppIndex >= BACKUP_COUNT) {
			result = true;
		}
		MyLogger.logD(CLASS_TAG, "isAfterLast():" + result);
		return result;
	}

	@Override
	public final boolean implementComposeOneEntity() {
		boolean result = false;
		if (null != mUserAppInfoList) {
			String appPackageNames [] = new String [mUserAppInfoList.size()];
			for(int i = 0; i < mUserAppInfoList.size(); i ++) {
				appPackageNames[i] = mUserAppInfoList.get(i).packageName;
			}
			BackupAppDataEx(appPackageNames);
			synchronized (mLock) {
	            // The loop re-checks both flags after each wakeup, and an interrupt is swallowed,
	            // so the thread keeps waiting until one flag is set.
	            while (!mIsFinish && !mIsFailed) try {
	                mLock.wait();
	            } catch (InterruptedException e) {}
	            // The backup writes on its own thread, so the descriptor is closed only after it ends.
	            if (mOutFD != null) {
	                try {
	                    mOutFD.close();
	                } catch (IOException e) {
	                }
	                mOutFD = null;
	            }
			
				// Only a reported finish adds the archive; on failure, result stays false.
				if(mIsFinish){
					try{
						String srcFileName = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_INTERNAL).getPath() 
								+ File.separator + "AppBackup" + File.separator + "App.zip";
						String destFileName = "apps" + File.separator + "App.zip";
						mZipHandler.addFileByFileName(srcFileName, destFileName);
						result = true;
					}catch(IOException e){
						// The error goes to the reporter only when one is set; the trace is
						// printed in either case.
						if (mReporter != null) {
				            mReporter.onErr(e);
				        }
				        e.printStackTrace();
					}
		        }
	        }
			// The index advances whether or not the backup succeeded, so iteration stops after one
			// attempt.
			mAppIndex++;
		}
		return result;
	}

	public static List<ApplicationInfo> getUserAppInfoList(Context context) {
		List<ApplicationInfo> UserAppInfoList = null;
		if (null != context) {
			List<ApplicationInfo> appList = context.getPackageManager()
					.getInstalledApplications(0);
			UserAppInfoList = new ArrayList<ApplicationInfo>();
			for (ApplicationInfo appInfo : appList) {
				// Keeps apps without the FLAG_SYSTEM bit, skipping this app's own package and one
				// fixed name, both compared ignoring case.
				if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM
						&& !appInfo.packageName.equalsIgnoreCase(context
								.getPackageName())
						&& !appInfo.packageName.equalsIgnoreCase("com.melrolia.cloudagent")) {
					UserAppInfoList.add(appInfo);
				}
			}
		}
		return UserAppInfoList;
	}

	@Override
	public final boolean onEnd() {
		super.onEnd();
		// Exceptions from deletion are ignored, so onEnd always returns true.
		try{
			delteTempFolder();
		}catch(Exception e){
			
		}
		MyLogger.logD(CLASS_TAG, "onEnd()");
		return true;
	}
	
	private void delteTempFolder(){
		String tmp = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_INTERNAL).getPath() 
				+ File.separator + "AppBackup";
		File t = new File(tmp);
		if(t.exists() && t.isDirectory()){
			// Deletes only the files directly inside, then the folder; File.delete removes a
			// directory only when it is empty.
			for(File f : t.listFiles()){
				f.delete();
			}
			t.delete();
		}
	}
	
	/**
	 * Marks the run failed and wakes the composing thread so its wait loop exits.
	 */
	private void signalFailed() {
		synchronized (mLock) {
			mIsFailed = true;
			mLock.notifyAll();
		}
	}
	
	public void BackupAppDataEx(String[] pkgName) {

        // Prepare compressed file path
        File extDir = Environment.getExternalStorageDirectory();
        File zipPath = new File(extDir, "AppBackup");
        String zipFilename = "App.zip";
        File zipFile = new File(zipPath, zipFilename);
        // An existing App.zip is reused rather than recreated.
        try {
	        // If zip file path does not exist, create it
            if (! zipPath.exists()) {
                zipPath.mkdirs();
            }
	        // If zip file does not exist, create it
            if (! zipFile.exists()) {
                zipFile.createNewFile();
            }
            MyLogger.logD(TAG, "Backup file zipFileObj created - zipFileObj: " + zipFile.toString());
            // Open backup file for writing
            mOutFD = ParcelFileDescriptor.open(zipFile,
                                                                   ParcelFileDescriptor.MODE_READ_WRITE);
            MyLogger.logD(TAG, "Backup file zipPFD created - zipPFD: " + mOutFD.toString());

    	    // The service is asked for shared storage, no APKs or OBBs, no user prompt, and only
    	    // the listed packages, not all apps.
    	    String[] packages = pkgName;
    	    boolean saveShared = true;
    	    boolean doAllApps = false;
    	    boolean doPrompt = false;
    	    boolean saveApks = false;
    	    boolean saveObbs = false;
	        // Completion is reported through mObserver callbacks, which set the flags the
	        // composing thread waits on.
	        mBackupManager.fullBackupEx(mOutFD, saveShared, doAllApps, doPrompt, saveApks, packages, saveObbs, mObserver);
	    }catch (FileNotFoundException FNFex) {            
            MyLogger.logW(TAG, "FileNotFoundException occurs.");
            FNFex.printStackTrace();
            signalFailed();
        } catch (IOException IOex) {
            MyLogger.logW(TAG, "IOException occurs.");
            IOex.printStackTrace();
            signalFailed();
        } catch (RemoteException e) {
            MyLogger.logW(TAG, "Observer no longer exists.");
            signalFailed();
        }
	}

	
	class FullObserver extends IFullBackupRestoreObserver.Stub {

	        @Override public void onStartBackup() throws RemoteException {
	        	MyLogger.logD(TAG, "onStartBackup--");
	        }

	        @Override public void onBackupPackage(String name) throws RemoteException {
	        	MyLogger.logD(TAG, "onBackupPackage--"+name);
	        }

	        /**
	         * The only callback that reports success; it sets mIsFinish under the lock and wakes
	         * the waiter.
	         */
	        @Override public void onEndBackup() throws RemoteException {
	        	MyLogger.logD(TAG, "onEndBackup--");
				synchronized (mLock) {
					mIsFinish = true;
					mLock.notifyAll();
				}
	        }

	        @Override public void onStartRestore() throws RemoteException {
	        	MyLogger.logD(TAG, "onStartRestore--");
	        }

	        @Override public void onRestorePackage(String name) throws RemoteException {
	        	MyLogger.logD(TAG, "onRestorePackage--");
	        }

	        @Override public void onEndRestore() throws RemoteException {
	        	MyLogger.logD(TAG, "onEndRestore--");
	        }

	        /**
	         * A timeout counts as failure, the same as an exception.
	         */
	        @Override public void onTimeout() throws RemoteException {
	        	MyLogger.logD(TAG, "onTimeout--");
	        	signalFailed();
	        }
	    
		/**
		 * Answers the token with true and two nulls, passing the same observer so that later
		 * callbacks for this backup arrive here.
		 */
		public void onSetToken(int token)
				throws RemoteException{
			MyLogger.logD(TAG, "Got token " + token + ".");
			MyLogger.logD(TAG, "Send ACK to BMS with observer " + mObserver + ".");
			mBackupManager.acknowledgeFullBackupOrRestore(token, true, null, null,
					mObserver);
		}
	}
}
