package com.zalnetec.metro.meetings;

import static com.zalnetec.metro.AppDriver.dump;
import static com.zalnetec.metro.AppDriver.next;
import static com.zalnetec.metro.AppDriver.peekStarted;
import static com.zalnetec.metro.AppDriver.popup;
import static com.zalnetec.metro.AppDriver.settle;
import static com.zalnetec.metro.AppDriver.tapText;
import static com.zalnetec.metro.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalnetec.metro.AppTestBase;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.widget.DataLoadListView;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 to 12: my meetings, meetings I booked, meeting rooms and booking a meeting. */
public class MeetingsTest extends AppTestBase {

    /** Taps 会议管理 on Home, then this item of its sub-grid, and opens the screen it starts. */
    private <T extends Activity> T open(String item) {
        // 会议管理 does not start a screen; it opens a popup whose own grid holds the items.
        assertTrue(tapText(home().findViewById(R.id.gridview_cmd), "会议管理"));
        GridView sub = popup().getContentView().findViewById(R.id.gridview_sub);
        // The sub grid fills its cells after the popup appears, so the tap waits for them.
        waitUntil(() -> sub.getChildCount() > 0);
        assertTrue(tapText(sub, item));
        return next();
    }

    /** The list of a screen once its first rows are laid out. */
    private static ListView rows(View root, int id) {
        ListView list = root.findViewById(id);
        // Hidden wizard steps can still hold rows; requiring isShown makes sure the list belongs
        // to the step now on screen.
        waitUntil(() -> list.isShown() && list.getChildCount() > 0);
        return list;
    }

