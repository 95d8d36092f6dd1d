/*
 * Runs card and account top-ups from the fast-charge connect page against the server.
 * openFromFastCharge starts the connect page, follows one of its links and returns the top-up
 * screen. pickCard goes through the card list and feeds its result back, and pay ticks the
 * agreement and picks a pay way in the popup. The tests then read the order the server saved last.
 * Pay way 1 opens a bank web page showing the order, and pay way 0 ends with a snack bar message.
 * In each test the order keeps stat "2" and no balance changes.
 */
package com.belrero.gxetc.ui;

import static com.belrero.gxetc.ui.CardListTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.fastChargeActivity.FastChargeConnectNewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.server.State;

/** 空充: card top-up (AirChargeActivity) and account top-up (AirChargeAccountActivity) from the 快充 page. */
public class TopUpTest extends AppTest {
    /**
     * The card the first row of the card list gives, as pickCard(topUp, 0) shows.
     */
    private static final String CARD = "45012201190000000011";

    /** The 快充 connect page, reached from the home tile, then one of its top-up links. */
    private static <T extends Activity> T openFromFastCharge(int link, Class<T> screen) {
        // Under Robolectric this start is only recorded. The next line builds the activity from
        // the recorded intent.
        FastChargeConnectNewActivity.openActivity(RuntimeEnvironment.getApplication(), false, null);
        ActivityController<FastChargeConnectNewActivity> connect = Robolectric.buildActivity(FastChargeConnectNewActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        click(connect.get(), link);
        T top = NfcLoadTest.next(connect.get(), screen).get();
        // The connect page is destroyed once the top-up screen has been taken from its started
        // intents.
        connect.destroy();
        return top;
    }

    /** Picks the card on the card list the top-up screen opens, as the list's row returns it. */
    private static void pickCard(AirChargeActivity topUp, int row) throws Exception {
        // Waits until the screen holds its three cards, so the list is not opened before they
        // load.
        await(() -> topUp.mdls.size() == 3);
        click(topUp, R.id.charge_select_card);
        Intent toList = shadowOf(topUp).getNextStartedActivity();
        assertEquals("false", toList.getStringExtra("isFromMainActivity"));
        CardListActivity list = Robolectric.buildActivity(CardListActivity.class, toList).setup().get();
        row(list.findViewById(R.id.listview), row).findViewById(R.id.rl_bg).performClick();
        // Hands the list's result code and intent to the top-up screen's onActivityResult, as the
        // system would when the list finishes.
        shadowOf(topUp).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /** Ticks the agreement, taps 立即充值 and picks the pay way in the popup (0 微信支付, 1 建设银行支付). */
    private static void pay(Activity screen, int way) {
        click(screen, R.id.checkBox);
        click(screen, R.id.tv_charge);
        ListView ways = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
        // Checking the popup's item 1 before clicking by position makes a reordered menu fail here
        // rather than pay the wrong way.
        assertEquals("建设银行支付", ways.getAdapter().getItem(1));
        // A null view is enough, as the click is dispatched by position and id.
        ways.performItemClick(null, way, way);
    }

    private static State.Order lastOrder() {
        List<State.Order> orders = server().state().orders;
        // The newest order is the last one appended; an empty list throws here.
        return orders.get(orders.size() - 1);
    }

    /** The bank page the screen opened: title and the HTML it shows. */
    private static String bankPage(Activity screen) throws Exception {
        // The bank page starts only after the order request returns, so the check waits for a
        // started intent.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        WebViewTextActivity page = NfcLoadTest.next(screen, WebViewTextActivity.class).get();
        assertEquals("建行支付", text(page, R.id.tvBaseTitle));
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    /** The message of the snack bar the screen shows last, or null. */
    private static String snack(Activity screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Scans the content frame from its last child back, so the most recently added text view,
        // the snack bar's message, is found first; null when there is none.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof TextView) return ((TextView) content.getChildAt(i)).getText().toString();
        }
        return null;
    }

    @Test
    public void aCardTopUpByTheBankShowsTheBankPageAndTheOrderStaysUnpaid() throws Exception {
        loginAs("13800138001");
        AirChargeActivity topUp = openFromFastCharge(R.id.ll_card_not_here, AirChargeActivity.class);
        pickCard(topUp, 0);
        assertEquals(CARD, text(topUp, R.id.charge_cardNo));
        assertEquals("桂A12345（张伟）", text(topUp, R.id.charge_carNo));
        await(() -> "100.00".equals(text(topUp, R.id.tv_money)));

        // Amounts are kept in hundredths: the 200 preset shows ¥200 and is saved as 20000.
        click(topUp, R.id.tv_200);
        assertEquals("¥200", text(topUp, R.id.tv_total));
        pay(topUp, 1);
        String html = bankPage(topUp);
        State.Order o = lastOrder();
        assertTrue(html, html.contains("订单号：" + o.etcTradeNo) && html.contains("金额：200.00 元"));
        assertEquals(CARD, o.cardNo);
        assertEquals("4", o.channel);
        assertEquals(20000, o.amount);
        assertEquals("2", o.stat);
        // The card still holds 10000, the 100.00 the screen showed, since the order was never
        // paid.
        assertEquals(10000, server().state().cards.get(CARD).cardAccount);
    }

    @Test
    public void aCardTopUpByWeChatFindsNoWeChatAndTheOrderStaysUnpaid() throws Exception {
        loginAs("13800138001");
        AirChargeActivity topUp = openFromFastCharge(R.id.ll_card_not_here, AirChargeActivity.class);
        // Row 1 of the card list is the card ending 0029, so this order carries that number.
        pickCard(topUp, 1);
        click(topUp, R.id.tv_500);
        pay(topUp, 0);
        await(() -> "未安装微信!".equals(snack(topUp)));
        State.Order o = lastOrder();
        assertEquals("45012201190000000029", o.cardNo);
        assertEquals("2", o.channel);
        assertEquals(50000, o.amount);
        assertEquals("2", o.stat);
        assertFalse(shown(topUp, R.id.view_tips));
    }

    @Test
    public void anAccountTopUpByTheBankOrWeChatLeavesTheBalanceAsItWas() throws Exception {
        loginAs("13800138001");
        AirChargeAccountActivity topUp = openFromFastCharge(R.id.ll_air_charge_account, AirChargeAccountActivity.class);
        await(() -> "500.00".equals(text(topUp, R.id.tv_money)));
        // Clicking the custom field selects it before typing. "150.5" is shown as 150.50 元 and
        // saved as 15050.
        click(topUp, R.id.et_custom);
        type(topUp, R.id.et_custom, "150.5");
        pay(topUp, 1);
        assertTrue(bankPage(topUp).contains("金额：150.50 元"));
        State.Order o = lastOrder();
        // An account top-up saves an empty card number and the customer id instead.
        assertEquals("", o.cardNo);
        assertEquals("2001", o.custMastId);
        assertEquals(15050, o.amount);
        assertEquals("2", o.stat);

        click(topUp, R.id.tv_1000);
        // The agreement is still ticked from the first pay. Calling pay again would click the
        // checkbox a second time and untick it, so only the charge button is tapped.
        click(topUp, R.id.tv_charge);
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview))
                .performItemClick(null, 0, 0);
        await(() -> "未安装微信!".equals(snack(topUp)));
        assertEquals(100000, lastOrder().amount);
        assertEquals("2", lastOrder().channel);
        // The balance stays at 50000, the 500.00 shown on opening.
        assertEquals(50000, server().state().accounts.get("2001").balance);
        assertFalse(shown(topUp, R.id.view_tips));
    }

