package com.melrolia.backuptool.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void quotedPrintableRoundTripKeepsLineBreaksAndNonAscii() {
        String text = "Caf\u00e9 at 10:30\r\nsecond line\n\u65e5\u672c = end ";
        String encoded = Utils.encodeQuotedPrintable(text);
        // one line, and nothing the vCalendar readers split on
        assertFalse(encoded.contains("\r") || encoded.contains("\n") || encoded.contains(":"));
        assertEquals(text, Utils.parseQuotedPrintable(encoded, false));
        assertEquals("\u00e9t\u00e9", Utils.parseQuotedPrintable("=C3=A9=\r\nt=C3=\n=A9", false));
    }

    @Test
    public void formatDateIsReadBackByRecoverDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2014, Calendar.MARCH, 5, 0, 15, 30);
        long midnight = calendar.getTimeInMillis();
        assertEquals(midnight, Utils.recoverDate(Utils.formatDate(midnight)));
    }

    @Test
    public void calendarDateIsUtcWithoutColonAndReadBack() {
        long millis = 1394000130000L;
        String text = Utils.calendarFormateDate(millis);
        assertEquals("20140305T061530Z", text);
        assertEquals(millis, Utils.calendarRecoverDate(text));
    }

    @Test
    public void splitKeepsSeparatorInValue() {
        assertArrayEquals(new String[] { "wallpaper", "content://media/1" },
                Utils.splitStringWithFirstNumber("wallpaper:content://media/1", ":"));
        assertArrayEquals(new String[] { "name", "" },
                Utils.splitStringWithFirstNumber("name", ":"));
    }
}
