/*
 * Runs a backup of the selected data modules on a background AsyncTask, writing all module output
 * into one timestamped zip under the chosen storage path. Callers get the shared engine from
 * getInstance, call setBackupModelList, setStorageType and setOnBackupDoneListner, then
 * startBackup, which builds the zip handler and one composer per module and launches BackupThread.
 * The worker drives each composer one entity at a time, honouring pause through mLock and cancel
 * through the composer flags, and on the cloud path appends a backup.xml of per-module counts.
 * Results reach OnBackupDoneListner, first from the worker thread, then from onPostExecute.
 */
package com.melrolia.backuptool.background;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.melrolia.backuptool.BackupXmlComposer;
import com.melrolia.backuptool.BackupXmlInfo;
import com.melrolia.backuptool.ProgressReporter;
import com.melrolia.backuptool.modules.AppBackupComposer;
import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.modules.MessageBackupComposer;
import com.melrolia.backuptool.modules.cloud.BookmarksBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.CalllogBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.ContactBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.FMRadioBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihCalendarBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihMemoBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihNoteBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihSmsBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihVoiceRecordBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.MmsBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.SettingBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.VizioHomeScreenBackupComposerCloud;
import com.melrolia.backuptool.utils.BackupRestorePreference;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;
import com.melrolia.backuptool.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class BackupGroundEngine {
    private static final String TAG = "BackupGroundEngine";

    /**
     * Composers run in insertion order, which setupComposerCloud takes from the module list;
     * cancel() walks the same list from the caller's thread.
     */
    private Vector<Composer> mComposerList;
    private Context mContext;
    private OnBackupDoneListner mBackupDoneListner;
    private static BackupGroundEngine sSelfInstance;
    private boolean mIsRunning = false;
    private boolean mIsPause = false;
    private boolean mIsCancel = false;
    private ProgressReporter mProgressReporter;
    /**
     * Works as a pair with mIsPause: the worker waits on this monitor while the flag is true, and
     * continueBackup clears the flag under the lock and notifies.
     */
    private Object mLock = new Object();
    /**
     * Stays -1 until setStorageType or startBackup assigns it; deleteFile reads it later to locate
     * the zip.
     */
    private int mStorageType = -1;
    /**
     * Chooses the worker's finishing path: zip plus backup.xml when true, a result taken from the
     * composers' onEnd when false. Only setStorageType assigns it.
     */
    private boolean mIsCloud = false;
    /**
     * Created for each run by setupComposerCloud and shared with every composer; the worker
     * finishes it and sets it back to null.
     */
    private BackupZip mZipFileHandler;
    /**
     * Recreated by each startBackup; collects header fields from generateFileName and per-module
     * counts for backup.xml.
     */
    private BackupXmlInfo mBackupXmlInfo;
    private String mBackupFolder;
    /**
     * Zip path from generateFileName, passed unchanged to onFinishBackup; null when no storage
     * path was found.
     */
    private String mNetworkFileFullPath;
    private boolean isBackupApp = false;

    private String mParentPath;
    /**
     * Module ids from setBackupModelList; startBackup iterates this list, so it must be set first.
     */
    ArrayList<Integer> mModuleList;

    public BackupGroundEngine(Context context, ProgressReporter progressReporter) {
        mContext = context;
        mProgressReporter = progressReporter;
        mComposerList = new Vector<Composer>();
    }

    /**
     * Lazily creates one shared engine. Later calls only swap the context and reporter, so the
     * module list, listener and flags carry over between callers. synchronized keeps two first
     * callers from building two instances.
     */
    public static synchronized BackupGroundEngine getInstance(Context context,
            ProgressReporter progressReporter) {
        if (sSelfInstance == null) {
            sSelfInstance = new BackupGroundEngine(context, progressReporter);
        } else {
            sSelfInstance.updateInfo(context, progressReporter);
        }
        return sSelfInstance;
    }

    /**
     * Clears the composers and the pause and cancel flags before storing the list, so each new
     * selection starts from a fresh run state.
     */
    public void setBackupModelList(ArrayList<Integer> moduleList) {
        reset();
        mModuleList = moduleList;
    }
    
    /**
     * mIsCloud is derived only here. startBackup also takes a type but does not recompute the
     * flag, so the flag reflects the type last given to this method.
     */
    public void setStorageType(int type){
    	mStorageType = type;
    	mIsCloud = Utils.isCloudType(mStorageType);
    }
    
    public enum BackupResultType {
        Success, Fail, Error, Cancel
    }

    /**
     * Order matters: mBackupXmlInfo must exist before setupComposerCloud, because generateFileName
     * writes header fields into it. When setup fails (no storage path, a zip creation error or an
     * unknown module id), this returns false and starts no thread.
     */
    public boolean startBackup(int type) {
        boolean rc = true;
        mBackupXmlInfo = new BackupXmlInfo();
        mStorageType = type;
        if (setupComposerCloud(mModuleList)) {
            mIsRunning = true;
            new BackupThread().execute();
        } else {
            rc = false;
        }

        return rc;
    }

    private class BackupThread extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs every composer in list order, finalizes the output for the storage kind and
         * reports. It returns false only on the cloud path when nothing was written or the run was
         * cancelled, and onPostExecute turns that into onBackgroundEnd(true).
         */
        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean rc = true;
            // Stays Fail unless a success branch sets it. The non-cloud path sets Success on the
            // first composer whose onEnd returns true and never resets it, so onEnd results of
            // false, true, false still give Success.
            BackupResultType result = BackupResultType.Fail;
            Log.i(TAG, "BackupThread begin...");
            for (Composer composer : mComposerList) {
                Log.i(TAG, "BackupThread->composer:" + composer.getModuleType() + " start...");
                // A composer that is already cancelled skips init and composing, but it still
                // reaches the sleep and onEnd below.
                if (!composer.isCancel()) {
                    composer.init();
                    composer.onStart();
                    Log.i(TAG, "BackupThread-> composer:" + composer.getModuleType()
                            + " init finish");
                    while (!composer.isAfterLast() && !composer.isCancel()) {
                        // Checked before each entity, so a pause takes effect between entities,
                        // never in the middle of one.
                        if (mIsPause) {
                            synchronized (mLock) {
                                try {
                                    Log.i(TAG, "BackupThread wait...");
                                    // The loop re-checks the flag after each wakeup; an interrupt
                                    // is only logged, and composing then continues.
                                    while (mIsPause) {
                                        mLock.wait();
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        composer.composeOneEntity();
                        Log.i(TAG, "BackupThread->composer:" + composer.getModuleType()
                                + " compose one entiry");
                    }
                }

                try {
                    // This pause comes once per composer, not once per entity.
                    Thread.sleep(Constants.TIME_SLEEP_WHEN_COMPOSE_ONE);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // On the cloud path, onEnd's return value is ignored and the composer's count is
                // recorded for backup.xml instead.
                if (mIsCloud) {
                    composer.onEnd();
                    generateModleXmlInfo(composer);
                } else {
                    if (composer.onEnd()) {
                        result = BackupResultType.Success;
                    }
                }

                Log.i(TAG, "BackupThread-> composer:" + composer.getModuleType() + " finish");
            }
            if (mIsCloud) {
                if (mZipFileHandler != null) {
                    try {
                    	    // backup.xml goes into the zip only for a run that was not cancelled
                    	    // and has a nonzero getTotalNum(). Otherwise the zip is deleted and
                    	    // false is returned; for example, modules that composed nothing give a
                    	    // total of 0, so no file is kept.
                    	    if (!mIsCancel && mBackupXmlInfo.getTotalNum() > 0) {
                            String content = new BackupXmlComposer().composeXml(mBackupXmlInfo);
                            mZipFileHandler.addFile("backup.xml", content);
                            result = BackupResultType.Success;
                        } else {
                            rc = false;
                            deleteFile();
                        }
                        Log.i(TAG, "mZipFileHandler finish");
                    } catch (IOException e) {
                        e.printStackTrace();
                        // onErr marks the run failed, so onUploadFile ends it without an upload.
                        mProgressReporter.onErr(e);
                        deleteFile();
                    } finally {
                        try {
                            // Runs for every outcome here, so the zip stream is closed and the
                            // handler dropped before any listener call.
                            mZipFileHandler.finish();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        mZipFileHandler = null;
                    }
                }
            } else {
                if (mIsCancel) {
                    result = BackupResultType.Cancel;
                    // On cancel without the APP module, delete the backup folder here
                    if (mModuleList != null && !mModuleList.contains(ModuleType.TYPE_APP)) {
                        deleteFolder(new File(mParentPath));
                    }
                }
            }
            Log.i(TAG, "BackupThread run finish, result:" + result);
            // Cleared before the listener runs, so isRunning() is already false while
            // onFinishBackup may still be held by a pause.
            mIsRunning = false;
            if (mBackupDoneListner != null) {
                // A pause still in force holds back the finish report until continueBackup or
                // cancel releases it.
                if (mIsPause) {
                    synchronized (mLock) {
                        try {
                            Log.i(TAG, "BackupThread wait before end...");
                            while (mIsPause) {
                                mLock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Checked again after the wait, because cancel can arrive while paused. A late
                // cancel still forces Cancel and removes the output: the zip on the cloud path,
                // otherwise the backup folder unless isBackupApp is set.
                if (mIsCancel) {
                    result = BackupResultType.Cancel;
                    if (mIsCloud) {
                        deleteFile();
                    } else {
                        if (!isBackupApp) {
                            deleteFolder(new File(mParentPath));
                        }
                    }
                }
                isBackupApp = false;
                if (mBackupDoneListner != null) {
                    if (!mIsCloud && mIsPause) {
                        synchronized (mLock) {
                            try {
                                Log.i("B&R", "backupEngineBackupThread wait before end...");
                                while (mIsPause) {
                                    mLock.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Called on the worker thread, before onPostExecute runs.
                    mBackupDoneListner.onFinishBackup(result, mNetworkFileFullPath);
                }
            }
            return rc;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On the main thread, true leads to onUploadFile and false to onBackgroundEnd(true).
            // Only the cloud path ever returns false, so non-cloud runs always end in
            // onUploadFile.
            if (result) {
                if (mBackupDoneListner != null) {
                	mBackupDoneListner.onUploadFile();
                }
            } else {
                if (mBackupDoneListner != null) {
                	mBackupDoneListner.onBackgroundEnd(true);
                }                
            }
        }
    }

    public final boolean isRunning() {
        return mIsRunning;
    }

    private void updateInfo(Context context, ProgressReporter progressReporter) {
        mContext = context;
        mProgressReporter = progressReporter;
    }

    /**
     * Only raises the flag; the worker stops at its next per-entity check or before reporting the
     * finish.
     */
    public final void pause() {
        mIsPause = true;
    }

    public final boolean isPaused() {
        return mIsPause;
    }

    /**
     * Does nothing when not paused; clearing the flag inside mLock before notify lets the waiting
     * worker's loop see false on wakeup.
     */
    public final void continueBackup() {
        if (mIsPause) {
            synchronized (mLock) {
                mIsPause = false;
                mLock.notify();
            }
        }
    }

    /**
     * Does nothing when there are no composers, for example before startBackup, and mIsCancel then
     * stays false. Otherwise each composer stops at its next loop check, and continueBackup
     * releases a paused worker so it can see the cancel.
     */
    public final void cancel() {
        if (mComposerList != null && mComposerList.size() > 0) {
            for (Composer composer : mComposerList) {
                composer.setCancel(true);
            }
            mIsCancel = true;
            continueBackup();// if pause
        }
    }

    public final void setOnBackupDoneListner(OnBackupDoneListner listner) {
        mBackupDoneListner = listner;
    }

    /**
     * onFinishBackup is called on the worker thread; onUploadFile and onBackgroundEnd are called
     * from onPostExecute on the main thread.
     */
    public interface OnBackupDoneListner {
    	void onFinishBackup(BackupResultType result, String networkFileFullPath);
    	void onUploadFile();
        void onBackgroundEnd(boolean hasError);
    }

    /**
     * Every composer gets the same reporter and zip handler, so all modules write into one
     * archive; null composers are dropped.
     */
    private void addComposerCloud(Composer composer) {
        if (composer != null) {
            composer.setReporter(mProgressReporter);
            composer.setZipHandler(mZipFileHandler);
            mComposerList.add(composer);
        }
    }

    /**
     * The storage type, cloud flag, listener and xml info keep their values.
     */
    private void reset() {
        if (mComposerList != null) {
            mComposerList.clear();
        }
        mIsPause = false;
        mIsCancel = false;
    }

    /**
     * Builds the zip at a new timestamped path and one composer per module id. A module id with no
     * case fails the whole setup, and the partly built zip is then closed and deleted. A zip
     * creation error fails setup the same way, though composers are still added.
     */
    private boolean setupComposerCloud(ArrayList<Integer> moduleList) {
        Log.i(TAG, "setupComposer begin...");
        boolean rc = true;
        // Stored even when null, so mNetworkFileFullPath never keeps a path from a previous run.
        String sdPath = generateFileName(mStorageType);
        mNetworkFileFullPath = sdPath;
        if (sdPath != null) {
            try {
                mZipFileHandler = new BackupZip(sdPath);
                Log.i(TAG, "zipFile:" + sdPath + " success");
            } catch (Exception e2) {
                Log.i(TAG, "generate zipFile:" + sdPath + " failed");
                rc = false;
            }

            for (int v : moduleList) {
                switch (v) {
                    case ModuleType.TYPE_CONTACT:
                        addComposerCloud(new ContactBackupComposerCloud(mContext));
                        break;
                    case ModuleType.TYPE_SMS:
                        addComposerCloud(new FihSmsBackupComposerCloud(mContext));
                        break;
                    case ModuleType.TYPE_MMS:
                        addComposerCloud(new MmsBackupComposerCloud(mContext));
                        break;
                    case ModuleType.TYPE_CALENDAR:
                        addComposerCloud(new FihCalendarBackupComposerCloud(mContext));
                        break;
                    case ModuleType.TYPE_CALLLOG:
                        addComposerCloud(new CalllogBackupComposerCloud(mContext));
                        break;
                    case ModuleType.TYPE_SETTING:
                        addComposerCloud(new SettingBackupComposerCloud(mContext));
                        break;
                    case ModuleType.TYPE_FMRADIO:
                        addComposerCloud(new FMRadioBackupComposerCloud(mContext));
                        break;
                    case ModuleType.TYPE_NOTE:
                        addComposerCloud(new FihNoteBackupComposerCloud(mContext));
                        break;
                    case ModuleType.TYPE_MEMO:
                        addComposerCloud(new FihMemoBackupComposerCloud(mContext));
                        break;
                    case ModuleType.TYPE_VOICERECORD:
                        addComposerCloud(new FihVoiceRecordBackupComposerCloud(mContext));
                        break;
                    case ModuleType.TYPE_APP:
                        addComposerCloud(new AppBackupComposer(mContext));
                        break;
                    case ModuleType.TYPE_MESSAGE:
                        addComposerCloud(new MessageBackupComposer(mContext));
                        break;
                    case ModuleType.TYPE_BOOKMARKS:
                        addComposerCloud(new BookmarksBackupComposerCloud(mContext));
                        break;
                    case ModuleType.TYPE_HOMESCREEN:
                        addComposerCloud(new VizioHomeScreenBackupComposerCloud(mContext));
                        break;
                    default:
                        rc = false;
                        break;
                }
            }
            if (!rc && mZipFileHandler != null) {
                try {
                    mZipFileHandler.finish();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mZipFileHandler = null;
                deleteFile();
            }
            Log.i(TAG, "setupComposer finish");
        } else {
            rc = false;
            MyLogger.logE(TAG, "setupComposer failed");
        }
        return rc;
    }

    /**
     * Maps the composer's module type to its count setter. The combined message composer fills
     * both the SMS and MMS counts from its per-type tallies: 5 SMS and 2 MMS set smsNum to 5 and
     * mmsNum to 2. Unknown types are ignored.
     */
    private void generateModleXmlInfo(Composer composer) {
        if (mBackupXmlInfo != null && composer != null) {
            int num = composer.getComposed();
            switch (composer.getModuleType()) {
                case ModuleType.TYPE_CONTACT:
                    mBackupXmlInfo.setContactNum(num);
                    break;
                case ModuleType.TYPE_SMS:
                    mBackupXmlInfo.setSmsNum(num);
                    break;
                case ModuleType.TYPE_MMS:
                    mBackupXmlInfo.setMmsNum(num);
                    break;
                case ModuleType.TYPE_MESSAGE:
                    mBackupXmlInfo.setSmsNum(((MessageBackupComposer) composer).getComposed(ModuleType.TYPE_SMS));
                    mBackupXmlInfo.setMmsNum(((MessageBackupComposer) composer).getComposed(ModuleType.TYPE_MMS));
                    break;
                case ModuleType.TYPE_CALLLOG:
                    mBackupXmlInfo.setCallLogNum(num);
                    break;
                case ModuleType.TYPE_CALENDAR:
                    mBackupXmlInfo.setCalendarNum(num);
                    break;
                case ModuleType.TYPE_SETTING:
                    mBackupXmlInfo.setSettingsNum(num);
                    break;
                case ModuleType.TYPE_APP:
                    mBackupXmlInfo.setAppNum(num);
                    break;
                case ModuleType.TYPE_MEMO:
                    mBackupXmlInfo.setMemoNum(num);
                    break;
                case ModuleType.TYPE_NOTE:
                    mBackupXmlInfo.setNoteNum(num);
                    break;
                case ModuleType.TYPE_VOICERECORD:
                    mBackupXmlInfo.setVoiceRecordNum(num);
                    break;
                case ModuleType.TYPE_FMRADIO:
                    mBackupXmlInfo.setmFmRadioNum(num);
                    break;
                case ModuleType.TYPE_BOOKMARKS:
                    mBackupXmlInfo.setBookMarksNum(num);
                    break;
                case ModuleType.TYPE_HOMESCREEN:
                    mBackupXmlInfo.setHomeScreenNum(num);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns <storage path>/yyyyMMddHHmmss.zip, or null when SDCardUtils finds no path. Its side
     * effects happen before setup can still fail: header fields go into mBackupXmlInfo, and the
     * current time is stored under the preference key Backup Time.
     */
    private String generateFileName(int storageType) {
        String parentFolder = SDCardUtils.getStoragePath(mContext, storageType);
        String retFileName = null;
        if (parentFolder != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            long curTime = System.currentTimeMillis();
            String fileName = dateFormat.format(new Date(curTime));
            StringBuilder sb = new StringBuilder(parentFolder);
            sb.append(File.separator).append(fileName).append(".")
                    .append("zip");
            mBackupXmlInfo.setBackupDate(fileName);
            mBackupXmlInfo.setSystem("Android " + Build.VERSION.RELEASE);
            mBackupXmlInfo.setDevicetype(Build.MODEL);
            mBackupXmlInfo.setBackupAPName("BACKUP TOOL UPDATE");
            BackupRestorePreference.setPreferenceContent(mContext,
                    "Backup Time", curTime);
            retFileName = sb.toString();
        }
        return retFileName;
    }

    /**
     * Rebuilds the zip path from the storage type in force at call time and the date string in
     * mBackupXmlInfo, not from mNetworkFileFullPath. It therefore needs the mBackupXmlInfo set by
     * startBackup. A missing file is skipped without error.
     */
    public void deleteFile() {
        Log.i(TAG, "deleteFile storage type: " + mStorageType);
        String SDPath = SDCardUtils.getStoragePath(mContext, mStorageType);
        if (SDPath != null) {
            StringBuilder sb = new StringBuilder(SDPath);
            sb.append(File.separator).append(mBackupXmlInfo.getBackupDateString()).append(".")
                    .append("zip");
            File file = new File(sb.toString());
            if (file != null && file.exists()) {
                file.delete();
                Log.i(TAG, "deleteFile " + sb.toString());
            }
        }
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete fails on a
     * non-empty directory. A null or missing argument does nothing.
     */
    private void deleteFolder(File dir) {
        if (dir != null && dir.exists()) {
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFolder(files[i]);
                }
            }
            dir.delete();
        }
    }
}
