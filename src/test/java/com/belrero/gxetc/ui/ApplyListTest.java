/*
 * Tests the application list against records that addApplication appends to the server state.
 * openList starts the screen and idles the main looper for 100 ms so the first page can arrive.
 * Rows are built fresh through the adapter's getView and not read from laid-out views. Counts
 * compare getCount() - 1, because the adapter reports one item more than the rows shown.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;

import org.junit.Test;

import java.time.Duration;

import standin.server.State;

public class ApplyListTest extends AppTest {

    static State.Application addApplication(int applyId, String userId, String status) {
        State.Application a = new State.Application();
        a.applyId = applyId;
        a.userId = userId;
        a.status = status;
        // The day digit is applyId % 9 + 1, which always stays between 1 and 9; for example 9002 %
        // 9 = 2, giving day 3.
        a.applyDate = "2021-02-0" + (applyId % 9 + 1) + " 09:30:00";
        server().state().applications.add(a);
        return a;
    }

    private static ApplyCardListActivityV2 openList() throws Exception {
        ApplyCardListActivityV2 screen = start(ApplyCardListActivityV2.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen;
    }

    private static ListView list(ApplyCardListActivityV2 screen) {
        return (ListView) screen.findViewById(R.id.listView);
    }

    private static View row(ApplyCardListActivityV2 screen, int i) {
        ListView list = list(screen);
        // Passing a null convertView makes the adapter build a new row from its data, regardless
        // of what is on screen.
        return list.getAdapter().getView(i, null, list);
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void scrollToEnd(ApplyCardListActivityV2 screen) {
        // Selecting position count - 2, the last row before the extra item, brings the list to its
        // end so it asks for the next page.
        list(screen).setSelection(list(screen).getCount() - 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Intent tapRow(ApplyCardListActivityV2 screen, int i) {
        // The click passes no view; the started intent it causes is consumed and returned.
        list(screen).performItemClick(null, i, i);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void myApplicationsShowTheirStatusAndOnlyTheRejectedOneOpensForChange() throws Exception {
        loginAs("13800138001");
        // Application 9002 belongs to this user and 9003 to another, so the await for two rows
        // shows only the user's own records are listed.
        addApplication(9002, "1001", State.Application.PENDING);
        addApplication(9003, "1002", State.Application.PENDING);
        ApplyCardListActivityV2 screen = openList();
        await(() -> list(screen).getAdapter().getCount() - 1 == 2);
        assertEquals("预约订单", text(screen, R.id.tvBaseTitle));

        View pending = row(screen, 0), rejected = row(screen, 1);
        assertEquals("审核中", rowText(pending, R.id.tv_state));
        assertEquals(View.GONE, pending.findViewById(R.id.layout_reason).getVisibility());
        assertEquals("车牌号：桂A8C123", rowText(rejected, R.id.tv_order_number));
        assertEquals("审核失败", rowText(rejected, R.id.tv_state));
        assertEquals(View.VISIBLE, rejected.findViewById(R.id.layout_reason).getVisibility());
        assertEquals("行驶证副页照片不清晰，请重新上传", rowText(rejected, R.id.tv_reason));

        // Row 1 is the rejected application 9001; it opens the modify screen with editing allowed.
        Intent open = tapRow(screen, 1);
        assertEquals(ModifyCardApplyActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("9001", open.getStringExtra("cardRequestId"));
        assertTrue(open.getBooleanExtra("cardInfoCanEdit", false));
        open = tapRow(screen, 0);
        assertEquals("9002", open.getStringExtra("cardRequestId"));
        // The default of true is passed, so a false result proves the pending row explicitly
        // turned editing off.
        assertFalse(open.getBooleanExtra("cardInfoCanEdit", true));

        click(screen, R.id.btnBaseRight);
        assertEquals(NewCardApplyActivity.class.getName(), started(screen));
    }

    @Test
    public void aLongListComesTenAtATime() throws Exception {
        loginAs("13800138001");
        for (int i = 1; i <= 11; i++) {
            addApplication(9100 + i, "1001", State.Application.APPROVED);
        }
        ApplyCardListActivityV2 screen = openList();
        // Ten rows come on the first page, even though more applications exist.
        await(() -> list(screen).getAdapter().getCount() - 1 == 10);

        scrollToEnd(screen);
        // The second page brings the count to 12 rows, with the rejected application last at index
        // 11.
        await(() -> list(screen).getAdapter().getCount() - 1 == 12);
        assertEquals("审核失败", rowText(row(screen, 11), R.id.tv_state));
        scrollToEnd(screen);
        // The real-time sleep gives any further page request a chance to run before idling. A
        // count of 13 (twelve rows plus the extra item) shows nothing more was added.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13, list(screen).getAdapter().getCount());
    }

    @Test
    public void withNoApplicationsTheListGoesStraightToANewOne() throws Exception {
        loginAs("13800138002");
        ApplyCardListActivityV2 screen = openList();
        // For a user with no applications the list closes itself and starts the new-application
        // screen.
        await(screen::isFinishing);
        assertEquals(NewCardApplyActivity.class.getName(), started(screen));
    }

    @Test
    public void withoutLoginOrWithAnEndedSessionTheListAsksToLogIn() throws Exception {
        // The shared dialog is cleared first so the assertion below can only see a dialog shown by
        // this openList.
        DialogHelper.comfirmDialog = null;
        openList();
        assertTrue(DialogHelper.comfirmDialog.isShowing());
        assertEquals("请先登录账号", ((TextView) DialogHelper.comfirmDialog.findViewById(R.id.tv_comfirm_msg)).getText().toString());

        loginAs("13800138001");
        server().state().userByMobile("13800138001").token = null;
        ApplyCardListActivityV2 screen = openList();
        await(() -> toast() != null);
        assertEquals("账号已过期，请重新登录", toast());
        assertNull(CurrApplication.user);
        // With the session ended, the user is logged out and the adapter holds only its extra
        // item.
        assertEquals(1, list(screen).getAdapter().getCount());
    }
}
