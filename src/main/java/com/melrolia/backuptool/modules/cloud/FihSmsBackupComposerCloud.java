/*
 * Exports inbox and sent text messages into the backup archive, one text record per message. init
 * opens a cursor over the SMS provider, ordered by _id and placed on the first row. Each
 * implementComposeOneEntity call reads the current row, formats it as a BEGIN:VMSG block, stores
 * it as "sms/smsN.vmsg" and moves the cursor on, so isAfterLast follows the cursor. onEnd closes
 * the cursor, so no entries can be composed after it.
 */
package com.melrolia.backuptool.modules.cloud;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.modules.SmsItem;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.Utils;

import java.io.IOException;
import java.net.URLEncoder;

public class FihSmsBackupComposerCloud extends Composer {

    private static final String LOG_TAG = "BackupRestore/FihSmsBackupComposer";
    /**
     * Counter for entry names. It starts at 0 and is pre-incremented, so the first message becomes
     * "sms/sms1.vmsg".
     */
    private int mSmsIdx;
    /**
     * Columns read by implementComposeOneEntity; "seen" and "service_center" are fetched by name
     * and written verbatim.
     */
    private String[] mProjection;
    private final String SMSTAG = "SMS:";
    private String[] mDualProjection;
    private Cursor mCursor;

    public FihSmsBackupComposerCloud(Context context) {
        super(context);
        mProjection = new String[] {
                Sms._ID, Sms.ADDRESS, Sms.BODY, Sms.DATE, Sms.TYPE, Sms.READ, Sms.LOCKED, "seen",
                "service_center"
        };
        mDualProjection = new String[] {
                Sms._ID, Sms.ADDRESS, Sms.BODY, Sms.DATE, Sms.TYPE, Sms.READ, Sms.LOCKED,
                "sub_id"
        };
    }

    @Override
    public int getModuleType() {
        return ModuleType.TYPE_SMS;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (mCursor != null && mCursor.getCount() > 0) {
            count = mCursor.getCount();
        }
        MyLogger.logD(LOG_TAG, SMSTAG + "getCount():" + count);
        return count;
    }

    @Override
    public boolean init() {
        mCursor = mContext.getContentResolver().query(Uri.parse("content://sms"), mProjection,
                "type=1 or type=2", null, "_id asc");
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        boolean result = true;
        MyLogger.logD(LOG_TAG, SMSTAG + "init():" + result + ",count:" + getCount());
        return result;
    }

    @Override
    public boolean isAfterLast() {
        boolean result = false;
        if (mCursor != null) {
            result = mCursor.isAfterLast();
        } else {
            result = false;
        }
        if (result) {
            MyLogger.logD(LOG_TAG, SMSTAG + "isAfterLast():" + result);
        }
        return result;
    }

    @Override
    public boolean implementComposeOneEntity() {
        boolean result = false;
        if (mCursor != null && !mCursor.isAfterLast()) {
            SmsItem item = new SmsItem();
            String body;
            // A null body becomes "", so getBodyUTF8ByBody always receives a string.
            if (mCursor.isNull(mCursor.getColumnIndex(Sms.BODY))) {
                body = "";
            } else {
                body = mCursor.getString(mCursor.getColumnIndex(Sms.BODY));
            }
            item.setId(mCursor.getInt(mCursor.getColumnIndex(Sms._ID)));
            item.setAddress(mCursor.getString(mCursor.getColumnIndex(Sms.ADDRESS)));
            item.setBody(getBodyUTF8ByBody(body));
            item.setType(mCursor.getInt(mCursor.getColumnIndex(Sms.TYPE)));
            item.setDate(mCursor.getLong(mCursor.getColumnIndex(Sms.DATE)));
            item.setRead(mCursor.getInt(mCursor.getColumnIndex(Sms.READ)));
            item.setLocked(mCursor.getInt(mCursor.getColumnIndex(Sms.LOCKED)));

            String seen = mCursor.getString(mCursor.getColumnIndex("seen"));
            String service_center = mCursor.getString(mCursor.getColumnIndex("service_center"));

            StringBuilder outPutStringBuilder = null;
            if (item != null) {
                outPutStringBuilder = new StringBuilder();
                // Type 1 is written as INBOX and every other type, here the sent type 2, as
                // OUTBOX. Read is "READ" only for 1, and the body is the URL-encoded form rather
                // than the raw text.
                outPutStringBuilder.append("BEGIN:VMSG\n").append("VERSION: 1.1\n")
                        .append("BEGIN:VCARD\n")
                        .append("TEL:" + item.getAddress() + "\n")
                        .append("END:VCARD\n").append("BEGIN:VBODY\n").append("X-BOX:")
                        .append(item.getType() == Sms.MESSAGE_TYPE_INBOX ? "INBOX" : "OUTBOX").append("\n")
                        .append("X-READ:")
                        .append(item.getRead() == 1 ? "READ" : "UREAD").append("\n")
                        .append("X-SIMID:" + item.getSimId() + "\n")
                        .append("X-SEEN:")
                        .append(seen)
                        .append("\n").append("X-SERVICE_CENTER:").append(service_center).append("\n")
                        .append("X-LOCKED:")
                        .append(item.getLocked() == 1 ? "LOCKED" : "UNLOCKED").append("\n")
                        .append("X-TYPE:SMS\n").append(
                                "Date " + Utils.formatDate(item.getDate()) + "\n")
                        .append("Subject;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:"
                                + item.getBody() + "\n")
                        .append("END:VBODY\n").append("END:VMSG\n");
            }
            // The counter advances before the write, so a failed write leaves a gap in the
            // numbering.
            String smsFileName = "sms/sms" + Integer.toString(++mSmsIdx)
                    + ".vmsg";
            try {

                result = mZipHandler.addFile(smsFileName, outPutStringBuilder.toString().getBytes());

            } catch (IOException e) {
                if (mReporter != null) {
                    mReporter.onErr(e);
                }
                MyLogger.logW(LOG_TAG, "SMS:add sms zip failed");
            }
            // The cursor moves on even after a failed write, so one bad message does not stall the
            // export.
            mCursor.moveToNext();
        }

        return result;
    }

    /**
     * URL-encodes the body as UTF-8, e.g. "hi there!" becomes "hi+there%21"; on an encoding error
     * it returns null.
     */
    private String getBodyUTF8ByBody(String body) {
        String utfBody = null;
        try {
            utfBody = URLEncoder.encode(new String(body.getBytes("UTF-8")), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return utfBody;
    }

    @Override
    public final boolean onEnd() {
        super.onEnd();
        if (mCursor != null) {
            mCursor.close();
        }
        return true;
    }
}
