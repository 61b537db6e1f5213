/*
 * Exports every calendar event into one vCalendar-style text file, Calendar/calendar.vcs, under
 * mParentFolderPath. init queries all events into mCur, so it must run before onStart, whose
 * getCount decides whether the file is created and the header written. Each
 * implementComposeOneEntity call turns the current cursor row into a block made of a UTC VTIMEZONE
 * and a VEVENT, with standard and custom properties, attendee blocks and VALARM reminders. It
 * writes the block through mWriter and moves the cursor on. onEnd writes the closing line, closes
 * the writer and cursor, and asks the media scanner to index a newly created file.
 */
package com.melrolia.backuptool.modules;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import com.melrolia.backuptool.calendar.DateTime;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FihCalendarBackupComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/FihCalendarBackupComposer";
    private static final String CALENDARTAG = "Calendar:";

    /**
     * Cursor over every column of every event row, positioned at the next event to write.
     */
    private Cursor mCur;

    private static final Uri calanderEventURI = Events.CONTENT_URI;
    /**
     * Opened by onStart only when there are events; while it is null, entities are built but not
     * written.
     */
    Writer mWriter = null;
    /**
     * Set only when onStart creates a new file. If the file already existed, it stays null and
     * onEnd skips the media scan.
     */
    private String mBackupFilePath = null;

    public FihCalendarBackupComposer(Context context) {
        super(context);
    }

    @Override
    public int getModuleType() {
        return ModuleType.TYPE_CALENDAR;
    }

    @Override
    public int getCount() {
        // Returns 0 when init has not run or the query returned no cursor.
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

        mCur = mContext.getContentResolver().query(calanderEventURI, null, null, null, null);

        if (mCur != null) {
            // For an empty cursor, isAfterLast reports true straight away, so no entity is
            // composed.
            mCur.moveToFirst();
        } else {
            result = false;
        }

        MyLogger.logD(CLASS_TAG,
                CALENDARTAG + "init(),result:" + result + ", count:"
                        + ((mCur != null) ? mCur.getCount() : 0));
        return result;

    }

    @Override
    public boolean isAfterLast() {
        boolean ret = true;
        if (mCur != null) {
            ret = mCur.isAfterLast();
        }

        MyLogger.logD(CLASS_TAG, CALENDARTAG + "isAfterLast():" + ret);
        return ret;
    }

    // Writes the event at the cursor as a VEVENT and advances the cursor.
    @Override
    public boolean implementComposeOneEntity() {

        CalendarItem ci = null;
        boolean ret = false;

        // Returns false without advancing when no row remains.
        if ((mCur == null) || (mCur.isAfterLast())) {
            return ret;
        }

        ci = new CalendarItem();
        ci.setId(mCur.getInt(mCur.getColumnIndex(Events._ID)));
        // The text columns fall back to "" so that the output holds empty values instead of nulls.
        ci.setTitle((mCur.getString(mCur.getColumnIndex(Events.TITLE)) != null ? mCur
                .getString(mCur.getColumnIndex(Events.TITLE)) : ""));
        ci.setEventLocation((mCur.getString(mCur.getColumnIndex(Events.EVENT_LOCATION)) != null ? mCur
                .getString(mCur.getColumnIndex(Events.EVENT_LOCATION)) : ""));
        ci.setDescription((mCur.getString(mCur.getColumnIndex(Events.DESCRIPTION)) != null ? mCur
                .getString(mCur.getColumnIndex(Events.DESCRIPTION)) : ""));
        ci.setEventStatus(mCur.getInt(mCur.getColumnIndex(Events.STATUS)));
        // May be null; the TZID lines below then fall back to "UTC".
        String timezone = mCur.getString(mCur.getColumnIndex(Events.EVENT_TIMEZONE));
        ci.setDtstart(mCur.getLong(mCur.getColumnIndex(Events.DTSTART)));
        ci.setDtend(mCur.getLong(mCur.getColumnIndex(Events.DTEND)));
        ci.setAccount_name((mCur.getString(mCur.getColumnIndex(Events.ACCOUNT_NAME)) != null ? mCur
                .getString(mCur.getColumnIndex(Events.ACCOUNT_NAME)) : ""));
        ci.setAccount_type((mCur.getString(mCur.getColumnIndex(Events.ACCOUNT_TYPE)) != null ? mCur
                .getString(mCur.getColumnIndex(Events.ACCOUNT_TYPE)) : ""));
        // Read as a string because it is compared with "1" further down.
        ci.setAlarm((mCur.getString(mCur.getColumnIndex(Events.HAS_ALARM)) != null ? mCur
                .getString(mCur.getColumnIndex(Events.HAS_ALARM)) : ""));
        // ALL_DAY, RRULE and DURATION use isNull checks, giving "" for null.
        ci.setAllDayFlag(mCur.isNull(mCur.getColumnIndex(Events.ALL_DAY)) ? "" : mCur.getString(mCur
                .getColumnIndex(Events.ALL_DAY)));
        ci.setHasAttendeeData(mCur.getInt(mCur.getColumnIndex(Events.HAS_ATTENDEE_DATA)));
        ci.setAccessLevel(mCur.getInt(mCur.getColumnIndex(Events.ACCESS_LEVEL)));
        ci.setAvailability(mCur.getInt(mCur.getColumnIndex(Events.AVAILABILITY)));
        ci.setselfAttendeeStatus(mCur.getInt(mCur.getColumnIndex(Events.SELF_ATTENDEE_STATUS)));

        ci.setRRule(mCur.isNull(mCur.getColumnIndex(Events.RRULE)) ? "" : mCur.getString(mCur
                .getColumnIndex(Events.RRULE)));
        ci.setDuration(mCur.isNull(mCur.getColumnIndex(Events.DURATION)) ? "" : mCur
                .getString(mCur.getColumnIndex(Events.DURATION)));
        // Read by the literal column name "isLunar".
        ci.setIsLunar(mCur.getInt(mCur.getColumnIndex("isLunar")));

        StringBuilder sb = null;
        if (ci != null) {
            sb = new StringBuilder();
            // Every event repeats a fixed UTC VTIMEZONE block before its own VEVENT.
            sb.append("BEGIN:VTIMEZONE\r\nTZID:UTC\r\nBEGIN:STANDARD\r\nDTSTART:16010101T000000\r\nTZOFFSETFROM:+0000\r\nTZOFFSETTO:+0000\r\nEND:STANDARD\r\n"
                    + "BEGIN:DAYLIGHT\r\nDTSTART:16010101T000000\r\nTZOFFSETFROM:+0000\r\nTZOFFSETTO:+0000\r\nEND:DAYLIGHT\r\nEND:VTIMEZONE\r\n")
                    .append("BEGIN:VEVENT\r\n")
                    .append("DTSTART;TZID=" + (timezone == null ? "UTC" : timezone) + ":"
                            + DateTime.getUtcTimeString(ci.getDtstart()) + "\r\n");
            boolean hasDuration = false;
            // A non-empty duration is written as a DUE line and suppresses DTEND. For example, the
            // duration "P3600S" gives "DUE:P3600S" and no DTEND line.
            if (!TextUtils.isEmpty(ci.getDuration())) {
                sb.append("DUE:" + ci.getDuration() + "\r\n");
                hasDuration = true;
            }
            if (!hasDuration) {
                sb.append("DTEND;TZID="
                        + (timezone == null ? "UTC" : timezone)
                        + ":"
                        + DateTime.getUtcTimeString(ci.getDtend())
                        + "\r\n");
            }
            // DTSTAMP is the time of the backup, and UID is the row's _ID.
            sb.append(
                    "DTSTAMP:" + DateTime.getUtcTimeString(System.currentTimeMillis()) + "\r\n")
                    .append("UID:" + ci.getId() + "\r\n")
                    .append("LOCATION;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:"
                            + Utils.encodeQuotedPrintable(ci.getEventLocation()) + "\r\n")
                    .append("SUMMARY;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:"
                            + Utils.encodeQuotedPrintable(ci.getTitle()) + "\r\n")
                    .append("DESCRIPTION;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:"
                            + Utils.encodeQuotedPrintable(ci.getDescription()) + "\r\n");
            // RRULE is written only for events that have one.
            if (!TextUtils.isEmpty(ci.getRRule())) {
                sb.append("RRULE:" + ci.getRRule() + "\r\n");
            }
            // These lines carry raw column values, integers or the all-day string, under
            // non-standard property names.
            sb.append("X-ALLDAY:" + ci.getAllDayFlag() + "\r\n")
                    .append("HASATTENDEE:" + ci.getHasAttendeeData() + "\r\n")
                    .append("ACCESSLEVEL:" + ci.getAccessLevel() + "\r\n")
                    .append("AVAILABILITY:" + ci.getAvailability() + "\r\n")
                    .append("EVENTSTATUS:" + ci.getEventStatus() + "\r\n")
                    .append("SELFATTENDEESTATUS:" + ci.getSelfAttendeeStatus() + "\r\n")
                    .append("ISLUNAR:" + ci.getIsLunar() + "\r\n");
            StringBuilder attendeesb = constructAttendees(ci);
            sb.append(attendeesb);
            // One reminders query runs per event flagged with an alarm, and each row adds a
            // VALARM. For example, 15 minutes gives "TRIGGER;RELATED="START":-PT15M".
            if (ci.hasAlarm().equals("1")) {
                StringBuilder alarmSb = new StringBuilder();
                Cursor alarmCursor = mContext.getContentResolver().query(Reminders.CONTENT_URI,
                        new String[]{Reminders.MINUTES}, Reminders.EVENT_ID + "=?",
                        new String[]{Integer.toString(ci.getId())}, null);
                if (alarmCursor != null && alarmCursor.getCount() != 0) {
                    if (alarmCursor.moveToFirst()) {
                        while (!alarmCursor.isAfterLast()) {
                            int minutes = alarmCursor
                                    .getInt(alarmCursor.getColumnIndex(Reminders.MINUTES));
                            alarmSb.append("BEGIN:VALARM\r\n")
                                    .append("ACTION:DISPLAY\r\n")
                                    .append("DESCRIPTION:REMINDER\r\n")
                                    .append("TRIGGER;RELATED=\"START\":-PT" + minutes + "M\r\n")
                                    .append("END:VALARM\r\n");
                            alarmCursor.moveToNext();
                        }
                    }
                }
                // Closed whether or not any rows were read.
                if (alarmCursor != null) {
                    alarmCursor.close();
                }
                sb.append(alarmSb);
            }
            sb.append("END:VEVENT\r\n");
        }

        try {

            // Only a successful write returns true; with no writer the event is dropped and false
            // is returned.
            if (mWriter != null) {
                mWriter.write(sb.toString());
                ret = true;
            }
        } catch (IOException e) {
            if (mReporter != null) {
                mReporter.onErr(e);
            }
            e.printStackTrace();
        } catch (Exception e) {
            MyLogger.logE(CLASS_TAG, "mWriter.write() failed");
        } finally {
            // The cursor advances even when the write fails, so the loop always progresses and the
            // failed event is skipped.
            mCur.moveToNext();
        }

        return ret;
    }

    /**
     * Builds one ATTENDEES block per attendee row of the event and skips rows with an empty name.
     * A null email is written as the text "null" by string concatenation.
     */
    private StringBuilder constructAttendees(CalendarItem ci) {
        StringBuilder attendeesb = new StringBuilder();
        Cursor attendeesCur = mContext.getContentResolver().query(
                Attendees.CONTENT_URI,
                new String[]{Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL,
                        Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_RELATIONSHIP,
                        Attendees.ATTENDEE_TYPE}, Attendees.EVENT_ID + "=?",
                new String[]{Integer.toString(ci.getId())}, null);
        if (attendeesCur != null && attendeesCur.getCount() > 0) {
            if (attendeesCur.moveToFirst()) {
                while (!attendeesCur.isAfterLast()) {
                    String attendeeName = attendeesCur.getString(attendeesCur
                            .getColumnIndex(Attendees.ATTENDEE_NAME));
                    String attendeeEmail = attendeesCur.getString(attendeesCur
                            .getColumnIndex(Attendees.ATTENDEE_EMAIL));
                    int attendeeStatus = attendeesCur.getInt(attendeesCur
                            .getColumnIndex(Attendees.ATTENDEE_STATUS));
                    int attendeeRelationship = attendeesCur.getInt(attendeesCur
                            .getColumnIndex(Attendees.ATTENDEE_RELATIONSHIP));
                    int attendeeType = attendeesCur.getInt(attendeesCur
                            .getColumnIndex(Attendees.ATTENDEE_TYPE));
                    if (!TextUtils.isEmpty(attendeeName)) {
                        attendeesb.append("BEGIN:ATTENDEES\r\n")
                                .append(
                                        "attendeeName:"
                                                + (attendeeName == null ? "" : attendeeName)
                                                + "\r\n")
                                .append("attendeeEmail:" + attendeeEmail + "\r\n")
                                .append("attendeeStatus:" + attendeeStatus + "\r\n")
                                .append("attendeeRelationship:" + attendeeRelationship + "\r\n")
                                .append("attendeeType:" + attendeeType + "\r\n")
                                .append("END:ATTENDEES\r\n");
                    }
                    attendeesCur.moveToNext();
                }
            }
        }
        if (attendeesCur != null) {
            attendeesCur.close();
        }
        return attendeesb;
    }

    @Override
    public void onStart() {
        super.onStart();

        MyLogger.logE(CLASS_TAG, "onStart():mParentFolderPath:" + mParentFolderPath);

        // getCount depends on init. With zero events no file is created and mWriter stays null, so
        // onEnd writes nothing.
        if (getCount() > 0) {

            // create file
            File fileDir = new File(mParentFolderPath
                    + File.separator + "Calendar");
            if (!fileDir.exists())
                fileDir.mkdirs();
            File createFile = new File(fileDir.getAbsolutePath()
            		+ File.separator + "calendar.vcs");
            // An existing file is kept here, but the FileOutputStream below opens it without
            // append, so its contents are replaced.
            if(!createFile.exists()){
                try{
                    createFile.createNewFile();
                    mBackupFilePath = createFile.getAbsolutePath();

                }catch (Exception e) {

                    MyLogger.logE(CLASS_TAG, "onStart():file:" + createFile.getAbsolutePath());
                    MyLogger.logE(CLASS_TAG, "onStart():create file failed");
                }
            }


            try {
                // OutputStreamWriter uses the platform default charset, which is UTF-8 on Android.
                mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(createFile)));
                StringBuilder sb = new StringBuilder();
                // The header is written once per file, before any VEVENT.
                sb.append("BEGIN:VCALENDAR\r\n")
                        .append("PRODID:" + "-//SyncCalendar//examplevendor//EN" + "\r\n")
                        .append("VERSION:" + "2.0" + "\r\n");
                if(mWriter != null){

                    mWriter.write(sb.toString());
                }


            } catch (IOException e) {
                if (mReporter != null) {
                    mReporter.onErr(e);
                }
                e.printStackTrace();
            } catch (Exception e) {
                MyLogger.logE(CLASS_TAG, "new BufferedWriter failed");
			}
        }
    }

    @Override
    public boolean onEnd() {
        super.onEnd();

        try {
            MyLogger.logE(CLASS_TAG, "SmsBackupComposer onEnd");
            // The footer is written only when the writer was opened and has no trailing CRLF.
            if (mWriter != null) {
                MyLogger.logE(CLASS_TAG, "mWriter.close()");
                StringBuilder sb = new StringBuilder();
                sb.append("END:VCALENDAR");    // 非常关键 
                mWriter.write(sb.toString());
                mWriter.flush();
            }
        } catch (IOException e) {
            if (mReporter != null) {
                mReporter.onErr(e);
            }
            e.printStackTrace();
        } catch (Exception e) {
            MyLogger.logE(CLASS_TAG, "mWriter.close() failed");
        } finally {
            // Closing in finally releases the file even when the footer write failed.
            if (mWriter != null) {
                try {
                    mWriter.close();
                } catch (Exception e) {
                    MyLogger.logE(CLASS_TAG, "mWriter.close() failed");
                }
            }
        }


        // close cursor
        if (mCur != null) {
            // Nulled so that getCount returns 0 after the export.
            mCur.close();
            mCur = null;
        }

        if (mBackupFilePath != null) {
            // Runs only for a file this run created; the completion callback does nothing.
            MediaScannerConnection.scanFile(mContext, new String[]{
                    mBackupFilePath}, null, new OnScanCompletedListener() {

                @Override
                public void onScanCompleted(String path, Uri uri) {

                }
            });
        }
        MyLogger.logD(CLASS_TAG, CALENDARTAG + "onEnd");
        return true;
    }


}
