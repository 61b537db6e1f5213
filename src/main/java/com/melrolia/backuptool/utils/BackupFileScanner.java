package com.melrolia.backuptool.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melrolia.backuptool.StorageItemData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the personal-data backups (folders and zips under backup/Data) of one storage, or of
 * internal storage and the SD card together, on a thread of its own, and sends them with their
 * counts to the handler as message 1282.
 */
public class BackupFileScanner {
    private static final String CLASS_TAG = "BackupRestore/BackupFileScanner";
    private Context mContext;
    private Handler mHandler;
    private int mStorageType;
    private boolean mBothStorages;
    ScanThread mScanThread;
    private Object object = new Object();

    /**
     * Scans internal storage and the SD card.
     */
    public BackupFileScanner(Context context, Handler handler) {
        this(context, handler, SDCardUtils.TYPE_INTERNAL);
        mBothStorages = true;
    }

    public BackupFileScanner(Context context, Handler handler, int storageType) {
        mContext = context;
        mHandler = handler;
        mStorageType = storageType;
    }

    public void setHandler(Handler h) {
        synchronized (object) {
            mHandler = h;
        }
    }

    public void startScan() {
        synchronized (object) {
            mScanThread = new ScanThread();
            mScanThread.start();
        }
    }

    public void quitScan() {
        synchronized (object) {
            if (mScanThread != null) {
                mScanThread.cancel();
                mScanThread = null;
                MyLogger.logV(CLASS_TAG, "quitScan");
            }
        }
    }

    private class ScanThread extends Thread {
        volatile boolean mIsCanceled = false;
        public void cancel() {
            mIsCanceled = true;
        }

        /**
         * A zip whose backup.xml gives no date is no backup of this tool and is deleted; an
         * encrypted one keeps its backup.xml readable, so it stays. A folder is dated by its name.
         */
        private List<BackupFilePreview> generateBackupFileItems(File[] fileList, int storageType,
                String storagePath) {
            List<BackupFilePreview> backupFileList = new ArrayList<BackupFilePreview>();
            if (fileList == null) {
                return backupFileList;
            }
            for (File backupFile : fileList) {
                if (mIsCanceled) {
                    break;
                }
                BackupFilePreview preview = new BackupFilePreview(backupFile, true);
                if (preview.getBackupTime() != null) {
                    StorageItemData storageData = new StorageItemData();
                    storageData.setType(storageType);
                    storageData.setPath(storagePath);
                    preview.setStorageData(storageData);
                    preview.setDataType(Constants.DataType.DATA_PERSONAL);
                    backupFileList.add(preview);
                } else {
                    MyLogger.logE(CLASS_TAG, "no backup date, delete " + backupFile);
                    backupFile.delete();
                }
            }
            return backupFileList;
        }

        /**
         * Newest first. Folders and zips are both named by their yyyyMMddHHmmss time.
         */
        private void sort(List<BackupFilePreview> backupItemList) {
            Collections.sort(backupItemList, new Comparator<BackupFilePreview>() {
                @Override
                public int compare(BackupFilePreview object1, BackupFilePreview object2) {
                    return object2.getFileName().compareTo(object1.getFileName());
                }
            });
        }

        private File[] scanBackupFiles(String path) {
            if (path == null || mIsCanceled) {
                return null;
            }
            File[] backupFiles = new File(path).listFiles();
            if (backupFiles == null) {
                return null;
            }
            List<File> validFileList = new ArrayList<File>();
            for (File backupFile : backupFiles) {
                if (backupFile.isDirectory() ? !FileUtils.isEmptyFolder(backupFile)
                        : backupFile.getName().endsWith(Constants.ZIP_FILE_EXT)) {
                    validFileList.add(backupFile);
                }
            }
            return validFileList.toArray(new File[0]);
        }

        /**
         * The apks of the application backups, in the App folder beside backup/Data.
         */
        private int countApps(String path) {
            if (path == null) {
                return 0;
            }
            File[] apps = new File(new File(path).getParentFile(),
                    Constants.ModulePath.FOLDER_APP).listFiles();
            int count = 0;
            if (apps != null) {
                for (File app : apps) {
                    if (app.getName().endsWith(Constants.ModulePath.FILE_EXT_APP)) {
                        count++;
                    }
                }
            }
            return count;
        }

        @Override
        public void run() {
            int[] storageTypes = mBothStorages
                    ? new int[] { SDCardUtils.TYPE_INTERNAL, SDCardUtils.TYPE_SDCARD }
                    : new int[] { mStorageType };
            List<BackupFilePreview> items = new ArrayList<BackupFilePreview>();
            int internalCount = 0;
            int sdCardCount = 0;
            int appCount = 0;
            for (int storageType : storageTypes) {
                String path = SDCardUtils.getStoragePath(mContext, storageType);
                List<BackupFilePreview> found = generateBackupFileItems(scanBackupFiles(path),
                        storageType, path);
                if (storageType == SDCardUtils.TYPE_INTERNAL) {
                    internalCount = found.size();
                } else if (storageType == SDCardUtils.TYPE_SDCARD) {
                    sdCardCount = found.size();
                }
                appCount += countApps(path);
                items.addAll(found);
            }
            sort(items);
            Map<String, Object> result = new HashMap<String, Object>();
            result.put(Constants.ALL_BACKUP_LIST, items);
            result.put(Constants.INTERNAL_DATACOUNT, internalCount);
            result.put(Constants.SDCARD_DATACOUNT, sdCardCount);
            result.put(Constants.PERSONAL_DATACOUNT, items.size());
            result.put(Constants.APPLICATION_DATACOUNT, appCount);
            synchronized (object) {
                if (!mIsCanceled) {
                    if (mHandler != null) {
                        Message message = mHandler.obtainMessage(Constants.MessageID.SCANNER_FINISH,
                                result);
                        mHandler.sendMessage(message);
                    }
                }
                if (mScanThread == this) {
                    mScanThread = null;
                }
            }
        }
    }
}
