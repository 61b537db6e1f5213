package com.melrolia.backuptool.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;
import com.melrolia.backuptool.ProgressReporter;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.modules.cloud.FihSmsBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihSmsRestoreComposerCloud;
import com.melrolia.backuptool.modules.cloud.MmsBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.MmsRestoreComposerCloud;
import com.melrolia.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** SMS and MMS through their backup composers and back through the existing restore composers. */
@RunWith(RobolectricTestRunner.class)
public class MessageComposersTest {
    private static final Uri SMS = Uri.parse("content://sms");
    private static final Uri MMS = Uri.parse("content://mms");
    private ContentResolver mResolver;
    private File mRoot;

    @Before
    public void setUp() {
        PhoneHost.install();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        mRoot = new File(PhoneHost.getInternalRoot(), "backup/Data");
    }

    /** Drives a composer as the engines do; returns how many items it composed. */
    static int run(Composer composer) {
        composer.init();
        composer.onStart();
        while (!composer.isAfterLast() && !composer.isCancel()) {
            composer.composeOneEntity();
        }
        composer.onEnd();
        return composer.getComposed();
    }

    /** Backs up into a new zip through the composers, one after the other, as a cloud run does. */
    static String backUpToZip(String path, Composer... composers) throws IOException {
        BackupZip handler = new BackupZip(path);
        for (Composer composer : composers) {
            composer.setZipHandler(handler);
            run(composer);
        }
        handler.finish();
        return path;
    }

