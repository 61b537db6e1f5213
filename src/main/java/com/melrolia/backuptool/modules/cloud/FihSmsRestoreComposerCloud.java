/*
 * Restores text messages from a backup zip into the system SMS provider, one zip entry per call.
 * init lists the entries named like sms/sms<digits>.vmsg and records a start time, and onStart may
 * first wipe existing messages. The caller then alternates isAfterLast and
 * implementComposeOneEntity, which reads one entry's lines, turns them into column values with
 * parsePduList and inserts them through a batch holding one operation. mFileNameList and mIdx are
 * the shared cursor, and onEnd clears the list so getCount reports zero afterwards.
 */
package com.melrolia.backuptool.modules.cloud;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.os.SystemProperties;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.modules.SmsItem;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.Utils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class FihSmsRestoreComposerCloud extends Composer {
    private static final String LOG_TAG = "BackupRestore/FihSmsBackupComposer";

    private static final String SMSTAG = "SMS:";

    /**
     * Zip entry names found by init; mIdx is the position of the next entry to restore.
     */
    private ArrayList<String> mFileNameList;
    private int mIdx;
    private ArrayList<ContentProviderOperation> mOperationList;
    /**
     * Wall-clock time taken in init; deleteAllPhoneSms uses it as the cutoff for removing older
     * messages.
     */
    private long mTime;
    private int mboxType;
    
    final boolean isDualCard = SystemProperties.getBoolean("persist.dsds.enabled", false);

    public FihSmsRestoreComposerCloud(Context context) {
        super(context);
    }

    @Override
    public int getModuleType() {
        return ModuleType.TYPE_SMS;
    }

    @Override
    public int getCount() {
        int count =0;

        if(mFileNameList!=null){
            count = mFileNameList.size();
        }
        MyLogger.logD(LOG_TAG, SMSTAG + "getCount():" + count);
        return count;
    }

    @Override
    public boolean init() {
        boolean result = false;
        // Resetting the cursor here lets a second init restart from the first entry.
        mIdx = 0;

        MyLogger.logD(LOG_TAG, SMSTAG+ "begin init:"+ System.currentTimeMillis());

        mFileNameList = new ArrayList<String>();
        mOperationList = new ArrayList();

        try {
            mTime = System.currentTimeMillis();
            // Only entries matching the pattern are restored. If listing throws IOException, the
            // list stays the empty one created above and init returns false, so getCount is 0.
            mFileNameList = (ArrayList<String>) BackupZip.GetFileList(mZipFileName, true, true, "sms/sms[0-9]+.vmsg");
            result = true;
        } catch (IOException ex) {
        }
        MyLogger.logD(LOG_TAG, SMSTAG+ "end init:"+ System.currentTimeMillis());

        MyLogger.logD(LOG_TAG, SMSTAG + "init():" + result + ",count:" + mFileNameList.size());
        return result;
    }

    @Override
    public boolean isAfterLast() {
        // With no list yet, the cursor counts as past the end, so a caller loop stops before
        // implementComposeOneEntity would read a null list.
        boolean result = true;

        if(mFileNameList!=null){
            if(mIdx >= mFileNameList.size()){
                result =true;
            }else{
                result =false;
            }
        }

        MyLogger.logD(LOG_TAG, SMSTAG + "isAfterLast():" + result);
        return  result;
    }

    /**
     * Reads vMessage-style lines into provider columns; each recognized prefix sets one column,
     * and later lines override earlier ones. Because BEGIN:VMSG clears the values, an entry
     * holding several messages yields only the fields of the last one.
     */
    public ContentValues parsePduList(List<String> pdus) {
        ContentValues ivalues = new ContentValues();
        for (String tempString : pdus) {
            if (tempString.indexOf("BEGIN:VMSG") == 0) {
                ivalues.clear();
            }
            if (tempString.indexOf("X-BOX:") == 0) {
                int i = tempString.indexOf(":");
                String type = tempString.substring(i + 1, tempString
                        .length());
                // Any box other than INBOX, including empty text after the colon, is stored as
                // type 2.
                if (type.equals("INBOX")){
                    ivalues.put("type", 1);
                }
                else {
                    ivalues.put("type", 2);
                }
            }
            if (tempString.indexOf("X-READ:") == 0) {
                int i = tempString.indexOf(":");
                String type = tempString.substring(i + 1, tempString
                        .length());
                if (type.equals("READ")){
                    ivalues.put("read", 1);
                }
                else {
                    ivalues.put("read", 0);
                }
            }
            if (tempString.indexOf("X-LOCKED:") == 0) {
                int i = tempString.indexOf(":");
                String type = tempString.substring(i + 1, tempString
                        .length());
                if (type.equals("LOCKED"))
                    ivalues.put("locked", 1);
                else {
                    ivalues.put("locked", 0);
                }
                
            }
            // Unlike the checks above, this one and the next two match the tag anywhere in the
            // line, not only at its start.
            if (tempString.indexOf("X-SEEN:") != -1) {
                int i = tempString.indexOf(":");
                String type = tempString.substring(i + 1, tempString.length());
                SmsItem smsItem = new SmsItem();
                smsItem.setSeen(type);
                ivalues.put("seen", smsItem.getSeen());
            }

            if (tempString.indexOf("X-SERVICE_CENTER:") != -1) {
                int i = tempString.indexOf(":");
                String type = tempString.substring(i + 1, tempString.length());
                SmsItem smsItem = new SmsItem();
                smsItem.setService_center(type);
                ivalues.put("service_center", smsItem.getService_center());
            }
            
            if (tempString.indexOf("TEL:") != -1) {
                
                // lastIndexOf keeps only the text after the final colon, so a line such as
                // "TEL:+123" gives the address "+123".
                int i = tempString.lastIndexOf(":");
                int len = tempString.length();
                ivalues.put("address", tempString
                        .substring(i + 1, len));
            }
            // A length of 5 or more keeps substring(5) in range. The five skipped characters are
            // "Date" plus one separator, so "Date:x" passes "x" to Utils.recoverDate.
            if (tempString.indexOf("Date") == 0 && tempString.length() >= 5) {
                int i = tempString.indexOf("Date");
                int len = tempString.length();
                ivalues.put("date", Utils.recoverDate(tempString
                        .substring(i + 5, len)));

            }
            if (tempString
                    .indexOf("Subject;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8") != -1) {
                int i = tempString.indexOf(":");
                int len = tempString.length();

                // A blank body is stored as a lone carriage return rather than an empty string.
                if (tempString.substring(i + 1, len).trim().equals("")) {
                    ivalues.put("body", "\r");
                } else {
                    String cvt = tempString.substring(i + 1, len);
                     try {
                     // URLDecoder turns %XX sequences into UTF-8 characters and '+' into a space.
                     // If decoding fails, the body column is left unset and the row is still
                     // inserted.
                     String finalStr = URLDecoder.decode(cvt, "UTF-8");
                     ivalues.put("body", finalStr + "\r");
                     } catch (Exception e) {
                     e.printStackTrace();
                     }
                }
            }

        }
        return ivalues;
    }

    @Override
    public boolean implementComposeOneEntity() {
        boolean result = false;
        String entry;

        MyLogger.logD(LOG_TAG, SMSTAG+ "begin readFileContent:"+ System.currentTimeMillis());

        MyLogger.logD(LOG_TAG, SMSTAG+ "mZipFileName:"+ mZipFileName +", mIdx:"+mIdx);

        // The index advances before reading, so an entry that fails is skipped rather than retried
        // on the next call.
        entry=mFileNameList.get(mIdx++);
        List<String> strPdus = BackupZip.readFileGetList(mZipFileName, entry);

        // The do/while(false) acts as a block that break can leave early, which skips the result =
        // true at its end.
        do {
            if (strPdus == null) {
                // An unreadable entry is reported to the reporter, if there is one, and the call
                // returns false.
                if(mReporter!=null)mReporter.onErr(new IOException());
                break;
            }

            MyLogger.logD(LOG_TAG, SMSTAG+ "begin parse:"+ System.currentTimeMillis());
            ContentValues values = parsePduList(strPdus);
            if (values == null) {
                MyLogger.logD(LOG_TAG, SMSTAG+ "parsePdu():values=null");
            } else {
                MyLogger.logD(LOG_TAG, SMSTAG+ "mboxType:"+ mboxType);

                MyLogger.logD(LOG_TAG, SMSTAG+ "begin restore:"+ System.currentTimeMillis());

            }

            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Uri.parse("content://sms"));
            builder.withValues(values);
            mOperationList.add(builder.build());
            if (mOperationList.size() > 0) {
                try {
                    // Each call applies a batch holding this one insert. A provider failure is
                    // logged and the call returns false.
                    mContext.getContentResolver().applyBatch("sms", mOperationList);
                } catch (RemoteException e) {
                    MyLogger.logE(LOG_TAG, String.format("%s: %s", e.toString(),
                            e.getMessage()));
                    break;
                } catch (OperationApplicationException e) {
                    MyLogger.logE(LOG_TAG, String.format("%s: %s", e.toString(),
                            e.getMessage()));
                    break;
                } finally {
                    // Clearing in finally keeps a failed insert from being sent again with the
                    // next entry's batch.
                    mOperationList.clear();
                }
            }
            MyLogger.logD(LOG_TAG, SMSTAG+ "end restore:"+ System.currentTimeMillis());

            result = true;

        }while(false);

        MyLogger.logD(LOG_TAG, SMSTAG+ "end readFileContent:"+ System.currentTimeMillis());
        return result;
    }

    /**
     * Runs before any insert. The first delete removes every message whose type is not 1, and the
     * second removes the remaining messages dated before mTime, so messages older than init are
     * gone. The return value only tells whether a context was present.
     */
    private boolean deleteAllPhoneSms() {

        boolean result = false;
        if (mContext != null) {
            MyLogger.logD(LOG_TAG, SMSTAG+ "begin delete:"+ System.currentTimeMillis());
            int nRet = mContext.getContentResolver().delete(Uri.parse("content://sms/"), "type <> ?", new String[] { "1" });
            nRet += mContext.getContentResolver().delete(Uri.parse("content://sms/"), "date < ?", new String[]{Long.toString(mTime)});
            result = true;
            MyLogger.logD(LOG_TAG, SMSTAG+ "end delete:"+ System.currentTimeMillis());
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Existing messages are wiped only when the base class's checked command is set; otherwise
        // restored rows are added alongside them.
        if (super.checkedCommand()) {
            deleteAllPhoneSms();
        }
        MyLogger.logD(LOG_TAG, SMSTAG+"onStart()");
    }

    @Override
    public boolean onEnd() {
        super.onEnd();

        if (mFileNameList != null) {
            mFileNameList.clear();
        }

        if (mOperationList != null) {
            // With the list dropped, implementComposeOneEntity must not be called after onEnd
            // without a new init.
            mOperationList = null;
        }

        MyLogger.logD(LOG_TAG, SMSTAG+"onEnd()");
        return true;
    }
}
