/*
 * Host wiring for the platform stand-ins of com.melrolia.platform: gives LegacyPackageManager an
 * installer that registers an apk's package with Robolectric's package manager, as the platform's
 * package installer would. Its apk is copied to a code folder of its own; a package that is
 * replaced keeps its data folder, a new one gets an empty one. (LocalBackupManager needs no
 * wiring.)
 */
package com.melrolia.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melrolia.platform.LegacyPackageManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class PlatformHost {

	private PlatformHost() {
	}

	public static void install() {
		LegacyPackageManager.setInstaller(new LegacyPackageManager.Installer() {
			@Override
			public void install(PackageInfo archiveInfo, File apkFile) throws Exception {
				PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
				ApplicationInfo app = archiveInfo.applicationInfo != null
						? archiveInfo.applicationInfo : new ApplicationInfo();
				app.packageName = archiveInfo.packageName;
				File apk = RuntimeEnvironment.getTempDirectory()
						.createIfNotExists(archiveInfo.packageName + "-code").resolve("base.apk").toFile();
				Files.copy(apkFile.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
				app.sourceDir = apk.getPath();
				app.publicSourceDir = apk.getPath();
				try {
					app.dataDir = pm.getApplicationInfo(archiveInfo.packageName, 0).dataDir;
				} catch (PackageManager.NameNotFoundException e) {
					app.dataDir = RuntimeEnvironment.getTempDirectory()
							.createIfNotExists(archiveInfo.packageName + "-data").toString();
				}
				archiveInfo.applicationInfo = app;
				shadowOf(pm).installPackage(archiveInfo);
			}
		});
	}
}
