/*
 * Holds shared string keys, file names, content URIs, regular-expression patterns and numeric IDs
 * for the backup tool, plus a few mutable statics. The nested classes group related values:
 * chained state codes, message and dialog IDs, folder and entry names inside a backup, and log
 * tags. Several arrays line up by position, so their lengths and orders must change together. The
 * chained IDs derive each value from the one before it, so inserting a member shifts every later
 * value.
 */
package com.melrolia.backuptool.utils;

import android.net.Uri;
import android.provider.BrowserContract;
import android.provider.Settings;

import com.melrolia.backuptool.R;

public class Constants {

    public static final String RESTORE = "restore";
    public static final String BACKUP = "backup";
    public static final String IS_APP = "is_app";
    public static final String APP_DATA = "AppData";
    public static final String PERSON_DATA = "PersonData";
    public static final String ALL_BACKUP_LIST = "All Data";

    public static final String RESTORE_LAST_TIME = "Restore Time";
    public static final String RESTORE_PREVIOUS_LAST_TIME = "Previous Restore Time";
    public static final String BACKUP_LAST_TIME = "Backup Time";
    public static final String BACKUP_PREVIOUS_LAST_TIME = "Previous Backup Time";
    public static final String INTERNAL_DATACOUNT = "Internal count";
    public static final String SDCARD_DATACOUNT = "SdCard count";
    public static final String CLOUD_DATACOUNT = "Cloud count";
    public static final String PERSONAL_DATACOUNT="personal count";
    public static final String APPLICATION_DATACOUNT="app count";

    public static final String KEY_SAVED_DATA = "data";

    /**
     * The MMS and conversation URI strings end with a slash and the SMS one does not, so text
     * appended to them must allow for that difference.
     */
    public static final String URI_SMS = "content://sms";
    public static final String URI_MMS_SMS = "content://mms-sms/conversations/";
    public static final String URI_MMS = "content://mms/";
    public static final String URI_NOTEBOOK = "content://com.mediatek.notebook.NotePad/notes";
    public static final String URI_CALENDAR_IMPORTER_EVENTS = "content://com.mediatek.calendarimporter/events";
    /**
     * Built once at class load from the platform BrowserContract, not hard-coded.
     */
    public static final String URI_BOOKMARK = BrowserContract.Bookmarks.CONTENT_URI.toString();
    
    /**
     * Two URIs against four file names: positions 0 and 1 pair secure and system, while language
     * and wallpaper at positions 2 and 3 have no URI, so an index past 1 is valid only for the
     * name array.
     */
    public static final Uri[] URI_SETTINGS = new Uri[] { Settings.Secure.CONTENT_URI, Settings.System.CONTENT_URI };
    public static final String[] SETTING_FILE_NAME = new String[] { "secure.txt", "system.txt", "language.txt", "wallpaper" };

    /**
     * Adds a third, global URI. SETTING_FILE_NAME_17 lines up the same way: secure, system and
     * global at positions 0 to 2, then language and wallpaper with no URI.
     */
    public static final Uri[] URI_SETTINGS_17 = new Uri[] { Uri.parse("content://settings/secure"),
        Uri.parse("content://settings/system"), Uri.parse("content://settings/global") };

    public static final String[] SETTING_FILE_NAME_17 = new String[] { "secure.txt", "system.txt", "global.txt",
        "language.txt", "wallpaper" };
    
    public static final String BACKUP_FOLDER_NAME = ".backup";
    public static final String BACKUP_XML = "backup.xml";

    /**
     * Both paths start with a slash, so "a" + MEMO_PATH gives "a/Memo". NOTE_PATH is dot-prefixed
     * and MEMO_PATH is not.
     */
    public static final String MEMO_PATH = "/Memo";
    public static final String NOTE_PATH = "/.notes";

    // mms node below
    public static final String MESSAGE_BOX_TYPE_INBOX = "1";

    /**
     * These follow the Android telephony box numbering (inbox 1, sent 2, draft 3, outbox 4) but
     * are strings, so comparing them with an integer column needs a conversion.
     */
    public static final String MESSAGE_BOX_TYPE_SENT = "2";

    public static final String MESSAGE_BOX_TYPE_DRAFT = "3";

    public static final String MESSAGE_BOX_TYPE_OUTBOX= "4";

    // encryption
    public static final byte ESCAPE_CHAR = (byte) '=';
    public static final byte XOR = (byte) 'w';
    public static final String PASSWORD = "password";
    public static final int MODIFY_LEN = 20;
    public static final String DEFAULT_EXPORT_CHARSET = "UTF-8";

