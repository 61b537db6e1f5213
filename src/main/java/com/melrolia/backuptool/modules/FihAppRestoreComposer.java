/*
 * Restores application data from a backup archive. init lists the entries of mZipFileName that
 * match SCHEMA_BACK_APK. Each implementComposeOneEntity call extracts the next entry into a temp
 * folder on internal storage. It then passes that file to the backup service through
 * RestoreAppDataEx and blocks on mLock until mIsFinish is set, either by FullObserver.onEndRestore
 * or by releaseWaiting. The constructor registers a receiver for the "app_restore" broadcast,
 * which acknowledges the service's token with mObserver so the restore can go on. onStart and
 * onEnd clear the temp folder, and onEnd unregisters the receiver, so onEnd may run only once per
 * instance.
 */
package com.melrolia.backuptool.modules;

import com.melrolia.platform.IBackupManager;
import android.app.backup.IFullBackupRestoreObserver;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import com.melrolia.platform.IPackageInstallObserver;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class FihAppRestoreComposer extends Composer  {

    private static final String TAG = "FihAppRestoreComposer";
    private static final String CLASS_TAG = "BackupRestore/AppRestoreComposer";
    /**
     * Regex for archive entries under apps/ whose names end in a literal ".zip", since the dot is
     * escaped.
     */
    public static final String SCHEMA_BACK_APK = "apps/.*\\.zip";

    /**
     * Entry names found by init; null until init runs.
     */
    private ArrayList<String> mFileNameList;
	/**
	 * mLock guards mIsFinish, which is the handoff between observer callbacks on binder threads
	 * and the thread blocked in implementComposeOneEntity.
	 */
	private Object mLock = new Object();
	private boolean mIsFinish = false;
    /**
     * Position of the next entry; it is advanced before the restore, so a failed entry is still
     * skipped.
     */
    private int mIndex;
    /**
     * Once set, it is never cleared, so later RestoreAppDataEx calls never use the App.zip
     * fallback.
     */
    private String mRestoreFilePath;
    /**
     * Kept open for the whole restore and closed only after the wait ends.
     */
    private ParcelFileDescriptor mRestorePFD;

    //fullbackup
    private IBackupManager mBackupManager;
    /**
     * A single observer serves every restore and both acknowledgement paths.
     */
    private FullObserver mObserver;

    public FihAppRestoreComposer(Context context) {
        super(context);
        mBackupManager = IBackupManager.Stub.asInterface(ServiceManager.getService(Context.BACKUP_SERVICE));
        mObserver = new FullObserver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("app_restore");
        // Only senders holding android.permission.BACKUP can reach mReceiver. Field initializers
        // run before the constructor body, so mReceiver is already set here.
        context.registerReceiver(mReceiver, filter, "android.permission.BACKUP", null);
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, " >>> receive app_restore intent");

            String action=intent.getAction();
            if(action.equals("app_restore")) {
                // The token defaults to -1 when the extra is absent.
                int token=intent.getIntExtra("token", -1);
                try {
                    // Allowing the operation with null passwords lets the service continue and
                    // report progress to mObserver.
                    mBackupManager.acknowledgeFullBackupOrRestore(token, true, null, null, mObserver);
                } catch (RemoteException e) {
                    // The RemoteException is rethrown unchecked on the receiver's thread.
                    throw new RuntimeException(e);
                }
            }
        }
    };

    /**
     * Every callback only logs except onEndRestore, which is the one that releases the waiting
     * composer.
     */
    class FullObserver extends IFullBackupRestoreObserver.Stub {

        @Override
        public void onStartBackup() throws RemoteException {
            MyLogger.logD(TAG, "onStartBackup--");
        }

        @Override
        public void onBackupPackage(String name) throws RemoteException {
            MyLogger.logD(TAG, "onBackupPackage--" + name);
        }

        @Override
        public void onEndBackup() throws RemoteException {
            MyLogger.logD(TAG, "onEndBackup--");
        }

        @Override
        public void onStartRestore() throws RemoteException {
            MyLogger.logD(TAG, "onStartRestore--");
        }

        @Override
        public void onRestorePackage(String name) throws RemoteException {
            MyLogger.logD(TAG, "onRestorePackage--" + name);
        }

        @Override
        public void onEndRestore() throws RemoteException {
            MyLogger.logD(TAG, "onEndRestore--");
            // Setting the flag and calling notifyAll under the lock ensures the waiter sees the
            // flag when it wakes.
            synchronized (mLock) {
                mIsFinish = true;
                mLock.notifyAll();
            }
        }

        @Override
        public void onTimeout() throws RemoteException {
            MyLogger.logD(TAG, "onTimeout--");
        }

        /**
         * Acknowledges a token exactly as mReceiver does.
         */
        public void onSetToken(int token) throws RemoteException {
            MyLogger.logD(TAG, "Got token " + token + ".");
            MyLogger.logD(TAG, "Send ACK to BMS with observer "
                    + mObserver
                    + ".");
            mBackupManager.acknowledgeFullBackupOrRestore(token, true, null, null, mObserver);
        }
    }

    @Override
    public int getModuleType() {
        return ModuleType.TYPE_APP;
    }

    @Override
    public int getCount() {
        // Returns 0 before init has run.
        int count = 0;
        if (mFileNameList != null){
            count = mFileNameList.size();
        }
        MyLogger.logD(CLASS_TAG, "getCount():" + count);
        return count;
    }

    @Override
    public boolean init() {
    	// Cleared so that no finish signal from an earlier run carries over.
    	mIsFinish = false;
        boolean ret = false;
        // Starting with an empty list keeps the size() call in the log below valid when
        // GetFileList throws; ret then stays false.
        mFileNameList  = new ArrayList<String>();
        try {
            mFileNameList  = (ArrayList<String>) BackupZip.GetFileList(mZipFileName, true, true, SCHEMA_BACK_APK);
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        MyLogger.logD(CLASS_TAG, "init():" + ret + ", count:" + mFileNameList.size());
        return ret;
    }

    @Override
    public boolean isAfterLast() {
        // Reports true while no list exists, so a composer that has not been initialised has
        // nothing to compose.
        boolean ret = true;
        if (mFileNameList != null){
            if (mIndex >= mFileNameList.size()) {
                ret = true;
            }else{
                ret = false;
            }
        }
        MyLogger.logD(CLASS_TAG, "isAfterLast():" + ret);
        return ret;
    }

    // Restores one app archive and waits until the restore has finished.
    @Override
    public boolean implementComposeOneEntity() {
        boolean ret = false;
        // The post-increment consumes the entry even if extraction or the restore fails.
        String fileName = mFileNameList.get(mIndex++);
        String tempPath = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_INTERNAL).getPath() + File.separator + "temp";
        // For the entry "apps/a.zip", lastIndexOf finds the "/", and the substring keeps it,
        // giving "<internal>/temp/a.zip".
        String filePath = tempPath  + fileName.subSequence(fileName.lastIndexOf(File.separator) , fileName.length()).toString();
        MyLogger.logD(CLASS_TAG, "restoreOneMms()," +
                "mZipFileName:"+mZipFileName+"\n"+
                "apkFileName:" + fileName+"\n"+
                "destFileName:" + filePath);

        try {
            BackupZip.unZipFile(mZipFileName, fileName, filePath);
            File file = new File(filePath);
            if (file != null && file.exists()){
                // Reset before the restore starts, so a true value left by the previous entry
                // cannot skip the wait.
                mIsFinish = false;
                mRestoreFilePath = filePath;
                RestoreAppDataEx();
                synchronized (mLock) {
                    // The loop ends only once onEndRestore, or a failed start of the restore, has
                    // set mIsFinish. Spurious wakeups and interrupts just resume the wait.
                    while(!mIsFinish) {
                        try {
                            mLock.wait();
                        } catch(InterruptedException ie) {
                        }
                    }
                    // Always true once the loop exits. A true result means the wait ended, which
                    // also happens when starting the restore failed.
                    if (mIsFinish){
                        ret = true;
                    }
                }
                // Closed only after the wait, because the service reads this descriptor until the
                // restore ends.
                if (mRestorePFD != null) {
                    try {
                        mRestorePFD.close();
                    } catch (IOException e) {
                    }
                    mRestorePFD = null;
                }

                // Each extracted archive is removed once its restore has ended.
                file.delete();
            }else{
                MyLogger.logD(CLASS_TAG, "install failed");
            }

        } catch (IOException e) {
            // An extraction IOException goes to mReporter, and the entry returns false.
            if (mReporter != null) {
                mReporter.onErr(e);
            }
            MyLogger.logD(CLASS_TAG, "unzipfile failed");
        } catch (Exception e) {
			e.printStackTrace();
		}
        return ret;
    }

    /**
     * Deletes only .zip files in temp and then the folder itself. The folder delete has no effect
     * if other files remain.
     */
    private void delteTempFolder(){
        String tempPath = SDCardUtils.getStorageFromType(mContext, SDCardUtils.TYPE_INTERNAL).getPath() + File.separator + "temp";
        File tempDir = new File(tempPath);
        if (!tempDir.exists() || !tempDir.isDirectory()){
            return;
        }

        File[] files = tempDir.listFiles();
        for (File f : files){
            if (f.getName().matches(".*\\.zip")){
                f.delete();
            }
        }

        tempDir.delete();
    }
    @Override
    public void onStart() {
        super.onStart();
        // Clears leftovers from an earlier run before any entry is extracted.
        delteTempFolder();
    }

    @Override
    public boolean onEnd() {
        super.onEnd();
        
        if( mFileNameList!= null){
        	mFileNameList.clear();
        }        
        // Guarded so that a failure here cannot prevent the receiver from being unregistered.
        try {
            delteTempFolder();
        }catch (Exception e){
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so onEnd must not run twice.
        mContext.unregisterReceiver(mReceiver);
        MyLogger.logD(CLASS_TAG, "onEnd()");

        return true;
    }

    /**
     * Restores the archive last unzipped by implementComposeOneEntity, or temp/App.zip under
     * external storage if none, with mObserver, whose onEndRestore releases the waiting thread.
     * Failures are logged and also release the waiting thread.
     */
    public void RestoreAppDataEx() {
        File dataDir = Environment.getExternalStorageDirectory();
        File backupDir = new File( dataDir, "temp");
        String zipFileName = "App.zip";
        // The fallback file is under external storage, while implementComposeOneEntity extracts to
        // internal storage.
        File backupFile = mRestoreFilePath != null ? new File(mRestoreFilePath) : new File(backupDir, zipFileName);
        ParcelFileDescriptor zipPFD = null;

        try {
            zipPFD = ParcelFileDescriptor.open(backupFile, ParcelFileDescriptor.MODE_READ_WRITE);
            // Stored so that implementComposeOneEntity can close it after the wait.
            mRestorePFD = zipPFD;
            MyLogger.logD(TAG, "Backup file zipPFD opened - zipPFD: " + zipPFD.toString());
            // Completion is reported only through mObserver's onEndRestore.
            mBackupManager.fullRestoreEx(zipPFD, false, mObserver);
        } catch (FileNotFoundException FNFex) {
            MyLogger.logW(TAG, "FileNotFoundException occurs.");
            FNFex.printStackTrace();
            // Without this call, implementComposeOneEntity would wait forever, because no
            // onEndRestore follows a failed start.
            releaseWaiting();
        } catch (IOException IOex) {
            MyLogger.logW(TAG, "IOException occurs.");
            IOex.printStackTrace();
            releaseWaiting();
        } catch (RemoteException e) {
            MyLogger.logW(TAG, "Observer no longer exists.");
            releaseWaiting();
        }
    }

    /**
     * Has the same effect as onEndRestore and is used when the restore could not be started.
     */
    private void releaseWaiting() {
        synchronized (mLock) {
            mIsFinish = true;
            mLock.notifyAll();
        }
    }

    /**
     * Records an install status and wakes mLock waiters. Because it shares mLock, a wakeup here
     * makes the restore loop re-check mIsFinish and keep waiting if it is unset.
     */
    class PackageInstallObserver extends IPackageInstallObserver.Stub {
        private int result;
        private boolean finished = false;

        public void packageInstalled(String name, int status) {
            synchronized (mLock) {
                finished = true;
                result = status;

                mLock.notifyAll();
            }
        }
    }
}
