/*
 * Backs up every row of the browser bookmarks provider, writing each row as its own numbered text
 * entry in the backup zip. init opens one cursor, moves it to the first row and records the row
 * count. Each implementComposeOneEntity call then writes the current row and advances, and
 * isAfterLast reports when the cursor has passed the end. onEnd closes the cursor, so init must
 * run before any compose call.
 */
package com.melrolia.backuptool.modules.cloud;

import android.content.Context;
import android.database.Cursor;
import android.provider.BrowserContract;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.ModuleType;

import java.io.IOException;

public class BookmarksBackupComposerCloud extends Composer {

  private static final String BookMarksLOGTAG = "BackupRestore/BookMarksBackupComposer";

  /**
   * Shared by init, isAfterLast, the compose step and onEnd; it is null before init, when the
   * query returns no cursor, and after onEnd.
   */
  private Cursor mBackupCursor;
  /**
   * Count of entries written so far; it is pre-incremented, so the first entry is bookmarks1.txt.
   */
  private int mIdx;
  /**
   * Row count taken in init; it stays 0 when the query returns no cursor.
   */
  private int mCount;

  public BookmarksBackupComposerCloud(Context context) {

    super(context);

  }

  @Override
  public int getModuleType() {

    return ModuleType.TYPE_BOOKMARKS;
  }

  @Override
  public int getCount() {

    return mCount;
  }

  @Override
  public boolean init() {
    mIdx = 0;

    mBackupCursor = mContext.getContentResolver().query(BrowserContract.Bookmarks.CONTENT_URI, null, null, null, null);

    boolean ret = false;

    if (null != mBackupCursor) {
      // On an empty result moveToFirst fails and the cursor is already after last, so no entry is
      // composed.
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

      // Values are read as strings; a null column becomes the text "null" when appended below,
      // which the restore side's getValidString turns back into "".
      String _id = mBackupCursor.getString(mBackupCursor.getColumnIndex("_id"));
      String title = mBackupCursor.getString(mBackupCursor.getColumnIndex("title"));
      String url = mBackupCursor.getString(mBackupCursor.getColumnIndex("url"));
      String folder = mBackupCursor.getString(mBackupCursor.getColumnIndex("folder"));
      String parent = mBackupCursor.getString(mBackupCursor.getColumnIndex("parent"));
      String position = mBackupCursor.getString(mBackupCursor.getColumnIndex("position"));
      String deleted = mBackupCursor.getString(mBackupCursor.getColumnIndex("deleted"));
      String created = mBackupCursor.getString(mBackupCursor.getColumnIndex("created"));
      String version = mBackupCursor.getString(mBackupCursor.getColumnIndex("version"));
      String dirty = mBackupCursor.getString(mBackupCursor.getColumnIndex("dirty"));

      try {
        StringBuilder builder = new StringBuilder();
        // The lines are written as key:value, and the restore parser matches each key by its key:
        // prefix. The deleted: line is written but is not read back by that parser.
        builder.append("BEGIN:BOOKMARK\n");
        builder.append("id:" + _id + "\n");
        builder.append("title:" + title + "\n");
        builder.append("url:" + url + "\n");
        builder.append("folder:" + folder + "\n");
        builder.append("parent:" + parent + "\n");
        builder.append("position:" + position + "\n");
        builder.append("deleted:" + deleted + "\n");
        builder.append("created:" + created + "\n");
        builder.append("version:" + version + "\n");
        builder.append("dirty:" + dirty + "\n");
        builder.append("END:BOOKMARK\n");

        // With mIdx at 0 this yields "bookmarks/bookmarks1.txt", which matches the restore pattern
        // bookmarks[0-9]+\.txt.
        String tmp = "bookmarks/bookmarks" + Integer.toString(++mIdx) + ".txt";

        mZipHandler.addFile(tmp, builder.toString().getBytes());
        ret = true;

        // The cursor advances only after addFile succeeds; after an IOException it stays on the
        // same row and false is returned.
        mBackupCursor.moveToNext();

      } catch (IOException e) {
        if (null != mReporter)
          mReporter.onErr(e);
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
