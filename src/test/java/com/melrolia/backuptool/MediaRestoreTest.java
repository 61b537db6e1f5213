package com.melrolia.backuptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;

import com.melrolia.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MediaRestoreTest {
	@Before
	public void setUp() {
		Screens.install();
	}

	@Test
	public void restoresTheCheckedPhotoFoldersOfABackupAndAsksForTheSdCard() throws Exception {
		File photo = new File(PhoneHost.getSdCardRoot(),
				"backup/Multimedia/20240101120000/DCIM/Camera/a.jpg");
		photo.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(photo);
		out.write(new byte[] { 1, 2, 3 });
		out.close();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RestoreActivityNew.class)
				.putExtra("path_type", 1);
		final RestoreActivityNew restore = Robolectric.buildActivity(RestoreActivityNew.class,
				intent).setup().get();
		Screens.waitFor("backup list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView list = (ListView) restore.findViewById(android.R.id.list);
				return list != null && Screens.rows(list).contains("Photos and videos");
			}
		});
		ListView list = (ListView) restore.findViewById(android.R.id.list);
		int row = Screens.rows(list).indexOf("Photos and videos");
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		final MediaRestoreActivity media = Screens.startNext(restore, MediaRestoreActivity.class);
		Screens.waitFor("media backups", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView l = (ListView) media.findViewById(android.R.id.list);
				return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 1;
			}
		});
		ListView backups = (ListView) media.findViewById(android.R.id.list);
		assertTrue(Screens.rows(backups).get(0), Screens.rows(backups).get(0).startsWith("20240101120000"));
		backups.performItemClick(backups.getAdapter().getView(0, null, backups), 0, 0);
		MediaRestoreDetailActivity detail = Screens.startNext(media, MediaRestoreDetailActivity.class);
		GridView grid = (GridView) detail.findViewById(R.id.grid_view);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);

		// Without the SD card (its folder gone) the restore asks for it (dialog 2007).
		File sdCard = PhoneHost.getSdCardRoot();
		File away = new File(sdCard.getPath() + ".away");
		PhoneHost.setSdCardState(Environment.MEDIA_REMOVED);
		assertTrue(sdCard.renameTo(away) && sdCard.createNewFile());
		detail.findViewById(R.id.backup_bt_backcup).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(detail.getString(R.string.nosdcard_notice)));
		ShadowDialog.getLatestDialog().dismiss();
		assertTrue(sdCard.delete() && away.renameTo(sdCard));
		PhoneHost.setSdCardState(Environment.MEDIA_MOUNTED);

		detail.findViewById(R.id.backup_bt_backcup).performClick();
		AlertDialog result = Screens.waitForDialog(detail.getString(R.string.restore_result));
		assertEquals(Arrays.asList("Photos and videos|Success"), Screens.rows(result.getListView()));
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(new File(PhoneHost.getInternalRoot(), "DCIM/Camera/a.jpg").isFile());
	}
}