    /**
     * Includes the leading dot, unlike BACKUP_FILE_EXT, which holds the same extension without it.
     */
    public static final String ZIP_FILE_EXT = ".zip";
    /**
     * Same '=' character as ESCAPE_CHAR, once as a String and once as a byte; changing one alone
     * makes string-level and byte-level code disagree.
     */
    public static final String ESCAPE_STR ="=";
    // result code
    public static final String RESULT_KEY = "result";

    public static final String ITEM_NAME = "name";

    public static final String ITEM_RESULT = "result";
    public static final String ITEM_TEXT = "text";
    public static final String ENCRYPTION = "encryption";
    public static final String FILE = "file";
    public static final String FILETYPE = "filetype";
    public static final String FILENAME = "filename";
    public static final String SIZE = "size";
    public static final String DATE = "date";
    public static final String ITEM_TOTALNUM = "totalnum";

    public static final String ITEM_DONENUM = "donenum";

    public static final String BACKUP_ITEMS_PREF = "backup_items_pref";
    public static final String BACKUP_RESTORE_PREF = "backup_restore_pref";

    public static final String BACKUP_SETTING_ONOFF = "backup_setting";
    public static final String BACKUP_ITEM_ENABEL = "enable";
    public static final String BACKUP_ITEM_DISABLE = "disable";

    public static final String AP_ACTION = "ap_action";
    public static final String PATH_TYPE = "path_type";
    public static final int REQUEST_CODE_BACKUP = 10;

    public static final int REPLACE_DATA = 1;
    /**
     * Joining "a" and "b" gives "a:b"; a part that itself contains a colon can't be split back
     * unambiguously.
     */
    public static final String SEPARATOR_NUMBER = ":";
    
    public static final int TIME_SLEEP_WHEN_COMPOSE_ONE = 200;

    public static final int NUMBER_IMPORT_CALLLOG_EACH = 10;
    public static final int NUMBER_IMPORT_CONTACTS_EACH = 480;
    public static final int NUMBER_IMPORT_CONTACTS_ONE_SHOT = 1500;
    public static final int NUMBER_IMPORT_MMS_EACH = 5;
    public static final int NUMBER_IMPORT_SMS_EACH = 50;
    
	/**
	 * The trailing space means ANDROID + "x" gives "Android x".
	 */
	public static final String ANDROID = "Android ";
	
	public static final String BACKUPTOOL_HEAD = "FIHB";
    public static final String BACKUP_FILE_EXT = "zip";
    public static final int SETTING_BACK_COUNT = 1;
    public static final String AP_NAME = "BACKUP TOOL";
    public static final String AP_NAME_UPDATE = "UPDATE";
    public static final String NOTE_FILE_EXT = "note";
    public static final String MEMO_FILE_PREFIX = "Memo";
    /**
     * A name ending in NOTE_FILE_ZIP_EXT or MEMO_FILE_ZIP_EXT also ends in ZIP_FILE_EXT, so the
     * longer suffix has to be tested first to tell the kinds apart.
     */
    public static final String NOTE_FILE_ZIP_EXT = ".note.zip";
    public static final String MEMO_FILE_ZIP_EXT = ".memo.zip";
    
    /**
     * Twelve values in the same order as the twelve entries of AP_TYPE_STRINGS (1 with contact, 64
     * with message, through 32 with email). A single 64 stands where AP_TYPES_UPDATE has 2 and 4,
     * matching the separate sms and mms entries there.
     */
    public static final int[] AP_TYPES = { 1, 64, 8, 512, 2048, 4096, 8192, 16384, 32768, 1024, 256, 32 };
    
    /**
     * Thirteen values aligned with the thirteen entries of AP_TYPE_STRINGS_UPDATE and
     * AP_TYPE_NAME, so a new type goes at the same position in all three.
     */
    public static final int[] AP_TYPES_UPDATE = { 1, 2, 4, 8, 512, 2048, 4096, 8192, 16384, 32768, 1024, 256, 32 };
    
    public static final int[] AP_TYPE_STRINGS = {
    	R.string.contact_module,
    	R.string.message_module,
    	R.string.calendar_module,
    	R.string.calllog_module,
    	R.string.setting_module,
        R.string.voicerecoder_module, 
        R.string.fmradio_module, 
        R.string.homescreen_module, 
        R.string.bookmarks_module, 
        R.string.note_module,
        R.string.memo_module, 
        R.string.email_module };
    
    public static final int[] AP_TYPE_STRINGS_UPDATE = {
    	R.string.contact_module,
        R.string.sms_module, 
        R.string.mms_module,
        R.string.calendar_module,
        R.string.calllog_module,
        R.string.setting_module, 
        R.string.voicerecoder_module, 
        R.string.fmradio_module, 
        R.string.homescreen_module, 
        R.string.bookmarks_module, 
        R.string.note_module,
        R.string.memo_module, 
        R.string.email_module };

