package com.melrolia.backuptool.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.melrolia.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudCheckActivityTest {
    @Before
    public void setUp() {
        PhoneHost.install();
    }

    @Test
    public void withoutNetworkShowsDialogAndClosesOnOk() {
        PhoneHost.setNetworkAvailable(false);
        CloudCheckActivity activity = Robolectric.setupActivity(CloudCheckActivity.class);

        // Robolectric's showDialog only calls onCreateDialog(int), so the dialog that the
        // activity builds in onCreateDialog(int, Bundle) is built and shown here.
        Integer id = shadowOf(activity).getLastShownDialogId();
        AlertDialog dialog = (AlertDialog) activity.onCreateDialog(id, null);
        dialog.show();
        assertEquals(activity.getString(com.melrolia.backuptool.R.string.no_network),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNetworkShowsNoDialog() {
        CloudCheckActivity activity = Robolectric.setupActivity(CloudCheckActivity.class);

        assertNull(shadowOf(activity).getLastShownDialogId());
        assertFalse(activity.isFinishing());
    }
}
