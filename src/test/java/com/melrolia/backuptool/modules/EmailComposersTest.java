package com.melrolia.backuptool.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.melrolia.backuptool.db.Email;
import com.melrolia.backuptool.modules.cloud.FihEmailBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihEmailRestoreComposerCloud;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EmailComposersTest {
    private static final byte[] MAIL = "mailbox".getBytes();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private File mMailbox;

    @Before
    public void setUp() throws Exception {
        PhoneHost.install();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.email";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        info.applicationInfo.dataDir = RuntimeEnvironment.getTempDirectory().create("email-data")
                .toString();
        shadowOf(mApp.getPackageManager()).installPackage(info);
        mMailbox = new File(info.applicationInfo.dataDir, "databases/EmailProvider.db");
        mMailbox.getParentFile().mkdirs();
        Files.write(mMailbox.toPath(), MAIL);
    }

    @Test
    public void accountsAndMailBackUpToTheZipAndRestore() throws Exception {
        ContentValues values = new ContentValues();
        values.put("emailAddress", "ann@example.com");
        values.put("password", "secret");
        values.put("accountType", "eas");
        mApp.getContentResolver().insert(Email.EmailColumns.CONTENT_URI, values);
        String zipPath = new File(PhoneHost.getInternalRoot(), "backup.zip").getPath();
        BackupZip zip = new BackupZip(zipPath);
        FihEmailBackupComposerCloud backup = new FihEmailBackupComposerCloud(mApp);
        backup.setZipHandler(zip);
        RoundTrip.run(backup);
        zip.finish();
        assertEquals(Arrays.asList("Email/Email.txt", "Email/com.android.email.zip"),
                BackupZip.GetFileList(zipPath, true, true, "Email/.*"));

        // A phone without the account and the mail.
        mApp.getContentResolver().delete(Email.EmailColumns.CONTENT_URI, null, null);
        mMailbox.delete();
        FihEmailRestoreComposerCloud restore = new FihEmailRestoreComposerCloud(mApp);
        restore.setZipFileName(zipPath);
        RoundTrip.run(restore);

        assertEquals(1, restore.getComposed());
        Bundle options = shadowOf(AccountManager.get(mApp)).getNextAddAccountOptions();
        assertEquals("ann@example.com", options.getString("username"));
        assertEquals("secret", options.getString("password"));
        // The mail comes back from the backup manager's worker thread.
        long deadline = System.currentTimeMillis() + 5000;
        while (mMailbox.length() < MAIL.length && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertArrayEquals(MAIL, Files.readAllBytes(mMailbox.toPath()));
    }
}
