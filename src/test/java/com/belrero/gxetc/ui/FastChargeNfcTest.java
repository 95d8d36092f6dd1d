/*
 * Robolectric tests drive the phone-NFC 快充 flow against a simulated card, placed through
 * ShadowEtcIsoDep, and a simulated server whose State the tests read and change directly. Each
 * test logs in, opens the connect page with connect(), and taps a card with tap(), which waits for
 * the connect page to start the 快充 page and then builds it. The tests then assert on screen text
 * and on card and server balances, which are kept in hundredths of a yuan, so 100 元 is 10000.
 * Controllers made by connect() are kept in a list so that destroyConnects tears them down after
 * each test.
 */
package com.belrero.gxetc.ui;

import static com.belrero.gxetc.ui.NfcLoadTest.awaitWithDelays;
import static com.belrero.gxetc.ui.NfcLoadTest.next;
import static com.belrero.gxetc.ui.NfcLoadTest.pulledAtCredit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.belrero.gxetc.NfcTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.fastChargeActivity.FastChargeByNfcNewActivity;
import com.belrero.gxetc.fastChargeActivity.FastChargeConnectNewActivity;
import com.belrero.gxetc.fastChargeActivity.FastChargeNfcFirstRepairActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.device.EtcCard;
import standin.device.EtcTag;
import standin.device.ShadowEtcIsoDep;
import standin.server.State;

/** 快充 by phone NFC: an amount paid from the account and loaded, and the repair of a cut-off load. */
public class FastChargeNfcTest extends NfcTest {
    private static final String CARD = "45012201190000000029";
    /**
     * Every connect page built in the current test, so that destroyConnects can destroy it after
     * the test.
     */
    private final List<ActivityController<?>> connects = new ArrayList<>();

    @After
    public void destroyConnects() {
        for (ActivityController<?> c : connects) c.destroy();
    }

