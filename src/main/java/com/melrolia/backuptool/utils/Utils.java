package com.melrolia.backuptool.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.format.DateFormat;

import com.google.android.mms.pdu.PduParser;
import com.melrolia.backuptool.StorageItemData;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utils {
    private static final String CLASS_TAG = "BackupRestore/Utils";
    private static final String DATE_FORMAT = "yyyy/MM/dd kk:mm:ss";
    private static final String CALENDAR_DATE_FORMAT = "yyyyMMdd'T'HHmmss'Z'";
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private Utils() {

    }

    public static boolean isCloudType(int storageType) {
        return storageType == SDCardUtils.TYPE_DROPBOX || storageType == SDCardUtils.TYPE_BAIDU
                || storageType == SDCardUtils.TYPE_SUGAR;
    }

    public static boolean isMG2(Context context) {
        return false;
    }

    public static boolean isMTK() {
        try {
            PduParser.class.getDeclaredMethod("parse", boolean.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public static Object invokeMethod(Object target, String methodName, Class[] paramTypes,
            Object[] args) {
        try {
            Method method;
            try {
                method = target.getClass().getMethod(methodName, paramTypes);
            } catch (NoSuchMethodException e) {
                method = target.getClass().getDeclaredMethod(methodName, paramTypes);
                method.setAccessible(true);
            }
            return method.invoke(target, args);
        } catch (Exception e) {
            MyLogger.logE(CLASS_TAG, "invokeMethod " + methodName + " failed: " + e);
            return null;
        }
    }

    public static boolean isApkInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean checkApkExist(Context context, String packageName) {
        return isApkInstalled(context, packageName);
    }

    public static int getApkVersion(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String convertDate(Context context, long millis) {
        return DateFormat.getDateFormat(context).format(new Date(millis));
    }

    public static String converTime(Context context, long millis) {
        return DateFormat.getTimeFormat(context).format(new Date(millis));
    }

    // "yyyy/MM/dd kk:mm:ss" in the default time zone, read back by recoverDate
    public static String formatDate(long millis) {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date(millis));
    }

    public static long recoverDate(String date) {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(date.trim()).getTime();
        } catch (ParseException e) {
            MyLogger.logE(CLASS_TAG, "recoverDate: " + e.getMessage());
            return 0;
        }
    }

    // UTC, with no ':' so that the vCalendar line can be split at its first ':'
    public static String calendarFormateDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(CALENDAR_DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    public static long calendarRecoverDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat(CALENDAR_DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date.trim()).getTime();
        } catch (ParseException e) {
            MyLogger.logE(CLASS_TAG, "calendarRecoverDate: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Quoted-printable over UTF-8 on a single line: CR, LF, '=', ':' and every non-ASCII byte are
     * written as =XX, and so is a trailing space.
     */
    public static String encodeQuotedPrintable(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            boolean plain = (b > 32 && b < 127 && b != '=' && b != ':')
                    || (b == ' ' && i < bytes.length - 1);
            if (plain) {
                builder.append((char) b);
            } else {
                builder.append('=').append(HEX_DIGITS[b >> 4]).append(HEX_DIGITS[b & 0x0F]);
            }
        }
        return builder.toString();
    }

    /**
     * Decodes quoted-printable text as UTF-8. Soft line breaks ("=" at a line end) are dropped;
     * with strictLineBreaking only "=\r\n" counts as one, otherwise "=\n" and "=\r" do too.
     */
    public static String parseQuotedPrintable(String text, boolean strictLineBreaking) {
        if (text == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = text.length();
        int i = 0;
        while (i < length) {
            char c = text.charAt(i);
            if (c == '=') {
                if (text.startsWith("\r\n", i + 1)) {
                    i += 3;
                    continue;
                }
                if (!strictLineBreaking && i + 1 < length
                        && (text.charAt(i + 1) == '\n' || text.charAt(i + 1) == '\r')) {
                    i += 2;
                    continue;
                }
                if (i + 2 < length) {
                    int high = Character.digit(text.charAt(i + 1), 16);
                    int low = Character.digit(text.charAt(i + 2), 16);
                    if (high >= 0 && low >= 0) {
                        out.write((high << 4) | low);
                        i += 3;
                        continue;
                    }
                }
                out.write(c);
                i++;
            } else {
                int codePoint = text.codePointAt(i);
                byte[] bytes = new String(Character.toChars(codePoint))
                        .getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
                i += Character.charCount(codePoint);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String getStorageDefaultPath(Context context) {
        StorageItemData data = SDCardUtils.getStorageFromType(context, SDCardUtils.TYPE_INTERNAL);
        if (data != null && data.getPath() != null) {
            return data.getPath();
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    // Splits at the first separator only, so the value may contain it; always two elements.
    public static String[] splitStringWithFirstNumber(String line, String separator) {
        int index = line.indexOf(separator);
        if (index < 0) {
            return new String[] { line, "" };
        }
        return new String[] { line.substring(0, index), line.substring(index + separator.length()) };
    }
}
