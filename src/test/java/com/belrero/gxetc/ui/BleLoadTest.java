/*
 * Tests 圈存, which moves account money onto the card through a box. connect() opens the flow with
 * one CardMDL for the seeded card, picks the box from the scan list and returns the page. The page
 * then reads the card and the loadable amount. Tests pick an amount, start the load, and compare
 * the page, the box balance, and the server's card and account. Two further tests cover a box
 * serial or card that is not accepted, and an open load left by a refused WRITE2 and repaired on
 * the next visit.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.ListView;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.quancun.Cmd;
import com.belrero.gxetc.quancunActivitryV2.QuanCunCardChargeByBleActivity;
import com.belrero.gxetc.quancunActivitryV2.QuanCunConnectNewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import standin.device.EtcBox;
import standin.server.State;

/** Loading account money onto the card through a BLE box (圈存): the box runs the card's INIT and CREDIT, the server gives MAC2. */
public class BleLoadTest extends AppTest {
    private static final String CARD = "45012201190000000011";
    private EtcBox box;

    @Before
    public void boxNearby() {
        bluetoothOn();
        box = new EtcBox("C8:FD:19:45:01:22", "GXETC-BOX", seededCard(CARD));
    }

    /** The 圈存 connect page as its openers (home 圈存, 空中充值 确定) open it with the user's cards, BLE, read card: the box is picked from the scan list. */
    private ActivityController<QuanCunCardChargeByBleActivity> connect() throws Exception {
        CardMDL card = new CardMDL();
        card.setCardNo(CARD);
        card.setCustName("张伟");
        ArrayList<CardMDL> cards = new ArrayList<>();
        cards.add(card);
        Bundle extras = new Bundle();
        // The page reads the user's cards from the serializable extra mdls.
        extras.putSerializable("mdls", cards);
        QuanCunConnectNewActivity connect = start(QuanCunConnectNewActivity.class, extras);
        click(connect, R.id.ll_select_ble);
        pass(() -> started(connect) != null);
        ActivityController<QuanCunCardChargeByBleActivity> page =
                Robolectric.buildActivity(QuanCunCardChargeByBleActivity.class, shadowOf(connect).getNextStartedActivity()).setup();
        click(page.get(), R.id.tv_read_card);
        box.advertise();
        ((ListView) page.get().findViewById(R.id.lv_ble_scan)).performItemClick(null, 0, 0);
        return page;
    }

    @Test
    public void theAccountMoneyIsLoadedOntoTheCardThroughTheBox() throws Exception {
        loginAs("13800138001");
        QuanCunCardChargeByBleActivity page = connect().get();
        // 600.0 is the account money available to load, and the card shows its seeded 50.00.
        pass(() -> "可圈存金额（元）：600.0".equals(text(page, R.id.tv_account_money_new)));
        assertEquals("八桂行卡号：" + CARD, text(page, R.id.tv_card_number_new));
        assertEquals("卡内余额（元）：50.00", text(page, R.id.tv_card_money_new));

        click(page, R.id.tv_200);
        click(page, R.id.btn_charge_new);
        pass(() -> box.received.contains(Cmd.CMD_C3));
        assertEquals("250.00", text(page, R.id.tv_card_money));
        assertEquals("本次充值:200元", text(page, R.id.tv_charge_money));
        // 25000 cents is the 5000 seeded plus the 20000 loaded, which matches the 250.00 on the
        // page.
        assertEquals(25000, box.card.balance);
        State.Card c = server().state().cards.get(CARD);
        assertEquals(25000, c.chipBalance);
        assertEquals(4, c.counter);
        assertEquals(0, c.cardAccount);
        // The account drops to 40000, which is the 600.0 loadable less the 200.00 loaded, in
        // cents.
        assertEquals(40000, server().state().accounts.get("2001").balance);
    }

    @Test
    public void aReaderFromElsewhereOrACardOfAnotherAccountCannotLoad() throws Exception {
        loginAs("13800138001");
        // This serial is refused before the balance is read, while the serial set later in this
        // test is accepted.
        box.serial = "4502230000000018";
        ActivityController<QuanCunCardChargeByBleActivity> first = connect();
        pass(() -> "读卡设备来源不合法，请更换设备进行读卡".equals(tip()));
        assertFalse(box.received.contains(Cmd.CMD_CARD_BALANCE));
        first.pause().stop().destroy();

        box.serial = "4501230000000018";
        // The box now holds a card that is not under the user's account, so the page leaves the
        // charge button disabled.
        box.card = seededCard("45012201210000000053");
        QuanCunCardChargeByBleActivity page = connect().get();
        pass(() -> "卡号：45012201210000000053,请检查该卡片是否已经绑定账户（非账户下的卡片无法进行圈存）".equals(tip()));
        assertFalse(page.findViewById(R.id.btn_charge_new).isEnabled());
    }

    @Test
    public void aLoadTheBoxRefusesIsRepairedByTheNextOne() throws Exception {
        loginAs("13800138001");
        box.failOn = Cmd.CMD_DEPOSIT_WRITE2;
        ActivityController<QuanCunCardChargeByBleActivity> first = connect();
        QuanCunCardChargeByBleActivity page = first.get();
        pass(() -> "可圈存金额（元）：600.0".equals(text(page, R.id.tv_account_money_new)));
        click(page, R.id.tv_200);
        click(page, R.id.btn_charge_new);
        pass(() -> "蓝牙连接提示信息：圈存失败，请拔卡重试（指令返回错误）".equals(toast()));
        // The refused WRITE2 leaves the card at 5000, while the server keeps an open load of
        // 20000.
        assertEquals(5000, box.card.balance);
        assertTrue(server().state().creditLoads.values().stream().anyMatch(l -> l.open && l.amount == 20000));
        first.pause().stop().destroy();

        box.failOn = 0;
        QuanCunCardChargeByBleActivity again = connect().get();
        // The next visit finds the open load, asks for a repair and pre-fills 200.00, so
        // btn_charge_new is clicked without choosing an amount.
        pass(() -> "您上次圈存存在异常，请先进行修复".equals(toast()));
        assertEquals("圈存金额（元）：200.00", text(again, R.id.tv_charge_money_new));
        click(again, R.id.btn_charge_new);
        pass(() -> box.received.contains(Cmd.CMD_C3));
        assertEquals("250.00", text(again, R.id.tv_card_money));
        assertEquals(25000, box.card.balance);
        assertEquals(25000, server().state().cards.get(CARD).chipBalance);
        assertTrue(server().state().creditLoads.values().stream().noneMatch(l -> l.open));
        // After the repair the account is still at 40000, debited once across both attempts.
        assertEquals(40000, server().state().accounts.get("2001").balance);
        assertEquals(0, server().state().cards.get(CARD).cardAccount);
    }
}
