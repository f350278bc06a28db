/*
 * Keeps upgrade-check timestamps and the auto-upgrade switch in a private SharedPreferences file.
 * init must be called first, because every other method uses the static userPrf it sets and would
 * throw NullPointerException before then. Timestamp writes use apply, while the switch uses
 * commit.
 */
package com.zalnetec.metro.upg.provider;

import android.content.Context;
import android.content.SharedPreferences;

public class UpgSharePre {

    private static Context mContext;
    private static SharedPreferences userPrf;
    private static final String USER_PREFERENCE_NAME = "com.zalnetec.metro.upg";
    private static final String LAST_TIME_CHECK_UPGRADE = "last_time_check_upgrade";
    private static final String LAST_TIME_AUTO_UPGRADE = "LAST_TIME_AUTO_UPGRADE";
    private static final String AUTO_UPGRADE_SWITCHER = "auto_upgrade_switcher";

    public static void init(Context ct) {
        mContext = ct;
        userPrf = mContext.getSharedPreferences(USER_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True unless the last check was under 1000 ms ago. With last = 5000: now 5500 gives 500, so
     * false; now 6000 gives 1000, so true. A never-stored value (0) or a clock that moved back
     * (negative difference) also gives true.
     */
    public static boolean isCheckUpgradeTimeout() {
        boolean ret = false;
        long now = System.currentTimeMillis();
        long lastmsg = userPrf.getLong(LAST_TIME_CHECK_UPGRADE, 0);
        long msec = now - lastmsg;
        if(msec < 1000L && msec >= 0) {
            ret = false;
        } else {
            ret = true;
        }
        return(ret);
    }

    public static void updateLastTimeCheckUpgrade() {
        userPrf.edit().putLong(LAST_TIME_CHECK_UPGRADE, System.currentTimeMillis()).apply();
    }

    public static void updateLastTimeAutoCheckUpgrade() {
        userPrf.edit().putLong(LAST_TIME_AUTO_UPGRADE, System.currentTimeMillis()).apply();
    }

    /**
     * Returns 0 when no auto check has been recorded.
     */
    public static long getLastTimeAutoCheckUpgrade() {
        return  userPrf.getLong(LAST_TIME_AUTO_UPGRADE, 0);
    }

    /**
     * Defaults to on until setAutoUpgrade stores a value.
     */
    public static boolean isAutoUpgrade() {
        return userPrf.getBoolean(AUTO_UPGRADE_SWITCHER, true);
    }

    public static void setAutoUpgrade(boolean on) {
        // commit writes synchronously; its success result is ignored.
        userPrf.edit().putBoolean(AUTO_UPGRADE_SWITCHER,on).commit();
    }

}
