/*
 * Static helpers with no state of their own. They cover preference reads and writes on the default
 * shared preferences, a contacts lookup used for names and photos, time formatting, and the rename
 * step used before a recording is sent. Preferences default to "" and false, and callers read
 * those defaults as "not set".
 */
package com.obtavex.callrecorder.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import com.obtavex.callrecorder.AppConfig;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

/**
 * Preferences, contacts, connectivity and recording-file helpers shared by the screens, the
 * receiver and the service.
 */
public class Utils {

    public static String getPrefString(Context context, String key) {
        // Returns "" for a key never written, which callers such as ForgotActivity treat as unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static void setPrefString(Context context, String key, String value) {
        // apply writes to disk asynchronously, but reads through the default preferences see the
        // new value at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getPrefBoolean(Context context, String key) {
        // An unset key reads as false, so an absent SERVICE_OFF means recording is on.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static void setPrefBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null, which is reported as not connected.
        return info != null && info.isConnected();
    }

    /**
     * One column of the contact that owns the number, or null when there is none or no contacts
     * provider answers.
     */
    private static String lookupContact(Context context, String number, String column) {
        // Encoding keeps characters such as + and # from breaking the path. The number becomes the
        // URI's last path segment, which is where FakeContacts reads it.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
        // A null cursor means no contacts provider answered.
        if (c == null) return null;
        try {
            // Takes the first match when several contacts share the number, and null when none
            // does.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public static String getContactName(Context context, String number) {
        return lookupContact(context, number, PhoneLookup.DISPLAY_NAME);
    }

    public static Bitmap getContactPhoto(Context context, String number) {
        String id = lookupContact(context, number, PhoneLookup._ID);
        // A number with no contact yields no photo.
        if (id == null) return null;
        // The _ID column arrives as a string and is parsed into the contact id.
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contact);
        // A contact without a photo gives a null stream and therefore a null bitmap.
        return in == null ? null : BitmapFactory.decodeStream(in);
    }

    /**
     * A call length in seconds as minutes and seconds, e.g. 65 gives 01:05.
     */
    public static String convertTime(int seconds) {
        // Locale.US keeps ASCII digits whatever the device locale. Minutes are not capped at 59,
        // so 3725 gives 62:05.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Now in seconds, the unit the database stores and recordings are named by.
     */
    public static long getCurrentTimestamp() {
        // Integer division truncates, so 1999 ms counts as 1 second.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Renames the recording named name to name.mp3, the file the send action shares.
     */
    public static void reNameAndMakeMp3File(String name) {
        File file = new File(Environment.getExternalStorageDirectory(), AppConfig.DEFAULT_FOLDER_NAME + "/" + name);
        // The result of renameTo is ignored, so an absent file leaves everything unchanged.
        file.renameTo(new File(file.getPath() + ".mp3"));
    }
}