    /** The shown view with this text under root, or null. */
    private static TextView find(View root, String text) {
        // Depth-first search in which only shown views match, so text inside a collapsed group or
        // a hidden step is ignored.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Loads every page by tapping the list's "load more" footer; returns the rows loaded. */
    private static int loadAll(DataLoadListView list) {
        // The footer is removed once the last page is in. Each click waits for the count to change
        // or the footer to go, so a last page that adds nothing still ends the loop. After that
        // getCount counts rows only; for my meetings the pages of 10 and 2 give 12.
        while (list.getFooterViewsCount() > 0) {
            int before = list.getCount();
            list.getFooterButton().performClick();
            waitUntil(() -> list.getCount() != before || list.getFooterViewsCount() == 0);
        }
        return list.getCount();
    }

    /** Taps a row (rows post their taps to a handler) or a button and lets the main looper run. */
    private static void tap(View root, String text) {
        assertTrue(text, tapText(root, text));
        // Row taps are posted to a handler, so the main looper is idled to run them before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(Activity a) {
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View step(MeetingBookingActivity a, int fragment) {
        // Each wizard step is a fragment placed in the container with this id; its root view is
        // returned.
        return a.getFragmentManager().findFragmentById(fragment).getView();
    }

    /** Opens the time picker of a field, picks the date and half day and confirms. */
    private static void pickTime(MeetingBookingActivity a, int field, String date, boolean afternoon) {
        // Dates are unpadded year-month-day; the month is lowered by one because DatePicker months
        // count from zero, so a month of 2 is passed as 1.
        String[] ymd = date.split("-");
        a.findViewById(field).performClick();
        // The click on the field shows the picker, which is then the latest dialog.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(Integer.parseInt(ymd[0]),
                Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        ((RadioGroup) picker.findViewById(R.id.timeGroup)).check(afternoon ? R.id.radioAfternoon : R.id.radioMorning);
        // The positive button writes the chosen date and half day back into the field; idling lets
        // anything it posts run.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the first step for a period of half days and goes on to the rooms free then. */
    private static ListView toRooms(MeetingBookingActivity a, String name, String begin, boolean beginPm,
            String end, boolean endPm) {
        ((EditText) a.findViewById(R.id.et_meeting_name)).setText(name);
        ((EditText) a.findViewById(R.id.et_meeting_hold)).setText("张伟");
        pickTime(a, R.id.et_meeting_time_begin, begin, beginPm);
        pickTime(a, R.id.et_meeting_time_end, end, endPm);
        // The next button sits inside the first step's fragment, not in the activity layout.
        View next = step(a, R.id.frag_meeting_content).findViewById(R.id.btn_next);
        // Next is enabled only once both times are set.
        assertTrue(next.isEnabled());
        next.performClick();
        return rows(step(a, R.id.frag_meeting_sites), R.id.listview_messages);
    }

    /** Chooses the room and goes on to the people tree, laid out. */
    private static ExpandableListView toMembers(MeetingBookingActivity a, ListView rooms, String room) {
        // The room tap goes through a handler, so the test waits until the activity has recorded
        // the chosen room before moving on.
        tap(rooms, room);
        waitUntil(() -> a.getMeetingSite().equals(room));
        step(a, R.id.frag_meeting_sites).findViewById(R.id.btn_next).performClick();
        // The members step shows an expandable tree of people grouped by department.
        return (ExpandableListView) rows(step(a, R.id.frag_meeting_members), R.id.expandlist);
    }

    /** Opens a department group of the tree and taps these people in it. */
    private static void pick(ExpandableListView tree, String group, String... people) {
        // Tapping a group expands it; its people appear only after that, hence the wait on the
        // first name.
        assertTrue(tapText(tree, group));
        waitUntil(() -> find(tree, people[0]) != null);
        for (String person : people) {
            // find returns only shown views, so a person who is not in the expanded group makes
            // performClick fail on null.
            assertTrue(find(tree, person).performClick());
        }
    }

    private static String shown(Activity a) {
        return dump(a.getWindow().getDecorView());
    }

    /** Books a room for a morning as another user, through the service. */
    private void book(int siteId, String date) throws Exception {
        // One morning on a single day, with the room given by siteId; the test of a failed submit
        // shows that site 2 is 第二会议室.
        JSONObject meeting = new JSONObject().put("MeetingName", "抢先").put("MeetingBeginDate", date)
                .put("StartType", "上午").put("MeetingEndDate", date).put("EndType", "上午")
                .put("SiteId", siteId).put("MeetingUser", "4");
        // Signed in as a different user, so the app's own user did not make this booking.
        JSONObject answer = post("/BGS_Service.aspx", new JSONObject().put("action", "BGS_HY_Scheduled")
                .put("LoginId", server.getLoginId("chenjing")).put("ScheduledModel", meeting));
        assertEquals("Sucess", answer.getString("State"));
    }

    @Test
    public void myMeetingsArePagedAndARowOpensItsDetail() throws Exception {
        session("zhangwei", "123456");
        MyMeetingsListActivity list = open("我的会议");
        DataLoadListView rows = (DataLoadListView) rows(list.getWindow().getDecorView(), R.id.listview_messages);
        // The first page holds 10 rows, not counting the footer; loading every page brings the
        // total to 12.
        assertEquals(10, rows.getCount() - rows.getFooterViewsCount());
        assertEquals(12, loadAll(rows));

        tap(rows, "公文处理培训");
        MyMeetingDetailedActivity detail = next();
        TextView members = detail.findViewById(R.id.meeting_members);
        waitUntil(() -> members.length() > 0);
        // The detail fills its people last, so once members has text the whole screen can be
        // compared.
        assertEquals("\n会议详情\n会议名称：公文处理培训\n主持人：陈静\n开始时间：2026-12-22 上午\n结束时间：2026-12-22 下午"
                + "\n地点：第二会议室\n参会人员：\n李娜，陈静，张伟", shown(detail));
    }

    @Test
    public void bookedMeetingsShowTheirStateAndARowOpensItsDetail() throws Exception {
        session("zhangwei", "123456");
        MyBookingMeetingsListActivity list = open("我预定的会议");
        DataLoadListView rows = (DataLoadListView) rows(list.getWindow().getDecorView(), R.id.listview_messages);
        assertEquals(11, loadAll(rows));
        String text = shown(list);
        // Each row shows its review state next to the meeting name.
        assertTrue(text, text.contains("会议名称：新线开通筹备会 | 审核通过 | 时间：2027-01-05 上午 ~ 2027-01-05 下午 | 地点：第一会议室"));
        assertTrue(text, text.contains("会议名称：年度运营总结会 | 未审核"));

        tap(rows, "会议名称：新线开通筹备会");
        MyBookingMeetingDetailedActivity detail = next();
        TextView members = detail.findViewById(R.id.meeting_members);
        waitUntil(() -> members.length() > 0);
        assertEquals("\n会议详情\n会议名称：新线开通筹备会\n发布人：张伟\n创建时间：2026-12-16 16:20\n参会人员：\n张伟，王强，陈静",
                shown(detail));
    }

    @Test
    public void roomsShowTheirNotesAndTheirBookingsOrTheNotInUseToast() throws Exception {
        session("zhangwei", "123456");
        MeetingSitesListActivity sites = open("会议室");
        ListView rooms = rows(sites.getWindow().getDecorView(), R.id.listview_messages);
        String text = shown(sites);
        // Each room row shows its name with its note.
        assertTrue(text, text.contains("第一会议室 | 办公楼三楼，可容纳20人，配有投影仪和视频会议设备"));
        assertTrue(text, text.contains("小会议室 | 办公楼二楼，可容纳6人，暂无预定"));

        tap(rooms, "第二会议室");
        // A room that has bookings opens an alert dialog listing them instead of a new screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ListView bookings = dialog.getListView();
        waitUntil(() -> bookings.getChildCount() > 0);
        text = dump(bookings);
        assertTrue(text, text.startsWith("\n  - | 班组长座谈会 | 时间：2026-10-15 上午 ~ 2026-10-15 上午 | 部门： | 调度科 | 预定人： | 张伟"));
        // Four entries: the assertion message notes that the refused booking holds no room.
        assertEquals("four bookings; the refused one holds no room", 4, bookings.getAdapter().getCount());
        dialog.dismiss();

        tap(rooms, "小会议室");
        // A room with no bookings shows a toast and no dialog.
        assertEquals("该会议室暂无使用安排", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookingThroughTheWizardShowsInBothListsAndBlocksTheRoom() throws Exception {
        session("zhangwei", "123456");
        MeetingBookingActivity a = open("会议预定");
        View next = step(a, R.id.frag_meeting_content).findViewById(R.id.btn_next);
        // Next stays disabled until the required fields are filled.
        assertFalse(next.isEnabled());
        ((EditText) a.findViewById(R.id.et_meeting_name)).setText("新系统培训");
        ((EditText) a.findViewById(R.id.et_meeting_hold)).setText("张伟");
        pickTime(a, R.id.et_meeting_time_begin, "2027-2-5", false);
        assertFalse("no next step without the end time", next.isEnabled());
        // toRooms sets the name and begin time again and adds the end time, which makes next
        // available.
        ListView rooms = toRooms(a, "新系统培训", "2027-2-5", false, "2027-2-5", true);
        // The activity keeps the begin time as the date, two spaces and the half-day label.
        assertEquals("2027-2-5  上午", a.getMeetingTimeBegin());
        ExpandableListView tree = toMembers(a, rooms, "第一会议室");
        pick(tree, "综合办公室", "陈静", "李娜");
        step(a, R.id.frag_meeting_members).findViewById(R.id.btn_submit).performClick();
        waitUntil(() -> peekStarted() != null);
        assertTrue(a.isFinishing());

        MyBookingMeetingsListActivity booked = next();
        rows(booked.getWindow().getDecorView(), R.id.listview_messages);
        // The new booking is listed as not yet reviewed, with the times and room chosen in the
        // wizard.
        assertTrue(shown(booked).contains("\n  - | 会议名称：新系统培训 | 未审核 | 时间：2027-02-05 上午 ~ 2027-02-05 下午 | 地点：第一会议室 | 主持人：张伟\n"));

        MeetingBookingActivity again = open("会议预定");
        // The new request starts on the afternoon the booking above already holds, so that
        // booking's room must not be offered.
        String offered = dump(toRooms(again, "再订", "2027-2-5", true, "2027-2-6", false));
        assertFalse(offered, offered.contains("第一会议室"));
        assertTrue(offered, offered.contains("第二会议室"));

        // A person chosen in the wizard sees the meeting among their own meetings.
        session("lina", "lina2024");
        MyMeetingsListActivity mine = open("我的会议");
        rows(mine.getWindow().getDecorView(), R.id.listview_messages);
        assertTrue(shown(mine).contains("\n  - | 新系统培训 | 时间：2027-02-05 上午 ~ 2027-02-05 下午 | 地点：第一会议室 | 主持人：张伟\n"));
    }

    @Test
    public void aRoomIsOfferedOnlyWhenNoBookingOverlapsAndBackStepsThroughTheWizard() throws Exception {
        session("zhangwei", "123456");
        MeetingBookingActivity a = open("会议预定");
        // 多功能厅 is booked 2026-12-28 morning to 2026-12-29 afternoon.
        String offered = dump(toRooms(a, "交接会", "2026-12-29", true, "2026-12-30", false));
        assertFalse(offered, offered.contains("多功能厅"));
        assertTrue(offered, offered.contains("第一会议室"));

        // Back from the rooms step returns to the first step instead of leaving the wizard.
        back(a);
        assertTrue(step(a, R.id.frag_meeting_content).isShown());
        // 第一会议室 is booked the morning of 2026-12-01 only.
        offered = dump(toRooms(a, "交接会", "2026-12-1", true, "2026-12-1", true));
        assertTrue(offered, offered.contains("第一会议室") && offered.contains("多功能厅"));

        toMembers(a, (ListView) step(a, R.id.frag_meeting_sites).findViewById(R.id.listview_messages), "第一会议室");
        // Each back press goes one step toward the first step; only a back press on the first step
        // finishes the activity.
        back(a);
        assertTrue(step(a, R.id.frag_meeting_sites).isShown());
        back(a);
        assertTrue(step(a, R.id.frag_meeting_content).isShown());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aFailedSubmitKeepsTheScreenAndTheChosenPeopleAreSentById() throws Exception {
        session("zhangwei", "123456");
        MeetingBookingActivity a = open("会议预定");
        ExpandableListView tree = toMembers(a, toRooms(a, "安全检查", "2027-3-1", false, "2027-3-1", false), "第二会议室");
        // The person named twice is tapped twice, and the final check shows that the second tap
        // unchooses them.
        pick(tree, "运营部", "王强", "孙丽", "王强");
        pick(tree, "安全质量部", "刘洋");
        View members = step(a, R.id.frag_meeting_members);
        // Refreshing reloads the tree; 3 groups afterwards shows that the departments are
        // replaced, not appended again.
        members.findViewById(R.id.refreshImage).performClick();
        waitUntil(() -> !members.findViewById(R.id.stores_load_layout).isShown());
        assertEquals("each department once after a refresh", 3, tree.getExpandableListAdapter().getGroupCount());

        // Meanwhile someone else takes the room for that morning.
        book(2, "2027-3-1");

        members.findViewById(R.id.btn_submit).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server refuses the clashing room, and the wizard keeps the members step with nothing
        // started.
        assertEquals("会议室在该时间段已被占用", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertNull(peekStarted());
        assertTrue(members.isShown());

        // A request that fails on its way (here a path the server does not serve) closes the
        // submitting dialog too.
        String web = MetroApplication.METRO_WEB_SERVICE;
        // A path the server does not serve makes the next request fail on its way; the field is
        // static, so it is set back afterwards.
        MetroApplication.METRO_WEB_SERVICE = web + "/gone";
        members.findViewById(R.id.btn_submit).performClick();
        waitUntil(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
        // The submitting dialog must be closed even when the request itself failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        MetroApplication.METRO_WEB_SERVICE = web;

        back(a);
        // The refresh reloads the free rooms, which no longer include the room taken by the other
        // user.
        step(a, R.id.frag_meeting_sites).findViewById(R.id.refreshImage).performClick();
        ListView rooms = rows(step(a, R.id.frag_meeting_sites), R.id.listview_messages);
        assertFalse(dump(rooms).contains("第二会议室"));
        toMembers(a, rooms, "多功能厅");
        members.findViewById(R.id.btn_submit).performClick();
        waitUntil(() -> peekStarted() != null);

        MyBookingMeetingsListActivity booked = next();
        ListView list = rows(booked.getWindow().getDecorView(), R.id.listview_messages);
        tap(list, "会议名称：安全检查");
        MyBookingMeetingDetailedActivity detail = next();
        TextView people = detail.findViewById(R.id.meeting_members);
        waitUntil(() -> people.length() > 0);
        // The people are compared as a set because their order is not checked; the person tapped
        // twice is missing.
        assertEquals(Set.of("孙丽", "刘洋"), Set.of(people.getText().toString().split("，")));
    }

    @Test
    public void theRoomStepListsEachFreeRoomOnceAndSaysWhenNoneIsFree() throws Exception {
        session("zhangwei", "123456");
        MeetingBookingActivity a = open("会议预定");
        ListView rooms = toRooms(a, "交接会", "2026-12-1", true, "2026-12-1", true);
        // Settling lets every answer arrive before the free rooms are counted.
        settle(300);
        int free = rooms.getAdapter().getCount();
        View sites = step(a, R.id.frag_meeting_sites);
        sites.findViewById(R.id.refreshImage).performClick();
        // Two refreshes one after the other put two answers on their way; both arriving must not
        // list any room twice.
        sites.findViewById(R.id.refreshImage).performClick();
        rows(sites, R.id.listview_messages);
        settle(300);
        assertEquals("two quick refreshes list each room once", free, rooms.getAdapter().getCount());

        for (int room : new int[] {1, 2, 3, 5}) {
            // After these four bookings no room is free that morning.
            book(room, "2027-4-1");
        }
        // Back returns to the first step, where only the times are changed.
        back(a);
        pickTime(a, R.id.et_meeting_time_begin, "2027-4-1", false);
        pickTime(a, R.id.et_meeting_time_end, "2027-4-1", false);
        step(a, R.id.frag_meeting_content).findViewById(R.id.btn_next).performClick();
        // With no room free, the rooms step shows its empty text and a refresh control.
        waitUntil(() -> find(sites, "暂无数据") != null);
        assertTrue(sites.findViewById(R.id.stores_load_refresh).isShown());
    }

    @Test
    public void leavingTheWizardDropsTheAnswersStillOnTheirWay() throws Exception {
        session("zhangwei", "123456");
        // Built directly, all three step fragments exist at once, and the members tree loads
        // without the earlier steps being walked.
        ActivityController<MeetingBookingActivity> c = Robolectric.buildActivity(MeetingBookingActivity.class).setup();
        MeetingBookingActivity a = c.get();
        ExpandableListView tree = step(a, R.id.frag_meeting_members).findViewById(R.id.expandlist);
        waitUntil(() -> tree.getExpandableListAdapter().getGroupCount() > 0);
        // From here on every request fails; both refreshes then have failed answers on their way.
        MetroApplication.METRO_WEB_SERVICE += "/gone";
        step(a, R.id.frag_meeting_sites).findViewById(R.id.refreshImage).performClick();
        step(a, R.id.frag_meeting_members).findViewById(R.id.refreshImage).performClick();
        // The activity is destroyed before those answers arrive; settling afterwards lets them
        // land, and the test passes only if nothing throws.
        c.pause().stop().destroy();
        // The failed answers would reach steps no longer attached to a screen.
        settle(500);
        assertTrue(a.isDestroyed());
    }

    @Test
    public void aBookedListCanBeScrolledWhileItReloadsOnReturnFromADetail() throws Exception {
        session("zhangwei", "123456");
        ActivityController<MyBookingMeetingsListActivity> c =
                Robolectric.buildActivity(MyBookingMeetingsListActivity.class).setup();
        DataLoadListView list = (DataLoadListView) rows(c.get().getWindow().getDecorView(), R.id.listview_messages);
        tap(list, "会议名称：新线开通筹备会");
        // Stopping and restarting, as after a return from the detail, makes the list reload while
        // it is being scrolled.
        c.pause().stop();
        c.restart().resume();
        list.scrollListBy(200);
        waitUntil(() -> list.getCount() - list.getFooterViewsCount() > 0);
        settle(300);
        // After reloading, the list holds the first page of 10 rows once.
        assertEquals(10, list.getCount() - list.getFooterViewsCount());
    }

    /**
     * Opens the list screen and leaves it (Home pressed) while its first rows are on their way;
     * they may land before the state is saved. Returns the rows the screen shows once recreated.
     */
    private static int recreatedAfterALateAnswer(Class<? extends Activity> screen) {
        ActivityController<? extends Activity> c =
                Robolectric.buildActivity(screen).create().start().postCreate(null).resume().pause();
        settle(500);
        Bundle saved = new Bundle();
        // State is saved after the answer has landed, then the screen is destroyed and rebuilt
        // from that bundle.
        c.saveInstanceState(saved).stop().destroy();
        Activity again = Robolectric.buildActivity(screen).setup(saved).get();
        ListView list = rows(again.getWindow().getDecorView(), R.id.listview_messages);
        settle(300);
        // Returns the row count without the footer.
        return list.getCount() - list.getFooterViewsCount();
    }

    @Test
    public void listsRecreatedAfterAnAnswerLandedWhilePausedShowEachRowOnce() throws Exception {
        session("zhangwei", "123456");
        // A recreated list must show its first page once: 10 rows for each meeting list and 4
        // rooms.
        assertEquals(10, recreatedAfterALateAnswer(MyMeetingsListActivity.class));
        assertEquals(10, recreatedAfterALateAnswer(MyBookingMeetingsListActivity.class));
        assertEquals(4, recreatedAfterALateAnswer(MeetingSitesListActivity.class));
    }
}
