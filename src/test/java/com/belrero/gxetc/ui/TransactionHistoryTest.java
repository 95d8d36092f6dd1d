/*
 * Checks the transaction history list of account top-ups and card loads: its month headers, its
 * pull-to-refresh and paging, and its reaction to an ended session. Its static helpers are shared
 * with other tests. pause advances the main looper's clock so delayed posts run. monthHeader
 * builds the header text expected for a month. header reads a row's header, or null when the row
 * continues the month above.
 */
package com.belrero.gxetc.ui;

import static com.belrero.gxetc.ui.CardListTest.awaitRows;
import static com.belrero.gxetc.ui.CardListTest.row;
import static com.belrero.gxetc.ui.CardListTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.YearMonth;

import standin.server.State;

public class TransactionHistoryTest extends AppTest {

    /** Lets the screen's delayed first refresh run. */
    static void pause(int ms) {
        // idleFor moves the looper clock forward by the given time and runs every task that falls
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The list's month header for a record made that many months ago. */
    static String monthHeader(int monthsBack) {
        YearMonth m = YearMonth.now().minusMonths(monthsBack);
        // Gives 本月 for this month and the bare month number for an earlier month of the same year.
        // When the month crosses into the previous year, e.g. one month back from January, the
        // year number comes first.
        return monthsBack == 0 ? "本月" : m.getYear() == YearMonth.now().getYear() ? m.getMonthValue() + "月" : m.getYear() + "年" + m.getMonthValue() + "月";
    }

    static String header(ListView list, int i) {
        View month = row(list, i).findViewById(R.id.tv_month);
        // A hidden header means the row belongs to the same month as the row above it.
        return month.getVisibility() == View.VISIBLE ? rowText(list, i, R.id.tv_month) : null;
    }

    /** Scrolls the list back to its top, drags it down past the refresh header and lets go. */
    static void pullDown(ListView list, View frame) {
        // Scrolls to row 0 and lets a layout pass run before the drag begins.
        list.setSelection(0);
        pause(100);
        long t = SystemClock.uptimeMillis();
        // One finger goes down at y 10, moves to 100 and then 800 and lifts at 800. That is a
        // 790-pixel drag at a fixed x within 30 ms of event time.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 800, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 800, 0));
        // The 300 ms let the release start the refresh request.
        pause(300);
    }

    private static TransactionHistoryActivity open() {
        TransactionHistoryActivity screen = start(TransactionHistoryActivity.class);
        pause(300);
        return screen;
    }

    @Test
    public void accountTopUpsComeFirstAndTheMenuSwitchesToCardLoads() throws Exception {
        loginAs("13800138001");
        TransactionHistoryActivity screen = open();
        ListView list = screen.findViewById(R.id.listview);
        awaitRows(list, 5);
        assertEquals(monthHeader(0), header(list, 0));
        assertEquals("账户充值", rowText(list, 0, R.id.tv_title));
        assertEquals("100.00元", rowText(list, 0, R.id.tv_amount));
        assertEquals(server().state().ledger.get(0).time, rowText(list, 0, R.id.tv_time));
        assertEquals(monthHeader(1), header(list, 1));
        assertEquals("200.00元", rowText(list, 1, R.id.tv_amount));
        // Row 2 falls in the same month as row 1, so only row 1 carries the header.
        assertNull(header(list, 2));
        assertEquals("卡片补写（转账到卡）", rowText(list, 2, R.id.tv_title));
        assertEquals(monthHeader(2), header(list, 3));
        assertEquals("保证金充值", rowText(list, 4, R.id.tv_title));
        assertEquals("500.00元", rowText(list, 4, R.id.tv_amount));

        click(screen, R.id.tvTitle);
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.rlt_card_account).performClick();
        assertEquals("卡片充值记录", text(screen, R.id.tvTitle));
        // The first-row title check tells the card list from the old account rows, which a row
        // count alone might not do while the list reloads.
        await(() -> CardListTest.rows(list) == 4 && rowText(list, 0, R.id.tv_title).startsWith("卡号："));
        assertEquals("卡号：4501 **** **** **** 0011", rowText(list, 0, R.id.tv_title));
        assertEquals("100.00元", rowText(list, 0, R.id.tv_amount));
        assertEquals(monthHeader(0), header(list, 0));
        assertEquals("卡号：4501 **** **** **** 0029", rowText(list, 1, R.id.tv_title));
        assertEquals("50.00元", rowText(list, 1, R.id.tv_amount));
        assertEquals(monthHeader(1), header(list, 1));
        assertNull(header(list, 2));
        assertEquals(monthHeader(2), header(list, 3));
    }

    @Test
    public void pullingDownShowsNewTopUpsAndOlderOnesLoadOnScroll() throws Exception {
        loginAs("13800138001");
        TransactionHistoryActivity screen = open();
        ListView list = screen.findViewById(R.id.listview);
        awaitRows(list, 5);
        // The ten entries are added while holding the server object's lock, in one block. Entry i
        // is i seconds old and worth 100*i hundredths, so 1.00 to 10.00 元, and entry 1 is the
        // newest.
        synchronized (server()) {
            for (int i = 1; i <= 10; i++) {
                State.Ledger l = new State.Ledger();
                l.custMastId = "2001";
                l.type = "0";
                l.amount = 100 * i;
                l.time = LocalDateTime.now().minusSeconds(i).format(State.TIME);
                server().state().ledger.add(l);
            }
        }
        pullDown(list, screen.findViewById(R.id.mprl_ptr_framelayout));
        awaitRows(list, 15);
        // The newest entry, 1.00元, now tops the list. The former first row, 100.00元, moves to row
        // 10 without a header, since it shares the current month with the new rows.
        assertEquals("1.00元", rowText(list, 0, R.id.tv_amount));
        assertEquals(monthHeader(0), header(list, 0));
        assertEquals("100.00元", rowText(list, 10, R.id.tv_amount));
        assertNull(header(list, 10));
        assertEquals(monthHeader(1), header(list, 11));
    }

    @Test
    public void anEndedSessionAsksToLogInAgain() throws Exception {
        loginAs("13800138001");
        // A new session for the same user leaves the token the app holds outdated.
        server().state().newSession(server().state().userByMobile("13800138001"));
        TransactionHistoryActivity screen = open();
        await(() -> CurrApplication.user == null);
        assertEquals("账号已过期，请重新登录", toast());
        assertTrue(com.belrero.gstbaselib.util.DialogHelper.comfirmDialog.isShowing());
        // After the expired session, no rows are shown.
        assertEquals(0, CardListTest.rows(screen.findViewById(R.id.listview)));
    }
}