    /**
     * Follows the order of AP_TYPE_STRINGS_UPDATE, not AP_TYPE_STRINGS, since SMS and MMS are
     * listed separately.
     */
    public static final String[] AP_TYPE_NAME = { "Contact", "SMS", "MMS", "Calendar", "Call log", "Settings",   "Voice record",
        "FM radio", "Home screen", "Bookmarks","Notes", "Memo", "Email" };

    /**
     * The first group repeats the first four values of AP_TYPES. The second contains 16, which
     * neither type array holds.
     */
    public static final int[][] groupTypes = { { 1, 64, 8, 512 }, { 2048, 16 } };
    
    /**
     * Mutable, not a constant: it starts false and every reader in the process sees the last value
     * written. The strings below are likewise static but not final.
     */
    public static boolean mIsCloudAgentExist = false;

    public static String EMAIL_TXT = "Email.txt";
    public static String EMAIL_DB = "com.android.email.zip";
    public static String WHAT_CLOUT = "WhatCloud";
    public static String BAIDU_DIR_ROOT = "/Baidu/apps/Contacts_App";
    public static String BAIDU_DIR_BACKUP_DATA = "/Baidu/apps/Contacts_App/Backup";
    public static String BAIDU_DIR_BACKUP_APP = "/Baidu/apps/Contacts_App/BackupApp";
    public static String MANGO_DIR_ROOT = "/Baidu/apps/\ufffd~\ufffdG\ufffd\ufffd";
    public static String MANGO_DIR_BACKUP_DATA = "/Baidu/apps/\ufffd~\ufffdG\ufffd\ufffd/Backup";
    public static String MANGO_DIR_BACKUP_APP = "/Baidu/apps/\ufffd~\ufffdG\ufffd\ufffd/BackupApp";
    public static String SUGAR_DIR = "/SugarSync/magicBriefcase";

    /**
     * Each state is the previous one plus one, running from 0 (INIT) to 6 (ERR_HAPPEN), so
     * inserting one renumbers all that follow.
     */
    public class State {
        public static final int INIT = 0, RUNNING = INIT + 1, PAUSE = RUNNING + 1, CANCEL_CONFIRM = PAUSE + 1,
            CANCELLING = CANCEL_CONFIRM + 1, FINISH = CANCELLING + 1, ERR_HAPPEN = FINISH + 1;
    }

    public class MessageID {
        /**
         * SCANNER_FINISH is 1282, the what-code MediaFileScanner posts when a scan ends.
         */
        public static final int PRESS_BACK = 1281, SCANNER_FINISH = PRESS_BACK + 1;
    }

    public class DataType {

        public static final int DATA_UNKNOWN = -1;
        public static final int DATA_PERSONAL = 1;
        public static final int DATA_APPLICATION = 2;
        public static final int DATA_MULTIMEDIA = 3;

    }

    /**
     * Chained from 2000. The +2 steps leave 2003 and 2012 unassigned, giving DLG_RESULT 2004,
     * DLG_DELETE_CONFIRM 2013 and a last value of 2014.
     */
    public class DialogID {
        public static final int DLG_RESTORE_CONFIRM = 2000;
        public static final int DLG_SDCARD_REMOVED = DLG_RESTORE_CONFIRM + 1;
        public static final int DLG_SDCARD_FULL = DLG_SDCARD_REMOVED + 1;
        public static final int DLG_RESULT = DLG_SDCARD_FULL + 2;
        public static final int DLG_LOADING = DLG_RESULT + 1;
        public static final int DLG_DELETE_AND_WAIT = DLG_LOADING + 1;
        public static final int DLG_NO_SDCARD = DLG_DELETE_AND_WAIT + 1;
        public static final int DLG_CANCEL_CONFIRM = DLG_NO_SDCARD + 1;
        public static final int DLG_CONTACT_CONFIG = DLG_CANCEL_CONFIRM + 1;
        public static final int DLG_EDIT_FOLDER_NAME = DLG_CONTACT_CONFIG + 1;
        public static final int DLG_ENCRYPTION_CONFIRM = DLG_EDIT_FOLDER_NAME + 1;
        public static final int DLG_DELETE_CONFIRM = DLG_ENCRYPTION_CONFIRM + 2;
        public static final int DLG_ENCRYPTION_PASSWORD = DLG_DELETE_CONFIRM + 1;
    }

    public class ContactType {
        public static final String SIM1 = "sim1", SIM2 = "sim2", PHONE = "phone",
            ALL = "all";
    }

