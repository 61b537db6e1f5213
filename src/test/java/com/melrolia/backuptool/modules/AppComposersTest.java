package com.melrolia.backuptool.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.melrolia.backuptool.modules.cloud.FihAppRestoreComposerCloud;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppComposersTest {
    private static final String PKG = "com.example.notes";
    private static final byte[] APK = "apk bytes".getBytes();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private File mNote;

    @Before
    public void setUp() throws Exception {
        PhoneHost.install();
        File code = RuntimeEnvironment.getTempDirectory().create("notes-code").toFile();
        File apk = new File(code, "base.apk");
        Files.write(apk.toPath(), APK);
        mNote = new File(PhoneHost.installUserApp(PKG, apk), "files/notes.txt");
        mNote.getParentFile().mkdirs();
        Files.write(mNote.toPath(), "buy milk".getBytes());
    }

    private void restoreAndCheck(Composer restore, String zipPath) throws Exception {
        mNote.delete();
        restore.setZipFileName(zipPath);
        RoundTrip.run(restore);
        assertEquals(1, restore.getComposed());
        assertEquals("buy milk", new String(Files.readAllBytes(mNote.toPath())));
    }

    @Test
    public void appFolderHoldsApkAndDataThatRestore() throws Exception {
        File folder = new File(PhoneHost.getInternalRoot(), "backup/App");
        FihAppBackupComposer backup = new FihAppBackupComposer(mApp,
                new ArrayList<String>(Arrays.asList(PKG)));
        backup.setParentFolderPath(folder.getPath());
        RoundTrip.run(backup);

        assertEquals(1, backup.getComposed());
        assertArrayEquals(APK, Files.readAllBytes(new File(folder, PKG + ".apk").toPath()));
        // The package's data stream, restored as a zip backup carries it.
        String zipPath = new File(PhoneHost.getInternalRoot(), "app.zip").getPath();
        BackupZip zip = new BackupZip(zipPath);
        zip.addFileByFileName(new File(folder, PKG + ".tar").getPath(), "apps/App.zip");
        zip.finish();
        restoreAndCheck(new FihAppRestoreComposer(mApp), zipPath);
    }

    @Test
    public void zipBackupOfAppsRestoresTheirData() throws Exception {
        String zipPath = new File(PhoneHost.getInternalRoot(), "backup.zip").getPath();
        BackupZip zip = new BackupZip(zipPath);
        AppBackupComposer backup = new AppBackupComposer(mApp);
        backup.setZipHandler(zip);
        RoundTrip.run(backup);
        zip.finish();

        assertEquals(1, backup.getComposed());
        assertFalse(new File(PhoneHost.getInternalRoot(), "AppBackup").exists());
        restoreAndCheck(new FihAppRestoreComposerCloud(mApp), zipPath);
    }
}
