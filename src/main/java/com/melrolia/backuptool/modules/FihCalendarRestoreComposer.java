/*
 * Restores calendar events from a backup vCalendar text file into the Android calendar provider.
 * init reads Calendar/calendar.vcs under mParentFolderPath line by line in getCalendarEntry, which
 * builds one CalendarItem per VEVENT block with its reminders and attendees and appends each
 * VTIMEZONE block to the static VCalendar.TIMEZONE_LIST. onStart deletes every existing event when
 * checkedCommand() is true. Each implementComposeOneEntity call takes the item at mIndex, maps it
 * to Events columns through parseVCalendar, inserts the event, then applies its reminder and
 * attendee rows as one batch. isAfterLast reports when mIndex has passed the list, and onEnd
 * empties the list.
 */
package com.melrolia.backuptool.modules;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import com.melrolia.backuptool.calendar.DateTime;
import com.melrolia.backuptool.calendar.VCalendar;
import com.melrolia.backuptool.calendar.VTimezone;
import com.melrolia.backuptool.modules.CalendarItem.CalendarAttendees;
import com.melrolia.backuptool.modules.CalendarItem.CalendarReminder;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the parsed items in mCalendarList and a read position in mIndex. Until init runs the list
 * is null, so getCount returns 0 and isAfterLast returns true.
 */
public class FihCalendarRestoreComposer extends Composer {

    private static final String CLASS_TAG = "BackupRestore/FihCalendarRestoreComposer";
    /**
     * Prefix added to the log lines of onStart and deleteAllCalendarEvents.
     */
    private static final String CALENDARTAG = "Calendar:";
    /**
     * A line starting with this character continues the previous LOCATION, SUMMARY or DESCRIPTION
     * value. A value ending with it is treated as a quoted-printable soft line break, meaning more
     * continuation lines follow.
     */
    private static final String ESCAPE_STR = "=";
    /**
     * URI that deleteAllCalendarEvents queries and deletes against; it is the same URI new events
     * are inserted into.
     */
    private static final Uri calanderEventURI = Events.CONTENT_URI;
    /**
     * Index of the next item implementComposeOneEntity restores. It is only incremented and is
     * never reset in this class.
     */
    private int mIndex;
    /**
     * Null until init runs; onEnd clears it but leaves it non-null.
     */
    private ArrayList<CalendarItem> mCalendarList;

    public FihCalendarRestoreComposer(Context context) {
        super(context);
    }

    @Override
    public int getModuleType() {
        return ModuleType.TYPE_CALENDAR;
    }

    @Override
    public int getCount() {
        // Stays 0 when init has not yet produced a list.
        int ret = 0;
        if (mCalendarList != null) {
            ret = mCalendarList.size();
        }

        MyLogger.logD(CLASS_TAG, "getCount():" + ret);
        return ret;
    }

    @Override
    public boolean init() {
        // getCalendarEntry catches its own exceptions and returns whatever it parsed, so a missing
        // or unreadable file normally gives an empty list and ret true. This catch only sees
        // exceptions that escape it.
        boolean ret = false;
        try {
            mCalendarList = getCalendarEntry();
            ret = true;
        } catch (Exception e) {
            MyLogger.logD(CLASS_TAG, "init failed");
        }
        MyLogger.logD(CLASS_TAG, "init():" + ret + ",count:" + mCalendarList.size());
        return ret;
    }

    @Override
    public boolean isAfterLast() {
        // Defaults to true so iteration ends at once when the list was never set.
        boolean ret = true;
        if (mCalendarList != null) {
            if (mIndex >= mCalendarList.size()) {
                ret = true;
            } else {
                ret = false;
            }
        }

        MyLogger.logD(CLASS_TAG, "isAfterLast():" + ret);
        return ret;
    }

