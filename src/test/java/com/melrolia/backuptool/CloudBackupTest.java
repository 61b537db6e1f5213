package com.melrolia.backuptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.CallLog;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.backuptool.CloudClient.BaiduCloudRequestHelper;
import com.melrolia.backuptool.CloudClient.SugarSyncCloudRequestHelper;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.host.PhoneHost;
import com.melrolia.host.cloudagent.CloudAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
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
public class CloudBackupTest {
	@After
	public void tearDown() {
		// The platform destroys the finished screens, which release the agent's helpers.
		BaiduCloudRequestHelper.newInstance(RuntimeEnvironment.getApplication()).finish();
		SugarSyncCloudRequestHelper.newInstance(RuntimeEnvironment.getApplication()).finish();
	}

	@Before
	public void setUp() {
		Screens.install();
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, "5551234");
		call.put(CallLog.Calls.DATE, 1700000000000L);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI,
				call);
	}

	/** Waits until the storage row shows that text. */
	private static void waitForText(final SelectStorageActivity storage, final int id,
			final String text) throws Exception {
		Screens.waitFor(text, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				CloudAgent.awaitIdle();
				return text.equals(((TextView) storage.findViewById(id)).getText().toString());
			}
		});
	}

	/** The cloud paths that the agent's provider lists for a server. */
	private static List<String> rows(String server) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://" + CloudAgent.AUTHORITY + "/content/" + server),
				new String[] { "fullPath" }, null, null, "fullPath");
		List<String> paths = new ArrayList<String>();
		while (c.moveToNext()) {
			paths.add(c.getString(0));
		}
		c.close();
		return paths;
	}

	@Test
	public void storagePickerShowsEachCloudsSignInAndFreeSpaceAndSignsIn() throws Exception {
		CloudAgent.setSignedIn(CloudAgent.TYPE_SUGARSYNC, true);
		CloudAgent.setLimit(CloudAgent.TYPE_SUGARSYNC, 3 * 1024 * 1024);
		File sugar = CloudAgent.getServerFolder(CloudAgent.TYPE_SUGARSYNC);
		Files.write(new File(sugar, "a.zip").toPath(), new byte[1024 * 1024]);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.icon_restore).performClick();
		SelectStorageActivity storage = Screens.startNext(main, SelectStorageActivity.class);

		waitForText(storage, R.id.id_remaining_sugarsync, "Available: 2MB");
		waitForText(storage, R.id.id_remaining_baidu, storage.getString(R.string.login_baidu));
		assertEquals(Arrays.asList("Baidu cloud", "SugarSync"), Arrays.asList(
				((TextView) storage.findViewById(R.id.id_text_baidu)).getText().toString(),
				((TextView) storage.findViewById(R.id.id_text_sugarsync)).getText().toString()));

		// Tapping the signed-out row signs in; the agent's broadcast refreshes the row.
		storage.findViewById(R.id.button_baidu).performClick();
		waitForText(storage, R.id.id_remaining_baidu, "Available: 5GB");
		assertTrue(CloudAgent.isSignedIn(CloudAgent.TYPE_BAIDU));
	}

	@Test
	public void withoutTheAgentANetworkChangeLeavesTheCloudRowsHidden() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.removePackage(CloudAgent.PACKAGE);
		SelectStorageActivity storage = Robolectric.buildActivity(SelectStorageActivity.class,
				new Intent().putExtra("ap_action", "backup")).setup().get();
		storage.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, storage.findViewById(R.id.button_baidu).getVisibility());
		assertEquals(View.GONE, storage.findViewById(R.id.button_sugarsync).getVisibility());
		assertNull(storage.mBaiduHelper);
	}

	/** Takes that cloud's row in the storage screen that from asked for; hands back the answer. */
	private static void pickCloud(Activity from, int row) throws Exception {
		ShadowActivity.IntentForResult forResult = shadowOf(from).getNextStartedActivityForResult();
		final SelectStorageActivity storage = Robolectric.buildActivity(
				SelectStorageActivity.class, forResult.intent).setup().get();
		Screens.waitFor("the cloud agent", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				CloudAgent.awaitIdle();
				return storage.mBaiduHelper.mIsBound && storage.mSugarHelper.mIsBound;
			}
		});
		storage.findViewById(row).performClick();
		assertTrue(storage.isFinishing());
		shadowOf(from).receiveResult(forResult.intent, shadowOf(storage).getResultCode(),
				shadowOf(storage).getResultIntent());
	}

	/**
	 * Takes the result dialog's Upload and the upload's confirmation, waits for the upload and
	 * returns the result rows.
	 */
	private static List<String> upload(Activity activity, int resultTitle, int uploadTitle)
			throws Exception {
		AlertDialog result = Screens.waitForDialog(activity.getString(resultTitle));
		List<String> rows = Screens.rows(result.getListView());
		Button ok = result.getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.btn_upload), ok.getText().toString());
		ok.performClick();
		ShadowLooper.idleMainLooper();
		Screens.waitForDialog(activity.getString(uploadTitle))
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		final ProgressDialog upload = (ProgressDialog) ShadowDialog.getLatestDialog();
		Screens.waitFor("the upload", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				CloudAgent.awaitIdle();
				return !upload.isShowing();
			}
		});
		assertEquals(100, upload.getProgress());
		assertEquals(activity.getString(R.string.uploadfile_success),
				ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		return rows;
	}

	/** Opens the backup screen, checks only the call log and takes Next. */
	private static BackupMainActivity backupScreen(MainActivity main) {
		main.findViewById(R.id.icon_backup).performClick();
		BackupMainActivity backup = Screens.startNext(main, BackupMainActivity.class);
		ListView modules = backup.getListView();
		backup.findViewById(R.id.backup_bt_select).performClick();
		int call = Screens.rows(modules).indexOf("Call log");
		modules.performItemClick(modules.getAdapter().getView(call, null, modules), call, call);
		backup.findViewById(R.id.btn_next).performClick();
		return backup;
	}

	/** The one zip in a cloud folder, checked to hold backup.xml, and the agent's row for it. */
	private static void assertUploaded(String server, String folder) throws Exception {
		File[] zips = CloudAgent.getFile(folder).listFiles();
		assertEquals(1, zips.length);
		assertTrue(BackupZip.readFile(zips[0].getPath(), "backup.xml").contains("<backupdate>"));
		assertTrue(rows(server).contains(folder + "/" + zips[0].getName()));
	}

	@Test
	public void backsUpPersonalDataToBaiduAndToSugarSyncAndUploadsTheZip() throws Exception {
		CloudAgent.setSignedIn(CloudAgent.TYPE_BAIDU, true);
		CloudAgent.setSignedIn(CloudAgent.TYPE_SUGARSYNC, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		BackupMainActivity backup = backupScreen(main);
		pickCloud(backup, R.id.button_baidu);
		assertEquals(Arrays.asList("Call log|Success"),
				upload(backup, R.string.backup_result, R.string.upload_baidu_title));
		assertUploaded("Baidu", "/Baidu/apps/Contacts_App/Backup");

		backup = backupScreen(main);
		pickCloud(backup, R.id.button_sugarsync);
		assertEquals(Arrays.asList("Call log|Success"),
				upload(backup, R.string.backup_result, R.string.upload_sugar_title));
		assertUploaded("SugarSync", "/SugarSync/magicBriefcase/Backup");
		// The zips waited in the staging folder only for the upload.
		assertEquals(0, new File(PhoneHost.getInternalRoot(), ".Backup").list().length);
	}

	@Test
	public void backsUpAppsToTheCloudAndUploadsTheirZips() throws Exception {
		CloudAgent.setSignedIn(CloudAgent.TYPE_BAIDU, true);
		String[] packages = { "com.example.maps", "com.example.notes" };
		for (String pkg : packages) {
			File folder = RuntimeEnvironment.getTempDirectory().create(pkg).toFile();
			File apk = new File(folder, "base.apk");
			Files.write(apk.toPath(), "apk bytes".getBytes());
			PhoneHost.installUserApp(pkg, apk);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.icon_backup).performClick();
		BackupMainActivity backup = Screens.startNext(main, BackupMainActivity.class);
		// The options menu's first item: Applications.
		shadowOf(backup).clickMenuItem(Menu.FIRST);
		final AppBackupActivity apps = Screens.startNext(backup, AppBackupActivity.class);
		Screens.waitFor("the app list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return apps.getListView().getAdapter() != null
						&& apps.getListView().getAdapter().getCount() == 2;
			}
		});
		apps.findViewById(R.id.backup_bt_select).performClick();
		apps.findViewById(R.id.backup_bt_backcup).performClick();
		pickCloud(apps, R.id.button_baidu);
		assertEquals(Arrays.asList("Applications|Success"),
				upload(apps, R.string.backup_item, R.string.upload_baidu_title));
		String[] zips = CloudAgent.getFile("/Baidu/apps/Contacts_App/BackupApp").list();
		Arrays.sort(zips);
		assertEquals(Arrays.asList("com.example.maps.zip", "com.example.notes.zip"),
				Arrays.asList(zips));
		assertTrue(rows("Baidu").contains(
				"/Baidu/apps/Contacts_App/BackupApp/com.example.notes.zip"));
	}
}
