/*
 * Builds a preview of one backup, which is either a single archive file or a folder. For an
 * archive, the constructor records the file length. In detail mode it also reads the "backup.xml"
 * entry from the archive, parses it into a BackupXmlInfo and turns its backup date into a display
 * string. For a folder, it uses the folder name as the backup time and sums the sizes of its
 * contents. The parsed info then drives the module flags and per-type counts, while the plain
 * flags and the item-count map are filled in by callers through setters.
 */
package com.melrolia.backuptool.utils;

import android.content.Context;

import com.melrolia.backuptool.BackupXmlInfo;
import com.melrolia.backuptool.BackupXmlParser;
import com.melrolia.backuptool.StorageItemData;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class BackupFilePreview {
    private static final String CLASS_TAG = "BackupRestore/BackupFilePreview";
    /**
     * Despite its name, this holds the backup's root path, whether that is an archive file or a
     * folder. getFile, getFileName and the folder scan all read it, and it stays null when a null
     * file is passed in.
     */
    private File mFolderName = null;
    private long mSize = 0;
    /**
     * Null until a constructor sets it; for an archive it stays null unless detail mode is on and
     * the xml date parses.
     */
    public String backupTime;
    /**
     * Per-type counts written only by setItemCount and keyed by the caller's type value; they are
     * separate from the counts read from the xml.
     */
    private HashMap<Integer, Integer> mNumberMap = new HashMap<Integer, Integer>();

    private StorageItemData mStorageData;
    private boolean mChecked = false;

    private boolean mIsFirstFlag = false;

    private boolean mHasData = true; // init as true.
    private boolean mHasLogin = false;
    private boolean mHasNetwork = false;
    /**
     * -1 marks that no data type has been set yet.
     */
    private int mDataType = -1;

    // true, read the xml info from the backup file
    // false, only take the size of the file
    private boolean mIsDetail = false;

    // xml info read from the backup file
    private BackupXmlInfo mBackupXmlInfo = null;

    /**
     * is_detail selects whether an archive is opened and parsed or only measured.
     */
    public BackupFilePreview(File file, boolean is_detail) {

        if (file == null) {
            MyLogger.logE(CLASS_TAG, "constractor error! file is null");
        } else {
            mIsDetail = is_detail;
            mNumberMap.clear();
            mFolderName = file;
            // Any path that is not a regular file, including a directory, takes the folder branch.
            if (file.isFile()) {
                extractValues(file);
            } else {
                setBackupTime(getFileName());
                computeSize();
            }

            MyLogger.logD(CLASS_TAG, "new BackupFilePreview: file is " + file.getAbsolutePath());
        }
    }

    /**
     * Leaves mIsDetail false, so for an archive only its length is recorded and the xml is never
     * read, which leaves the module flags and type counts at zero.
     */
    public BackupFilePreview(File file) {

        if (file == null) {
            MyLogger.logE(CLASS_TAG, "constractor error! file is null");
        } else {
            mNumberMap.clear();
            mFolderName = file;
            if (file.isFile()) {
                extractValues(file);
            } else {
                setBackupTime(getFileName());
                computeSize();
            }

            MyLogger.logD(CLASS_TAG, "new BackupFilePreview: file is " + file.getAbsolutePath());
        }
    }

    private void computeSize() {
        mSize = FileUtils.computeAllFileSizeInFolder(mFolderName);
    }

    private void extractValues(File file) {
        // The size is taken in both modes, before any parsing.
        mSize = getSizeFromFile(file);

        if (mIsDetail) {
            getXmlInfo(file);
            if (mBackupXmlInfo != null) {
                // A missing or malformed date leaves backupTime as it was instead of clearing it.
                Date date = getFileBackupTime(mBackupXmlInfo);
                if (date != null) {
                    setBackupTime(formatDisplayTime(date));
                }
            } else {
                MyLogger.logE(CLASS_TAG, "extractValues xml Info is null: file = "
                        + mFolderName.getAbsolutePath());
            }
        }
    }

    private void getXmlInfo(File file) {
        // Returns the text of the named entry inside the archive; when it is null the info field
        // is left unchanged.
        String str = BackupZip.readFile(file.getAbsolutePath(), "backup.xml");
        if (str != null) {
            try {
                mBackupXmlInfo = BackupXmlParser.parse(str);
            } catch (Exception e) {
                // Any parse failure is treated as having no info, so later module and count
                // queries return 0.
                mBackupXmlInfo = null;
            }
        }
    }

    public File getFile() {
        return mFolderName;
    }

    public String getFileName() {
        return mFolderName.getName();
    }

    private Date getFileBackupTime(BackupXmlInfo parser) {
        Date date = null;
        String tmpStr = parser.getBackupDateString();
        if (tmpStr != null) {
            // Expects fourteen digits, from the year down to the seconds; the pattern uses the
            // default locale and time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                date = dateFormat.parse(tmpStr);
            } catch (ParseException e) {
                // On failure the method returns null and the caller skips setting the display
                // time.
                e.printStackTrace();
            }
        }
        return date;
    }

    private String formatDisplayTime(Date date) {
        String displayTime = null;
        if (date != null) {
            // Rewrites the same instant as year-month-day, two spaces, then hour:minute:second, so
            // a fourteen-digit input becomes a 20-character string (10 for the date, 2 spaces, 8
            // for the time).
            SimpleDateFormat dateFomart = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
            displayTime = dateFomart.format(date);
        }
        return displayTime;
    }

    public long getSizeFromFile(File file) {
        long size = 0;
        if (file != null) {
            // File.length gives 0 for a missing path, so a nonexistent file yields size 0 rather
            // than an error.
            size = file.length();
        }
        return size;
    }

    public String getBackupTime() {
        return backupTime;
    }

    public void setBackupTime(String backupTime) {
        this.backupTime = backupTime;
    }

    public long getFileSize() {
        return mSize;
    }

    public void setFileSize(long fileSize) {
        this.mSize = fileSize;
    }

    /**
     * Reads only the parsed xml info; getBackupModules(Context) is the variant that scans folder
     * contents instead.
     */
    public int getBackupModules() {
        return peekBackupModules();
    }

    /*
     * Get support modules from the xml info. For non "UPDATE" backups,
     * SMS and MMS are reported as one module.
     */
    private int peekBackupModules() {
        // Each module count above zero ORs its flag into the result, so the return is a bit set,
        // and 0 when no info was parsed. For example, smsNum 3 and mmsNum 0 give TYPE_SMS alone
        // when the AP name contains "UPDATE", and TYPE_MESSAGE otherwise.
        int iModulse = 0;

        if (mBackupXmlInfo != null) {

            if (mBackupXmlInfo.getContactNum() > 0) {
                iModulse |= ModuleType.TYPE_CONTACT;
            }

            if (mBackupXmlInfo.getBackupAPName().contains("UPDATE")) {
                if (mBackupXmlInfo.getSmsNum() > 0) {
                    iModulse |= ModuleType.TYPE_SMS;
                }

                if (mBackupXmlInfo.getMmsNum() > 0) {
                    iModulse |= ModuleType.TYPE_MMS;
                }
            } else if (mBackupXmlInfo.getSmsNum() > 0 || mBackupXmlInfo.getMmsNum() > 0) {
                iModulse |= ModuleType.TYPE_MESSAGE;
            }

            if (mBackupXmlInfo.getAppNum() > 0) {
                iModulse |= ModuleType.TYPE_APP;
            }

            if (mBackupXmlInfo.getCalendarNum() > 0) {
                iModulse |= ModuleType.TYPE_CALENDAR;
            }

            if (mBackupXmlInfo.getCallLogNum() > 0) {
                iModulse |= ModuleType.TYPE_CALLLOG;
            }

            if (mBackupXmlInfo.getSettingsNum() > 0) {
                iModulse |= ModuleType.TYPE_SETTING;
            }

            if (mBackupXmlInfo.getVoiceRecordNum() > 0) {
                iModulse |= ModuleType.TYPE_VOICERECORD;
            }

            if (mBackupXmlInfo.getmFmRadioNum() > 0) {
                iModulse |= ModuleType.TYPE_FMRADIO;
            }

            if (mBackupXmlInfo.getHomeScreenNum() > 0) {
                iModulse |= ModuleType.TYPE_HOMESCREEN;
            }

            if (mBackupXmlInfo.getBookMarksNum() > 0) {
                iModulse |= ModuleType.TYPE_BOOKMARKS;
            }

            if (mBackupXmlInfo.getNoteNum() > 0) {
                iModulse |= ModuleType.TYPE_NOTE;
            }

            if (mBackupXmlInfo.getMemoNum() > 0) {
                iModulse |= ModuleType.TYPE_MEMO;
            }

            if (mBackupXmlInfo.getEmailNum() > 0) {
                iModulse |= ModuleType.TYPE_EMAIL;
            }
        }

        return iModulse;
    }

    public int getTypeCount(int type) {
        // Returns 0 when no info was parsed, or for any type without a case, which includes
        // TYPE_SMS and TYPE_MMS on their own.
        int retCount = 0;
        if (mBackupXmlInfo != null) {
            switch (type) {
                case ModuleType.TYPE_CONTACT: {
                    retCount = mBackupXmlInfo.getContactNum();
                }
                    break;
                case ModuleType.TYPE_CALENDAR: {
                    retCount = mBackupXmlInfo.getCalendarNum();
                }
                    break;
                case ModuleType.TYPE_MESSAGE: {
                    // Adds both message counts, matching the single TYPE_MESSAGE flag that
                    // peekBackupModules sets for non-update backups; for example, 3 SMS and 2 MMS
                    // give 5.
                    retCount = (mBackupXmlInfo.getSmsNum() + mBackupXmlInfo.getMmsNum());
                }
                    break;
                case ModuleType.TYPE_APP: {
                    retCount = mBackupXmlInfo.getAppNum();
                }
                    break;
                case ModuleType.TYPE_CALLLOG: {
                    retCount = mBackupXmlInfo.getCallLogNum();
                }
                    break;
                case ModuleType.TYPE_SETTING: {
                    retCount = mBackupXmlInfo.getSettingsNum();
                }
                    break;
                case ModuleType.TYPE_VOICERECORD: {
                    retCount = mBackupXmlInfo.getVoiceRecordNum();
                }
                    break;
                case ModuleType.TYPE_FMRADIO: {
                    retCount = mBackupXmlInfo.getmFmRadioNum();
                }
                    break;
                case ModuleType.TYPE_HOMESCREEN: {
                    retCount = mBackupXmlInfo.getHomeScreenNum();
                }
                    break;
                case ModuleType.TYPE_BOOKMARKS: {
                    retCount = mBackupXmlInfo.getBookMarksNum();
                }
                    break;
                case ModuleType.TYPE_NOTE: {
                    retCount = mBackupXmlInfo.getNoteNum();
                }
                    break;
                case ModuleType.TYPE_MEMO: {
                    retCount = mBackupXmlInfo.getMemoNum();
                }
                    break;
                case ModuleType.TYPE_EMAIL: {
                    retCount = mBackupXmlInfo.getEmailNum();
                }
                    break;
            }
        }

        return retCount;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public boolean getChecked() {
        return mChecked;
    }

    public void setStorageData(StorageItemData storageData) {
        mStorageData = storageData;
    }

    public StorageItemData getStorageData() {
        return mStorageData;
    }

    public void setFirstFlag(boolean isFirst) {
        mIsFirstFlag = isFirst;
    }

    public boolean getFirstFlag() {
        return mIsFirstFlag;
    }

    public boolean isHasData() {
        return mHasData;
    }

    public void setHasData(boolean mHasData) {
        this.mHasData = mHasData;
    }

    public boolean isHasLogin() {
        return mHasLogin;
    }

    public void setHasLogin(boolean mHasLogin) {
        this.mHasLogin = mHasLogin;
    }

    public boolean isHasNetwork() {
        return mHasNetwork;
    }

    public void setHasNetwork(boolean mHasNetwork) {
        this.mHasNetwork = mHasNetwork;
    }

    /*
     * get data item count in local list
     */
    public int getItemCount(int itemType) {
        // Reads the value stored by setItemCount for the same type; the map starts empty after
        // construction.
        int m = mNumberMap.get(itemType);
        MyLogger.logD(CLASS_TAG, "getItemCount: type = " + itemType + ",count = " + m);
        return m;
    }

    /**
     * set data item count in local list
     */
    public void setItemCount(int itemType, int count) {
        MyLogger.logD(CLASS_TAG, "setItemCount: type = " + itemType + ",count = " + count);
        // A repeated type overwrites the earlier count.
        mNumberMap.put(itemType, count);
    }

    public void setDataType(int type) {
        mDataType = type;
    }

    public int getDataType() {
        return mDataType;
    }

    public int getBackupModules(Context context) {
        return peekBackupModules(context);
    }

    /*
     * Get support modules from the non-empty sub folders of the backup folder.
     */
    private int peekBackupModules(Context context) {
        // Only direct subfolders that are not empty count, and names match case-insensitively, so
        // "sms" and "SMS" both set TYPE_SMS; unknown names add nothing. Unlike the xml variant,
        // Sms and Mms folders set separate flags and never TYPE_MESSAGE.
        int iModulse = 0;

        // listFiles returns null when the path is not a directory or cannot be read, and then the
        // result is 0.
        File[] files = mFolderName.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && !FileUtils.isEmptyFolder(file)) {
                    String name = file.getName();
                    MyLogger.logD(CLASS_TAG, "parseItemTypes: file finded = " + name);
                    if (name.equalsIgnoreCase("Contact")) {
                        iModulse |= ModuleType.TYPE_CONTACT;
                        MyLogger.logD(CLASS_TAG, "list add:Module" + name);
                    } else if (name.equalsIgnoreCase("Calendar")) {
                        iModulse |= ModuleType.TYPE_CALENDAR;
                        MyLogger.logD(CLASS_TAG, "list add:Module" + name);
                    } else if (name.equalsIgnoreCase("Mms")) {
                        iModulse |= ModuleType.TYPE_MMS;
                        MyLogger.logD(CLASS_TAG, "list add:Module" + name);
                    } else if (name.equalsIgnoreCase("Sms")) {
                        iModulse |= ModuleType.TYPE_SMS;
                        MyLogger.logD(CLASS_TAG, "list add:Module" + name);
                    } else if (name.equalsIgnoreCase("Settings")) {
                        iModulse |= ModuleType.TYPE_SETTING;
                        MyLogger.logD(CLASS_TAG, "list add:Module" + name);
                    } else if (name.equalsIgnoreCase("Calllog")) {
                        iModulse |= ModuleType.TYPE_CALLLOG;
                        MyLogger.logD(CLASS_TAG, "list add:Module" + name);
                    } else if (name.equalsIgnoreCase("Recording")) {
                        iModulse |= ModuleType.TYPE_VOICERECORD;
                        MyLogger.logD(CLASS_TAG, "list add:Module" + name);
                    } else if (name.equalsIgnoreCase("FM Radio")) {
                        iModulse |= ModuleType.TYPE_FMRADIO;
                        MyLogger.logD(CLASS_TAG, "list add:Module" + name);
                    } else if (name.equalsIgnoreCase("Notes")) {
                        iModulse |= ModuleType.TYPE_NOTE;
                        MyLogger.logD(CLASS_TAG, "list add:Module" + name);
                    } else if (name.equalsIgnoreCase("Memo")) {
                        iModulse |= ModuleType.TYPE_MEMO;
                        MyLogger.logD(CLASS_TAG, "list add:Module" + name);
                    } else if (name.equalsIgnoreCase("Bookmarks")) {
                        iModulse |= ModuleType.TYPE_BOOKMARKS;
                        MyLogger.logD(CLASS_TAG, "list add:Module" + name);
                    } else if (name.equalsIgnoreCase("HomeScreen")) {
                        // home screen is only logged, not added to the modules
                        MyLogger.logD(CLASS_TAG, "list add:Module" + name);
                    }
                    /* email backup */
                    if (name.equalsIgnoreCase("Email")) {
                        // Checked apart from the else-if chain; a folder named Email matches none
                        // of the earlier names, so the result is the same either way.
                        iModulse |= ModuleType.TYPE_EMAIL;
                        MyLogger.logD(CLASS_TAG, "list add:Module" + name);
                    }
                }
            }
        }
        return iModulse;
    }
}