    @Override
    public boolean implementComposeOneEntity() {
        boolean ret = false;
        // The index advances before the entry is checked, so a null or failing entry is skipped on
        // the next call, not retried.
        CalendarItem vCalendarFileEntry = mCalendarList.get(mIndex++);
        ContentValues values;
        if (vCalendarFileEntry != null) {
            // In the code shown, parseVCalendar always returns a ContentValues, so the null branch
            // below only logs.
            values = parseVCalendar(vCalendarFileEntry);
            if (values == null) {
                MyLogger.logD(CLASS_TAG, "parseVmessage():values=null");
            } else {
                MyLogger.logD(CLASS_TAG, "begin restore:" + System.currentTimeMillis());
                Builder builderEvents = ContentProviderOperation.newInsert(Events.CONTENT_URI);
                builderEvents.withValues(values);
                // The event is inserted on its own, outside the batch, because the reminder and
                // attendee rows are built only after its new row id is known.
                Uri uri = mContext.getContentResolver().insert(Events.CONTENT_URI, values);
                if (uri == null) {
                    MyLogger.logD(CLASS_TAG, "insert event returned null");
                    return ret;
                }

                // Reminders and attendees of the inserted event are applied in one batch
                ArrayList<ContentProviderOperation> opertionList = new ArrayList<ContentProviderOperation>();
                // The returned URI ends with the new row id; for example, a URI ending in /42
                // gives eventId 42.
                int eventId = Integer.valueOf(uri.getLastPathSegment());

                // The id is stored on the item before the operations are built. parseAlarm and
                // parseAttendees take event ids from each reminder or attendee item, not from this
                // call.
                vCalendarFileEntry.setEventId(eventId);
                // hasAlarm() is "1" only when getCalendarEntry met a BEGIN:VALARM inside this
                // event. Attendee operations are built whatever HASATTENDEE said.
                if (vCalendarFileEntry.hasAlarm().equals("1")) {
                    ArrayList<ContentProviderOperation> opertionListTemp = parseAlarm(vCalendarFileEntry
                            .getReminders());
                    opertionList.addAll(opertionListTemp);
                }
                ArrayList<ContentProviderOperation> opertionListTemp = parseAttendees(vCalendarFileEntry
                        .getAttendees());
                opertionList.addAll(opertionListTemp);

                // A failed batch is only printed. The event row already inserted stays, and ret
                // still becomes true.
                try {
                    mContext.getContentResolver().applyBatch(CalendarContract.AUTHORITY,
                            opertionList);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }

                MyLogger.logD(CLASS_TAG, "end restore:" + System.currentTimeMillis());

                ret = true;
            }
        } else {
            // A null entry is reported to the reporter, when one is set, as an IOException, and
            // the call returns false.
            if (mReporter != null) {
                mReporter.onErr(new IOException());
            }
        }
        return ret;
    }

    /**
     * Deletes every row visible through the Events URI, one delete per id. Returns false when the
     * query gives a null cursor or no rows, and true otherwise, even if some deletes removed
     * nothing.
     */
    private boolean deleteAllCalendarEvents() {
        int count = 0;
        boolean result = false;

        Cursor cur = mContext.getContentResolver().query(calanderEventURI, null, null, null, null);
        Uri uri = null;
        if (cur == null || !cur.moveToFirst()) {
            if (cur != null) {
                cur.close();
            }
            result = false;
        } else {
            // All ids are copied into an array sized by getCount before any delete runs, so the
            // deletes never run while the cursor is still being walked.
            int cId[] = new int[cur.getCount()];
            int i = 0;
            while (!cur.isAfterLast()) {
                cId[i] = cur.getInt(cur.getColumnIndex(Events._ID));
                i++;
                cur.moveToNext();
            }
            for (int j = 0; j < cId.length; j++) {
                uri = ContentUris.withAppendedId(calanderEventURI, cId[j]);
                // Sums the rows each delete reports; the total is used only in the log line.
                count += mContext.getContentResolver().delete(uri, null, null);
            }
            cur.close();
            result = true;
        }

        MyLogger.logD(CLASS_TAG, CALENDARTAG + "deleteAllCalendarEvents()result:" + result + ", "
                + count + " events deleted!");

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The wipe happens once per onStart call rather than per entity, and only when
        // checkedCommand() returns true.
        if (super.checkedCommand()) {
            deleteAllCalendarEvents();
        }
        MyLogger.logD(CLASS_TAG, CALENDARTAG + " onStart()");
    }

    @Override
    public boolean onEnd() {

        super.onEnd();

        // After clearing, getCount returns 0 and isAfterLast returns true, because mIndex is never
        // below zero.
        if (mCalendarList != null) {
            mCalendarList.clear();
        }
        MyLogger.logD(CLASS_TAG, "onEnd()");
        return true;
    }