    private void addSms(String address, String body, long date, int type, int read, int locked,
            String serviceCenter) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("type", type);
        values.put("read", read);
        values.put("locked", locked);
        values.put("seen", 1);
        values.put("service_center", serviceCenter);
        mResolver.insert(SMS, values);
    }

    /** Three messages whose bodies hold what the formats must escape. */
    private void addSmsSet() {
        addSms("+15550001", "see you\r\nEND:VBODY\r\nbye", 1700000000000L,
                1, 1, 0, "+15559999");
        addSms("+15550002", "caf\u00e9 = 3:4 \u263a ", 1700000060000L, 2, 0, 1, null);
        addSms("+15550003", "", 1700000120000L, 1, 0, 0, "+15559999");
    }

    private List<String> smsRows(String bodySuffixToDrop) {
        List<String> rows = new ArrayList<String>();
        Cursor c = mResolver.query(SMS, new String[] {"address", "body", "date", "type", "read",
                "locked", "seen", "service_center"}, null, null, "date asc");
        while (c.moveToNext()) {
            String body = c.getString(1);
            if (bodySuffixToDrop != null && body.endsWith(bodySuffixToDrop)) {
                body = body.substring(0, body.length() - bodySuffixToDrop.length());
            }
            rows.add(c.getString(0) + "|" + body + "|" + c.getLong(2) + "|" + c.getInt(3) + "|"
                    + c.getInt(4) + "|" + c.getInt(5) + "|" + c.getString(6) + "|" + c.getString(7));
        }
        c.close();
        return rows;
    }

    @Test
    public void smsComesBackFromTheFolderAndReplacesWhatIsThere() throws IOException {
        addSmsSet();
        List<String> before = smsRows(null);
        String folder = new File(mRoot, "20240101120000").getPath();
        FihSmsBackupComposer backup = new FihSmsBackupComposer(RuntimeEnvironment.getApplication());
        backup.setParentFolderPath(folder);
        assertEquals(3, run(backup));

        // replace: the messages on the phone go, the backed-up ones come back once
        FihSmsRestoreComposer restore = new FihSmsRestoreComposer(RuntimeEnvironment.getApplication());
        restore.setParentFolderPath(folder);
        restore.setCommand(Constants.REPLACE_DATA);
        assertEquals(3, run(restore));
        assertEquals(before, smsRows(null));
    }

    @Test
    public void smsComesBackFromTheZip() throws IOException {
        addSmsSet();
        List<String> before = smsRows(null);
        FihSmsBackupComposerCloud backup = new FihSmsBackupComposerCloud(RuntimeEnvironment.getApplication());
        String zip = backUpToZip(new File(mRoot, "20240101120000.zip").getPath(), backup);
        assertEquals(3, backup.getComposed());
        mResolver.delete(SMS, null, null);

        FihSmsRestoreComposerCloud restore = new FihSmsRestoreComposerCloud(RuntimeEnvironment.getApplication());
        restore.setZipFileName(zip);
        restore.setCommand(0);
        assertEquals(3, run(restore));
        // the cloud reader ends every body with "\r"
        assertEquals(before, smsRows("\r"));
    }

    @Test
    public void smsWhoseBodyEndsWithDateComesBackFromTheZip() throws IOException {
        addSms("+15550004", "Save the Date", 1700000180000L, 1, 1, 0, "+15559999");
        List<String> before = smsRows(null);
        String zip = backUpToZip(new File(mRoot, "20240101120000.zip").getPath(),
                new FihSmsBackupComposerCloud(RuntimeEnvironment.getApplication()));
        mResolver.delete(SMS, null, null);

        FihSmsRestoreComposerCloud restore = new FihSmsRestoreComposerCloud(RuntimeEnvironment.getApplication());
        restore.setZipFileName(zip);
        assertEquals(1, run(restore));
        assertEquals(before, smsRows("\r"));
    }

    private static PduPart part(String contentType, String name, byte[] data) {
        PduPart part = new PduPart();
        part.setContentType(contentType.getBytes());
        part.setContentLocation(name.getBytes());
        part.setName(name.getBytes());
        part.setCharset(CharacterSets.UTF_8);
        part.setData(data);
        return part;
    }

    /** A sent message and a received one with no transaction id, each with text and a picture. */
    private void addMmsSet() throws Exception {
        PduPersister persister = PduPersister.getPduPersister(RuntimeEnvironment.getApplication());
        PduBody body = new PduBody();
        body.addPart(part("text/plain", "text_0.txt", "see you at 8".getBytes("UTF-8")));
        body.addPart(part("image/jpeg", "photo.jpg", new byte[] {(byte) 0xff, (byte) 0xd8, 0, 1, 2, 3}));
        SendReq sent = new SendReq();
        sent.setTransactionId("T1".getBytes());
        sent.addTo(new EncodedStringValue("+15550001"));
        sent.setSubject(new EncodedStringValue("dinner"));
        sent.setDate(1700000000L);
        sent.setContentType("application/vnd.wap.multipart.related".getBytes());
        sent.setBody(body);
        Uri sentUri = persister.persist(sent, Telephony.Mms.Sent.CONTENT_URI, true, false, null);

        PduBody body2 = new PduBody();
        body2.addPart(part("text/plain", "text_0.txt", "caf\u00e9 \u263a".getBytes("UTF-8")));
        body2.addPart(part("image/png", "p.png", new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 7}));
        RetrieveConf received = new RetrieveConf();
        received.setFrom(new EncodedStringValue("+15550002"));
        received.addTo(new EncodedStringValue("+15550009"));
        received.setMessageId("m-2".getBytes());
        received.setDate(1700000100L);
        received.setContentType("application/vnd.wap.multipart.mixed".getBytes());
        received.setBody(body2);
        Uri receivedUri = persister.persist(received, Telephony.Mms.Inbox.CONTENT_URI, true, false, null);

        ContentValues flags = new ContentValues();
        flags.put("read", 1);
        flags.put("locked", 1);
        mResolver.update(sentUri, flags, null, null);
        flags.put("locked", 0);
        mResolver.update(receivedUri, flags, null, null);
    }

    /** Each message as its box, flags, type, subject, addresses and parts (with their bytes). */
    private List<String> mmsRows() throws IOException {
        List<String> rows = new ArrayList<String>();
        Cursor c = mResolver.query(MMS, new String[] {"_id", "msg_box", "read", "locked", "m_type",
                "sub", "date", "ct_t"}, null, null, "date asc");
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i < c.getColumnCount(); i++) {
                row.append(c.getString(i)).append('|');
            }
            Cursor addr = mResolver.query(Uri.parse("content://mms/" + c.getLong(0) + "/addr"),
                    new String[] {"address", "type"}, null, null, "type, address");
            while (addr.moveToNext()) {
                row.append(addr.getString(0)).append('/').append(addr.getInt(1)).append('|');
            }
            addr.close();
            Cursor part = mResolver.query(Uri.parse("content://mms/" + c.getLong(0) + "/part"),
                    new String[] {"_id", "ct", "cl", "text"}, null, null, "seq, _id");
            while (part.moveToNext()) {
                row.append(part.getString(1)).append('/').append(part.getString(2)).append('/');
                if (part.getString(3) != null) {
                    row.append(part.getString(3));
                } else {
                    InputStream in = mResolver.openInputStream(
                            Uri.parse("content://mms/part/" + part.getLong(0)));
                    row.append(Arrays.toString(readAll(in)));
                }
                row.append('|');
            }
            part.close();
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    @Test
    public void mmsComesBackFromTheFolder() throws Exception {
        addMmsSet();
        List<String> before = mmsRows();
        String folder = new File(mRoot, "20240101120000").getPath();
        MmsBackupComposer backup = new MmsBackupComposer(RuntimeEnvironment.getApplication());
        backup.setParentFolderPath(folder);
        assertEquals(2, run(backup));
        mResolver.delete(MMS, null, null);

        MmsRestoreComposer restore = new MmsRestoreComposer(RuntimeEnvironment.getApplication());
        restore.setParentFolderPath(folder);
        restore.setCommand(0);
        assertEquals(2, run(restore));
        assertEquals(before, mmsRows());
    }

    @Test
    public void mmsComesBackFromTheZip() throws Exception {
        addMmsSet();
        List<String> before = mmsRows();
        MmsBackupComposerCloud backup = new MmsBackupComposerCloud(RuntimeEnvironment.getApplication());
        String zip = backUpToZip(new File(mRoot, "20240101120000.zip").getPath(), backup);
        assertEquals(2, backup.getComposed());
        mResolver.delete(MMS, null, null);

        MmsRestoreComposerCloud restore = new MmsRestoreComposerCloud(RuntimeEnvironment.getApplication());
        restore.setZipFileName(zip);
        restore.setCommand(0);
        assertEquals(2, run(restore));
        assertEquals(before, mmsRows());
    }

    /** Counts the reporter's calls: start, one per item, end. */
    static class Counter implements ProgressReporter {
        int mStarts, mItems, mEnds;
        public void onStart(Composer c) { mStarts++; }
        public void onEnd(Composer c, boolean ok) { mEnds++; }
        public void onOneFinished(Composer c, boolean ok) { mItems++; }
        public void onEnd(Composer c, boolean ok, int done, int total) { mEnds++; }
        public void onErr(IOException e) { }
    }

    @Test
    public void messageComposerWritesWhatTheSmsAndMmsComposersWrite() throws Exception {
        addSmsSet();
        addMmsSet();
        // local: the same files in the folder
        File alone = new File(mRoot, "alone");
        File together = new File(mRoot, "together");
        Composer sms = new FihSmsBackupComposer(RuntimeEnvironment.getApplication());
        sms.setParentFolderPath(alone.getPath());
        run(sms);
        Composer mms = new MmsBackupComposer(RuntimeEnvironment.getApplication());
        mms.setParentFolderPath(alone.getPath());
        run(mms);
        MessageBackupComposer message = new MessageBackupComposer(RuntimeEnvironment.getApplication());
        message.setParentFolderPath(together.getPath());
        Counter counter = new Counter();
        message.setReporter(counter);
        assertEquals(5, run(message));
        assertEquals(3, message.getComposed(2));
        assertEquals(2, message.getComposed(4));
        assertEquals(1, counter.mStarts);
        assertEquals(5, counter.mItems);
        assertEquals(1, counter.mEnds);
        for (String name : new String[] {"Sms/sms.vmsg", "Mms/mms1.pdu", "Mms/mms2.pdu",
                "Mms/mms_backup.xml"}) {
            assertArrayEquals(name, readAll(new FileInputStream(new File(alone, name))),
                    readAll(new FileInputStream(new File(together, name))));
        }
        assertEquals(3, new File(together, "Mms").list().length);

        // cloud: the same entries in the zip, in the same order
        String aloneZip = backUpToZip(new File(mRoot, "alone.zip").getPath(),
                new FihSmsBackupComposerCloud(RuntimeEnvironment.getApplication()),
                new MmsBackupComposerCloud(RuntimeEnvironment.getApplication()));
        message = new MessageBackupComposer(RuntimeEnvironment.getApplication());
        String togetherZip = backUpToZip(new File(mRoot, "together.zip").getPath(), message);
        assertEquals(5, message.getComposed());
        assertEquals(3, message.getComposed(2));
        assertEquals(2, message.getComposed(4));
        assertEquals(6, entries(togetherZip).size());
        assertEquals(entries(aloneZip), entries(togetherZip));
    }

    private static List<String> entries(String zipPath) throws IOException {
        List<String> list = new ArrayList<String>();
        ZipFile zip = new ZipFile(zipPath);
        Enumeration<? extends ZipEntry> e = zip.entries();
        while (e.hasMoreElements()) {
            ZipEntry entry = e.nextElement();
            list.add(entry.getName() + "=" + Arrays.toString(readAll(zip.getInputStream(entry))));
        }
        zip.close();
        return list;
    }

    static String read(File file) throws IOException {
        return new String(readAll(new FileInputStream(file)), "UTF-8");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }
}
