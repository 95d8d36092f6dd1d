/*
 * Tests 我的优惠券: CouponListActivity's paged LoadMoreListView and the CouponDetail page a row opens.
 * Nine extra coupons give user 1001 twelve in all, which arrive as a first page of ten and a
 * second of two. The session test expects a missing login, or a server session the app no longer
 * holds, to end in the login dialog with the stored login cleared.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.widget.LoadMoreListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 我的优惠券: the paged list and a coupon's detail. */
public class CouponTest extends AppTest {

    @Before
    public void noDialogYet() {
        // DialogHelper.comfirmDialog is static and would survive from earlier tests, so it is
        // cleared to see only dialogs raised here.
        DialogHelper.comfirmDialog = null;
    }

    /** Gives user 1001 nine more coupons on the server, newer than the seeded ones (its list read as plain maps). */
    @SuppressWarnings("unchecked")
    private static void addNineCoupons() throws Exception {
        // coupons is read by reflection as plain maps. Codes follow GX2021020 + i + 10 + i, so i =
        // 9 gives GX20210209109, the code the test expects at the top of the list.
        Object state = server().state();
        List<Object> coupons = (List<Object>) state.getClass().getField("coupons").get(state);
        for (int i = 1; i <= 9; i++) {
            Map<String, Object> c = new HashMap<>();
            c.put("id", "N00" + i);
            c.put("couponCode", "GX2021020" + i + "10" + i);
            c.put("deductionObject", "充值满50元减" + i + "元");
            c.put("remark", "限八桂行卡在线充值使用。");
            c.put("jTollUserId", "1001");
            c.put("state", "未使用");
            c.put("validTimeStart", "2021-02-0" + i);
            c.put("validTimeEnd", "2099-12-31");
            coupons.add(c);
        }
    }

    private static int rows(LoadMoreListView list) {
        // The footer is the load-more view, so it is taken out of the count.
        return list.getCount() - list.getFooterViewsCount();
    }

    private static String row(LoadMoreListView list, int position, int id) {
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Lets the screen's delayed first load run. */
    private static void afterResume() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Scrolls to the last row, as the user does to see more. */
    private static void scrollToEnd(LoadMoreListView list) {
        // Selecting the last data row is what lets the list ask for the next page; 100 ms of
        // looper time lets that request start.
        list.setSelection(rows(list) - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void theListLoadsPageByPageAndARowOpensItsDetail() throws Exception {
        addNineCoupons();
        loginAs("13800138001");
        ActivityController<CouponListActivity> controller = Robolectric.buildActivity(CouponListActivity.class).setup();
        CouponListActivity screen = controller.get();
        LoadMoreListView list = screen.findViewById(R.id.listView);
        afterResume();
        await(() -> rows(list) == 10);
        assertEquals("GX20210209109", row(list, 0, R.id.coupon_no));
        assertEquals("GX20210101001", row(list, 9, R.id.coupon_no));
        scrollToEnd(list);
        // The second page adds only the two remaining coupons, and the last of them ends
        // 2020-12-31.
        await(() -> rows(list) == 12);
        assertEquals("GX20200601003", row(list, 11, R.id.coupon_no));
        assertEquals("2020-06-01 - 2020-12-31", row(list, 11, R.id.expire_date));
        scrollToEnd(list);
        // The third scroll gets real time and an idle, yet the count stays 12: no page past the
        // end is added.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, rows(list));

        list.performItemClick(list.getAdapter().getView(11, null, list), 11, 11);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(CouponDetail.class.getName(), detail.getComponent().getClassName());
        CouponDetail page = start(CouponDetail.class, detail.getExtras());
        assertEquals("通行费抵扣5元", text(page, R.id.deduction_object));
        assertEquals("限高速公路通行费抵扣。", text(page, R.id.remark));
        assertEquals("GX20200601003", text(page, R.id.coupon_no));
        assertEquals("2020-06-01 - 2020-12-31", text(page, R.id.expire_date));

        // Pausing and resuming reloads the list; any count from 10 to 12 is accepted, as long as
        // the newest coupon is first again.
        controller.pause().resume();
        afterResume();
        await(() -> rows(list) >= 10);
        assertTrue(rows(list) <= 12);
        assertEquals("GX20210209109", row(list, 0, R.id.coupon_no));
    }

    @Test
    public void withoutAValidSessionTheListAsksToLogIn() throws Exception {
        start(CouponListActivity.class);
        afterResume();
        assertTrue(DialogHelper.comfirmDialog.isShowing());
        DialogHelper.comfirmDialog = null;

        loginAs("13800138001");
        // A fresh server session for the same user is created after login, and the test expects
        // the list to drop the user, clear the login preferences and stay empty.
        server().state().newSession(server().state().userByMobile("13800138001"));
        CouponListActivity screen = start(CouponListActivity.class);
        afterResume();
        await(() -> DialogHelper.comfirmDialog != null && DialogHelper.comfirmDialog.isShowing());
        assertNull(CurrApplication.user);
        assertTrue(prefs(GlobalData.File_Login_Name).getAll().isEmpty());
        assertEquals(0, rows(screen.findViewById(R.id.listView)));
    }
}
