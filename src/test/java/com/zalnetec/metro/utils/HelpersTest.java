/*
 * Checks the app's utility helpers under Robolectric: storage and network state come from shadows,
 * and each assertion reads a helper's answer to that state. The storage part shows free space must
 * exceed the requested size, the network part covers Wi-Fi, mobile and no network, and the rest
 * covers the login profile, JSON formatting, permission labels, address trimming, image handling
 * and the countdown timer. The tests share no fields; state set through shadows and LoginProfile
 * is used within the test that sets it.
 */
package com.zalnetec.metro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.app.MyCountDownTimer;
import com.zalnetec.metro.entity.LoginInfo;
import com.zalnetec.metro.login.LoginProfile;
import com.zalnetec.metro.net.MetroJsonFormater;
import com.zalnetec.metro.widget.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The helpers the first commit offers its callers. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void storageAndNetworkChecks() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100 blocks in total with 10 free and 10 available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        long free = 10L * ShadowStatFs.BLOCK_SIZE;
        // free minus one byte passes while exactly free throws, so more available bytes than
        // requested are needed.
        SDCardUtils.checkSDSpaceNeed(free - 1);
        assertThrows(SDNotEnouchException.class, () -> SDCardUtils.checkSDSpaceNeed(free));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed the check fails even for 1 byte.
        assertThrows(SDUnavailableException.class, () -> SDCardUtils.checkSD(1));

        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        assertEquals(NetworkUtil.WIFI, NetworkUtil.getNetworkType(context));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtil.isMobileDataConnected(context));
        // With no active network every helper reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtil.hasNetwork(context));
        assertFalse(com.zalnetec.metro.net.NetworkUtils.isNetworkConnected(context));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Remounted with the same 10 free blocks, this check judges space insufficient and shows
        // its toast.
        assertFalse(ToastUtils.getInstance().isSdcardEnough());
        assertEquals("sd卡空间不足！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileJsonAndPermissionHelpers() throws Exception {
        LoginProfile.setUser("zhangwei");
        // With an empty nickname getName falls back to the user name; a non-empty nickname takes
        // precedence.
        LoginProfile.setNickName("");
        assertEquals("zhangwei", LoginProfile.getName());
        LoginProfile.setNickName("张伟");
        assertEquals("张伟", LoginProfile.getName());
        LoginProfile.clearInfo();
        // clearInfo resets the user id to -1 and the name to an empty string.
        assertEquals(-1, LoginProfile.getUserId());
        assertEquals("", LoginProfile.getName());

        // Compact JSON with the user id under "userId".
        assertEquals("{\"userId\":7}", MetroJsonFormater.formatBrandFetch(7));
        LoginInfo login = new LoginInfo();
        login.LoginName = "lina";
        assertTrue(MetroJsonFormater.formatLogin(login).contains("\"LoginName\":\"lina\""));

        PermissionInfo internet = new PermissionInfo(); // as the platform declares it
        internet.name = "android.permission.INTERNET";
        internet.packageName = "android";
        // The label registered starts in lower case.
        internet.nonLocalizedLabel = "full network access";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(internet);
        // The short name is resolved to the platform permission and its label comes back with the
        // first letter capitalised.
        assertEquals("Full network access",
                new PermissionUtils(RuntimeEnvironment.getApplication(), "INTERNET").getName().toString());
    }

    @Test
    public void addressImageAndTimerHelpers() throws Exception {
        // A scope id after % and a prefix length after / are both stripped.
        assertEquals("fe80::1", IpAddressUtils.extractHostAddress("fe80::1%wlan0"));
        assertEquals("10.0.0.5", IpAddressUtils.extractHostAddress("10.0.0.5/24"));

        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Bitmap back = ImageUtil.base64StrToBitmap(ImageUtil.bitmapToBase64(photo));
        assertNotNull(back);
        // The 400 by 300 bitmap comes back from the base64 round trip as 96 by 96.
        assertEquals(96, back.getWidth());
        assertEquals(96, back.getHeight());
        File source = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(MetroApplication.getInstance().isTempDirExists());
        Uri adjusted = ImageUtil.adjustImageSize(Uri.fromFile(source));
        // The adjusted image keeps the source's 400-pixel width.
        assertEquals(400, BitmapFactory.decodeFile(adjusted.getPath()).getWidth());

        List<String> events = new ArrayList<>();
        MyCountDownTimer timer = MyCountDownTimer.getInstance(new MyCountDownTimer.TimerListener() {
            public void progress(long millisUntilFinished) {
                events.add("tick");
            }

            public void finished() {
                events.add("finished");
            }

            public void started() {
                events.add("started");
            }
        });
        timer.startTimer();
        assertTrue(timer.isCounting());
        // Four minutes of main looper time lets the timer start, tick and finish within the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals("started", events.get(0));
        assertTrue(events.contains("tick"));
        // started is the first event and finished the last, with ticks in between.
        assertEquals("finished", events.get(events.size() - 1));
        assertFalse(timer.isCounting());
        timer.resetTimer();
        // resetTimer restores the remaining time to INIT_VALUE.
        assertEquals(MyCountDownTimer.INIT_VALUE, timer.getRestTime());
    }
}
