package com.melrolia.backuptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.SDCardUtils;
import com.melrolia.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupMainActivityTest {
	@Before
	public void setUp() {
		Screens.install();
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, "5551234");
		call.put(CallLog.Calls.DATE, 1700000000000L);
		call.put(CallLog.Calls.DURATION, 42);
		call.put(CallLog.Calls.TYPE, 1);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI,
				call);
	}

	/** Backup screen, Next, the storage picker and its answer, the progress and the result. */
	private List<String> backUp(MainActivity main, int storageButton, String... passwords)
			throws Exception {
		main.findViewById(R.id.icon_backup).performClick();
		BackupMainActivity backup = Screens.startNext(main, BackupMainActivity.class);
		ListView modules = (ListView) backup.findViewById(android.R.id.list);
		assertEquals(ModuleType.initTypes(backup).length, modules.getAdapter().getCount());
		assertFalse(Screens.rows(modules).isEmpty());

		backup.findViewById(R.id.btn_next).performClick();
		ShadowActivity.IntentForResult forResult = shadowOf(backup)
				.getNextStartedActivityForResult();
		assertEquals("backup", forResult.intent.getStringExtra("ap_action"));
		SelectStorageActivity storage = Robolectric.buildActivity(SelectStorageActivity.class,
				forResult.intent).setup().get();
		storage.findViewById(storageButton).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog encrypt = (AlertDialog) ShadowDialog.getLatestDialog();
		if (passwords.length == 0) {
			encrypt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		} else {
			encrypt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			Dialog password = ShadowDialog.getLatestDialog();
			for (String p : passwords) {
				((EditText) password.findViewById(R.id.etpwd)).setText(p);
				password.findViewById(R.id.ok).performClick();
				ShadowLooper.idleMainLooper();
			}
		}
		assertTrue(storage.isFinishing());
		shadowOf(backup).receiveResult(forResult.intent, shadowOf(storage).getResultCode(),
				shadowOf(storage).getResultIntent());

		AlertDialog result = Screens.waitForDialog(backup.getString(R.string.backup_result));
		List<String> rows = Screens.rows(result.getListView());
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(backup.isFinishing());
		return rows;
	}

	private static File[] backups(File volume) {
		return new File(volume, "backup/Data").listFiles();
	}

	@Test
	public void backsUpPersonalDataToInternalStorageAndToTheSdCardWithAPassword()
			throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
				.setup();
		MainActivity main = controller.get();
		assertEquals(View.GONE, main.findViewById(R.id.id_backup_time).getVisibility());

		List<String> rows = backUp(main, R.id.button_internal);
		assertEquals(ModuleType.initTypes(main).length, rows.size());
		assertTrue(rows.toString(), rows.contains("Call log|Success"));
		assertTrue(rows.toString(), rows.contains("Bookmarks|No content"));
		File[] internal = backups(PhoneHost.getInternalRoot());
		assertEquals(1, internal.length);
		assertTrue(new File(internal[0], "Calllog/calllog.txt").isFile());

		// A password of five characters is refused; six are taken.
		rows = backUp(main, R.id.button_sdcard, "12345", "123456");
		assertEquals(main.getString(R.string.password_len), ShadowToast.getTextOfLatestToast());
		assertTrue(rows.toString(), rows.contains("Call log|Success"));
		File[] sdCard = backups(PhoneHost.getSdCardRoot());
		assertEquals(1, sdCard.length);
		assertTrue(sdCard[0].getName().endsWith(".zip"));
		assertTrue(BackupZip.isEncrypted(sdCard[0].getPath()));

		controller.pause().resume();
		assertEquals(View.VISIBLE, main.findViewById(R.id.id_backup_time).getVisibility());
		assertTrue(((TextView) main.findViewById(R.id.id_backup_time)).getText().toString()
				.startsWith("Last backup:"));
	}

	@Test
	public void anEncryptedBackupGoesToTheVolumeTappedLast() {
		SelectStorageActivity storage = Robolectric.buildActivity(SelectStorageActivity.class,
				new Intent().putExtra("ap_action", "backup")).setup().get();
		// Internal storage, OK, then Cancel in the password dialog; then the SD card.
		for (int button : new int[] { R.id.button_internal, R.id.button_sdcard }) {
			storage.findViewById(button).performClick();
			ShadowLooper.idleMainLooper();
			((AlertDialog) ShadowDialog.getLatestDialog())
					.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			if (button == R.id.button_internal) {
				ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
			}
		}
		Dialog password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.etpwd)).setText("123456");
		password.findViewById(R.id.ok).performClick();
		assertEquals(SDCardUtils.TYPE_SDCARD,
				shadowOf(storage).getResultIntent().getIntExtra("path_type", -1));
	}
}
