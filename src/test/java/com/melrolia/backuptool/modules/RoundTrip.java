package com.melrolia.backuptool.modules;

import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.melrolia.backuptool.utils.BackupZip;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Drives composers as the backup and restore engines do, and reads provider rows back. */
final class RoundTrip {

    private RoundTrip() {
    }

    /** init, onStart, composeOneEntity until isAfterLast, onEnd. */
    static void run(Composer composer) {
        composer.init();
        composer.onStart();
        for (int i = 0; !composer.isAfterLast(); i++) {
            assertTrue("composer does not reach its end", i < 1000);
            composer.composeOneEntity();
        }
        composer.onEnd();
    }

    static void backupToFolder(Composer composer, String folder) {
        composer.setParentFolderPath(folder);
        run(composer);
    }

    static void backupToZip(Composer composer, String zipPath) throws IOException {
        BackupZip zip = new BackupZip(zipPath);
        composer.setZipHandler(zip);
        run(composer);
        zip.finish();
    }

    static void restoreFromFolder(Composer composer, String folder, int command) {
        composer.setParentFolderPath(folder);
        composer.setCommand(command);
        run(composer);
    }

    static void restoreFromZip(Composer composer, String zipPath, int command) {
        composer.setZipFileName(zipPath);
        composer.setCommand(command);
        run(composer);
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** The rows as "a|b|c" (null as ""), sorted, so two snapshots compare whatever the ids. */
    static List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<String>();
        Cursor cursor = resolver().query(uri, columns, null, null, null);
        try {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    if (i > 0) {
                        row.append('|');
                    }
                    if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                        row.append(Arrays.toString(cursor.getBlob(i)));
                    } else if (!cursor.isNull(i)) {
                        row.append(cursor.getString(i));
                    }
                }
                rows.add(row.toString());
            }
        } finally {
            cursor.close();
        }
        Collections.sort(rows);
        return rows;
    }
}
