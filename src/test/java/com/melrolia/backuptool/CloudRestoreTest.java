package com.melrolia.backuptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;

import com.melrolia.backuptool.CloudClient.RestoreCloudActivity;
import com.melrolia.backuptool.CloudClient.module.CloudStoreInfo;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.SDCardUtils;
import com.melrolia.host.PhoneHost;
import com.melrolia.host.cloudagent.CloudAgent;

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
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CloudRestoreTest {
	private static final String PKG = "com.example.notes";
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Screens.install();
		CloudAgent.setSignedIn(CloudAgent.TYPE_BAIDU, true);
		CloudAgent.setSignedIn(CloudAgent.TYPE_SUGARSYNC, true);
	}

	private List<String> callLog() {
		Cursor c = mApp.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls.NUMBER }, null, null, null);
		List<String> numbers = new ArrayList<String>();
		while (c.moveToNext()) {
			numbers.add(c.getString(0));
		}
		c.close();
		return numbers;
	}

	private static void awaitEnd(final BackupService.BackupBinder backup, boolean started)
			throws Exception {
		assertTrue(started);
		Screens.waitFor("the backup", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return backup.getState() == 5;
			}
		});
	}

	/**
	 * A call-log backup on Baidu under two names and an app backup on SugarSync, made for the
	 * cloud by BackupService; then the call log is emptied and the app removed.
	 */
	private void cloudBackups() throws Exception {
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, "5550001");
		mApp.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
		File apk = Screens.apk(PKG, new File(RuntimeEnvironment.getTempDirectory()
				.create("notes-code").toFile(), "base.apk"));
		File note = new File(PhoneHost.installUserApp(PKG, apk), "files/notes.txt");
		note.getParentFile().mkdirs();
		Files.write(note.toPath(), "buy milk".getBytes());

		BackupService.BackupBinder backup = (BackupService.BackupBinder) Robolectric
				.setupService(BackupService.class).onBind(new Intent());
		backup.setBackupModelList(new ArrayList<Integer>(Arrays.asList(ModuleType.TYPE_CALLLOG)));
		backup.setStorageType(SDCardUtils.TYPE_BAIDU);
		backup.setEncryption(false);
		awaitEnd(backup, backup.startBackup(SDCardUtils.TYPE_BAIDU));
		File folder = new File(SDCardUtils.getStoragePath(mApp, SDCardUtils.TYPE_BAIDU));
		File zip = folder.listFiles()[0];
		for (String date : new String[] { "20240101", "20240102" }) {
			File target = CloudAgent.getFile(Constants.BAIDU_DIR_BACKUP_DATA + "/" + date
					+ "120000.zip");
			target.getParentFile().mkdirs();
			Files.copy(zip.toPath(), target.toPath());
			target.setLastModified(Long.parseLong(date) * 1000);
		}
		awaitEnd(backup, backup.startBackupApp(SDCardUtils.TYPE_SUGAR,
				new ArrayList<String>(Arrays.asList(PKG))));
		File target = CloudAgent.getFile(Constants.SUGAR_DIR + "/BackupApp/" + PKG + ".zip");
		target.getParentFile().mkdirs();
		Files.move(new File(folder, "App/" + PKG + ".zip").toPath(), target.toPath());

		mApp.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
		note.delete();
		shadowOf(mApp.getPackageManager()).removePackage(PKG);
	}

	/** The rows of the activity's list, each by its first text. */
	private static String names(Activity activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		return list == null || list.getAdapter() == null ? null
				: Screens.rows(list).toString().replaceAll("\\|[^,\\]]*", "");
	}

	/** Waits until the activity's list shows these rows. */
	private static ListView waitForRows(final Activity activity, final String rows)
			throws Exception {
		Screens.waitFor(rows, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows.equals(names(activity));
			}
		});
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ShadowLooper.idleMainLooper();
	}

	/** From the start to a cloud's restore list, through the storage choice. */
	private static RestoreCloudActivity openCloud(MainActivity main, int button) {
		main.findViewById(R.id.icon_restore).performClick();
		SelectStorageActivity storage = Screens.startNext(main, SelectStorageActivity.class);
		storage.findViewById(button).performClick();
		return Screens.startNext(storage, RestoreCloudActivity.class);
	}

	@Test
	public void restoresAndDeletesCloudBackupsAndRestoresAppsFromTheCloud() throws Exception {
		cloudBackups();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Baidu: the newer backup is downloaded and its call log imported.
		final RestoreCloudActivity baidu = openCloud(main, R.id.button_baidu);
		String both = "[Personal data, 20240102120000.zip, 20240101120000.zip, Applications]";
		click(waitForRows(baidu, both), 1);
		Screens.waitFor("the download", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return baidu.findViewById(R.id.restoredetail_list) != null;
			}
		});
		assertEquals(Arrays.asList("Call log"),
				Screens.rows((ListView) baidu.findViewById(R.id.restoredetail_list)));
		baidu.findViewById(R.id.restoredetail_bt_restore).performClick();
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		AlertDialog result = Screens.waitForDialog(baidu.getString(R.string.restore_result));
		assertEquals(Arrays.asList("Call log|Success"), Screens.rows(result.getListView()));
		assertEquals(Arrays.asList("5550001"), callLog());
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The older one is deleted from the cloud.
		ListView list = waitForRows(baidu, both);
		View actionBar = baidu.getActionBar().getCustomView();
		actionBar.findViewById(R.id.icon_edit).performClick();
		click(list, 2);
		actionBar.findViewById(R.id.icon_ok).performClick();
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		waitForRows(baidu, "[Personal data, 20240102120000.zip, Applications]");
		assertEquals(Arrays.asList("20240102120000.zip"),
				Arrays.asList(CloudAgent.getFile(Constants.BAIDU_DIR_BACKUP_DATA).list()));

		// SugarSync: the app screen shows the apps the agent last listed, and has it list them
		// again; so the first visit lists BackupApp for the second.
		RestoreCloudActivity sugarSync = openCloud(main, R.id.button_sugarsync);
		list = waitForRows(sugarSync, "[Personal data, No data, Applications]");
		click(list, 2);
		AppRestoreActivity first = Screens.startNext(sugarSync, AppRestoreActivity.class);
		Screens.waitFor("the agent's listing", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Cursor c = mApp.getContentResolver().query(
						CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, null,
						"DisplayName = ?", new String[] { PKG + ".zip" }, null);
				int rows = c.getCount();
				c.close();
				return rows == 1;
			}
		});
		first.finish();
		click(list, 2);
		final AppRestoreActivity apps = Screens.startNext(sugarSync, AppRestoreActivity.class);
		click(waitForRows(apps, "[" + PKG + "]"), 0);
		apps.findViewById(R.id.backup_bt_backcup).performClick();
		Screens.waitFor("the app restore", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return apps.getString(R.string.restore_success)
						.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		PackageInfo restored = mApp.getPackageManager().getPackageInfo(PKG, 0);
		assertEquals("buy milk", new String(Files.readAllBytes(new File(
				restored.applicationInfo.dataDir, "files/notes.txt").toPath())));
	}
}
