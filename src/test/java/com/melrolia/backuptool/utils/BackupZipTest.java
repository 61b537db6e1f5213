package com.melrolia.backuptool.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class BackupZipTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private String writeBackup(String name, boolean encryption) throws IOException {
        String path = new File(mTemp.getRoot(), name).getPath();
        File src = mTemp.newFile("rec.3gpp");
        FileOutputStream out = new FileOutputStream(src);
        out.write(new byte[] {1, 2, 3});
        out.close();
        BackupZip zip = new BackupZip(path, encryption, encryption ? "123456" : null);
        for (int i = 1; i <= 11; i++) {
            zip.addFile("Mms/mms" + i + ".pdu", new byte[] {(byte) i});
        }
        zip.addFile("calllog/calllog1.txt", "number:1\nduration:2\n");
        zip.addFileByFileName(src.getPath(), "Recording/rec.3gpp");
        zip.addFile("backup.xml", "<root>BACKUP TOOL</root>");
        zip.finish();
        zip.finish();
        return path;
    }

    @Test
    public void entriesRoundTripInArchiveOrder() throws IOException {
        String path = writeBackup("plain.zip", false);
        assertEquals(Arrays.asList("Mms/mms1.pdu", "Mms/mms2.pdu", "Mms/mms3.pdu", "Mms/mms4.pdu",
                "Mms/mms5.pdu", "Mms/mms6.pdu", "Mms/mms7.pdu", "Mms/mms8.pdu", "Mms/mms9.pdu",
                "Mms/mms10.pdu", "Mms/mms11.pdu"),
                BackupZip.GetFileList(path, true, true, "Mms/mms[0-9]+\\.pdu"));
        assertEquals(Arrays.asList("number:1", "duration:2"),
                BackupZip.readFileGetList(path, "calllog/calllog1.txt"));
        assertNull(BackupZip.readFileGetList(path, "calllog/none.txt"));
        ZipFile zipFile = BackupZip.getZipFileFromFileName(path);
        assertArrayEquals(new byte[] {10}, BackupZip.readFileContent(zipFile, "Mms/mms10.pdu"));
        zipFile.close();
        File dest = new File(mTemp.getRoot(), "out/Recording/rec.3gpp");
        BackupZip.unZipFile(path, "Recording/rec.3gpp", dest.getPath(), false);
        assertEquals(3, dest.length());
        assertFalse(BackupZip.isEncrypted(path));
    }

    @Test
    public void encryptedEntriesNeedThePasswordButBackupXmlStaysReadable() throws IOException {
        String path = writeBackup("secret.zip", true);
        assertTrue(BackupZip.isEncrypted(path));
        assertEquals("<root>BACKUP TOOL</root>", BackupZip.readFile(path, "backup.xml"));
        assertNull(BackupZip.readFileContent(path, "Mms/mms1.pdu"));

        String plain = new File(mTemp.getRoot(), "wrong.zip").getPath();
        try {
            BackupZip.decrypt(path, "654321", plain);
            fail("a wrong password must be refused");
        } catch (IOException expected) {
            assertFalse(new File(plain).exists());
        }
        plain = new File(mTemp.getRoot(), "right.zip").getPath();
        BackupZip.decrypt(path, "123456", plain);
        assertFalse(BackupZip.isEncrypted(plain));
        assertEquals(14, BackupZip.GetFileList(plain, true, true, ".*").size());
        assertArrayEquals(new byte[] {11}, BackupZip.readFileContent(plain, "Mms/mms11.pdu"));
    }
}
