/*
 * Runs fast charge on a box-type reader. The user picks an amount and pays through a bank web
 * page, then the page drives the box to credit the card while the server records a credit load.
 * payAtTheBank() sits between reading the card and the load: it finds the order the page created,
 * marks it paid in the server state when asked, and hands the bank activity's result back to the
 * page. The tests then check the box balance and the server's cards, accounts and creditLoads.
 * This includes an open load left by a dropped link and its repair on the next visit.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.fastChargeActivity.FastChargeByBleNewActivity;
import com.belrero.gxetc.fastChargeActivity.FastChargeConnectNewActivity;
import com.belrero.gxetc.quancun.Cmd;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import standin.device.EtcBox;
import standin.server.State;

/** Fast charge (快充) through a BLE box: pay, then the box loads the paid money; a cut-off load is repaired on the next entry. */
public class BleFastChargeTest extends AppTest {
    private static final String CARD = "45012201190000000029";
    private EtcBox box;

    @Before
    public void boxNearby() {
        bluetoothOn();
        box = new EtcBox("C8:FD:19:45:01:22", "GXETC-BOX", seededCard(CARD));
    }

    /** The fast-charge page as the home tile 快充 opens it for this user, the box, read card: the box is picked from the scan list. */
    private ActivityController<FastChargeByBleNewActivity> connect() throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean("isCardAccountUser", false);
        FastChargeConnectNewActivity connect = start(FastChargeConnectNewActivity.class, extras);
        // ll_select_ble_box opens the page in box mode, which shows in its title. The OBU route in
        // BleConnectTest uses ll_select_ble and has a different title.
        click(connect, R.id.ll_select_ble_box);
        pass(() -> started(connect) != null);
        ActivityController<FastChargeByBleNewActivity> page =
                Robolectric.buildActivity(FastChargeByBleNewActivity.class, shadowOf(connect).getNextStartedActivity()).setup();
        assertEquals("连接蓝牙盒子设备", text(page.get(), R.id.tvBaseTitle));
        click(page.get(), R.id.tv_read_card);
        box.advertise();
        ((ListView) page.get().findViewById(R.id.lv_ble_scan)).performItemClick(null, 0, 0);
        return page;
    }

    /** 100 yuan by the bank (CCB); the bank page comes up, the bank takes the money, the user comes back. */
    private void payAtTheBank(FastChargeByBleNewActivity page, boolean paid) throws Exception {
        click(page, R.id.tv_100);
        click(page, R.id.tv_charge);
        ListView payTypes = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
        // Row 2 of the pay-type popup is the choice that opens WebViewTextActivity, as the
        // assertion below confirms.
        payTypes.performItemClick(null, 2, 2);
        pass(() -> started(page) != null);
        Intent bank = shadowOf(page).getNextStartedActivity();
        assertEquals(WebViewTextActivity.class.getName(), bank.getComponent().getClassName());
        State.Order order = order();
        // Amounts are in cents, so 10000 is the 100 yuan picked with tv_100.
        assertEquals(10000, order.amount);
        if (paid) {
            // The order is marked paid while holding the state object's lock, so the change does
            // not race other code that synchronises on that object.
            synchronized (server().state()) {
                order.stat = "0";
            }
        }
        // Handing back RESULT_OK is how the page learns the bank page has closed. An unpaid order
        // then only produces a toast.
        shadowOf(page).receiveResult(bank, Activity.RESULT_OK, null);
    }

    @Test
    public void thePaidMoneyIsLoadedOntoTheCardThroughTheBox() throws Exception {
        loginAs("13800138001");
        FastChargeByBleNewActivity page = connect().get();
        pass(() -> shown(page, R.id.fl_content) && text(page, R.id.tv_charge_card_number).contains(CARD));
        payAtTheBank(page, true);

        pass(() -> box.received.contains(Cmd.CMD_C3));
        assertEquals("100.00", text(page, R.id.tv_card_money));
        // The card started at 0 here, so 10000 on the box is just the 100.00 loaded.
        assertEquals(10000, box.card.balance);
        State.Card c = server().state().cards.get(CARD);
        assertEquals(10000, c.chipBalance);
        assertEquals(1, c.counter);
        assertEquals(50000, server().state().accounts.get("2001").balance);
        // The load is closed and is tied to this order, because its depositSern equals the order's
        // etcTradeNo.
        assertTrue(server().state().creditLoads.values().stream().anyMatch(l -> !l.open && l.depositSern.equals(order().etcTradeNo)));
    }

    @Test
    public void thePageComesBackWhenTheSystemRecreatesIt() throws Exception {
        loginAs("13800138001");
        ActivityController<FastChargeByBleNewActivity> page = connect();
        pass(() -> shown(page.get(), R.id.fl_content) && text(page.get(), R.id.tv_charge_card_number).contains(CARD));
        // recreate() destroys and rebuilds the activity, and the title shows that box mode
        // survives.
        page.recreate();
        assertEquals("连接蓝牙盒子设备", text(page.get(), R.id.tvBaseTitle));
    }

    @Test
    public void aLoadCutOffAtTheCardIsRepairedWhenTheCardIsReadAgain() throws Exception {
        loginAs("13800138001");
        ActivityController<FastChargeByBleNewActivity> first = connect();
        FastChargeByBleNewActivity page = first.get();
        pass(() -> shown(page, R.id.fl_content));
        // Dropping the link on WRITE2 cuts the load off after the server has opened a credit load
        // but before the card is credited.
        box.dropOn = Cmd.CMD_DEPOSIT_WRITE2;
        payAtTheBank(page, true);
        pass(() -> "蓝牙连接提示信息：设备已与手机断开连接".equals(toast()));
        assertEquals(0, box.card.balance);
        assertTrue(server().state().creditLoads.values().stream().anyMatch(l -> l.open && l.cardNo.equals(CARD) && l.amount == 10000));
        pass(() -> "蓝牙连接已断开，请点击确定重新连接".equals(message()));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_confirm).performClick();
        page.onBackPressed();
        // Leaving while a load is still open asks for confirmation, and confirming finishes the
        // page anyway.
        assertEquals("充值金额尚未圈存到卡片，确定要退出吗？", message());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_confirm).performClick();
        assertTrue(page.isFinishing());
        first.pause().stop().destroy();

        box.dropOn = 0;
        box.received.clear();
        ActivityController<FastChargeByBleNewActivity> next = connect();
        FastChargeByBleNewActivity again = next.get();
        // On the next read the page offers the open 100.00 as the amount to load, without a new
        // payment. The null check covers the moment before that view exists.
        pass(() -> again.findViewById(R.id.tv_charge_money_new) != null && text(again, R.id.tv_charge_money_new).equals("圈存金额（元）：100.00"));
        pass(() -> box.received.contains(Cmd.CMD_C3));
        assertEquals("100.00", text(again, R.id.tv_card_money));
        assertEquals("本次充值:100.00元", text(again, R.id.tv_charge_money));
        assertEquals(10000, box.card.balance);
        assertEquals(10000, server().state().cards.get(CARD).chipBalance);
        // There is still one credit load and the account is still at 50000: the repair completes
        // the open load rather than opening a second one or charging again.
        assertEquals(1, server().state().creditLoads.size());
        assertTrue(server().state().creditLoads.values().stream().noneMatch(l -> l.open));
        assertEquals(50000, server().state().accounts.get("2001").balance);
        next.pause().stop().destroy();
    }

    @Test
    public void anUnpaidOrderOrABoxErrorLoadsNothing() throws Exception {
        loginAs("13800138001");
        FastChargeByBleNewActivity page = connect().get();
        pass(() -> shown(page, R.id.fl_content));
        payAtTheBank(page, false);
        // With stat left as the server had it, the page reports the order as unpaid and loads
        // nothing.
        pass(() -> "未支付。*服务器信息*订单未支付".equals(toast()));

        // The same page pays again, and order() now returns this newer order.
        box.failOn = Cmd.CMD_DEPOSIT_INIT;
        payAtTheBank(page, true);
        pass(() -> "蓝牙连接提示信息：圈存失败，请拔卡重试（指令返回错误）".equals(toast()));
        // An error on INIT stops the sequence before WRITE2, and the server holds no credit load
        // at all.
        assertFalse(box.received.contains(Cmd.CMD_DEPOSIT_WRITE2));
        assertEquals(0, box.card.balance);
        assertTrue(server().state().creditLoads.isEmpty());
    }

    /** The card's last order. */
    private static State.Order order() {
        // Keeps the last order in the list with this card number, so after a second payment it
        // returns the order added later.
        State.Order last = null;
        for (State.Order o : server().state().orders) {
            if (o.cardNo.equals(CARD)) last = o;
        }
        return last;
    }

    /** The message of the one-button dialog showing, or null. */
    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog is showing or the latest one has no content text view, so
        // conditions handed to pass can compare with equals directly.
        return d != null && d.isShowing() && d.findViewById(R.id.dialog_content_text) != null ? ((TextView) d.findViewById(R.id.dialog_content_text)).getText().toString() : null;
    }
}
