package com.melrolia.backuptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
	@Before
	public void setUp() {
		Screens.install();
	}

	private static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/** A call-log backup folder as BackupEngine writes it. */
	private static void folderBackup(File volume, String date, String number) throws IOException {
		write(new File(volume, "backup/Data/" + date + "/Calllog/calllog.txt"),
				"BEGIN:CALLLOG\nNUMBER:" + number + "\nDATE:1700000000000\nDURATION:42\nTYPE:1\n"
						+ "END:CALLLOG\n");
	}

	private static List<String> callLog() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER }, null, null,
				CallLog.Calls.NUMBER);
		List<String> numbers = new ArrayList<String>();
		while (c.moveToNext()) {
			numbers.add(c.getString(0));
		}
		c.close();
		return numbers;
	}

	private static RestoreActivityNew openList(int pathType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RestoreActivityNew.class)
				.putExtra("path_type", pathType);
		return Robolectric.buildActivity(RestoreActivityNew.class, intent).setup().get();
	}

	/** Waits for the scan, then the rows of the backup list. */
	private static ListView waitForList(final RestoreActivityNew activity) throws Exception {
		Screens.waitFor("backup list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView list = (ListView) activity.findViewById(android.R.id.list);
				return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listsTheBackupsOfEachStorageAndDeletesTheSelectedOnes() throws Exception {
		folderBackup(PhoneHost.getInternalRoot(), "20240101120000", "5550001");
		folderBackup(PhoneHost.getInternalRoot(), "20240102120000", "5550002");
		write(new File(PhoneHost.getInternalRoot(), "backup/App/com.example.notes.apk"), "apk");
		folderBackup(PhoneHost.getSdCardRoot(), "20240103120000", "5550003");
		write(new File(PhoneHost.getSdCardRoot(), "backup/Multimedia/DCIM/Camera/a.jpg"), "jpg");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.icon_restore).performClick();
		SelectStorageActivity storage = Screens.startNext(main, SelectStorageActivity.class);
		storage.findViewById(R.id.button_internal).performClick();
		RestoreActivityNew internal = Screens.startNext(storage, RestoreActivityNew.class);
		List<String> rows = Screens.rows(waitForList(internal));
		assertEquals(3, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("20240102120000|Call log|"));
		assertTrue(rows.get(1), rows.get(1).startsWith("20240101120000|Call log|"));
		assertEquals("Applications", rows.get(2));

		storage.findViewById(R.id.button_sdcard).performClick();
		RestoreActivityNew sdCard = Screens.startNext(storage, RestoreActivityNew.class);
		rows = Screens.rows(waitForList(sdCard));
		assertTrue(rows.get(0), rows.get(0).startsWith("20240103120000|Call log|"));
		assertEquals(Arrays.asList("Applications", "Photos and videos"), rows.subList(1, 3));

		// Select mode: check the newest internal backup and delete it.
		View actionBar = internal.getActionBar().getCustomView();
		actionBar.findViewById(R.id.icon_edit).performClick();
		ListView list = (ListView) internal.findViewById(android.R.id.list);
		click(list, 0);
		actionBar.findViewById(R.id.icon_ok).performClick();
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		ShadowLooper.idleMainLooper();
		final File deleted = new File(PhoneHost.getInternalRoot(), "backup/Data/20240102120000");
		Screens.waitFor("the deletion and the new scan", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !deleted.exists() && internal.findViewById(android.R.id.list) != null
						&& ((ListView) internal.findViewById(android.R.id.list)).getAdapter()
								.getCount() == 2;
			}
		});
		assertTrue(new File(PhoneHost.getInternalRoot(), "backup/Data/20240101120000").exists());
	}

	/** Opens the detail of the list's first backup and restores it with the chosen mode. */
	private List<String> restore(RestoreActivityNew activity, int mode, String... passwords)
			throws Exception {
		click(waitForList(activity), 0);
		ListView modules = (ListView) activity.findViewById(R.id.restoredetail_list);
		assertEquals(Arrays.asList("Call log"), Screens.rows(modules));
		activity.findViewById(R.id.restoredetail_bt_restore).performClick();
		ShadowLooper.idleMainLooper();
		for (final String password : passwords) {
			final android.app.Dialog dialog = ShadowDialog.getLatestDialog();
			((TextView) dialog.findViewById(R.id.etpwd)).setText(password);
			dialog.findViewById(R.id.ok).performClick();
			Screens.waitFor("the decryption", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return ShadowDialog.getLatestDialog() != dialog;
				}
			});
		}
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("Import|Add backed-up items to the existing data",
				"Replace|Delete existing data, then restore"), Screens.rows(confirm.getListView()));
		confirm.getListView().performItemClick(null, mode, mode);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog result = Screens.waitForDialog(activity.getString(R.string.restore_result));
		List<String> rows = Screens.rows(result.getListView());
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return rows;
	}

	@Test
	public void restoresPersonalDataByImportAndReplaceAndAnEncryptedBackupWithItsPassword()
			throws Exception {
		folderBackup(PhoneHost.getInternalRoot(), "20240101120000", "5550001");
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, "5559999");
		RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI,
				call);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class)
				.setup();
		RestoreActivityNew activity = openList(0);

		assertEquals(Arrays.asList("Call log|Success"), restore(activity, 0));
		assertEquals(Arrays.asList("5550001", "5559999"), callLog());
		assertEquals(Arrays.asList("Call log|Success"), restore(activity, 1));
		assertEquals(Arrays.asList("5550001"), callLog());

		// A password-protected zip: a wrong password is refused, the right one restores.
		BackupZip zip = new BackupZip(new File(PhoneHost.getInternalRoot(),
				"backup/Data/20240102120000.zip").getPath(), true, "123456");
		zip.addFile("calllog/calllog1.txt", "number:5550002\ndate:1700000000000\nduration:42\n"
				+ "type:1\nformatted_number:5550002\n");
		zip.addFile("backup.xml", "<root><apname>BACKUP TOOL UPDATE</apname>"
				+ "<backupdate>20240102120000</backupdate><component_list>"
				+ "<component id=\"calllog\"><count>1</count></component>"
				+ "</component_list></root>");
		zip.finish();
		activity = openList(0);
		assertEquals(Arrays.asList("Call log|Success"), restore(activity, 1, "654321", "123456"));
		assertEquals(activity.getString(R.string.password_error), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("5550002"), callLog());

		main.pause().resume();
		TextView restoreTime = (TextView) main.get().findViewById(R.id.id_restore_time);
		assertEquals(View.VISIBLE, restoreTime.getVisibility());
		assertTrue(restoreTime.getText().toString().startsWith("Last restore:"));
		assertFalse(new File(activity.getCacheDir(), "restore.zip").exists());
	}

	@Test
	public void theMergedListShowsTheBackupsOfBothStoragesAndTheCloudAndRestoresOne()
			throws Exception {
		folderBackup(PhoneHost.getInternalRoot(), "20240101120000", "5550001");
		folderBackup(PhoneHost.getSdCardRoot(), "20240103120000", "5550003");
		RestoreActivity activity = openMergedList(6);
		List<String> rows = Screens.rows((ListView) activity.findViewById(android.R.id.list));
		assertEquals(Arrays.asList("20240103120000|Call log|79 B", "20240101120000|Call log|79 B"),
				rows.subList(0, 2));
		assertEquals("No data", rows.get(3));
		assertEquals("No data", rows.get(5));

		assertEquals(Arrays.asList("Call log|Success"), restore(activity, 0));
		assertEquals(Arrays.asList("5550003"), callLog());
	}

	@Test
	public void aBackupFolderWithNoKnownModuleStillShowsInTheMergedList() throws Exception {
		write(new File(PhoneHost.getInternalRoot(), "backup/Data/20240105120000/readme.txt"), "x");
		RestoreActivity activity = openMergedList(5);
		List<String> rows = Screens.rows((ListView) activity.findViewById(android.R.id.list));
		assertTrue(rows.get(0), rows.get(0).startsWith("20240105120000|"));
	}

	/** Starts the merged list by its class name, as another app does, and waits for its rows. */
	private static RestoreActivity openMergedList(final int rows) throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
				RestoreActivity.class.getName());
		final RestoreActivity activity = Robolectric.buildActivity(RestoreActivity.class, intent)
				.setup().get();
		Screens.waitFor("the local and the cloud rows", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView list = (ListView) activity.findViewById(android.R.id.list);
				return list != null && list.getAdapter() != null
						&& list.getAdapter().getCount() == rows;
			}
		});
		return activity;
	}
}
