/*
 * Drives the older BLE load screens and BlueToothService against an EtcBox whose secure-module key
 * comes from the server state. Each load test logs in, opens a screen with the extras its opener
 * would send, lets the box advertise and connects. It then checks the box's received command list
 * and the server's card, account and credit-load records. answer captures the broadcast for a
 * single command, so the MAC check can be tested apart from any screen.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.quancun.Cmd;
import com.belrero.gxetc.quancun.CmdReceiveData;
import com.belrero.gxetc.quancun.TopUpBluetoothLeService;
import com.belrero.gxetc.quancunActivitryV2.QuanCunCardChargeByBleNewActivity;
import com.belrero.gxetc.service.BlueToothService;
import com.belrero.gxetc.testfolder.TestQuanCunByBleActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import standin.device.EtcBox;

/** The older BLE screens and service (nothing live opens them), started as their openers would, with a box whose secure module the server knows. */
public class LegacyBleTest extends AppTest {
    /**
     * The same number is used for the box's seeded card and for the CardMDL handed to the screens,
     * so the chosen card matches the card in the box.
     */
    private static final String CARD = "45012201190000000011";
    /**
     * A new box is made before each test, so received, failOn and busyFor start fresh.
     */
    private EtcBox box;

    @Before
    public void boxNearby() {
        bluetoothOn();
        Application app = RuntimeEnvironment.getApplication();
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        box = new EtcBox("C8:FD:19:45:01:22", "GXETC-BOX", seededCard(CARD));
        // The key is looked up by the box's serial, so the box and the server share it for the
        // load session.
        box.seKey = server().state().seKeys.get(box.serial);
    }

    private static ArrayList<CardMDL> cards() {
        CardMDL card = new CardMDL();
        card.setCardNo(CARD);
        card.setCustName("张伟");
        ArrayList<CardMDL> cards = new ArrayList<>();
        // The list has one element, which is why the tests tap scan row 0 and why the V2 extras
        // carry a one-card list.
        cards.add(card);
        return cards;
    }

    /** The old load screen as QuanCunConnectActivity opens it for a load of 100 yuan, joined to the box, showing the card. */
    private QuanCunCardChargeByBleActivity oldLoadScreen() throws Exception {
        loginAs("13800138001");
        Bundle extras = new Bundle();
        extras.putString("chargeMoney", "100");
        extras.putString("myMoney", "500.00");
        extras.putSerializable("card", cards().get(0));
        QuanCunConnectActivity connect = start(QuanCunConnectActivity.class, extras);
        // Picking the BLE option makes the connect screen start the old BLE load screen, which
        // follow picks up.
        click(connect, R.id.ll_select_ble);
        QuanCunCardChargeByBleActivity page = follow(connect, QuanCunCardChargeByBleActivity.class);
        box.advertise();
        ((ListView) page.findViewById(R.id.lv_ble_scan)).performItemClick(null, 0, 0);
        // The screen is ready once it has read the card's balance, 5000 in the box's units.
        pass(() -> "卡内余额：50.00".equals(text(page, R.id.tv_card_money)));
        return page;
    }

    /** The card's balance is up by the load, and the server's record of the load is closed. */
    private void assertLoaded(long balance) {
        // Both the box's card and the server's chipBalance must reach the same value, and exactly
        // one load must exist and be closed.
        assertEquals(balance, box.card.balance);
        assertEquals(balance, server().state().cards.get(CARD).chipBalance);
        assertEquals(1, server().state().creditLoads.size());
        assertTrue(server().state().creditLoads.values().stream().noneMatch(l -> l.open));
    }

    @Test
    public void theOldLoadScreenLoadsTheChosenCardThroughTheSecureModule() throws Exception {
        click(oldLoadScreen(), R.id.btn_charge);
        pass(() -> box.received.contains(Cmd.CMD_C3));
        // The list is compared whole, so an extra, missing or reordered command fails the test.
        assertEquals(Arrays.asList(Cmd.CMD_A2, Cmd.CMD_CARD_BALANCE, Cmd.CMD_CARD_NUMBER, Cmd.CMD_C4, Cmd.CMD_C5, Cmd.CMD_DEPOSIT_INIT,
                Cmd.CMD_DEPOSIT_CHECK, Cmd.CMD_DEPOSIT_WRITE, Cmd.CMD_DEPOSIT_WRITE2, Cmd.CMD_CARD_BALANCE, Cmd.CMD_C3), box.received);
        // The card goes from 5000 to 15000 for the 100-yuan load (10000), and account 2001 goes
        // from 50000 to 40000.
        assertLoaded(15000);
        assertEquals(40000, server().state().accounts.get("2001").balance);
    }

    @Test
    public void theOldLoadScreenV2JoinsTheNamedBoxAndLoadsTheCard() throws Exception {
        loginAs("13800138001");
        Bundle extras = new Bundle();
        extras.putBoolean("isRepair", false);
        extras.putString("deviceName", "GXETC-BOX");
        extras.putBoolean("isFromQuanCun", true);
        extras.putSerializable("cardMDLList", cards());
        // The screen is started from the application context, so its Intent is read from the
        // application's shadow and used to build the V2 screen.
        QuanCunCardChargeActivityV2.openActivity(RuntimeEnvironment.getApplication(), 2, CARD, "50.00", "100", "张伟", "500.00", null, extras);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        QuanCunCardChargeByBleActivityV2 page = Robolectric.buildActivity(QuanCunCardChargeByBleActivityV2.class, next).setup().get();
        box.advertise();
        // The V2 screen joins the box named in the extras without a tap and reads the card number
        // before charging.
        pass(() -> box.received.contains(Cmd.CMD_CARD_NUMBER));
        click(page, R.id.btn_charge);
        pass(() -> box.received.contains(Cmd.CMD_C3));
        assertLoaded(15000);
    }

