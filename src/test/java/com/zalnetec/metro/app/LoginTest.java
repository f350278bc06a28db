/*
 * Exercises the login and find-password screens against the test server. It covers refusing empty
 * fields, a successful login that saves history and password and binds the push ids, and a wrong
 * password. It also covers automatic login from saved credentials, the name history drop-down, the
 * static silent login and mailing a password. Server answers arrive later, so assertions wait on
 * polled conditions. A login counts as done once a Home intent shows up among the started
 * activities.
 */
package com.zalnetec.metro.app;

import static com.zalnetec.metro.AppDriver.next;
import static com.zalnetec.metro.AppDriver.peekStarted;
import static com.zalnetec.metro.AppDriver.type;
import static com.zalnetec.metro.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;

import com.zalnetec.metro.AppTestBase;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.utils.SharePreUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    private LoginActivity login() {
        // setup takes the activity through create, start and resume, so start-up work such as the
        // automatic login begins here.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Waits until Home is among the screens started (the upgrade check may open its dialog too). */
    private static void waitForHome() {
        waitUntil(() -> {
            // Drains started intents until Home turns up or the queue is empty; intents for other
            // screens are consumed and dropped, and the next poll sees only later ones.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (HomeActivity.class.getName().equals(i.getComponent().getClassName())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void emptyNameOrPasswordIsRefusedWithAToast() {
        LoginActivity login = login();
        login.findViewById(R.id.login_act).performClick();
        // The name is checked before the password, so an empty form reports the name.
        assertEquals(login.getString(R.string.user_empty), ShadowToast.getTextOfLatestToast());
        type(login, R.id.user_name, "zhangwei");
        login.findViewById(R.id.login_act).performClick();
        assertEquals(login.getString(R.string.pwd_empty), ShadowToast.getTextOfLatestToast());
        // Refused input must start no screen and save no name.
        assertNull(peekStarted());
        assertEquals("", SharePreUtils.getUserName());
    }

    @Test
    public void rightPasswordOpensHomeKeepsHistoryAndBindsPush() {
        // The push ids stored before login are what the bind request must carry to the server.
        SharePreUtils.setPushUserId("push-user-1");
        SharePreUtils.setPushChanId("channel-9");
        LoginActivity login = login();
        type(login, R.id.user_name, "zhangwei");
        type(login, R.id.user_pwd, "123456");
        login.findViewById(R.id.login_act).performClick();
        waitForHome();

        // The login id is assigned by the server, so it is read from there instead of being fixed.
        int id = server.getLoginId("zhangwei");
        assertEquals(id, MetroApplication.sLoginInfo.LoginId);
        assertEquals("调度科", MetroApplication.sLoginInfo.DepartmentName);
        assertTrue(login.isFinishing());
        // The name just used goes first in the comma-separated history.
        assertTrue(SharePreUtils.getLoginHistory().startsWith("zhangwei,"));
        assertEquals("123456", SharePreUtils.getPassword());
        // The push binding reaches the server after login completes, so it gets its own wait.
        waitUntil(() -> server.getPushBindings().containsKey(id));
        assertEquals("channel-9", server.getPushBindings().get(id).get("channel_id"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = login();
        type(login, R.id.user_name, "zhangwei");
        type(login, R.id.user_pwd, "654321");
        login.findViewById(R.id.login_act).performClick();
        // the loading dialog comes first (its message is empty); the error dialog follows the answer
        waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().length() > 0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("用户名或密码错误", shadowOf(dialog).getMessage().toString());
        // A failed login leaves the session id at 0 and starts nothing.
        assertEquals(0, MetroApplication.sLoginInfo.LoginId);
        assertNull(peekStarted());
    }

    @Test
    public void savedCredentialsLogInAgainOnTheNextStart() {
        SharePreUtils.setUserName("zhangwei");
        SharePreUtils.setPassword("123456");
        LoginActivity login = login();
        // The saved name is filled in, and login then goes on to Home without a tap.
        assertEquals("zhangwei", ((AutoCompleteTextView) login.findViewById(R.id.user_name)).getText().toString());
        waitForHome();
        assertEquals(server.getLoginId("zhangwei"), MetroApplication.sLoginInfo.LoginId);
    }

    @Test
    public void historyDropsDownTheNamesUsedBefore() {
        // The assertions expect a repeated name to be neither added again nor moved, so these
        // three calls leave two entries with the name saved second in front.
        SharePreUtils.setLoginHistory("lina");
        SharePreUtils.setLoginHistory("zhangwei");
        SharePreUtils.setLoginHistory("lina");
        LoginActivity login = login();
        AutoCompleteTextView name = login.findViewById(R.id.user_name);
        // The arrow button opens the drop-down without any typing.
        login.findViewById(R.id.user_arrow).performClick();
        assertTrue(name.isPopupShowing());
        assertEquals("zhangwei", name.getAdapter().getItem(0));
        assertEquals("lina", name.getAdapter().getItem(1));
        assertEquals(2, name.getAdapter().getCount());
    }

    @Test
    public void silentLoginRestoresTheSessionAndBindsPush() {
        SharePreUtils.setUserName("lina");
        SharePreUtils.setPassword("lina2024");
        SharePreUtils.setPushUserId("push-user-2");
        SharePreUtils.setPushChanId("channel-2");
        // Runs without any screen, using the credentials and push ids saved just before.
        LoginActivity.doSilentLogin();
        int id = server.getLoginId("lina");
        waitUntil(() -> server.getPushBindings().containsKey(id));
        assertEquals(id, MetroApplication.sLoginInfo.LoginId);
        assertEquals("push-user-2", server.getPushBindings().get(id).get("user_id"));
    }

    @Test
    public void findPasswordMailsAKnownUserAndRefusesAnUnknownOne() {
        // The button with id server_cfg opens the find-password screen.
        login().findViewById(R.id.server_cfg).performClick();
        FindPassActivity find = next();
        // Submit stays disabled until a name is typed.
        assertTrue(!find.findViewById(R.id.submit).isEnabled());
        type(find, R.id.username, "nobody");
        find.findViewById(R.id.submit).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(find.getString(R.string.error_notify),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Dismissed so that the next wait, which checks isShowing on the latest dialog, passes
        // only once a new dialog is shown.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(find, R.id.username, "lina");
        find.findViewById(R.id.submit).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Dialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(find.getString(R.string.success_notify),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The password mailed to the user's stored address must equal the stored password.
        String mailed = server.getLastMail(server.getEmail("lina"));
        assertEquals(mailed, server.getPassword("lina"));
        success.dismiss();
        // The screen finishes from the dismissal of the success dialog, which needs the main
        // looper to run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find.isFinishing());
    }
}
