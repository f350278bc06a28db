package com.zalnetec.metro;

import static com.zalnetec.metro.AppDriver.tapText;
import static com.zalnetec.metro.AppDriver.waitUntil;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.GridView;

import com.zalnetec.metro.app.HomeActivity;
import com.zalnetec.metro.entity.LoginInfo;
import com.zalnetec.metro.net.MetroJsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.MetroServer;

/** App tests against a fresh server stand-in; the app's static session starts empty. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected MetroServer server;

    @Before
    public void startServer() {
        // sLoginInfo is static and survives between tests, so each test starts from a new, empty
        // LoginInfo.
        MetroApplication.sLoginInfo = new LoginInfo();
        server = AppDriver.startServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
        MetroApplication.mQueue.stop();
    }

    /** Opens a session as the Login screen would, by the Login service and the app's parser. */
    protected LoginInfo session(String name, String password) throws Exception {
        // Builds the same JSON body that the Login service takes: action, LoginName and Password.
        JSONObject request = new JSONObject();
        request.put("action", "Login");
        request.put("LoginName", name);
        request.put("Password", password);
        JSONObject answer = post("/LoginService.aspx", request);
        // The parsed answer becomes the app's session. AccountTest.logsIn counts a null result as
        // a refused login.
        MetroApplication.sLoginInfo = MetroJsonParser.parseLogin(answer);
        return MetroApplication.sLoginInfo;
    }

    protected JSONObject post(String path, JSONObject request) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        // setDoOutput makes the connection send a body, so this is a POST.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads the whole body; the answer must be a JSON object, or the constructor throws.
            in.transferTo(bytes);
            return new JSONObject(bytes.toString(StandardCharsets.UTF_8));
        }
    }

    /** The Home screen with the service grid the stand-in sent. */
    protected HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        GridView grid = home.findViewById(R.id.gridview_cmd);
        waitUntil(() -> grid.getChildCount() > 0);
        return home;
    }

    /** Taps the Home items with these labels (a group, then its item) and opens the screen started. */
    protected <T extends Activity> T openFromHome(String... labels) {
        HomeActivity home = home();
        for (String label : labels) {
            PopupWindow popup = AppDriver.popup();
            View root = home.getWindow().getDecorView();
            // A group item opens a popup with its own grid. Later labels are looked for there once
            // it shows, after its items have loaded.
            if (popup != null && popup.isShowing()) {
                GridView sub = popup.getContentView().findViewById(R.id.gridview_sub);
                waitUntil(() -> sub.getChildCount() > 0);
                root = sub;
            }
            // tapText returns false when no shown view carries the label, so a missing item fails
            // the test by name.
            if (!tapText(root, label)) {
                throw new AssertionError(label + " is not on the Home screen");
            }
        }
        // Builds the activity that was started last; this throws when no tap started one.
        return AppDriver.next();
    }
}
