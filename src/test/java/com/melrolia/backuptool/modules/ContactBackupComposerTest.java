package com.melrolia.backuptool.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.melrolia.backuptool.modules.cloud.ContactBackupComposerCloud;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Contacts have no restore composer, so the vCards written are checked. */
@RunWith(RobolectricTestRunner.class)
public class ContactBackupComposerTest {
    private File mRoot;

    @Before
    public void setUp() {
        PhoneHost.install();
        mRoot = new File(PhoneHost.getInternalRoot(), "backup/Data");
        addContact("Alice Smith", "+15550001", "alice@example.com");
        addContact("Bob Jones", "+15550002", null);
    }

    private static void addData(ContentResolver resolver, long rawId, String mimeType, String value, int type) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, mimeType);
        values.put(Data.DATA1, value);
        values.put(Data.DATA2, type == 0 ? null : Integer.toString(type));
        resolver.insert(Data.CONTENT_URI, values);
    }

    private static void addContact(String name, String phone, String email) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        addData(resolver, rawId, StructuredName.CONTENT_ITEM_TYPE, name, 0);
        addData(resolver, rawId, Phone.CONTENT_ITEM_TYPE, phone, Phone.TYPE_MOBILE);
        if (email != null) {
            addData(resolver, rawId, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_HOME);
        }
    }

    @Test
    public void allContactsGoIntoOneVcfInTheFolder() throws Exception {
        File folder = new File(mRoot, "20240101120000");
        ContactBackupComposer composer = new ContactBackupComposer(RuntimeEnvironment.getApplication());
        composer.setParentFolderPath(folder.getPath());
        assertEquals(2, MessageComposersTest.run(composer));
        String vcf = MessageComposersTest.read(new File(folder, "Contact/contact.vcf"));
        String[] cards = vcf.split("(?<=END:VCARD\r\n)");
        assertEquals(2, cards.length);
        assertTrue(cards[0], cards[0].startsWith("BEGIN:VCARD\r\n") && cards[0].contains("FN:Alice Smith\r\n")
                && cards[0].contains("TEL;CELL:+15550001\r\n") && cards[0].contains("EMAIL;HOME:alice@example.com\r\n"));
        assertTrue(cards[1], cards[1].contains("FN:Bob Jones\r\n") && cards[1].contains("TEL;CELL:+15550002\r\n"));
    }

    @Test
    public void eachContactIsOneEntryInTheZip() throws Exception {
        ContactBackupComposerCloud composer = new ContactBackupComposerCloud(RuntimeEnvironment.getApplication());
        String zip = MessageComposersTest.backUpToZip(new File(mRoot, "20240101120000.zip").getPath(), composer);
        assertEquals(2, composer.getComposed());
        assertEquals("[Contact/contact1.vcf, Contact/contact2.vcf]",
                BackupZip.GetFileList(zip, true, true, "Contact/contact[0-9]+\\.vcf").toString());
        String first = BackupZip.readFile(zip, "Contact/contact1.vcf");
        String second = BackupZip.readFile(zip, "Contact/contact2.vcf");
        assertTrue(first, first.startsWith("BEGIN:VCARD\r\n") && first.endsWith("END:VCARD\r\n")
                && first.contains("FN:Alice Smith\r\n") && !first.contains("Bob"));
        assertTrue(second, second.contains("FN:Bob Jones\r\n") && second.indexOf("BEGIN:VCARD") == second.lastIndexOf("BEGIN:VCARD"));
    }
}
