/*
 * Holds the fields of one calendar event together with its lists of reminders and attendees. It
 * also nests a holder for a single attendee, a holder for a single reminder, and a class of
 * column-name constants and the events URI for the calendar provider. Values are set and read
 * through plain accessors. setEventId is the one method that reaches into the lists, copying an
 * event id into every reminder and attendee so each child records the event it belongs to.
 */
package com.melrolia.backuptool.modules;

import android.net.Uri;

import java.util.List;

public class CalendarItem
{
	/**
	 * The item's own id, set through setId; setEventId does not change it.
	 */
	private int id;
	/**
	 * Account name and type are stored as given; their column names are ACOUNT_NAME and
	 * ACOUNT_TYPE in the nested Calendar class.
	 */
	private String account_name;
	private String account_type;
	private String title;
	private String eventLocation;
	private String description;
	private int eventStatus;
	private String eventTimezone;
	/**
	 * Start and end are held as raw long values with no unit conversion in this class; both
	 * default to zero.
	 */
	private long dtstart;
    private long dtend;
    /**
     * Alarm flag kept as text and defaulting to "0"; it is read through hasAlarm() rather than a
     * get method.
     */
    private String hasAlarm = Integer.toString(0);
    /**
     * All-day flag is also text and stays null until setAllDayFlag is called.
     */
    private String allDayFlag;

    private int   mHasAttendeeData = 0;/*is No included attendees*/
    /**
     * Access level and availability have no initializer, so they read 0 until set.
     */
    private int   mAccessLevel ;/* Level of Accessability for this event. */
    private int   mAvailability;/* Availability for this event  */
    /**
     * Both lists start null and are stored by reference in their setters, so later changes to the
     * caller's list object show up here.
     */
    private List<CalendarReminder> mReminderList = null;/*Reminders for this event.*/
    private int   mSelfAttendeeStatus = 0;/*selfAttendeeStatus for this event.*/
    private List<CalendarAttendees> mAttendees = null;/*details of attendens for this event.*/

    /**
     * Recurrence rule and duration stay null until set.
     */
    private String mRRule;             /* Recurrence rule for the event. */
    private String mDuration;          /* Duration of the event.*/
    /**
     * Lunar flag defaults to 0 and is stored as given by setIsLunar.
     */
    private int    mIsLunar = 0;
    