    /**
     * Maps one CalendarItem to Events column values. Optional text and rule columns are written
     * only when non-empty, so the provider keeps its own handling for the ones left out.
     */
    private ContentValues parseVCalendar(CalendarItem pdu) {
        ContentValues values = new ContentValues();

        values.put(Events.EVENT_TIMEZONE, pdu.getEventTimezone());
        values.put(Events.DTSTART, pdu.getDtstart());
        // When getDtend() is 0 the column gets an empty string; otherwise it gets the millisecond
        // value as decimal text.
        values.put(Events.DTEND, pdu.getDtend() == 0 ? "" : Long.toString(pdu.getDtend()));

        if (!TextUtils.isEmpty(pdu.getDuration())) {
            values.put(Events.DURATION, pdu.getDuration());
        }

        // Location, title and description are decoded with Utils.parseQuotedPrintable. Location is
        // tested for emptiness before decoding, but title and description are tested after
        // decoding, so a title that decodes to nothing is left out.
        if (!TextUtils.isEmpty(pdu.getEventLocation())) {
            values.put(Events.EVENT_LOCATION,
                    Utils.parseQuotedPrintable(pdu.getEventLocation(), false));
        }

        if (!TextUtils
                .isEmpty(Utils.parseQuotedPrintable(pdu.getTitle(), false))) {
            values.put(Events.TITLE, Utils.parseQuotedPrintable(pdu.getTitle(), false));
        }

        if (!TextUtils.isEmpty(Utils.parseQuotedPrintable(pdu.getDescription(), false))) {
            values.put(Events.DESCRIPTION,
                    Utils.parseQuotedPrintable(pdu.getDescription(), false));
        }

        values.put(Events.ALL_DAY, pdu.getAllDayFlag());
        // Every restored event goes into the calendar with id 1, whatever calendar it was backed
        // up from.
        values.put(Events.CALENDAR_ID, 1);
        values.put(Events.HAS_ATTENDEE_DATA, pdu.getHasAttendeeData());
        values.put(Events.ACCESS_LEVEL, pdu.getAccessLevel());
        values.put(Events.AVAILABILITY, pdu.getAvailability());

        if (!TextUtils.isEmpty(pdu.getRRule())) {
            values.put(Events.RRULE, pdu.getRRule());
        }

        values.put(Events.STATUS, pdu.getEventStatus());
        // Written under the literal column name "isLunar", which is not a CalendarContract
        // constant.
        values.put("isLunar", pdu.getIsLunar());

        // A status of 0 is treated as unset, so the column is written only for a nonzero value.
        if (pdu.getSelfAttendeeStatus() != 0) {
            values.put(Events.SELF_ATTENDEE_STATUS, pdu.getSelfAttendeeStatus());
        }

        return values;
    }

