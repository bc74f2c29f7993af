package com.qualetix.callthemecallreminder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It answers PhoneLookup.CONTENT_FILTER_URI queries by the number at the end of
 * the URI, from the contacts that its caller adds, with the columns asked for (DISPLAY_NAME,
 * PHOTO_URI; both when none are named). Register it with
 * Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY).
 */
public class ContactsProviderStub extends ContentProvider {
    private final List<String[]> contacts = new ArrayList<>();

    /** Adds a contact; photoUri may be null for a contact without a photo. */
    public void add(String number, String displayName, String photoUri) {
        contacts.add(new String[]{number, displayName, photoUri});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_URI};
        MatrixCursor cursor = new MatrixCursor(columns);
        String number = uri.getLastPathSegment();
        for (String[] contact : contacts) {
            if (!PhoneNumberUtils.compare(number, contact[0])) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (PhoneLookup.DISPLAY_NAME.equals(columns[i])) {
                    row[i] = contact[1];
                } else if (PhoneLookup.PHOTO_URI.equals(columns[i])) {
                    row[i] = contact[2];
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