    public CalendarItem(){}
	public int getId()
	{
		return id;
	}
    public String getAccount_name()
    {
        return account_name;
    }
    public void setAccount_name(String account_name)
    {
        this.account_name = account_name;
    }
    public String getAccount_type()
    {
        return account_type;
    }
    public void setAccount_type(String account_type)
    {
        this.account_type = account_type;
    }
    public void setId(int id)
	{
		this.id = id;
	}
	public String getTitle()
	{
		return title;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
	public String getEventLocation()
	{
		return eventLocation;
	}
	public void setEventLocation(String eventLocation)
	{
		this.eventLocation = eventLocation;
	}
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public int getEventStatus()
	{
		return eventStatus;
	}
	public void setEventStatus(int eventStatus)
	{
		this.eventStatus = eventStatus;
	}
	public String getEventTimezone()
	{
		return eventTimezone;
	}
	public void setEventTimezone(String eventTimezone)
	{
		this.eventTimezone = eventTimezone;
	}
    public long getDtstart()
    {
        return dtstart;
    }
    public void setDtstart(long dtstart)
    {
        this.dtstart = dtstart;
    }
    public long getDtend()
    {
        return dtend;
    }
    public void setDtend(long dtend)
    {
        this.dtend = dtend;
    }
    public void setAlarm(String alarm)
    {
        this.hasAlarm = alarm;
    }
    /**
     * Returns the stored alarm text, such as the default "0", not a boolean.
     */
    public String hasAlarm()
    {
        return hasAlarm;
    }
    public void setAllDayFlag(String allDayFlag)
    {
        this.allDayFlag = allDayFlag;
    }
    public String getAllDayFlag()
    {
        return allDayFlag;
    }

    /**
     * Leaves the item's own id alone; it walks each non-null list and gives every reminder and
     * attendee the passed id. Lists attached after this call are not updated, so it must run after
     * setReminders and setAttendees.
     */
    public void setEventId(int id)
    {
        if(mReminderList != null)
        {
            for (CalendarReminder aReminder : mReminderList)
                aReminder.setEventId(id);
        }
        if(mAttendees != null)
        {
            for (CalendarAttendees anAttendee : mAttendees)
                anAttendee.setEventId(id);
        }
    }
    
    public void setHasAttendeeData(int attendeedata)
    {
        mHasAttendeeData = attendeedata;
    }
    
    public int getHasAttendeeData()
    {
        return mHasAttendeeData;
    }
    
    public void setAccessLevel(int accesslevel)
    {
        mAccessLevel = accesslevel;
    }
    
    public int getAccessLevel()
    {
        return mAccessLevel;
    }

    
    public void setAvailability(int availablity)
    {
        mAvailability = availablity;
    }
    
    public int getAvailability()
    {
        return mAvailability;
    }
    
    /**
     * Keeps the very list object passed in; passing null clears it and makes setEventId skip
     * reminders.
     */
    public void setReminders(List<CalendarReminder> reminders)
    {
        mReminderList = reminders;
    }
    
    public List<CalendarReminder> getReminders()
    {
        return mReminderList;
    }
    
    public void setselfAttendeeStatus(int selfattendeestatus)
    {
        mSelfAttendeeStatus = selfattendeestatus;
    }
    
    public int getSelfAttendeeStatus()
    {
        return mSelfAttendeeStatus;
    }

    public void setAttendees(List<CalendarAttendees> attendees)
    {
        mAttendees = attendees;
    }
    
    public List<CalendarAttendees> getAttendees()
    {
        return mAttendees;
    }
    
    public void setRRule(String rrule)
    {
        mRRule = rrule;
    }
    
    public String getRRule()
    {
        return mRRule;
    }
    
    public void setDuration(String duration)
    {
        mDuration = duration;
    }
    
    public String getDuration()
    {
        return mDuration;
    }
    
    public void setIsLunar(int islunar)
    {
        mIsLunar = islunar;
    }
    
    public int getIsLunar()
    {
        return mIsLunar;
    }

    /*class for one attendee */
    public static class CalendarAttendees
    {
        /**
         * Column names for attendee rows; EVENT_ID holds the same "event_id" text as
         * CalendarReminder.EVENT_ID and Calendar.EVENT_ID.
         */
        public static final String EVENT_ID = "event_id";
        public static final String ATTENDEE_NAME = "attendeeName";
        public static final String ATTENDEE_EMAIL = "attendeeEmail";
        public static final String ATTENDEE_RELATIONSHIP = "attendeeRelationship";
        public static final String ATTENDEE_STATUS = "attendeeStatus";
        public static final String ATTENDEE_TYPE = "attendeeType";
        public static final String ATTENDEE_IDNAMESPACE = "attendeeIdNamespace";
        public static final String ATTENDEE_IDENTIFY = "attendeeIdentity";
        /**
         * Filled in by CalendarItem.setEventId for attendees held in an item's list; this and the
         * other int fields default to 0.
         */
        private int mEventId;
        private String mName;
        private String mEmail;
        private int    mRelationShip;
        private int    mStatus;   //attendeestatus
        private int    mType;
        public void setEventId(int eventid)
        {
            mEventId = eventid;
        }
        
        public int getEventId()
        {
            return mEventId;
        }
        
        public void setAttendeesName(String attendeesName)
        {
            mName = attendeesName;
        }
        
        public String getAttendeesName()
        {
            return mName;
        }
        
        public void setAttendeesEmail(String attendeesEmail)
        {
            mEmail = attendeesEmail;
        }
        
        public String getAttendeesEmail()
        {
            return mEmail;
        }
        
        public void setAttendeesStatus(int attendeesStatus)
        {
            mStatus = attendeesStatus;
        }
        
        public int getAttendeesStatus()
        {
            return mStatus;
        }
        
        public void setAttendeesRelationship(int relationship)
        {
            mRelationShip = relationship;
        }
        
        public int getAttendeesRelationship()
        {
            return mRelationShip;
        }
        
        public void setAttendeesType(int type)
        {
            mType = type;
        }
        
        /**
         * Returns mType; callers must use this exact getter name, getAttendessType.
         */
        public int getAttendessType()
        {
            return mType;
        }
    }
    
    /*class for one Reminder */
    public static class CalendarReminder 
    {
        public static final String EVENT_ID = "event_id";/* Id for the event the reminder belongs to. */
        public static final String MINUTES = "minutes";
        public static final String METHOD = "method";/* Alert method */

        /**
         * The fields are public as well as having accessors, so they can be written without the
         * setters; mEventId is set by CalendarItem.setEventId.
         */
        public int mEventId;
        public int mMinutes;
        public int mMethod;
        public void setEventId(int eventid)
        {
            mEventId = eventid;
        }

        public int getEventId()
        {
            return mEventId;
        }
        
        public void setMinutes(int minute)
        {
            mMinutes = minute;
        }
        
        public int getMinutes()
        {
            return mMinutes;
        }
        
        public void setMethod(int method)
        {
            mMethod = method;
        }
        
        public int getMethod()
        {
            return mMethod;
        }
    }

	/**
	 * Column-name constants for event rows and the events content URI, with the reminder columns
	 * METHOD, MINUTES and EVENT_ID repeated here.
	 */
	public static class Calendar
	{
	    public static final String ID = "_id";
        /**
         * Parsed once when the class is loaded; it points at the events table of the
         * com.android.calendar authority.
         */
        public static final Uri URI = Uri.parse("content://com.android.calendar/events");
        public static final String ACOUNT_NAME = "account_name";
        public static final String ACOUNT_TYPE = "account_type";
        public static final String TITLE = "title";
        public static final String EVENTLOCATION = "eventLocation";
        public static final String DESCRIPTION = "description";
        public static final String EVENTSTATUS = "eventStatus";
        public static final String EVENTTIMEZONE = "eventTimezone";
        public static final String CALENDAR_ID = "calendar_id";
        public static final String ALLDAY = "allDay";
        public static final String DTEND = "dtend";
        public static final String DTSTART = "dtstart";
        public static final String EVENT_DURATION = "duration";
        public static final String METHOD = "method";
        public static final String MINUTES = "minutes";
        public static final String EVENT_ID = "event_id";
        public static final String RRULE = "rrule";
        
        public static final String ISLUNAR = "isLunar";

        public static final String PRODUCT_ID = "-//SyncCalendar//examplevendor//EN";

        /**
         * Column names that sit beside the item's mHasAttendeeData, mAccessLevel, mAvailability
         * and mSelfAttendeeStatus fields; this class does no mapping between them itself.
         */
        public static final String HASATTENDEEDATA = "hasAttendeeData";
        public static final String ACCESSLEVEL = "accessLevel";
        public static final String AVAILABILITY = "availability";
        public static final String SELFATTENDEESTATUS = "selfAttendeeStatus";
		
	}
}