    @Test
    public void aTopUpNeedsACardAndACustomAmountOfAtLeast100WithTwoDecimals() throws Exception {
        loginAs("13800138001");
        // The order count is taken first, so the last check proves that no refused step created an
        // order.
        int orders = server().state().orders.size();
        AirChargeActivity topUp = openFromFastCharge(R.id.ll_card_not_here, AirChargeActivity.class);
        click(topUp, R.id.checkBox);
        click(topUp, R.id.tv_100);
        click(topUp, R.id.tv_charge);
        // With no card picked, the charge is refused even though an amount is set.
        assertEquals("卡号为空，请重新选择您的八桂行卡！", toast());

        pickCard(topUp, 0);
        click(topUp, R.id.et_custom);
        click(topUp, R.id.tv_charge);
        assertEquals("请先输入要充值的金额", toast());
        // A lone decimal point counts as no amount.
        type(topUp, R.id.et_custom, ".");
        click(topUp, R.id.tv_charge);
        assertEquals("请先输入要充值的金额", toast());
        type(topUp, R.id.et_custom, "99.99");
        click(topUp, R.id.tv_charge);
        assertEquals("请输入不低于100的充值金额", toast());
        // A third decimal is refused while typing, so the field keeps 99.99 and nothing is sent.
        type(topUp, R.id.et_custom, "120.456");
        assertEquals("最多允许输入小数点后两位", toast());
        assertEquals("99.99", text(topUp, R.id.et_custom));
        assertEquals(orders, server().state().orders.size());
    }
}
