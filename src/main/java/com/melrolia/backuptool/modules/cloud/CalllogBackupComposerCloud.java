/*
 * Backs up the call log by writing each call-log row as its own numbered text entry in the backup
 * zip. init opens a cursor over all rows, moves it to the first and records the count. Each
 * compose call copies the current row into a CallsInfo, writes it out as key:value lines and
 * advances the cursor. isAfterLast follows the cursor, and onEnd closes it.
 */
package com.melrolia.backuptool.modules.cloud;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.melrolia.backuptool.modules.CallsInfo;
import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.ModuleType;

import java.io.IOException;

public class CalllogBackupComposerCloud extends Composer {

    private static final String CALLLOGTAG = "BackupRestore/CalllogBackupComposer";

    /**
     * Shared by init, isAfterLast, the compose step and onEnd; it is null before init and after
     * onEnd.
     */
    private Cursor mBackupCursor;
    /**
     * Count of entries written so far, pre-incremented for the entry name.
     */
    private int mIdx;
    /**
     * Row count taken in init; it stays 0 when the query returns no cursor.
     */
    private int mCount;

    public CalllogBackupComposerCloud(Context context) {

        super(context);

    }

    @Override
    public int getModuleType() {

        return ModuleType.TYPE_CALLLOG;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public boolean init() {
        mIdx = 0;

        mBackupCursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);

        boolean ret = false;

        if (null != mBackupCursor) {
            // For an empty call log the cursor is after last at once, so nothing is composed.
            mBackupCursor.moveToFirst();
            mCount = mBackupCursor.getCount();
            ret = true;
        }

        return ret;
    }

    @Override
    public boolean isAfterLast() {
        if (null != mBackupCursor) {
            return mBackupCursor.isAfterLast();
        }

        return false;
    }

    @Override
    protected boolean implementComposeOneEntity() {
        boolean ret = false;

        if (null != mBackupCursor && !mBackupCursor.isAfterLast()) {
            CallsInfo call = new CallsInfo();
            call.setNumber(mBackupCursor.getString(mBackupCursor.getColumnIndex(CallLog.Calls.NUMBER)));
            call.setDate(mBackupCursor.getString(mBackupCursor.getColumnIndex(CallLog.Calls.DATE)));
            call.setDuration(mBackupCursor.getInt(mBackupCursor.getColumnIndex(CallLog.Calls.DURATION)));
            call.setType(mBackupCursor.getInt(mBackupCursor.getColumnIndex(CallLog.Calls.TYPE)));
            call.setPhoto_id(mBackupCursor.getInt(mBackupCursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_ID)));
            call.setIs_read(mBackupCursor.getInt(mBackupCursor.getColumnIndex(CallLog.Calls.IS_READ)));
            call.setFormatted_number(mBackupCursor.getString(mBackupCursor.getColumnIndex(CallLog.Calls.CACHED_FORMATTED_NUMBER)));
            if (null != call) {
                try {
                    StringBuilder builder = new StringBuilder();
                    // A null number or formatted number is written as "". Date is appended as is,
                    // so a null date is written as "null".
                    builder.append("number:" + (call.getNumber() == null ? "" : call.getNumber()) + "\n");
                    builder.append("date:" + call.getDate() + "\n");
                    builder.append("duration:" + call.getDuration() + "\n");
                    builder.append("type:" + call.getType() + "\n");
                    builder.append("photo_id:" + call.getPhoto_id() + "\n");
                    builder.append("is_read:" + call.getIs_read() + "\n");
                    builder.append("formatted_number:" + (call.getFormatted_number() == null ? "" : call.getFormatted_number()) + "\n");
                    // Every entry gets simtype 1; the restore parser has no branch for this key
                    // and skips it.
                    builder.append("simtype:" + 1 + "\n");

                    // The first entry is "calllog/calllog1.txt", which matches the restore pattern
                    // calllog[0-9]+\.txt.
                    String fileName = "calllog/calllog" + Integer.toString(++mIdx) + ".txt";

                    mZipHandler.addFile(fileName, builder.toString().getBytes());

                    ret = true;

                    // The cursor advances only after a successful write; after an IOException the
                    // same row stays current and false is returned.
                    mBackupCursor.moveToNext();

                } catch (IOException e) {
                    if (null != mReporter)
                        mReporter.onErr(e);
                }
            }
        }

        return ret;
    }

    @Override
    public boolean onEnd() {
        super.onEnd();
        // The cursor is released here, and isAfterLast reports false from then on.
        if (null != mBackupCursor) {
            mBackupCursor.close();
            mBackupCursor = null;
        }
        return true;
    }
}
