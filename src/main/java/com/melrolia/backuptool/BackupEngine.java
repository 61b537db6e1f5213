/*
 * Runs a backup by turning a list of module type numbers into Composer objects and draining them
 * one at a time on a background BackupThread. Local runs give each composer a timestamped folder
 * under a storage path. Cloud or encrypted runs give the composers one shared BackupZip named by
 * timestamp, then close it with a backup.xml summary built from the per-module counts in
 * mBackupXmlInfo. Callers set storage type, encryption, arguments and module list before calling
 * startBackup or startBackupApp. pause, continueBackup and cancel reach the running thread through
 * mIsPause, mIsCancel and mLock, and the outcome goes to the OnBackupDoneListner when the thread
 * ends.
 */
package com.melrolia.backuptool;

import android.content.Context;
import android.os.Build;

import com.melrolia.backuptool.modules.AppBackupComposer;
import com.melrolia.backuptool.modules.BookmarksBackupComposer;
import com.melrolia.backuptool.modules.CalllogBackupComposer;
import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.modules.ContactBackupComposer;
import com.melrolia.backuptool.modules.FMRadioBackupComposer;
import com.melrolia.backuptool.modules.FihAppBackupComposer;
import com.melrolia.backuptool.modules.FihCalendarBackupComposer;
import com.melrolia.backuptool.modules.FihEmailBackupComposer;
import com.melrolia.backuptool.modules.FihMemoBackupComposer;
import com.melrolia.backuptool.modules.FihNoteBackupComposer;
import com.melrolia.backuptool.modules.FihSmsBackupComposer;
import com.melrolia.backuptool.modules.FihVoiceRecordBackupComposer;
import com.melrolia.backuptool.modules.MessageBackupComposer;
import com.melrolia.backuptool.modules.MmsBackupComposer;
import com.melrolia.backuptool.modules.MultimediaBackupComposer;
import com.melrolia.backuptool.modules.SettingBackupComposer;
import com.melrolia.backuptool.modules.VizioHomeScreenBackupComposer;
import com.melrolia.backuptool.modules.cloud.BookmarksBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.CalllogBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.ContactBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.FMRadioBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihCalendarBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihEmailBackupComposerCloud;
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
import java.util.Iterator;
import java.util.Vector;

public class BackupEngine {
    /**
     * Shared instance handed out by getInstance; the constructor is still public, so other
     * instances can exist beside it.
     */
    private static BackupEngine sSelfInstance;
    private Context mContext;
    private ProgressReporter mProgressReporter;
    private BackupZip mZipFileHandler;
    /**
     * Composers in the order BackupThread runs them; setup methods append to it and reset clears
     * it.
     */
    private Vector<Composer> mComposerList;
    private OnBackupDoneListner mBackupDoneListner;
    /**
     * Module type numbers chosen by the caller; each one maps to one composer in setupComposer or
     * setupComposerCloud.
     */
    ArrayList<Integer> mModuleList;
    /**
     * For a local run, the timestamp folder name appended to each composer's base path; for an app
     * run, the full target path.
     */
    private String mBackupFolder;
    /**
     * Folder deleted when a local or app-free run is cancelled; addComposer overwrites it for each
     * composer, so it ends up holding the path of the last one added.
     */
    private String mParentPath;
    /**
     * Set only by startBackupApp and cleared at the end of every run, so it marks just the run in
     * progress.
     */
    private boolean isBackupApp = false;
    private boolean mIsRunning = false;
    private boolean mIsPause = false;
    private boolean mIsCancel = false;
    /**
     * Monitor that BackupThread waits on while mIsPause is true; continueBackup clears the flag
     * and notifies under this lock.
     */
    private Object mLock = new Object();
    /**
     * Stays -1 until setStorageType, startBackup or startBackupApp assigns a real type.
     */
    private int mStorageType = -1;
    /**
     * Chooses zip output over folder output; it is derived from the storage type only in
     * setStorageType and startBackupApp.
     */
    private boolean mIsCloud = false;
    /**
     * Header fields and per-module counts that are written as backup.xml into the zip at the end
     * of a cloud or encrypted run.
     */
    private BackupXmlInfo mBackupXmlInfo;
    /**
     * Zip path from generateFileName, passed to the done listener; only setupComposerCloud sets
     * it, so local runs pass whatever an earlier run left, or null.
     */
    private String mNetworkFileFullPath;
    private final static String CLASS_TAG = "BackupRestore/BackupEngine";
    private boolean mEncryption = false;
    private String mPassword;
    /**
     * Extra arguments given only to MultimediaBackupComposer, so setModuleArgs must come before
     * startBackup.
     */
    private ArrayList<String> mMediaArgs;

