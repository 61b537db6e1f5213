/*
 * Restores calendar events from numbered vCalendar (.vcs) entries in a backup zip into the Android
 * calendar provider, one entry per call. init collects the matching entry names into
 * mFileNameList. implementComposeOneEntity then reads the entry at mIdx, parses its lines into a
 * CalendarItem, inserts the event row and batch-inserts its reminder and attendee rows.
 * isAfterLast and getCount report progress from the same list and index. init must run before
 * implementComposeOneEntity, which reads the list without a null check. onStart can first delete
 * every existing event, and onEnd empties the list.
 */
package com.melrolia.backuptool.modules.cloud;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.melrolia.backuptool.modules.CalendarItem;
import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FihCalendarRestoreComposerCloud extends Composer
{
    private final static String CLASS_TAG = "BackupRestore/FihCalendarRestoreComposer";

    /**
     * Prefix added to this class's log messages so calendar lines can be found in the shared log.
     */
    private final static String CALENDARTAG = "Calendar:";
    /**
     * A value line ending in "=" is followed by lines starting with "="; getCalendarEntry joins
     * those lines to the open text field before decoding.
     */
    private final static String ESCAPE_STR = "=";

    /**
     * Zip entry names to restore; null until init runs, which is why getCount and isAfterLast test
     * for null.
     */
    private ArrayList<String> mFileNameList = null;
    /**
     * Position of the next entry in mFileNameList; starts at 0 and is only ever advanced, once per
     * implementComposeOneEntity call.
     */
    private int mIdx;

    /**
     * Events table URI, used by deleteAllCalendarEvents both to list every event and as the base
     * for per-id deletes.
     */
    private final static Uri calanderEventURI = Uri.parse(CalendarContract.Events.CONTENT_URI.toString());

    public FihCalendarRestoreComposerCloud(Context context)
    {
        super(context);
    }

    @Override
    public int getModuleType()
    {
        return ModuleType.TYPE_CALENDAR;

    }

    /**
     * Returns 0 before init and after onEnd, when the list is null or cleared.
     */
    @Override
    public int getCount()
    {
        int ret = 0;
        if (mFileNameList != null) ret = mFileNameList.size();
        MyLogger.logD(CLASS_TAG, CALENDARTAG + "getCount():" + ret);
        return ret;
    }

    /**
     * Returns true only when the zip listing succeeds; on IOException the list stays empty, so
     * getCount gives 0 and isAfterLast is true at once.
     */
    @Override
    public boolean init()
    {
        boolean ret = false;
        // Set to an empty list first so the log line below and later callers never see null when
        // GetFileList throws.
        mFileNameList = new ArrayList<String>();
        try
        {
            // The regex needs at least one digit, so "calendar/calendar12.vcs" matches but
            // "calendar/calendar.vcs" does not; the cast requires the returned list to be an
            // ArrayList.
            mFileNameList = (ArrayList<String>) BackupZip.GetFileList(mZipFileName, true, true,
                    "calendar/calendar[0-9]+\\.vcs");
            ret = true;
        } catch (IOException e)
        {

        }
        MyLogger.logD(CLASS_TAG, CALENDARTAG + "init():" + ret + ",count:"
                + mFileNameList.size());
        return ret;
    }

    /**
     * With three names, mIdx 0 to 2 gives false and 3 gives true; before init, with no list, it is
     * always true.
     */
    @Override
    public boolean isAfterLast()
    {
        boolean ret = true;
        if (mFileNameList != null)
        {
            if (mIdx >= mFileNameList.size())
            {
                ret = true;
            } else
            {
                ret = false;
            }
        }
        MyLogger.logD(CLASS_TAG, CALENDARTAG + "isAfterLast():" + ret);
        return ret;
    }

    /**
     * Scans the entry's lines once, testing each against a series of independent prefix checks
     * (not else-if), so one line can meet several of them. Location, title and description build
     * up in StringBuilders and reach the item only at END:VEVENT, so an entry without that line
     * loses them along with reminders and attendees. Returns null when the input is null or the
     * task is cancelled, which implementComposeOneEntity reads as cancellation. A non-numeric
     * value in an integer field throws NumberFormatException out of this method.
     */
    private CalendarItem getCalendarEntry(List<String> vcsEntryItem)
    {
        CalendarItem item;
        List<CalendarItem.CalendarReminder> reminders;
        List<CalendarItem.CalendarAttendees> attendees;
        if (vcsEntryItem != null)
        {

            item = new CalendarItem();
            reminders = new ArrayList<CalendarItem.CalendarReminder>();
            attendees = new ArrayList<CalendarItem.CalendarAttendees>();
            // At most one flag is true at a time; it names the text field that following "="
            // continuation lines belong to.
            boolean appendLocation = false;
            boolean appendSummary = false;
            boolean appendDescription = false;

            StringBuilder tempLocation = new StringBuilder();
            StringBuilder tempSummary = new StringBuilder();
            StringBuilder tempDescription = new StringBuilder();
            for (int i = 0; i < vcsEntryItem.size(); i++)
            {
                String tempString = vcsEntryItem.get(i);
                // Checked once per outer line, so cancelling stops the parse between lines; the
                // inner alarm and attendee loops do not check it.
                if (isCancel())
                    return null;

                // Continuation line of a quoted-printable value: drop the soft line break and append
                if (tempString.startsWith(ESCAPE_STR))
                {
                    if (appendLocation)
                    {
                        // Example: the builder holds "Team=20mee=" and the next line is "=74ing";
                        // the trailing "=" is cut at lastIndexOf, giving "Team=20mee", and
                        // appending gives "Team=20mee=74ing" for parseQuotedPrintable to decode
                        // later.
                        if (tempLocation.toString().endsWith(ESCAPE_STR))
                        {
                            tempLocation.delete(tempLocation.lastIndexOf(ESCAPE_STR),
                                    tempLocation.length());
                        }
                        tempLocation.append(tempString);
                        MyLogger.logD(CLASS_TAG,"appendLocation=true,tempLocation=" + tempLocation.toString());
                    }

                    if (appendSummary)
                    {
                        if (tempSummary.toString().endsWith(ESCAPE_STR))
                        {
                            tempSummary.delete(tempSummary.lastIndexOf(ESCAPE_STR),
                                    tempSummary.length());
                        }
                        tempSummary.append(tempString);
                        MyLogger.logD(CLASS_TAG,"appendSummary=true,tempSummary=" + tempSummary.toString());
                    }

                    if (appendDescription)
                    {
                        if (tempDescription.toString().endsWith(ESCAPE_STR))
                        {
                            tempDescription.delete(tempDescription.lastIndexOf(ESCAPE_STR),
                                    tempDescription.length());
                        }
                        tempDescription.append(tempString);
                        MyLogger.logD(CLASS_TAG,"appendDescription=true,tempDescription=" + tempDescription.toString());
                    }
                }
                // split(":")[1] keeps only the text between the first and second colon; a line
                // with no colon fails the length test and is skipped.
                if (tempString.startsWith("TZID:"))
                {
                    if ((tempString.split(":")).length >= 2
                            && tempString.split(":")[1].trim() != null)
                        item.setEventTimezone(tempString.split(":")[1]);
                }

                // Only the TZID-qualified form is matched; a plain "DTSTART:" line is ignored. The
                // text after the colon is converted by Utils.calendarRecoverDate.
                if (tempString.startsWith("DTSTART;TZID="))
                {
                    if ((tempString.split(":")).length >= 2
                            && tempString.split(":")[1].trim() != null)
                        item.setDtstart(Utils.calendarRecoverDate(tempString.split(":")[1]));
                }
                if (tempString.startsWith("DTEND;TZID="))
                {
                    if ((tempString.split(":")).length >= 2
                            && tempString.split(":")[1].trim() != null)
                        item.setDtend(Utils.calendarRecoverDate(tempString.split(":")[1]));
                }

                // Both DURATION and DUE fill the same field, so whichever appears last in the
                // entry wins.
                if (tempString.startsWith("DURATION")
                        || tempString.startsWith("DUE"))
                {
                    if ((tempString.split(":")).length >= 2
                            && tempString.split(":")[1].trim() != null)
                        item.setDuration((tempString.split(":"))[1]);
                }

                // Matches "LOCATION" with or without parameters such as an encoding. Only the
                // first such line opens the field, since a repeat while the flag is set is
                // ignored; switching the flags sends later continuation lines here only.
                if (tempString.startsWith("LOCATION"))
                {
                    if (!appendLocation)
                    {
                        if ((tempString.split(":")).length >= 2
                                && tempString.split(":")[1].trim() != null)
                        {
                            String curLocation = (tempString.split(":")[1]);
                            tempLocation.append(curLocation);
                        }
                        appendLocation = true;
                        appendSummary = false;
                        appendDescription = false;
                    }
                }

                // Same scheme as LOCATION, for the event title.
                if (tempString.startsWith("SUMMARY"))
                {
                    if (!appendSummary)
                    {
                        if ((tempString.split(":")).length >= 2
                                && tempString.split(":")[1].trim() != null)
                        {
                            String curTitle = (tempString.split(":")[1]);
                            tempSummary.append(curTitle);
                        }
                        appendLocation = false;
                        appendSummary = true;
                        appendDescription = false;
                    }
                }

                // Same scheme as LOCATION, for the event description.
                if (tempString.startsWith("DESCRIPTION"))
                {
                    if (!appendDescription)
                    {
                        if ((tempString.split(":")).length >= 2
                                && tempString.split(":")[1].trim() != null)
                        {
                            String curDescription = (tempString.split(":")[1]);
                            tempDescription.append(curDescription);
                        }
                        appendLocation = false;
                        appendSummary = false;
                        appendDescription = true;
                    }
                }

                // Stored as the raw text after the colon; parseVCalendar writes it unchanged to
                // ALL_DAY.
                if (tempString.startsWith("X-ALLDAY:"))
                {
                    if ((tempString.split(":")).length >= 2
                            && tempString.split(":")[1].trim() != null)
                        item.setAllDayFlag(tempString.split(":")[1]);
                }
                // Integer.valueOf accepts only a plain integer here; anything else throws out of
                // this method.
                if (tempString.startsWith("HASATTENDEE"))
                {
                    if ((tempString.split(":")).length >= 2
                            && tempString.split(":")[1].trim() != null)
                        item.setHasAttendeeData(Integer.valueOf(tempString.split(":")[1]));
                }
                if (tempString.startsWith("ACCESSLEVEL"))
                {
                    if ((tempString.split(":")).length >= 2
                            && tempString.split(":")[1].trim() != null)
                        item.setAccessLevel(Integer.valueOf(tempString.split(":")[1]));
                }

                if (tempString.startsWith("AVAILABILITY"))
                {
                    if ((tempString.split(":")).length >= 2
                            && tempString.split(":")[1].trim() != null)
                        item.setAvailability(Integer.valueOf(tempString.split(":")[1]));
                }

                // The inner loop shares i, so lines up to END:VALARM are used here and skipped by
                // the outer checks. After the break, i points at END:VALARM and the outer loop's
                // i++ moves past it. If END:VALARM is missing, the reminder is never added and i
                // reaches the end.
                if (tempString.startsWith("BEGIN:VALARM"))
                {
                    item.setAlarm(Integer.toString(1));
                    CalendarItem.CalendarReminder reminder = new CalendarItem.CalendarReminder();
                    for (; i < vcsEntryItem.size(); i++)
                    {
                        tempString = vcsEntryItem.get(i);
                        if (tempString
                                .startsWith("TRIGGER;RELATED=\"START\""))
                        {
                            // Example: "TRIGGER;RELATED=\"START\":-PT15M" gives "-PT15M" after
                            // skipping the prefix plus one separator, then substring(3, 5) gives
                            // "15" minutes.
                            String metime = tempString
                                    .substring("TRIGGER;RELATED=\"START\"".length() + 1);
                            String time = metime.substring("-PT".length(),
                                    metime.lastIndexOf("M"));
                            reminder.setMinutes(Integer.parseInt(time));
                            MyLogger.logD(CLASS_TAG,
                                    "startsWith(TRIGGER;RELATED=\"START\")");
                            MyLogger.logD(CLASS_TAG, "time: " + time);
                        }
                        if (tempString.startsWith("METHOD"))
                        {
                            // The parsed method is kept on the reminder, but parseAlarm writes
                            // METHOD_ALERT for every reminder.
                            String method = tempString
                                    .substring("METHOD".length() + 1);
                            reminder.setMethod(Integer.parseInt(method));
                            MyLogger.logD(CLASS_TAG,
                                    "startsWith(METHOD)");
                            MyLogger.logD(CLASS_TAG, "method: " + method);
                        }

                        if (tempString.startsWith("END:VALARM"))
                        {
                            reminders.add(reminder);
                            MyLogger.logD(CLASS_TAG,
                                    "startsWith(END:VALARM)");
                            break;
                        }
                    }
                }
                // The substring skips the prefix and one separator character, so "EVENTSTATUS:1"
                // yields "1".
                if (tempString.startsWith("EVENTSTATUS"))
                {
                    int mEventStatus = Integer.valueOf(tempString
                            .substring("EVENTSTATUS".length() + 1));
                    item.setEventStatus(mEventStatus);
                    MyLogger.logD(CLASS_TAG, "startsWith(EVENTSTATUS)");
                }

                // Same inner-loop scheme as VALARM, using lower-case keys; each key's value starts
                // one character after the key, so "attendeeStatus:1" gives 1.
                if (tempString.startsWith("BEGIN:ATTENDEES"))
                {
                    CalendarItem.CalendarAttendees attendee = new CalendarItem.CalendarAttendees();
                    for (; i < vcsEntryItem.size(); i++)
                    {
                        tempString = vcsEntryItem.get(i);
                        if (tempString.startsWith("attendeeName"))
                        {
                            attendee.setAttendeesName(tempString
                                    .substring("attendeeName".length() + 1));
                            MyLogger.logD(CLASS_TAG,
                                    "startsWith(ATTENDEE_NAME)");
                            MyLogger.logD(CLASS_TAG, "NAME: "
                                    + tempString.substring("attendeeName".length() + 1));
                        }
                        if (tempString.startsWith("attendeeEmail"))
                        {
                            attendee.setAttendeesEmail(tempString
                                    .substring("attendeeEmail".length() + 1));
                            MyLogger.logD(CLASS_TAG,
                                    "startsWith(ATTENDEE_EMAIL)");
                            MyLogger.logD(CLASS_TAG, "EMAIL: "
                                    + tempString.substring("attendeeEmail".length() + 1));
                        }
                        if (tempString.startsWith("attendeeStatus"))
                        {
                            int status = Integer.valueOf(tempString
                                    .substring("attendeeStatus".length() + 1));
                            attendee.setAttendeesStatus(status);
                            MyLogger.logD(CLASS_TAG,
                                    "startsWith(ATTENDEE_STATUS)");
                            MyLogger.logD(CLASS_TAG, "STATUS: "
                                    + tempString.substring("attendeeStatus".length() + 1));
                        }
                        if (tempString.startsWith("attendeeRelationship"))
                        {
                            int relationship = Integer.valueOf(tempString.substring(
                                    "attendeeRelationship".length() + 1));
                            attendee.setAttendeesRelationship(relationship);
                            MyLogger.logD(CLASS_TAG, "startsWith(ATTENDEE_RELATIONSHIP)");
                            MyLogger.logD(CLASS_TAG, "RELATIONSHIP: " + tempString.substring(
                                    "attendeeRelationship".length() + 1));
                        }
                        if (tempString.startsWith("attendeeType"))
                        {
                            int type = Integer.valueOf(tempString
                                    .substring("attendeeType".length() + 1));
                            attendee.setAttendeesType(type);
                            MyLogger.logD(CLASS_TAG,
                                    "startsWith(ATTENDEE_TYPE)");
                            MyLogger.logD(CLASS_TAG, "TYPE: "
                                    + tempString.substring("attendeeType".length() + 1));
                        }
                        if (tempString.startsWith("END:ATTENDEES"))
                        {
                            attendees.add(attendee);
                            MyLogger.logD(CLASS_TAG,
                                    "startsWith(END:ATTENDEES)");
                            break;
                        }
                    }
                }

                // Parsed like EVENTSTATUS; parseVCalendar writes it only when it is non-zero.
                if (tempString.startsWith("SELFATTENDEESTATUS"))
                {
                    int mSelfAttendeeStatus = Integer.valueOf(tempString
                            .substring("SELFATTENDEESTATUS".length() + 1));
                    item.setselfAttendeeStatus(mSelfAttendeeStatus);
                    MyLogger.logD(CLASS_TAG,
                            "startsWith(SELFATTENDEESTATUS)");
                }

                // Closes any open text field so later "=" lines are not appended to it. The date
                // and other property branches do not clear the flags.
                if (tempString.startsWith("RRULE"))
                {
                    appendLocation = false;
                    appendSummary = false;
                    appendDescription = false;
                    item.setRRule(tempString.substring("RRULE".length() + 1));
                }

                // Only here do the collected lists and the joined text fields reach the item.
                if (tempString.startsWith("END:VEVENT"))
                {
                    item.setReminders(reminders);
                    item.setAttendees(attendees);
                    item.setEventLocation(tempLocation.toString());
                    item.setTitle(tempSummary.toString());
                    item.setDescription(tempDescription.toString());
                }
            }

            return item;
        } else
        {
            return null;
        }
    }

    /**
     * Handles the entry at mIdx and advances the index first, so an entry that fails is skipped
     * rather than retried. An unreadable entry is reported as an IOException to the reporter, if
     * one is set, and returns false. Provider failures on the event insert are caught and logged,
     * also returning false. Batch failures for reminders and attendees are only printed, and the
     * entry still counts as restored.
     */
    @Override
    public boolean implementComposeOneEntity()
    {
        boolean ret = false;
        String tmpFileName = mFileNameList.get(mIdx++);
        List<String> vcsEntryItem = BackupZip.readFileGetList(mZipFileName, tmpFileName);

        MyLogger.logD(CLASS_TAG, tmpFileName);

        if (vcsEntryItem != null)
        {
            // Called outside the try below, so a parse exception leaves this method instead of
            // being logged.
            CalendarItem mCalendarItem = getCalendarEntry(vcsEntryItem);
            // null means the user cancelled
            if (mCalendarItem == null)
                return false;
            try
            {
                ContentValues cv = parseVCalendar(mCalendarItem);
                Uri uri = mContext.getContentResolver().insert(CalendarContract.Events.CONTENT_URI,
                        cv);
                // The new row id is the last path segment of the returned URI, e.g.
                // ".../events/42" gives 42; a null URI throws and lands in the catch below.
                int id = Integer.valueOf(uri.getLastPathSegment());
                mCalendarItem.setEventId(id);
                ArrayList<ContentProviderOperation> opertionList = new ArrayList<ContentProviderOperation>();
                // Reminder rows are queued only when the VALARM branch marked the item with "1".
                if (mCalendarItem.hasAlarm().equals("1"))
                {
                    ArrayList<ContentProviderOperation> opertionListTemp = parseAlarm(mCalendarItem.getReminders());
                    opertionList.addAll(opertionListTemp);
                }
                ArrayList<ContentProviderOperation> opertionListTemp = parseAttendees(mCalendarItem.getAttendees());
                opertionList.addAll(opertionListTemp);
                try {
                    // Reminder and attendee inserts go to the provider as one batch, after the
                    // event row exists.
                    mContext.getContentResolver().applyBatch(CalendarContract.AUTHORITY,
                            opertionList);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
                ret = true;
            } catch (Exception e)
            {
                MyLogger.logE(CLASS_TAG, e.getMessage());
            }
        } else
        {
            if (mReporter != null)
            {
                mReporter.onErr(new java.io.IOException());
            }
        }

        MyLogger.logD(CLASS_TAG, CALENDARTAG + "implementComposeOneEntity():" + mIdx
                + ",result:" + ret);
        return ret;
    }

    /**
     * Lists every event, collects the ids, then deletes each by its own URI; rownums sums the rows
     * deleted. Returns true only when the query returned at least one row, and closes the cursor
     * on every non-null path.
     */
    private boolean deleteAllCalendarEvents()
    {
        boolean ret = false;
        int rownums = 0;
        Cursor cur = mContext.getContentResolver().query(calanderEventURI,
                null, null, null, null);
        if (cur != null && cur.moveToFirst())
        {
            // Sized to the cursor count so the loop fills every slot exactly once.
            int[] cId = new int[cur.getCount()];

            for (int i = 0; !cur.isAfterLast(); ++i)
            {
                // Calendars._ID and Events._ID are both the BaseColumns "_id" column, so this
                // reads the event's own id.
                cId[i] = cur.getInt(cur.getColumnIndex(CalendarContract.Calendars._ID));
                cur.moveToNext();
            }
            // Ids are gathered before any delete so that removing rows cannot disturb iteration
            // over the open cursor.
            for (int j = 0; j < cId.length; j++)
            {
                Uri eventuri = ContentUris.withAppendedId(calanderEventURI, cId[j]);
                rownums += mContext.getContentResolver().delete(eventuri, null,
                        null);
            }
            cur.close();
            ret = true;
        } else if (cur != null)
        {
            cur.close();
        }
        MyLogger.logD(CLASS_TAG, CALENDARTAG + "deleteAllCalendarEvents()" + "result:" + ret + ", "
                + rownums + " events deleted!");
        return ret;
    }

    /**
     * The wipe runs before any entry is restored, and only when the base class's checkedCommand
     * returns true.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (super.checkedCommand())
        {
            deleteAllCalendarEvents();
        }

        MyLogger.logD(CLASS_TAG, CALENDARTAG + " onStart()");
    }

    /**
     * Clearing the list makes getCount return 0 and isAfterLast return true from then on; the
     * result is always true.
     */
    @Override
    public boolean onEnd()
    {
        super.onEnd();
        if (mFileNameList != null)
            mFileNameList.clear();

        MyLogger.logD(CLASS_TAG, CALENDARTAG + " onEnd()");
        return true;
    }

    /**
     * Builds the event row from the parsed item. Location, title and description are decoded with
     * Utils.parseQuotedPrintable; title and description are written only when the decoded text is
     * non-empty, while location is tested before decoding. Duration and RRULE are written only
     * when non-empty, and self-attendee status only when non-zero.
     */
    private ContentValues parseVCalendar(CalendarItem pdu)
    {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.EVENT_TIMEZONE, pdu.getEventTimezone());
        values.put(CalendarContract.Events.DTSTART, pdu.getDtstart());
        // A zero end time is written as an empty string; any other value, e.g. 3600000, goes in as
        // its decimal text "3600000".
        values.put(CalendarContract.Events.DTEND,
                pdu.getDtend() == 0 ? "" : Long.toString(pdu.getDtend()));
        if (!TextUtils.isEmpty(pdu.getDuration()))
            values.put(CalendarContract.Events.DURATION, pdu.getDuration());
        if (!TextUtils.isEmpty(pdu.getEventLocation()))
            values.put(CalendarContract.Events.EVENT_LOCATION,
                    Utils.parseQuotedPrintable(pdu.getEventLocation(), false));
        if (!TextUtils.isEmpty(Utils.parseQuotedPrintable(pdu.getTitle(), false)))
            values.put(CalendarContract.Events.TITLE, Utils.parseQuotedPrintable(pdu.getTitle(), false));
        if (!TextUtils.isEmpty(Utils.parseQuotedPrintable(pdu.getDescription(), false)))
            values.put(CalendarContract.Events.DESCRIPTION,
                    Utils.parseQuotedPrintable(pdu.getDescription(), false));
        values.put(CalendarContract.Events.ALL_DAY, pdu.getAllDayFlag());
        // Every restored event goes to the calendar whose row id is 1.
        values.put(CalendarContract.Events.CALENDAR_ID, 1);

        values.put(CalendarContract.Events.HAS_ATTENDEE_DATA,
                pdu.getHasAttendeeData());

        values.put(CalendarContract.Events.ACCESS_LEVEL, pdu.getAccessLevel());
        values.put(CalendarContract.Events.AVAILABILITY, pdu.getAvailability());

        if (!TextUtils.isEmpty(pdu.getRRule()))
            values.put(CalendarContract.Events.RRULE, pdu.getRRule());

        values.put(CalendarContract.Events.STATUS, pdu.getEventStatus());
        // A literal column name not defined in CalendarContract, written as it stands.
        values.put("isLunar", pdu.getIsLunar());
        if (pdu.getSelfAttendeeStatus() != 0)
            values.put(CalendarContract.Events.SELF_ATTENDEE_STATUS,
                    pdu.getSelfAttendeeStatus());

        return values;

    }

    /**
     * Builds one reminder insert per entry, with the parsed minutes and a fixed METHOD_ALERT. An
     * empty list gives an empty result and a null list gives null.
     */
    private ArrayList<ContentProviderOperation> parseAlarm(List<CalendarItem.CalendarReminder> reminders)
    {
        ArrayList<ContentProviderOperation> cpOperations = new ArrayList<ContentProviderOperation>();
        if (reminders == null)
            cpOperations = null;
        else
        {
            for (CalendarItem.CalendarReminder reminder : reminders)
            {
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Reminders.MINUTES, reminder.getMinutes());
                values.put(CalendarContract.Reminders.METHOD,
                        CalendarContract.Reminders.METHOD_ALERT);
                // The event id comes from each reminder object rather than from the inserted
                // event.
                values.put(CalendarContract.Reminders.EVENT_ID, reminder.getEventId());

                MyLogger.logD(CLASS_TAG, "minutes: " + reminder.getMinutes());
                MyLogger.logD(CLASS_TAG, "event_id: " + reminder.getEventId());

                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(CalendarContract.Reminders.CONTENT_URI);
                builder.withValues(values);
                cpOperations.add(builder.build());

            }
        }
        return cpOperations;
    }

    /**
     * Builds one attendee insert per entry, copying event id, name, email, status, relationship
     * and type. An empty list gives an empty result and a null list gives null.
     */
    private ArrayList<ContentProviderOperation> parseAttendees(List<CalendarItem.CalendarAttendees> mattendees)
    {
        ArrayList<ContentProviderOperation> cpOperations = new ArrayList<ContentProviderOperation>();
        if (mattendees == null)
        {
            cpOperations = null;

        } else
        {
            for (CalendarItem.CalendarAttendees attendees : mattendees)
            {
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Attendees.EVENT_ID, attendees.getEventId());
                values.put(CalendarContract.Attendees.ATTENDEE_NAME, attendees.getAttendeesName());
                values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, attendees.getAttendeesEmail());
                values.put(CalendarContract.Attendees.ATTENDEE_STATUS, attendees.getAttendeesStatus());
                values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
                        attendees.getAttendeesRelationship());
                values.put(CalendarContract.Attendees.ATTENDEE_TYPE, attendees.getAttendessType());

                MyLogger.logD(CLASS_TAG, "EVENT_ID: " + attendees.getEventId());
                MyLogger.logD(CLASS_TAG, "ATTENDEE_NAME: " + attendees.getAttendeesName());
                MyLogger.logD(CLASS_TAG, "ATTENDEE_EMAIL: " + attendees.getAttendeesEmail());
                MyLogger.logD(CLASS_TAG, "ATTENDEE_STATUS: " + attendees.getAttendeesStatus());
                MyLogger.logD(CLASS_TAG,
                        "ATTENDEE_RELATIONSHIP: " + attendees.getAttendeesRelationship());
                MyLogger.logD(CLASS_TAG, "ATTENDEE_TYPE: " + attendees.getAttendessType());

                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(CalendarContract.Attendees.CONTENT_URI);
                builder.withValues(values);
                cpOperations.add(builder.build());

            }
        }
        return cpOperations;
    }
}
