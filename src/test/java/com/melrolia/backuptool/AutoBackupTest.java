package com.melrolia.backuptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.BrowserContract;
import android.provider.CallLog;
import android.widget.ListView;

import com.melrolia.backuptool.background.BackupGroundService;
import com.melrolia.backuptool.background.IBackupCallBack;
import com.melrolia.backuptool.background.IBackupService;
import com.melrolia.backuptool.setting.BackupSettingActivity;
import com.melrolia.backuptool.utils.BackupFilePreview;
import com.melrolia.backuptool.utils.BackupRestorePreference;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.host.cloudagent.CloudAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

/** The automatic backup to the cloud: its settings screen and its background service. */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Screens.install();
	}

	/**
	 * Opens the settings as another app does (the manifest exports the screen), through the
	 * screen's sign-in check, answering its dialog if it asks to sign in; then waits for the
	 * modules and for the agent's quota.
	 */
	private BackupSettingActivity openSettings(boolean signIn) throws Exception {
		Intent intent = new Intent().setClassName(mApp, BackupSettingActivity.class.getName());
		assertTrue(mApp.getPackageManager().getActivityInfo(intent.getComponent(), 0).exported);
		final BackupSettingActivity activity = Robolectric.buildActivity(
				BackupSettingActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		if (signIn) {
			AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(activity.getString(R.string.request_cloudstorage),
					shadowOf(request).getMessage().toString());
			request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		Screens.waitFor("the modules", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				CloudAgent.awaitIdle();
				ListView list = activity.getListView();
				return list.isShown() && list.getAdapter() != null;
			}
		});
		return activity;
	}

	/** Presses OK, then OK in the dialog it shows, whose message it returns. */
	private static String save(BackupSettingActivity activity) {
		activity.findViewById(R.id.backup_bt_backcup).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1001, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("backup_setting_result",
				false));
		assertTrue(activity.isFinishing());
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void savesTheChosenModulesAfterSignInAndWarnsOfLittleCloudSpace() throws Exception {
		// A phone without the sound recorder: its module is not offered.
		shadowOf(mApp.getPackageManager()).removePackage("com.android.soundrecorder");
		BackupSettingActivity activity = openSettings(true);
		ListView list = activity.getListView();
		List<String> rows = Screens.rows(list);
		assertEquals(Arrays.asList("Contacts", "Email"), Arrays.asList(rows.get(0), rows.get(11)));
		assertEquals(12, rows.size());
		// Contacts unchecked, Email checked, the other defaults kept.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		list.performItemClick(list.getAdapter().getView(11, null, list), 11, 11);
		assertEquals(activity.getString(R.string.setting_complete), save(activity));
		assertTrue(BackupRestorePreference.isBackupOn(mApp));
		assertEquals(0x2 | 0x4 | 0x8 | 0x20 | 0x100 | 0x200 | 0x400,
				BackupRestorePreference.getBackupModules(mApp));

		// Signed in now, with under 10 MiB left on the cloud.
		CloudAgent.setLimit(CloudAgent.TYPE_BAIDU, 5 * 1024 * 1024);
		assertEquals(activity.getString(R.string.no_enough_space_oncloud),
				save(openSettings(false)));
	}

	@Test
	public void backsUpTheSavedModulesInTheBackgroundAndUploadsTheZip() throws Exception {
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, "5550001");
		mApp.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
		ContentValues bookmark = new ContentValues();
		bookmark.put("title", "News");
		bookmark.put("url", "https://news.example.com/");
		mApp.getContentResolver().insert(BrowserContract.Bookmarks.CONTENT_URI, bookmark);
		BackupRestorePreference.setBackupModules(mApp, "Call log", "enable");
		BackupRestorePreference.setBackupModules(mApp, "Bookmarks", "enable");

		final List<String> events = new CopyOnWriteArrayList<String>();
		IBackupService backup = bind(events);
		// The agent's first listing, from the bind, fails until the account is signed in.
		ShadowLooper.idleMainLooper();
		CloudAgent.awaitIdle();
		ShadowLooper.idleMainLooper();
		assertFalse(backup.hasLoginAccount());
		CloudAgent.setSignedIn(CloudAgent.TYPE_BAIDU, true);
		assertTrue(backup.hasLoginAccount());
		backup.reqEnoughSpace();
		backup.startBackup();
		Screens.waitFor("the finish", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return events.contains("finish true");
			}
		});
		assertEquals(Arrays.asList("upload 1 2", "space true", "start true", "item 512 1/1",
				"end 512 0", "item 32768 1/1", "end 32768 0", "upload 2 0", "upload 2 1", "upload 1 0",
				"upload 1 1", "upload 3 0", "progress 100", "upload 3 1", "finish true"), events);
		File[] uploaded = CloudAgent.getFile(Constants.BAIDU_DIR_BACKUP_DATA).listFiles();
		assertEquals(1, uploaded.length);
		assertTrue(uploaded[0].getName().matches("\\d{14}\\.zip"));
		assertEquals(ModuleType.TYPE_CALLLOG | ModuleType.TYPE_BOOKMARKS,
				new BackupFilePreview(uploaded[0], true).getBackupModules());
	}

	@Test
	public void aModuleWithNoBackgroundComposerEndsTheRunAndTheNextStartIsTaken() throws Exception {
		BackupRestorePreference.setBackupModules(mApp, "Email", "enable");
		List<String> events = new CopyOnWriteArrayList<String>();
		IBackupService backup = bind(events);
		ShadowLooper.idleMainLooper();
		CloudAgent.awaitIdle();
		ShadowLooper.idleMainLooper();
		events.clear();
		backup.startBackup();
		backup.startBackup();
		assertEquals(Arrays.asList("start true", "finish false", "start true", "finish false"),
				events);
	}

	/** Binds the background service as a client app does; its callbacks go into events. */
	private IBackupService bind(final List<String> events) throws Exception {
		Intent intent = new Intent("com.melrolia.backuptool.background.IBackupService")
				.setPackage(mApp.getPackageName());
		assertEquals(BackupGroundService.class.getName(),
				mApp.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		IBackupService backup = IBackupService.Stub.asInterface(Robolectric
				.setupService(BackupGroundService.class).onBind(intent));
		backup.registerCallback("client", new IBackupCallBack.Stub() {
			public void onStartService(boolean accepted) {
				events.add("start " + accepted);
			}

			public void onOneStartBackup(int type, int progress, int count) {
				events.add("item " + type + " " + progress + "/" + count);
			}

			public void onOneEndBackup(int type, int result) {
				events.add("end " + type + " " + result);
			}

			public void onFinish(boolean success) {
				events.add("finish " + success);
			}

			public void onBackupError(int errType) {
				events.add("error " + errType);
			}

			public void onUpload(int uploadType, int uploadState) {
				events.add("upload " + uploadType + " " + uploadState);
			}

			public void onUploadProcess(int percent) {
				events.add("progress " + percent);
			}

			public void resHasEnoughSpace(boolean enough) {
				events.add("space " + enough);
			}
		});
		return backup;
	}
}
