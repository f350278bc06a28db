/*
 * Checks RegistrantList: addUnique keeps one registration per handler, the later one replacing the
 * earlier; notifyRegistrants gives each registered handler one message carrying that
 * registration's what and obj; and after remove a handler receives nothing. Every handler writes
 * into the same received list, so the assertions check both order and content.
 */
package com.zalnetec.metro.upg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrantListTest {

    /**
     * Shared by all handlers, in the order the main looper delivers their messages.
     */
    private final List<String> received = new ArrayList<>();

    private Handler handler(String name) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Records handler name, what and obj; a null obj shows up as the text null.
                received.add(name + ":" + msg.what + ":" + msg.obj);
            }
        };
    }

    @Test
    public void notifiesEachHandlerOnceAndNotAfterRemove() {
        RegistrantList list = new RegistrantList();
        Handler a = handler("a");
        Handler b = handler("b");
        list.addUnique(a, 1, "x");
        list.addUnique(a, 2, "y"); // replaces a's first registration
        list.addUnique(b, 3, null);

        list.notifyRegistrants();
        // handleMessage runs only when the main looper dispatches, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("a:2:y", "b:3:null"), received);

        received.clear();
        list.remove(a);
        list.notifyRegistrants();
        shadowOf(Looper.getMainLooper()).idle();
        // Only b is left after a is removed, and b is notified again with the same registration.
        assertEquals(List.of("b:3:null"), received);
    }
}
