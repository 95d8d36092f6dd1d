/*
 * Checks the message center, which shows each type's unread count and latest message and opens the
 * list screen with type 1 to 4. The list screen loads one type's messages in pages. pullForMore
 * imitates the user dragging the list up at its bottom to load the next page. The expected texts
 * and counts are the server's seeded messages for the logged-in phone.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.widget.LoadMoreListViewFromBottom;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** 消息中心: unread counts per type, and the messages of a type page by page. */
public class MessageCenterTest extends AppTest {

    /**
     * After starting, the main looper runs for 100 ms, so tasks the screen posts as it opens run
     * before the list is read.
     */
    private static InfoCommonActivity messagesOfType(int type) {
        Bundle extras = new Bundle();
        extras.putInt("type", type);
        InfoCommonActivity screen = start(InfoCommonActivity.class, extras);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen;
    }

    /**
     * The custom widget wraps a plain ListView, and rows are counted and built through that list's
     * adapter.
     */
    private static ListView list(Activity screen) {
        return ((LoadMoreListViewFromBottom) screen.findViewById(R.id.listView)).getListView();
    }

    private static int rows(Activity screen) {
        return list(screen).getAdapter().getCount();
    }

    /**
     * The view for a row is built straight from the adapter with no recycled view, so rows that
     * are not on screen can be read too.
     */
    private static String row(Activity screen, int position, int id) {
        ListView list = list(screen);
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Scrolls to the last message and keeps dragging the list up, as the user does for more. */
    private static void pullForMore(Activity screen) {
        LoadMoreListViewFromBottom view = screen.findViewById(R.id.listView);
        // Selecting the last row and idling first puts the list at its bottom before the drag
        // starts.
        view.getListView().setSelection(rows(screen) - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The gesture is a down at y 400, then fifteen moves from 380 up to 100 in steps of 20,
        // with the event time growing as the finger travels (t+20 at 380, t+300 at 100). The up
        // comes at y 100 and t+400, all at x 100.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int y = 380; y >= 100; y -= 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 - y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 100, 0));
        // Runs whatever the release started, so the caller can wait for the new rows or the toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCenterShowsUnreadCountsPerTypeAndOpensEachType() throws Exception {
        loginAs("13800138001");
        ActivityController<InfoActivity> controller = Robolectric.buildActivity(InfoActivity.class).setup();
        InfoActivity screen = controller.get();
        await(() -> shown(screen, R.id.rl_record));
        // The unread counts seeded for this user: 2 system, 1 account, 1 blacklist and 11 passage
        // records.
        assertEquals("2", text(screen, R.id.sys_point_no));
        assertEquals("1", text(screen, R.id.account_point_no));
        assertEquals("1", text(screen, R.id.blacklist_point_no));
        assertEquals("11", text(screen, R.id.record_point_no));
        assertTrue(shown(screen, R.id.record_point));
        assertEquals("春节免费通行通知", text(screen, R.id.tvSysContent));
        assertEquals("您桂A12345的八桂行卡最新交易：南宁北入，柳州出，99.00元", text(screen, R.id.tvRecordContent));
        assertEquals("2021-01-22 10:10:00", text(screen, R.id.tvRecordDate));

        // Each pair maps a row to the type its intent must carry. getNextStartedActivity takes the
        // intent off the queue, so each click's intent is checked alone.
        int[][] rowsAndTypes = {{R.id.rl_sys, 1}, {R.id.rl_account, 2}, {R.id.rl_blacklist, 3}, {R.id.rl_record, 4}};
        for (int[] rowAndType : rowsAndTypes) {
            click(screen, rowAndType[0]);
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(InfoCommonActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(rowAndType[1], next.getExtras().getInt("type"));
        }

        InfoCommonActivity records = messagesOfType(4);
        await(() -> rows(records) == 10);
        // Once the first page of 10 records has been viewed, pausing and resuming the center
        // reloads the counts, and the record count falls from 11 to 1.
        controller.pause().resume();
        await(() -> "1".equals(text(screen, R.id.record_point_no)));
    }

    @Test
    public void passageRecordsComePageByPage() throws Exception {
        loginAs("13800138001");
        InfoCommonActivity screen = messagesOfType(4);
        assertEquals("通行记录", text(screen, R.id.tvBaseTitle));
        await(() -> rows(screen) == 10);
        // Row 0 is the newest passage; the fee is shown as a whole number of yuan with the entry
        // and exit time next to each station.
        assertEquals("99元", row(screen, 0, R.id.money));
        assertEquals("2021-01-22 08:10:00,南宁北入", row(screen, 0, R.id.entrance_content));
        assertEquals("2021-01-22 10:10:00,柳州出", row(screen, 0, R.id.exit_content));
        assertEquals("50元", row(screen, 0, R.id.balance_content));

        // The first page holds 10 rows. The first pull adds the eleventh and last record; the
        // second finds nothing, shows the no-more toast and leaves the count at 11.
        pullForMore(screen);
        await(() -> rows(screen) == 11);
        assertEquals("2021-01-02 08:00:00,南宁北入", row(screen, 10, R.id.entrance_content));
        pullForMore(screen);
        assertEquals("无更多信息", toast());
        assertEquals(11, rows(screen));
    }

    @Test
    public void systemMessagesAndAnEmptyType() throws Exception {
        loginAs("13800138002");
        InfoCommonActivity system = messagesOfType(1);
        assertEquals("系统消息", text(system, R.id.tvBaseTitle));
        await(() -> rows(system) == 2);
        assertEquals("春节免费通行通知", row(system, 0, R.id.tv_system_info_title));
        assertEquals("2021-01-20 09:00:00", row(system, 0, R.id.tv_system_info_time));
        assertEquals("自2月1日起客服热线服务时间为8:00-22:00。", row(system, 1, R.id.tv_system_info_content));
        // Two system messages are fewer than a page, so pulling for more at once gives the no-more
        // toast.
        pullForMore(system);
        assertEquals("无更多信息", toast());

        InfoCommonActivity account = messagesOfType(2);
        // This user has no messages of type 2, so the empty tip is shown and the adapter has no
        // rows.
        await(() -> shown(account, R.id.tip_layout));
        assertEquals(0, rows(account));
    }
}
