/*
 * Drives the salary screen end to end against the test server. A logged-in session opens it from
 * Home, and the list is checked for the current month. A tap on a month cell then reloads the list
 * for that month. A month with no data must show the empty text and hide the list. The two helpers
 * read rows through the adapter and choose the grid for a month's year before tapping.
 */
package com.zalnetec.metro.app;

import static com.zalnetec.metro.AppDriver.tapText;
import static com.zalnetec.metro.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnetec.metro.AppTestBase;
import com.zalnetec.metro.R;

import java.time.YearMonth;

import org.junit.Test;

public class GongziTest extends AppTestBase {

    /** A row of two items as the screen's list draws it. */
    private static String row(ListView list, int i) {
        // Builds the row view fresh from the adapter with no convert view, so rows that are not
        // laid out on screen can still be read.
        View v = list.getAdapter().getView(i, null, list);
        return ((TextView) v.findViewById(R.id.leftText)).getText() + " | " + ((TextView) v.findViewById(R.id.rightText)).getText();
    }

    /** Taps the month in this year's grid or last year's, once the grid is laid out. */
    private static void tapMonth(GongziActivity screen, YearMonth ym) {
        // grid1 holds the current calendar year and grid2 any other year, so January minus one
        // month, which is December of last year, lands in grid2.
        GridView grid = screen.findViewById(ym.getYear() == YearMonth.now().getYear() ? R.id.grid1 : R.id.grid2);
        // Tapping before every cell has a child view could miss the wanted month, so the count of
        // laid-out children must first equal the adapter's count.
        waitUntil(() -> grid.getChildCount() == grid.getAdapter().getCount());
        assertTrue(tapText(grid, ym.getMonthValue() + "月"));
    }

    @Test
    public void salaryOfThisMonthThenAnotherMonthThenAnEmptyOne() throws Exception {
        session("zhangwei", "123456");
        GongziActivity screen = openFromHome("工资查询");
        ListView list = screen.findViewById(R.id.list);
        YearMonth now = YearMonth.now();
        TextView time = screen.findViewById(R.id.time);
        assertEquals(now.getYear() + "年" + now.getMonthValue() + "月份工资", time.getText().toString());
        // Rows arrive asynchronously; this account's month gives five rows of two items each.
        waitUntil(() -> list.getAdapter().getCount() == 5);
        assertEquals("基本工资 : 5200.0 | 岗位工资 : 1800.0", row(list, 0));
        assertEquals("绩效 : 2350.0 | 交通补贴 : 300.0", row(list, 1));
        // Index 4 is the last of the five rows.
        assertEquals("失业金 : 40.0 | 个人所得税 : 236.0", row(list, 4));
        assertEquals("姓名：张伟", ((TextView) screen.findViewById(R.id.name)).getText().toString());

        YearMonth before = now.minusMonths(1);
        tapMonth(screen, before);
        assertEquals(before.getYear() + "年" + before.getMonthValue() + "月份工资", time.getText().toString());
        // The previous month also has five rows, so the count alone can't show that the reload
        // finished; the changed value in row 1 shows the new month arrived.
        waitUntil(() -> list.getAdapter().getCount() == 5 && row(list, 1).startsWith("绩效 : 2100.0"));

        // January of last year has no salary data on the test server.
        tapMonth(screen, YearMonth.of(now.getYear() - 1, 1));
        waitUntil(() -> screen.findViewById(R.id.emptyText).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, list.getVisibility());
    }
}