    /** The home 快充 tile's page for a bound user, on its NFC step. */
    private ActivityController<FastChargeConnectNewActivity> connect() {
        Application app = RuntimeEnvironment.getApplication();
        // Starting the page through openActivity and then building it from the started intent
        // gives the page the same intent the app would send, rather than an empty one.
        FastChargeConnectNewActivity.openActivity(app, false, null);
        ActivityController<FastChargeConnectNewActivity> c = Robolectric.buildActivity(FastChargeConnectNewActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        connects.add(c);
        // The page only handles a tap once the NFC step is showing, so the NFC choice has to be
        // made and its step checked first.
        click(c.get(), R.id.ll_select_nfc);
        assertTrue(shown(c.get(), R.id.ll_step_2_nfc));
        return c;
    }

    /** Taps the card on the connect page and opens the 快充 page it starts. */
    private static FastChargeByNfcNewActivity tap(ActivityController<FastChargeConnectNewActivity> connect) throws Exception {
        // newIntent hands the tag intent to the running page the way Android delivers a tap to a
        // foreground activity. The card read finishes off the main thread, so the next line waits
        // until the 快充 page has been started.
        connect.newIntent(EtcTag.intent());
        awaitWithDelays(() -> shadowOf(connect.get()).peekNextStartedActivity() != null);
        return next(connect.get(), FastChargeByNfcNewActivity.class).get();
    }

    /** Picks 100 元 and loads it from the account's balance (去圈存). */
    private static void load100(FastChargeByNfcNewActivity page) {
        click(page, R.id.tv_100);
        assertTrue(shown(page, R.id.tv_goto_quancun));
        click(page, R.id.tv_goto_quancun);
    }

    /** The first load is cut off at the card; the user goes back to the connect page and taps the card there again. */
    private FastChargeByNfcNewActivity loadCutOffThenTapAgain(EtcCard card) throws Exception {
        ActivityController<FastChargeConnectNewActivity> connect = connect();
        FastChargeByNfcNewActivity first = tap(connect);
        load100(first);
        // The cut-off shows the read-card error toast. By then the account has already gone from
        // 50000 to 40000 and the server's credit load is still open, which is the half-done state
        // that the next tap has to settle.
        awaitWithDelays(() -> toast() != null && toast().startsWith(getString(R.string.info_nfc_read_card_error)));
        assertEquals(40000, server().state().accounts.get("2001").balance);
        assertTrue(server().state().creditLoads.values().iterator().next().open);
        first.onBackPressed();
        assertTrue(first.isFinishing());

        // The same card is placed again, so the second tap reads the card left behind by the
        // cut-off load.
        ShadowEtcIsoDep.place(card);
        return tap(connect);
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Checks that 100 元 reached the card and the server exactly once: 10000 on the card and on the
     * server's chip record, one debit leaving 40000, and no credit load left open. A repair that
     * wrote a second time would leave 20000 on the card.
     */
    private static void assertLoadedOnce(EtcCard card) {
        assertEquals(10000, card.balance);
        assertEquals(40000, server().state().accounts.get("2001").balance);
        assertEquals(10000, server().state().cards.get(CARD).chipBalance);
        assertTrue(server().state().creditLoads.values().stream().noneMatch(l -> l.open));
    }

    @Test
    public void aChosenAmountIsPaidFromTheAccountAndLoadedOntoTheCard() throws Exception {
        loginAs("13800138001");
        EtcCard card = card(CARD);
        FastChargeByNfcNewActivity page = tap(connect());
        // The card number appears only after the background read has finished, so waiting on it
        // orders the later assertions after the read.
        awaitWithDelays(() -> CARD.equals(text(page, R.id.tv_charge_card_number)));
        assertEquals("0.00", text(page, R.id.tv_money));
        assertEquals("桂A6B789", text(page, R.id.tv_charge_plate_number));

        load100(page);
        // btn_enter only exists once the success view is shown, so its presence marks the end of
        // the load.
        awaitWithDelays(() -> page.findViewById(R.id.btn_enter) != null);
        assertEquals("本次充值:100元", text(page, R.id.tv_charge_money));
        assertEquals("100.00", text(page, R.id.tv_card_money));
        assertLoadedOnce(card);
        click(page, R.id.btn_enter);
        assertTrue(page.isFinishing());
    }

    @Test
    public void aLoadCutOffBeforeTheCardWroteItIsWrittenByTheRepairPageOnTheNextTap() throws Exception {
        loginAs("13800138001");
        // With false, the card is pulled before it applies the credit, so after the cut-off its
        // balance stays 0.
        EtcCard card = pulledAtCredit(CARD, false);
        FastChargeByNfcNewActivity page = loadCutOffThenTapAgain(card);
        assertEquals(0, card.balance);

        awaitWithDelays(() -> shadowOf(page).peekNextStartedActivity() != null);
        // The page sends the open load's amount to the repair page as the repairMoney text
        // "100.00".
        Intent toRepair = shadowOf(page).peekNextStartedActivity();
        assertEquals("100.00", toRepair.getStringExtra("repairMoney"));
        FastChargeNfcFirstRepairActivity repair = next(page, FastChargeNfcFirstRepairActivity.class).get();
        awaitWithDelays(() -> dialogWith(R.id.tv_tip_text) != null);
        assertEquals("已成功圈存,卡内余额为（元）:100.00,即将退出修复页面，退出后重新贴卡即可进入快充",
                dialogText(R.id.tv_tip_text));
        assertLoadedOnce(card);
        awaitWithDelays(repair::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(repair).getResultCode());
        // Robolectric does not route activity results by itself, so the repair page's OK result is
        // handed back to the 快充 page, which then finishes.
        shadowOf(page).receiveResult(toRepair, Activity.RESULT_OK, shadowOf(repair).getResultIntent());
        assertTrue(page.isFinishing());
    }

    @Test
    public void aLoadCutOffAfterTheCardWroteItIsClosedOnTheNextTapWithoutWritingAgain() throws Exception {
        loginAs("13800138001");
        // With true, the card has already applied the credit when it is cut off. The next tap only
        // closes the open record ("半流水已修复") and writes nothing more, so assertLoadedOnce still
        // holds. A new 100 元 load then brings the card to 20000 and the account to 30000.
        EtcCard card = pulledAtCredit(CARD, true);
        FastChargeByNfcNewActivity page = loadCutOffThenTapAgain(card);
        awaitWithDelays(() -> "半流水已修复".equals(toast()));
        assertLoadedOnce(card);
        assertTrue(shown(page, R.id.layout_button_charge));

        load100(page);
        awaitWithDelays(() -> page.findViewById(R.id.btn_enter) != null);
        assertEquals(20000, card.balance);
        assertEquals(30000, server().state().accounts.get("2001").balance);
    }

    @Test
    public void moneyOnTheCardAccountIsOfferedFirstAndLoadedFromThere() throws Exception {
        loginAs("13800138001");
        EtcCard card = card("45012201190000000011");
        FastChargeByNfcNewActivity page = tap(connect());
        // For this card the server keeps 100 元 on the card account, so a dialog offers to load it
        // first.
        awaitWithDelays(() -> dialogWith(R.id.dialog_content_text) != null);
        assertEquals("您当前卡账尚有余额：100.0元，点击确定进行圈存！", dialogText(R.id.dialog_content_text));
        dialogWith(R.id.dialog_btn_confirm).findViewById(R.id.dialog_btn_confirm).performClick();
        awaitWithDelays(() -> page.findViewById(R.id.btn_enter) != null);
        // 150.00 is the 100 元 from the card account plus the 50 元 already on the chip. The card
        // account drops to 0 while account 2001 stays at 50000.
        assertEquals("150.00", text(page, R.id.tv_card_money));
        assertEquals(15000, card.balance);
        assertEquals(0, server().state().cards.get("45012201190000000011").cardAccount);
        assertEquals(50000, server().state().accounts.get("2001").balance);
    }

    @Test
    public void aCreditCardAForeignCardOrASwappedCardIsTurnedAway() throws Exception {
        loginAs("13800138001");
        ActivityController<FastChargeConnectNewActivity> connect = connect();
        card("45012301190000000037");
        connect.newIntent(EtcTag.intent());
        awaitWithDelays(() -> "记账卡不能快充".equals(toast()));
        State.Card c = server().state().cards.get(CARD);
        // This card has the record's card number, plate and keys but a different first constructor
        // value and zero balances, and the connect page rejects it without starting anything.
        ShadowEtcIsoDep.place(new EtcCard("CBC4B4A800010001", c.cardNo, c.carLicense, 0, 0, c.loadKey, c.tacKey));
        connect.newIntent(EtcTag.intent());
        awaitWithDelays(() -> getString(R.string.mistake_jietong_card).equals(toast()));
        assertNull(shadowOf(connect.get()).peekNextStartedActivity());

        card(CARD);
        connect.newIntent(EtcTag.intent());
        awaitWithDelays(() -> shadowOf(connect.get()).peekNextStartedActivity() != null);
        ActivityController<FastChargeByNfcNewActivity> page = next(connect.get(), FastChargeByNfcNewActivity.class);
        // Tapping a different card on an open 快充 page makes the page show the swap toast and
        // finish.
        card("45012201190000000011");
        page.newIntent(EtcTag.intent());
        awaitWithDelays(() -> "换卡请退出当前页面，重新贴卡获取卡状态".equals(toast()));
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void withoutEnoughAccountMoneyTheAmountGoesToPaymentAndAnUnpaidOrderLoadsNothing() throws Exception {
        loginAs("13800138001");
        // The server answers requests on another thread, so the change to its state is made under
        // its lock. A zero balance sends the amount to payment instead of 去圈存.
        synchronized (server()) {
            server().state().accounts.get("2001").balance = 0;
        }
        EtcCard card = card(CARD);
        FastChargeByNfcNewActivity page = tap(connect());
        awaitWithDelays(() -> CARD.equals(text(page, R.id.tv_charge_card_number)));
        // An empty custom amount is refused, and so is 5, which is below the 10 元 minimum.
        click(page, R.id.et_custom);
        click(page, R.id.tv_charge);
        assertEquals("请先输入要充值的金额", toast());
        type(page, R.id.et_custom, "5");
        assertTrue(shown(page, R.id.tv_charge));
        click(page, R.id.tv_charge);
        assertEquals("请输入不低于10的充值金额", toast());

        click(page, R.id.tv_100);
        assertTrue(shown(page, R.id.tv_charge));
        click(page, R.id.checkBox);
        click(page, R.id.tv_charge);
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview))
                .performItemClick(null, 2, 2);
        awaitWithDelays(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent toBank = shadowOf(page).peekNextStartedActivity();
        WebViewTextActivity bank = next(page, WebViewTextActivity.class).get();
        bank.finish();
        // The bank page is finished without paying and its result is handed back. The page then
        // asks the server, gets the unpaid message, and keeps the charge buttons. The server has
        // recorded a 10000 order with stat "2", and the card still holds 0.
        shadowOf(page).receiveResult(toBank, shadowOf(bank).getResultCode(), shadowOf(bank).getResultIntent());
        awaitWithDelays(() -> "未支付。*服务器信息*订单未支付".equals(toast()));
        assertTrue(shown(page, R.id.layout_button_charge));
        List<State.Order> orders = server().state().orders;
        State.Order o = orders.get(orders.size() - 1);
        assertEquals(CARD, o.cardNo);
        assertEquals("4", o.channel);
        assertEquals(10000, o.amount);
        assertEquals("2", o.stat);
        assertEquals(0, card.balance);
    }

    /** The showing dialog that holds that view, or null. */
    static Dialog dialogWith(int id) {
        // Scans every dialog shown so far and returns the first one that is still showing and
        // holds the view, so a dismissed dialog with the same layout is skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(id) != null) return d;
        return null;
    }

    static String dialogText(int id) {
        // dialogWith returns null when no dialog matches, so callers first wait until it is
        // non-null, as the tests here do.
        return ((TextView) dialogWith(id).findViewById(id)).getText().toString();
    }
}
