/*
 * Robolectric tests for the learning-materials screens, driven from Home's command grid through
 * the list screen and into a file's detail screen. The first test follows one file through its
 * title colour, its detail, the colour change after reading, and paging, including a page
 * requested just before the screen pauses. The second test opens a detail screen for an id the
 * server rejects. The helpers all find views by resource id: rows waits on the list's wrapped
 * adapter count, row and color search only the rows laid out now, and text reads a screen's label.
 */
package com.zalnetec.metro.learning;

import static com.zalnetec.metro.AppDriver.next;
import static com.zalnetec.metro.AppDriver.peekStarted;
import static com.zalnetec.metro.AppDriver.settle;
import static com.zalnetec.metro.AppDriver.tapText;
import static com.zalnetec.metro.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.zalnetec.metro.AppTestBase;
import com.zalnetec.metro.R;
import com.zalnetec.metro.widget.DataLoadListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LearningTest extends AppTestBase {

    /**
     * Waits until the adapter inside the header/footer wrapper holds exactly count items and at
     * least one row view is attached. Reading the wrapped adapter leaves the load-more footer out
     * of the count.
     */
    private static DataLoadListView rows(Activity screen, int count) {
        DataLoadListView list = screen.findViewById(R.id.listview_messages);
        waitUntil(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == count
                && list.getChildCount() > 0);
        return list;
    }

    /** The shown row with this file name, or null. */
    private static View row(DataLoadListView list, String name) {
        // Only attached child views are searched, so a row scrolled off or released is not found;
        // callers scroll with setSelection before looking.
        for (int i = 0; i < list.getChildCount(); i++) {
            // The footer child has no label_title, so label is null there and the row is skipped.
            TextView label = list.getChildAt(i).findViewById(R.id.label_title);
            if (label != null && name.equals(label.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static int color(DataLoadListView list, String name) {
        View row = row(list, name);
        // Returns 0 when the row is not shown; 0 matches neither resource colour, so a missing row
        // fails the colour assertion instead of throwing.
        return row == null ? 0 : ((TextView) row.findViewById(R.id.label_title)).getCurrentTextColor();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void filesArePagedWithTypeAndStateAndOpeningOneShowsItAndMarksItLearnt() throws Exception {
        session("zhangwei", "123456");
        // In this data red marks a file not yet learnt and black one already learnt: the second
        // file starts red and must turn black after it is opened.
        int red = RuntimeEnvironment.getApplication().getColor(R.color.red);
        int black = RuntimeEnvironment.getApplication().getColor(R.color.black);
        assertTrue(tapText(home().findViewById(R.id.gridview_cmd), "学习资料"));
        // Tapping the grid item only records the started intent; building the activity from that
        // intent keeps whatever extras Home put in it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<LearningMaterialsListActivity> files =
                Robolectric.buildActivity(LearningMaterialsListActivity.class, intent).setup();
        assertEquals("学习资料", text(files.get(), R.id.tmiddleText));
        // The first page holds 10 rows.
        DataLoadListView list = rows(files.get(), 10);
        View first = list.getChildAt(0);
        assertEquals("关于加强冬季运营安全管理的通知", ((TextView) first.findViewById(R.id.label_title)).getText().toString());
        assertEquals("通知", ((TextView) first.findViewById(R.id.label_type)).getText().toString());
        assertEquals(black, color(list, "关于加强冬季运营安全管理的通知"));
        assertEquals(red, color(list, "车站客流组织工作指引"));

        assertTrue(tapText(list, "车站客流组织工作指引"));
        waitUntil(() -> peekStarted() != null);
        // Pausing here mirrors the list going behind the detail screen the tap started.
        files.pause();
        // The list lets go of the rows its pause cleared: a tap on a stale row would find no item.
        waitUntil(() -> row(list, "车站客流组织工作指引") == null);
        LearningMaterialsDetailedActivity detail = next();
        // The detail loads its content asynchronously; title and time are read only after the
        // content has arrived.
        waitUntil(() -> text(detail, R.id.content).length() > 0);
        assertEquals("车站客流组织工作指引", text(detail, R.id.title));
        assertEquals("2026-11-24", text(detail, R.id.time_tv));
        assertEquals("大客流情况下，车站应按照三级控制原则，逐级启动限流措施。", text(detail, R.id.content).trim());
        // The back arrow in the title bar finishes the detail screen.
        detail.findViewById(R.id.tleftImage).performClick();
        assertTrue(detail.isFinishing());
        // On resume the list reloads its first page, which must now show the opened file as
        // learnt.
        files.resume();
        rows(files.get(), 10);
        // Scrolling to the top makes sure the opened file's row is attached, so color can find it.
        list.setSelection(0);
        waitUntil(() -> color(list, "车站客流组织工作指引") == black);

        Button more = list.getFooterButton();
        // Position 10 is just past the 10 rows, which brings the footer with its load-more button
        // into view.
        list.setSelection(10);
        waitUntil(more::isShown);
        // Left while the next page loads: on return the list holds the first page once, and no more.
        assertTrue(tapText(more, files.get().getString(R.string.load_more_text)));
        // Pausing right after the tap leaves the second page still in flight when the screen
        // reloads on resume.
        files.pause();
        files.resume();
        rows(files.get(), 10);
        settle(300);
        // After the 300 ms settle the list must still hold exactly 10 rows: the late second page
        // must not be added on top of the reloaded first page.
        assertEquals(10, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
        list.setSelection(10);
        waitUntil(more::isShown);
        assertTrue(tapText(more, files.get().getString(R.string.load_more_text)));
        // The second page adds 3 rows, giving 13; a page shorter than 10 is the last one.
        rows(files.get(), 13);
        list.setSelection(12);
        // Index 12 is the last of the 13 rows; the wait lets it get laid out before it is read.
        waitUntil(() -> row(list, "保密工作管理规定") != null);
        assertEquals("制度", ((TextView) row(list, "保密工作管理规定").findViewById(R.id.label_type)).getText().toString());
        // With the last page loaded the footer is removed.
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void anUnknownFileShowsTheServersError() throws Exception {
        session("zhangwei", "123456");
        // The detail screen is built directly with the id 999 in the bundle_key_url extra, without
        // passing through the list.
        LearningMaterialsDetailedActivity unknown = Robolectric.buildActivity(LearningMaterialsDetailedActivity.class,
                new Intent().putExtra("bundle_key_url", 999)).setup().get();
        // The server's error text reaches the user as a toast, and the title stays empty because
        // no file was shown.
        waitUntil(() -> "文件不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(unknown, R.id.title));
    }
}
