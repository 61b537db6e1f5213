package com.melrolia.backuptool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.BrowserContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.BackupFilePreview;
import com.melrolia.backuptool.utils.BackupRestorePreference;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.SDCardUtils;
import com.melrolia.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The backup and restore jobs driven through BackupService and RestoreService as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	private static final Uri SMS = Uri.parse("content://sms");
	private static final String PKG = "com.example.notes";
	private static final byte[] APK = "apk bytes".getBytes();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final ContentResolver mResolver = mApp.getContentResolver();
	private BackupService.BackupBinder mBackup;
	private RestoreService.RestoreBinder mRestore;

	@Before
	public void setUp() {
		PhoneHost.install();
		mBackup = (BackupService.BackupBinder) Robolectric.setupService(BackupService.class)
				.onBind(new Intent());
		mRestore = (RestoreService.RestoreBinder) Robolectric.setupService(RestoreService.class)
				.onBind(new Intent());
	}

	/** Hears the backup as the screens do; pauses at the first item when asked to. */
	static class BackupEvents implements BackupService.OnBackupStatusListener {
		final List<String> mEvents = new CopyOnWriteArrayList<String>();
		final CountDownLatch mEnd = new CountDownLatch(1);
		final CountDownLatch mPaused = new CountDownLatch(1);
		BackupService.BackupBinder mPauseAtFirstItem;
		volatile Thread mWorker;
		volatile BackupEngine.BackupResultType mResult;
		volatile String mFile;
		volatile List<String> mResults;

		public void onComposerChanged(Composer composer) {
		}

		public void onComposerChanged(int type, int max) {
			mEvents.add("start " + type);
		}

		public void onProgressChanged(Composer composer, int progress) {
		}

		public void onProgressChange(int progress) {
			mEvents.add("item " + progress);
			if (mPauseAtFirstItem != null && mPaused.getCount() > 0) {
				mPauseAtFirstItem.pauseBackup();
				mWorker = Thread.currentThread();
				mPaused.countDown();
			}
		}

		public void onBackupErr(IOException e) {
			mEvents.add("error " + e);
		}

		public void onBackupEnd(BackupEngine.BackupResultType result,
				ArrayList<ResultDialog.ResultEntity> list, String networkFileName) {
			mResult = result;
			mFile = networkFileName;
			mResults = results(list);
			mEnd.countDown();
		}

		public void onBackupEnd(BackupEngine.BackupResultType result,
				ArrayList<ResultDialog.ResultEntity> list, ArrayList<ResultDialog.ResultEntity> appList) {
		}
	}

	static class RestoreEvents implements RestoreService.OnRestoreStatusListener {
		final List<String> mEvents = new CopyOnWriteArrayList<String>();
		final CountDownLatch mEnd = new CountDownLatch(1);
		final CountDownLatch mPaused = new CountDownLatch(1);
		RestoreService.RestoreBinder mPauseAtFirstItem;
		volatile Thread mWorker;
		volatile boolean mSuccess;
		volatile List<String> mResults;

		public void onComposerChanged(int type, int max) {
			mEvents.add("start " + type);
		}

		public void onProgressChanged(Composer composer, int num) {
			mEvents.add("item " + num);
			if (mPauseAtFirstItem != null && mPaused.getCount() > 0) {
				mPauseAtFirstItem.pauseRestore();
				mWorker = Thread.currentThread();
				mPaused.countDown();
			}
		}

		public void onRestoreEnd(boolean success, ArrayList<ResultDialog.ResultEntity> list) {
			mSuccess = success;
			mResults = results(list);
			mEnd.countDown();
		}

		public void onRestoreErr(IOException e) {
			mEvents.add("error " + e);
		}
	}

	static List<String> results(List<ResultDialog.ResultEntity> list) {
		List<String> results = new ArrayList<String>();
		for (ResultDialog.ResultEntity item : list) {
			results.add(item.getType() + "=" + item.getResult());
		}
		return results;
	}

	private static void await(CountDownLatch latch) throws InterruptedException {
		assertTrue("the worker thread did not finish", latch.await(60, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the worker thread parks on the engine's pause. */
	private static void awaitParked(Thread worker) throws InterruptedException {
		for (int i = 0; worker.getState() != Thread.State.WAITING; i++) {
			assertTrue("the worker thread did not pause", i < 600);
			Thread.sleep(50);
		}
	}

	private BackupEvents startBackup(List<Integer> modules, int storage, String password) {
		BackupEvents events = new BackupEvents();
		mBackup.setOnBackupChangedListner(events);
		mBackup.setBackupModelList(new ArrayList<Integer>(modules));
		mBackup.setMediaArgs(new ArrayList<String>());
		mBackup.setStorageType(storage);
		mBackup.setEncryption(password != null);
		mBackup.setPassword(password);
		return events;
	}

	private BackupEvents backup(List<Integer> modules, int storage, String password)
			throws InterruptedException {
		BackupEvents events = startBackup(modules, storage, password);
		assertTrue(mBackup.startBackup(storage));
		await(events.mEnd);
		assertEquals(5, mBackup.getState());
		return events;
	}

	/** Restores what the backup reports, as the restore screen offers it. */
	private RestoreEvents restore(String file, int command) throws InterruptedException {
		RestoreEvents events = startRestore(file, command, null);
		await(events.mEnd);
		assertEquals(5, mRestore.getState());
		return events;
	}

	private RestoreEvents startRestore(String file, int command, RestoreService.RestoreBinder pause) {
		BackupFilePreview preview = new BackupFilePreview(new File(file), true);
		int mask = new File(file).isFile() ? preview.getBackupModules() : preview.getBackupModules(mApp);
		ArrayList<Integer> modules = new ArrayList<Integer>();
		for (int type = 1; type <= 32768; type <<= 1) {
			if ((mask & type) != 0) {
				modules.add(type);
			}
		}
		RestoreEvents events = new RestoreEvents();
		events.mPauseAtFirstItem = pause;
		mRestore.setOnRestoreChangedListner(events);
		mRestore.setRestoreModelList(modules);
		mRestore.startRestore(file, command);
		return events;
	}

	private static ContentValues values(Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], pairs[i + 1].toString());
		}
		return values;
	}

	private void addSms(String address, String body, long date) {
		mResolver.insert(SMS, values("address", address, "body", body, "date", date, "type", 1,
				"read", 1, "locked", 0, "seen", 1));
	}

	private void addCall(String number, long date) {
		mResolver.insert(CallLog.Calls.CONTENT_URI, values("number", number, "date", date,
				"duration", 42, "type", 1));
	}

	/** Two SMS, a call, a bookmark and a contact. */
	private void addData() {
		addSms("+15550001", "see you at 8", 1700000000000L);
		addSms("+15550002", "on my way", 1700000100000L);
		addCall("+15550100", 1700000200000L);
		mResolver.insert(BrowserContract.Bookmarks.CONTENT_URI, values("title", "News", "url",
				"https://news.example.com/", "folder", 0));
		long rawId = ContentUris.parseId(mResolver.insert(ContactsContract.RawContacts.CONTENT_URI,
				new ContentValues()));
		mResolver.insert(ContactsContract.Data.CONTENT_URI, values(ContactsContract.Data.RAW_CONTACT_ID,
				rawId, ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
				ContactsContract.Data.DATA1, "Alice Smith"));
	}

	private List<String> rows(Uri uri, String... columns) {
		List<String> rows = new ArrayList<String>();
		Cursor cursor = mResolver.query(uri, columns, null, null, null);
		while (cursor.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < columns.length; i++) {
				row.append(i > 0 ? "|" : "").append(cursor.getString(i));
			}
			rows.add(row.toString());
		}
		cursor.close();
		Collections.sort(rows);
		return rows;
	}

	/** The SMS, calls and bookmarks the restore composers bring back (a zip adds "\r" to SMS bodies). */
	private List<String> data() {
		List<String> data = rows(SMS, "address", "date");
		data.addAll(rows(CallLog.Calls.CONTENT_URI, "number", "date"));
		data.addAll(rows(BrowserContract.Bookmarks.CONTENT_URI, "title", "url"));
		return data;
	}

	private void clearData() {
		mResolver.delete(SMS, null, null);
		mResolver.delete(CallLog.Calls.CONTENT_URI, null, null);
		mResolver.delete(BrowserContract.Bookmarks.CONTENT_URI, null, null);
	}

	private static File onlyChild(File folder) {
		File[] children = folder.listFiles();
		assertEquals(Arrays.toString(children), 1, children.length);
		return children[0];
	}

	private static List<String> names(File folder) {
		List<String> names = new ArrayList<String>(Arrays.asList(folder.list()));
		Collections.sort(names);
		return names;
	}

	private static List<Integer> allModules() {
		List<Integer> modules = new ArrayList<Integer>();
		for (int type : Constants.AP_TYPES_UPDATE) {
			modules.add(type);
		}
		return modules;
	}

	/** The outcomes of the given modules, in the order of the results. */
	private static List<String> outcomes(List<String> results, Integer... types) {
		List<String> picked = new ArrayList<String>();
		for (String result : results) {
			if (Arrays.asList(types).contains(Integer.valueOf(result.split("=")[0]))) {
				picked.add(result);
			}
		}
		return picked;
	}

	private static List<Integer> starts(List<String> events) {
		List<Integer> starts = new ArrayList<Integer>();
		for (String event : events) {
			if (event.startsWith("start ")) {
				starts.add(Integer.valueOf(event.substring(6)));
			}
		}
		return starts;
	}

	@Test
	public void backsUpEveryModuleToInternalStorageSdCardAndAnEncryptedZip() throws Exception {
		addData();
		List<Integer> modules = allModules();

		BackupEvents internal = backup(modules, 0, null);
		assertEquals(BackupEngine.BackupResultType.Success, internal.mResult);
		assertEquals(modules, starts(internal.mEvents));
		int sms = internal.mEvents.indexOf("start 2");
		assertEquals(Arrays.asList("start 2", "item 1", "item 2", "start 4"),
				internal.mEvents.subList(sms, sms + 4));
		assertEquals(Arrays.asList("1=0", "2=0", "4=-2", "8=-2", "512=0", "2048=0", "32768=0"),
				outcomes(internal.mResults, 1, 2, 4, 8, 512, 2048, 32768));
		File folder = onlyChild(new File(PhoneHost.getInternalRoot(), "backup/Data"));
		assertTrue(folder.getName().matches("\\d{14}"));
		assertTrue(names(folder).containsAll(Arrays.asList("Bookmarks", "Calllog", "Contact", "Sms")));
		assertTrue(new File(folder, "Sms/sms.vmsg").length() > 0);

		BackupEvents sdCard = backup(modules, 1, null);
		assertEquals(internal.mResults, sdCard.mResults);
		assertEquals(names(folder), names(onlyChild(new File(PhoneHost.getSdCardRoot(), "backup/Data"))));

		BackupEvents encrypted = backup(modules, 0, "123456");
		assertEquals(BackupEngine.BackupResultType.Success, encrypted.mResult);
		assertTrue(encrypted.mFile, encrypted.mFile.startsWith(folder.getParent() + "/")
				&& encrypted.mFile.matches(".*/\\d{14}\\.zip") && new File(encrypted.mFile).isFile());
		assertTrue(BackupZip.isEncrypted(encrypted.mFile));
		assertEquals(0x1 | 0x2 | 0x200 | 0x8000, new BackupFilePreview(new File(encrypted.mFile), true)
				.getBackupModules() & (0x1 | 0x2 | 0x4 | 0x8 | 0x200 | 0x8000));
	}

	private void installApp() throws IOException {
		File apk = RuntimeEnvironment.getTempDirectory().create("notes-code").resolve("base.apk").toFile();
		Files.write(apk.toPath(), APK);
		PhoneHost.installUserApp(PKG, apk);
	}

	/** A photo and a video in two folders of the internal storage, and a picture in a third. */
	private List<String> addMedia() throws IOException {
		List<String> parents = new ArrayList<String>();
		String[] files = { "DCIM/Camera/a.jpg", "Movies/b.mp4", "Pictures/c.png" };
		int[] types = { 1, 3, 1 };
		for (int i = 0; i < files.length; i++) {
			File file = new File(PhoneHost.getInternalRoot(), files[i]);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), files[i].getBytes());
			ContentValues values = new ContentValues();
			values.put(MediaStore.Files.FileColumns.DATA, file.getPath());
			values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, types[i]);
			Uri uri = mResolver.insert(MediaStore.Files.getContentUri("external"), values);
			Cursor cursor = mResolver.query(uri, new String[] { MediaStore.Files.FileColumns.PARENT },
					null, null, null);
			cursor.moveToFirst();
			parents.add(cursor.getString(0));
			cursor.close();
		}
		return parents;
	}

	/** Backs up the photo and video folders as MediaBackupActivity does; returns the backup folder. */
	private File backupMedia() throws Exception {
		List<String> parents = addMedia();
		BackupEvents events = startBackup(Arrays.asList(128), 1, null);
		mBackup.setMediaArgs(new ArrayList<String>(parents.subList(0, 2)));
		assertTrue(mBackup.startBackup(1));
		await(events.mEnd);
		assertEquals(BackupEngine.BackupResultType.Success, events.mResult);
		assertEquals(Arrays.asList("start 128", "item 1", "item 2"), events.mEvents);
		assertEquals(Arrays.asList("128=0"), events.mResults);
		return onlyChild(new File(SDCardUtils.getMultimediaPath(mApp)));
	}

	@Test
	public void backsUpSelectedAppsAndPhotoAndVideoFolders() throws Exception {
		installApp();
		// The app screen may follow an encrypted backup of the engine it shares.
		backup(Arrays.asList(512), 0, "123456");
		BackupEvents apps = new BackupEvents();
		mBackup.setOnBackupChangedListner(apps);
		assertTrue(mBackup.startBackupApp(0, new ArrayList<String>(Arrays.asList(PKG))));
		await(apps.mEnd);
		assertEquals(Arrays.asList("16=0"), apps.mResults);
		File appFolder = new File(PhoneHost.getInternalRoot(), "backup/App");
		assertArrayEquals(APK, Files.readAllBytes(new File(appFolder, PKG + ".apk").toPath()));

		File media = backupMedia();
		assertEquals("DCIM/Camera/a.jpg", new String(Files.readAllBytes(
				new File(media, "DCIM/Camera/a.jpg").toPath())));
		assertTrue(new File(media, "Movies/b.mp4").isFile());
		assertEquals(Arrays.asList("DCIM", "Movies"), names(media));
	}

	@Test
	public void restoresFolderAndZipBackupsImportingAndReplacing() throws Exception {
		addData();
		List<String> before = data();
		backup(allModules(), 0, null);
		File folder = onlyChild(new File(PhoneHost.getInternalRoot(), "backup/Data"));
		String zip = backup(allModules(), 0, "123456").mFile;
		String plain = new File(mApp.getCacheDir(), "plain.zip").getPath();
		BackupZip.decrypt(zip, "123456", plain);

		clearData();
		addCall("+15559999", 1700000300000L);
		List<String> imported = new ArrayList<String>(before);
		imported.add(imported.indexOf("+15550100|1700000200000") + 1, "+15559999|1700000300000");
		RestoreEvents fromFolder = restore(folder.getPath(), 0);
		assertTrue(fromFolder.mSuccess);
		assertEquals(Arrays.asList("start 2", "item 1", "item 2", "start 512", "item 1"),
				fromFolder.mEvents.subList(0, 5));
		assertEquals(Arrays.asList("2=0", "512=0", "32768=0"),
				outcomes(fromFolder.mResults, 2, 512, 32768));
		assertEquals(imported, data());

		RestoreEvents fromZip = restore(plain, Constants.REPLACE_DATA);
		assertTrue(fromZip.mSuccess);
		assertEquals(Arrays.asList("2=0", "512=0", "32768=0"),
				outcomes(fromZip.mResults, 2, 512, 32768));
		assertEquals(before, data());
		assertTrue(BackupRestorePreference.getRestorePreference(mApp) > 0);
	}

	@Test
	public void restoresMultimediaFolders() throws Exception {
		File media = backupMedia();
		File photo = new File(PhoneHost.getInternalRoot(), "DCIM/Camera/a.jpg");
		File video = new File(PhoneHost.getInternalRoot(), "Movies/b.mp4");
		photo.delete();
		video.delete();

		RestoreEvents detail = new RestoreEvents();
		mRestore.setOnRestoreChangedListner(detail);
		mRestore.setRestoreModelList(new ArrayList<Integer>(Arrays.asList(128)));
		mRestore.startRestore(media.getPath(), new ArrayList<String>(Arrays.asList(
				new File(media, "DCIM/Camera").getPath())));
		await(detail.mEnd);
		assertEquals(Arrays.asList("128=0"), detail.mResults);
		assertEquals("DCIM/Camera/a.jpg", new String(Files.readAllBytes(photo.toPath())));
		assertFalse(video.exists());

		// MediaDetailFragment's way: module 128 with the multimedia root, which holds no files itself.
		RestoreEvents root = new RestoreEvents();
		mRestore.setOnRestoreChangedListner(root);
		mRestore.setRestoreModelList(new ArrayList<Integer>(Arrays.asList(128)));
		mRestore.startRestore(SDCardUtils.getMultimediaPath(mApp), 1);
		await(root.mEnd);
		assertEquals(Arrays.asList("128=-1"), root.mResults);
	}

	@Test
	public void pausesContinuesAndCancelsMidRun() throws Exception {
		addData();
		File data = new File(PhoneHost.getInternalRoot(), "backup/Data");
		BackupEvents cancelled = startBackup(Arrays.asList(2, 512), 0, null);
		cancelled.mPauseAtFirstItem = mBackup;
		assertTrue(mBackup.startBackup(0));
		assertTrue(cancelled.mPaused.await(60, TimeUnit.SECONDS));
		awaitParked(cancelled.mWorker);
		assertEquals(2, mBackup.getState());
		mBackup.cancelBackup();
		await(cancelled.mEnd);
		assertEquals(BackupEngine.BackupResultType.Cancel, cancelled.mResult);
		assertEquals(Collections.emptyList(), names(data));

		BackupEvents paused = startBackup(Arrays.asList(2, 512), 0, null);
		paused.mPauseAtFirstItem = mBackup;
		assertTrue(mBackup.startBackup(0));
		assertTrue(paused.mPaused.await(60, TimeUnit.SECONDS));
		awaitParked(paused.mWorker);
		assertEquals(1, mBackup.getCurBackupProgress().mCurNum);
		mBackup.continueBackup();
		await(paused.mEnd);
		assertEquals(BackupEngine.BackupResultType.Success, paused.mResult);
		assertEquals(Arrays.asList("start 2", "item 1", "item 2", "start 512", "item 1"), paused.mEvents);
		assertEquals(Arrays.asList("2=0", "512=0"), paused.mResults);

		clearData();
		RestoreEvents restore = startRestore(onlyChild(data).getPath(), Constants.REPLACE_DATA, mRestore);
		assertTrue(restore.mPaused.await(60, TimeUnit.SECONDS));
		awaitParked(restore.mWorker);
		assertEquals(2, mRestore.getState());
		mRestore.cancelRestore();
		await(restore.mEnd);
		assertFalse(restore.mSuccess);
		assertEquals(Arrays.asList("start 2", "item 1"), restore.mEvents);
		assertEquals(Arrays.asList("2=-1", "512=-1"), restore.mResults);
		assertEquals(0, rows(CallLog.Calls.CONTENT_URI, "number").size());
	}
}
