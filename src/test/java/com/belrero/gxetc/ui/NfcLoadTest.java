/*
 * Loads account money onto a card chip over phone NFC, checking the chip, the server's card and
 * account records and its creditLoads together. connect opens the load connect screen with account
 * 2001's cards and picks NFC. tap delivers a tag intent and builds the load screen it starts.
 * awaitWithDelays keeps the looper clock moving because the load steps are delayed. Amounts are in
 * cents: the card starts with 5000 on the chip, 10000 in its card account and 50000 in the
 * account, so 600.0 can be loaded. pulledAtCredit cuts the card off mid-load to drive the repair
 * path.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.belrero.gxetc.NfcTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.quancunActivitryV2.QuanCunCardChargeByNfcNewActivity;
import com.belrero.gxetc.quancunActivitryV2.QuanCunConnectNewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.device.EtcCard;
import standin.device.EtcTag;
import standin.device.ShadowEtcIsoDep;
import standin.server.State;

/** 圈存 by phone NFC: account money onto the card's chip. */
public class NfcLoadTest extends NfcTest {
    static final String CARD = "45012201190000000011";

    /** The card pulled away as the CREDIT FOR LOAD reaches it: before it writes the load, or just after. */
    static EtcCard pulledAtCredit(String cardNo, boolean written) {
        State.Card c = server().state().cards.get(cardNo);
        // The fake card starts from the server's own record of this card, so chip balance, counter
        // and keys agree with what the server expects.
        EtcCard card = new EtcCard(c.cardNo, c.carLicense, c.chipBalance, c.counter, c.loadKey, c.tacKey) {
            boolean pulled;

            @Override
            public byte[] transceive(byte[] apdu) {
                // Every command passes through except the first whose hex starts 805200; the
                // pulled flag limits the interception to that one command.
                if (pulled || !hex(apdu).startsWith("805200")) return super.transceive(apdu);
                pulled = true;
                // With written true the card applies the command before the loss, so the chip
                // holds the load while the app sees an error; with false the chip is left
                // unchanged.
                if (written) super.transceive(apdu);
                // Clearing the shadow's card makes later reads fail too, until a test places a
                // card again.
                ShadowEtcIsoDep.place(null);
                // Typing tagLost to throw RuntimeException lets the checked IOException escape a
                // transceive that declares none.
                return NfcLoadTest.<RuntimeException>tagLost();
            }
        };
        ShadowEtcIsoDep.place(card);
        return card;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> byte[] tagLost() throws T {
        // The cast to T is erased at runtime, so the IOException itself is what gets thrown.
        throw (T) new IOException("Tag was lost.");
    }

    static void pause(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper, its clock moving on, until the condition holds (steps wait 1 s or 3 s). */
    static void awaitWithDelays(Callable<Boolean> condition) throws Exception {
        await(() -> {
            // Each poll advances the clock 100 ms, so a 1 s wait passes in about ten polls and a 3
            // s wait in about thirty.
            pause(100);
            return condition.call();
        });
    }

    /** The next screen the given one started, built and shown. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    /** The connect screen as the home 圈存 tile opens it (with the account's cards), on its NFC step. */
    private static ActivityController<QuanCunConnectNewActivity> connect() {
        // openActivity starts the screen from the application context, so its intent is read from
        // the application's shadow, not from an activity's.
        QuanCunConnectNewActivity.openActivity(RuntimeEnvironment.getApplication(), CardListTest.cardsOf("2001"), 1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<QuanCunConnectNewActivity> connect = Robolectric.buildActivity(QuanCunConnectNewActivity.class, started).setup();
        click(connect.get(), R.id.ll_select_nfc);
        assertTrue(shown(connect.get(), R.id.ll_step_2_nfc));
        return connect;
    }

    /** Taps the card on the connect screen and opens the load screen it starts. */
    private static ActivityController<QuanCunCardChargeByNfcNewActivity> tap(ActivityController<QuanCunConnectNewActivity> connect) throws Exception {
        connect.newIntent(EtcTag.intent());
        // Peeking waits for a started screen without consuming it, leaving next to take and check
        // it.
        awaitWithDelays(() -> shadowOf(connect.get()).peekNextStartedActivity() != null);
        return next(connect.get(), QuanCunCardChargeByNfcNewActivity.class);
    }

    /** The load screen once the account (500.00) and card account (100.00) money are in. */
    private static QuanCunCardChargeByNfcNewActivity tapOnConnect() throws Exception {
        QuanCunCardChargeByNfcNewActivity load = tap(connect()).get();
        awaitWithDelays(() -> text(load, R.id.tv_account_money_new).equals("可圈存金额（元）：600.0"));
        return load;
    }

    private static void assertNothingMoved(EtcCard card) {
        // These are the starting amounts; an empty creditLoads shows no load was recorded on the
        // server either.
        assertEquals(5000, card.balance);
        assertEquals(10000, server().state().cards.get(CARD).cardAccount);
        assertEquals(50000, server().state().accounts.get("2001").balance);
        assertTrue(server().state().creditLoads.isEmpty());
    }

    @Test
    public void theLoadScreenComesBackWhenTheSystemRecreatesIt() throws Exception {
        loginAs("13800138001");
        card(CARD);
        ActivityController<QuanCunCardChargeByNfcNewActivity> load = tap(connect());
        // Recreating the screen must keep or reload its card and account data.
        load.recreate();
        awaitWithDelays(() -> text(load.get(), R.id.tv_account_money_new).equals("可圈存金额（元）：600.0"));
        assertEquals("八桂行卡号：" + CARD, text(load.get(), R.id.tv_card_number_new));
    }

    @Test
    public void accountMoneyIsLoadedOntoTheTappedCard() throws Exception {
        loginAs("13800138001");
        EtcCard card = card(CARD);
        QuanCunCardChargeByNfcNewActivity load = tapOnConnect();
        assertEquals("八桂行卡号：" + CARD, text(load, R.id.tv_card_number_new));
        assertEquals("卡内余额（元）：50.00", text(load, R.id.tv_card_money_new));
        assertEquals("账户名：张伟", text(load, R.id.tv_account_name_new));

        click(load, R.id.tv_200);
        click(load, R.id.btn_charge_new);
        awaitWithDelays(() -> load.findViewById(R.id.btn_enter) != null);
        // A 200.00 load takes the card account's 100.00 first and 100.00 from the account: chip
        // 5000 + 20000 = 25000, card account 10000 to 0, account 50000 to 40000.
        assertEquals(25000, card.balance);
        assertEquals("本次充值:200元", text(load, R.id.tv_charge_money));
        assertEquals("250.00", text(load, R.id.tv_card_money));
        State.Card c = server().state().cards.get(CARD);
        assertEquals(40000, server().state().accounts.get("2001").balance);
        assertEquals(0, c.cardAccount);
        assertEquals(25000, c.chipBalance);
        // The single credit load recorded is closed after a successful load.
        assertFalse(server().state().creditLoads.values().iterator().next().open);
        click(load, R.id.btn_enter);
        assertTrue(load.isFinishing());
    }

    @Test
    public void theServerRefusesACardWithAnotherLoadKeyOrAnExpiredSessionAndNothingMoves() throws Exception {
        loginAs("13800138001");
        State.Card c = server().state().cards.get(CARD);
        // Same card data but a different load key, so the server refuses the card's MAC1 and the
        // charge button stays for a retry.
        ShadowEtcIsoDep.place(new EtcCard(c.cardNo, c.carLicense, c.chipBalance, c.counter, "00112233445566778899AABBCCDDEEFF", c.tacKey));
        QuanCunCardChargeByNfcNewActivity load = tapOnConnect();
        click(load, R.id.tv_100);
        click(load, R.id.btn_charge_new);
        awaitWithDelays(() -> "MAC1校验失败".equals(toast()));
        assertTrue(shown(load, R.id.btn_charge_new));

        // Puts back a card with the right key, then starts a new server session so the app's token
        // is stale and the second try gets the expired-session toast.
        EtcCard card = card(CARD);
        server().state().newSession(server().state().userByMobile("13800138001"));
        click(load, R.id.btn_charge_new);
        awaitWithDelays(() -> "账号已过期，请重新登录".equals(toast()));
        assertNothingMoved(card);
    }

    @Test
    public void theAmountMustBeChosenAndCoveredByTheAccountAndCardAccount() throws Exception {
        loginAs("13800138001");
        EtcCard card = card(CARD);
        QuanCunCardChargeByNfcNewActivity load = tapOnConnect();
        click(load, R.id.btn_charge_new);
        assertEquals("请输入圈存金额", toast());
        click(load, R.id.tv_other);
        // The input keeps two decimals, so 600.019 becomes 600.01, just over the 600.0 available.
        type(load, R.id.tv_other_input, "600.019");
        assertEquals("600.01", text(load, R.id.tv_other_input));
        click(load, R.id.btn_charge_new);
        assertEquals("输入金额大于可圈存金额，请重新输入", toast());
        // Two seconds of looper time let any delayed step run before checking that nothing moved.
        pause(2000);
        assertNothingMoved(card);
    }

    @Test
    public void aCardOutsideTheAccountOrACreditCardIsNotLoaded() throws Exception {
        loginAs("13800138001");
        ActivityController<QuanCunConnectNewActivity> connect = connect();
        // This card is not among account 2001's cards, so the connect screen shows a tip dialog
        // and starts no load screen.
        card("45012201200000000045");
        connect.newIntent(EtcTag.intent());
        awaitWithDelays(() -> FastChargeNfcTest.dialogWith(R.id.tv_tip_text) != null);
        assertEquals("卡号：45012201200000000045,请检查该卡片是否已经绑定账户（非账户下的卡片无法进行圈存）", FastChargeNfcTest.dialogText(R.id.tv_tip_text));
        assertNull(shadowOf(connect.get()).peekNextStartedActivity());

        card("45012301190000000037");
        // This card does reach the load screen, which toasts that a credit card can't be loaded
        // and closes.
        QuanCunCardChargeByNfcNewActivity load = tap(connect).get();
        awaitWithDelays(() -> "记账卡无法进行圈存".equals(toast()));
        awaitWithDelays(load::isFinishing);
    }

    @Test
    public void aLoadCutOffBeforeTheCardWroteItIsRewrittenWithoutPayingAgain() throws Exception {
        loginAs("13800138001");
        EtcCard card = pulledAtCredit(CARD, false);
        ActivityController<QuanCunConnectNewActivity> connect = connect();
        QuanCunCardChargeByNfcNewActivity first = tap(connect).get();
        awaitWithDelays(() -> text(first, R.id.tv_account_money_new).equals("可圈存金额（元）：600.0"));
        click(first, R.id.tv_100);
        click(first, R.id.btn_charge_new);
        awaitWithDelays(() -> toast() != null && toast().startsWith(RuntimeEnvironment.getApplication().getString(R.string.info_nfc_read_card_error)));
        // The server has already spent the card account's 100.00 even though the chip write
        // failed, so the card account is 0 while the chip still holds 5000.
        assertEquals(0, server().state().cards.get(CARD).cardAccount);
        first.onBackPressed();

        // The same card object is placed back because the cut-off cleared it from the shadow; its
        // pulled flag now lets later credits pass through.
        ShadowEtcIsoDep.place(card);
        QuanCunCardChargeByNfcNewActivity load = tap(connect).get();
        awaitWithDelays(() -> "您上次圈存存在异常，请先进行修复".equals(toast()));
        // On the next tap the app finds the unfinished load and prefills its 100.00 amount for
        // repair.
        assertEquals("圈存金额（元）：100.00", text(load, R.id.tv_charge_money_new));
        click(load, R.id.btn_charge_new);
        awaitWithDelays(() -> load.findViewById(R.id.btn_enter) != null);
        assertEquals("150.00", text(load, R.id.tv_card_money));
        // The repair writes 100.00 to the chip (5000 + 10000 = 15000) without drawing on the
        // account or card account again, and leaves no credit load open.
        assertEquals(15000, card.balance);
        assertEquals(0, server().state().cards.get(CARD).cardAccount);
        assertEquals(50000, server().state().accounts.get("2001").balance);
        assertTrue(server().state().creditLoads.values().stream().noneMatch(l -> l.open));
    }
}
