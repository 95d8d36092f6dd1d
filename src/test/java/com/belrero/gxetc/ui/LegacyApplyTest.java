/*
 * Exercises the booking list and booking form against the server state from server().state(). The
 * tests book from an empty list, change a pending booking, refuse empty fields and route the
 * profile button. Private helpers read list rows from the adapter, tap a row to capture the Intent
 * it starts, and fill and submit the form. The tests then check the stored State.Application
 * through newest and kept.
 */
package com.belrero.gxetc.ui;

import static com.belrero.gxetc.ui.NewApplicationTest.pickInPopup;
import static com.belrero.gxetc.ui.VehicleSubmitTest.kept;
import static com.belrero.gxetc.ui.VehicleSubmitTest.newest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;

import org.junit.Test;

import java.time.Duration;

import standin.server.State;

public class LegacyApplyTest extends AppTest {

    /**
     * The 100 ms of looper time lets posted work run before the caller looks at the list. Callers
     * still await rows or tips, because loading can finish later.
     */
    private static ApplyCardListActivity openList() {
        ApplyCardListActivity screen = start(ApplyCardListActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen;
    }

    /**
     * The adapter count includes footer views, so they are subtracted. For example, one booking
     * with one footer gives 2 - 1 = 1 row.
     */
    private static int rows(ApplyCardListActivity screen) {
        ListView list = (ListView) screen.findViewById(R.id.listView);
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /**
     * The row view is built fresh from the adapter, with a null convertView, so it does not depend
     * on the ListView having laid out its children.
     */
    private static String row(ApplyCardListActivity screen, int i, int id) {
        ListView list = (ListView) screen.findViewById(R.id.listView);
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The click passes a null view and uses the position as the id. getNextStartedActivity
     * consumes the Intent, and it returns null when the tap starts nothing, as with an approved
     * booking.
     */
    private static Intent tapRow(ApplyCardListActivity screen, int i) {
        ((ListView) screen.findViewById(R.id.listView)).performItemClick(null, i, i);
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Colour and vehicle type keep whatever the screen already shows unless the caller picked them
     * first.
     */
    private static void book(ApplyCardActivity screen, String plate, String seats) throws Exception {
        type(screen, R.id.et_plate, plate);
        type(screen, R.id.et_num, seats);
        type(screen, R.id.et_carModle, "五菱宏光");
        book(screen);
    }

    /**
     * The wait ends on either the success tips panel or any toast, so a refused submit does not
     * hang here.
     */
    private static void book(ApplyCardActivity screen) throws Exception {
        click(screen, R.id.btn_next);
        await(() -> shown(screen, R.id.ll_tips) || toast() != null);
    }

    @Test
    public void aVehicleIsBookedFromTheEmptyList() throws Exception {
        loginAs("13800138001");
        ApplyCardListActivity list = openList();
        await(() -> shown(list, R.id.tip_layout));
        assertEquals("预约订单", text(list, R.id.tvBaseTitle));
        click(list, R.id.card_apply);
        assertEquals(ApplyCardActivity.class.getName(), started(list));

        // The form is started directly instead of from the captured Intent; the earlier check only
        // proves that the tap leads here.
        ApplyCardActivity screen = start(ApplyCardActivity.class);
        assertEquals("预约车辆信息", text(screen, R.id.tvBaseTitle));
        click(screen, R.id.ll_color);
        pickInPopup(1);
        assertEquals("黄", text(screen, R.id.tv_color));
        book(screen, "桂C55555", "7");
        assertTrue(shown(screen, R.id.ll_tips));
        assertEquals("预约成功", text(screen, R.id.tvBaseTitle));

        State.Application a = newest();
        assertTrue(a.v1);
        assertEquals(State.Application.PENDING, a.status);
        JSONObject f = kept(a);
        assertEquals("桂C55555", f.getString("carNo"));
        assertEquals("7", f.getString("carSeat"));
        // No type was picked, so this is the form's default, which the change test shows as 客车.
        assertEquals("2", f.getString("isTrunk"));
        assertEquals("1", f.getString("carColor"));
    }

    @Test
    public void aBookingIsChangedUntilItIsApproved() throws Exception {
        loginAs("13800138001");
        ApplyCardActivity first = start(ApplyCardActivity.class);
        book(first, "桂C55555", "7");
        // This application is kept so that later checks read the same record after the change.
        State.Application booking = newest();

        ApplyCardListActivity list = openList();
        await(() -> rows(list) == 1);
        assertEquals("车牌号：桂C55555", row(list, 0, R.id.tv_order_number));
        assertEquals("审核中", row(list, 0, R.id.tv_state));
        ApplyCardActivity change = start(ApplyCardActivity.class, tapRow(list, 0).getExtras());
        assertEquals("桂C55555", text(change, R.id.et_plate));
        // The colour shows 蓝 because the first booking never picked one.
        assertEquals("蓝", text(change, R.id.tv_color));
        assertEquals("客车", text(change, R.id.tv_trunk));
        type(change, R.id.et_num, "5");
        book(change);
        assertTrue(shown(change, R.id.ll_tips));
        // The count stays at 2, the one record already on the server plus this booking, so the
        // change updated the booking instead of adding a record.
        assertEquals(2, server().state().applications.size());
        assertEquals("5", kept(booking).getString("carSeat"));

        // Once approved, the row's state changes and a tap gives a toast instead of opening the
        // form.
        booking.approve();
        ApplyCardListActivity again = openList();
        await(() -> rows(again) == 1);
        assertEquals("审核成功", row(again, 0, R.id.tv_state));
        tapRow(again, 0);
        assertEquals("您的订单信息已审核，不可编辑", toast());
    }

    @Test
    public void aUserWithoutAProfileIsInvitedToFillItAfterBooking() throws Exception {
        loginAs("13800138002");
        ApplyCardActivity screen = start(ApplyCardActivity.class);
        book(screen, "桂C66666", "5");
        assertTrue(shown(screen, R.id.ll_tips));
        assertEquals("完善个人信息有奖", text(screen, R.id.user_info));
    }

    /**
     * Each submit stops at the first empty field, checked in the order plate, seats, model. The
     * count stays at the single record the server started with.
     */
    @Test
    public void anEmptyFieldIsRefusedBeforeBooking() throws Exception {
        loginAs("13800138001");
        ApplyCardActivity screen = start(ApplyCardActivity.class);
        click(screen, R.id.btn_next);
        assertEquals("请输入车牌号码", toast());
        type(screen, R.id.et_plate, "桂C55555");
        click(screen, R.id.btn_next);
        assertEquals("请输入车座数量", toast());
        type(screen, R.id.et_num, "7");
        click(screen, R.id.btn_next);
        assertEquals("请输入车辆品牌型号", toast());
        assertFalse(shown(screen, R.id.ll_tips));
        assertEquals(1, server().state().applications.size());
    }

    /**
     * The first user's profile is filled and opens the view screen; the second user's opens the
     * form.
     */
    @Test
    public void theProfileButtonOpensTheFilledProfileOrTheFormToFillIt() throws Exception {
        loginAs("13800138001");
        ApplyCardListActivity list = openList();
        click(list, R.id.usr_info);
        await(() -> ShowMyInfoActivity.class.getName().equals(started(list)));

        loginAs("13800138002");
        ApplyCardListActivity other = openList();
        click(other, R.id.usr_info);
        await(() -> UpdateMyInfoActivity.class.getName().equals(started(other)));
    }
}
