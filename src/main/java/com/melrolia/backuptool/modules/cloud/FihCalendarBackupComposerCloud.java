/*
 * Exports calendar events from the Android calendar provider into the zip, one vCalendar text
 * entry per event. init queries every event and puts the cursor on the first row. Each
 * implementComposeOneEntity call turns the current row into a CalendarItem and builds the .vcs
 * text, adding attendee and reminder blocks from two further queries keyed by the event id. It
 * then writes the text through mZipHandler and advances the cursor, and isAfterLast reports when
 * rows run out. onEnd closes the cursor; mCur and mCalendarIdx are the state shared across these
 * calls.
 */
package com.melrolia.backuptool.modules.cloud;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import com.melrolia.backuptool.modules.CalendarItem;
import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FihCalendarBackupComposerCloud extends Composer {

    private final static String CLASS_TAG = "BackupRestore/FihCalendarBackupComposer";
    private static final String CALENDARTAG = "Calendar:";
    /**
     * The events table is queried with no projection, so every provider column is available,
     * including the non-constant "isLunar" column read by name below.
     */
    private static final Uri calanderEventURI = Events.CONTENT_URI;
    /**
     * Null before init, after a failed query and after onEnd; getCount then reports 0 and
     * isAfterLast reports true.
     */
    private Cursor mCur = null;

    /**
     * Running number for entry names; init resets it to 0 and it is pre-incremented per event, so
     * the first file is calendar1.vcs.
     */
    private int mCalendarIdx;

    public FihCalendarBackupComposerCloud(Context context) {
        super(context);
    }

    @Override
    public int getModuleType() {
        return ModuleType.TYPE_CALENDAR;
    }

    @Override
    public int getCount() {
        // Stays 0 when init has not run or its query returned null.
        int count = 0;
        if (mCur != null) {
            count = mCur.getCount();
        }
        MyLogger.logD(CLASS_TAG, CALENDARTAG + "getCount():" + count);
        return count;
    }

    @Override
    public boolean init() {
        boolean result = true;
        mCalendarIdx = 0;
        // No projection, selection or sort order: all columns of all event rows, in provider
        // order.
        mCur = mContext.getContentResolver().query(calanderEventURI, null, null, null, null);
        if (mCur != null) {
            // On an empty result moveToFirst fails, and isAfterLast is then already true, so no
            // entity is composed; the return value is not needed.
            mCur.moveToFirst();
        } else {
            result = false;
        }
        MyLogger.logD(CLASS_TAG, CALENDARTAG + "init(),result:" + result + ", count:"
                + (mCur != null ? mCur.getCount() : 0));
        return result;
    }

    @Override
    public boolean isAfterLast() {
        // Defaults to true so that, without a cursor, the row loop treats the data as exhausted.
        boolean result = true;
        if(null != mCur){
            result = mCur.isAfterLast();
        }
        MyLogger.logD(CLASS_TAG, CALENDARTAG + "isAfterLast():" + result);
        return result;
    }

    @Override
    public boolean implementComposeOneEntity() {
        boolean result = false;
        // Returns false without writing anything when there is no cursor or no current row.
        if(null != mCur && !mCur.isAfterLast()){
            CalendarItem calendarItem = new CalendarItem();
            calendarItem.setId(mCur.getInt(mCur.getColumnIndex(Events._ID)));

            // Each nullable text column is read twice; a null value is stored as "" so the
            // appended property carries empty text instead of the word null.
            calendarItem.setTitle(mCur.getString(mCur.getColumnIndex(Events.TITLE)) != null ?
                    mCur.getString(mCur.getColumnIndex(Events.TITLE)) : "");
            calendarItem.setEventLocation(mCur.getString(mCur.getColumnIndex(Events.EVENT_LOCATION)) != null ?
                    mCur.getString(mCur.getColumnIndex(Events.EVENT_LOCATION)) : "");
            calendarItem.setDescription(mCur.getString(mCur.getColumnIndex(Events.DESCRIPTION)) != null ?
                    mCur.getString(mCur.getColumnIndex(Events.DESCRIPTION)) : "");
            calendarItem.setEventStatus(mCur.getInt(mCur.getColumnIndex(Events.STATUS)));

            String timezone = mCur.getString(mCur.getColumnIndex(Events.EVENT_TIMEZONE));

            calendarItem.setDtstart(mCur.getLong(mCur.getColumnIndex(Events.DTSTART)));
            calendarItem.setDtend(mCur.getLong(mCur.getColumnIndex(Events.DTEND)));
            calendarItem.setAccount_name(mCur.getString(mCur.getColumnIndex(Events.ACCOUNT_NAME)) != null ?
                    mCur.getString(mCur.getColumnIndex(Events.ACCOUNT_NAME)) : "");
            calendarItem.setAccount_type(mCur.getString(mCur.getColumnIndex(Events.ACCOUNT_TYPE)) != null ?
                    mCur.getString(mCur.getColumnIndex(Events.ACCOUNT_TYPE)) : "");
            // Kept as text because the reminder lookup below compares it with the exact string
            // "1".
            calendarItem.setAlarm(mCur.getString(mCur.getColumnIndex(Events.HAS_ALARM)) != null?
                    mCur.getString(mCur.getColumnIndex(Events.HAS_ALARM)) : "");
            // isNull is checked first so a missing all-day value becomes "" rather than a null
            // string.
            calendarItem.setAllDayFlag(mCur.isNull(mCur.getColumnIndex(Events.ALL_DAY)) ?
                    "" : mCur.getString(mCur.getColumnIndex(Events.ALL_DAY)));
            calendarItem.setHasAttendeeData(mCur.getInt(mCur.getColumnIndex(Events.HAS_ATTENDEE_DATA)));
            calendarItem.setAccessLevel(mCur.getInt(mCur.getColumnIndex(Events.ACCESS_LEVEL)));
            calendarItem.setAvailability(mCur.getInt(mCur.getColumnIndex(Events.AVAILABILITY)));
            calendarItem.setselfAttendeeStatus(mCur.getInt(mCur.getColumnIndex(Events.SELF_ATTENDEE_STATUS)));
            calendarItem.setRRule(mCur.isNull(mCur.getColumnIndex(Events.RRULE)) ?
                    "" : mCur.getString(mCur.getColumnIndex(Events.RRULE)));
            calendarItem.setDuration(mCur.isNull(mCur.getColumnIndex(Events.DURATION)) ?
                    "" : mCur.getString(mCur.getColumnIndex(Events.DURATION)));
            calendarItem.setIsLunar(mCur.getInt(mCur.getColumnIndex("isLunar")));


            StringBuilder sb = null;
            if(null != calendarItem){
                sb = new StringBuilder();
                // A fixed UTC VTIMEZONE header comes first. DTSTART and DTEND carry the event's
                // own timezone id with dates from Utils.calendarFormateDate, and free text is
                // quoted-printable encoded. Every line ends in CRLF; an event with _ID 42 gets
                // UID:42.
                sb.append("BEGIN:VCALENDAR\r\n")
                        .append("PRODID:").append("-//SyncCalendar//samplevendor//EN").append("\r\n")
                        .append("VERSION:2.0\r\n")
                        .append("BEGIN:VTIMEZONE\r\n")
                        .append("TZID:UTC\r\n")
                        .append("BEGIN:STANDARD \r\n")
                        .append("DTSTART:16010101T000000\r\n")
                        .append("TZOFFSETFROM:+0000\r\n")
                        .append("TZOFFSETTO:+0000\r\n")
                        .append("END:STANDARD\r\n")
                        .append("BEGIN:DAYLIGHT\r\n")
                        .append("DTSTART:16010101T000000\r\n")
                        .append("TZOFFSETFROM:+0000\r\n")
                        .append("TZOFFSETTO:+0000\r\n")
                        .append("END:DAYLIGHT\r\n")
                        .append("END:VTIMEZONE\r\n")
                        .append("BEGIN:VEVENT\r\n")
                        .append("DTSTART;TZID=" + timezone + ":" + Utils.calendarFormateDate(calendarItem.getDtstart()) + "\r\n")
                        .append("DTEND;TZID=" + timezone + ":" + Utils.calendarFormateDate(calendarItem.getDtend()) + "\r\n")
                        .append("DUE:" + calendarItem.getDuration() + "\r\n")
                        .append("DTSTAMP:" + Utils.calendarFormateDate(System.currentTimeMillis()) + "\r\n")
                        .append("UID:" + calendarItem.getId() + "\r\n")
                        .append("LOCATION;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:"
                                + Utils.encodeQuotedPrintable(calendarItem.getEventLocation()) + "\r\n")
                        .append("SUMMARY;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:"
                                + Utils.encodeQuotedPrintable(calendarItem.getTitle()) + "\r\n")
                        .append("DESCRIPTION;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:"
                                + Utils.encodeQuotedPrintable(calendarItem.getDescription())+ "\r\n")
                        .append("RRULE:" + calendarItem.getRRule() + "\r\n")
                        .append("X-ALLDAY:" + calendarItem.getAllDayFlag() + "\r\n")
                        .append("HASATTENDEE:" + calendarItem.getHasAttendeeData() + "\r\n")
                        .append("ACCESSLEVEL:" + calendarItem.getAccessLevel() + "\r\n")
                        .append("AVAILABILITY:" + calendarItem.getAvailability() + "\r\n")
                        .append("EVENTSTATUS:" + calendarItem.getEventStatus() + "\r\n")
                        .append("SELFATTENDEESTATUS:" + calendarItem.getSelfAttendeeStatus() + "\r\n")
                        .append("ISLUNAR:" + calendarItem.getIsLunar() + "\r\n");
                // Attendee blocks go inside the VEVENT, before any VALARM blocks.
                sb.append(constructAttendees(calendarItem));

                // Only the exact value "1" triggers the reminder query; "0" or "" skips it.
                if (calendarItem.hasAlarm().equals("1")) {
                    StringBuilder alarmSb = new StringBuilder();
                    // One extra query per alarmed event, fetching only the minutes column, with
                    // the event id passed as a bound argument.
                    Cursor cursor = mContext.getContentResolver().query(Reminders.CONTENT_URI, new String[]{Reminders.MINUTES},
                            Reminders.EVENT_ID + "=?", new String[]{Integer.toString(calendarItem.getId())}, null);
                    if (cursor != null && cursor.getCount() != 0) {
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                int alarmTime = cursor.getInt(cursor.getColumnIndex(Reminders.MINUTES));
                                // Each reminder row becomes one VALARM that fires that many
                                // minutes before the start; 15 minutes yields
                                // TRIGGER;RELATED="START":-PT15M.
                                alarmSb.append("BEGIN:VALARM \r\n")
                                        .append("ACTION:DISPLAY \r\n")
                                        .append("DESCRIPTION:REMINDER\r\n")
                                        .append("TRIGGER;RELATED=\"START\":-PT" + alarmTime + "M\r\n")
                                        .append("END:VALARM\r\n");
                                cursor.moveToNext();
                            }
                        }
                    }
                    // Closed whether or not any reminder rows were found.
                    if (cursor != null) {
                        cursor.close();
                    }
                    sb.append(alarmSb);
                }
                sb.append("END:VEVENT\r\n")
                        .append("END:VCALENDAR\r\n");
            }

            // The name comes from the running index, not the event id, so the third event written
            // becomes calendar/calendar3.vcs. The index rises before the write, so a failed write
            // still uses up its number.
            String path = "calendar/" + "calendar" + Integer.toString(++mCalendarIdx) + ".vcs";
            try {
                // A FileNotFoundException is swallowed without any report. Any other IOException
                // is passed to mReporter when one is set, and then logged. Either way the method
                // goes on.
                mZipHandler.addFile(path, sb.toString());
            } catch (FileNotFoundException e) {

            } catch (IOException e) {
                if (mReporter != null) {
                    mReporter.onErr(e);
                }
                MyLogger.logD(CLASS_TAG, CALENDARTAG + "add sms zip failed");
            }
            // The cursor advances and true is returned even after a failed write, so one bad entry
            // does not end the iteration.
            mCur.moveToNext();
            result = true;
        }
        return result;
    }

    /**
     * Queries the attendees of one event by its id and appends one ATTENDEES block per row whose
     * name is non-empty. Each block holds the name, email, status, relationship and type. Returns
     * an empty builder when the query is null or has no rows.
     */
    private StringBuilder constructAttendees(CalendarItem calendarItem) {
        StringBuilder stringBuilder = new StringBuilder();
        Cursor cursor = mContext.getContentResolver().query(Attendees.CONTENT_URI,
                new String[]{
                        Attendees.ATTENDEE_NAME,
                        Attendees.ATTENDEE_EMAIL,
                        Attendees.ATTENDEE_STATUS,
                        Attendees.ATTENDEE_RELATIONSHIP,
                        Attendees.ATTENDEE_TYPE
                },
                Attendees.EVENT_ID + "=?", new String[]{Integer.toString(calendarItem.getId())}, null);

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(cursor.getColumnIndex(Attendees.ATTENDEE_NAME));
                    String email = cursor.getString(cursor.getColumnIndex(Attendees.ATTENDEE_EMAIL));
                    int attendeeStatus = cursor.getInt(cursor.getColumnIndex(Attendees.ATTENDEE_STATUS));
                    int attendRelationship = cursor.getInt(cursor.getColumnIndex(Attendees.ATTENDEE_RELATIONSHIP));
                    int attendType = cursor.getInt(cursor.getColumnIndex(Attendees.ATTENDEE_TYPE));
                    // Rows with a null or empty name are skipped entirely, even when they have an
                    // email.
                    if (!TextUtils.isEmpty(name)) {
                        stringBuilder.append("BEGIN:ATTENDEES\r\n")
                                .append("attendeeName:" + (name == null ? "" : name) + "\r\n")
                                .append("attendeeEmail:" + email + "\r\n")
                                .append("attendeeStatus:" + attendeeStatus + "\r\n")
                                .append("attendeeRelationship:" + attendRelationship + "\r\n")
                                .append("attendeeType:" + attendType + "\r\n")
                                .append("END:ATTENDEES\r\n");
                    }
                    cursor.moveToNext();
                }
            }
        }
        // Closed on every path, including an empty result.
        if (cursor != null) {
            cursor.close();
        }
        return stringBuilder;
    }


    @Override
    public boolean onEnd() {
        // The superclass cleanup runs first; afterwards mCur is nulled so getCount and isAfterLast
        // fall back to their no-cursor results. Always reports success.
        super.onEnd();
        if(null != mCur){
            mCur.close();
            mCur = null;
        }
        MyLogger.logD(CLASS_TAG, CALENDARTAG + "onEnd");
        return true;
    }
}
