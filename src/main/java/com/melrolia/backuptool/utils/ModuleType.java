/*
 * Maps backup module types, each a distinct single-bit int, to display strings, and builds the
 * list of modules available on this device. initTypes starts from a mask with every module bit set
 * and clears the bit of each module whose backing app is absent. It then walks
 * Constants.AP_TYPES_UPDATE in order and keeps the entries whose bit survives.
 * getModuleStringFromType resolves one such type to its label through the context's resources.
 */
package com.melrolia.backuptool.utils;

import android.content.Context;

import com.melrolia.backuptool.R;

public class ModuleType {
    private final static String CLASS_TAG = "BackupRestore/ModuleType";
    /**
     * Each type has its own bit, so types can be combined into masks and tested against them.
     * TYPE_INVALID has no bit, and 0xFFFF covers every type from 0x0001 to 0x8000.
     */
    public static final int TYPE_INVALID      = 0x00000000;
    public static final int TYPE_CONTACT      = 0x00000001;
    public static final int TYPE_SMS          = 0x00000002;
    public static final int TYPE_MMS          = 0x00000004;
    public static final int TYPE_CALENDAR     = 0x00000008;
    public static final int TYPE_APP          = 0x00000010;
    public static final int TYPE_EMAIL        = 0x00000020;
    public static final int TYPE_MESSAGE      = 0x00000040;
    public static final int TYPE_MULTIMEDIA   = 0x00000080;
    public static final int TYPE_MEMO         = 0x00000100;
    public static final int TYPE_CALLLOG      = 0x00000200;
    public static final int TYPE_NOTE         = 0x00000400;
    public static final int TYPE_SETTING      = 0x00000800;
    public static final int TYPE_VOICERECORD  = 0x00001000;
    public static final int TYPE_FMRADIO      = 0x00002000;
    public static final int TYPE_HOMESCREEN   = 0x00004000;
    public static final int TYPE_BOOKMARKS    = 0x00008000;

    /**
     * The private constructor leaves only the static members for use.
     */
    private ModuleType() {

    }

    /**
     * Takes a single type value, not a combined mask: a mask such as TYPE_SMS | TYPE_MMS (0x6)
     * matches no case. An unlisted type, including TYPE_INVALID, leaves idRes at 0, and that id is
     * still passed to getString.
     */
    public static String getModuleStringFromType(Context context ,int type) {
        int idRes = 0;
        switch (type) {
            case ModuleType.TYPE_CONTACT:
                idRes = R.string.contact_module;
                break;

            case ModuleType.TYPE_SMS:
                idRes = R.string.sms_module;
                break;

            case ModuleType.TYPE_CALLLOG:
                idRes = R.string.calllog_module;
                break;

            case ModuleType.TYPE_MMS:
                idRes = R.string.mms_module;
                break;

            case ModuleType.TYPE_CALENDAR:
                idRes = R.string.calendar_module;
                break;

            case ModuleType.TYPE_APP:
                idRes = R.string.app_module;
                break;

            case ModuleType.TYPE_EMAIL:
                idRes = R.string.email_module;
                break;

            case ModuleType.TYPE_MESSAGE:
                idRes = R.string.message_module;
                break;

            case ModuleType.TYPE_MULTIMEDIA:
                idRes = R.string.media_module;
                break;

            case ModuleType.TYPE_MEMO:
                idRes = R.string.memo_module;
                break;

            case ModuleType.TYPE_NOTE:
                idRes = R.string.note_module;
                break;

            case ModuleType.TYPE_SETTING:
                idRes = R.string.setting_module;
                break;

            case ModuleType.TYPE_VOICERECORD:
                idRes = R.string.voicerecoder_module;
                break;

            case ModuleType.TYPE_FMRADIO:
                idRes = R.string.fmradio_module;
                break;

            case ModuleType.TYPE_HOMESCREEN:
                idRes = R.string.homescreen_module;
                break;
            case ModuleType.TYPE_BOOKMARKS:
                idRes = R.string.bookmarks_module;
                break;
            default:
                break;
        }
        MyLogger.logD(CLASS_TAG, "getModuleStringFromType: resId = " + idRes);
        return context.getResources().getString(idRes);
    }

    /**
     * Returns the module types supported on this device, dropping those whose
     * app is not installed.
     */
    public static int[] initTypes(Context context) {
        // all module bits set
        int typesflag = 0xFFFF;
        // count starts at the full length of AP_TYPES_UPDATE and drops by one for each removed
        // module. It must equal the number of entries still flagged when the fill loop runs, so
        // each removed type is expected to appear exactly once in that array.
        int count = Constants.AP_TYPES_UPDATE.length;
        if (!Utils.isApkInstalled(context, "com.android.soundrecorder")) {
            // XOR clears the bit here only because the bit starts set and each branch runs at most
            // once per call.
            typesflag ^= TYPE_VOICERECORD;
            count--;
        }
        if (!Utils.isApkInstalled(context, "com.melrolia.notepad")) {
            typesflag ^= TYPE_MEMO;
            count--;
        }
        // The note module needs its app both installed and at a version code of at least 4200001;
        // failing either test drops it.
        if(!Utils.isApkInstalled(context, "com.melrolia.note")
                || (Utils.getApkVersion(context, "com.melrolia.note") < 4200001)) {
            typesflag ^= TYPE_NOTE;
            count--;
        }
        // FM radio is kept if either of the two packages is installed; it is dropped only when
        // both are missing.
        if (!Utils.isApkInstalled(context, "com.melrolia.fmradio") &&
            !Utils.isApkInstalled(context, "com.melrolia.mtk.fmradio")) {
            typesflag ^= TYPE_FMRADIO;
            count--;
        }
        if (!Utils.isApkInstalled(context, "com.melrolia.foxlauncher")) {
            typesflag ^= TYPE_HOMESCREEN;
            count--;
        }

        int[] types = new int[count];
        int index = 0;
        // Example: with ten entries and the recorder and launcher missing, count is 8 and bits
        // 0x1000 and 0x4000 are clear. Those two entries are skipped, and the other eight fill
        // types in their original order.
        for (int i = 0; i < Constants.AP_TYPES_UPDATE.length; i++) {
            if ((typesflag & Constants.AP_TYPES_UPDATE[i]) != 0) {
                types[index] = Constants.AP_TYPES_UPDATE[i];
                index++;
            }
        }
        return types;
    }

}
