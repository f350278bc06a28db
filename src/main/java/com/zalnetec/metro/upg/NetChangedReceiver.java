/*
 * Listens for connectivity-change broadcasts and, whenever the Wi-Fi network reports connected,
 * calls UpgHttpService.wifiConnected; other actions and non-Wi-Fi changes do nothing.
 */
package com.zalnetec.metro.upg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * 监听网络状态，如果Wifi连上了，对未下载文件进行启动下载
 */
public class NetChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            ConnectivityManager cm = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getNetworkInfo returns null when the device has no Wi-Fi network type, hence the
            // null check.
            NetworkInfo wiFiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wiFiInfo != null && wiFiInfo.isConnected()) {
                log("Wifi Connected.");
                UpgHttpService.wifiConnected(ctx);
            }
        }
    }

    private static void log(String s) {
        Log.e("Metro Receiver", s);
    }
}
