/*
 * Restores bookmarks from the bookmarks/bookmarksN.txt entries in the backup zip. init lists the
 * entries, and each compose call reads one of them and parses it into a Bookmark kept in
 * mBookmarkList. On the call that consumes the last entry, the list is sorted by id and every
 * record becomes an insert in one batch; a folder's children refer back to the folder's own
 * insert. The existing bookmarks are then cleared and the batch is applied. run builds the same
 * batch from the rows now in the provider, not from the zip.
 */
package com.melrolia.backuptool.modules.cloud;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Build;
import android.os.RemoteException;
import android.provider.BrowserContract;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookmarksRestoreComposerCloud extends Composer {
  /**
   * One bookmark record kept as strings. parentOprNo is the index, in the pending batch, of the
   * parent folder's insert, or -1 when no such insert has been assigned.
   */
  class Bookmark {
    String _id;
    String title;
    String url;
    int parentOprNo = -1;
    String isFolder;
    String parent;
    String position;
    String version;
    String dirty;
    String created;

    @Override
    public String toString() {
      return _id + "|" + title + "|" + url + "|" + isFolder + "|" + parent + "|" + position + "|" + version + "|" + dirty + "|" + created;
    }
  }

  private static final String CLASS_TAG = "BackupRestore/BookmarksRestoreComposer";
  /**
   * Fills up across compose calls and turns into operations only after the last entry has been
   * read.
   */
  private final List<Bookmark> mBookmarkList = new ArrayList<Bookmark>();

  private List<String> mFileNameList;

  /**
   * Index of the next entry in mFileNameList to read.
   */
  private int mIndex;

  public BookmarksRestoreComposerCloud(Context context) {
    super(context);
  }

  @Override
  public int getModuleType() {
    return ModuleType.TYPE_BOOKMARKS;
  }

  @Override
  public int getCount() {
    if (null != mFileNameList)
      return mFileNameList.size();
    else
      return 0;
  }

  @Override
  public boolean init() {
    mIndex = 0;
    mFileNameList = new ArrayList<String>();
    boolean ret = false;
    try {
      // Any exception here, including a failed cast of the returned list, leaves the empty list in
      // place, so getCount is 0 and isAfterLast is true.
      mFileNameList = (ArrayList<String>) BackupZip.GetFileList(mZipFileName, true, true, "bookmarks/bookmarks[0-9]+\\.txt");
      ret = true;
    } catch (Exception e) {
      e.printStackTrace();
    }

    return ret;
  }

  @Override
  public boolean isAfterLast() {
    boolean isAfterLast = true;
    if (null != mFileNameList) {
      isAfterLast = mIndex >= mFileNameList.size() ? true : false;
    }

    MyLogger.logD(CLASS_TAG, "isAfterLast():" + isAfterLast);
    return isAfterLast;

  }

  @Override
  protected boolean implementComposeOneEntity() {
    MyLogger.logD(CLASS_TAG, "begin readFileContent:" + System.currentTimeMillis());
    MyLogger.logD(CLASS_TAG, "mZipFileName:" + this.mZipFileName + ", mIndex:" + this.mIndex);
    boolean ret = false;

    // mIndex advances before the read, so an unreadable entry is skipped rather than retried.
    String pduFileName = mFileNameList.get(mIndex++);
    List<String> strContent = BackupZip.readFileGetList(mZipFileName, pduFileName);
    if (null != strContent) {
      MyLogger.logD(CLASS_TAG, "begin parse:" + System.currentTimeMillis());
      mBookmarkList.add(parseBookmark(strContent));
      MyLogger.logD(CLASS_TAG, "end parse:" + System.currentTimeMillis());
      ret = true;
    } else {
      if (null != mReporter)
        mReporter.onErr(new IOException());
    }

    MyLogger.logD(CLASS_TAG, "end readFileContent:" + System.currentTimeMillis());
    // This is true only on the call that took the last entry. With 3 entries, the third call
    // leaves mIndex at 3 and starts the restore, even if that entry failed to read.
    if (isAfterLast()) {
      MyLogger.logD(CLASS_TAG, "begin restore:" + System.currentTimeMillis());
      Collections.sort(mBookmarkList, new Comparator<Bookmark>() {
        @Override
        public int compare(Bookmark bookmark1, Bookmark bookmark2) {
          // _id is compared by length and then as text, so "9" sorts before "10". Every parsed file
          // must carry an id: line, or this compare gets a null _id.
          int lengthDiff = bookmark1._id.length() - bookmark2._id.length();
          if (lengthDiff != 0) {
            return lengthDiff;
          }
          return bookmark1._id.compareTo(bookmark2._id);
        }
      });
      // Groups the sorted records by their parent id string, so a folder's children can be found
      // by the folder's _id.
      Map<String, List<Bookmark>> folderMap = getFolderMap(mBookmarkList);
      MyLogger.logD(CLASS_TAG, "-- Folder map: " + folderMap);
      ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
      // Index of the operation just added; it starts at -1 so the first insert is 0. For example,
      // folder id 2 becomes op 0, and a bookmark with parent 2 gets parentOprNo 0, so its parent
      // becomes the new row id of op 0.
      int curOprNo = -1;
      for (final Bookmark bookmark : mBookmarkList) {
        // children of a folder refer back to the folder's insert operation
        if ("1".equals(bookmark.isFolder)) {
          addBookmark(operationList, bookmark);
          // Folders and plain bookmarks both add exactly one operation, which keeps curOprNo equal
          // to the index of the last insert.
          curOprNo++;

          // Children are linked only if they come after the folder in sorted order. A child with a
          // smaller id than its folder was already added with parentOprNo -1 and gets parent 1.
          List<Bookmark> subBookmarkList = folderMap.get(bookmark._id);
          if (subBookmarkList != null) {
            for (Bookmark subBookmark : subBookmarkList) {
              subBookmark.parentOprNo = curOprNo;
            }
          }
        } else {
          addBookmark(operationList, bookmark);
          curOprNo++;
        }
      }
      // If no operations were built, the existing bookmarks are left as they are.
      if (operationList.size() > 0) {
        try {
          // Clearing runs just before the batch. A failed batch only sets ret to false.
          deleteAllBookmarksDB();
          mContext.getContentResolver().applyBatch("com.android.browser", operationList);
        } catch (RemoteException e) {
          e.printStackTrace();
          ret = false;
        } catch (OperationApplicationException e) {
          e.printStackTrace();
          ret = false;
        }
      }
      MyLogger.logD(CLASS_TAG, "end restore:" + System.currentTimeMillis());
    }

    return ret;
  }

  /**
   * Reads the provider's current rows ordered by _id, then clears them and inserts them again with
   * the same folder back-references. Unlike the compose path, this clears and applies the batch
   * even when the query finds no rows.
   */
  public void run() {
    final List<Bookmark> bookmarkList = new ArrayList<Bookmark>();
    Cursor cursor = mContext.getContentResolver().query(BrowserContract.Bookmarks.CONTENT_URI, null, null, null, "_id");

    if (cursor != null) {
      while (cursor.moveToNext()) {
        bookmarkList.add(newBookmark(cursor));
      }
      cursor.close();
    }

    Map<String, List<Bookmark>> folderMap = getFolderMap(bookmarkList);
    MyLogger.logD(CLASS_TAG, "-- Folder map: " + folderMap);
    ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
    int curOprNo = -1;
    for (final Bookmark bookmark : bookmarkList) {
      // children of a folder refer back to the folder's insert operation
      if ("1".equals(bookmark.isFolder)) {
        addBookmark(operationList, bookmark);
        curOprNo++;

        List<Bookmark> subBookmarkList = folderMap.get(bookmark._id);
        if (subBookmarkList != null) {
          for (Bookmark subBookmark : subBookmarkList) {
            subBookmark.parentOprNo = curOprNo;
          }
        }
      } else {
        addBookmark(operationList, bookmark);
        curOprNo++;
      }
    }
    try {
      deleteAllBookmarksDB();
      mContext.getContentResolver().applyBatch("com.android.browser", operationList);
    } catch (RemoteException e) {
      e.printStackTrace();
    } catch (OperationApplicationException e) {
      e.printStackTrace();
    }
  }

  /**
   * Maps each parent value to the records that name it, in list order; every record lands in
   * exactly one list. A null parent is a valid HashMap key, so records without one group under
   * null.
   */
  private Map<String, List<Bookmark>> getFolderMap(List<Bookmark> bookmarkList) {
    Map<String, List<Bookmark>> folderMap = new HashMap<String, List<Bookmark>>();
    for (Bookmark bookmark : bookmarkList) {
      if (folderMap.containsKey(bookmark.parent)) {
        List<Bookmark> subBookmarkList = folderMap.get(bookmark.parent);
        subBookmarkList.add(bookmark);
      } else {
        List<Bookmark> subBookmarkList = new ArrayList<Bookmark>();
        subBookmarkList.add(bookmark);
        folderMap.put(bookmark.parent, subBookmarkList);
      }
    }

    return folderMap;
  }

  /**
   * _id is not put, so the provider gives each inserted row a new id, and the parent link goes
   * through the batch instead.
   */
  private void addBookmark(ArrayList<ContentProviderOperation> operationList, final Bookmark bookmark) {
    ContentValues values = new ContentValues();
    values.put("title", bookmark.title);
    values.put("url", bookmark.url);
    values.put("folder", bookmark.isFolder);
    values.put("position", bookmark.position);
    values.put("version", bookmark.version);
    values.put("dirty", bookmark.dirty);
    values.put("created", bookmark.created);

    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(BrowserContract.Bookmarks.CONTENT_URI).withValues(values);

    if (bookmark.parentOprNo == -1) {
      // assume top level
      builder.withValue("parent", 1);
    } else {
      // parent is the result of an earlier insert in this batch
      builder.withValueBackReference("parent", bookmark.parentOprNo);
    }

    operationList.add(builder.build());
  }

  /**
   * Copies the current cursor row as strings. parentOprNo stays -1 until the folder loop sets it.
   */
  public Bookmark newBookmark(Cursor c) {
    Bookmark bookmark = new Bookmark();
    bookmark._id = c.getString(c.getColumnIndex("_id"));
    bookmark.title = c.getString(c.getColumnIndex("title"));
    bookmark.url = c.getString(c.getColumnIndex("url"));
    bookmark.isFolder = c.getString(c.getColumnIndex("folder"));
    bookmark.parent = c.getString(c.getColumnIndex("parent"));
    bookmark.position = c.getString(c.getColumnIndex("position"));
    bookmark.version = c.getString(c.getColumnIndex("version"));
    bookmark.dirty = c.getString(c.getColumnIndex("dirty"));
    bookmark.created = c.getString(c.getColumnIndex("created"));

    return bookmark;
  }

  /**
   * Only "id:" must begin the line; the other keys are found anywhere in it and tested in the
   * order below, and the first key found decides the field. Lines such as "deleted:..." and
   * "END:BOOKMARK" match no test and are ignored, and a key missing from the file leaves that
   * field null.
   */
  private Bookmark parseBookmark(List<String> fileContents) {
    Bookmark bookmark = new Bookmark();
    for (String tempString : fileContents) {
      if (tempString.indexOf("BEGIN:BOOKMARK") == 0) {
        continue;

      }
      if (tempString.indexOf("id:") == 0) {
        bookmark._id = getValue(tempString, "id");

      } else if (tempString.indexOf("title:") != -1) {
        bookmark.title = getValue(tempString, "title");

      } else if (tempString.indexOf("url:") != -1) {
        bookmark.url = getValue(tempString, "url");

      } else if (tempString.indexOf("folder:") != -1) {
        bookmark.isFolder = getValue(tempString, "folder");

      } else if (tempString.indexOf("parent:") != -1) {
        bookmark.parent = getValue(tempString, "parent");

      } else if (tempString.indexOf("position:") != -1) {
        bookmark.position = getValue(tempString, "position");

      } else if (tempString.indexOf("version:") != -1) {
        bookmark.version = getValue(tempString, "version");

      } else if (tempString.indexOf("dirty:") != -1) {
        bookmark.dirty = getValue(tempString, "dirty");

      } else if (tempString.indexOf("created:") != -1) {
        bookmark.created = getValue(tempString, "created");

      }

    }
    return bookmark;
  }

  public String getValue(String keyValue, String key) {

    int i = keyValue.indexOf(":");
    String value = keyValue.substring(i + 1, keyValue.length());

    return getValidString(value);
  }

  @Override
  public boolean onEnd() {
    super.onEnd();
    if (null != mFileNameList)
      mFileNameList.clear();
    MyLogger.logD(CLASS_TAG, "onEnd()");
    return true;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Existing bookmarks are cleared at start only when checkedCommand returns true; the restore
    // step clears them again before its batch.
    if (super.checkedCommand()) {
      deleteAllBookmarksDB();
    }
  }

  public boolean deleteAllBookmarksDB() {
    // Above API 18, every row is marked deleted=1 through an update instead of being removed; on
    // 18 and below, the rows are deleted.
    if (Build.VERSION.SDK_INT > 18) {
      ContentValues values = new ContentValues();
      values.put("deleted", 1);
      mContext.getContentResolver().update(BrowserContract.Bookmarks.CONTENT_URI, values, null, null);

    } else {
      mContext.getContentResolver().delete(BrowserContract.Bookmarks.CONTENT_URI, null, null);

    }

    return true;
  }

  /**
   * Maps null, "" and "null" in any letter case to "". For example, "title:null", written for a
   * null title, restores as an empty title.
   */
  public String getValidString(String str) {
    if (str == null || str.isEmpty() || str.equalsIgnoreCase("null")) {
      return "";
    }
    return str;
  }
}