    /**
     * Builds one Reminders insert per parsed reminder, holding its minutes and event id. A null
     * list returns null, and an empty list returns an empty list.
     */
    private ArrayList<ContentProviderOperation> parseAlarm(List<CalendarReminder> list) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        if (list == null) {
            operationList = null;
        } else {
            Builder builderReminders;
            ContentValues values;
            for (CalendarReminder item : list) {
                values = new ContentValues();
                // Minutes come from the TRIGGER value parsed in getCalendarEntry; for example,
                // -PT15M gives 15.
                values.put(Reminders.MINUTES, item.getMinutes());
                // Always METHOD_ALERT; the parsed METHOD value is not used here.
                values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
                values.put(Reminders.EVENT_ID, item.getEventId());

                /* Debug them */
                MyLogger.logV(CLASS_TAG, "minutes: " + item.getMinutes());
                MyLogger.logV(CLASS_TAG, "event_id: " + item.getEventId());

                builderReminders = ContentProviderOperation.newInsert(Reminders.CONTENT_URI);
                builderReminders.withValues(values);
                operationList.add(builderReminders.build());
            }
        }
        return operationList;
    }

    /**
     * Builds one Attendees insert per parsed attendee, copying name, email, status, relationship
     * and type. A null list returns null, and an empty list returns an empty list.
     */
    private ArrayList<ContentProviderOperation> parseAttendees(List<CalendarAttendees> list) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        if (list == null) {
            operationList = null;
        } else {
            Builder builderAttendees;
            ContentValues values;
            for (CalendarAttendees item : list) {
                values = new ContentValues();
                values.put(Attendees.EVENT_ID, item.getEventId());
                values.put(Attendees.ATTENDEE_NAME, item.getAttendeesName());
                values.put(Attendees.ATTENDEE_EMAIL, item.getAttendeesEmail());
                values.put(Attendees.ATTENDEE_STATUS, item.getAttendeesStatus());
                values.put(Attendees.ATTENDEE_RELATIONSHIP, item.getAttendeesRelationship());
                values.put(Attendees.ATTENDEE_TYPE, item.getAttendessType());

                /* Debug them */
                MyLogger.logD(CLASS_TAG, "EVENT_ID: " + item.getEventId());
                MyLogger.logD(CLASS_TAG, "ATTENDEE_NAME: " + item.getAttendeesName());
                MyLogger.logD(CLASS_TAG, "ATTENDEE_EMAIL: " + item.getAttendeesEmail());
                MyLogger.logD(CLASS_TAG, "ATTENDEE_STATUS: " + item.getAttendeesStatus());
                MyLogger.logD(CLASS_TAG,
                        "ATTENDEE_RELATIONSHIP: " + item.getAttendeesRelationship());
                MyLogger.logD(CLASS_TAG, "ATTENDEE_TYPE: " + item.getAttendessType());

                builderAttendees = ContentProviderOperation.newInsert(Attendees.CONTENT_URI);
                builderAttendees.withValues(values);
                operationList.add(builderAttendees.build());
            }
        }
        return operationList;
    }

    /**
     * Parses the backup file as a line-driven state machine. Some blocks (VTIMEZONE, VALARM,
     * ATTENDEES) are read by inner loops on the same reader, while text properties gather
     * continuation lines across iterations. Any exception ends parsing, and the events finished
     * before it are still returned.
     */
    private ArrayList<CalendarItem> getCalendarEntry() {
        ArrayList<CalendarItem> calendarEntryList = new ArrayList<CalendarItem>();
        InputStream instream = null;
        try {
            // The file path is mParentFolderPath/Calendar/calendar.vcs, joined with the platform
            // separator.
            File calendarFile = new File(mParentFolderPath + File.separator + "Calendar"
                    + File.separator
                    + "calendar.vcs");
            instream = new FileInputStream(calendarFile);
            InputStreamReader inreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inreader);
            String line = null;
            // isVEVENT gates only DTSTART and DTEND. All other keys are matched wherever they
            // appear.
            boolean isVEVENT = false;
            // At most one of these flags is true at a time; it marks which text property is still
            // taking continuation lines. The tmpbody builders hold the raw, still-encoded text
            // gathered so far for the current event.
            boolean appendbodyLocation = false;
            boolean appendbodySummary = false;
            boolean appendbodyDescription = false;
            StringBuilder tmpbodyLocation = null;
            StringBuilder tmpbodySummary = null;
            StringBuilder tmpbodyDescription = null;
            // Fields are set on this item as keys are read. The item is added to the list only at
            // END:VEVENT and then replaced by a fresh one.
            CalendarItem vCalendarEntry = new CalendarItem();
            List<CalendarReminder> vReminders = null;
            List<CalendarAttendees> vAttendees = null;
            while ((line = buffreader.readLine()) != null) {

                // A cancel discards everything parsed so far, so the caller gets an empty list
                // rather than a partial one.
                if (isCancel()) {
                    calendarEntryList.clear();
                    break;
                }
                boolean isSoftBreak = false;
                // Example: with tmpbodySummary "abc=" and the line "=def", the trailing "=" is
                // removed and the whole line is appended, giving "abc=def". Because "=def" does
                // not end with "=", the flags are cleared and the loop moves to the next line. A
                // line that does end with "=" keeps its flag and falls through to the key checks,
                // none of which match a line starting with "=".
                if (line.startsWith(ESCAPE_STR)) {
                    if (!line.endsWith(ESCAPE_STR)) {
                        isSoftBreak = true;
                    }
                    if (appendbodyLocation) {
                        // Removes only the final "=" marker; lastIndexOf finds it because the
                        // builder is known to end with it.
                        if (tmpbodyLocation.toString().endsWith(ESCAPE_STR)) {
                            tmpbodyLocation.delete(tmpbodyLocation.lastIndexOf(ESCAPE_STR),
                                    tmpbodyLocation.length());
                        }
                        tmpbodyLocation.append(line);
                        MyLogger.logD(CLASS_TAG, "appendbody=true,tmpbody="
                                + tmpbodyLocation.toString());
                    }
                    if (appendbodySummary) {
                        if (tmpbodySummary.toString().endsWith(ESCAPE_STR)) {
                            tmpbodySummary.delete(tmpbodySummary.lastIndexOf(ESCAPE_STR),
                                    tmpbodySummary.length());
                        }
                        tmpbodySummary.append(line);
                        MyLogger.logD(CLASS_TAG, "appendbody=true,tmpbody="
                                + tmpbodySummary.toString());
                    }
                    if (appendbodyDescription) {
                        if (tmpbodyDescription.toString().endsWith(ESCAPE_STR)) {
                            tmpbodyDescription.delete(tmpbodyDescription.lastIndexOf(ESCAPE_STR),
                                    tmpbodyDescription.length());
                        }
                        tmpbodyDescription.append(line);
                        MyLogger.logD(CLASS_TAG, "appendbody=true,tmpbody="
                                + tmpbodyDescription.toString());
                    }

                    if (isSoftBreak) {
                        appendbodyLocation = false;
                        appendbodySummary = false;
                        appendbodyDescription = false;
                        continue;
                    }
                } else {
                    // Any line not starting with "=" ends continuation for all three properties.
                    if (appendbodyLocation || appendbodySummary || appendbodyDescription) {
                        appendbodyLocation = false;
                        appendbodySummary = false;
                        appendbodyDescription = false;
                    }
                }

                /*
                 * read VTIMEZONE
                 */
                if (line.startsWith("BEGIN:VTIMEZONE")) {
                    // Reads lines up to END:VTIMEZONE, keeping only the text after the last colon
                    // of TZID and TZOFFSETTO lines. The block is added to the static
                    // VCalendar.TIMEZONE_LIST, which nothing here clears, so each parse appends
                    // more entries.
                    VTimezone vTimezone = new VTimezone();
                    while ((line = buffreader.readLine()) != null) {

                        if (line.startsWith("TZID")) {
                            String timeZone = line.substring(line.lastIndexOf(":") + 1);
                            vTimezone.setTimeZone(timeZone);
                        }

                        if (line.startsWith("TZOFFSETTO")) {
                            String offset = line.substring(line.lastIndexOf(":") + 1);
                            vTimezone.setOffset(offset);
                        }

                        if (line.startsWith("END:VTIMEZONE")) {
                            VCalendar.TIMEZONE_LIST.add(vTimezone);
                            break;
                        }
                    }
                    // Skips the event-key checks for the END:VTIMEZONE line.
                    continue;
                }

                // Each new event starts with fresh reminder and attendee lists, empty text buffers
                // and no property taking continuation lines.
                if (line.startsWith("BEGIN:VEVENT")) {
                    vReminders = new ArrayList<CalendarReminder>();
                    vAttendees = new ArrayList<CalendarAttendees>();
                    tmpbodyLocation = new StringBuilder();
                    tmpbodySummary = new StringBuilder();
                    tmpbodyDescription = new StringBuilder();
                    appendbodyLocation = false;
                    appendbodySummary = false;
                    appendbodyDescription = false;
                    isVEVENT = true;
                    MyLogger.logD(CLASS_TAG, "startsWith(BEGIN:VEVENT)");
                }
                // For "DTSTART;TZID=Zone:VALUE", firstIndex is the last colon, so lastStr is
                // VALUE. The text between the first ';' and that colon is "TZID=Zone", and what
                // follows its last '=' gives "Zone". A line with no ';', such as "DTSTART:VALUE",
                // is taken as UTC. DateTime.getUtcTimeMillis turns the pair into UTC milliseconds.
                if (line.startsWith("DTSTART") && isVEVENT) {
                    int firstIndex = line.lastIndexOf(":");
                    String lastStr = line.substring(firstIndex + 1);

                    int secondIndex = line.indexOf(";");
                    String timeZone;
                    if (secondIndex == -1) {
                        timeZone = "UTC";
                    } else {
                        String tmpTimezone = line.substring(secondIndex + 1, firstIndex);
                        timeZone = tmpTimezone.substring(tmpTimezone.lastIndexOf("=") + 1);
                    }

                    long utcTimeMill = DateTime.getUtcTimeMillis(lastStr, timeZone);
                    vCalendarEntry.setDtstart(utcTimeMill);

                    // The event timezone comes from whichever of DTSTART or DTEND appears first in
                    // the event; later lines do not override it.
                    if (TextUtils.isEmpty(vCalendarEntry.getEventTimezone())) {
                        vCalendarEntry.setEventTimezone(timeZone);
                    }
                    MyLogger.logD(CLASS_TAG, "startsWith(DTSTART;TZID=): " + line);
                }
                // Parsed the same way as DTSTART; only the target field differs.
                if (line.startsWith("DTEND") && isVEVENT) {
                    int firstIndex = line.lastIndexOf(":");
                    String lastStr = line.substring(firstIndex + 1);

                    int secondIndex = line.indexOf(";");
                    String timeZone;
                    if (secondIndex == -1) {
                        timeZone = "UTC";
                    } else {
                        String tmpTimezone = line.substring(secondIndex + 1, firstIndex);
                        timeZone = tmpTimezone.substring(tmpTimezone.lastIndexOf("=") + 1);
                    }

                    long utcTimeMill = DateTime.getUtcTimeMillis(lastStr, timeZone);
                    vCalendarEntry.setDtend(utcTimeMill);

                    if (TextUtils.isEmpty(vCalendarEntry.getEventTimezone())) {
                        vCalendarEntry.setEventTimezone(timeZone);
                    }

                    MyLogger.logD(CLASS_TAG, "startsWith(XREAD): " + line);
                }

                // Keeps the text after the key and one separator character; for example,
                // "DURATION:PT1H" gives "PT1H". This check is not gated by isVEVENT.
                if (line.startsWith("DURATION")) {
                    String duration = line.substring("DURATION".length() + 1);
                    vCalendarEntry.setDuration(duration);
                }

                // A DUE value goes into the same duration field, so whichever of DURATION or DUE
                // comes last wins.
                if (line.startsWith("DUE")) {
                    String duration = line.substring("DUE".length() + 1);
                    vCalendarEntry.setDuration(duration);
                }

                /** EVENT_LOCATION */
                if (line.startsWith("LOCATION") && !appendbodyLocation) {
                    // The value is everything after the first colon, so any parameters before it
                    // are dropped. Setting the flag makes this the property that takes
                    // continuation lines, and continue skips the remaining checks for this line.
                    String locationSlash = line.substring(line.indexOf(":") + 1);
                    tmpbodyLocation.append(locationSlash);
                    appendbodyLocation = true;
                    appendbodySummary = false;
                    appendbodyDescription = false;
                    MyLogger.logD(CLASS_TAG, "startsWith(LOCATION)");
                    continue;
                }

                /** TITLE */
                if (line.startsWith("SUMMARY") && !appendbodySummary) {
                    // Same handling as LOCATION, applied to the title text.
                    String summarySlash = line.substring(line.indexOf(":") + 1);
                    tmpbodySummary.append(summarySlash);
                    appendbodyLocation = false;
                    appendbodySummary = true;
                    appendbodyDescription = false;
                    MyLogger.logD(CLASS_TAG, "startsWith(SUMMARY)");
                    continue;
                }

                /** DESCRIPTION */
                if (line.startsWith("DESCRIPTION") && !appendbodyDescription) {
                    // Same handling as LOCATION, applied to the description text.
                    String descriptionSlash = line.substring(line.indexOf(":") + 1);
                    tmpbodyDescription.append(descriptionSlash);
                    appendbodyLocation = false;
                    appendbodySummary = false;
                    appendbodyDescription = true;
                    MyLogger.logD(CLASS_TAG, "startsWith(DESCRIPTION)");
                    continue;
                }

                if (line.startsWith("X-ALLDAY")) {
                    // The all-day value is kept as text, taken after the key and one separator
                    // character.
                    String allday = line.substring("X-ALLDAY".length() + 1);
                    vCalendarEntry.setAllDayFlag(allday);
                    MyLogger.logD(CLASS_TAG, "startsWith(X-ALLDAY)");

                }

                /* Set reminder when starts with BEGIN:VALARM */
                if (line.startsWith("BEGIN:VALARM")) {
                    MyLogger.logD(CLASS_TAG, "startsWith(BEGIN:VALARM)");
                    vCalendarEntry.setAlarm(Integer.toString(1)); // mark the event as having an alarm
                    // Reads lines up to END:VALARM into this one reminder. A later TRIGGER or
                    // METHOD line in the same block overwrites the earlier one.
                    CalendarReminder vReminder = new CalendarReminder();
                    while ((line = buffreader.readLine()) != null) {

                        if (line.startsWith("TRIGGER")) {
                            String time = line.substring(line.lastIndexOf(":") + 1);
                            // For "-PT15M" this skips the first three characters, whatever they
                            // are, and takes the text up to the last "M", giving "15". A value
                            // with no "M" or a non-numeric count throws, which ends the whole
                            // parse.
                            String tmp = time.substring("-PT".length(), time.lastIndexOf("M"));
                            vReminder.setMinutes(Integer.parseInt(tmp));

                            MyLogger.logD(CLASS_TAG, "startsWith(TRIGGER)");
                            MyLogger.logD(CLASS_TAG, "time: " + tmp);
                        }

                        if (line.startsWith("METHOD")) {
                            String method = line.substring("METHOD".length() + 1);
                            // Parsed as an int from the text after the key and one separator
                            // character; a non-numeric value throws and ends parsing.
                            vReminder.setMethod(Integer.parseInt(method));

                            MyLogger.logD(CLASS_TAG, "startsWith(METHOD)");
                            MyLogger.logD(CLASS_TAG, "method: " + method);
                        }

                        if (line.startsWith("END:VALARM")) {
                            // A reminder is kept only when its END:VALARM line is reached.
                            vReminders.add(vReminder);
                            MyLogger.logD(CLASS_TAG, "startsWith(END:VALARM)");
                            break;
                        }
                    }
                }

                if (line.startsWith("HASATTENDEE")) {
                    // Like the other numeric keys below, the value after the key and one separator
                    // character is parsed with Integer.valueOf. A non-numeric value ends parsing,
                    // and the events finished before it are kept.
                    vCalendarEntry.setHasAttendeeData(Integer.valueOf(line.substring("HASATTENDEE"
                            .length() + 1)));

                    MyLogger.logD(CLASS_TAG, "startsWith(HASATTENDEE)");
                }

                if (line.startsWith("ACCESSLEVEL")) {
                    vCalendarEntry.setAccessLevel(Integer.valueOf(line.substring("ACCESSLEVEL"
                            .length() + 1)));

                    MyLogger.logD(CLASS_TAG, "startsWith(ACCESSLEVEL)");
                }

                if (line.startsWith("AVAILABILITY")) {
                    vCalendarEntry.setAvailability(Integer.valueOf(line.substring("AVAILABILITY"
                            .length() + 1)));

                    MyLogger.logD(CLASS_TAG, "startsWith(AVAILABILITY)");
                }

                if (line.startsWith("EVENTSTATUS")) {
                    vCalendarEntry.setEventStatus(Integer.valueOf(line.substring("EVENTSTATUS"
                            .length() + 1)));

                    MyLogger.logD(CLASS_TAG, "startsWith(EVENTSTATUS)");
                }

                if (line.startsWith("SELFATTENDEESTATUS")) {
                    int selfAttendeeStatus = Integer.valueOf(line.substring("SELFATTENDEESTATUS"
                            .length() + 1));
                    vCalendarEntry.setselfAttendeeStatus(selfAttendeeStatus);
                    MyLogger.logD(CLASS_TAG, "startsWith(SELFATTENDEESTATUS)");
                }

                // Reads lines up to END:ATTENDEES into one attendee. Its keys are matched
                // case-sensitively in lower camel case, and each value is the text after the key
                // and one separator character.
                if (line.startsWith("BEGIN:ATTENDEES")) {
                    MyLogger.logD(CLASS_TAG, "startsWith(BEGIN:ATTENDEES)");
                    CalendarAttendees vAttendee = new CalendarAttendees();
                    while ((line = buffreader.readLine()) != null) {

                        if (line.startsWith("attendeeName")) {
                            vAttendee.setAttendeesName(line.substring("attendeeName".length() + 1));

                            MyLogger.logD(CLASS_TAG, "startsWith(ATTENDEE_NAME)");
                            MyLogger.logD(CLASS_TAG, "NAME: "
                                    + line.substring("attendeeName".length() + 1));
                        }

                        if (line.startsWith("attendeeEmail")) {
                            vAttendee.setAttendeesEmail(line.substring("attendeeEmail".length() + 1));

                            MyLogger.logD(CLASS_TAG, "startsWith(ATTENDEE_EMAIL)");
                            MyLogger.logD(CLASS_TAG, "EMAIL: "
                                    + line.substring("attendeeEmail".length() + 1));
                        }

                        if (line.startsWith("attendeeStatus")) {
                            int status = Integer.valueOf(line.substring("attendeeStatus".length() + 1));
                            vAttendee.setAttendeesStatus(status);

                            MyLogger.logD(CLASS_TAG, "startsWith(ATTENDEE_STATUS)");
                            MyLogger.logD(CLASS_TAG, "STATUS: "
                                    + line.substring("attendeeStatus".length() + 1));
                        }

                        if (line.startsWith("attendeeRelationship")) {
                            int relationship = Integer.valueOf(line.substring("attendeeRelationship"
                                    .length() + 1));
                            vAttendee.setAttendeesRelationship(relationship);

                            MyLogger.logD(CLASS_TAG, "startsWith(ATTENDEE_RELATIONSHIP)");
                            MyLogger.logD(CLASS_TAG, "RELATIONSHIP: "
                                    + line.substring("attendeeRelationship".length() + 1));
                        }

                        if (line.startsWith("attendeeType")) {
                            int type = Integer.valueOf(line.substring("attendeeType".length() + 1));
                            vAttendee.setAttendeesType(type);

                            MyLogger.logD(CLASS_TAG, "startsWith(ATTENDEE_TYPE)");
                            MyLogger.logD(CLASS_TAG, "TYPE: "
                                    + line.substring("attendeeType".length() + 1));
                        }

                        if (line.startsWith("END:ATTENDEES")) {
                            // An attendee is kept only when its END:ATTENDEES line is reached.
                            vAttendees.add(vAttendee);
                            MyLogger.logD(CLASS_TAG, "startsWith(END:ATTENDEES)");
                            break;
                        }
                    }
                }

                /* support lunar and Rrule */
                if (line.startsWith("ISLUNAR")) {
                    vCalendarEntry.setIsLunar(Integer.valueOf(line.substring("ISLUNAR".length() + 1)));
                }

                if (line.startsWith("RRULE")) {
                    // The recurrence rule is stored as raw text without checking it.
                    String rrule = line.substring("RRULE".length() + 1);
                    vCalendarEntry.setRRule(rrule);
                }

                // Attaches the lists and the raw text buffers to the item. Quoted-printable
                // decoding of the text happens later, in parseVCalendar.
                if (line.startsWith("END:VEVENT")) {
                    vCalendarEntry.setReminders(vReminders);
                    vCalendarEntry.setAttendees(vAttendees);
                    vCalendarEntry.setEventLocation(tmpbodyLocation.toString());
                    vCalendarEntry.setTitle(tmpbodySummary.toString());
                    vCalendarEntry.setDescription(tmpbodyDescription.toString());
                    calendarEntryList.add(vCalendarEntry);
                    isVEVENT = false;
                    vCalendarEntry = new CalendarItem();
                }

                // Logged only; reading continues to end of file.
                if (line.startsWith("END:VCALENDAR")) {
                    MyLogger.logD(CLASS_TAG, "startsWith(END:VCALENDAR)");
                }
            }
            instream.close();
        } catch (Exception e) {
            e.printStackTrace();
            MyLogger.logE(CLASS_TAG, "init failed");
        } finally {
            // Closes the stream on the exception path as well; a failure to close is only printed.
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Holds every event whose END:VEVENT was reached before end of file, cancel or exception.
        // After a cancel it is empty.
        return calendarEntryList;
    }

}
