/*
 * Checks the three app-wide messages that MetroApplication's handler takes: exit, restart and
 * process kill. Each test opens screens under Robolectric and posts one message through send. It
 * then checks which screens are finishing, which activity was started next, and whether
 * ShadowProcess recorded a kill of this process.
 */
package com.zalnetec.metro;

import static com.zalnetec.metro.AppDriver.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.zalnetec.metro.app.FindPassActivity;
import com.zalnetec.metro.app.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/** Exit, restart and kill through MetroApplication.mHandler, over the activities BaseActivity tracks. */
public class AppLifecycleTest extends AppTestBase {

    /**
     * Sending only queues the message on the main looper; idling the looper runs it, so the
     * asserts after send see what the handler did.
     */
    private static void send(int what) {
        MetroApplication.getInstance().mHandler.sendEmptyMessage(what);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exitFinishesEveryOpenScreenAndAnyOpenedLater() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Tapping server_cfg on Login starts FindPassActivity; next builds it, so two screens are
        // open when exit is sent.
        login.findViewById(R.id.server_cfg).performClick();
        FindPassActivity find = next();
        send(MetroApplication.EXIT_APP);
        assertTrue(login.isFinishing());
        assertTrue(find.isFinishing());
        // Exit also kills this process, as ShadowProcess records it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // A Login built after exit finishes at once, so exit still holds for screens opened later.
        assertTrue(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
    }

    @Test
    public void restartRelaunchesFromTheLauncherAndKillEndsTheProcess() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.finish();
        // A second Login is created and destroyed, and a FindPass screen runs through newIntent
        // and then to destroy; the restart must not mark that destroyed screen as finishing.
        Robolectric.buildActivity(LoginActivity.class, login.getIntent()).setup().destroy();
        ActivityController<FindPassActivity> renewed = Robolectric.buildActivity(FindPassActivity.class).setup();
        renewed.newIntent(new Intent()).pause().stop().destroy();
        send(MetroApplication.RESTART_APP);
        assertTrue(login.isFinishing());
        assertFalse(renewed.get().isFinishing());
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // Restart starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(MetroApplication.isFinished);

        // Clears the kill record so that the next assert can only pass through KILL_PROCESS
        // itself.
        ShadowProcess.clearKilledProcesses();
        send(MetroApplication.KILL_PROCESS);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
