package com.melrolia.backuptool.modules;

import static com.melrolia.backuptool.modules.RoundTrip.backupToFolder;
import static com.melrolia.backuptool.modules.RoundTrip.backupToZip;
import static com.melrolia.backuptool.modules.RoundTrip.resolver;
import static com.melrolia.backuptool.modules.RoundTrip.restoreFromFolder;
import static com.melrolia.backuptool.modules.RoundTrip.restoreFromZip;
import static com.melrolia.backuptool.modules.RoundTrip.rows;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.melrolia.backuptool.modules.cloud.FMRadioBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihMemoBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihMemoRestoreComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihNoteBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihNoteRestoreComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihVoiceRecordBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihVoiceRecordRestoreComposerCloud;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.Notes;
import com.melrolia.host.PhoneHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Files (memos, notes, voice recordings, FM radio recordings) backed up by a composer, deleted,
 * restored by its restore composer: locally (a backup folder) and in a zip.
 */
@RunWith(RobolectricTestRunner.class)
public class FileRoundTripTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private String mFolder;
    private String mZip;
    private File mInternal;
    private File mSdCard;

    @Before
    public void setUp() throws IOException {
        PhoneHost.install();
        mInternal = PhoneHost.getInternalRoot();
        mSdCard = PhoneHost.getSdCardRoot();
        mFolder = mTemp.newFolder("20240102030405").getPath();
        mZip = new File(mTemp.getRoot(), "20240102030405.zip").getPath();
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    /** "path=content" of every file below the folders, sorted. */
    private static List<String> files(File... folders) throws IOException {
        List<String> files = new ArrayList<String>();
        for (File folder : folders) {
            for (File file : FileUtils.getAllFiles(folder.getPath(), null, true)) {
                files.add(file.getPath() + "=" + new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8));
            }
        }
        Collections.sort(files);
        return files;
    }

    private static void delete(File... folders) {
        for (File folder : folders) {
            FileUtils.deleteFileOrFolder(folder);
        }
    }

    private static String memoXml(String title, String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Note><Information><Createtime>1"
                + "</Createtime><Modifytime>2</Modifytime><Title>" + title + "</Title>"
                + "</Information><Contents><Content>" + content + "</Content></Contents></Note>";
    }

    /** A memo on each storage; the restore registers each memo.xml with the notepad. */
    private File[] addMemos() throws IOException {
        File internal = new File(mInternal, "Memo");
        File sdCard = new File(mSdCard, "Memo");
        write(new File(internal, "Memo1/memo.xml"), memoXml("Shopping", "milk"));
        write(new File(internal, "Memo1/image1.png"), "png");
        write(new File(sdCard, "Memo7/memo.xml"), memoXml("Trip", "tickets"));
        return new File[] { internal, sdCard };
    }

    private List<String> memoNotes() {
        return Arrays.asList("Shopping|" + new File(mInternal, "Memo/Memo1/memo.xml"),
                "Trip|" + new File(mSdCard, "Memo/Memo7/memo.xml"));
    }

    @Test
    public void memosComeBackFromFolder() throws IOException {
        File[] memos = addMemos();
        List<String> before = files(memos);
        backupToFolder(new FihMemoBackupComposer(RuntimeEnvironment.getApplication()), mFolder);
        delete(memos);
        restoreFromFolder(new FihMemoRestoreComposer(RuntimeEnvironment.getApplication()), mFolder,
                Constants.REPLACE_DATA);
        assertEquals(before, files(memos));
        assertEquals(memoNotes(), rows(Notes.CONTENT_URI, "title", "note"));
    }

    @Test
    public void memosComeBackFromZip() throws IOException {
        File[] memos = addMemos();
        List<String> before = files(memos);
        backupToZip(new FihMemoBackupComposerCloud(RuntimeEnvironment.getApplication()), mZip);
        delete(memos);
        restoreFromZip(new FihMemoRestoreComposerCloud(RuntimeEnvironment.getApplication()), mZip,
                Constants.REPLACE_DATA);
        assertEquals(before, files(memos));
        assertEquals(memoNotes(), rows(Notes.CONTENT_URI, "title", "note"));
    }

    private File[] addNotes() throws IOException {
        File internal = new File(mInternal, ".notes");
        File sdCard = new File(mSdCard, ".notes");
        write(new File(internal, "work.note"), "meeting at 10");
        write(new File(sdCard, "home.note"), "call mum");
        return new File[] { internal, sdCard };
    }

    @Test
    public void notesComeBackFromFolder() throws IOException {
        File[] notes = addNotes();
        List<String> before = files(notes);
        backupToFolder(new FihNoteBackupComposer(RuntimeEnvironment.getApplication()), mFolder);
        delete(notes);
        restoreFromFolder(new FihNoteRestoreComposer(RuntimeEnvironment.getApplication()), mFolder,
                Constants.REPLACE_DATA);
        assertEquals(before, files(notes));
    }

    @Test
    public void notesComeBackFromZip() throws IOException {
        File[] notes = addNotes();
        List<String> before = files(notes);
        backupToZip(new FihNoteBackupComposerCloud(RuntimeEnvironment.getApplication()), mZip);
        delete(notes);
        restoreFromZip(new FihNoteRestoreComposerCloud(RuntimeEnvironment.getApplication()), mZip,
                Constants.REPLACE_DATA);
        assertEquals(before, files(notes));
    }

    @Test
    public void notesOfTheSdCardAloneComeBackFromZip() throws IOException {
        File sdCard = new File(mSdCard, ".notes");
        write(new File(sdCard, "home.note"), "call mum");
        List<String> before = files(sdCard);
        backupToZip(new FihNoteBackupComposerCloud(RuntimeEnvironment.getApplication()), mZip);
        delete(sdCard);
        restoreFromZip(new FihNoteRestoreComposerCloud(RuntimeEnvironment.getApplication()), mZip,
                Constants.REPLACE_DATA);
        assertEquals(before, files(sdCard));
    }

    /** Recordings of the internal storage; the restore puts recordings there. */
    private File addRecordings() throws IOException {
        File recording = new File(mInternal, "Recording");
        write(new File(recording, "call.amr"), "amr");
        write(new File(recording, "lectures/one.3gpp"), "3gpp");
        return recording;
    }

    @Test
    public void voiceRecordsComeBackFromFolder() throws IOException {
        File recording = addRecordings();
        List<String> before = files(recording);
        backupToFolder(new FihVoiceRecordBackupComposer(RuntimeEnvironment.getApplication()),
                mFolder);
        delete(recording);
        restoreFromFolder(new FihVoiceRecordRestoreComposer(RuntimeEnvironment.getApplication()),
                mFolder, Constants.REPLACE_DATA);
        assertEquals(before, files(recording));
    }

    @Test
    public void voiceRecordsComeBackFromZip() throws IOException {
        File recording = addRecordings();
        List<String> before = files(recording);
        backupToZip(new FihVoiceRecordBackupComposerCloud(RuntimeEnvironment.getApplication()),
                mZip);
        delete(recording);
        restoreFromZip(new FihVoiceRecordRestoreComposerCloud(RuntimeEnvironment.getApplication()),
                mZip, Constants.REPLACE_DATA);
        assertEquals(before, files(recording));
    }

    /** An FM recording known to the media store. */
    private File addRadio(File storage, String name, String text) throws IOException {
        File file = new File(storage, "FM Radio/" + name);
        write(file, text);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        resolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return file.getParentFile();
    }

    @Test
    public void fmRadioComesBackFromFolder() throws IOException {
        File radio = addRadio(mInternal, "88.5MHz.mp3", "song");
        List<String> before = files(radio);
        backupToFolder(new FMRadioBackupComposer(RuntimeEnvironment.getApplication()), mFolder);
        delete(radio);
        restoreFromFolder(new FMRadioRestoreComposer(RuntimeEnvironment.getApplication()), mFolder,
                Constants.REPLACE_DATA);
        assertEquals(before, files(radio));
    }

    /** There is no restore composer for FM radio in a zip: its entries are checked. */
    @Test
    public void fmRadioOfBothStoragesGoesIntoZip() throws IOException {
        addRadio(mInternal, "88.5MHz.mp3", "song");
        addRadio(mSdCard, "101.1MHz.aac", "news");
        backupToZip(new FMRadioBackupComposerCloud(RuntimeEnvironment.getApplication()), mZip);
        assertEquals(Arrays.asList("FM Radio/101.1MHz.aac", "FM Radio/88.5MHz.mp3"),
                sorted(BackupZip.GetFileList(mZip, true, true, "FM Radio/.*")));
        assertEquals("news", BackupZip.readFile(mZip, "FM Radio/101.1MHz.aac"));
        assertEquals("song", BackupZip.readFile(mZip, "FM Radio/88.5MHz.mp3"));
    }

    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }
}
