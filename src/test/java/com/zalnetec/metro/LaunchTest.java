package com.zalnetec.metro;

import static com.zalnetec.metro.AppDriver.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.zalnetec.metro.app.HomeActivity;
import com.zalnetec.metro.app.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: MainActivity sends the user to Login, or to Home when a session is open. */
public class LaunchTest extends AppTestBase {

    @Test
    public void withoutSessionOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity finishes during setup and hands over to the screen it started.
        assertTrue(main.isFinishing());
        LoginActivity login = next();
        AutoCompleteTextView name = login.findViewById(R.id.user_name);
        EditText password = login.findViewById(R.id.user_pwd);
        assertEquals(login.getString(R.string.user_hint), name.getHint().toString());
        assertEquals(login.getString(R.string.pwd_hint), password.getHint().toString());
        assertEquals(login.getString(R.string.login), ((Button) login.findViewById(R.id.login_act)).getText().toString());
    }

    @Test
    public void withSessionOpensHome() throws Exception {
        session("lina", "lina2024");
        Robolectric.buildActivity(MainActivity.class).setup();
        HomeActivity home = next();
        assertEquals(home.getString(R.string.app_name),
                ((android.widget.TextView) home.findViewById(R.id.tmiddleText)).getText().toString());
    }
}
