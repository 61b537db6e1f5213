package com.melrolia.backuptool.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    private static final String CLASS_TAG = "BackupRestore/ZipUtil";

    private ZipUtil() {

    }

    /**
     * Zips a file or a folder tree. Entry names start with the source's own name, so unZip into
     * the source's parent folder puts it back in place.
     */
    public static void createZip(String srcPath, String zipPath) throws IOException {
        File src = new File(srcPath);
        if (!src.exists()) {
            throw new FileNotFoundException(srcPath);
        }
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
        try {
            addEntry(out, src, src.getName());
        } finally {
            out.close();
        }
        MyLogger.logD(CLASS_TAG, "createZip: " + srcPath + " -> " + zipPath);
    }

    private static void addEntry(ZipOutputStream out, File file, String entryName)
            throws IOException {
        if (file.isDirectory()) {
            out.putNextEntry(new ZipEntry(entryName + "/"));
            out.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addEntry(out, child, entryName + "/" + child.getName());
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(entryName));
        InputStream in = new FileInputStream(file);
        try {
            FileUtils.copyStream(in, out);
        } finally {
            in.close();
        }
        out.closeEntry();
    }

    /**
     * Extracts every entry of the zip below destDir, replacing files that exist. Leading
     * separators of entry names are dropped.
     */
    public static void unZip(String zipPath, String destDir) throws IOException {
        ZipFile zipFile = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            String destCanonical = new File(destDir).getCanonicalPath();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                while (name.startsWith("/") || name.startsWith("\\")) {
                    name = name.substring(1);
                }
                if (name.length() == 0) {
                    continue;
                }
                File target = new File(destDir, name);
                String targetCanonical = target.getCanonicalPath();
                if (!targetCanonical.equals(destCanonical)
                        && !targetCanonical.startsWith(destCanonical + File.separator)) {
                    throw new IOException("Entry outside destination folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                InputStream in = zipFile.getInputStream(entry);
                try {
                    OutputStream out = new FileOutputStream(target);
                    try {
                        FileUtils.copyStream(in, out);
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            zipFile.close();
        }
        MyLogger.logD(CLASS_TAG, "unZip: " + zipPath + " -> " + destDir);
    }
}
