package com.melrolia.backuptool.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void copyFileCopiesFolderTree() throws IOException {
        File memo = mTemp.newFolder("Memo1");
        write(new File(memo, "memo.xml"), "<memo/>");
        write(new File(memo, "res/a.png"), "png");
        File dst = new File(mTemp.getRoot(), "restore/Memo1");

        assertTrue(FileUtils.copyFile(memo, dst, false));
        assertEquals("<memo/>", read(new File(dst, "memo.xml")));
        assertEquals("png", read(new File(dst, "res/a.png")));
    }

    @Test
    public void copyFileWithoutOverwriteLeavesExistingFile() throws IOException {
        File src = write(new File(mTemp.getRoot(), "a.note"), "new");
        File dst = write(new File(mTemp.getRoot(), "out/a.note"), "old");

        assertFalse(FileUtils.copyFile(src, dst, false));
        assertEquals("old", read(dst));
    }

    @Test
    public void getAllFilesSkipsExcludedNames() throws IOException {
        File root = mTemp.newFolder("Recording");
        File top = write(new File(root, "a.3gpp"), "a");
        File nested = write(new File(root, "sub/b.3gpp"), "b");
        write(new File(root, "temp/c.3gpp"), "c");
        write(new File(root, "sub/temp"), "d");

        ArrayList<File> all = FileUtils.getAllFiles(root.getPath(), "temp", true);
        assertEquals(2, all.size());
        assertTrue(all.containsAll(Arrays.asList(top, nested)));
        assertEquals(Arrays.asList(top), FileUtils.getAllFiles(root.getPath(), "temp", false));
        assertEquals(Arrays.asList(top), FileUtils.getAllFiles(top.getPath(), "temp", false));
    }

    @Test
    public void readZipFileStripsLeadingSeparator() throws IOException {
        File zip = new File(mTemp.getRoot(), "app.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("/com.example.apk"));
        out.write("apk".getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
        out.close();
        File dest = mTemp.newFolder("AppDownload");

        FileUtils.readZipFile(zip.getPath(), dest.getPath());
        assertEquals("apk", read(new File(dest, "com.example.apk")));
    }

    @Test
    public void zipOfFolderUnzipsBackInPlace() throws IOException {
        File memo = mTemp.newFolder("notes", "Memo7");
        write(new File(memo, "memo.xml"), "<memo>\u00e9</memo>");
        write(new File(memo, "img/1.jpg"), "jpg");
        String zip = memo.getPath() + ".memo.zip";

        ZipUtil.createZip(memo.getPath(), zip);
        File dest = mTemp.newFolder("restored");
        ZipUtil.unZip(zip, dest.getPath());
        assertEquals("<memo>\u00e9</memo>", read(new File(dest, "Memo7/memo.xml")));
        assertEquals("jpg", read(new File(dest, "Memo7/img/1.jpg")));
    }
}
