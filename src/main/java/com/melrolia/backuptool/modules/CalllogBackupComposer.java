/*
 * Writes every row of the device call log into Calllog/calllog.txt under mParentFolderPath, one
 * text block per call. init queries all call-log rows and records their count. onStart creates the
 * folder and the file, and opens mWriter, only when that count is above zero. Each
 * implementComposeOneEntity call writes the current row and moves the cursor on, and onEnd closes
 * the writer and cursor and asks the media scanner to index the file. init must run before
 * onStart, which depends on getCount, and onStart before composing, since without a writer no row
 * is written.
 */
package com.melrolia.backuptool.modules;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.CallLog;

import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class CalllogBackupComposer extends Composer
{
    private  static final String CLASS_TAG = "BackupRestore/CalllogBackupComposer";
    private Cursor mBackupCursor;
    private int mCount;
    /**
     * Opened by onStart; it stays null when there are no rows or opening failed, and then each
     * compose call returns false.
     */
    Writer mWriter = null;
    /**
     * Set only when onStart creates the file itself; onEnd asks for a media scan only when this is
     * non-null.
     */
    private String mBackupFilePath = null;
    
    public CalllogBackupComposer(Context context) 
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
        return mCount;
    }

    @Override
    public boolean init() 
    {
        boolean ret = false;
        // Null projection, selection and sort order mean every column of every row, in the
        // provider's default order.
        mBackupCursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        if (mBackupCursor != null)
        {
            // Positions on the first row so the first compose call reads it; mCount is what
            // onStart uses to decide whether to create the file at all.
            mBackupCursor.moveToFirst();
            mCount = mBackupCursor.getCount();
            ret = true;
        }
        
        return ret;
    }

    @Override
    public boolean isAfterLast() 
    {
        // Without a cursor, because init failed or onEnd already ran, this reports false.
        boolean ret = false;
        if (mBackupCursor != null)
        {
            ret = mBackupCursor.isAfterLast();
        }
        return ret;
    }

    /**
     * Writes one call as a block of KEY:value lines ending in CRLF, between BEGIN:CALLLOG and
     * END:CALLLOG. The restore side reads each field by line prefix and takes the text after
     * "KEY:". A null number or formatted number is written as an empty value.
     */
    @Override
    protected boolean implementComposeOneEntity()
    {
        boolean ret = false;
        if (null != mBackupCursor && !mBackupCursor.isAfterLast()) {
            CallsInfo mCallInfo = new CallsInfo();
            mCallInfo.setNumber(mBackupCursor.getString(mBackupCursor
                    .getColumnIndex(CallLog.Calls.NUMBER)));
            mCallInfo.setDate(mBackupCursor.getString(mBackupCursor.getColumnIndex(CallLog.Calls.DATE)));
            mCallInfo.setDuration(mBackupCursor.getInt(mBackupCursor.getColumnIndex(CallLog.Calls.DURATION)));
            mCallInfo.setType(mBackupCursor.getInt(mBackupCursor.getColumnIndex(CallLog.Calls.TYPE)));
            mCallInfo.setPhoto_id(mBackupCursor.getInt(mBackupCursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_ID)));
            mCallInfo.setIs_read(mBackupCursor.getInt(mBackupCursor.getColumnIndex(CallLog.Calls.IS_READ)));                        
            mCallInfo.setFormatted_number(mBackupCursor.getString(mBackupCursor.getColumnIndex(CallLog.Calls.CACHED_FORMATTED_NUMBER)));
            if (null != mCallInfo) {
                
                // Each value follows its key and a colon with no space, e.g. a 42-second call
                // gives "DURATION:42"; SIMTYPE is written as the constant 1 rather than read from
                // the cursor.
                StringBuilder sb = new StringBuilder("BEGIN:CALLLOG\r\n");
                sb.append("NUMBER:" + (mCallInfo.getNumber() == null ? "" : mCallInfo.getNumber()) + "\r\n")
                  .append("DATE:" + mCallInfo.getDate() + "\r\n")
                  .append("DURATION:" + mCallInfo.getDuration() + "\r\n")
                  .append("TYPE:" + mCallInfo.getType() + "\r\n")
                  .append("PHOTO_ID:" + mCallInfo.getPhoto_id() + "\r\n")
                  .append("IS_READ:" + mCallInfo.getIs_read() + "\r\n")
                  .append("FORMATTED_NUMBER:" + (mCallInfo.getFormatted_number() == null ? "" : mCallInfo.getFormatted_number()) + "\r\n")
                  .append("SIMTYPE:1\r\n")
                  .append("END:CALLLOG\r\n");  
                try {
                    if (null != mWriter) {
                        mWriter.write(sb.toString());
                        ret = true;
                    }
                } catch (IOException e) {
                    if (null != mReporter){
                        mReporter.onErr(e);
                    }
                    e.printStackTrace();
                }catch(Exception e){
                    MyLogger.logE(CLASS_TAG, "mWriter.write() failed");
                }finally{
                    // Runs whether the write succeeded, threw or was skipped for a null writer, so
                    // a failing row is passed over and the cursor still reaches the end.
                    mBackupCursor.moveToNext();
                }
            }
           
        }
        return ret;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        MyLogger.logE(CLASS_TAG, "onStart():mParentFolderPath:" + mParentFolderPath);
        // With no rows, neither folder nor file is created and mWriter stays null.
        if (getCount() > 0){
            File mParentFolder = new File(mParentFolderPath + File.separator + "Calllog");
            if (!mParentFolder.exists()){
                mParentFolder.mkdirs();
            }
            
            File mCalllogFile = new File(mParentFolder.getAbsolutePath() + File.separator + "calllog.txt");
            // An existing file is left in place here, so mBackupFilePath stays null in that case.
            if (!mCalllogFile.exists()){
                try{
                    mCalllogFile.createNewFile();
                    mBackupFilePath = mCalllogFile.getAbsolutePath();
                }catch (Exception e) {
                    MyLogger.logE(CLASS_TAG, "onStart():file:" + mCalllogFile.getAbsolutePath());
                    MyLogger.logE(CLASS_TAG, "onStart():create file failed");
                }
            }
            
            try {
                // FileOutputStream without the append flag truncates the file, so a previous
                // backup is overwritten; the text uses the platform default charset.
                mWriter = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(mCalllogFile)));
            } catch (IOException e) {
                if (null != mReporter){
                    mReporter.onErr(e);
                }
                e.printStackTrace();
            }
            catch(Exception e){
                MyLogger.logE(CLASS_TAG, "new BufferedWriter failed");
            }
        }
    }

    @Override
    public boolean onEnd() 
    {
        super.onEnd();
        try {
            MyLogger.logE(CLASS_TAG, "CalllogBackupComposer onEnd");
            if (null != mWriter){
                MyLogger.logE(CLASS_TAG, "mWriter.close()");
                // close sits in finally so it runs even if flush throws; either failure is only
                // logged.
                try {
                    mWriter.flush();
                } finally {
                    mWriter.close();
                }
            }
        } catch (Exception e) {
            MyLogger.logE(CLASS_TAG, "mWriter.close() failed");
        }
        
        if (mBackupCursor != null)
        {
            mBackupCursor.close();
            // Nulled so that isAfterLast reports false afterwards and a later init can query
            // again.
            mBackupCursor = null;
        }
        
        if (mBackupFilePath != null){
            // The completion callback is empty, so the scan result is not used.
            MediaScannerConnection.scanFile(mContext, new String[] { mBackupFilePath }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                        }
            });
        }
        
        
        // Reports success even when flushing or closing failed.
        return true;
    }
    
}
