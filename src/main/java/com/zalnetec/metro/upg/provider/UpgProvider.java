/*
 * Serves the upgrade tables through a ContentProvider. Each URI maps to a code: code / 2 picks the
 * table and an odd code means one row. For single-row URIs, where and whereArgs add an _id test to
 * the caller's selection and the row id to its arguments, so query, update and delete share that
 * logic. Writes that change rows notify observers, and each query cursor watches the URI it was
 * asked for.
 */
package com.zalnetec.metro.upg.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The upgrade records behind content://com.zalnetec.metro.upg.apps: one path per table of
 * UpgDbHelper, with a row addressed by appending its _id. Changes are announced on the URI that
 * was written, so observers of a table hear of changes to its rows.
 */
public class UpgProvider extends ContentProvider {

    /**
     * Taken from the helper's CONTENT_URI so the matcher entries and client URIs share one
     * authority.
     */
    private static final String AUTHORITY = UpgProviderHelper.CONTENT_URI.getAuthority();
    /**
     * TABLES, TYPES and ITEM_TYPES are indexed by code / 2, so their order must follow the paths
     * in the static block below.
     */
    private static final String[] TABLES = { UpgDbHelper.TABLE_APP_SRV_INFO,
            UpgDbHelper.TABLE_APP_IGNORE, UpgDbHelper.TABLE_APP_DOWNLOAD_INFO };
    private static final String[] TYPES = { UpgProviderHelper.UpgradeAppSrvInfo.CONTENT_TYPE,
            UpgProviderHelper.UpgradeAppIgnore.CONTENT_TYPE,
            UpgProviderHelper.UpgradeAppDownloadInfo.CONTENT_TYPE };
    private static final String[] ITEM_TYPES = { UpgProviderHelper.UpgradeAppSrvInfo.CONTENT_ITEM_TYPE,
            UpgProviderHelper.UpgradeAppIgnore.CONTENT_ITEM_TYPE,
            UpgProviderHelper.UpgradeAppDownloadInfo.CONTENT_ITEM_TYPE };
    /** Matches are table index * 2, plus 1 for a single row. */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Example: appIgnore is index 1, so a URI ending in appIgnore matches 2 and one ending in
        // appIgnore/5 matches 3.
        String[] paths = { "appSrvInfo", "appIgnore", "appDownloadInfo" };
        for (int i = 0; i < paths.length; i++) {
            sMatcher.addURI(AUTHORITY, paths[i], i * 2);
            sMatcher.addURI(AUTHORITY, paths[i] + "/#", i * 2 + 1);
        }
    }

    private UpgDbHelper mDbHelper;

    @Override
    public boolean onCreate() {
        // Only the helper is made here; the database opens on the first get*Database call.
        mDbHelper = new UpgDbHelper(getContext());
        return true;
    }

    private static int match(Uri uri) {
        int code = sMatcher.match(uri);
        // NO_MATCH is -1, so an unknown URI fails here before any table is touched.
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /** Narrows the selection to the row of a single-row URI. */
    private static String where(int code, Uri uri, String selection) {
        // Example: for a URI ending in appDownloadInfo/7 with selection "state=?", the where
        // clause becomes "(state=?) AND (_id=?)" and the args gain "7" at the end.
        if (code % 2 == 1) {
            return DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + "=?");
        }
        return selection;
    }

    private static String[] whereArgs(int code, Uri uri, String[] selectionArgs) {
        if (code % 2 == 1) {
            return DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { String.valueOf(ContentUris.parseId(uri)) });
        }
        return selectionArgs;
    }

    @Override
    public String getType(Uri uri) {
        int code = match(uri);
        // An odd code gives the item type and an even one gives the directory type, each at index
        // code / 2.
        return code % 2 == 1 ? ITEM_TYPES[code / 2] : TYPES[code / 2];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int code = match(uri);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLES[code / 2], projection, where(code, uri, selection),
                whereArgs(code, uri, selectionArgs), null, null, sortOrder);
        // The cursor hears later notifyChange calls on this URI and on URIs beneath it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        // SQLite insert returns -1 on failure, which is reported to the caller as null.
        long id = mDbHelper.getWritableDatabase().insert(TABLES[code / 2], null, values);
        if (id < 0) {
            return null;
        }
        // The row's URI is the given URI plus the new id; for example, a table URI ending in
        // appSrvInfo with id 12 gives appSrvInfo/12.
        Uri rowUri = ContentUris.withAppendedId(uri, id);
        // Announced on the row URI, which observers of the table URI also hear.
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = mDbHelper.getWritableDatabase().update(TABLES[code / 2], values,
                where(code, uri, selection), whereArgs(code, uri, selectionArgs));
        // Nothing is announced when no row matched.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = mDbHelper.getWritableDatabase().delete(TABLES[code / 2],
                where(code, uri, selection), whereArgs(code, uri, selectionArgs));
        if (count > 0) {
            // As in update, there is no notification when no row was deleted.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
