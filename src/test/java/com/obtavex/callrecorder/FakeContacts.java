/*
 * Registered with Robolectric under the contacts authority, so the PhoneLookup queries in Utils
 * reach it. A test fills names with number-to-name pairs before the code under test queries. Each
 * query returns at most one row for the number at the end of the URI, and every other operation
 * does nothing.
 */
package com.obtavex.callrecorder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/**
 * A contacts provider for tests: answers PhoneLookup for the numbers put in names.
 */
public class FakeContacts extends ContentProvider {

    public final Map<String, String> names = new HashMap<>();

    public static FakeContacts install() {
        // setupContentProvider creates the provider, calls onCreate and registers it under the
        // authority. It must run before the code under test looks up contacts.
        return Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // getLastPathSegment returns the decoded number, so a test keys names by the plain number.
        String name = names.get(uri.getLastPathSegment());
        if (name != null) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Every column other than the display name gets "1", which an _ID lookup parses
                // into contact id 1.
                row[i] = PhoneLookup.DISPLAY_NAME.equals(projection[i]) ? name : "1";
            }
            cursor.addRow(row);
        }
        // An unknown number gives an empty cursor, not null, so lookupContact returns null through
        // moveToFirst.
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // true reports that the provider loaded.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
