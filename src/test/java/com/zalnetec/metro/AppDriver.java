package com.zalnetec.metro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnetec.metro.upg.UpgConstants;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.MetroServer;

/** Test helper: drives the app's screens under Robolectric against the in-process server stand-in. */
public final class AppDriver {

    private AppDriver() {
    }

    /**
     * Starts a fresh stand-in on a port (0: a free one) and points the app at it. Also gives
     * Robolectric's package manager the app's icon, as an installed app has one.
     */
    public static MetroServer startServer(int port) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(
                UpgConstants.MERTO_PKG, RuntimeEnvironment.getApplication().getDrawable(R.drawable.ic_launcher));
        MetroServer server = MetroServer.start(port);
        MetroApplication.METRO_WEB_SERVICE = server.baseUrl();
        MetroApplication.METRO_TRAINING_SERVICE = server.baseUrl();
        return server;
    }

    private static final Duration FRAME = Duration.ofMillis(16);

    /**
     * Runs the main looper (where Volley delivers answers) until the condition holds, at most 15 s (the first request of a run loads a lot);
     * the looper's clock moves a frame each round, so layouts and delayed posts run too.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            sleep(5);
        }
    }

    /** Runs the main looper for a while, for answers that change nothing the caller can wait for. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            sleep(5);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static Intent peekStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** Creates and shows the activity that the app asked to start last (the one on top), as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started");
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps the view showing this text (a list or grid item, or a clickable view); false if none. */
    public static boolean tapText(View root, String text) {
        if (root instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) root;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (findText(list.getChildAt(i), text) != null) {
                    int position = list.getFirstVisiblePosition() + i;
                    View item = list.getChildAt(i);
                    if (!item.performClick()) {
                        list.performItemClick(item, position, list.getItemIdAtPosition(position));
                    }
                    return true;
                }
            }
            return false;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (tapText(group.getChildAt(i), text)) {
                    return true;
                }
            }
            return false;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())
                && root.isShown()) {
            for (View v = root; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) {
                    return v.performClick();
                }
            }
        }
        return false;
    }

    private static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What a user sees: the texts of the shown views, one line each, list rows joined on a line. */
    public static String dump(View root) {
        StringBuilder out = new StringBuilder();
        dump(root, out, false);
        return out.toString();
    }

    private static void dump(View view, StringBuilder out, boolean inRow) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == R.id.unread_flag) {
            out.append(" (新)");
        } else if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().toString();
            if (text.isEmpty() && tv.getHint() != null && view instanceof EditText) {
                text = "[" + tv.getHint() + "]";
            } else if (view instanceof EditText) {
                text = "[" + text + "]";
            }
            if (!text.isEmpty()) {
                out.append(inRow ? " | " : "\n").append(text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean list = view instanceof AdapterView;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (list) {
                    out.append("\n  -");
                }
                dump(group.getChildAt(i), out, inRow || list);
            }
        }
    }
}
