package com.melrolia.backuptool;

import static org.junit.Assert.assertEquals;

import com.melrolia.backuptool.utils.BackupFilePreview;
import com.melrolia.backuptool.utils.BackupZip;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class BackupXmlComposerTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void backupXmlIsReadBackWithItsDateAndCounts() throws IOException {
        BackupXmlInfo info = new BackupXmlInfo();
        info.setBackupAPName("BACKUP TOOL UPDATE");
        info.setBackupDate("20240102030405");
        info.setDevicetype("Pixel & Co <test>");
        info.setSystem("Android 15");
        info.setContactNum(3);
        info.setSmsNum(5);
        info.setMmsNum(2);
        info.setCalendarNum(4);
        info.setAppNum(6);
        info.setCallLogNum(7);
        info.setSettingsNum(1);
        info.setVoiceRecordNum(8);
        info.setmFmRadioNum(9);
        info.setHomeScreenNum(3);
        info.setBookMarksNum(10);
        info.setNoteNum(11);
        info.setMemoNum(12);
        String xml = new BackupXmlComposer().composeXml(info);

        File zipFile = new File(mTemp.getRoot(), "20240102030405.zip");
        BackupZip zip = new BackupZip(zipFile.getPath());
        zip.addFile("backup.xml", xml);
        zip.finish();
        BackupFilePreview preview = new BackupFilePreview(zipFile, true);
        assertEquals("2024-01-02  03:04:05", preview.getBackupTime());
        assertEquals(1 | 2 | 4 | 8 | 0x10 | 0x100 | 0x200 | 0x400 | 0x800 | 0x1000 | 0x2000 | 0x4000
                | 0x8000, preview.getBackupModules());
        int[] modules = { 1, 8, 16, 32, 64, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768 };
        int[] counts = { 3, 4, 6, 0, 7, 12, 7, 11, 1, 8, 9, 3, 10 };
        for (int i = 0; i < modules.length; i++) {
            assertEquals("module " + modules[i], counts[i], preview.getTypeCount(modules[i]));
        }
        assertEquals(5, BackupXmlParser.parse(xml).getSmsNum());
        assertEquals(2, BackupXmlParser.parse(xml).getMmsNum());
    }
}
