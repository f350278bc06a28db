/*
 * Wraps one content provider, reached through a shared base URI, in three nested table helpers:
 * available-version info per package, per-version ignore records, and download records. Each
 * helper appends its own path to the base URI, talks to the provider through the ContentResolver
 * from MetroApplication, and turns rows into UpgEntityApp or UpgEntityDownload with a private
 * parser that looks columns up by name. Writes first query by package name, then update every
 * matching row or insert when none exists. Most reads catch any exception, print it, close the
 * cursor in finally, and return an empty or default result.
 */
package com.zalnetec.metro.upg.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.upg.UpgUtils;
import com.zalnetec.metro.upg.entity.UpgEntityApp;
import com.zalnetec.metro.upg.entity.UpgEntityDownload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class UpgProviderHelper {

    /**
     * Base URI for all three tables; each nested class builds its own CONTENT_URI by appending a
     * path to it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.zalnetec.metro.upg.apps");

    /**
     * Table of upgrade details per package: the offered version, its full APK download, and an
     * optional diff file with the checksum the old APK must match.
     */
    public static class UpgradeAppSrvInfo implements BaseColumns{

        public static final Uri CONTENT_URI = Uri.withAppendedPath(UpgProviderHelper.CONTENT_URI, "/appSrvInfo");

        /**
         * Directory MIME type for multi-row results; CONTENT_ITEM_TYPE below is the single-row
         * form.
         */
        public static final String CONTENT_TYPE = "vnd.metro.cursor.dir/upg.appSrvInfo";
        public static final String CONTENT_ITEM_TYPE = "vnd.metro.cursor.item/upg.appSrvInfo";


        ///------------------------------main colums------------------------------------------------
        public static final String CLM_APP_TITLE = "app_title";
        public static final String CLM_APP_NAME = "app_name";
        public static final String CLM_APP_TYPE = "app_type";
        public static final String CLM_APP_TEST_TYPE = "app_test_type";
        public static final String CLM_APk_MODE = "apk_mode";
        public static final String CLM_APK_BRAND = "apk_brand";
        public static final String CLM_PKG_NAME = "pkg_name";
        public static final String CLM_VER_NAME = "ver_name";
        public static final String CLM_VER_CODE = "ver_code";
        public static final String CLM_VER_CODE_MIN = "ver_code_min";
        public static final String CLM_VER_NAME_CUR = "ver_name_cur";
        public static final String CLM_VER_CODE_CUR = "ver_code_cur";
        public static final String CLM_VER_PIC = "ver_pic";
        public static final String CLM_VER_LARGE_PICS = "ver_large_pics";
        public static final String CLM_VER_RLS_TIME = "ver_rls_time";
        public static final String CLM_VER_DESP = "ver_desp";

        ///------------------------------apk------------------------------------------------
        public static final String CLM_FULL_APK_URL = "full_apk_url";
        public static final String CLM_FULL_APK_SIZE = "full_apk_size";
        public static final String CLM_FULL_APK_MD5 = "full_apk_md5";
        public static final String CLM_MIN_SDK = "min_sdk";
        public static final String CLM_SIGNATURE = "signature";
        //diff updating data block
        public static final String CLM_DIFF_FILE_URL = "diff_file_url";
        public static final String CLM_DIFF_FILE_SIZE = "diff_file_size";
        public static final String CLM_DIFF_FILE_MD5 = "diff_file_md5";
        public static final String CLM_OLD_MD5 = "old_md5";

        /**
         * Keys every row by pkgName, so if two rows share a package the later one in cursor order
         * replaces the earlier. A null cursor or a parse error is caught and yields an empty or
         * partly filled map.
         */
        public static HashMap<String, UpgEntityApp> getAllUpgAppMap() {
            HashMap<String, UpgEntityApp> appUpgMap = new HashMap<String, UpgEntityApp>();
            ContentResolver contentResolver = MetroApplication.getInstance().getContentResolver();
            UpgEntityApp retApp = null;
            Cursor cur = null;
            try {
                cur = contentResolver.query(CONTENT_URI, null,null, null, null);
                // On an empty cursor moveToFirst fails and isAfterLast is already true, so the
                // loop body never runs.
                cur.moveToFirst();
                while(!cur.isAfterLast()) {
                    // A new entity for each row keeps map values from sharing one object.
                    retApp = new UpgEntityApp();
                    parseAppUpgFromCursor(retApp, cur);
                    appUpgMap.put(retApp.pkgName, retApp);
                    cur.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(cur != null) {
                    cur.close();
                }
            }
            return(appUpgMap);

        }
        /**
         * Never returns null: when no row matches or the query throws, the result keeps whatever
         * UpgEntityApp's constructor sets. If several rows match, only the first is parsed.
         */
        public static UpgEntityApp getUpgAppInfoByPkg(String pkgName) {
            UpgEntityApp appUpg = new UpgEntityApp();
            ContentResolver contentResolver = MetroApplication.getInstance().getContentResolver();
            Cursor cur = null;
            try {
                String where = CLM_PKG_NAME + "=?";
                String[] params = { pkgName };
                cur = contentResolver.query(CONTENT_URI, null,where, params, null);

                if(cur.moveToFirst()) {
                    parseAppUpgFromCursor(appUpg, cur);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(cur != null)
                    cur.close();
            }

            return(appUpg);
        }



        /**
         * Fills the passed entity in place from the cursor's current row and returns that same
         * object. Every listed column must be in the projection, which is why callers query with a
         * null projection (all columns).
         */
        private static UpgEntityApp parseAppUpgFromCursor(UpgEntityApp retApp, Cursor cursor) {
            retApp._id = cursor.getLong(cursor.getColumnIndex(_ID));
            retApp.verTitle = cursor.getString(cursor.getColumnIndex(CLM_APP_TITLE));
            retApp.appName = cursor.getString(cursor.getColumnIndex(CLM_APP_NAME));
            retApp.appType = cursor.getInt(cursor.getColumnIndex(CLM_APP_TYPE));
            retApp.appIsTest = cursor.getInt(cursor.getColumnIndex(CLM_APP_TEST_TYPE));
            retApp.apkBrand = cursor.getString(cursor.getColumnIndex(CLM_APK_BRAND));
            retApp.apkMode = cursor.getString(cursor.getColumnIndex(CLM_APk_MODE));
            retApp.pkgName = cursor.getString(cursor.getColumnIndex(CLM_PKG_NAME));
            retApp.verName = cursor.getString(cursor.getColumnIndex(CLM_VER_NAME));
            retApp.verCode = cursor.getInt(cursor.getColumnIndex(CLM_VER_CODE));
            retApp.verMin = cursor.getInt(cursor.getColumnIndex(CLM_VER_CODE_MIN));
            retApp.verCodeCur = cursor.getInt(cursor.getColumnIndex(CLM_VER_CODE_CUR));
            retApp.verNameCur = cursor.getString(cursor.getColumnIndex(CLM_VER_NAME_CUR));
            retApp.verSmallPic = cursor.getString(cursor.getColumnIndex(CLM_VER_PIC));
            retApp.verLargePics = cursor.getString(cursor.getColumnIndex(CLM_VER_LARGE_PICS));
            retApp.verRlsTime = cursor.getString(cursor.getColumnIndex(CLM_VER_RLS_TIME));
            retApp.verDesp = cursor.getString(cursor.getColumnIndex(CLM_VER_DESP));
            retApp.fullApkUrl = cursor.getString(cursor.getColumnIndex(CLM_FULL_APK_URL));
            retApp.fullApkSize = cursor.getLong(cursor.getColumnIndex(CLM_FULL_APK_SIZE));
            retApp.fullApkMd5 = cursor.getString(cursor.getColumnIndex(CLM_FULL_APK_MD5));
            retApp.minSdk = cursor.getInt(cursor.getColumnIndex(CLM_MIN_SDK));
            retApp.signature = cursor.getString(cursor.getColumnIndex(CLM_SIGNATURE));
            //diff updating data block
            retApp.diffFileUrl = cursor.getString(cursor.getColumnIndex(CLM_DIFF_FILE_URL));
            retApp.diffFileSize = cursor.getLong(cursor.getColumnIndex(CLM_DIFF_FILE_SIZE));
            retApp.diffFileMd5 = cursor.getString(cursor.getColumnIndex(CLM_DIFF_FILE_MD5));
            retApp.oldMd5 = cursor.getString(cursor.getColumnIndex(CLM_OLD_MD5));

            return retApp;
        }

        /**
         * Deletes one row by appending its _id to the table URI and returns the provider's row
         * count. There is no try/catch here, so provider errors reach the caller, and a null _id
         * fails on unboxing.
         */
        public static int delAppSrvInfoById(Long _id){
            int ret = -1;
            ContentResolver contentResolver = MetroApplication.getInstance().getApplicationContext().getContentResolver();
            ret = contentResolver.delete(ContentUris.withAppendedId(CONTENT_URI, _id), null, null);
            return(ret);
        }


        /**
         * Returns the new row's URI only when it inserts. After an update or a caught error it
         * returns null, so null does not mean failure. Later lookups by package find the inserted
         * row only if value itself contains CLM_PKG_NAME. The check and the write are separate
         * provider calls, not one transaction.
         */
        public static Uri addOrUpdateAppSrvInfo(String pkgName, ContentValues value) {
            Uri uri = null;
            ContentResolver contentResolver = MetroApplication.getInstance().getApplicationContext().getContentResolver();
            Cursor cur = null;
            try {
                String where = CLM_PKG_NAME + "=?";
                String[] params = {pkgName};
                cur = contentResolver.query(CONTENT_URI, null, where, params ,null);

                if(cur.moveToFirst()){
                    // The update uses the same package filter as the query, so it changes every
                    // row for that package, not just the first.
                    contentResolver.update(CONTENT_URI, value, where, params);
                } else {
                    uri = contentResolver.insert(CONTENT_URI, value);
                }
            } catch (Exception e) {
                UpgUtils.log("UpgradeProviderHelper---addOrUpdateAppSrvInfo error---");
                e.printStackTrace();
            } finally {
                if(cur != null)
                    cur.close();
            }

            return(uri);
        }
    }

    /**
     * Table of ignore records: a package and version the user chose to skip, with an end time and
     * a count.
     */
    public static class UpgradeAppIgnore implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.withAppendedPath(UpgProviderHelper.CONTENT_URI, "/appIgnore");

        public static final String CONTENT_TYPE = "vnd.metro.cursor.dir/upg.appIgnore";
        public static final String CONTENT_ITEM_TYPE = "vnd.metro.cursor.item/upg.appIgnore";


        ///------------------------------main colums------------------------------------------------
        public static final String CLM_PKG_NAME = "pkg_name";
        public static final String CLM_VER_CODE = "ver_code";
        public static final String CLM_VER_CODE_MIN = "ver_code_min";
        public static final String CLM_IGONRE_END_TIME = "igonre_end_time";
        public static final String CLM_IGONRE_COUNT = "igonre_time_count";

        /**
         * True while an ignore of this version of the package has not ended.
         */
        public static boolean isIgnored(String pkgName, int verCode) {
            ContentResolver contentResolver = MetroApplication.getInstance().getContentResolver();
            Cursor cur = null;
            try {
                // The end time must be strictly greater than now. With an end of 1000 and now 999
                // the version is ignored; at now 1000 it is not.
                String where = CLM_PKG_NAME + "=? AND " + CLM_VER_CODE + "=? AND " + CLM_IGONRE_END_TIME + ">?";
                String[] params = {pkgName, String.valueOf(verCode), String.valueOf(System.currentTimeMillis())};
                // Only existence matters, so the projection asks for just _ID.
                cur = contentResolver.query(CONTENT_URI, new String[]{_ID}, where, params, null);
                // Returning inside try still runs finally, which closes the cursor before the
                // value leaves.
                return cur != null && cur.moveToFirst();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(cur != null)
                    cur.close();
            }
            // Only reached when the query threw.
            return false;
        }

        /**
         * Matches on package only, not version, so a new ignore for another version of the same
         * package overwrites the existing record instead of adding one. Insert returns the row
         * URI; an update or an error returns null.
         */
        public static Uri addOrUpdateAppIgnore(String pkgName, ContentValues value) {
            Uri uri = null;
            ContentResolver contentResolver = MetroApplication.getInstance().getApplicationContext().getContentResolver();
            Cursor cur = null;
            try {
                String where = CLM_PKG_NAME + "=?";
                String[] params = {pkgName};
                cur = contentResolver.query(CONTENT_URI, null, where, params ,null);
                if(cur.moveToFirst()){
                    contentResolver.update(CONTENT_URI, value, where, params);
                } else {
                    uri = contentResolver.insert(CONTENT_URI, value);
                }
            } catch (Exception e) {
                UpgUtils.log("UpgProviderHelper---addOrUpdateAppIgnore error---");
                e.printStackTrace();
            } finally {
                if(cur != null)
                    cur.close();
            }

            return(uri);
        }
    }


    /**
     * Table of download records per package: file paths and checksums for full or diff files, the
     * download id, a Wi-Fi-only flag and a state.
     */
    public static class UpgradeAppDownloadInfo implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.withAppendedPath(UpgProviderHelper.CONTENT_URI, "/appDownloadInfo");

        public static final String CONTENT_TYPE = "vnd.metro.cursor.dir/upg.appDownloadInfo";
        public static final String CONTENT_ITEM_TYPE = "vnd.metro.cursor.item/upg.appDownloadInfo";

        public static final String CLM_APP_NAME = "app_name";
        public static final String CLM_APP_TYPE = "app_type";
        public static final String CLM_PKG_NAME = "pkg_name";

        public static final String CLM_VER_NAME = "ver_name";
        public static final String CLM_VER_CODE = "ver_code";
        public static final String CLM_VER_CODE_MIN = "ver_code_min";
        public static final String CLM_VER_CODE_BASE = "ver_code_base";

        public static final String CLM_FULL_APK_PATH = "full_apk_path";
        public static final String CLM_FULL_APK_MD5 = "full_apk_md5";
        public static final String CLM_FULL_APK_SIZE = "full_apk_size";

        public static final String CLM_DIFF_FILE_PATH = "diff_file_path";
        public static final String CLM_DIFF_FILE_MD5 = "diff_file_md5";
        public static final String CLM_DIFF_FILE_SIZE = "diff_file_size";

        public static final String CLM_OLD_MD5 = "old_md5";

        /**
         * A value above 0 counts as an active download in getAllUpgDownloadIdSet and
         * isPkgInUpgrading; 0 or less is treated as none.
         */
        public static final String CLM_DOWNLOAD_ID = "download_id";
        public static final String CLM_DOWNLOAD_WIFI_ONLY = "download_wifi_only";

        public static final String CLM_STATE = "state";

        /**
         * Collects download ids above 0 from all rows. The set collapses duplicates, and the
         * single-column projection is why the value is read at index 0.
         */
        public static HashSet<Long> getAllUpgDownloadIdSet(){
            HashSet<Long> downloadIdSet = new HashSet<Long>();
            ContentResolver contentResolver = MetroApplication.getInstance().getApplicationContext().getContentResolver();
            Cursor cur = null;
            try {
                String where = CLM_DOWNLOAD_ID + ">?";
                String[] params = { String.valueOf(0) };
                cur = contentResolver.query(CONTENT_URI,
                        new String[]{CLM_DOWNLOAD_ID}, where, params ,null);

                cur.moveToFirst();
                while(!cur.isAfterLast()) {
                    downloadIdSet.add(Long.valueOf(cur.getLong(0)));
                    cur.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(cur != null)
                    cur.close();
            }

            return(downloadIdSet);

        }

        /**
         * Updates one row by its _id. Always returns null, and any error is only printed, so
         * callers cannot tell whether the row changed.
         */
        public static Uri updateAppDownloadInfo(Long _id, ContentValues value) {
            Uri uri = null;
            ContentResolver contentResolver = MetroApplication.getInstance().getApplicationContext().getContentResolver();
            try {
                contentResolver.update(ContentUris.withAppendedId(CONTENT_URI, _id), value, null, null);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return(uri);
        }

        /**
         * Stores newFilePath in the full-APK column or the diff-file column depending on appType.
         * For any other type value stays empty, but the update call still runs. Always returns
         * null.
         */
        public static Uri updateAppDownloadFilePath(String newFilePath, Long _id, int appType) {
            Uri uri = null;
            ContentResolver contentResolver = MetroApplication.getInstance().getApplicationContext().getContentResolver();
            ContentValues value = new ContentValues();
            try {
                if(appType == UpgEntityDownload.APP_TYPE_FULL_APK) {
                    //full apk file
                    value.put(CLM_FULL_APK_PATH, newFilePath);
                } else if(appType == UpgEntityDownload.APP_TYPE_DIFF_APK){
                    //patch file
                    value.put(CLM_DIFF_FILE_PATH, newFilePath);
                }

                contentResolver.update(ContentUris.withAppendedId(CONTENT_URI, _id), value, null, null);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return(uri);
        }

        /**
         * Never returns null: if no row has this download id, or the query fails, the entity keeps
         * its constructor defaults.
         */
        public static UpgEntityDownload getDownloadInfoByDownloadId(long downloadId) {
            UpgEntityDownload dbUpg = new UpgEntityDownload();
            Cursor cur = null;
            ContentResolver contentResolver = MetroApplication.getInstance().getContentResolver();
            try {
                String where = CLM_DOWNLOAD_ID + "=?";
                String[] params = {String.valueOf(downloadId)};
                cur = contentResolver.query(CONTENT_URI, null, where, params,null);

                if (cur != null && cur.moveToFirst()) {
                    parseAppDownloadInfoFromCursor(dbUpg, cur);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }finally {
                if(cur!=null)
                    cur.close();
            }

            return (dbUpg);
        }

        /**
         * Returns an empty default entity when no row matches, but null when an exception is
         * caught. Callers must handle both cases.
         */
        public static UpgEntityDownload getAppDownloadInfoByPkgName(String pkgName) {
            UpgEntityDownload dbUpg = new UpgEntityDownload();
            Cursor cur = null;
            ContentResolver contentResolver = MetroApplication.getInstance().getContentResolver();
            try {
                String where = CLM_PKG_NAME + "=?";
                // String.valueOf turns a null pkgName into the text "null", so the query looks for
                // that literal package name.
                String[] params = {String.valueOf(pkgName)};
                cur = contentResolver.query(CONTENT_URI, null, where, params,null);

                if(cur !=null && cur.moveToFirst()) {
                    parseAppDownloadInfoFromCursor(dbUpg, cur);
                }
                // The return inside try runs before finally closes the cursor, so the entity is
                // already fully parsed.
                return(dbUpg);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(cur != null)
                    cur.close();
            }

            // only reached when the query failed
            return(null);
        }

        /**
         * Parses the current row in place. Every listed column must be in the projection, which is
         * why callers use a null projection.
         */
        private static UpgEntityDownload parseAppDownloadInfoFromCursor(UpgEntityDownload retApp, Cursor cursor) {
            retApp._id = cursor.getLong(cursor.getColumnIndex(_ID));
            retApp.appName = cursor.getString(cursor.getColumnIndex(CLM_APP_NAME));
            retApp.appType = cursor.getInt(cursor.getColumnIndex(CLM_APP_TYPE));

            retApp.pkgName = cursor.getString(cursor.getColumnIndex(CLM_PKG_NAME));

            retApp.verCodeBase = cursor.getInt(cursor.getColumnIndex(CLM_VER_CODE_BASE));
            retApp.verName = cursor.getString(cursor.getColumnIndex(CLM_VER_NAME));
            retApp.verCode = cursor.getInt(cursor.getColumnIndex(CLM_VER_CODE));
            retApp.verMin = cursor.getInt(cursor.getColumnIndex(CLM_VER_CODE_MIN));

            retApp.fullApkFilePath = cursor.getString(cursor.getColumnIndex(CLM_FULL_APK_PATH));
            retApp.fullApkMd5 = cursor.getString(cursor.getColumnIndex(CLM_FULL_APK_MD5));
            retApp.fullApkSize = cursor.getLong(cursor.getColumnIndex(CLM_FULL_APK_SIZE));

            retApp.diffFilePath = cursor.getString(cursor.getColumnIndex(CLM_DIFF_FILE_PATH));
            retApp.diffFileMd5 = cursor.getString(cursor.getColumnIndex(CLM_DIFF_FILE_MD5));
            retApp.diffFileSize = cursor.getLong(cursor.getColumnIndex(CLM_DIFF_FILE_SIZE));
            retApp.oldMd5 = cursor.getString(cursor.getColumnIndex(CLM_OLD_MD5));


            retApp.downloadId = cursor.getLong(cursor.getColumnIndex(CLM_DOWNLOAD_ID));

            // Only a stored 1 means Wi-Fi only: 1 gives true, while 0 or 2 gives false.
            retApp.isOnlyinwifi = cursor.getInt(cursor.getColumnIndex(CLM_DOWNLOAD_WIFI_ONLY)) ==1;

            retApp.state = cursor.getInt(cursor.getColumnIndex(CLM_STATE));

            return(retApp);
        }

        /**
         * Returns the first matching row's download id, or -1 when no row matches or the query
         * throws. A stored 0 comes back as 0, not -1.
         */
        public static long getUpgDownloadIdByPkgName(String pkgName) {
            ContentResolver contentResolver = MetroApplication.getInstance().getContentResolver();
            Cursor cur = null;
            long downloadid = -1;
            try {
                String where = CLM_PKG_NAME + "=?";
                String[] params = {pkgName};
                cur = contentResolver.query(CONTENT_URI, new String[]{CLM_DOWNLOAD_ID}, where, params,null);

                if(cur!=null && cur.moveToFirst()) {
                    downloadid = cur.getLong(0);
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                if(cur != null)
                    cur.close();
            }
            return (downloadid);
        }

        /**
         * True only when pkg is non-empty and the first row for it has a download id above 0. An
         * empty or null pkg skips the query and returns false.
         */
        public static boolean isPkgInUpgrading(String pkg) {
            boolean isDownloading = false;
            if(!TextUtils.isEmpty(pkg)) {
                ContentResolver contentResolver = MetroApplication.getInstance().getContentResolver();
                Cursor cur = null;
                try {
                    String where = CLM_PKG_NAME + "=?";
                    String[] params = {pkg};
                    cur = contentResolver.query(CONTENT_URI, new String[]{CLM_DOWNLOAD_ID}, where, params, null);
                    if (cur != null && cur.moveToFirst()) {
                        int downloadid = cur.getInt(0);
                        if (downloadid > 0) {
                            isDownloading = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cur != null)
                        cur.close();
                }
            }
            return(isDownloading);
        }

        /**
         * Returns every download row in cursor order. If an exception is thrown partway through,
         * the rows parsed so far are still returned.
         */
        public static ArrayList<UpgEntityDownload> getAllAppDownloadInfos() {
            ArrayList<UpgEntityDownload> appList = new ArrayList<UpgEntityDownload>();
            ContentResolver contentResolver = MetroApplication.getInstance().getContentResolver();
            UpgEntityDownload retApp = null;
            Cursor cur = null;
            try {
                cur = contentResolver.query(CONTENT_URI, null,null, null, null);
                cur.moveToFirst();
                while(!cur.isAfterLast()) {
                    retApp = new UpgEntityDownload();
                    parseAppDownloadInfoFromCursor(retApp, cur);
                    appList.add(retApp);
                    cur.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(cur != null)
                    cur.close();
            }
            return(appList);

        }


        /**
         * Deletes by _id and returns the provider's row count. Errors are not caught here, and a
         * null _id fails on unboxing.
         */
        public static int delAppDownloadInfoById(Long _id){
            int ret = -1;
            ContentResolver contentResolver = MetroApplication.getInstance().getApplicationContext().getContentResolver();
            ret = contentResolver.delete(ContentUris.withAppendedId(CONTENT_URI, _id), null, null);
            return(ret);
        }

        /**
         * Same query-then-update-or-insert as the other tables. Only an insert returns a URI, and
         * the update changes every row for the package.
         */
        public static Uri addOrUpdateAppDownloadInfo(String pkgName, ContentValues value) {
            Uri uri = null;
            ContentResolver contentResolver = MetroApplication.getInstance().getApplicationContext().getContentResolver();
            Cursor cur = null;
            try {
                String where = CLM_PKG_NAME + "=?";
                String[] params = {pkgName};
                cur = contentResolver.query(CONTENT_URI, null, where, params,null);
                if(cur.moveToFirst()){
                    contentResolver.update(CONTENT_URI, value, where, params);
                } else {
                    uri = contentResolver.insert(CONTENT_URI, value);
                }
            } catch (Exception e) {
                UpgUtils.log("UpgradeProviderHelper---addOrUpdateAppDownloadInfo error---");
                e.printStackTrace();
            } finally {
                if(cur != null)
                    cur.close();
            }

            return(uri);
        }
    }
}
