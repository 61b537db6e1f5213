/*
 * Stand-in for the old PackageManager.installPackage(Uri, IPackageInstallObserver, int, String)
 * that API 35 lacks. It reads the apk's archive info (PackageManager.getPackageArchiveInfo) and
 * hands it to the Installer that the host sets (under Robolectric the host wiring registers the
 * package with Robolectric's package manager), then tells the observer, from a worker thread as
 * the platform did, INSTALL_SUCCEEDED or a failure code: INSTALL_FAILED_INVALID_URI (not a file
 * Uri), INSTALL_FAILED_INVALID_APK (no archive info), INSTALL_FAILED_ALREADY_EXISTS (installed and
 * no INSTALL_REPLACE_EXISTING), INSTALL_FAILED_INTERNAL_ERROR (no installer, or it failed).
 */
package com.melrolia.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;

public class LegacyPackageManager {
	private static final String TAG = "LegacyPackageManager";
	private static Installer sInstaller;
	private final Context mContext;

	/** Makes the archive's package installed on the host; throws when it can't. */
	public interface Installer {
		void install(PackageInfo archiveInfo, File apkFile) throws Exception;
	}

	public static void setInstaller(Installer installer) {
		sInstaller = installer;
	}

	public LegacyPackageManager(Context context) {
		mContext = context;
	}

	public void installPackage(final Uri packageURI, final IPackageInstallObserver observer,
			final int flags, String installerPackageName) {
		new Thread("InstallPackage") {
			@Override
			public void run() {
				PackageManager pm = mContext.getPackageManager();
				PackageInfo info = null;
				int result = PackageManager.INSTALL_FAILED_INVALID_URI;
				if ("file".equals(packageURI.getScheme())) {
					File apkFile = new File(packageURI.getPath());
					info = getArchiveInfo(pm, apkFile);
					result = install(pm, info, apkFile, flags);
				}
				try {
					observer.packageInstalled(info != null ? info.packageName : null, result);
				} catch (RemoteException e) {
					Log.w(TAG, "observer gone", e);
				}
			}
		}.start();
	}

	static int install(Context context, File apkFile, int flags) {
		PackageManager pm = context.getPackageManager();
		return install(pm, getArchiveInfo(pm, apkFile), apkFile, flags);
	}

	private static int install(PackageManager pm, PackageInfo info, File apkFile, int flags) {
		if (info == null) {
			return PackageManager.INSTALL_FAILED_INVALID_APK;
		}
		if ((flags & PackageManager.INSTALL_REPLACE_EXISTING) == 0) {
			try {
				pm.getPackageInfo(info.packageName, 0);
				return PackageManager.INSTALL_FAILED_ALREADY_EXISTS;
			} catch (PackageManager.NameNotFoundException e) {
				// not installed yet
			}
		}
		if (sInstaller == null) {
			Log.w(TAG, "no installer on this host");
			return PackageManager.INSTALL_FAILED_INTERNAL_ERROR;
		}
		try {
			sInstaller.install(info, apkFile);
			return PackageManager.INSTALL_SUCCEEDED;
		} catch (Exception e) {
			Log.w(TAG, "install failed: " + info.packageName, e);
			return PackageManager.INSTALL_FAILED_INTERNAL_ERROR;
		}
	}

	private static PackageInfo getArchiveInfo(PackageManager pm, File apkFile) {
		if (!apkFile.isFile()) {
			return null;
		}
		return pm.getPackageArchiveInfo(apkFile.getPath(), 0);
	}
}
