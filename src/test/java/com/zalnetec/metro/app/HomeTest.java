/*
 * Checks Home's command grid against the server's message types. It covers the top-level count,
 * the unread flags, the sub-grid popup that a group opens, and that each leaf starts its screen
 * with the title, department and URL extras that screen reads. Another test walks the settings
 * popup and then logout. Each test starts from the session made in the setup method. Every tap is
 * followed by taking the next started intent from Robolectric's queue, so taps and intents stay
 * paired.
 */
package com.zalnetec.metro.app;

import static com.zalnetec.metro.AppDriver.popup;
import static com.zalnetec.metro.AppDriver.tapText;
import static com.zalnetec.metro.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.zalnetec.metro.AppTestBase;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.entity.MessageTypeInfo;
import com.zalnetec.metro.learning.LearningMaterialsListActivity;
import com.zalnetec.metro.meetings.MeetingBookingActivity;
import com.zalnetec.metro.meetings.MeetingSitesListActivity;
import com.zalnetec.metro.meetings.MyBookingMeetingsListActivity;
import com.zalnetec.metro.meetings.MyMeetingsListActivity;
import com.zalnetec.metro.utils.SharePreUtils;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends AppTestBase {

    @Before
    public void logIn() throws Exception {
        session("zhangwei", "123456");
    }

    /**
     * Takes the next started-activity intent from Robolectric's application shadow, null when none
     * is left.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Searches only laid-out children by label text; a name not found fails the test with an
     * AssertionError instead of returning null.
     */
    private static View item(GridView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (name.equals(((android.widget.TextView) child.findViewById(R.id.label)).getText().toString())) {
                return child;
            }
        }
        throw new AssertionError(name + " not in the grid");
    }

    /** The sub-grid that a group opens, once laid out. */
    private static GridView subGrid() {
        // Reads the popup that the last group tap opened; its grid fills only after layout, so
        // callers get it once it has children.
        GridView sub = popup().getContentView().findViewById(R.id.gridview_sub);
        waitUntil(() -> sub.getChildCount() > 0);
        return sub;
    }

    @Test
    public void gridShowsTheServersTypesWithUnreadFlags() {
        HomeActivity home = home();
        GridView grid = home.findViewById(R.id.gridview_cmd);
        // The server's type tree gives five top-level entries.
        assertEquals(5, grid.getAdapter().getCount());
        // The flags change only after the unread state arrives, so the wait comes before the
        // checks.
        waitUntil(() -> item(grid, "新闻中心").findViewById(R.id.unread_flag).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, item(grid, "新闻中心").findViewById(R.id.unread_flag).getVisibility());
        assertEquals(View.VISIBLE, item(grid, "学习资料").findViewById(R.id.unread_flag).getVisibility());
        assertEquals(View.INVISIBLE, item(grid, "会议管理").findViewById(R.id.unread_flag).getVisibility());

        assertTrue(tapText(grid, "新闻中心"));
        GridView sub = subGrid();
        assertTrue(popup().isShowing());
        assertEquals(3, sub.getAdapter().getCount());
        // A group flagged unread can still hold a child with nothing unread, as this one shows.
        assertEquals(View.INVISIBLE, item(sub, "安全通报").findViewById(R.id.unread_flag).getVisibility());
    }

    @Test
    public void everyLeafOpensItsScreenWithTheExtrasItReads() {
        // Expected screen per leaf type number; types 8 to 10 share the training screen and differ
        // only in the page URL checked below.
        Map<Integer, Class<?>> screens = Map.of(1, KyfwMessagesListActivity.class,
                2, LearningMaterialsListActivity.class, 3, MyMeetingsListActivity.class,
                4, MyBookingMeetingsListActivity.class, 5, MeetingSitesListActivity.class,
                6, MeetingBookingActivity.class, 7, GongziActivity.class, 8, TrainingActivity.class,
                9, TrainingActivity.class, 10, TrainingActivity.class);
        String training = MetroApplication.METRO_TRAINING_SERVICE + "/ReceptionShow/";
        Map<Integer, String> pages = Map.of(8, "FileList.aspx", 9, "VideoOrFileItem_List.aspx",
                10, "ItemHaveDone_List.aspx");
        HomeActivity home = home();
        GridView grid = home.findViewById(R.id.gridview_cmd);
        int leaves = 0;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            MessageTypeInfo.MessageNode node = (MessageTypeInfo.MessageNode) grid.getAdapter().getItem(i);
            // A node with children opens a sub-grid; a node without children is its own single
            // leaf, hence the one-element list in the loop.
            boolean group = !node.Children.isEmpty();
            assertTrue(tapText(grid, node.TypeName));
            for (MessageTypeInfo.MessageNode leaf : group ? node.Children : java.util.List.of(node)) {
                if (group) {
                    assertTrue(tapText(subGrid(), leaf.TypeName));
                }
                Intent intent = started();
                // The leaf's name is the assertion message, so a mismatch names the item.
                assertEquals(leaf.TypeName, screens.get(leaf.Type).getName(), intent.getComponent().getClassName());
                assertEquals(leaf.TypeName, intent.getStringExtra("bundle_key_title"));
                // Only type 1 carries a department id; the default -1 makes a missing extra fail
                // the check.
                if (leaf.Type == 1) {
                    assertEquals(leaf.DepartmentId, intent.getIntExtra("bundle_key_departmentid", -1));
                }
                if (pages.containsKey(leaf.Type)) {
                    // The expected URL joins the training service root, the page for the type and
                    // the current login id.
                    assertEquals(training + pages.get(leaf.Type) + "?UserId=" + MetroApplication.sLoginInfo.LoginId,
                            intent.getStringExtra("bundle_key_url"));
                }
                leaves++;
                // Tapping a child leaves the sub-grid, so the group is tapped again to reopen it
                // before every child except the last.
                if (group && leaf != node.Children.get(node.Children.size() - 1)) {
                    assertTrue(tapText(grid, node.TypeName));
                }
            }
        }
        // Twelve leaves in all across the top-level entries.
        assertEquals(12, leaves);
    }

    @Test
    public void settingsPopupOpensEachScreenAndLogoutEndsTheSession() {
        // Stored credentials let the end of the test check that logout clears the saved name.
        SharePreUtils.setUserName("zhangwei");
        SharePreUtils.setPassword("123456");
        HomeActivity home = home();
        Map<Integer, Class<?>> items = Map.of(R.id.personal_info, PersonalInfoActivity.class,
                R.id.changepass, ChangePassActivity.class, R.id.bind_mail, BindmailActivity.class,
                R.id.feedback, FeedbackActivity.class, R.id.about, AboutActivity.class);
        // Map.of has no fixed order, which is harmless because each entry reopens the popup from
        // the title bar.
        for (Map.Entry<Integer, Class<?>> item : items.entrySet()) {
            home.findViewById(R.id.trightImage).performClick();
            assertTrue(popup().isShowing());
            popup().getContentView().findViewById(item.getKey()).performClick();
            // Choosing an item must close the popup before its screen starts.
            assertFalse(popup().isShowing());
            assertEquals(item.getValue().getName(), started().getComponent().getClassName());
        }

        home.findViewById(R.id.trightImage).performClick();
        popup().getContentView().findViewById(R.id.logout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the tasks queued on the main thread, so the work the confirm button started has
        // finished before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Login id 0 means no session.
        assertEquals(0, MetroApplication.sLoginInfo.LoginId);
        assertEquals("", SharePreUtils.getUserName());
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
