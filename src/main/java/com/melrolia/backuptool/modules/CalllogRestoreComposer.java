/*
 * Reads the call-log text file written by the backup side back into the device call log. init
 * parses the whole file into mCalllogList and creates mOperationList. onStart first deletes every
 * existing call-log row when checkedCommand is true. Each implementComposeOneEntity call turns the
 * entry at mIndex into ContentValues and queues an insert, and queued inserts are applied as one
 * batch every NUMBER_IMPORT_CALLLOG_EACH entries and after the last entry. onEnd empties the list
 * and drops the pending operations, and init must run before composing, since both lists come from
 * it.
 */
package com.melrolia.backuptool.modules;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.CallLog;

import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CalllogRestoreComposer extends Composer
{
    private  static final String CLASS_TAG = "BackupRestore/CalllogRestoreComposer";
    /**
     * Filled once by init; mIndex is the position of the next entry to restore, and getCount is
     * this list's size.
     */
    private ArrayList<CalllogRestoreEntry> mCalllogList;
    private int mIndex;
    /**
     * Inserts waiting for the next applyBatch; emptied after every batch attempt and set to null
     * by onEnd, so init must run again before composing.
     */
    private ArrayList<ContentProviderOperation> mOperationList;
    
    public CalllogRestoreComposer(Context context) 
    {
        super(context);
    }

    @Override
    public int getModuleType() 
    {
        return ModuleType.TYPE_CALLLOG;
    }

    @Override
    public int getCount()
    {
        int ret = 0;
        if (null != mCalllogList)
        {
            ret = mCalllogList.size();
        }

        MyLogger.logD(CLASS_TAG, "getCount():" + ret);
        return ret;
    }

    @Override
    public boolean init() 
    {
        boolean ret = false;
        MyLogger.logD(CLASS_TAG, "begin init:" + System.currentTimeMillis());
        mOperationList = new ArrayList<ContentProviderOperation>();
        try{
            // getCalllogRestoreEntry catches its own failures and returns what it parsed so far,
            // so a missing or malformed file usually still gives ret true, with fewer or zero
            // entries.
            mCalllogList = getCalllogRestoreEntry();
            ret = true;
            
        }catch (Exception e) {
            MyLogger.logD(CLASS_TAG, "init failed");
        }
        MyLogger.logD(CLASS_TAG, "end init:" + System.currentTimeMillis());
        
        MyLogger.logD(CLASS_TAG, "init():" + ret + ",count:" + mCalllogList.size());
        return ret;
    }

    @Override
    public boolean isAfterLast()
    {
        // With no list at all there is nothing to restore, so this starts as true.
        boolean ret = true;
        if (null != mCalllogList)
        {
            if (mIndex >= mCalllogList.size())
            {
                ret = true;
            }
            else  
            {
                ret = false;
            }
        }      
        
        MyLogger.logD(CLASS_TAG, "isAfterLast():" + ret);
        return ret;
    }

    @Override
    protected boolean implementComposeOneEntity() {
        boolean ret = false;
        
        // The post-increment makes mIndex the number of entries handled so far, which the batch
        // test below relies on.
        CalllogRestoreEntry vMsgFileEntry = mCalllogList.get(mIndex++);
        // A null entry comes from an END:CALLLOG line seen before any BEGIN:CALLLOG; it is
        // reported as an IOException and the call returns false.
        if (null != vMsgFileEntry) {
            ContentValues values = parseCalllog(vMsgFileEntry);
            if (null == values) {
                MyLogger.logD(CLASS_TAG, "parseCalllog():values=null");
            } else {
                long start = System.currentTimeMillis();
                MyLogger.logD(CLASS_TAG, "begin restore:" + start);
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(CallLog.Calls.CONTENT_URI);
                builder.withValues(values);
                ContentProviderOperation callLogOpt = builder.build();
                mOperationList.add(callLogOpt);

                // inserts are applied in batches, and once more after the last entry
                if (mIndex % Constants.NUMBER_IMPORT_CALLLOG_EACH == 0 || isAfterLast()) {
                    // Example with a batch size of 5 and 7 entries: the batch fires after the 5th
                    // entry, when mIndex is 5, and again after the 7th, when isAfterLast is true,
                    // inserting the remaining 2.
                    if (mOperationList.size() > 0) {
                        try {
                            // A failed batch is only printed: the finally clause still clears the
                            // queue, so those inserts are not retried, and the call still returns
                            // true.
                            mContext.getContentResolver().applyBatch(
                                    CallLog.AUTHORITY, mOperationList);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            mOperationList.clear();
                        }
                    }
                    start = System.currentTimeMillis();
                    MyLogger.logD(CLASS_TAG, "end restore:" + start);
                }
                ret = true;
            }
        } else { 
            if (null != mReporter){
             mReporter.onErr(new IOException()); 
            }
        }
        
        return ret;
    }
    

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs before any insert, so when the command is checked the restored entries replace the
        // current call log instead of being added to it.
        if (super.checkedCommand()){
            deleteAllCalllog();
        }
    }
    
    @Override
    public boolean onEnd() 
    {
        super.onEnd();
        
        if (null != mCalllogList){
            mCalllogList.clear();
        }
        
        if (null != mOperationList){
            mOperationList = null;
        }
        MyLogger.logD(CLASS_TAG, "onEnd()");
        return true;
    }

    public boolean deleteAllCalllog()
    {
        // A null selection matches every row, so the whole call log is removed.
        mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        return true;
    }
    
    private ContentValues parseCalllog(CalllogRestoreEntry pdu)
    {
        // Every value is the raw text that followed "KEY:" in the file, put as a String, e.g.
        // "DURATION:42" gives the string "42".
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, pdu.getNumber());
        values.put(CallLog.Calls.DATE, pdu.getDate());
        values.put(CallLog.Calls.DURATION, pdu.getDuration());
        values.put(CallLog.Calls.TYPE, pdu.getType());
        values.put(CallLog.Calls.CACHED_PHOTO_ID, pdu.getPhotoId());
        
        // the read flag is restored only for missed calls (type 3)
        if (pdu.getType() != null && pdu.getType().trim().equals("3")) {
            // For other types no IS_READ value is put at all; the trim is used only for this
            // comparison, and TYPE itself is stored untrimmed.
            values.put(CallLog.Calls.IS_READ, pdu.getIsRead());
        }
        values.put(CallLog.Calls.CACHED_FORMATTED_NUMBER, pdu.getFormattedNum());
        
        return values;
    }
    
    /**
     * Parses Calllog/calllog.txt under mParentFolderPath, the path the backup side writes, line by
     * line into entries.
     */
    public ArrayList<CalllogRestoreEntry> getCalllogRestoreEntry(){
        ArrayList<CalllogRestoreEntry> calllogEntryList = new ArrayList<CalllogRestoreEntry>();
        InputStream instream = null;
        try {
            File calllogFile = new File(mParentFolderPath + File.separator
                    + "Calllog" + File.separator
                    + "calllog.txt");
            CalllogRestoreEntry calllogEntry = null;
            instream = new FileInputStream(calllogFile);
            InputStreamReader inreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inreader);
            String line;
            while ((line = buffreader.readLine()) != null)
            {
                // Checked before every line; a cancel empties the list so nothing is restored.
                if (isCancel()){
                    calllogEntryList.clear();
                    break;
                }
                // Each key is tested by line prefix with its own if; a BEGIN line starts a new
                // entry that the following field lines fill in.
                if (line.startsWith("BEGIN:CALLLOG"))
                {
                    calllogEntry = new CalllogRestoreEntry();
                    MyLogger.logD(CLASS_TAG, "startsWith(BEGIN:CALLLOG)");
                }
                if (line.startsWith("NUMBER"))
                {
                    // The substring skips the key and its colon, so "NUMBER:" yields an empty
                    // string. A field line before any BEGIN throws a NullPointerException, which
                    // the catch below turns into the end of parsing, keeping the entries gathered
                    // so far.
                    calllogEntry.setNumber(line.substring(("NUMBER").length()+1));
                    MyLogger.logD(CLASS_TAG, "startsWith(NUMBER)");
                }
                if (line.startsWith("DATE"))
                {
                    calllogEntry.setDate(line.substring(("DATE").length()+1));
                    MyLogger.logD(CLASS_TAG, "startsWith(DATE)");
                }
                if (line.startsWith("DURATION"))
                {
                    calllogEntry.setDuration(line.substring(("DURATION").length()+1));
                    MyLogger.logD(CLASS_TAG, "startsWith(DURATION)");
                }
                if (line.startsWith("TYPE"))
                {
                    calllogEntry.setType(line.substring(("TYPE").length()+1));
                    MyLogger.logD(CLASS_TAG, "startsWith(TYPE)");
                }
                if (line.startsWith("PHOTO_ID"))
                {
                    calllogEntry.setPhotoId(line.substring(("PHOTO_ID").length()+1));
                    MyLogger.logD(CLASS_TAG, "startsWith(PHOTO_ID)");
                }
                if (line.startsWith("IS_READ"))
                {
                    calllogEntry.setIsRead(line.substring(("IS_READ").length()+1));
                    MyLogger.logD(CLASS_TAG, "startsWith(IS_READ)");
                }
                if (line.startsWith("FORMATTED_NUMBER"))
                {
                    calllogEntry.setFormattedNum(line.substring(("FORMATTED_NUMBER").length()+1));
                    MyLogger.logD(CLASS_TAG, "startsWith(FORMATTED_NUMBER)");
                }
                if (line.startsWith("SIMTYPE"))
                {
                    // SIMTYPE is kept on the entry, but parseCalllog does not write it to the call
                    // log.
                    calllogEntry.setSimType(line.substring(("SIMTYPE").length()+1));
                    MyLogger.logD(CLASS_TAG, "startsWith(SIMTYPE)");
                }
                if (line.startsWith("END:CALLLOG"))
                {
                    // Adds the entry made by the latest BEGIN; a second END without a new BEGIN
                    // adds the same object again.
                    calllogEntryList.add(calllogEntry);
                    MyLogger.logD(CLASS_TAG, "startsWith(END:CALLLOG)");
                }
            }
            instream.close();
        } catch (Exception e) {
            e.printStackTrace();
            MyLogger.logE(CLASS_TAG, "init failed");
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // On a read error or a missing file this is the partial or empty list, never null.
        return calllogEntryList;
    }
    
    /**
     * Holds one call's fields as the strings read from the file, with no parsing or validation.
     */
    class CalllogRestoreEntry
    {
        private String mNumber;
        private String mDate;
        private String mDuration;
        private String mType;
        private String mPhotoId;
        private String mIsRead;
        private String mFormattedNum;
        private String mSimType;
        public String getNumber() {
            return mNumber;
        }
        public void setNumber(String number) {
            this.mNumber = number;
        }
        public String getDate() {
            return mDate;
        }
        public void setDate(String date) {
            this.mDate = date;
        }
        public String getDuration() {
            return mDuration;
        }
        public void setDuration(String duration) {
            this.mDuration = duration;
        }
        public String getType() {
            return mType;
        }
        public void setType(String type) {
            this.mType = type;
        }
        public String getPhotoId() {
            return mPhotoId;
        }
        public void setPhotoId(String photoId) {
            this.mPhotoId = photoId;
        }
        
        public String getIsRead() {
            return mIsRead;
        }
        public void setIsRead(String read) {
            this.mIsRead = read;
        }
        public String getFormattedNum() {
            return mFormattedNum;
        }
        public void setFormattedNum(String formattedNum) {
            this.mFormattedNum = formattedNum;
        }
        public String getSimType() {
            return mSimType;
        }
        public void setSimType(String simType) {
            this.mSimType = simType;
        }
    }
}
