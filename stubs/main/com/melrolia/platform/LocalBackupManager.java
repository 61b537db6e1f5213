/*
 * Stand-in for the vendor platform's full backup service behind IBackupManager.fullBackupEx,
 * fullRestoreEx and acknowledgeFullBackupOrRestore. Each request runs on a worker thread of its
 * own and reports to the observer as the platform did: onStartBackup, onBackupPackage per package
 * and onEndBackup (or onStartRestore, onRestorePackage and onEndRestore), the end always, so a
 * caller waiting for it is released.
 * The archive written to the descriptor is a zip stream holding, for each installed package,
 * apps/<package>/a/<package>.apk (when saveApks) and apps/<package>/r/<path> for every file
 * of the package's data folder. Restore installs a package that is missing when the archive holds
 * its apk (through LegacyPackageManager), then writes the data files back into its data folder.
 * saveShared, doAllApps, doPrompt and saveObbs are not acted on: no caller asks for a prompt,
 * and shared storage and OBBs are not part of what the callers restore.
 */
package com.melrolia.platform;

import android.app.ActivityThread;
import android.app.backup.IFullBackupRestoreObserver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class LocalBackupManager extends IBackupManager.Stub {
	private static final String TAG = "LocalBackupManager";
	private static final String APPS = "apps/";
	private static final String APK = "/a/";
	private static final String DATA = "/r/";

	@Override
	public void fullBackupEx(final ParcelFileDescriptor fd, boolean saveShared, boolean doAllApps,
			boolean doPrompt, final boolean saveApks, final String[] packages, boolean saveObbs,
			final IFullBackupRestoreObserver observer) {
		new Thread("FullBackup") {
			@Override
			public void run() {
				try {
					observer.onStartBackup();
					backup(fd, saveApks, packages, observer);
				} catch (Exception e) {
					Log.w(TAG, "full backup failed", e);
				} finally {
					try {
						observer.onEndBackup();
					} catch (RemoteException e) {
						Log.w(TAG, "observer gone", e);
					}
				}
			}
		}.start();
	}

	@Override
	public void fullRestoreEx(final ParcelFileDescriptor fd, boolean doPrompt,
			final IFullBackupRestoreObserver observer) {
		new Thread("FullRestore") {
			@Override
			public void run() {
				try {
					observer.onStartRestore();
					restore(fd, observer);
				} catch (Exception e) {
					Log.w(TAG, "full restore failed", e);
				} finally {
					try {
						observer.onEndRestore();
					} catch (RemoteException e) {
						Log.w(TAG, "observer gone", e);
					}
				}
			}
		}.start();
	}

	/** Requests here start without a confirmation, so no operation ever waits for a token. */
	@Override
	public void acknowledgeFullBackupOrRestore(int token, boolean allow, String curPassword,
			String encryptionPassword, IFullBackupRestoreObserver observer) {
		Log.d(TAG, "no operation waits for token " + token);
	}

	private static void backup(ParcelFileDescriptor fd, boolean saveApks, String[] packages,
			IFullBackupRestoreObserver observer) throws IOException, RemoteException {
		PackageManager pm = ActivityThread.currentApplication().getPackageManager();
		// The descriptor stays the caller's: the stream is finished, not closed.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(fd.getFileDescriptor()));
		for (String packageName : packages) {
			ApplicationInfo info = getApplicationInfo(pm, packageName);
			if (info == null) {
				Log.w(TAG, "not installed, skipped: " + packageName);
				continue;
			}
			observer.onBackupPackage(packageName);
			String prefix = APPS + packageName;
			if (saveApks && info.sourceDir != null && new File(info.sourceDir).isFile()) {
				addFile(out, prefix + APK + packageName + ".apk", new File(info.sourceDir));
			}
			if (info.dataDir != null) {
				addFolder(out, prefix + DATA, new File(info.dataDir));
			}
		}
		out.finish();
		out.flush();
	}

	private static void restore(ParcelFileDescriptor fd, IFullBackupRestoreObserver observer)
			throws IOException, RemoteException {
		Context context = ActivityThread.currentApplication();
		PackageManager pm = context.getPackageManager();
		ZipInputStream in = new ZipInputStream(new FileInputStream(fd.getFileDescriptor()));
		String current = null;
		ZipEntry entry;
		while ((entry = in.getNextEntry()) != null) {
			String name = entry.getName();
			int end = name.indexOf('/', APPS.length());
			if (entry.isDirectory() || !name.startsWith(APPS) || end < 0) {
				continue;
			}
			String packageName = name.substring(APPS.length(), end);
			String path = name.substring(end);
			if (!packageName.equals(current)) {
				current = packageName;
				observer.onRestorePackage(packageName);
			}
			ApplicationInfo info = getApplicationInfo(pm, packageName);
			if (path.startsWith(APK) && info == null) {
				File apk = new File(context.getCacheDir(), packageName + ".apk");
				writeFile(in, apk);
				int result = LegacyPackageManager.install(context, apk, 0);
				Log.d(TAG, "install " + packageName + ": " + result);
				apk.delete();
			} else if (path.startsWith(DATA) && info != null && info.dataDir != null) {
				writeFile(in, new File(info.dataDir, path.substring(DATA.length())));
			}
		}
	}

	private static ApplicationInfo getApplicationInfo(PackageManager pm, String packageName) {
		try {
			return pm.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private static void addFolder(ZipOutputStream out, String entryPrefix, File folder)
			throws IOException {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				addFolder(out, entryPrefix + file.getName() + "/", file);
			} else {
				addFile(out, entryPrefix + file.getName(), file);
			}
		}
	}

	private static void addFile(ZipOutputStream out, String entryName, File file)
			throws IOException {
		out.putNextEntry(new ZipEntry(entryName));
		InputStream in = new FileInputStream(file);
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		out.closeEntry();
	}

	private static void writeFile(InputStream in, File file) throws IOException {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			copy(in, out);
		} finally {
			out.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
