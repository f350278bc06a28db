package com.zalnetec.metro.upg;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Robolectric's download cursor gives the byte counts only through getLong and 0 through getInt;
 * a device's cursor gives every number column through both, which the app reads with getInt.
 */
@Implements(DownloadManager.class)
public class DeviceDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public int getInt(int column) {
                long value = getLong(column);
                return value != 0 ? (int) value : super.getInt(column);
            }
        };
    }
}
