/*
 * Restores bookmarks from the bookmarks.txt file that the backup side writes. init parses the
 * whole file into a list of BookMarksInfo entries. onStart first clears existing bookmarks when
 * the base class's checkedCommand returns true. Each implementComposeOneEntity call turns the
 * entry at mIndex into an insert operation and queues it. The queue is applied to the browser
 * provider in batches of ten, plus a final partial batch once isAfterLast is true, and onEnd drops
 * both the parsed list and the queue.
 */
package com.melrolia.backuptool.modules;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.BrowserContract;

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

public class BookmarksRestoreComposer extends Composer
{
    private static final String CLASS_TAG = "BackupRestore/BookmarksRestoreComposer";
    /**
     * Pending insert operations; created in init and emptied after every batch attempt, whether it
     * succeeds or throws.
     */
    private ArrayList<ContentProviderOperation> mOperationList;
    /**
     * Entries parsed by init; mIndex walks it from zero, one entry per compose call.
     */
    private ArrayList<BookMarksInfo> mBookmarkList;
    private int mIndex;

    public BookmarksRestoreComposer(Context context)
    {
        super(context);
    }

    public int getModuleType()
    {
        return ModuleType.TYPE_BOOKMARKS;
    }

    public int getCount()
    {
        int count = 0;
        if (mBookmarkList != null)
            count = mBookmarkList.size();
        MyLogger.logD(CLASS_TAG, "getCount():" + count);
        return count;
    }

    public boolean init()
    {
        boolean result = false;
        MyLogger.logD(CLASS_TAG, "begin init:" + System.currentTimeMillis());
        mOperationList = new ArrayList<ContentProviderOperation>();
        try
        {
            // getBookmarksEntry catches its own errors and returns whatever it parsed, so init
            // reports true even for an absent or unreadable file, with an empty list.
            mBookmarkList = BookmarksRestoreComposer.this.getBookmarksEntry();
            result = true;
        } catch (Exception e)
        {
            MyLogger.logD(CLASS_TAG, "init failed");
        }
        MyLogger.logD(CLASS_TAG, "end init:" + System.currentTimeMillis());
        MyLogger.logD(CLASS_TAG, "init():" + result + ",count:" + mBookmarkList.size());
        return result;
    }

    public boolean isAfterLast()
    {
        // Starts true so a null list reads as finished; otherwise the walk ends once mIndex
        // reaches the list size.
        boolean result = true;
        if (mBookmarkList != null)
        {
            if (mIndex >= mBookmarkList.size())
            {
                result = true;
            } else
            {
                result = false;
            }
        }
        MyLogger.logD(CLASS_TAG, "isAfterLast():" + result);
        return result;
    }

