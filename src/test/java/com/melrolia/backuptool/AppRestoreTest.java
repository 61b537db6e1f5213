package com.melrolia.backuptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.melrolia.backuptool.modules.FihAppBackupComposer;
import com.melrolia.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AppRestoreTest {
	private static final String PKG = "com.example.notes";
	private final Application mApp = RuntimeEnvironment.getApplication();
	private File mAppFolder;
	private File mNote;

	/** An app backup in the App folder, made by the app's composer, of an app then removed. */
	@Before
	public void setUp() throws Exception {
		Screens.install();
		File apk = Screens.apk(PKG, new File(RuntimeEnvironment.getTempDirectory()
				.create("notes-code").toFile(), "base.apk"));
		mNote = new File(PhoneHost.installUserApp(PKG, apk), "files/notes.txt");
		mNote.getParentFile().mkdirs();
		Files.write(mNote.toPath(), "buy milk".getBytes());
		mAppFolder = new File(PhoneHost.getInternalRoot(), "backup/App");
		FihAppBackupComposer backup = new FihAppBackupComposer(mApp,
				new ArrayList<String>(Arrays.asList(PKG)));
		backup.setParentFolderPath(mAppFolder.getPath());
		backup.init();
		backup.onStart();
		while (!backup.isAfterLast()) {
			backup.composeOneEntity();
		}
		backup.onEnd();
		mNote.delete();
		shadowOf(mApp.getPackageManager()).removePackage(PKG);
	}

	private AppRestoreActivity openApps() throws Exception {
		Intent intent = new Intent(mApp, RestoreActivityNew.class).putExtra("path_type", 0);
		final RestoreActivityNew restore = Robolectric.buildActivity(RestoreActivityNew.class,
				intent).setup().get();
		Screens.waitFor("backup list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView list = (ListView) restore.findViewById(android.R.id.list);
				return list != null && list.getAdapter().getCount() > 0;
			}
		});
		ListView list = (ListView) restore.findViewById(android.R.id.list);
		int apps = Screens.rows(list).indexOf("Applications");
		list.performItemClick(list.getAdapter().getView(apps, null, list), apps, apps);
		final AppRestoreActivity activity = Screens.startNext(restore, AppRestoreActivity.class);
		Screens.waitFor("the app list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView l = activity.getListView();
				return l.getAdapter() != null && l.getAdapter().getCount() == 1;
			}
		});
		ListView apks = activity.getListView();
		apks.performItemClick(apks.getAdapter().getView(0, null, apks), 0, 0);
		return activity;
	}

	@Test
	public void selectAllWithNoAppBackupOnTheCardSelectsNothing() {
		AppRestoreActivity activity = Robolectric.buildActivity(AppRestoreActivity.class,
				new Intent(mApp, AppRestoreActivity.class).putExtra("type", 1)).setup().get();
		activity.findViewById(R.id.backup_bt_select).performClick();
		assertEquals(0, activity.getListView().getCount());
	}

	@Test
	public void reinstallsTheCheckedAppWithItsDataAndDeletesAnAppBackup() throws Exception {
		final AppRestoreActivity activity = openApps();
		activity.findViewById(R.id.backup_bt_backcup).performClick();
		Screens.waitFor("the restore", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getString(R.string.restore_success)
						.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		PackageInfo restored = mApp.getPackageManager().getPackageInfo(PKG, 0);
		assertEquals(PKG, restored.packageName);
		assertEquals("buy milk", new String(Files.readAllBytes(new File(
				restored.applicationInfo.dataDir, "files/notes.txt").toPath())));

		AppRestoreActivity again = openApps();
		again.getActionBar().getCustomView().findViewById(R.id.delete_btn).performClick();
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		ShadowLooper.idleMainLooper();
		Screens.waitFor("the deletion", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !new File(mAppFolder, PKG + ".apk").exists();
			}
		});
		assertFalse(new File(mAppFolder, PKG + ".tar").exists());
	}
}
