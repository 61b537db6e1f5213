/*
 * Backs up a chosen set of user-installed apps, one app per compose call. For each app it copies
 * the APK into the target folder, then asks the system backup service for a full backup of that
 * app's data into a .tar beside it. It then blocks until the observer reports the end. init builds
 * the app list, and getCount, isAfterLast and implementComposeOneEntity walk it through mAppIndex.
 * Completion is passed between the binder callback thread and the composing thread through mLock,
 * which guards mIsFinish, mBackupFailed and the open descriptor mZipPFD. In cloud mode the APK and
 * tar of each app are then packed into one zip named after the package.
 */
package com.melrolia.backuptool.modules;

import com.melrolia.platform.IBackupManager;
import android.app.backup.IFullBackupRestoreObserver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FihAppBackupComposer extends Composer {
    private final static String TAG = "FihAppBackupComposer";
    /**
     * Filled by init and null before it, so getCount and isAfterLast need a successful init first.
     */
    private List<ApplicationInfo> mUserAppInfoList = null;
    /**
     * Position of the next app to compose; implementComposeOneEntity advances it once per call,
     * whether the app succeeds or fails.
     */
    private int mAppIndex = 0;

    private IBackupManager mBackupManager;
    private FullObserver mObserver;
    /**
     * Monitor shared by the composing thread and the observer callbacks; every write of mIsFinish,
     * mBackupFailed and mZipPFD from the callback side happens while holding it.
     */
    private Object mLock;
    private boolean mIsFinish = false;
    private boolean mBackupFailed = false;
    /**
     * Descriptor of the .tar being written for the current app, closed and set to null by
     * whichever path ends that app's backup.
     */
    ParcelFileDescriptor mZipPFD = null;
    /**
     * Makes sure only the first error of a run reaches mReporter; onStart clears it.
     */
    boolean isHasError = false;
    /**
     * Package names to back up; with the one-argument constructor it stays null, so init and
     * implementComposeOneEntity both return false.
     */
    private ArrayList<String> mPackageName;

    public FihAppBackupComposer(final Context context, ArrayList<String> packageName) {
        super(context);
        mObserver = new FullObserver();

        mLock = new Object();
        // Binds to the system backup service through its registered name.
        mBackupManager = IBackupManager.Stub.asInterface(ServiceManager.getService("backup"));
        mPackageName = packageName;
    }

    /**
     * Leaves the package list null, so a composer built this way backs up nothing.
     */
    public FihAppBackupComposer(final Context context) {
        super(context);
        mObserver = new FullObserver();
        mLock = new Object();
        mBackupManager = IBackupManager.Stub.asInterface(ServiceManager.getService("backup"));

    }

    @Override
    public final int getModuleType() {
        return ModuleType.TYPE_APP;
    }

    @Override
    public final int getCount() {
        int count = mUserAppInfoList.size();
        MyLogger.logD(TAG, "getCount():" + count);
        return count;
    }

    @Override
    public final boolean init() {

        // Succeeds only when a package list was given and a non-null app list came back; an empty
        // list still succeeds and gives a count of zero.
        boolean bInit = false;
        mIsFinish = false;
        if (mPackageName != null) {
            mUserAppInfoList = getUserAppInfoList(mContext);
            if (null != mPackageName && null != mUserAppInfoList) {
                bInit = true;
                mAppIndex = 0;

            }

            MyLogger.logD(TAG, "init():" + bInit);
            return bInit;
        }
        return bInit;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears the once-per-run error flag so the first failure of this run is reported.
        isHasError = false;
    }

    @Override
    public final boolean isAfterLast() {
        boolean afterLast = false;
        // With three apps, the third call leaves mAppIndex at 3, and 3 >= 3 ends the walk.
        if (mAppIndex >= mUserAppInfoList.size()) {
            afterLast = true;
        } else {
            afterLast = false;
        }
        MyLogger.logD(TAG, "isAfterLast():" + afterLast);
        return afterLast;
    }

    @Override
    public final boolean implementComposeOneEntity() {
        boolean bSucceed = false;
        // Both flags are reset before each app because the wait loop below exits as soon as
        // mIsFinish is true; a true left over from the previous app would skip the wait entirely.
        mIsFinish = false;
        mBackupFailed = false;
        if (mPackageName == null) {
            return bSucceed;
        }
        String desName = null;
        ApplicationInfo applicationInfo = mUserAppInfoList.get(mAppIndex);

        // Data backup runs only after the APK copy succeeds; on failure any partly written APK is
        // removed and the index still advances so the next call moves on.
        boolean apkSuccess = BackupApp(applicationInfo, mParentFolderPath);
        if (!apkSuccess) {
            mIsFinish = true;
            desName = mParentFolderPath + "/" + applicationInfo.packageName + ".apk";
            MyLogger.logW(TAG, "APK copy Error ");
            File fileApk = new File(desName);
            if (fileApk != null && fileApk.exists() && fileApk.isFile()) {
                MyLogger.logW(TAG, "APK copy Error and delete Apk file");
                fileApk.delete();
            }
            mAppIndex++;
            return bSucceed;
        }

        // Starts the asynchronous backup; if it fails before the service takes over,
        // signalBackupFailed has already set the flags and the wait below returns at once.
        BackupAppDataEx(applicationInfo.packageName);
        // Wait until the backup observer (or an error) signals completion
        synchronized (mLock) {
            // mIsFinish is set by FullObserver.onEndBackup or onTimeout, or by a failure
            // branch of BackupAppDataEx. No other path releases this wait.
            while (!mIsFinish) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                }
            }

            if (mIsFinish) {
                // Success unless a timeout or failure path set mBackupFailed; onEndBackup marks
                // the end without setting it.
                bSucceed = !mBackupFailed;
                // Any stale zip for the package is deleted first. Entries get a leading separator,
                // so the package com.example.app yields entries /com.example.app.apk and
                // /com.example.app.tar.
                if (mIsCloud) {
                    BackupZip zipFile = null;
                    try {
                        String zipName = mParentFolderPath + File.separator
                                + applicationInfo.packageName + "." + "zip";
                        File file = new File(zipName);
                        if (file != null && file.isFile() && file.exists()) {
                            file.delete();
                        }
                        zipFile = new BackupZip(zipName);
                        String zipSrcApk = mParentFolderPath + File.separator
                                + applicationInfo.packageName + ".apk";
                        String zipDesApk = File.separator + applicationInfo.packageName + ".apk";
                        zipFile.addFileByFileName(zipSrcApk, zipDesApk);

                        String zipSrcTar = mParentFolderPath + File.separator
                                + applicationInfo.packageName + ".tar";
                        String zipDesTar = File.separator + applicationInfo.packageName + ".tar";
                        zipFile.addFileByFileName(zipSrcTar, zipDesTar);
                        zipFile.finish();
                    } catch (IOException e) {
                        // The error goes to mReporter only if none was reported earlier in this
                        // run, but the entity is marked failed either way.
                        if (!isHasError) {
                            if (null != mReporter) {
                                mReporter.onErr(e);
                            }
                            isHasError = true;
                        }
                        bSucceed = false;
                        MyLogger.logE(TAG, "zipFile fail:" + e);
                        e.printStackTrace();
                    } finally {
                        if (zipFile != null) {
                            try {
                                zipFile.finish();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // Advanced even when the data backup or zip step failed, so a bad app is never retried.
        mAppIndex++;
        return bSucceed;
    }

    /**
     * Returns null for a null context, otherwise a new list. mPackageName must be non-null here.
     * Exclusion of this app and the agent ignores case, while matching against the requested names
     * is case-sensitive.
     */
    public List<ApplicationInfo> getUserAppInfoList(Context context) {
        List<ApplicationInfo> appInfoList = null;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            appInfoList = pm.getInstalledApplications(0);
            List<ApplicationInfo> _appInfoList = new ArrayList<ApplicationInfo>();
            for (ApplicationInfo appInfo : appInfoList) {
                // This keeps only non-system apps. It also excludes this
                // app itself and the cloud agent package.
                if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM)
                        && !appInfo.packageName.equalsIgnoreCase(context.getPackageName())
                        && !appInfo.packageName
                                .equalsIgnoreCase("com.melrolia.cloudagent")) {
                    // Each match adds the app once, so a name listed twice in mPackageName puts
                    // the same app in the list twice.
                    for (int i = 0; i < mPackageName.size(); i++) {

                        if (mPackageName.get(i).equals(appInfo.packageName)) {

                            _appInfoList.add(appInfo);
                        }
                    }

                }
            }
            return _appInfoList;
        } else {
            return appInfoList;
        }

    }

    /**
     * Resolves the app label straight from an APK file by loading that file into a fresh
     * AssetManager; returns null when any argument is null, the file is absent or labelRes is 0.
     */
    private CharSequence getApkFileLabel(Context context, String apkfilePath,
            ApplicationInfo apkAppInfo) {
        CharSequence label = null;

        if ((context != null) && (apkAppInfo != null) && (apkfilePath != null)
                && (new File(apkfilePath).exists())) {
            // Display metrics and configuration come from mContext rather than the context
            // argument.
            Resources mResources = mContext.getResources();
            AssetManager assets = new AssetManager();
            assets.addAssetPath(apkfilePath);
            Resources res = new Resources(assets, mResources.getDisplayMetrics(),
                    mResources.getConfiguration());

            if (apkAppInfo.labelRes != 0) {
                label = res.getText(apkAppInfo.labelRes);
            }
            // The asset manager is closed after the label is read.
            assets.close();
        }
        return label;
    }

    @Override
    public final boolean onEnd() {
        super.onEnd();
        return true;
    }

    /**
     * Writes the data backup for one package into mParentFolderPath/<package>.tar through
     * fullBackupEx, passing the package as a one-element array with mObserver for callbacks. Every
     * failure path ends in signalBackupFailed so the thread waiting on mLock always wakes.
     */
    public void BackupAppDataEx(String pkgName) {
        String pkgNameList[] = {
            pkgName
        };
        File baseDir = new File(mParentFolderPath);
        String tmpName = pkgName + ".tar";
        File zipFileObj = new File(baseDir, tmpName);

        try {
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }
            // An existing tar is deleted and recreated so the read-write descriptor starts on an
            // empty file rather than on bytes from an earlier run.
            if (!zipFileObj.exists()) {
                zipFileObj.createNewFile();
            } else {
                zipFileObj.delete();
                zipFileObj.createNewFile();
            }

            MyLogger.logD(TAG, "Backup file zipFileObj created - zipFileObj: "
                    + zipFileObj.toString());
            mZipPFD = ParcelFileDescriptor.open(zipFileObj,
                    ParcelFileDescriptor.MODE_READ_WRITE);

            if (mZipPFD != null) {
                MyLogger.logD(TAG, "Backup file zipPFD created - zipPFD: " + mZipPFD.toString());
                mBackupManager.fullBackupEx(mZipPFD, false, false, false, true, pkgNameList, false,
                        mObserver);
            } else {
                MyLogger.logD(TAG, "Backup file mZipPFD ==null");
                signalBackupFailed();
            }
        } catch (FileNotFoundException fnfe) {
            MyLogger.logW(TAG, "FileNotFoundException occurs.");
            fnfe.printStackTrace();
            signalBackupFailed();
        } catch (IOException ioe) {
            MyLogger.logW(TAG, "BackupAppData IOException occurs.");
            ioe.printStackTrace();

            // On an I/O error this closes the descriptor and removes both the tar and the APK
            // already copied for this package, so no half-finished pair is left behind.
            try {
                if (mZipPFD != null) {
                    mZipPFD.close();
                    mZipPFD = null;
                }
                if (zipFileObj != null && zipFileObj.exists() && zipFileObj.isFile()) {
                    zipFileObj.delete();
                }

                String desName = mParentFolderPath + "/" + pkgName + ".apk";

                File fileApk = new File(desName);
                if (fileApk != null && fileApk.exists() && fileApk.isFile()) {
                    MyLogger.logW(TAG, "AppData IO error to do delete Apk file");
                    fileApk.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            signalBackupFailed();
        } catch (RemoteException re) {
            MyLogger.logW(TAG, "Observer no longer exists.");
            signalBackupFailed();
        } catch (Exception ee) {
            MyLogger.logW(TAG, "BackupAppDataEx exception:" + ee);
            signalBackupFailed();
        }
    }

    /**
     * Marks the current app finished and failed, wakes the waiting thread, and closes the
     * descriptor when it is still open. A second call finds the descriptor already null and only
     * sets the flags again.
     */
    private void signalBackupFailed() {
        synchronized (mLock) {
            mBackupFailed = true;
            mIsFinish = true;
            mLock.notifyAll();
            try {
                if (mZipPFD != null) {
                    mZipPFD.close();
                    mZipPFD = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the installed APK from publicSourceDir to desName/<package>.apk with
     * FileUtils.copyFile. Returns false when the copy reports failure or throws, and reports only
     * the first error of the run to mReporter.
     */
    public boolean BackupApp(ApplicationInfo applicationInfo, String desName) {
        String appFilePath = applicationInfo.publicSourceDir;
        String fileName = applicationInfo.packageName + ".apk";
        String rootName = "App";
        String rootFileName = rootName + File.separator + fileName;

        CharSequence lableName = null;
        String lableCnString = null;
        // A uid of -1 reads the label from the APK file itself; otherwise the package manager
        // supplies it, and the package name is the fallback.
        if (applicationInfo.uid == -1) {
            lableName = getApkFileLabel(mContext, applicationInfo.sourceDir, applicationInfo);
        } else {
            lableName = applicationInfo.loadLabel(mContext.getPackageManager());
        }

        if (lableName == null) {
            lableCnString = applicationInfo.packageName;
        } else {
            lableCnString = lableName.toString();
        }

        boolean bSucceed = true;
        try {
            File rootFile = new File(appFilePath);
            String s = desName + "/" + applicationInfo.packageName + ".apk";
            File file = new File(s);
            // The copy's own boolean result becomes the method result when no exception occurs.
            bSucceed = FileUtils.copyFile(rootFile, file, true);
            MyLogger.logD(TAG, "Apk cope result:" + bSucceed + "---srcFile:" + rootFile.getPath()
                    + "----desFile:" + file.getPath());
        } catch (FileNotFoundException e) {
            bSucceed = false;
            if (!isHasError) {
                if (null != mReporter) {
                    mReporter.onErr(e);
                }
                isHasError = true;
            }
            MyLogger.logE(TAG, "addFile:" + appFilePath + "fail");
            e.printStackTrace();
        } catch (IOException e) {
            bSucceed = false;
            if (!isHasError) {
                if (null != mReporter) {
                    mReporter.onErr(e);
                }
                isHasError = true;
            }
            MyLogger.logE(TAG, "addFile:" + appFilePath + "fail");
            e.printStackTrace();
        }
        return bSucceed;
    }

    /**
     * Asks the media scanner to index one path; the completion callback ignores its result.
     */
    public void scanFile(final String s) {
        MyLogger.logD(TAG, "scanFile path:" + s);
        MediaScannerConnection.scanFile(mContext, new String[] {
            s
        }, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
            }
        });
    }

    /**
     * Receives the backup service's callbacks. Only onEndBackup, onTimeout and onSetToken change
     * state; the rest only log.
     */
    class FullObserver extends IFullBackupRestoreObserver.Stub {
        public FullObserver() {
        }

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
            synchronized (mLock) {
                // Setting mIsFinish without mBackupFailed is what makes the waiting call report
                // success.
                mIsFinish = true;
                mLock.notifyAll();
                try {
                    // Closed here under the lock so the descriptor is released once the service
                    // has finished writing the tar.
                    if (mZipPFD != null) {
                        mZipPFD.close();
                        mZipPFD = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onStartRestore() throws RemoteException {
            MyLogger.logD(TAG, "onStartRestore--");
        }

        @Override
        public void onRestorePackage(String name) throws RemoteException {
            MyLogger.logD(TAG, "onRestorePackage--");
        }

        @Override
        public void onEndRestore() throws RemoteException {
            MyLogger.logD(TAG, "onEndRestore--");
        }

        @Override
        public void onTimeout() throws RemoteException {
            MyLogger.logD(TAG, "onTimeout--");
            // A timeout ends the wait as a failure.
            signalBackupFailed();

        }

        public void onSetToken(int token) throws RemoteException {
            MyLogger.logD(TAG, "Got token " + token + ".");
            MyLogger.logD(TAG, "Send ACK to BMS with observer " + mObserver + ".");
            // Confirms the pending operation for this token with true, passing null for both
            // passwords and this same observer for further callbacks.
            mBackupManager.acknowledgeFullBackupOrRestore(token, true, null, null, mObserver);
        }
    }
}
