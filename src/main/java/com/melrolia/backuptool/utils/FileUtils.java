package com.melrolia.backuptool.utils;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class FileUtils {
    private static final String CLASS_TAG = "BackupRestore/FileUtils";
    private static final int BUFFER_SIZE = 8192;

    private FileUtils() {

    }

    /**
     * Copies a file, or a folder with everything below it. When overwrite is false and dst
     * exists, nothing is copied and false is returned.
     */
    public static boolean copyFile(File src, File dst, boolean overwrite) throws IOException {
        if (!overwrite && dst.exists()) {
            MyLogger.logD(CLASS_TAG, "copyFile: " + dst + " exists, skipped");
            return false;
        }
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) {
                throw new IOException("cannot create " + dst);
            }
            boolean result = true;
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    result &= copyFile(child, new File(dst, child.getName()), overwrite);
                }
            }
            return result;
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return true;
    }

    static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    public static ArrayList<File> constructFileList(File[] files) {
        ArrayList<File> list = new ArrayList<File>();
        if (files != null) {
            list.addAll(Arrays.asList(files));
        }
        return list;
    }

    /**
     * Regular files at path (the path itself when it is a file), leaving out any file or folder
     * named excludeName. Sub-folders are walked only when recursive is true.
     */
    public static ArrayList<File> getAllFiles(String path, String excludeName, boolean recursive) {
        ArrayList<File> list = new ArrayList<File>();
        File file = new File(path);
        if (file.isFile()) {
            list.add(file);
        } else {
            collectFiles(file, excludeName, recursive, list);
        }
        return list;
    }

    private static void collectFiles(File dir, String excludeName, boolean recursive,
            ArrayList<File> list) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (excludeName != null && excludeName.equals(file.getName())) {
                continue;
            }
            if (file.isDirectory()) {
                if (recursive) {
                    collectFiles(file, excludeName, recursive, list);
                }
            } else {
                list.add(file);
            }
        }
    }

    public static ArrayList<File> getAllFileDirsInCurDir(String path) {
        ArrayList<File> list = new ArrayList<File>();
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    list.add(file);
                }
            }
        }
        return list;
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    // empties the folder, keeping the folder itself
    public static void deleteFileInfolder(String path) {
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                deleteFileOrFolder(file);
            }
        }
    }

    public static boolean deleteFileOrFolder(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrFolder(child);
            }
        }
        return file.delete();
    }

    public static boolean isEmptyFolder(File file) {
        if (!file.isDirectory()) {
            return false;
        }
        String[] names = file.list();
        return names == null || names.length == 0;
    }

    public static long computeAllFileSizeInFolder(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += computeAllFileSizeInFolder(child);
            }
        }
        return size;
    }

    public static String getDisplaySize(long size, Context context) {
        return Formatter.formatFileSize(context, size);
    }

    public static String getExt(File file) {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        if (index < 0) {
            return null;
        }
        return name.substring(index + 1);
    }

    // Reads the apk through the package manager of the running application.
    public static ApplicationInfo getApkApplicationInfo(String apkPath) {
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            MyLogger.logE(CLASS_TAG, "getApkApplicationInfo: no application");
            return null;
        }
        return getArchiveApplicationInfo(context.getPackageManager(), apkPath);
    }

    public static Resources getApkAppplicationRes(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = getArchiveApplicationInfo(pm, apkPath);
        if (info == null) {
            return null;
        }
        try {
            return pm.getResourcesForApplication(info);
        } catch (PackageManager.NameNotFoundException e) {
            MyLogger.logE(CLASS_TAG, "getApkAppplicationRes: " + e.getMessage());
            return null;
        }
    }

    private static ApplicationInfo getArchiveApplicationInfo(PackageManager pm, String apkPath) {
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, 0);
        if (packageInfo == null || packageInfo.applicationInfo == null) {
            MyLogger.logE(CLASS_TAG, "cannot read " + apkPath);
            return null;
        }
        ApplicationInfo info = packageInfo.applicationInfo;
        info.sourceDir = apkPath;
        info.publicSourceDir = apkPath;
        return info;
    }

    // The app zip stores "/pkg.apk"; unZip drops such leading separators.
    public static void readZipFile(String zipPath, String destDir) throws IOException {
        ZipUtil.unZip(zipPath, destDir);
    }
}
