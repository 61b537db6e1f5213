package com.melrolia.backuptool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.melrolia.backuptool.db.Email;
import com.melrolia.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailReceiveTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PhoneHost.install();
    }

    private void announce(String address, String password, String type) {
        mApp.sendBroadcast(new Intent("com.melrolia.backuptool.emailaccount")
                .putExtra("emailAddress", address).putExtra("password", password)
                .putExtra("accountType", type));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Cursor accounts() {
        return mApp.getContentResolver().query(Email.EmailColumns.CONTENT_URI,
                Email.EmailColumns.Projection, null, null, null);
    }

    @Test
    public void storesAnAnnouncedAccountOnce() {
        announce("ann@example.com", "secret", "eas");
        announce("ann@example.com", "secret", "eas");

        Cursor cursor = accounts();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("ann@example.com", cursor.getString(1));
        assertEquals("secret", cursor.getString(2));
        assertEquals("eas", cursor.getString(3));
        cursor.close();
    }

    @Test
    public void ignoresAnAccountWithAnEmptyField() {
        announce("bob@example.com", "", "imap");

        Cursor cursor = accounts();
        assertEquals(0, cursor.getCount());
        cursor.close();
    }
}
