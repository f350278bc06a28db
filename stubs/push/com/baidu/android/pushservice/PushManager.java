/*
 * Stand-in for the push SDK's PushManager (the SDK is served by no package registry).
 * It holds only the members the app calls, keeps what it is given, and delivers nothing:
 * no key is checked and no push service is contacted.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

    private static final android.util.SparseArray<CustomPushNotificationBuilder> sBuilders =
            new android.util.SparseArray<CustomPushNotificationBuilder>();

    public static void startWork(Context context, int loginType, String apiKey) {
        android.util.Log.i("PushManager", "push stand-in: startWork ignored, nothing is delivered");
    }

    public static void setNotificationBuilder(Context context, int builderId,
            CustomPushNotificationBuilder builder) {
        sBuilders.put(builderId, builder);
    }
}