    @Override
    protected boolean implementComposeOneEntity()
    {
        boolean result = false;
        // mIndex is incremented before the batch test below, so there it equals the number of
        // entries consumed so far.
        BookMarksInfo vBookmarkEntry = mBookmarkList.get(mIndex++);
        if (null != vBookmarkEntry)
        {
            // parseBookmarkContent never returns null, so this path always queues an insert for a
            // non-null entry.
            ContentValues values = parseBookmarkContent(vBookmarkEntry);
            if (values == null)
            {
                MyLogger.logD(CLASS_TAG, "parseVmessage():values=null");
            } else
            {
                MyLogger.logD(CLASS_TAG, "begin restore:" + System.currentTimeMillis());
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Uri.parse(Constants.URI_BOOKMARK));
                builder.withValues(values);
                mOperationList.add(builder.build());
                // Insert in batches of 10, flushing the remainder at the end
                if ((mIndex % 10 == 0) || isAfterLast())
                {
                    // The size check skips an empty apply. Example with 23 entries: batches are
                    // applied after entries 10 and 20 through mIndex % 10, and after entry 23
                    // because mIndex is then 23 and isAfterLast is true, giving batches of 10, 10
                    // and 3.
                    if (mOperationList.size() > 0)
                    {
                        try
                        {
                            // All queued inserts go to the com.android.browser authority in one
                            // call; any exception makes this entry return false, while earlier
                            // batches stay applied.
                            mContext.getContentResolver().applyBatch("com.android.browser", mOperationList);
                        } catch (RemoteException e)
                        {
                            e.printStackTrace();
                            return false;
                        } catch (OperationApplicationException e)
                        {
                            e.printStackTrace();
                            return false;
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            return false;
                        } finally
                        {
                            // Cleared even when applyBatch throws, so a failed batch's rows are
                            // dropped and this entry returns false.
                            mOperationList.clear();
                        }
                    }
                    MyLogger.logD(CLASS_TAG, "end restore:" + System.currentTimeMillis());
                }
                result = true;
            }
        } else
        {
            // A null entry comes from an END:BOOKMARK line read before any BEGIN:BOOKMARK; it is
            // reported as an IOException and the call returns false.
            if (mReporter != null)
            {
                mReporter.onErr(new IOException());
            }
        }
        return result;
    }

    /**
     * Only title, url and folder pass through getValidString; position, deleted, created and
     * version are stored as the parsed text unchanged. Neither the id nor the parent field is
     * copied, so no id is supplied with the insert.
     */
    private ContentValues parseBookmarkContent(BookMarksInfo bookmarkInfo)
    {
        ContentValues values = new ContentValues();
        values.put("title", getValidString(bookmarkInfo.getTitle()));
        values.put("url", getValidString(bookmarkInfo.getUrl()));
        values.put("folder", getValidString(bookmarkInfo.getFolder()));
        values.put("position", bookmarkInfo.getPosition());
        values.put("deleted", bookmarkInfo.getDeleted());
        values.put("created", bookmarkInfo.getCreated());
        values.put("version", bookmarkInfo.getVersion());
        return values;
    }

    @Override
    public boolean onEnd()
    {
        super.onEnd();
        // Clearing the list makes getCount return zero afterwards; the queue is simply dropped,
        // because full batches and the final partial one were already applied once isAfterLast
        // became true.
        if (mBookmarkList != null)
        {
            mBookmarkList.clear();
        }
        if (mOperationList != null)
        {
            mOperationList = null;
        }
        MyLogger.logD(CLASS_TAG, "onEnd()");
        return true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // When the base class's checkedCommand returns true, existing bookmarks are wiped before
        // any entry is inserted.
        if(super.checkedCommand())
        {
            deleteAllBookmarksDB();
        }
    }

    public boolean deleteAllBookmarksDB()
    {
        // Above API level 18, every row is kept but has deleted set to 1; at 18 and below, every
        // bookmark row is deleted. The result of either call is ignored and the method always
        // returns true.
        if (android.os.Build.VERSION.SDK_INT > 18)
        {
            ContentValues values = new ContentValues();
            values.put("deleted", Integer.valueOf(1));
            mContext.getContentResolver().update(BrowserContract.Bookmarks.CONTENT_URI, values, null, null);
        } else
        {
            mContext.getContentResolver().delete(BrowserContract.Bookmarks.CONTENT_URI, null, null);
        }
        return true;
    }

    public String getValidString(String str)
    {
        // Maps null, empty and the text "null" in any letter case to an empty string, because the
        // backup writes a null column as "null".
        if (null == str || str.isEmpty() || str.equalsIgnoreCase("null"))
        {
            str = "";
        }
        return str;
    }

    private ArrayList<BookMarksInfo> getBookmarksEntry()
    {
        ArrayList<BookMarksInfo> bookmarkEntryList = new ArrayList<BookMarksInfo>();
        InputStream instream = null;
        try
        {
            // Same path the backup side writes: mParentFolderPath/Bookmarks/bookmarks.txt.
            File file = new File(mParentFolderPath + File.separator + "Bookmarks" + File.separator + "bookmarks.txt");
            instream = new FileInputStream(file);
            // Reads with the platform default charset; readLine strips both \r\n and \n endings,
            // so values carry no trailing carriage return.
            InputStreamReader inreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inreader);
            String line = "";
            BookMarksInfo bookmarkentry = null;
            while ((line = buffreader.readLine()) != null)
            {
                // A cancel during reading discards everything parsed so far, so init ends with an
                // empty list.
                if(isCancel() == true)
                {
                    bookmarkEntryList.clear();
                    break;
                }
                // A new BEGIN replaces the current entry, so an entry that never reached
                // END:BOOKMARK is dropped.
                if (line.startsWith("BEGIN:BOOKMARK"))
                {
                    bookmarkentry = new BookMarksInfo();
                    MyLogger.logD(CLASS_TAG, "startsWith(BEGIN:BOOKMARK)");
                }
                // Fields are matched by prefix, and the value is everything after the key plus one
                // character, the colon: "title:News" gives "News". A field line before any BEGIN
                // hits a null entry, and the exception ends parsing with the entries collected so
                // far. The id and dirty lines match no prefix and are ignored.
                if (line.startsWith("title"))
                {
                    bookmarkentry.setTitle(line.substring("title".length() + 1));
                    MyLogger.logD(CLASS_TAG, "startsWith(title)");
                }
                if (line.startsWith("url"))
                {
                    bookmarkentry.setUrl(line.substring("url".length() + 1));
                    MyLogger.logD(CLASS_TAG, "startsWith(url)");
                }
                if (line.startsWith("folder"))
                {
                    bookmarkentry.setFolder(line.substring("folder".length() + 1));
                    MyLogger.logD(CLASS_TAG, "startsWith(folder)");
                }
                if (line.startsWith("parent"))
                {
                    bookmarkentry.setParent(line.substring("parent".length() + 1));
                    MyLogger.logD(CLASS_TAG, "startsWith(parent)");
                }
                if (line.startsWith("position"))
                {
                    bookmarkentry.setPosition(line.substring("position".length() + 1));
                    MyLogger.logD(CLASS_TAG, "startsWith(position)");
                }

                if (line.startsWith("deleted"))
                {
                    bookmarkentry.setDeleted(line.substring("deleted".length() + 1));
                    MyLogger.logD(CLASS_TAG, "startsWith(deleted)");
                }
                if (line.startsWith("created"))
                {
                    bookmarkentry.setCreated(line.substring("created".length() + 1));
                    MyLogger.logD(CLASS_TAG, "startsWith(created)");
                }
                if (line.startsWith("version"))
                {
                    bookmarkentry.setVersion(line.substring("version".length() + 1));
                    MyLogger.logD(CLASS_TAG, "startsWith(version)");
                }

                // An entry joins the list only at END:BOOKMARK; an END before any BEGIN adds null,
                // which implementComposeOneEntity later reports.
                if (line.startsWith("END:BOOKMARK"))
                {
                    bookmarkEntryList.add(bookmarkentry);
                    MyLogger.logD(CLASS_TAG, "startsWith(END_VBODY)");
                }
            }
            instream.close();
        } catch (Exception e)
        {
            MyLogger.logE(CLASS_TAG, "init failed");
        } finally
        {
            // The stream is closed here as well as after the loop, so it is released even when
            // parsing throws.
            if (instream != null)
            {
                try
                {
                    instream.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return bookmarkEntryList;
    }
}
