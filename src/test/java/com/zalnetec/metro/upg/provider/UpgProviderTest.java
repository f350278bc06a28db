/*
 * Exercises UpgProviderHelper's three record kinds (server info, ignore entries and download info)
 * through insert, update, query and delete against the provider inside a Robolectric app. Each
 * addOrUpdate call is made twice for the same package to show the second call updates the one row
 * instead of adding another. The download part checks lookups by package name and by download id,
 * and what those lookups return once the row is gone.
 */
package com.zalnetec.metro.upg.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.zalnetec.metro.upg.entity.UpgEntityApp;
import com.zalnetec.metro.upg.entity.UpgEntityDownload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The upgrade records provider, through the helper the upgrade code uses. */
@RunWith(RobolectricTestRunner.class)
public class UpgProviderTest {

    private static final String PKG = "com.zalnetec.metro";

    @Test
    public void serverInfoInsertQueryUpdateDelete() {
        ContentValues values = new ContentValues();
        values.put("pkg_name", PKG);
        values.put("ver_code", 2);
        values.put("ver_name", "1.1");
        // Second call for the same package overwrites ver_code in place; the count of 1 below
        // proves no second row was added.
        UpgProviderHelper.UpgradeAppSrvInfo.addOrUpdateAppSrvInfo(PKG, values);
        values.put("ver_code", 3);
        UpgProviderHelper.UpgradeAppSrvInfo.addOrUpdateAppSrvInfo(PKG, values);

        assertEquals(1, UpgProviderHelper.UpgradeAppSrvInfo.getAllUpgAppMap().size());
        UpgEntityApp app = UpgProviderHelper.UpgradeAppSrvInfo.getUpgAppInfoByPkg(PKG);
        assertEquals(3, app.verCode);
        // ver_name still holds its first value, since the second call passed it unchanged.
        assertEquals("1.1", app.verName);

        // Deleting by the row's _id reports one row removed and leaves the map empty.
        assertEquals(1, UpgProviderHelper.UpgradeAppSrvInfo.delAppSrvInfoById(app._id));
        assertTrue(UpgProviderHelper.UpgradeAppSrvInfo.getAllUpgAppMap().isEmpty());
    }

    @Test
    public void ignoreInsertQueryUpdateDelete() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("pkg_name", PKG);
        values.put("igonre_end_time", 1000L);
        UpgProviderHelper.UpgradeAppIgnore.addOrUpdateAppIgnore(PKG, values);
        values.put("igonre_end_time", 2000L);
        UpgProviderHelper.UpgradeAppIgnore.addOrUpdateAppIgnore(PKG, values);

        // Queried straight through the resolver to see the raw row the helper wrote.
        try (Cursor c = resolver.query(UpgProviderHelper.UpgradeAppIgnore.CONTENT_URI, null,
                "pkg_name=?", new String[] {PKG}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The second write's end time replaced the first: 2000, not 1000.
            assertEquals(2000L, c.getLong(c.getColumnIndex("igonre_end_time")));
        }
        assertEquals(1, resolver.delete(UpgProviderHelper.UpgradeAppIgnore.CONTENT_URI, "pkg_name=?",
                new String[] {PKG}));
    }

    @Test
    public void downloadInfoInsertQueryUpdateDelete() {
        ContentValues values = new ContentValues();
        values.put("pkg_name", PKG);
        values.put("app_type", 2);
        values.put("ver_code", 2);
        values.put("download_id", 42L);
        // Stored as 1 and read back as isOnlyinwifi true.
        values.put("download_wifi_only", 1);
        UpgProviderHelper.UpgradeAppDownloadInfo.addOrUpdateAppDownloadInfo(PKG, values);

        UpgEntityDownload record = UpgProviderHelper.UpgradeAppDownloadInfo.getAppDownloadInfoByPkgName(PKG);
        assertEquals(42L, record.downloadId);
        assertTrue(record.isOnlyinwifi);
        assertTrue(UpgProviderHelper.UpgradeAppDownloadInfo.isPkgInUpgrading(PKG));
        // The download id is also returned by the set of all ids in progress.
        assertTrue(UpgProviderHelper.UpgradeAppDownloadInfo.getAllUpgDownloadIdSet().contains(42L));

        UpgProviderHelper.UpgradeAppDownloadInfo.updateAppDownloadFilePath("/sdcard/a.apk", record._id, 2);
        ContentValues state = new ContentValues();
        state.put("state", 103);
        UpgProviderHelper.UpgradeAppDownloadInfo.updateAppDownloadInfo(record._id, state);
        UpgEntityDownload updated = UpgProviderHelper.UpgradeAppDownloadInfo.getDownloadInfoByDownloadId(42L);
        assertEquals("/sdcard/a.apk", updated.getDownloadFilePath());
        // canInstallState accepts the state written just above.
        assertTrue(updated.canInstallState());

        assertEquals(1, UpgProviderHelper.UpgradeAppDownloadInfo.delAppDownloadInfoById(record._id));
        assertFalse(UpgProviderHelper.UpgradeAppDownloadInfo.isPkgInUpgrading(PKG));
        // After deletion the lookups return records holding defaults rather than null: download id
        // 0 here and an empty package name below.
        assertEquals(0, UpgProviderHelper.UpgradeAppDownloadInfo.getDownloadInfoByDownloadId(42L).downloadId);
        assertEquals("", UpgProviderHelper.UpgradeAppDownloadInfo.getAppDownloadInfoByPkgName(PKG).pkgName);
    }
}
