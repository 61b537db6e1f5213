/*
 * Locates and prepares backup directories on device storage and reports free space. Volumes come
 * from StorageManagerHelper as StorageItemData entries. getStorageDetail picks the first entry
 * whose removable flag matches, and getStorageFromType tags it with the requested type. The
 * two-argument getStoragePath and getMultimediaPath append a fixed subdirectory to that volume and
 * return the path only if it is an existing writable directory or can be created. The
 * single-argument getStoragePath instead asks StorageManager directly for a removable volume and
 * probes writability with a temporary file.
 */
package com.melrolia.backuptool.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.melrolia.backuptool.StorageItemData;
import com.melrolia.backuptool.storage.utils.StorageManagerHelper;
import com.melrolia.backuptool.storage.utils.StorageVolumeHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SDCardUtils {
    private final static String CLASS_TAG = "BackupRestore/SDCardUtils";
    public static final int MINIMUM_SIZE = 512;
    /**
     * Storage type codes accepted by getStoragePath(Context, int). Only TYPE_INTERNAL and
     * TYPE_SDCARD map to a volume; every other code uses a directory under external storage.
     */
    public static final int TYPE_INTERNAL = 0;
    public static final int TYPE_SDCARD = 1;
    public static final int TYPE_DROPBOX = 2;
    public static final int TYPE_BAIDU = 3;
    public static final int TYPE_SUGAR = 4;
    public static final int TYPE_APP = 5;

    private SDCardUtils() {

    }

    public static String getStoragePath(Context context) {
        String storagePath = null;
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume[] volumeList = manager.getVolumeList();
        if (volumeList != null) {
            for (StorageVolume volume : volumeList) {
                // Only the first removable volume with a usable path is taken, and non-removable
                // volumes are never considered.
                if (volume.isRemovable()) {
                    // get path name
                    String path = volume.getPath();
                    // skip the usbotg path
                    if (path != null&&!path.matches("/mnt/usbotg")) {
                        storagePath = path + File.separator + "Backup/data";
                        break;
                    }
                }
            }
        }
        if (storagePath != null) {
            File storageFile = new File(storagePath);
            if (storageFile != null) {
                // An existing directory is checked with a write probe. A missing one is only
                // created, and successful creation is taken as writable without a probe.
                if (storageFile.exists() && storageFile.isDirectory()) {
                    // probe writability with a temporary file
                    boolean isWriteable = false;
                    File tempFile = new File(storagePath + File.separator
                            + ".BackupRestoretemp");
                    // A leftover probe file counts as writable if it can be deleted. Otherwise the
                    // file is created, and the finally block removes it again even when creation
                    // throws.
                    if (tempFile.exists()) {
                        isWriteable = tempFile.delete();
                    } else {
                        try {
                            isWriteable = tempFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                            MyLogger.logE(CLASS_TAG, "getStoragePath: " + e.getMessage());
                        } finally {
                            tempFile.delete();
                        }
                    }
                    if (!isWriteable) {
                        storagePath = null;
                    }
                } else if (!storageFile.mkdirs()) {
                    storagePath = null;
                }
            }
        }
        return storagePath;
    }

    /**
     * This also creates the backup directory when it is missing, because it goes through
     * getStoragePath.
     */
    public static boolean isSdCardAvailable(Context context) {
        return getStoragePath(context) != null;
    }

    /**
     * check SDcard available memory
     *
     */
    public static long getAvailableSize(String path) {
        long avilableSize = 0;
        try {
            StatFs statFs = new StatFs(path);
            int blockSize = statFs.getBlockSize();
            int blockCount = statFs.getAvailableBlocks();
            // The cast widens to long before multiplying so large volumes don't overflow int:
            // 1,000,000 blocks of 4096 bytes give 4,096,000,000, which is above Integer.MAX_VALUE.
            // Any failure, such as a bad path, yields 0.
            avilableSize = (long) blockCount * blockSize;
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return avilableSize;
    }

    // one entry per volume; only mounted volumes get their details filled in
    public static ArrayList<StorageItemData> getRemovableVolumePath(Context context) {
        // The list has one entry per volume, in the helper's order. Unmounted or null volumes
        // still add an entry with no path, name or removable flag set. A null volume array, or an
        // IllegalArgumentException from the helper, returns null instead of a list.
        ArrayList<StorageItemData> mStorageList = new ArrayList<StorageItemData>();
        StorageVolumeHelper[] volumeList = StorageManagerHelper.getInstance(
                context).getVolumeList();

        if (volumeList != null) {
            try {
                for (int i = 0; i < volumeList.length; i++) {
                    StorageItemData mStorageData = new StorageItemData();
                    StorageVolumeHelper volume = volumeList[i];
                    if (volume != null
                            && "mounted"
                                    .equals(StorageManagerHelper.getInstance(
                                            context).getVolumeState(
                                            volume.getPath()))) {
                        String desc = volume.getDescription(context);
                        boolean removealbe = volume.isRemovable();
                        String path = volume.getPath();
                        mStorageData.setRemovealbe(removealbe);
                        mStorageData.setPath(path);
                        mStorageData.setName(desc);
                    }
                    mStorageList.add(mStorageData);
                }
                return mStorageList;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Internal and SD card types resolve to backup/Data on the matching volume. Any other type
     * uses .Backup under the external storage directory, without consulting the volume list.
     * Either way the result is null unless the directory exists and is writable, or mkdirs creates
     * it.
     */
    public static String getStoragePath(Context context, int storageType) {
        String mPath = null;
        StorageItemData data = getStorageFromType(context, storageType);
        if (storageType == SDCardUtils.TYPE_INTERNAL
                || storageType == SDCardUtils.TYPE_SDCARD) {
            if (data != null && data.getPath() != null) {
                mPath = data.getPath() + File.separator + "backup/Data";
                File file = new File(mPath);
                if (file != null) {
                    if (file.exists() && file.isDirectory()) {
                        if (file.canWrite()) {
                        } else {
                            mPath = null;
                        }
                    } else {
                        if (file.mkdirs()) {
                        } else {
                            mPath = null;
                        }
                    }
                } else {
                    mPath = null;
                }
            } else {
                mPath = null;
            }
        } else {
            mPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/.Backup";
            File file = new File(mPath);
            if (file != null) {
                if (file.exists() && file.isDirectory()) {
                    boolean suc = false;
                    if (file.canWrite()) {
                        suc = true;
                    }
                    if (suc) {
                    } else {
                        mPath = null;
                    }
                } else {
                    if (file.mkdirs()) {
                    } else {
                        mPath = null;
                    }
                }
            } else {
                mPath = null;
            }
        }
        return mPath;
    }

    //0:internal; 1:sdcard
    public static StorageItemData getStorageFromType(Context context, int type) {
        StorageItemData mStorageData = null;
        ArrayList<StorageItemData> mStorageList = getRemovableVolumePath(context);
        switch (type) {
            case SDCardUtils.TYPE_INTERNAL:
                mStorageData = getStorageDetail(mStorageList, false);
                break;
            case SDCardUtils.TYPE_SDCARD:
                mStorageData = getStorageDetail(mStorageList, true);
                break;

            default:
                break;
        }

        if (mStorageData != null) {
            mStorageData.setType(type);
        }

        return mStorageData;
    }

    // returns the first storage whose removable flag matches, or null
    private static StorageItemData getStorageDetail(ArrayList<StorageItemData> mStorageList, boolean removeable) {
        StorageItemData mStorageData = null;

        for (int i = 0; i < mStorageList.size(); i++) {

            mStorageData = mStorageList.get(i);

            if (removeable == mStorageData.getRemoveable()) {
                break;
            } else {
                // Reset so that running off the end of the list returns null rather than the last
                // entry checked; an empty list also gives null.
                mStorageData = null;
            }
        }

        return mStorageData;
    }

    /**
     * Returns true when anything already exists at path, without creating anything. Otherwise it
     * returns whether mkdirs created the full chain of directories.
     */
    public static boolean mkDir(String path) {
        boolean suc = true;
        File file = new File(path);
        if (file.exists() || file.isDirectory()) {
            // already there
        } else {
            suc = file.mkdirs();
        }

        return suc;
    }

    /**
     * Removes only an existing directory, and File.delete fails on a non-empty one, returning
     * false. A missing path or a regular file is left untouched and returns true.
     */
    public static boolean deleteDir(String path) {
        File file = new File(path);
        boolean suc = true;
        if (file != null) {
            if (file.exists() && file.isDirectory()) {
                suc = file.delete();
            }
        }

        return suc;
    }

    /**
     * Always uses the SD card volume. Returns null when none is found, or when backup/Multimedia
     * on it is neither writable nor creatable.
     */
    public static String getMultimediaPath(Context context) {
        String mPath = null;
        StorageItemData data = getStorageFromType(context, SDCardUtils.TYPE_SDCARD);

        if (data != null && data.getPath() != null) {
            mPath = data.getPath() + File.separator + "backup/Multimedia";
            File file = new File(mPath);
            if (file != null) {
                if (file.exists() && file.isDirectory()) {
                    boolean suc = false;
                    if (file.canWrite()) {
                        suc = true;
                    }
                    if (suc) {
                    } else {
                        mPath = null;
                    }
                } else {
                    if (file.mkdirs()) {
                    } else {
                        mPath = null;
                    }
                }
            } else {
                mPath = null;
            }
        } else {
            mPath = null;
        }

        return mPath;
    }

}