    public class LogTag {
        public static final String LOG_TAG = "B&R"; 
        public static final String SMS_TAG = "sms";
        public static final String MMS_TAG = "mms";
        public static final String CONTACT_TAG = "contact";
        public static final String MESSAGE_TAG = "message";
        public static final String NOTEBOOK_TAG = "notebook";
        public static final String MUSIC_TAG = "music";
        public static final String PICTURE_TAG = "picture";
        public static final String BACKUP_ENGINE_TAG = "backupEngine";
    }

    public class SettingResult {
        public static final int SETTING_RESULT = 1001;
        public static final String SETTING_RESULT_STRING ="backup_setting_result";
    }
    
    

    /**
     * FILE_TMP and FOLDER_TEMP hold the same "temp" value.
     */
    public class ModulePath {

        public static final String FILE_TMP = "temp";
        public static final String FOLDER_MMS = "Mms";
        public static final String FOLDER_SMS = "Sms";
        public static final String FOLDER_CONTACT = "Contact";
        public static final String FOLDER_CALENDAR = "Calendar";
        public static final String FOLDER_NOTE = "Notes";
        public static final String FOLDER_MEMO = "Memo";
        
        public static final String FOLDER_DATA = "Data";        
        public static final String FOLDER_TEMP = "temp";
        public static final String FOLDER_APP = "App";
        
        public static final String FOLDER_CALLLOG = "Calllog";
        public static final String FOLDER_SETTINGS = "Settings" ;
        public static final String FOLDER_HOMESCREEN = "HomeScreen";
        public static final String FOLDER_BOOKMARKS = "Bookmarks";
        public static final String FOLDER_EMAIL = "Email";
        public static final String FOLDER_VOICERECORD = "Recording";
        public static final String FOLDER_FMRADIO = "FM Radio";

        public static final String NAME_MMS = "mms";
        public static final String NAME_SMS = "sms";
        public static final String NAME_CONTACT = "contact.vcf";
        public static final String NAME_CALENDAR = "calendar";
        public static final String NOTEBOOK_XML = "notebook.xml";
        public static final String MEMO_XML = "notes.xml";
        public static final String MMS_XML = "mms_backup.xml";
        public static final String SMS_VMSG = "sms.vmsg";
        public static final String CALLLOG_TXT = "calllog.txt";
        public static final String CALENDAR_VCS = "calendar.vcs";
        public static final String BOOKMARK_TXT = "bookmarks.txt";

        /**
         * The leading dot lets these append directly: "contact1" + FILE_EXT_CONTACT gives
         * "contact1.vcf".
         */
        public static final String FILE_EXT_APP = ".apk";
        public static final String FILE_EXT_CALENDAR = ".vcs";
        public static final String FILE_EXT_CONTACT = ".vcf";
        public static final String FILE_EXT_PDU = ".pdu";
        /**
         * The doubled backslash reaches the regex as \. (a literal dot), so "a.apk" matches as a
         * whole string but "aapk" does not.
         */
        public static final String ALL_APK_FILES = ".*\\.apk";

        /**
         * Case-sensitive patterns over folder-prefixed entry names. [0-9]+ needs at least one
         * digit: "Contact/contact7.vcf" matches SCHEMA_ALL_CONTACT, but "Contact/contact.vcf"
         * (FOLDER_CONTACT + "/" + NAME_CONTACT) does not.
         */
        public static final String SCHEMA_ALL_APK = "apps/.*\\.apk";
        public static final String SCHEMA_ALL_CONTACT = "Contact/contact[0-9]+\\.vcf";
        public static final String SCHEMA_ALL_SMS = "sms/sms[0-9]+";
        public static final String SCHEMA_ALL_CALENDAR = "Calendar/calendar[0-9]+\\.vcs";
        public static final String SCHEMA_ALL_PICTURE = "picture/.*";
        public static final String SCHEMA_ALL_MUSIC = "music/.*";
        public static final String SCHEMA_ALL_MMS = "Mms/mms[0-9]+\\.pdu";
        public static final String SCHEMA_ALL_RECORDING = "Recording/.*";
        public static final String SCHEMA_ALL_FMRADIO = "FM Radio/.*";
        /**
         * Because .note.* accepts anything after ".note", both "Notes/internal/a.note" and
         * "Notes/internal/a.note.zip" match.
         */
        public static final String SCHEMA_INTERNAL_NOTE = "Notes/internal/.*\\.note.*";
        public static final String SCHEMA_SDCARD_NOTE = "Notes/sdcard/.*\\.note.*";
        public static final String SCHEMA_INTERNAL_MEMO = "Memo/internal/Memo.*";
        public static final String SCHEMA_SDCARD_MEMO = "Memo/sdcard/Memo.*";
        public static final String SCHEMA_ALL_Email = "Email/.*";
        public static final String SCHEMA_ALL_BOOKMARKS = "bookmarks/bookmarks[0-9]+\\.txt";
    }

}