    public BackupEngine(Context context, ProgressReporter reporter) {
        mContext = context;
        mProgressReporter = reporter;
        mComposerList = new Vector<Composer>();
    }
    
    /**
     * Synchronized so that two first calls cannot both create an instance. Later calls keep the
     * existing state and swap only the context and reporter, and composers already added keep the
     * reporter they were given.
     */
    public static synchronized BackupEngine getInstance(Context context,
            ProgressReporter reporter) {
        if (sSelfInstance == null) {
            sSelfInstance = new BackupEngine(context, reporter);
        } else {
            sSelfInstance.updateInfo(context, reporter);
        }
        return sSelfInstance;
    }

    public enum BackupResultType {
        Success, Fail, Error, Cancel
    }

    /**
     * Runs every queued composer to the end, then settles the result, closes or deletes the output
     * and notifies the listener. It reads the engine's fields directly, so setup must finish
     * before start().
     */
    private class BackupThread extends Thread {
        public void run() {
            // Stays Fail unless a composer's onEnd or the zip finish step proves success.
            BackupResultType result = BackupResultType.Fail;
            Composer unit;
            MyLogger.logD(CLASS_TAG, "BackupThread begin...");
            // The iterator is taken once, so composers added after the thread starts are not run.
            Iterator<Composer> iter = mComposerList.iterator();
            while (iter.hasNext()) {
                unit = iter.next();
                MyLogger.logD(CLASS_TAG, "BackupThread->composer:" + unit.getModuleType() + " start...");
                // A composer cancelled before its turn is neither initialised nor ended, but it
                // still passes through the sleep and onEnd below.
                if (!unit.isCancel()) {
                    unit.init();
                    unit.onStart();
                    MyLogger.logD(CLASS_TAG, "BackupThread-> composer:" + unit.getModuleType() + " init finish");
                    // Each pass writes one entity, and isAfterLast and isCancel are checked
                    // between entities, so a pause or cancel takes effect at the next entity
                    // boundary.
                    while (unit.isAfterLast() == false && unit.isCancel() == false) {
                        if (mIsPause == true) {
                            synchronized (mLock) {
                                try {
                                    MyLogger.logD(CLASS_TAG, "BackupThread wait...");
                                    // The loop guards against waking while still paused; cancel
                                    // clears the pause through continueBackup, so a cancelled,
                                    // paused run wakes here too.
                                    while (mIsPause) {
                                        mLock.wait();
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        unit.composeOneEntity();
                        MyLogger.logD(CLASS_TAG, "BackupThread->composer:" + unit.getModuleType() + " compose one entiry");
                    }
                }
                try {
                    sleep(Constants.TIME_SLEEP_WHEN_COMPOSE_ONE);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Cloud and encrypted runs ignore the return of onEnd and only record each
                // composer's count; success is decided once for the whole zip below. An app run
                // writes no such zip, so it is decided as a local run.
                if((mIsCloud && !isBackupApp) || mEncryption) {
                	 unit.onEnd();
                	 generateModleXmlInfo(unit);
                } else {
                    // In a local run, any one composer whose onEnd returns true makes the whole
                    // run Success. For example, if the first onEnd returns false and the second
                    // returns true, the result is Success, and a later false does not undo it.
                    if (unit.onEnd() == true) {
                        result = BackupResultType.Success;
                    }
                }
                
                MyLogger.logD(CLASS_TAG, "BackupThread-> composer:" + unit.getModuleType() + " finish");
            }
            // Local runs only need cleanup on cancel. Cloud and encrypted runs must finish the zip
            // whatever happened.
            if (!mIsCloud&&!mEncryption) {
                if (mIsCancel) {
                    result = BackupResultType.Cancel;
                    // The folder survives if the module list includes TYPE_APP.
                    if(!isBackupApp && mModuleList!=null&& !mModuleList.contains(ModuleType.TYPE_APP)) {
                        deleteFolder(new File(mParentPath));
                    }
                    
                }
            } else {
            	    if(mZipFileHandler!=null) {
            	        try {
                            
                            // A cancelled run, or one whose counts total zero or less, keeps no
                            // zip. Otherwise backup.xml is added last, after every composer has
                            // written its entries.
                            if (mIsCancel || mBackupXmlInfo.getTotalNum() <= 0) {
                                deleteFile();
                                
                            } else {
                                String xmlFileContent = new BackupXmlComposer()
                                        .composeXml(mBackupXmlInfo);
                                mZipFileHandler.addFile("backup.xml", xmlFileContent);
                                result = BackupResultType.Success;
                            }
                            MyLogger.logD(CLASS_TAG, "mZipFileHandler finish");
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            // A failure while writing backup.xml removes the partial zip; the
                            // finally block still finishes the handler and drops it so the next
                            // run creates a fresh one.
                            deleteFile();
                        } finally {
                            try {
                                mZipFileHandler.finish();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            mZipFileHandler = null;
                        }
            	    }
            }

            MyLogger.logD(CLASS_TAG, "BackupThread run finish, result:" + result);
            // Cleared before the listener runs, so isRunning already returns false while the
            // thread may still be waiting on a pause below.
            mIsRunning = false;
            if (mBackupDoneListner != null) {
                // A pause set after the composers finished holds back the completion report until
                // continueBackup is called.
                if(mIsPause) {
                    synchronized (mLock) {
                        try {
                            MyLogger.logD(CLASS_TAG, "BackupThread wait before end...");
                            while (mIsPause) {
                                mLock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // This second cancel check covers cloud runs and cancels that arrived during the
                // final steps. Repeating the folder delete does no harm, because deleteFolder
                // skips paths that no longer exist.
                if(mIsCancel) {
                	 result = BackupResultType.Cancel;
                	 if (mIsCloud) {
                     	deleteFile();
                     } else if(!isBackupApp){
                     	try {
                     		deleteFolder(new File(mParentPath));
						} catch (Exception e) {
						}
                     }
                }
                // Cleared here so that a later startBackup counts as a non-app run.
                isBackupApp = false;
                if (mBackupDoneListner != null) {
                	if (!mIsCloud) {
    					if (mIsPause) {
    						synchronized (mLock) {
    							try {
    								MyLogger.logD("B&R",
    										"backupEngineBackupThread wait before end...");
    								while (mIsPause) {
    									mLock.wait();
    								}
    							} catch (InterruptedException e) {
    								e.printStackTrace();
    							}
    						}
    					}
    				}
                    // The result is one of Success, Fail or Cancel from the steps above.
                    mBackupDoneListner.onFinishBackup(result, mNetworkFileFullPath);
                }
            }
        }
    }

    /**
     * Clears the composer list and the pause and cancel flags before taking the new list, so call
     * it before startBackup; startBackup itself does not reset.
     */
    public void setBackupModelList(ArrayList<Integer> moduleList) {
        reset();
        mModuleList = moduleList;
    }

    public void setModuleArgs(ArrayList<String> args) {
        mMediaArgs = args;
    }

    /**
     * This is the only place besides startBackupApp that derives mIsCloud, so it decides whether
     * startBackup writes a folder or a zip.
     */
    public void setStorageType(int storageType) {
        mStorageType = storageType;
        mIsCloud = Utils.isCloudType(mStorageType);
    }
    
    public void setEncryption(boolean isEncryption) {
        mEncryption = isEncryption;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * Chooses between folder and zip setup with mIsCloud and mEncryption as they stand; the
     * storageType argument is stored but mIsCloud is not recomputed from it. The thread starts
     * only if setup returns true, and setup returns false if any module type is unknown.
     */
    public boolean startBackup(int storageType) {
        boolean result = true;
        mBackupXmlInfo = new BackupXmlInfo();
        mStorageType = storageType;
        if(!mIsCloud&&!mEncryption) {
	        // The 14-digit yyyyMMddHHmmss stamp becomes the folder name. It must be set before
	        // setupComposer, because addComposer builds each composer's path from mBackupFolder.
	        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	        long curTime = System.currentTimeMillis();
	        BackupRestorePreference.setPreferenceContent(mContext, "Backup Time",
	                curTime);
	        mBackupFolder = formatter.format(new Date(curTime));
	        result = setupComposer(mModuleList);
	        if (result) {
	            mIsRunning = true;
	            new BackupThread().start();
	        }
        } else {
        	 result = setupComposerCloud(mModuleList);
 	        if (result) {
 	            mIsRunning = true;
 	            new BackupThread().start();
 	        }
        }
        return result;
    }
    
    /**
     * Backs up the given apps to a fixed App folder instead of a timestamped one, with a single
     * composer. Unlike startBackup it resets state itself.
     */
    public boolean startBackupApp(int storageType, ArrayList<String> appList) {
        reset();
        boolean result = true;
        isBackupApp = true;
        mBackupXmlInfo = new BackupXmlInfo();
        mStorageType = storageType;
        mIsCloud = Utils.isCloudType(mStorageType);
        long curTime = System.currentTimeMillis();
        BackupRestorePreference.setPreferenceContent(mContext, "Backup Time",
                curTime);
        mBackupFolder = "App";
        String basePath = SDCardUtils.getStoragePath(mContext, mStorageType);
        if (!mIsCloud && basePath != null) {
        	// For local storage the last path segment is dropped, so the App folder sits beside
        	// the normal backup folder. For example, <root>/Backup becomes <root>, and the target
        	// becomes <root>/App.
        	basePath = basePath.substring(0, basePath.lastIndexOf("/"));
        }
        StringBuilder strBult = new StringBuilder();
        if (basePath != null) {
            strBult.append(basePath).append(File.separator).append(mBackupFolder);
            mParentPath = strBult.toString();
        }
        // With no storage path the builder is empty, so the composer gets an empty folder path and
        // mParentPath keeps its previous value.
        mBackupFolder = strBult.toString();
        result = setupComposerApp(storageType, appList);
        if (result) {
            mIsRunning = true;
            new BackupThread().start();
        }
        return result;
    }

    public final boolean isRunning() {
        return mIsRunning;
    }

    private void updateInfo(Context context, ProgressReporter reporter) {
        mContext = context;
        mProgressReporter = reporter;
    }

    public final void pause() {
        mIsPause = true;
    }

    public final boolean isPaused() {
        return mIsPause;
    }

    /**
     * Does nothing unless paused. Clearing the flag inside the lock before notify means the
     * waiting thread sees false when it rechecks its loop.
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
     * Has no effect when no composers are queued. Otherwise it flags every composer so each stops
     * at its next entity, then wakes a paused thread so it can reach the cleanup.
     */
    public final void cancel() {
        if (mComposerList != null && mComposerList.size() > 0) {
            for (Composer composer : mComposerList) {
                composer.setCancel(true);
            }
            mIsCancel = true;
            continueBackup();
        }
    }

    public interface OnBackupDoneListner {
        public void onFinishBackup(BackupResultType result, String filePath);
    }

    public final void setOnBackupDoneListner(OnBackupDoneListner listner) {
        mBackupDoneListner = listner;
    }

    /**
     * Gives a local composer its output folder: the multimedia base path for multimedia, otherwise
     * the storage path for mStorageType, each joined with mBackupFolder. A null base leaves the
     * folder path empty.
     */
    private void addComposer(Composer composer) {
        if (composer != null) {
            if(composer instanceof MultimediaBackupComposer) {
                composer.setReporter(mProgressReporter);
                String basePath = SDCardUtils.getMultimediaPath(mContext);
                StringBuilder strBult = new StringBuilder();
                if (basePath != null) {
                    strBult.append(basePath).append(File.separator).append(mBackupFolder);
                }
                composer.setParentFolderPath(strBult.toString());
                mParentPath = strBult.toString();
                mComposerList.add(composer);
            } else {
                composer.setReporter(mProgressReporter);
                String basePath = SDCardUtils.getStoragePath(mContext, mStorageType);
                StringBuilder strBult = new StringBuilder();
                if (basePath != null) {
                    strBult.append(basePath).append(File.separator).append(mBackupFolder);
                }
                composer.setParentFolderPath(strBult.toString());
                mParentPath = strBult.toString();
                mComposerList.add(composer);
            }
        }
    }

    /**
     * Cloud composers share mZipFileHandler, so setupComposerCloud must create it before adding
     * any composer; if creating it failed they receive whatever the field holds.
     */
    private void addComposerCloud(Composer composer) {
        if (composer != null) {
            composer.setReporter(mProgressReporter);
            composer.setZipHandler(mZipFileHandler);
            mComposerList.add(composer);
        }
    }
    
    /**
     * mBackupFolder already holds the full App path here, so it is used as the folder path without
     * a base path in front.
     */
    private void addComposerApp(Composer composer) {
        if (composer != null) {
            composer.setReporter(mProgressReporter);
            composer.setParentFolderPath(mBackupFolder);
            composer.setIsCloud(mIsCloud);
            mComposerList.add(composer);
        }
    }


    private void reset() {
        if (mComposerList != null) {
            mComposerList.clear();
        }
        mIsPause = false;
        mIsCancel = false;
    }

    /**
     * Creates the zip first, then one composer per module. A zip creation failure or an unknown
     * module makes the method return false, but the loop still adds the remaining composers. A
     * null file name, which means no storage path, adds nothing and fails.
     */
    private boolean setupComposerCloud(ArrayList<Integer> moduleList) {
        boolean result = true;
        Integer module = null;
        MyLogger.logD(CLASS_TAG, "setupComposer begin...");
        // Besides naming the zip, this call fills the date, system and device header of
        // mBackupXmlInfo, so mBackupXmlInfo must exist first, as startBackup ensures.
        String zipFile = generateFileName(mStorageType);
        mNetworkFileFullPath = zipFile;
        if (zipFile != null) {
            try {
            	if (mEncryption) {
					mZipFileHandler = new BackupZip(zipFile, mEncryption, mPassword);
				} else {
					mZipFileHandler = new BackupZip(zipFile);
				}
                MyLogger.logD(CLASS_TAG, "zipFile:" + zipFile + " success");
            } catch (Exception e) {
                MyLogger.logD(CLASS_TAG, "generate zipFile:" + zipFile + " failed");
                result = false;
            }
            Iterator<Integer> iter = moduleList.iterator();
            while (iter.hasNext()) {
                module = iter.next();
                // module types are bit flags
                switch (module) {
                    case ModuleType.TYPE_CONTACT:
                        addComposerCloud(new ContactBackupComposerCloud(mContext));
                        break;
                    case ModuleType.TYPE_SMS:
                    	addComposerCloud(new FihSmsBackupComposerCloud(mContext));
                        break;
                    case ModuleType.TYPE_MESSAGE:
                        // MessageBackupComposer is a local-module class reused here for cloud; its
                        // counts are split into SMS and MMS in generateModleXmlInfo.
                        addComposerCloud(new MessageBackupComposer(mContext));
                        break;
                    case ModuleType.TYPE_CALENDAR:
                    	addComposerCloud(new FihCalendarBackupComposerCloud(mContext));
                        break;
                    case ModuleType.TYPE_MMS:
                        addComposerCloud(new MmsBackupComposerCloud(mContext));
                        break;
                    case ModuleType.TYPE_APP:
                        addComposerCloud(new AppBackupComposer(mContext));
                        break;
                    case ModuleType.TYPE_MEMO:
                    	addComposerCloud(new FihMemoBackupComposerCloud(mContext));
                        break;
                    case ModuleType.TYPE_EMAIL:
                    	addComposerCloud(new FihEmailBackupComposerCloud(mContext));
                        break;
                    case ModuleType.TYPE_CALLLOG:
                        addComposerCloud(new CalllogBackupComposerCloud(mContext));
                        break;
                    case ModuleType.TYPE_NOTE:
                    	addComposerCloud(new FihNoteBackupComposerCloud(mContext));
                        break;
                    case ModuleType.TYPE_SETTING:
                    	addComposerCloud(new SettingBackupComposerCloud(mContext));
                        break;
					case ModuleType.TYPE_VOICERECORD:
						addComposerCloud(new FihVoiceRecordBackupComposerCloud(mContext));
						break;
					case ModuleType.TYPE_FMRADIO:
                        addComposerCloud(new FMRadioBackupComposerCloud(mContext));
                        break;
					case ModuleType.TYPE_HOMESCREEN:
                        addComposerCloud(new VizioHomeScreenBackupComposerCloud(mContext));
                        break;
					case ModuleType.TYPE_BOOKMARKS:
                        addComposerCloud(new BookmarksBackupComposerCloud(mContext));
                        break;
                    default:
                        result = false;
                        break;
                }
            }
            MyLogger.logD(CLASS_TAG, "setupComposer finish");
        } else {
            MyLogger.logE(CLASS_TAG, "setupComposer failed");
            result = false;
        }
        return result;
    }
    
    /**
     * Always returns true, so startBackupApp always starts its thread.
     */
    private boolean setupComposerApp(int storageType, ArrayList<String> appList) {
        boolean result = true;
        MyLogger.logD(CLASS_TAG, "setupComposer begin...");
        addComposerApp(new FihAppBackupComposer(mContext, appList));
        return result;
    }

    /**
     * Builds local composers in module-list order, which is also the order they run in. An unknown
     * type makes the method return false, and the types before and after it are still added.
     */
    private boolean setupComposer(ArrayList<Integer> moduleList) {
        boolean result = true;
        Integer module = null;
        MyLogger.logD(CLASS_TAG, "setupComposer begin...");
        Iterator<Integer> iter = moduleList.iterator();
        while (iter.hasNext()) {
            module = iter.next();
            // module types are bit flags
            switch (module) {
                case ModuleType.TYPE_CONTACT:
                	addComposer(new ContactBackupComposer(mContext));
                    break;
                case ModuleType.TYPE_SMS:
                	addComposer(new FihSmsBackupComposer(mContext));
                    break;
                case ModuleType.TYPE_MESSAGE:
                    addComposer(new MessageBackupComposer(mContext));
                    break;
                case ModuleType.TYPE_MMS:
                    addComposer(new MmsBackupComposer(mContext));
                    break;
                case ModuleType.TYPE_CALENDAR:
                    addComposer(new FihCalendarBackupComposer(mContext));
                    break;
                case ModuleType.TYPE_APP:
                    addComposer(new AppBackupComposer(mContext));
                    break;
                case ModuleType.TYPE_EMAIL:
                    addComposer(new FihEmailBackupComposer(mContext));
                    break;
                case ModuleType.TYPE_MULTIMEDIA:
                	// mMediaArgs is read at this point, so setModuleArgs has to run before
                	// startBackup.
                	addComposer(new MultimediaBackupComposer(mContext, mMediaArgs));
                    break;
                case ModuleType.TYPE_MEMO:
                	addComposer(new FihMemoBackupComposer(mContext));
                    break;
                case ModuleType.TYPE_CALLLOG:
                    addComposer(new CalllogBackupComposer(mContext));
                    break;
                case ModuleType.TYPE_NOTE:
                	addComposer(new FihNoteBackupComposer(mContext));
                    break;
                case ModuleType.TYPE_SETTING:
                    addComposer(new SettingBackupComposer(mContext));
                    break;
                case ModuleType.TYPE_VOICERECORD:
					addComposer(new FihVoiceRecordBackupComposer(mContext));
					break;
				case ModuleType.TYPE_FMRADIO:
                    addComposer(new FMRadioBackupComposer(mContext));
                    break;
				case ModuleType.TYPE_HOMESCREEN:
                    addComposer(new VizioHomeScreenBackupComposer(mContext));
                    break;
				case ModuleType.TYPE_BOOKMARKS:
                    addComposer(new BookmarksBackupComposer(mContext));
                    break;
                default:
                    result = false;
                    break;
            }
        }
        MyLogger.logD(CLASS_TAG, "setupComposer finish");
        return result;
    }

    /**
     * Copies a finished composer's count into the matching field of mBackupXmlInfo; it runs only
     * for cloud and encrypted runs. TYPE_MULTIMEDIA has no case, so it adds no count.
     */
    private void generateModleXmlInfo(Composer composer) {
        if (mBackupXmlInfo != null && composer != null) {
            int num = composer.getComposed();
            switch (composer.getModuleType()) {
                case ModuleType.TYPE_SMS:
                    mBackupXmlInfo.setSmsNum(num);
                    break;
                case ModuleType.TYPE_MMS:
                    mBackupXmlInfo.setMmsNum(num);
                    break;
                case ModuleType.TYPE_CONTACT:
                    mBackupXmlInfo.setContactNum(num);
                    break;
                case ModuleType.TYPE_CALENDAR:
                    mBackupXmlInfo.setCalendarNum(num);
                    break;
                case ModuleType.TYPE_APP:
                    mBackupXmlInfo.setAppNum(num);
                    break;
                case ModuleType.TYPE_EMAIL:
                    mBackupXmlInfo.setEmailNum(num);
                    break;
                case ModuleType.TYPE_CALLLOG:
                    mBackupXmlInfo.setCallLogNum(num);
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
				case ModuleType.TYPE_SETTING:
                    mBackupXmlInfo.setSettingsNum(num);
                    break;
				case ModuleType.TYPE_FMRADIO:
					mBackupXmlInfo.setmFmRadioNum(num);
                    break;
				case ModuleType.TYPE_HOMESCREEN:
					mBackupXmlInfo.setHomeScreenNum(num);
                    break;
				case ModuleType.TYPE_BOOKMARKS:
					mBackupXmlInfo.setBookMarksNum(num);
                    break;
                case ModuleType.TYPE_MESSAGE:
                    // One message composer covers both kinds, so it reports SMS and MMS separately
                    // and fills both counts.
                    mBackupXmlInfo.setSmsNum(((MessageBackupComposer) composer).getComposed(ModuleType.TYPE_SMS));
                    mBackupXmlInfo.setMmsNum(((MessageBackupComposer) composer).getComposed(ModuleType.TYPE_MMS));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns <base>/<14-digit stamp>.zip, or null when no storage path exists. As side effects it
     * stamps the xml header and stores the backup time preference.
     */
    private String generateFileName(int storageType) {
        String basePath = SDCardUtils.getStoragePath(mContext, storageType);
        String strFilename = null;
        if (basePath != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            long curTime = System.currentTimeMillis();
            String curDate = formatter.format(new Date(curTime));
            StringBuilder strBult = new StringBuilder(basePath);
            strBult.append(File.separator).append(curDate).append(".").append("zip");
            strFilename = strBult.toString();

            mBackupXmlInfo.setBackupDate(curDate);
            mBackupXmlInfo.setSystem("Android " + android.os.Build.VERSION.RELEASE);
            mBackupXmlInfo.setDevicetype(Build.MODEL);
            mBackupXmlInfo.setBackupAPName("BACKUP TOOL UPDATE");

            BackupRestorePreference.setPreferenceContent(mContext, "Backup Time",
                    curTime);
        }
        return strFilename;
    }

    /**
     * Rebuilds the zip path from the storage path and the date kept in mBackupXmlInfo, in the same
     * form generateFileName produced, and deletes it if present. It needs mBackupXmlInfo to be
     * set.
     */
    public void deleteFile() {
        // delete the created file
        MyLogger.logD(CLASS_TAG, "deleteFile storage type: " + mStorageType);
        String basePath = SDCardUtils.getStoragePath(mContext, mStorageType);
        if (basePath != null) {
            StringBuilder strBult = new StringBuilder(basePath);
            strBult.append(File.separator).append(mBackupXmlInfo.getBackupDateString()).append(".")
                    .append("zip");
            File file = new File(strBult.toString());
            if (file != null && file.exists()) {
                file.delete();
                MyLogger.logD(CLASS_TAG, "deleteFile " + strBult.toString());
            }
        }
    }
    
    /**
     * Deletes depth-first, children before their parent, since File.delete removes a directory
     * only once it is empty. A path that does not exist is skipped.
     */
    private void deleteFolder(File file) {
    	if (file != null && file.exists()) {  
            if (file.isDirectory()) {  
                File[] ff = file.listFiles();  
                for (int i = 0; i < ff.length; i++) {  
                    File f = ff[i];  
                    deleteFolder(f);  
                }  
            }  
            file.delete();  
        }  
    }
}