    @Test
    public void theSecureModuleLoadScreenMovesTheMoneyToTheCardAccountAndLoadsIt() throws Exception {
        loginAs("13800138001");
        Bundle extras = new Bundle();
        extras.putInt("connectType", 2);
        extras.putString("accountMoney", "500.00");
        extras.putSerializable("mdls", cards());
        QuanCunCardChargeByBleNewActivity page = start(QuanCunCardChargeByBleNewActivity.class, extras);
        click(page, R.id.tv_read_card);
        box.advertise();
        ((ListView) page.findViewById(R.id.lv_ble_scan)).performItemClick(null, 0, 0);
        // The amount shown is 600.0, 100 above the 500.00 account money in the extras.
        pass(() -> "可圈存金额（元）：600.0".equals(text(page, R.id.tv_account_money_new)));
        click(page, R.id.tv_200);
        click(page, R.id.btn_charge_new);
        pass(() -> box.received.contains(Cmd.CMD_C3));
        // The 200-yuan load takes the card from 5000 to 25000. Only 10000 leaves account 2001, and
        // cardAccount drops to 0, which covers the rest.
        assertLoaded(25000);
        assertEquals(0, server().state().cards.get(CARD).cardAccount);
        assertEquals(40000, server().state().accounts.get("2001").balance);
    }

    @Test
    public void theBoxRefusesACardCommandWhoseMacIsWrong() throws Exception {
        QuanCunCardChargeByBleActivity page = oldLoadScreen();
        box.failOn = Cmd.CMD_DEPOSIT_INIT; // the screen stops at the first command of the session
        click(page, R.id.btn_charge);
        pass(() -> "圈存失败，请拔卡重试".equals(toast()));
        // failOn is reset so that the direct sends below get real answers.
        box.failOn = 0;
        TopUpBluetoothLeService ble = ReflectionHelpers.getField(page, "mBluetoothLeService");
        // The init command and its MAC are read back from the fields the screen kept from its
        // failed session.
        String cmd = ReflectionHelpers.getField(page, "creditloadInit_cmd"), mac = ReflectionHelpers.getField(page, "creditloadInit_mac");
        // Only the first hex digit of the MAC is flipped, to the other of '0' and '1', so the
        // length stays the same and only the MAC check can fail.
        String wrong = (mac.charAt(0) == '0' ? "1" : "0") + mac.substring(1);
        // Byte 1 of the answer is the status: 2 for the altered MAC and 0 for the original one.
        assertEquals(2, answer(() -> ble.sendVerifyCmd(Cmd.CMD_DEPOSIT_WRITE, cmd + wrong))[1]);
        assertEquals(0, answer(() -> ble.sendVerifyCmd(Cmd.CMD_DEPOSIT_WRITE, cmd + mac))[1]);
    }

    /** The box's answer to what send sends, as the phone's BLE service broadcasts it to the screens. */
    private static byte[] answer(Runnable send) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Earlier broadcasts are cleared first, so an answer from an earlier command cannot be
        // picked up.
        app.clearBroadcastIntents();
        send.run();
        pass(() -> app.getBroadcastIntents().stream().anyMatch(i -> i.hasExtra("EXTRA_CMD_RECEIVCE_DATA")));
        Intent answer = app.getBroadcastIntents().stream().filter(i -> i.hasExtra("EXTRA_CMD_RECEIVCE_DATA")).findFirst().get();
        return ((CmdReceiveData) answer.getSerializableExtra("EXTRA_CMD_RECEIVCE_DATA")).getData();
    }

    @Test
    public void theTestScreenConnectsTheBoxAndSendsItNothing() throws Exception {
        TestQuanCunByBleActivity page = start(TestQuanCunByBleActivity.class);
        box.advertise();
        ((ListView) page.findViewById(R.id.lv_ble_scan)).performItemClick(null, 0, 0);
        pass(() -> "蓝牙连接成功".equals(toast()));
        // Two seconds of looper time give the screen room to send anything it would send after
        // connecting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(box.received.isEmpty());
    }

    @Test
    public void theOldServiceSendsTheSecureElementHandshakeButHearsNoReply() throws Exception {
        box.busyFor = 500; // the stack refuses writes at first: the refused C4 is written again later
        BlueToothService service = Robolectric.buildService(BlueToothService.class).create().get();
        assertTrue(service.initializeBle());
        assertTrue(service.connect(box.device.getAddress()));
        shadowOf(Looper.getMainLooper()).idle();
        // The box is busy for 500 ms, so nothing has arrived after 100 ms, but C4 arrives once the
        // retry succeeds.
        service.sendCmd(Cmd.CMD_C4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(box.received.isEmpty());
        pass(() -> box.received.size() == 1);
        // One sendVerifyCmd call makes the box receive two commands, C5 and then A2, which takes
        // the count from 1 to 3.
        service.sendVerifyCmd(Cmd.CMD_C5, "01", "02", "03", "04", "05", "06");
        pass(() -> box.received.size() == 3);
        assertEquals(Arrays.asList(Cmd.CMD_C4, Cmd.CMD_C5, Cmd.CMD_A2), box.received);
        // The box's replies are not broadcast, so no screen would ever get an answer from this
        // service.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }
}
