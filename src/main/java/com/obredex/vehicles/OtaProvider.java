/*
 * Exposes one read-only file, the cached ota/update.apk, to other apps through a content URI. Any
 * other name fails, and the table operations do nothing.
 */
package com.obredex.vehicles;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the APK that OtaUpdater publishes as cache/ota/update.apk to the installer, which reads it
 * through the grant that install() gives.
 */
public final class OtaProvider extends ContentProvider {
    public boolean onCreate() {
        return true;
    }

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last path segment is checked, so any URI ending in update.apk opens the same
        // file. Every other name throws before a file is touched.
        if (!"update.apk".equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
        // The descriptor is read-only. If the APK has not been published yet, open throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "ota/update.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    public String getType(Uri uri) {
        // Always the APK MIME type, whatever the URI.
        return "application/vnd.android.package-archive";
    }

    /**
     * There is no tabular data: query returns null, and insert, delete and update change nothing.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
