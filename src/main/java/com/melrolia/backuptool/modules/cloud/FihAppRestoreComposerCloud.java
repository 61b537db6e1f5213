package com.melrolia.backuptool.modules.cloud;

import com.melrolia.platform.IBackupManager;
import android.app.backup.IFullBackupRestoreObserver;
import android.content.Context;
import com.melrolia.platform.IPackageInstallObserver;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class FihAppRestoreComposerCloud extends Composer {

	
	private static final String CLASS_TAG = "BackupRestore/AppRestoreComposer";
	private int mIndex;
	private static final String TAG = "FihAppRestoreComposer";
	/**
	 * The composing thread waits on this monitor, and binder callbacks set mIsFinish under it and
	 * call notifyAll.
	 */
	private Object mLock; 
	private IBackupManager mBackupManager;
	private FullObserver mObserver;
	private boolean mIsFinish;
	private File mRestoreFile;
	private ParcelFileDescriptor mRestoreFD;
	/**
	 * Regex given to GetFileList to select entries under apps/ ending in .zip.
	 */
	public static final String SCHEMA_BACK_APK = "apps/.*\\.zip";
	private ArrayList<String> fileNameList;
	

	public FihAppRestoreComposerCloud(Context context) {
		super(context);
		mLock = new Object();
		mIsFinish = false;
		mBackupManager = IBackupManager.Stub.asInterface(ServiceManager
				.getService(Context.BACKUP_SERVICE));
		mObserver = new FullObserver();
	}

	@Override
	public int getModuleType() {
		return ModuleType.TYPE_APP;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (null != fileNameList) {
			count = fileNameList.size();
		}
		MyLogger.logD(CLASS_TAG, "getCount():" + count);
		return count;
	}

	@Override
	public boolean init() {
		
		boolean result = false;
		mIsFinish = false;
		fileNameList = new ArrayList<String>();
		try {
			// If GetFileList throws, the empty list created above stays in place, so the count is
			// 0 and init returns false.
			fileNameList = (ArrayList<String>) BackupZip.GetFileList(mZipFileName, true, true,
					SCHEMA_BACK_APK);
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		MyLogger.logD(CLASS_TAG, "init():" + result + ", count:"
				+ fileNameList.size());
		return result;
	}

	@Override
	public boolean isAfterLast() {
		// Before init runs, fileNameList is null and result stays true, so iteration ends at once.
		boolean result = true;
		if (null != fileNameList) {
			if (mIndex >= fileNameList.size()) {
				result = true;
			} else {
				result = false;
			}
		}
		MyLogger.logD(CLASS_TAG, "isAfterLast():" + result);
		return result;
	}

	@Override
	public boolean implementComposeOneEntity() {
		boolean result = false;
		// Requires isAfterLast() to be false. mIndex advances before extraction, so a failing
		// entry is skipped rather than retried.
		String apkFileName = fileNameList.get(mIndex++);
		// Keeps the entry name from its last separator onward; for example, "apps/foo.zip" becomes
		// "<internal path>/temp/foo.zip".
		String destFileName = SDCardUtils.getStorageFromType(mContext,
				SDCardUtils.TYPE_INTERNAL).getPath() + File.separator+"temp"+
				apkFileName.subSequence(
						apkFileName.lastIndexOf(File.separator),
						apkFileName.length()).toString();
		MyLogger.logD(CLASS_TAG, "restoreOneMms(),mZipFileName:" + mZipFileName
				+ "\napkFileName:" + apkFileName + "\ndestFileName:"
				+ destFileName);
		try {
			BackupZip.unZipFile(mZipFileName, apkFileName, destFileName);
			File apkFile = new File(destFileName);

			if (null != apkFile && apkFile.exists()) {
				mRestoreFile = apkFile;
				// Reset before starting, so a flag left by the previous entry cannot release the
				// wait below early.
				mIsFinish = false;
				RestoreAppDataEx();
				synchronized (mLock) {
		            // Loops because wait can return spuriously or on interrupt. There is no
		            // timeout, so only onEndRestore, onTimeout or an error path in
		            // RestoreAppDataEx ends it.
		            while (!mIsFinish) try {
		                mLock.wait();
		            } catch (InterruptedException e) {}
					// Once the loop exits mIsFinish is true, so result becomes true whichever of
					// those paths ended the wait.
					if(mIsFinish){
						result=true;
					}
		        }
				// The descriptor opened by RestoreAppDataEx is closed only after the wait, once
				// the restore has finished with it.
				if (mRestoreFD != null) {
					try {
						mRestoreFD.close();
					} catch (IOException e) {
					}
					mRestoreFD = null;
				}
				apkFile.delete();
			} else {
				MyLogger.logD(CLASS_TAG, "install failed");
			}
		} catch (IOException e) {
			if (mReporter != null) {
				mReporter.onErr(e);
			}
			MyLogger.logD(CLASS_TAG, "unzipfile failed");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Deletes only .zip files and then the folder; File.delete fails on a non-empty directory, so
	 * any other file keeps the folder in place.
	 */
	private void delteTempFolder(){
		String tmp = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_INTERNAL).getPath() 
				+ File.separator + "temp";
		File t = new File(tmp);
		if(t.exists() && t.isDirectory()){
			for(File f : t.listFiles()){
				if(f.getName().endsWith(".zip")){
					f.delete();
				}
			}
			t.delete();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		delteTempFolder();
	}
	
	@Override
	public boolean onEnd() {
		super.onEnd();
		// Clearing the list makes getCount return 0 after the run ends.
		if (null != fileNameList) {
			fileNameList.clear();
		}
		try{
			delteTempFolder();
		}catch(Exception e){
			
		}
		MyLogger.logD(CLASS_TAG, "onEnd()");
		return true; 
	} 
	
	
	/**
	 * Stores the install status under mLock and wakes waiters, but it does not set mIsFinish, so
	 * it cannot end the wait loop on its own.
	 */
	class PackageInstallObserver extends IPackageInstallObserver.Stub {
		private boolean finished;
		private int result;

		public PackageInstallObserver() {
			super();
			finished = false;
		}

		@Override
		public void packageInstalled(String name, int status){
			synchronized (mLock) {
				finished = true;
				result = status;
				mLock.notifyAll();
			}
		}
	}

	/**
	 * Opens mRestoreFile read-write, or external temp/App.zip when it is null, and keeps the
	 * descriptor in mRestoreFD for later closing. It then starts a full restore that reports to
	 * mObserver. Each caught failure calls finishRestore so the waiting caller is released.
	 */
	public void RestoreAppDataEx() {
		  	
		  File extDir = Environment.getExternalStorageDirectory();
		  File zipPath = new File(extDir, "temp");
		  String zipFilename = "App.zip";
		  File zipFile = mRestoreFile != null ? mRestoreFile : new File(zipPath, zipFilename);
		  ParcelFileDescriptor inFD = null;
		  try {
			   // Open backup file
               inFD = ParcelFileDescriptor.open(zipFile,
                                                                       ParcelFileDescriptor.MODE_READ_WRITE);
               mRestoreFD = inFD;
               MyLogger.logD(TAG, "Backup file zipPFD opened - zipPFD: " + inFD.toString());
               mBackupManager.fullRestoreEx(inFD, false, mObserver);
		  } catch (FileNotFoundException FNFex) {            
	            MyLogger.logW(TAG, "FileNotFoundException occurs.");
	            FNFex.printStackTrace();
	            finishRestore();
	        } catch (IOException IOex) {
	            MyLogger.logW(TAG, "IOException occurs.");
	            IOex.printStackTrace();
	            finishRestore();
	        } catch (RemoteException e) {
	            MyLogger.logW(TAG, "Observer no longer exists.");
	            finishRestore();
	        }
		  
		  	
	}

	
	/**
	 * Shared release path used by the error branches and onTimeout; onEndRestore does the same
	 * thing inline.
	 */
	private void finishRestore() {
		synchronized (mLock) {
			mIsFinish = true;
			mLock.notifyAll();
		}
	}

	/**
	 * Of the restore callbacks, only onEndRestore and onTimeout end the wait; the rest only log.
	 */
	class FullObserver extends IFullBackupRestoreObserver.Stub {

        @Override public void onStartBackup() throws RemoteException {
        	MyLogger.logD(TAG, "onStartBackup--");
        }

        @Override public void onBackupPackage(String name) throws RemoteException {
        	MyLogger.logD(TAG, "onBackupPackage--"+name);
        }

        @Override public void onEndBackup() throws RemoteException {
        	MyLogger.logD(TAG, "onEndBackup--");
        }

        @Override public void onStartRestore() throws RemoteException {
        	MyLogger.logD(TAG, "onStartRestore--");
        }

        @Override public void onRestorePackage(String name) throws RemoteException {
        	MyLogger.logD(TAG, "onRestorePackage--"+name);
        }

        @Override public void onEndRestore() throws RemoteException {
        	MyLogger.logD(TAG, "onEndRestore--");
        	synchronized (mLock) {
				mIsFinish = true;
				mLock.notifyAll();
			}
        }

        @Override public void onTimeout() throws RemoteException {
        	MyLogger.logD(TAG, "onTimeout--");
        	finishRestore();
        }


	/**
	 * Acknowledges the given token to the backup manager with allow set to true, no current or
	 * encryption password, and mObserver for progress.
	 */
	public void onSetToken(int token )
				throws RemoteException {
			MyLogger.logD(TAG, "Got token " + token + ".");
			MyLogger.logD(TAG, "Send ACK to BMS with observer " + mObserver + ".");
			mBackupManager.acknowledgeFullBackupOrRestore(token, true, null, null,
					mObserver);
		}
    } 
}
