/*
 * Scans the multimedia backup path on a background thread and keeps the entries that are not empty
 * folders. Each entry is wrapped in a BackupFilePreview, entries with a null backup time are
 * deleted, and the rest are sorted newest-first and posted to the Handler as SCANNER_FINISH. The
 * lock object guards mHandler and mScanThread between the caller and the scan thread. The volatile
 * cancel flag lets quitScan stop a scan between files.
 */
package com.melrolia.backuptool.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaFileScanner {
    private static final String CLASS_TAG = "BackupRestore/MediaFileScanner";
    private Context mContext;
    private Handler mHandler;
    ScanThread mScanThread;
    private Object object = new Object();
    
    public MediaFileScanner(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public void setHandler(Handler h) {
        synchronized (object) {
            mHandler = h;
        }
    }

    /**
     * Doesn't cancel a running scan: the old thread goes on and can still post its result, while
     * mScanThread now points at the new one.
     */
    public void startScan() {
        synchronized (object) {
            mScanThread = new ScanThread();
            mScanThread.start();
        }
    }

    /**
     * run checks the cancel flag and sends under this same lock, so the thread sends nothing after
     * quitScan returns; a message sent earlier may still be queued.
     */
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
        
        private List<BackupFilePreview> generateBackupFIleItems(File[] fileList) {
            if (fileList == null || mIsCanceled) {
                return null;
            }
            List<BackupFilePreview> backupFileList = new ArrayList<BackupFilePreview>();
            for (File backupFile : fileList) {
                if (mIsCanceled) {
                    break;
                }
                BackupFilePreview backupItemSDcard = new BackupFilePreview(backupFile);
                if (backupItemSDcard != null) {
                    // The result of delete is not checked, so an entry that can't be removed is
                    // simply left out of the list.
                    if (backupItemSDcard.getBackupTime() != null) {
                        backupFileList.add(backupItemSDcard);
                    } else {
                        //date == null is illegal , so delete the file.
                        backupFile.delete();
                    }
                }
            }
            if (!mIsCanceled) {
                sort(backupFileList);
                return backupFileList;
            } else {
                return null;
            }
        }
        
        private void sort(List<BackupFilePreview> backupItemList) {
            Collections.sort(backupItemList, new Comparator<BackupFilePreview>() {
                @Override
                public int compare(BackupFilePreview object1, BackupFilePreview object2) {
                    String dateLeft = object1.getBackupTime();
                    String dateRight = object2.getBackupTime();
                    // Descending by string: compareTo(right, left) puts the larger string first,
                    // so "9" sorts before "10" because comparison is by character. Null times were
                    // dropped earlier, so the 0 branch keeps any such pair in place.
                    if (dateLeft != null && dateRight != null) {
                        return dateRight.compareTo(dateLeft);
                    } else {
                        return 0;
                    }
                }
            });
        }
 
        private File[] scanMeidaBackupFiles() {
            String multimediaPath = SDCardUtils.getMultimediaPath(mContext);
            return scanBackupFiles(multimediaPath);
        }
        
        private File[] scanBackupFiles(String path) {
            if (path == null || mIsCanceled) {
                return null;
            }
            File dir = new File(path);
            // listFiles returns null when the path is not a readable directory, and that null
            // carries through to a null item list.
            File[] backupFiles = dir.listFiles();
            return filterFile(backupFiles);
        }
        
        private File[] filterFile(File[] backupFiles) {
            if (backupFiles == null) {
                return null;
            }
            List<File> validFileList = new ArrayList<File>();
            for (File backupFile : backupFiles) {
                if (mIsCanceled) {
                    break;
                }
                if (!FileUtils.isEmptyFolder(backupFile)) {
                    validFileList.add(backupFile);
                }
            }
            return !mIsCanceled ? validFileList.toArray(new File[0]) : null;
        }
     
        @Override
        public void run() {
            File[] files = scanMeidaBackupFiles();
            List<BackupFilePreview> items = generateBackupFIleItems(files);
            // If the directory was missing, items is null and the Handler still gets
            // SCANNER_FINISH with a null obj. The handler is read here at finish time, so
            // setHandler can redirect a running scan.
            synchronized(object) {
                if (!mIsCanceled) {
                    if (mHandler != null) {
                        Message message = mHandler.obtainMessage(Constants.MessageID.SCANNER_FINISH, items);
                        mHandler.sendMessage(message);
                        
                    }
                }
                // Clears the reference only while it still points at this thread, so an older scan
                // finishing late never clears a newer one.
                if (mScanThread == this) {
                    mScanThread = null;
                }
            }
            
        }
    }
}
