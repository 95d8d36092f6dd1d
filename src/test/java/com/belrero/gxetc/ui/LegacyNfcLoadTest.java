/*
 * Walks the older NFC load screens from their charge screens through the connect screen to the
 * load screen, using the base class's card helper and EtcTag intents. Each test logs in, puts a
 * card with card(number), picks an amount and delivers the tag through newIntent. It follows
 * started screens with next. The load screens end at their re-tap tip, so assertNothingMoved
 * checks that the card, account 2001 and the credit loads are left unchanged. Other tests cover
 * amount, card-type and card-mismatch refusals, and the jump to repair when a half-finished load
 * record exists.
 */
package com.belrero.gxetc.ui;

import static com.belrero.gxetc.ui.CardListTest.cardsOf;
import static com.belrero.gxetc.ui.FastChargeNfcTest.dialogText;
import static com.belrero.gxetc.ui.FastChargeNfcTest.dialogWith;
import static com.belrero.gxetc.ui.NfcLoadTest.awaitWithDelays;
import static com.belrero.gxetc.ui.NfcLoadTest.next;
import static com.belrero.gxetc.ui.NfcLoadTest.pause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrero.gxetc.NfcTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.model.CardMDL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import standin.device.EtcCard;
import standin.device.EtcTag;
import standin.server.State;

/**
 * The older 圈存 screens, which no live screen opens: CardChargeActivity →
 * QuanCunConnectActivity → QuanCunCardChargeByNfcActivity, and NewQuanCunConnectActivity →
 * CardChargeActivityV2 → QuanCunCardChargeByNfcActivityV2. Both load screens open with a
 * "tap the card again" tip whose closing closes them, so the load itself is never reached.
 */
public class LegacyNfcLoadTest extends NfcTest {
    /**
     * The first card of account 2001, with a starting balance of 5000.
     */
    private static final String CARD = "45012201190000000011";

