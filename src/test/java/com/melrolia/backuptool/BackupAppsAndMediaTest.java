package com.melrolia.backuptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ListView;

import com.melrolia.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BackupAppsAndMediaTest {
	private static final String PKG = "com.example.notes";

	@Before
	public void setUp() throws Exception {
		Screens.install();
		File apk = new File(RuntimeEnvironment.getTempDirectory().create("notes-code").toFile(),
				"base.apk");
		Files.write(apk.toPath(), "apk bytes".getBytes());
		PhoneHost.installUserApp(PKG, apk);
		File photo = new File(PhoneHost.getInternalRoot(), "DCIM/Camera/a.jpg");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		ContentValues row = new ContentValues();
		row.put(MediaStore.Files.FileColumns.DATA, photo.getPath());
		row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, 1);
		RuntimeEnvironment.getApplication().getContentResolver().insert(
				MediaStore.Files.getContentUri("external"), row);
	}

	/** The backup screen's menu item with that title. */
	private static void openFromMenu(BackupMainActivity backup, int title) {
		Menu menu = shadowOf(backup).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (backup.getString(title).contentEquals(item.getTitle())) {
				backup.onOptionsItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu item " + backup.getString(title));
	}

	@Test
	public void backsUpTheCheckedAppsAndPhotoFolders() throws Exception {
		BackupMainActivity backup = Robolectric.buildActivity(BackupMainActivity.class).setup()
				.get();
		openFromMenu(backup, R.string.backup_app);
		final AppBackupActivity apps = Screens.startNext(backup, AppBackupActivity.class);
		Screens.waitFor("the app list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return apps.getListView().getAdapter() != null
						&& apps.getListView().getAdapter().getCount() == 1;
			}
		});
		ListView list = apps.getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		apps.findViewById(R.id.backup_bt_backcup).performClick();
		ShadowActivity.IntentForResult forResult = shadowOf(apps).getNextStartedActivityForResult();
		SelectStorageActivity storage = Robolectric.buildActivity(SelectStorageActivity.class,
				forResult.intent).setup().get();
		storage.findViewById(R.id.button_internal).performClick();
		shadowOf(apps).receiveResult(forResult.intent, shadowOf(storage).getResultCode(),
				shadowOf(storage).getResultIntent());
		AlertDialog result = Screens.waitForDialog(apps.getString(R.string.backup_item));
		assertEquals(Arrays.asList("Applications|Success"), Screens.rows(result.getListView()));
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		File appFolder = new File(PhoneHost.getInternalRoot(), "backup/App");
		assertTrue(new File(appFolder, PKG + ".apk").isFile());
		assertTrue(new File(appFolder, PKG + ".tar").isFile());

		openFromMenu(backup, R.string.backup_multimedia);
		final MediaBackupActivity media = Screens.startNext(backup, MediaBackupActivity.class);
		final GridView grid = (GridView) media.findViewById(R.id.grid_view);
		Screens.waitFor("the photo folders", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return grid.getAdapter() != null && grid.getAdapter().getCount() == 1;
			}
		});
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		media.findViewById(R.id.backup_bt_backcup).performClick();
		result = Screens.waitForDialog(media.getString(R.string.backup_item));
		assertEquals(Arrays.asList("Photos and videos|Success"),
				Screens.rows(result.getListView()));
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		File[] backups = new File(PhoneHost.getSdCardRoot(), "backup/Multimedia").listFiles();
		assertEquals(1, backups.length);
		assertTrue(new File(backups[0], "DCIM/Camera/a.jpg").isFile());

		openFromMenu(backup, R.string.auto_backup);
		assertEquals("com.melrolia.backuptool.setting.BackupSettingActivity", shadowOf(backup)
				.getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
