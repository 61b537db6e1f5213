/*
 * Backs up the device's browser bookmarks into a text file, one BEGIN:BOOKMARK/END:BOOKMARK record
 * per row. init queries the bookmarks provider and records the row count. onStart then creates the
 * Bookmarks folder under mParentFolderPath and opens a writer on bookmarks.txt, but only when that
 * count is above zero. Each implementComposeOneEntity call writes the cursor's current row and
 * advances it until isAfterLast reports the end. onEnd flushes and closes the writer, closes the
 * cursor and asks the media scanner to index the file.
 */
package com.melrolia.backuptool.modules;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.BrowserContract;

import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class BookmarksBackupComposer extends Composer
{
    private static final String CLASS_TAG = "BackupRestore/BookMarksBackupComposer";
    /**
     * Cursor over every bookmark column, opened by init and read by each compose call; onEnd
     * closes it and sets it to null.
     */
    private Cursor mBackupCursor;
    /**
     * Stays null when onStart returns early or fails to open the file; compose calls then write
     * nothing and return false.
     */
    private Writer mWriter = null;
    private int mCount;
    /**
     * Set only when onStart creates bookmarks.txt itself, so onEnd scans the file only in that
     * case.
     */
    private String mBackupFilePath = null;

    public BookmarksBackupComposer(Context context)
    {
        super(context);
    }

    public int getModuleType()
    {
        return ModuleType.TYPE_BOOKMARKS;
    }

    public int getCount()
    {
        return mCount;
    }

    public boolean init()
    {
        boolean result = false;
        // A null projection and selection fetch every column of every bookmark row; a null cursor
        // makes init return false and leaves mCount at zero.
        mBackupCursor = mContext.getContentResolver().query(BrowserContract.Bookmarks.CONTENT_URI, null, null, null, null);
        if (mBackupCursor != null)
        {
            // Puts the cursor on the first row so the first compose call reads it; on an empty
            // result isAfterLast is already true.
            mBackupCursor.moveToFirst();
            mCount = mBackupCursor.getCount();
            result = true;
        }
        return result;
    }

    public boolean isAfterLast()
    {
        boolean result = false;
        // Without a cursor this reports false rather than true, so it relies on init having
        // produced one.
        if(mBackupCursor!=null)
        {
            result = mBackupCursor.isAfterLast();
        }
        return result;
    }

    @Override
    protected boolean implementComposeOneEntity()
    {
        boolean result = false;
        if(mBackupCursor!=null)
        {
            if (!mBackupCursor.isAfterLast())
            {
                // Every column is read as a string; a null column becomes the text "null" when
                // concatenated below, and the restore side's getValidString turns that back into
                // an empty string for title, url and folder.
                String id = mBackupCursor.getString(mBackupCursor.getColumnIndex("_id"));
                String title = mBackupCursor.getString(mBackupCursor.getColumnIndex("title"));
                String url = mBackupCursor.getString(mBackupCursor.getColumnIndex("url"));
                String folder = mBackupCursor.getString(mBackupCursor.getColumnIndex("folder"));
                String parent = mBackupCursor.getString(mBackupCursor.getColumnIndex("parent"));
                String position = mBackupCursor.getString(mBackupCursor.getColumnIndex("position"));
                String deleted = mBackupCursor.getString(mBackupCursor.getColumnIndex("deleted"));
                String created = mBackupCursor.getString(mBackupCursor.getColumnIndex("created"));
                String version = mBackupCursor.getString(mBackupCursor.getColumnIndex("version"));
                String dirty = mBackupCursor.getString(mBackupCursor.getColumnIndex("dirty"));
                try
                {
                    StringBuilder builder = new StringBuilder();
                    // A record is a BEGIN line, one key:value line per column and an END line;
                    // lines end in \r\n except dirty and END, which end in \n alone, and readLine
                    // on the restore side accepts both.
                    builder.append("BEGIN:BOOKMARK\r\n");
                    builder.append("id" + ":" + id + "\r\n");
                    builder.append("title" + ":" + title + "\r\n");
                    builder.append("url" + ":" + url + "\r\n");
                    builder.append("folder" + ":" + folder + "\r\n");
                    builder.append("parent" + ":" + parent + "\r\n");
                    builder.append("position" + ":" + position + "\r\n");
                    builder.append("deleted" + ":" + deleted + "\r\n");
                    builder.append("created" + ":" + created + "\r\n");
                    builder.append("version" + ":" + version + "\r\n");
                    builder.append("dirty" + ":" + dirty + "\n");
                    builder.append("END:BOOKMARK\n");
                    // The record is written only if onStart opened a writer; otherwise moveToNext
                    // still skips the row and the call returns false.
                    if (mWriter != null)
                    {
                        mWriter.write(builder.toString());
                        result = true;
                    }
                    // Advancing comes after the write, so an IOException leaves the cursor on the
                    // same row and the call returns false after reporting the error.
                    mBackupCursor.moveToNext();
                } catch (IOException e)
                {
                    if (mReporter != null)
                    {
                        mReporter.onErr(e);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        MyLogger.logE(CLASS_TAG, "onStart():mParentFolderPath:"+mParentFolderPath);
        // With no bookmarks, no folder or file is created and mWriter stays null.
        if(this.getCount()<=0)
        {
            return;
        }
        File folderPath = new File(mParentFolderPath + File.separator + "Bookmarks");
        if(!folderPath.exists())
        {
            folderPath.mkdirs();
        }

        File bfile = new File(folderPath.getAbsolutePath()+ File.separator + "bookmarks.txt");
        // An existing bookmarks.txt is reused without setting mBackupFilePath; a creation failure
        // is only logged, and the FileOutputStream below still tries to open the path.
        if (!bfile.exists())
        {
            try
            {
                bfile.createNewFile();
                mBackupFilePath = bfile.getAbsolutePath();
            } catch (Exception e)
            {
                MyLogger.logE(CLASS_TAG, "onStart():file:"+bfile.getAbsolutePath());
                MyLogger.logE(CLASS_TAG, "onStart():create file failed");
            }
        }

        try
        {
            // FileOutputStream without the append flag truncates earlier contents, so each backup
            // replaces the file.
            mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(bfile)));
        } catch (IOException e)
        {
            if (mReporter != null)
            {
                mReporter.onErr(e);
            }
            e.printStackTrace();
        } catch(Exception e)
        {
            MyLogger.logE(CLASS_TAG, "new BufferedWriter failed");
        }
    }

    @Override
    public boolean onEnd()
    {
        super.onEnd();
        try
        {
            MyLogger.logE(CLASS_TAG, "SmsBackupComposer onEnd");
            if (mWriter != null)
            {
                MyLogger.logE(CLASS_TAG, "mWriter.close()");
                try
                {
                    // Flushing in try with close in finally closes the writer even if the flush
                    // throws; either failure is only logged.
                    mWriter.flush();
                } finally
                {
                    mWriter.close();
                }
            }
        } catch (Exception e)
        {
            MyLogger.logE(CLASS_TAG, "mWriter.close() failed");
        }
        if (mBackupCursor != null)
        {
            mBackupCursor.close();
            mBackupCursor = null;
        }

        // The scan callback does nothing; the call only asks the media scanner to index the newly
        // created file.
        if(mBackupFilePath !=null)
        {
            MediaScannerConnection.scanFile(mContext,
                    new String[]{mBackupFilePath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        }

        return true;
    }
}