    /**
     * 卡片圈存 as BalanceQueryActivity.beginQuanCun opens it: the account's cards, once the balance
     * is in and the half-record check that follows it has reset the amounts.
     */
    private static CardChargeActivity cardCharge(ArrayList<CardMDL> cards) throws Exception {
        Bundle extras = new Bundle();
        extras.putSerializable("cardMDLList", cards);
        CardChargeActivity screen = start(CardChargeActivity.class, extras);
        // The tip with 500.00 shows once the account balance is in.
        await(() -> "您可选择不大于 500.00 元的金额充值到卡中".equals(text(screen, R.id.tv_tips)));
        // The check assumes a dialog has been shown, and waits for it to close.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    /** The connect screen the charge screen opened, on its NFC step. */
    private static ActivityController<QuanCunConnectActivity> connectFrom(Activity charge) {
        // next returns the controller of the screen the charge screen started, so newIntent can
        // later deliver the tag to it.
        ActivityController<QuanCunConnectActivity> connect = next(charge, QuanCunConnectActivity.class);
        click(connect.get(), R.id.ll_select_nfc);
        assertTrue(shown(connect.get(), R.id.ll_step_2_nfc));
        return connect;
    }

    private static void assertNothingMoved(EtcCard card) {
        // These are the starting values: 5000 on the card and 50000 in the account.
        assertEquals(5000, card.balance);
        assertEquals(50000, server().state().accounts.get("2001").balance);
        assertTrue(server().state().creditLoads.isEmpty());
    }

    @Test
    public void theCardChargeScreenLeadsToALoadScreenThatOnlyAsksToTapTheCardAgain() throws Exception {
        loginAs("13800138001");
        EtcCard card = card(CARD);
        CardChargeActivity charge = cardCharge(cardsOf("2001"));
        click(charge, R.id.tv_100);
        click(charge, R.id.btn_charge);
        // peek leaves the Intent queued so that next can still start the connect screen from it.
        Intent toConnect = shadowOf(charge).peekNextStartedActivity();
        assertEquals("100", toConnect.getStringExtra("chargeMoney"));
        assertEquals("500.00", toConnect.getStringExtra("myMoney"));
        // The default passed is true, so false proves this is not a repair.
        assertFalse(toConnect.getBooleanExtra("isRepair", true));

        ActivityController<QuanCunConnectActivity> connect = connectFrom(charge);
        connect.newIntent(EtcTag.intent());
        awaitWithDelays(() -> connect.get().isFinishing());
        QuanCunCardChargeByNfcActivity load = next(connect.get(), QuanCunCardChargeByNfcActivity.class).get();
        pause(100);
        assertEquals("充值金额:100元", text(load, R.id.tv_charge_money));
        assertEquals("八桂行卡号：" + CARD, text(load, R.id.tv_card_number));
        assertEquals("卡内余额：50.00", text(load, R.id.tv_card_money));
        assertEquals("账户名：张伟", text(load, R.id.tv_account_name));
        assertEquals("账户余额:500.00", text(load, R.id.tv_account_money));
        assertEquals("请重新将卡片贴在手机NFC感应区", dialogText(R.id.tv_tip_text));
        // Clicking the tip's container closes the tip and the load screen with it.
        dialogWith(R.id.layout_container_tip).findViewById(R.id.layout_container_tip).performClick();
        pause(10);
        assertTrue(load.isFinishing());
        assertNothingMoved(card);
    }

    @Test
    public void theV2ChargeScreenConfirmsTheAmountAndLeadsToALoadScreenThatOnlyAsksToTapAgain() throws Exception {
        loginAs("13800138001");
        EtcCard card = card(CARD);
        ActivityController<NewQuanCunConnectActivity> connect = Robolectric.buildActivity(NewQuanCunConnectActivity.class).setup();
        click(connect.get(), R.id.ll_select_nfc);
        // The wait covers the account's three cards loading before the tag is delivered.
        await(() -> connect.get().mdls.size() == 3);
        connect.newIntent(EtcTag.intent());
        awaitWithDelays(() -> connect.get().isFinishing());
        CardChargeActivityV2 charge = next(connect.get(), CardChargeActivityV2.class).get();
        await(() -> "您可选择不大于 500.00 元的金额充值到卡中".equals(text(charge, R.id.tv_tips)));
        click(charge, R.id.tv_other);
        // 500.01 is one cent above the 500.00 balance, so it is refused.
        type(charge, R.id.tv_other_input, "500.01");
        click(charge, R.id.btn_charge);
        assertEquals("账户余额不足，请先给账户充值", toast());

        click(charge, R.id.tv_200);
        click(charge, R.id.btn_charge);
        // The confirm dialog names the amount and finishes the charge screen once accepted.
        assertEquals("确认充值金额为200元(确认充值后请不要将八桂行拔出)。", dialogText(R.id.dialog_content_text));
        dialogWith(R.id.dialog_btn_confirm).findViewById(R.id.dialog_btn_confirm).performClick();
        assertTrue(charge.isFinishing());
        QuanCunCardChargeByNfcActivityV2 load = next(charge, QuanCunCardChargeByNfcActivityV2.class).get();
        pause(100);
        assertEquals("充值金额:200元", text(load, R.id.tv_charge_money));
        assertEquals("卡内余额：50.00", text(load, R.id.tv_card_money));
        assertEquals("请重新将卡片贴在手机NFC感应区", dialogText(R.id.tv_tip_text));
        dialogWith(R.id.layout_container_tip).findViewById(R.id.layout_container_tip).performClick();
        pause(10);
        assertTrue(load.isFinishing());
        assertNothingMoved(card);
    }

    @Test
    public void theChargeScreensCheckTheAmountTheCardTypeAndTheTappedCard() throws Exception {
        loginAs("13800138001");
        card(CARD);
        CardChargeActivity charge = cardCharge(cardsOf("2001"));
        click(charge, R.id.btn_charge);
        assertEquals("请输入圈存金额", toast());
        click(charge, R.id.tv_other);
        type(charge, R.id.tv_other_input, "500.01");
        click(charge, R.id.btn_charge);
        assertEquals("输入金额大于账户余额，请重新输入", toast());

        click(charge, R.id.tv_100);
        click(charge, R.id.btn_charge);
        ActivityController<QuanCunConnectActivity> connect = connectFrom(charge);
        // A different card is put before the tag arrives, so the connect screen finds a card other
        // than the one chosen.
        card("45012201190000000029");
        connect.newIntent(EtcTag.intent());
        awaitWithDelays(() -> "您选择的卡与当前卡不一致".equals(toast()));
        // After the mismatch the connect screen starts no load screen.
        assertNull(shadowOf(connect.get()).peekNextStartedActivity());

        ArrayList<CardMDL> creditFirst = cardsOf("2001");
        // The third card is moved to the front, so the first card in the list is not a
        // stored-value card and the charge is refused.
        creditFirst.add(0, creditFirst.remove(2));
        CardChargeActivity credit = cardCharge(creditFirst);
        click(credit, R.id.tv_100);
        click(credit, R.id.btn_charge);
        assertEquals("仅支持储值卡充值", toast());
        assertNull(shadowOf(credit).peekNextStartedActivity());

        ActivityController<NewQuanCunConnectActivity> v2 = Robolectric.buildActivity(NewQuanCunConnectActivity.class).setup();
        click(v2.get(), R.id.ll_select_nfc);
        await(() -> v2.get().mdls.size() == 3);
        // This card is not one of account 2001's three, so the V2 connect screen refuses it and
        // stays open.
        card("45012201200000000045");
        v2.newIntent(EtcTag.intent());
        awaitWithDelays(() -> "该卡不在此账户中".equals(toast()));
        assertFalse(v2.get().isFinishing());
    }

    @Test
    public void aHalfRecordSendsTheChargeScreenToTheRepairWithItsAmount() throws Exception {
        loginAs("13800138001");
        State.CreditLoad half = new State.CreditLoad();
        half.etcTradeNo = "QC1";
        half.cardNo = CARD;
        half.custMastId = "2001";
        // An amount of 3000 appears as "30.00" in the repair Intent, divided by 100.
        half.amount = 3000;
        half.counter = 3;
        half.time = "2024-01-02 03:04:05";
        // The record is inserted under the server lock before the charge screen starts, so the
        // screen finds it on opening.
        synchronized (server()) {
            server().state().creditLoads.put(half.etcTradeNo, half);
        }
        Bundle extras = new Bundle();
        extras.putSerializable("cardMDLList", cardsOf("2001"));
        CardChargeActivity charge = start(CardChargeActivity.class, extras);
        // No amount is chosen; opening the screen alone leads to the repair.
        await(() -> shadowOf(charge).peekNextStartedActivity() != null);
        assertEquals("您的上次的圈存存在异常，为您跳转至修复流程", toast());
        Intent toRepair = shadowOf(charge).peekNextStartedActivity();
        assertEquals(QuanCunConnectActivity.class.getName(), toRepair.getComponent().getClassName());
        assertEquals("30.00", toRepair.getStringExtra("chargeMoney"));
        assertTrue(toRepair.getBooleanExtra("isRepair", false));
    }
}
