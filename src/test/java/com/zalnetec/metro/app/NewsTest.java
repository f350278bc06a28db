/*
 * Covers the news list and detail screens: opening a department from Home, row order and read
 * colouring, paging through the footer's load-more button, and a news turning read after it is
 * opened. It also covers reloading after pause and resume, the empty state, and the detail
 * screen's error and push cases. The list is held as an ActivityController so the test can pause
 * and resume it as Android would when another screen opens on top. Colours come from resources in
 * setup, so checks don't depend on their values.
 */
package com.zalnetec.metro.app;

import static com.zalnetec.metro.AppDriver.next;
import static com.zalnetec.metro.AppDriver.peekStarted;
import static com.zalnetec.metro.AppDriver.popup;
import static com.zalnetec.metro.AppDriver.settle;
import static com.zalnetec.metro.AppDriver.tapText;
import static com.zalnetec.metro.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.zalnetec.metro.AppTestBase;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.widget.DataLoadListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class NewsTest extends AppTestBase {

    /**
     * The expected title colours for unread and read rows, resolved once per test.
     */
    private int red, black;

    @Before
    public void logIn() throws Exception {
        session("zhangwei", "123456");
        red = RuntimeEnvironment.getApplication().getColor(R.color.red);
        black = RuntimeEnvironment.getApplication().getColor(R.color.black);
    }

    /** Taps 新闻中心 and a department on Home; keeps the list's controller to pause and resume it as Android would. */
    private ActivityController<KyfwMessagesListActivity> openNews(String department) {
        HomeActivity home = home();
        assertTrue(tapText(home.findViewById(R.id.gridview_cmd), "新闻中心"));
        GridView sub = popup().getContentView().findViewById(R.id.gridview_sub);
        waitUntil(() -> sub.getChildCount() > 0);
        assertTrue(tapText(sub, department));
        // Builds the list from the intent Home started, so it gets exactly the extras a real tap
        // passes.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(KyfwMessagesListActivity.class, intent).setup();
    }

    /** The list once it holds this many rows and has laid them out. */
    private static DataLoadListView rows(Activity screen, int count) {
        DataLoadListView list = screen.findViewById(R.id.listview_messages);
        // The list wraps its adapter for header and footer views; counting the wrapped adapter
        // leaves those out, and the child count waits for layout.
        waitUntil(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == count
                && list.getChildCount() > 0);
        return list;
    }

    /** The colour of the shown row with this title, 0 if no such row is shown. */
    private static int titleColor(DataLoadListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Header and footer children have no title view, hence the null check.
            TextView label = list.getChildAt(i).findViewById(R.id.label_title);
            if (label != null && title.equals(label.getText().toString())) {
                return label.getCurrentTextColor();
            }
        }
        // A title not among the laid-out children gives 0, so a row must be scrolled into view
        // before its colour is checked.
        return 0;
    }

    /** Scrolls to the footer and taps its load-more button. */
    private static void loadMore(DataLoadListView list) {
        Button more = list.getFooterButton();
        // Selecting the last adapter position, the footer, scrolls it into view; the button is
        // tapped only once shown.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitUntil(more::isShown);
        assertTrue(tapText(more, more.getContext().getString(R.string.load_more_text)));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void departmentNewsComeNewestFirstUnreadInRedAndLoadMoreToTheTotal() {
        KyfwMessagesListActivity news = openNews("集团新闻").get();
        assertEquals("集团新闻", text(news, R.id.tmiddleText));
        // The first page holds 10 rows, newest first.
        DataLoadListView list = rows(news, 10);
        assertEquals("集团召开2026年度安全生产总结大会",
                ((TextView) list.getChildAt(0).findViewById(R.id.label_title)).getText().toString());
        // Read titles are black and unread ones red.
        assertEquals(black, titleColor(list, "集团召开2026年度安全生产总结大会"));
        assertEquals(red, titleColor(list, "新线开通运营筹备工作进入冲刺阶段"));

        loadMore(list);
        // 13 is the total, so the second page adds 3 rows.
        rows(news, 13);
        // Index 12 is the last row; it must be laid out before its colour can be read.
        list.setSelection(12);
        waitUntil(() -> titleColor(list, "教师节慰问职工子女教师活动") == red);
        // Once the total is reached the footer is removed.
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void openingANewsShowsItsDecryptedContentAndTheListThenShowsItRead() {
        ActivityController<KyfwMessagesListActivity> news = openNews("集团新闻");
        DataLoadListView list = rows(news.get(), 10);
        assertTrue(tapText(list, "新线开通运营筹备工作进入冲刺阶段"));
        // The list is paused only after the tap has started the detail screen, in the order
        // Android would follow.
        waitUntil(() -> peekStarted() != null);
        news.pause();
        NewsDetailedActivity detail = next();
        waitUntil(() -> text(detail, R.id.content).length() > 0);
        assertEquals("新线开通运营筹备工作进入冲刺阶段", text(detail, R.id.title));
        assertEquals("2026-12-12", text(detail, R.id.time));
        assertTrue(text(detail, R.id.content).startsWith("新线各车站设备安装调试基本完成"));
        assertTrue(text(detail, R.id.content).contains("集团要求各部门"));

        detail.findViewById(R.id.tleftImage).performClick();
        assertTrue(detail.isFinishing());
        // Resuming reloads the list, so the rows are awaited again and the opened title must turn
        // black.
        news.resume();
        rows(news.get(), 10);
        list.setSelection(0); // the list left empty had its footer selected (out of touch mode)
        waitUntil(() -> titleColor(list, "新线开通运营筹备工作进入冲刺阶段") == black);
        assertEquals(10, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
    }

    @Test
    public void comingBackShowsTheFirstPageOnceAndNoRowsOfBefore() {
        MetroApplication.mQueue.stop(); // a slow network: the first page is on its way while paused and resumed
        ActivityController<KyfwMessagesListActivity> news = Robolectric.buildActivity(KyfwMessagesListActivity.class,
                new Intent().putExtra("bundle_key_departmentid", 10)).setup();
        // Pause and resume happen while the first request is still held back by the stopped queue.
        news.pause().resume();
        MetroApplication.mQueue.start();
        DataLoadListView list = rows(news.get(), 10);
        // Gives any late or repeated answer time to land, so a count of 10 shows the page was
        // added only once.
        settle(500);
        assertEquals(10, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());

        news.pause();
        settle(100);
        news.resume(); // a row of before can't be tapped while the first page comes again
        // tapText returns false when no shown row has the text, which is what a resumed list that
        // already dropped its old rows gives.
        assertFalse(tapText(list, "集团召开2026年度安全生产总结大会"));
        rows(news.get(), 10);
    }

    @Test
    public void aDepartmentWithoutNewsShowsNoData() {
        // This department has no news on the test server.
        KyfwMessagesListActivity news = openNews("安全通报").get();
        waitUntil(() -> news.getString(R.string.no_data).equals(text(news, R.id.stores_loading)));
        assertTrue(news.findViewById(R.id.stores_loading).isShown());
        // The list is hidden while the loading text shows the no-data message.
        assertEquals(View.GONE, news.findViewById(R.id.listview_messages).getVisibility());
    }

    @Test
    public void anUnknownNewsShowsTheServersErrorAndAPushedNewsGoesBackHome() {
        // The URL extra here holds an int news id, not a string.
        NewsDetailedActivity unknown = Robolectric.buildActivity(NewsDetailedActivity.class,
                new Intent().putExtra("bundle_key_url", 9999)).setup().get();
        // The server's message for an unknown id arrives as a toast, and the title stays empty.
        waitUntil(() -> "新闻不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(unknown, R.id.title));

        NewsDetailedActivity pushed = Robolectric.buildActivity(NewsDetailedActivity.class,
                new Intent().putExtra("bundle_key_url", 2001).putExtra("is_from_push", true)).setup().get();
        waitUntil(() -> text(pushed, R.id.content).length() > 0);
        assertEquals("运营部调整早高峰行车间隔", text(pushed, R.id.title));
        // Back from a news opened by push finishes the detail screen and starts Home.
        pushed.onBackPressed();
        assertTrue(pushed.isFinishing());
        assertEquals(HomeActivity.class.getName(), peekStarted().getComponent().getClassName());
    }
}
