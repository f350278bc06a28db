package com.zalnetec.metro;

import static com.zalnetec.metro.AppDriver.*;


import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MetroServer;

/**
 * The start: runs the app from its launcher, MainActivity, under Robolectric against the server
 * stand-in and prints each screen it reaches. Not a test (surefire runs *Test classes only); the
 * README gives the command. -Duser and -Dpassword type into the Login screen and log in;
 * -Dtap="a,b" then taps the items showing those texts, one after another.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final List<Activity> stack = new ArrayList<>();

    @Test
    public void start() {
        MetroServer server = startServer(Integer.getInteger("port", 0));
        System.out.println("server stand-in at " + server.baseUrl());
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            showStarted();
            String user = System.getProperty("user");
            if (user != null) {
                type(current(), R.id.user_name, user);
                type(current(), R.id.user_pwd, System.getProperty("password", ""));
                current().findViewById(R.id.login_act).performClick();
                settle(1000);
                showStarted();
            }
            for (String label : System.getProperty("tap", "").split(",")) {
                if (label.isEmpty()) {
                    continue;
                }
                PopupWindow popup = popup();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                View root = popup != null && popup.isShowing() ? popup.getContentView()
                        : dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                        : current().getWindow().getDecorView();
                System.out.println("\n>> tap " + label + (tapText(root, label) ? "" : ": not on screen"));
                settle(500);
                if (peekStarted() != null) {
                    showStarted();
                } else if (popup() != null && popup() != popup && popup().isShowing()) {
                    settle(500);
                    System.out.println(dump(popup().getContentView()));
                } else {
                    show(current());
                }
            }
        } finally {
            server.stop();
        }
    }

    /** The screen on top: the last one opened that has not finished. */
    private Activity current() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).isFinishing()) {
                return stack.get(i);
            }
        }
        throw new AssertionError("no screen left");
    }

    /** Opens every screen the app started, in the order it started them, and prints each. */
    private void showStarted() {
        List<Activity> started = new ArrayList<>();
        while (peekStarted() != null) {
            started.add(0, next());
        }
        for (Activity activity : started) {
            stack.add(show(activity));
        }
    }

    private static Activity show(Activity activity) {
        settle(1000);
        System.out.println("\n==== " + activity.getClass().getSimpleName() + " ====");
        System.out.println(dump(activity.getWindow().getDecorView()).trim());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog]" + dump(dialog.getWindow().getDecorView()).replace('\n', ' '));
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("[toast] " + toast);
        }
        lastToast = toast;
        return activity;
    }

    private static String lastToast;
}
