/*
 * Checks how the training screens drive their WebView: the page each Home item loads, in-site
 * links kept in the view, outside links sent to a browser, back stepping through history before
 * leaving, and the retry view after a failed load. Pages are fetched over HTTP from the test
 * server, and the screen's WebViewClient is called directly as a real WebView would call it.
 * History entries are pushed by hand after each load.
 */
package com.zalnetec.metro.app;

import static com.zalnetec.metro.AppDriver.next;
import static com.zalnetec.metro.AppDriver.popup;
import static com.zalnetec.metro.AppDriver.tapText;
import static com.zalnetec.metro.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;

import com.zalnetec.metro.AppTestBase;
import com.zalnetec.metro.R;
import com.zalnetec.metro.net.ServerAPICreator;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView only records loads: the test fetches what it would show and keeps its history. */
public class TrainingTest extends AppTestBase {

    /** Taps 培训 on Home, then this item of its sub-grid once laid out, and opens the screen. */
    private TrainingActivity open(String item) {
        assertTrue(tapText(home().findViewById(R.id.gridview_cmd), "培训"));
        GridView sub = popup().getContentView().findViewById(R.id.gridview_sub);
        waitUntil(() -> sub.getChildCount() > 0);
        assertTrue(tapText(sub, item));
        TrainingActivity screen = next();
        ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.webview));
        // The shadow keeps no history of its own loads, so the first page is pushed here; the back
        // steps later depend on it.
        web.pushEntryToHistory(web.getLastLoadedUrl());
        return screen;
    }

    /** The page the WebView would show for this URL. */
    private static String page(String url) throws Exception {
        // Reads the page from the test server at that URL and decodes the bytes as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Taps the first link of the page shown, as the WebView hands it to the screen's client; its URL. */
    private static String tapFirstLink(WebView web) throws Exception {
        String shown = shadowOf(web).getLastLoadedUrl();
        // Only the first href is used, so the page's order decides which item opens.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page(shown));
        assertTrue(link.find());
        // Escaped ampersands are restored, and the href is resolved against the shown page so that
        // relative links become absolute.
        String url = new URL(new URL(shown), link.group(1).replace("&amp;", "&")).toString();
        // True means the client handled the URL itself; the next check shows it loaded the URL in
        // this same WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        return url;
    }

    @Test
    public void filesPageListsTheUsersItemsOpensOneAndBackLeavesAtTheFirstPage() throws Exception {
        session("zhangwei", "123456");
        TrainingActivity screen = open("培训文件");
        WebView web = screen.findViewById(R.id.webview);
        // The first page URL ends with the user's login id from the server.
        String first = ServerAPICreator.getTRAINING_FILELIST_FIRST_URL() + server.getLoginId("zhangwei");
        assertEquals(first, shadowOf(web).getLastLoadedUrl());
        String list = page(first);
        assertTrue(list, list.contains("行车组织规则（2026版）</a> （已完成）"));
        assertTrue(list, list.contains("车站客运服务规范</a> （未完成）"));
        // Items that are not this user's don't appear.
        assertFalse(list, list.contains("公文写作基础"));

        String item = tapFirstLink(web);
        // The item page goes onto the history so that back can return to the list.
        shadowOf(web).pushEntryToHistory(item);
        assertTrue(page(item).contains("行车工作必须坚持集中领导"));

        // a link to another site goes to the phone's browser, not into this screen
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/news"));
        // The loaded URL is unchanged, so the outside link was not loaded in this view.
        assertEquals(item, shadowOf(web).getLastLoadedUrl());
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news", browser.getDataString());

        // The first back returns the WebView to the list page; the second, with no history left,
        // finishes the screen.
        screen.onBackPressed();
        assertEquals(first, web.getUrl());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFailedLoadShowsRetryAndATapReloadsTheScreensPage() throws Exception {
        session("lina", "lina2024");
        TrainingActivity screen = open("已完成培训");
        WebView web = screen.findViewById(R.id.webview);
        String first = shadowOf(web).getLastLoadedUrl();
        assertTrue(page(first).contains("公文写作基础</a> （已完成）"));
        String item = tapFirstLink(web);

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A started load that then fails stands for a refused connection on the item page.
        client.onPageStarted(web, item, null);
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", item);
        View retry = screen.findViewById(R.id.rl_not_found);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        // Retry reloads the screen's own first page, not the URL that failed.
        assertEquals(first, shadowOf(web).getLastLoadedUrl());
    }
}
