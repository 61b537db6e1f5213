package com.melrolia.backuptool.utils;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One backup zip. Entries are written in the order they are added; with encryption every entry but
 * backup.xml is AES-encrypted with the password, so the backup list can still read its date and
 * modules. The static readers take a plain zip path (an encrypted backup is decrypted first).
 */
public class BackupZip {
	private static final String CLASS_TAG = "BackupRestore/BackupZip";
	private static final String BACKUP_XML = "backup.xml";
	private ZipOutputStream mOutputStream;
	private boolean mEncryption;

	public BackupZip(String zipPath) throws IOException {
		this(zipPath, false, null);
	}

	public BackupZip(String zipPath, boolean encryption, String password) throws IOException {
		File file = new File(zipPath);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		mEncryption = encryption && password != null;
		OutputStream out = new FileOutputStream(file);
		mOutputStream = mEncryption ? new ZipOutputStream(out, password.toCharArray())
				: new ZipOutputStream(out);
	}

	private ZipParameters getParameters(String entryName) {
		ZipParameters parameters = new ZipParameters();
		parameters.setFileNameInZip(entryName);
		if (mEncryption && !BACKUP_XML.equals(entryName)) {
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(EncryptionMethod.AES);
			parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
		}
		return parameters;
	}

	public synchronized boolean addFile(String entryName, byte[] data) throws IOException {
		mOutputStream.putNextEntry(getParameters(entryName));
		mOutputStream.write(data);
		mOutputStream.closeEntry();
		return true;
	}

	public boolean addFile(String entryName, String content) throws IOException {
		return addFile(entryName, content.getBytes("UTF-8"));
	}

	public synchronized void addFileByFileName(String srcFilePath, String entryName)
			throws IOException {
		InputStream in = new FileInputStream(srcFilePath);
		try {
			mOutputStream.putNextEntry(getParameters(entryName));
			copy(in, mOutputStream);
			mOutputStream.closeEntry();
		} finally {
			in.close();
		}
	}

	public synchronized void finish() throws IOException {
		if (mOutputStream != null) {
			ZipOutputStream out = mOutputStream;
			mOutputStream = null;
			out.close();
		}
	}

	public static List<String> GetFileList(String zipPath, boolean withFolders, boolean withFiles,
			String regex) throws IOException {
		ArrayList<String> list = new ArrayList<String>();
		for (FileHeader header : new net.lingala.zip4j.ZipFile(zipPath).getFileHeaders()) {
			String name = header.getFileName();
			boolean wanted = header.isDirectory() ? withFolders : withFiles;
			if (wanted && name.matches(regex)) {
				list.add(name);
			}
		}
		return list;
	}

	public static ZipFile getZipFileFromFileName(String zipPath) throws IOException {
		return new ZipFile(zipPath);
	}

	public static String readFile(ZipFile zip, String entry) {
		byte[] content = readFileContent(zip, entry);
		return content == null ? null : toUtf8(content);
	}

	public static String readFile(String zipPath, String entry) {
		byte[] content = readFileContent(zipPath, entry);
		return content == null ? null : toUtf8(content);
	}

	public static byte[] readFileContent(ZipFile zip, String entry) {
		try {
			ZipEntry zipEntry = zip.getEntry(entry);
			if (zipEntry == null) {
				return null;
			}
			InputStream in = zip.getInputStream(zipEntry);
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			MyLogger.logE(CLASS_TAG, "readFileContent " + entry + ": " + e.getMessage());
			return null;
		}
	}

	public static byte[] readFileContent(String zipPath, String entry) {
		net.lingala.zip4j.ZipFile zip = new net.lingala.zip4j.ZipFile(zipPath);
		try {
			FileHeader header = zip.getFileHeader(entry);
			if (header == null) {
				return null;
			}
			InputStream in = zip.getInputStream(header);
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			MyLogger.logE(CLASS_TAG, "readFileContent " + entry + ": " + e.getMessage());
			return null;
		}
	}

	public static List<String> readFileGetList(String zipPath, String entry) {
		String text = readFile(zipPath, entry);
		if (text == null) {
			return null;
		}
		ArrayList<String> lines = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new java.io.StringReader(text));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			return null;
		}
		return lines;
	}

	public static byte[] readIconFileGetList(String zipPath, String entry) {
		return readFileContent(zipPath, entry);
	}

	public static void unZipFile(String zipPath, String entry, String destFilePath)
			throws IOException {
		unZipFile(zipPath, entry, destFilePath, true);
	}

	public static void unZipFile(String zipPath, String entry, String destFilePath,
			boolean overwrite) throws IOException {
		File dest = new File(destFilePath);
		if (!overwrite && dest.exists()) {
			return;
		}
		net.lingala.zip4j.ZipFile zip = new net.lingala.zip4j.ZipFile(zipPath);
		FileHeader header = zip.getFileHeader(entry);
		if (header == null) {
			throw new IOException("no entry " + entry + " in " + zipPath);
		}
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		InputStream in = zip.getInputStream(header);
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static boolean isEncrypted(String zipPath) {
		try {
			for (FileHeader header : new net.lingala.zip4j.ZipFile(zipPath).getFileHeaders()) {
				if (header.isEncrypted()) {
					return true;
				}
			}
		} catch (IOException e) {
			MyLogger.logE(CLASS_TAG, "isEncrypted " + zipPath + ": " + e.getMessage());
		}
		return false;
	}

	/**
	 * Writes a plain copy of an encrypted backup, entry by entry in the same order. A wrong
	 * password throws, and the partial copy is deleted.
	 */
	public static void decrypt(String zipPath, String password, String plainZipPath)
			throws IOException {
		net.lingala.zip4j.ZipFile zip = new net.lingala.zip4j.ZipFile(zipPath,
				password.toCharArray());
		BackupZip plain = new BackupZip(plainZipPath);
		try {
			for (FileHeader header : zip.getFileHeaders()) {
				if (header.isDirectory()) {
					continue;
				}
				InputStream in = zip.getInputStream(header);
				try {
					plain.addFile(header.getFileName(), readAll(in));
				} finally {
					in.close();
				}
			}
			plain.finish();
		} catch (IOException e) {
			plain.finish();
			new File(plainZipPath).delete();
			throw e;
		}
	}

	private static String toUtf8(byte[] content) {
		try {
			return new String(content, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return new String(content);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
