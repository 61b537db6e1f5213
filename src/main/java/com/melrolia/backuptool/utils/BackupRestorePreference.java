/*
 * Reads and writes backup and restore state in two private SharedPreferences files.
 * "backup_restore_pref" holds long timestamps, read back under "Backup Time" and "Restore Time".
 * "backup_items_pref" holds the on/off switch and one "enable" or "disable" string per module.
 * Every writer uses commit, which writes synchronously before returning.
 */
package com.melrolia.backuptool.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class BackupRestorePreference {

    public static long getBackupPreference(Context context) {

        long timeLong = 0;
        SharedPreferences preferences = null;
        // Reads the same file and key that setPreferenceContent writes when called with "Backup
        // Time"; 0 means nothing has been stored.
        preferences = context.getSharedPreferences("backup_restore_pref", Context.MODE_PRIVATE);
        timeLong = preferences.getLong("Backup Time", 0);

        return timeLong;
    }

    public static void setPreferenceContent(Context context, String where, long time) {
        SharedPreferences Preferences = null;
        SharedPreferences.Editor editor = null;

        Preferences = context.getSharedPreferences("backup_restore_pref", Context.MODE_PRIVATE);
        editor = Preferences.edit();

        // The key is chosen by the caller, so it must match "Backup Time" or "Restore Time" for
        // the getters to see the value.
        editor.putLong(where, time);
        editor.commit();
    }

    public static long getRestorePreference(Context context) {

        SharedPreferences preferences = null;

        preferences = context.getSharedPreferences("backup_restore_pref", Context.MODE_PRIVATE);
        preferences.edit();
        // Returns 0 when no restore time has been stored under "Restore Time".
        return preferences.getLong("Restore Time", 0);
    }

    public static boolean isBackupOn(Context context) {

        SharedPreferences preferences = null;

        preferences = context.getSharedPreferences("backup_items_pref", Context.MODE_PRIVATE);
        // Defaults to off when the switch has never been saved.
        return preferences.getBoolean("backup_setting", false);
    }

    public static int getBackupModules(Context context) {
        SharedPreferences Preferences = context.getSharedPreferences("backup_items_pref", Context.MODE_PRIVATE);
        int iModulse = 0;

        // AP_TYPE_NAME and AP_TYPES_UPDATE are read in parallel by index. Each name stored as
        // "enable" XORs its matching flag into the result, and keys that are missing default to
        // "disable".
        for(int i = 0; i < Constants.AP_TYPE_NAME.length; i++) {
            if (Preferences.getString(Constants.AP_TYPE_NAME[i], "disable").equals("enable")) {
                iModulse ^= Constants.AP_TYPES_UPDATE[i];
            }
        }
        return iModulse;
    }

    public static void setBackupOn(Context context, boolean onoff) {

        SharedPreferences preferences = null;
        SharedPreferences.Editor editor = null;

        preferences = context.getSharedPreferences("backup_items_pref", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putBoolean("backup_setting", onoff);
        editor.commit();
    }

    public static void setBackupModules(Context context, String where, String enable) {

        SharedPreferences Preferences = null;
        SharedPreferences.Editor editor = null;

        Preferences = context.getSharedPreferences("backup_items_pref", Context.MODE_PRIVATE);
        editor = Preferences.edit();
        // Stores the caller's string as given; getBackupModules counts only the exact value
        // "enable".
        editor.putString(where , enable);
        editor.commit();
    }
}
