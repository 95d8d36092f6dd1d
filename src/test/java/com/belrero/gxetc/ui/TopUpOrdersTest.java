/*
 * Checks the top-up order list screen. Each test opens it, waits until the list shows exactly the
 * expected number-and-state pairs in order, and then filters it. The title menu narrows the list
 * to successful or pending orders and back to all. Opened with a card number extra, the screen
 * shows only that card's orders.
 */
package com.belrero.gxetc.ui;

import static com.belrero.gxetc.ui.CardListTest.rowText;
import static com.belrero.gxetc.ui.CardListTest.rows;
import static com.belrero.gxetc.ui.TransactionHistoryTest.pause;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.ListView;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TopUpOrdersTest extends AppTest {

    /**
     * The 300 ms of looper time let the screen's delayed first load start before the tests wait
     * for rows.
     */
    private static AirChargeOrderActivity open(Bundle extras) {
        AirChargeOrderActivity screen = start(AirChargeOrderActivity.class, extras);
        pause(300);
        return screen;
    }

    private static List<String> orders(ListView list) {
        List<String> nos = new ArrayList<>();
        // Each row becomes one string with the 单号： prefix stripped, e.g. "ETC20000000102 状态：待处理".
        for (int i = 0; i < rows(list); i++) nos.add(rowText(list, i, R.id.tv_order_number).replace("单号：", "") + " " + rowText(list, i, R.id.tv_state));
        return nos;
    }

    private static void awaitOrders(ListView list, String... expected) throws Exception {
        // The whole list is compared in order, so a missing, extra or reordered row keeps the wait
        // going.
        await(() -> orders(list).equals(Arrays.asList(expected)));
    }

    private static void pick(AirChargeOrderActivity screen, int item) {
        click(screen, R.id.tvTitle);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        // The 500 ms let the filtered reload the menu item starts get under way before the order
        // check.
        pause(500);
    }

    @Test
    public void ordersAreListedAndTheMenuNarrowsThemToPaidOrPending() throws Exception {
        loginAs("13800138001");
        AirChargeOrderActivity screen = open(null);
        ListView list = screen.findViewById(R.id.listview);
        awaitOrders(list, "ETC20000000102 状态：待处理", "ETC20000000101 状态：成功", "ETC20000000104 状态：失败", "ETC20000000103 状态：成功");
        assertEquals("建设银行支付", rowText(list, 0, R.id.tv_channel));
        assertEquals("100.00元", rowText(list, 0, R.id.tv_amount));
        assertEquals("应付金额：100.00", rowText(list, 0, R.id.tv_tips));
        // Row 0 shows the server's order at index 1, so the screen's order is not the server's
        // list order.
        assertEquals(server().state().orders.get(1).time, rowText(list, 0, R.id.tv_time));
        assertEquals("微信支付", rowText(list, 2, R.id.tv_channel));
        assertEquals("50.00元", rowText(list, 2, R.id.tv_amount));

        pick(screen, R.id.rl_finished);
        assertEquals("充值成功订单", text(screen, R.id.tvTitle));
        awaitOrders(list, "ETC20000000101 状态：成功", "ETC20000000103 状态：成功");
        pick(screen, R.id.rl_unfinished);
        assertEquals("待付款订单", text(screen, R.id.tvTitle));
        awaitOrders(list, "ETC20000000102 状态：待处理");
        pick(screen, R.id.rl_all);
        assertEquals("全部空充订单", text(screen, R.id.tvTitle));
        await(() -> rows(list) == 4);
    }

    @Test
    public void openedForACardOnlyThatCardsOrdersShow() throws Exception {
        loginAs("13800138001");
        Bundle extras = new Bundle();
        // The screen reads the card number from the "cardNo" extra. This card has only the pending
        // order 102.
        extras.putString("cardNo", "45012201190000000011");
        AirChargeOrderActivity screen = open(extras);
        awaitOrders(screen.findViewById(R.id.listview), "ETC20000000102 状态：待处理");
    }
}
