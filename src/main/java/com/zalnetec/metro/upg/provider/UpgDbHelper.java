/*
 * Keeps the SQLite database that stores app upgrade data in three tables: version info from the
 * server, download records, and ignore entries. A new database is built through onUpgrade starting
 * from version 0, so new and existing databases take the same path. onUpgrade chooses a starting
 * version and then calls upgradeTo once for each later version up to the target. The step to
 * version 3 drops and recreates all three tables, so rows saved under earlier versions are lost.
 * Downgrades leave the schema untouched.
 */
package com.zalnetec.metro.upg.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalnetec.metro.upg.UpgUtils;

class UpgDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "shanghai_metro_apps_upgrade.db";
    /**
     * If this is raised without adding a matching case in upgradeTo, the new step only logs a
     * message and the tables stay as they are.
     */
    private static final int DATABASE_VERSION = 3;

    static final String TABLE_APP_SRV_INFO = "app_srv_info";
    static final String TABLE_APP_DOWNLOAD_INFO = "app_download_info";
    static final String TABLE_APP_IGNORE = "app_ignore";

    UpgDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Passing 0 as the old version falls into the below-2 branch, so the step to version 3
        // runs and creates every table.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    /**
     * The empty body replaces SQLiteOpenHelper's default, which throws on a downgrade, so an older
     * app opens a newer file with its tables unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Versions below 2, or above the target, are rebuilt from version 2 onwards
        int v;
        if (oldV < 2) {
            v = 2;
        } else if (oldV > newV) {
            v = 2;
        } else {
            v = oldV;
        }

        // The post-increment compares v first and then passes the incremented value. From oldV 0,
        // v is 2; 2 < 3, so upgradeTo(3) runs; then 3 < 3 fails. If oldV equals newV, nothing
        // runs.
        while (v++ < newV) {
            upgradeTo(db, v);
        }
    }

    private void upgradeTo(SQLiteDatabase db, int v) {
        switch (v) {
        case 3:
            // The drops come first so that the creates succeed even when tables from an earlier
            // schema already exist.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_DOWNLOAD_INFO);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_SRV_INFO);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_IGNORE);
            createTableAppDownloadInfo(db);
            createTableAppServerInfo(db);
            createTableAppIgnore(db);
            break;
        default:
            // An unknown version is only logged, so the tables are left as they are and the open
            // continues.
            UpgUtils.log("UpgradeDbHelper.Don't know how to upgrade to " + v);
            break;
        }
    }

    private void createTableAppServerInfo(SQLiteDatabase db) {
        // In SQLite, _id INTEGER PRIMARY KEY is an alias for the rowid, so an insert that leaves
        // it out gets a new id.
        String sqlString = "Create table " + TABLE_APP_SRV_INFO + "(" + "_id" + " INTEGER PRIMARY KEY, "
                + "app_title" + " TEXT DEFAULT NULL, "
                + "app_name" + " TEXT DEFAULT NULL, "
                + "app_type" + " TEXT DEFAULT NULL, "
                + "app_test_type" + " INTEGER DEFAULT 0, "
                + "apk_brand" + " TEXT DEFAULT NULL, "
                + "apk_mode" + " TEXT DEFAULT NULL, "
                + "pkg_name" + " TEXT DEFAULT NULL, "
                + "ver_name" + " TEXT DEFAULT NULL, "
                + "ver_code" + " INTEGER DEFAULT 0, "
                + "ver_code_min" + " INTEGER DEFAULT 0, "
                + "ver_code_cur" + " INTEGER DEFAULT 0, "
                + "ver_name_cur" + " TEXT DEFAULT NULL, "
                + "ver_pic" + " TEXT DEFAULT NULL, "
                + "ver_large_pics" + " TEXT DEFAULT NULL, "
                + "ver_rls_time" + " TEXT DEFAULT NULL, "
                + "ver_desp" + " TEXT DEFAULT NULL, "
                + "full_apk_url" + " TEXT DEFAULT NULL, "
                + "full_apk_size" + " INTEGER DEFAULT 0, "
                + "full_apk_md5" + " TEXT DEFAULT NULL, "
                + "old_md5" + " TEXT DEFAULT NULL, "
                + "min_sdk" + " TEXT DEFAULT NULL, "
                + "signature" + " TEXT DEFAULT NULL, "
                + "diff_file_url" + " TEXT DEFAULT NULL, "
                + "diff_file_size" + " INTEGER DEFAULT 0, "
                + "diff_file_md5" + " TEXT DEFAULT NULL, "
                + "last_update_time" + " BIGINT DEFAULT NULL  );";

        db.execSQL(sqlString);
    }

    private void createTableAppDownloadInfo(SQLiteDatabase db) {
        // state is free TEXT and download_id is a BIGINT, with 0 as the default when no value is
        // written.
        String sqlString = "Create table " + TABLE_APP_DOWNLOAD_INFO + "(" + "_id" + " INTEGER PRIMARY KEY, "
                + "app_name" + " TEXT DEFAULT NULL, "
                + "pkg_name" + " TEXT DEFAULT NULL, "
                + "app_type" + " INTEGER DEFAULT 0, "
                + "ver_code" + " INTEGER DEFAULT 0, "
                + "ver_code_min" + " INTEGER DEFAULT 0, "
                + "ver_code_base" + " INTEGER DEFAULT 0, "
                + "ver_name" + " TEXT DEFAULT NULL, "
                + "full_apk_path" + " TEXT DEFAULT NULL, "
                + "full_apk_size" + " INTEGER DEFAULT 0, "
                + "full_apk_md5" + " TEXT DEFAULT NULL, "
                + "diff_file_path" + " TEXT DEFAULT NULL, "
                + "diff_file_md5" + " TEXT DEFAULT NULL, "
                + "diff_file_size" + " INTEGER DEFAULT 0, "
                + "old_md5" + " TEXT DEFAULT NULL, "
                + "download_id" + " BIGINT DEFAULT 0, "
                + "download_wifi_only" + " INTEGER DEFAULT 0, "
                + "state" + " TEXT DEFAULT NULL "
                + ");";
        db.execSQL(sqlString);
    }

    private void createTableAppIgnore(SQLiteDatabase db) {
        // There is no UNIQUE constraint on pkg_name or ver_code, so the table itself allows
        // several rows for the same package.
        String sqlString = "Create table " + TABLE_APP_IGNORE + "(" + "_id" + " INTEGER PRIMARY KEY, "
                + "pkg_name" + " TEXT DEFAULT NULL, "
                + "ver_code" + " INTEGER DEFAULT 0, "
                + "ver_code_min" + " INTEGER DEFAULT 0, "
                + "igonre_end_time" + " BIGINT DEFAULT 0, "
                + "igonre_time_count" + " INTEGER DEFAULT 0 "
                + ");";
        db.execSQL(sqlString);
    }
}
