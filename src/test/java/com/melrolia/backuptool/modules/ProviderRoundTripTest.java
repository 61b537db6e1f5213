package com.melrolia.backuptool.modules;

import static com.melrolia.backuptool.modules.RoundTrip.backupToFolder;
import static com.melrolia.backuptool.modules.RoundTrip.backupToZip;
import static com.melrolia.backuptool.modules.RoundTrip.resolver;
import static com.melrolia.backuptool.modules.RoundTrip.restoreFromFolder;
import static com.melrolia.backuptool.modules.RoundTrip.restoreFromZip;
import static com.melrolia.backuptool.modules.RoundTrip.rows;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BrowserContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.CallLog;

import com.melrolia.backuptool.modules.cloud.BookmarksBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.BookmarksRestoreComposerCloud;
import com.melrolia.backuptool.modules.cloud.CalllogBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.CalllogRestoreComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihCalendarBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihCalendarRestoreComposerCloud;
import com.melrolia.backuptool.modules.cloud.SettingBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.SettingRestoreComposerCloud;
import com.melrolia.backuptool.modules.cloud.VizioHomeScreenBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.VizioHomeScreenRestoreComposerCloud;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.host.PhoneHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Provider data backed up by a composer, cleared, restored by its restore composer: locally
 * (a backup folder) and in a zip.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderRoundTripTest {
    private static final String[] CALL_COLUMNS = { "number", "date", "duration", "type",
            "photo_id", "formatted_number" };
    private static final String[] EVENT_COLUMNS = { "title", "eventLocation", "description",
            "dtstart", "dtend", "duration", "rrule", "allDay", "hasAlarm", "accessLevel",
            "availability", "eventStatus", "selfAttendeeStatus", "hasAttendeeData", "calendar_id" };
    private static final String[] REMINDER_COLUMNS = { "minutes", "method" };
    private static final String[] ATTENDEE_COLUMNS = { "attendeeName", "attendeeEmail",
            "attendeeRelationship", "attendeeType", "attendeeStatus" };
    private static final Uri FAVORITES = Uri.parse(
            "content://com.melrolia.foxlauncher.settings/favorites");
    private static final Uri APPLICATIONS = Uri.parse(
            "content://com.melrolia.foxlauncher.settings/applications");
    private static final Uri WHITELIST = Uri.parse(
            "content://com.melrolia.foxlauncher.settings/whitelist");
    private static final String[] FAVORITE_COLUMNS = { "_id", "title", "intent", "container",
            "screen", "cellX", "cellY", "spanX", "spanY", "itemType", "appWidgetId", "iconType",
            "iconPackage", "iconResource", "icon", "password", "addtofoldertime" };
    private static final String[] APPLICATION_COLUMNS = { "_id", "_index", "container", "title",
            "intent", "itemType", "password", "addtofoldertime", "frequency" };
    private static final Uri[] SETTINGS = { Uri.parse("content://settings/secure"),
            Uri.parse("content://settings/system"), Uri.parse("content://settings/global") };
    private static final String[] BOOKMARK_COLUMNS = { "title", "url", "folder", "position",
            "created", "version" };

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private String mFolder;
    private String mZip;

    @Before
    public void setUp() throws IOException {
        PhoneHost.install();
        mFolder = mTemp.newFolder("20240102030405").getPath();
        mZip = new File(mTemp.getRoot(), "20240102030405.zip").getPath();
    }

    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1] == null ? null : pairs[i + 1].toString());
        }
        return values;
    }

    private void addCalls() {
        resolver().insert(CallLog.Calls.CONTENT_URI, values("number", "+15550100", "date",
                1700000000000L, "duration", 42, "type", 1, "photo_id", 0, "is_read", 1,
                "formatted_number", "+1 555-0100"));
        resolver().insert(CallLog.Calls.CONTENT_URI, values("number", "0123", "date",
                1700000100000L, "duration", 0, "type", 3, "photo_id", 7, "is_read", 0,
                "formatted_number", "01 23"));
    }

    @Test
    public void callLogComesBackFromFolder() {
        addCalls();
        List<String> before = rows(CallLog.Calls.CONTENT_URI, CALL_COLUMNS);
        backupToFolder(new CalllogBackupComposer(RuntimeEnvironment.getApplication()), mFolder);
        resolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        restoreFromFolder(new CalllogRestoreComposer(RuntimeEnvironment.getApplication()), mFolder,
                Constants.REPLACE_DATA);
        assertEquals(before, rows(CallLog.Calls.CONTENT_URI, CALL_COLUMNS));
    }

    @Test
    public void callLogComesBackFromZip() throws IOException {
        addCalls();
        List<String> before = rows(CallLog.Calls.CONTENT_URI, "number", "date", "duration", "type",
                "photo_id", "is_read", "formatted_number");
        backupToZip(new CalllogBackupComposerCloud(RuntimeEnvironment.getApplication()), mZip);
        resolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        restoreFromZip(new CalllogRestoreComposerCloud(RuntimeEnvironment.getApplication()), mZip,
                Constants.REPLACE_DATA);
        assertEquals(before, rows(CallLog.Calls.CONTENT_URI, "number", "date", "duration", "type",
                "photo_id", "is_read", "formatted_number"));
    }

    @Test
    public void aCallWithNoNumberComesBackFromZip() throws IOException {
        resolver().insert(CallLog.Calls.CONTENT_URI, values("number", "", "date", 1700000200000L,
                "duration", 5, "type", 1, "photo_id", 0, "is_read", 1, "formatted_number", ""));
        List<String> before = rows(CallLog.Calls.CONTENT_URI, "number", "date", "formatted_number");
        backupToZip(new CalllogBackupComposerCloud(RuntimeEnvironment.getApplication()), mZip);
        resolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        restoreFromZip(new CalllogRestoreComposerCloud(RuntimeEnvironment.getApplication()), mZip,
                Constants.REPLACE_DATA);
        assertEquals(before, rows(CallLog.Calls.CONTENT_URI, "number", "date", "formatted_number"));
    }

    /** A timed event in Paris with a reminder and an attendee, and a weekly all-day event. */
    private void addEvents() {
        Uri meeting = resolver().insert(Events.CONTENT_URI, values("calendar_id", 1, "title",
                "Team meeting", "eventLocation", "Room 4", "description", "Plan the week",
                "dtstart", 1700046000000L, "dtend", 1700049600000L, "eventTimezone",
                "Europe/Paris", "allDay", 0, "accessLevel", 2, "availability", 0, "eventStatus", 1,
                "selfAttendeeStatus", 1, "hasAttendeeData", 1));
        String id = meeting.getLastPathSegment();
        resolver().insert(Reminders.CONTENT_URI, values("event_id", id, "minutes", 15, "method",
                1));
        resolver().insert(Attendees.CONTENT_URI, values("event_id", id, "attendeeName", "Ann",
                "attendeeEmail", "ann@example.com", "attendeeRelationship", 2, "attendeeType", 1,
                "attendeeStatus", 1));
        resolver().insert(Events.CONTENT_URI, values("calendar_id", 1, "title", "Gym",
                "dtstart", 1700092800000L, "duration", "P1D", "rrule", "FREQ=WEEKLY",
                "eventTimezone", "UTC", "allDay", 1, "eventStatus", 1));
    }

    private static List<String> calendar() {
        List<String> rows = rows(Events.CONTENT_URI, EVENT_COLUMNS);
        rows.addAll(rows(Reminders.CONTENT_URI, REMINDER_COLUMNS));
        rows.addAll(rows(Attendees.CONTENT_URI, ATTENDEE_COLUMNS));
        return rows;
    }

    @Test
    public void aCallWithNullNumbersComesBackWithoutTheTextNull() throws IOException {
        resolver().insert(CallLog.Calls.CONTENT_URI, values("number", null, "date", 1700000300000L,
                "duration", 5, "type", 1, "photo_id", 0, "is_read", 1, "formatted_number", null));
        backupToFolder(new CalllogBackupComposer(RuntimeEnvironment.getApplication()), mFolder);
        backupToZip(new CalllogBackupComposerCloud(RuntimeEnvironment.getApplication()), mZip);
        resolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        restoreFromFolder(new CalllogRestoreComposer(RuntimeEnvironment.getApplication()), mFolder,
                Constants.REPLACE_DATA);
        assertEquals(Arrays.asList("|"), rows(CallLog.Calls.CONTENT_URI, "number", "formatted_number"));
        restoreFromZip(new CalllogRestoreComposerCloud(RuntimeEnvironment.getApplication()), mZip,
                Constants.REPLACE_DATA);
        assertEquals(Arrays.asList("|"), rows(CallLog.Calls.CONTENT_URI, "number", "formatted_number"));
    }

    @Test
    public void calendarComesBackFromFolderAtTheSameTimes() {
        addEvents();
        List<String> before = calendar();
        List<String> zones = rows(Events.CONTENT_URI, "title", "eventTimezone");
        backupToFolder(new FihCalendarBackupComposer(RuntimeEnvironment.getApplication()),
                mFolder);
        resolver().delete(Events.CONTENT_URI, null, null);
        restoreFromFolder(new FihCalendarRestoreComposer(RuntimeEnvironment.getApplication()),
                mFolder, Constants.REPLACE_DATA);
        assertEquals(before, calendar());
        assertEquals(zones, rows(Events.CONTENT_URI, "title", "eventTimezone"));
    }

    @Test
    public void calendarComesBackFromZipAtTheSameTimes() throws IOException {
        addEvents();
        List<String> before = calendar();
        backupToZip(new FihCalendarBackupComposerCloud(RuntimeEnvironment.getApplication()), mZip);
        resolver().delete(Events.CONTENT_URI, null, null);
        restoreFromZip(new FihCalendarRestoreComposerCloud(RuntimeEnvironment.getApplication()),
                mZip, Constants.REPLACE_DATA);
        assertEquals(before, calendar());
    }

    private void addBookmarks() {
        resolver().insert(BrowserContract.Bookmarks.CONTENT_URI, values("title", "News", "url",
                "https://news.example.com/", "folder", 0, "position", 1, "created",
                1690000000000L, "version", 3));
        resolver().insert(BrowserContract.Bookmarks.CONTENT_URI, values("title", "Mail", "url",
                "https://mail.example.com/?a=b:c", "folder", 0, "position", 2, "created",
                1690000500000L, "version", 1));
    }

    @Test
    public void bookmarksComeBackFromFolder() {
        addBookmarks();
        List<String> before = rows(BrowserContract.Bookmarks.CONTENT_URI, BOOKMARK_COLUMNS);
        backupToFolder(new BookmarksBackupComposer(RuntimeEnvironment.getApplication()), mFolder);
        restoreFromFolder(new BookmarksRestoreComposer(RuntimeEnvironment.getApplication()),
                mFolder, Constants.REPLACE_DATA);
        assertEquals(before, rows(BrowserContract.Bookmarks.CONTENT_URI, BOOKMARK_COLUMNS));
    }

    @Test
    public void bookmarksComeBackFromZip() throws IOException {
        addBookmarks();
        List<String> before = rows(BrowserContract.Bookmarks.CONTENT_URI, BOOKMARK_COLUMNS);
        backupToZip(new BookmarksBackupComposerCloud(RuntimeEnvironment.getApplication()), mZip);
        restoreFromZip(new BookmarksRestoreComposerCloud(RuntimeEnvironment.getApplication()),
                mZip, Constants.REPLACE_DATA);
        assertEquals(before, rows(BrowserContract.Bookmarks.CONTENT_URI, BOOKMARK_COLUMNS));
    }

    /** A shortcut and a folder on the home screen, two apps, one whitelist entry. */
    private void addHomeScreen() {
        resolver().insert(FAVORITES, values("_id", 3, "title", "Clock", "intent",
                "#Intent;component=com.example.clock/.Main;end", "container", -100, "screen", 0,
                "cellX", 1, "cellY", 2, "spanX", 1, "spanY", 1, "itemType", 1, "appWidgetId", -1,
                "isShortcut", 1, "iconType", 1, "iconPackage", "com.example.clock",
                "iconResource", "com.example.clock:drawable/icon", "uri", null, "displayMode", 0,
                "password", "1234", "addtofoldertime", 1690000000000L));
        ContentValues folder = values("_id", 5, "title", "Games", "container", -100, "screen", 1,
                "cellX", 0, "cellY", 0, "spanX", 1, "spanY", 1, "itemType", 2, "appWidgetId", -1,
                "iconType", 0, "displayMode", 0);
        folder.put("icon", new byte[] { 1, 2, 3, 4 });
        resolver().insert(FAVORITES, folder);
        resolver().insert(APPLICATIONS, values("_id", 10, "_index", 0, "container", 5, "title",
                "Chess", "intent", "#Intent;component=com.example.chess/.Main;end", "itemType", 0,
                "frequency", 7));
        resolver().insert(APPLICATIONS, values("_id", 11, "_index", 1, "container", -100,
                "title", "Mail", "intent", "#Intent;component=com.example.mail/.Main;end",
                "itemType", 0, "password", "42", "addtofoldertime", 1690000100000L));
        resolver().insert(WHITELIST, values("white_name", "Chess", "white_intent",
                "#Intent;component=com.example.chess/.Main;end"));
    }

    private static List<String> homeScreen() {
        List<String> rows = rows(FAVORITES, FAVORITE_COLUMNS);
        rows.addAll(rows(APPLICATIONS, APPLICATION_COLUMNS));
        rows.addAll(rows(WHITELIST, "_id", "white_name", "white_intent"));
        return rows;
    }

    private static void clearHomeScreen() {
        resolver().delete(FAVORITES, null, null);
        resolver().delete(APPLICATIONS, null, null);
        resolver().delete(WHITELIST, null, null);
    }

    @Test
    public void homeScreenComesBackFromFolder() {
        addHomeScreen();
        List<String> before = homeScreen();
        backupToFolder(new VizioHomeScreenBackupComposer(RuntimeEnvironment.getApplication()),
                mFolder);
        clearHomeScreen();
        restoreFromFolder(new VizioHomeScreenRestoreComposer(RuntimeEnvironment.getApplication()),
                mFolder, Constants.REPLACE_DATA);
        assertEquals(before, homeScreen());
    }

    @Test
    public void homeScreenComesBackFromZip() throws IOException {
        addHomeScreen();
        List<String> before = homeScreen();
        backupToZip(new VizioHomeScreenBackupComposerCloud(RuntimeEnvironment.getApplication()),
                mZip);
        clearHomeScreen();
        restoreFromZip(new VizioHomeScreenRestoreComposerCloud(RuntimeEnvironment.getApplication()),
                mZip, Constants.REPLACE_DATA);
        assertEquals(before, homeScreen());
    }

    /** Settings in the three tables, and the locale set to French (Canada). */
    private void addSettings() {
        resolver().insert(SETTINGS[0], values("name", "location_mode", "value", 3));
        resolver().insert(SETTINGS[1], values("name", "screen_brightness", "value", 120));
        resolver().insert(SETTINGS[1], values("name", "ringtone", "value",
                "content://media/internal/audio/media/12"));
        resolver().insert(SETTINGS[2], values("name", "airplane_mode_on", "value", 0));
        RuntimeEnvironment.setQualifiers("fr-rCA");
    }

    private static List<String> settings() {
        List<String> rows = new ArrayList<String>();
        for (Uri uri : SETTINGS) {
            rows.add(uri.getLastPathSegment() + rows(uri, "name", "value"));
        }
        return rows;
    }

    private static void clearSettings() {
        for (Uri uri : SETTINGS) {
            resolver().delete(uri, null, null);
        }
        RuntimeEnvironment.setQualifiers("en-rUS");
    }

    private static Locale locale() {
        return RuntimeEnvironment.getApplication().getResources().getConfiguration().locale;
    }

    @Test
    public void settingsAndLocaleComeBackFromFolder() {
        addSettings();
        List<String> before = settings();
        backupToFolder(new SettingBackupComposer(RuntimeEnvironment.getApplication()), mFolder);
        clearSettings();
        restoreFromFolder(new SettingRestoreComposer(RuntimeEnvironment.getApplication()),
                mFolder, Constants.REPLACE_DATA);
        assertEquals(before, settings());
        assertEquals(Locale.CANADA_FRENCH, locale());
    }

    @Test
    public void settingsAndLocaleComeBackFromZip() throws IOException {
        addSettings();
        List<String> before = settings();
        backupToZip(new SettingBackupComposerCloud(RuntimeEnvironment.getApplication()), mZip);
        clearSettings();
        restoreFromZip(new SettingRestoreComposerCloud(RuntimeEnvironment.getApplication()),
                mZip, Constants.REPLACE_DATA);
        assertEquals(before, settings());
        assertEquals(Locale.CANADA_FRENCH, locale());
    }
}
