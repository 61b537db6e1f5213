/*
 * Host wiring: sets up under Robolectric what a phone gives the backup tool, for the start and
 * for every test (call install() in @Before). It stands in for the phone's storage (a primary
 * emulated internal volume and a removable SD card, in temporary folders, with free space), the
 * content providers of the phone and of other apps (see com.melrolia.host.providers) under their
 * authorities, the packages whose presence offers the optional modules, the cloud agent app (see
 * com.melrolia.host.cloudagent) and the phone's network.
 */
package com.melrolia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.google.android.mms.util.PduCache;
import com.melrolia.host.cloudagent.CloudAgent;
import com.melrolia.host.providers.BrowserProvider;
import com.melrolia.host.providers.CalendarProvider;
import com.melrolia.host.providers.CallLogProvider;
import com.melrolia.host.providers.ContactsProvider;
import com.melrolia.host.providers.LauncherProvider;
import com.melrolia.host.providers.MediaProvider;
import com.melrolia.host.providers.MmsProvider;
import com.melrolia.host.providers.MmsSmsProvider;
import com.melrolia.host.providers.NotepadProvider;
import com.melrolia.host.providers.SettingsProvider;
import com.melrolia.host.providers.SmsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class PhoneHost {
	public static final String SD_CARD_ID = "1234-5678";
	/** Free space of each volume: 1,048,576 and 2,097,152 blocks of ShadowStatFs.BLOCK_SIZE. */
	public static final int INTERNAL_FREE_BLOCKS = 1048576;
	public static final int SD_CARD_FREE_BLOCKS = 2097152;
	private static File sInternalRoot;
	private static File sSdCardRoot;
	private static final List<ContentProvider> sProviders = new ArrayList<ContentProvider>();

	private PhoneHost() {
	}

	/** Sets up the whole phone: storage, providers, packages, platform stand-ins, cloud agent. */
	public static void install() {
		installStorage();
		installProviders();
		installPackages();
		PlatformHost.install();
		HostWallpaperManager.install();
		CloudAgent.install();
	}

	/**
	 * The internal volume (primary, emulated, not removable; also the external storage
	 * directory) and the mounted SD card, each with free space.
	 */
	public static void installStorage() {
		Path root = RuntimeEnvironment.getTempDirectory().createIfNotExists("storage");
		sInternalRoot = root.resolve("emulated").resolve("0").toFile();
		sSdCardRoot = root.resolve(SD_CARD_ID).toFile();
		sInternalRoot.mkdirs();
		sSdCardRoot.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sInternalRoot.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageEmulated(sInternalRoot, true);
		ShadowEnvironment.setExternalStorageRemovable(sInternalRoot, false);
		ShadowEnvironment.setExternalStorageRemovable(sSdCardRoot, true);
		ShadowStatFs.registerStats(sInternalRoot, 2 * INTERNAL_FREE_BLOCKS, INTERNAL_FREE_BLOCKS,
				INTERNAL_FREE_BLOCKS);
		ShadowStatFs.registerStats(sSdCardRoot, 2 * SD_CARD_FREE_BLOCKS, SD_CARD_FREE_BLOCKS,
				SD_CARD_FREE_BLOCKS);
		setSdCardState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Puts the SD card in the given Environment.MEDIA_* state (MEDIA_MOUNTED, MEDIA_REMOVED,
	 * ...); the internal volume stays mounted.
	 */
	public static void setSdCardState(String state) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowStorageManager storage = shadowOf(app.getSystemService(StorageManager.class));
		storage.resetStorageVolumeList();
		storage.addStorageVolume(new StorageVolume.Builder("emulated;0", sInternalRoot,
				"Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
				.setPrimary(true).setEmulated(true).setRemovable(false).build());
		storage.addStorageVolume(new StorageVolume.Builder(SD_CARD_ID, sSdCardRoot, "SD card",
				Process.myUserHandle(), state)
				.setUuid(SD_CARD_ID).setPrimary(false).setEmulated(false).setRemovable(true).build());
		ShadowEnvironment.setExternalStorageState(sSdCardRoot, state);
	}

	/**
	 * Registers every provider stand-in under its authority, each with no rows, after shutting
	 * down those of an earlier install.
	 */
	public static void installProviders() {
		for (ContentProvider provider : sProviders) {
			provider.shutdown();
		}
		sProviders.clear();
		addProvider(SmsProvider.class, "sms");
		addProvider(MmsProvider.class, "mms");
		addProvider(MmsSmsProvider.class, "mms-sms");
		addProvider(ContactsProvider.class, "com.android.contacts");
		addProvider(CallLogProvider.class, "call_log");
		addProvider(CalendarProvider.class, "com.android.calendar");
		addProvider(BrowserProvider.class, "com.android.browser");
		addProvider(SettingsProvider.class, "settings");
		addProvider(MediaProvider.class, "media");
		addProvider(LauncherProvider.class, "com.melrolia.launcher.feeluxhome.settings");
		addProvider(LauncherProvider.class, "com.melrolia.foxlauncher.settings");
		addProvider(NotepadProvider.class, "com.melrolia.notepad");
		// The framework's PDU cache outlives a test; messages of an earlier test must not show.
		PduCache.getInstance().purgeAll();
	}

	/** Registers a provider under an authority; installProviders() shuts it down next time. */
	public static <T extends ContentProvider> T addProvider(Class<T> providerClass, String authority) {
		T provider = Robolectric.setupContentProvider(providerClass, authority);
		sProviders.add(provider);
		return provider;
	}

	/** The preinstalled apps whose presence offers the optional modules (ModuleType.initTypes). */
	public static void installPackages() {
		installPackage("com.android.soundrecorder", 1);
		installPackage("com.melrolia.notepad", 1);
		installPackage("com.melrolia.note", 4200001);
		installPackage("com.melrolia.fmradio", 1);
		installPackage("com.melrolia.foxlauncher", 1);
		installPackage("com.melrolia.launcher.feeluxhome", 1);
	}

	/**
	 * Installs a user app whose code is the given apk, with a data folder of its own; returns
	 * that folder.
	 */
	public static File installUserApp(String packageName, File apk) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.publicSourceDir = apk.getPath();
		info.applicationInfo.dataDir = RuntimeEnvironment.getTempDirectory()
				.create(packageName + "-data").toString();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return new File(info.applicationInfo.dataDir);
	}

	/** Installs a system package of that name and version code. */
	public static void installPackage(String packageName, long versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.setLongVersionCode(versionCode);
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Connects the phone to a wifi network or leaves it with none (it starts connected), as
	 * ConnectivityManager shows it, and sends the connectivity broadcast.
	 */
	public static void setNetworkAvailable(boolean available) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(available
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** The root of the internal volume, which is also the external storage directory. */
	public static File getInternalRoot() {
		return sInternalRoot;
	}

	/** The root of the removable SD card. */
	public static File getSdCardRoot() {
		return sSdCardRoot;
	}
}
