/*
 * Drives the balance screens the way a user does and checks what they show against the EtcBox and
 * the server state. Each test logs in where it needs to, then calls read() to walk from the home
 * screen to the Bluetooth balance page and pick the advertised box. It then compares the page's
 * fields with the seeded card and with the exact list of commands the box recorded. The box is
 * built before every test. Tests set its card, busyFor, failOn or dropOn before read() so that it
 * answers with an empty slot, a busy reply, an error frame or a dropped link.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.quancun.Cmd;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import standin.device.EtcBox;

/** Card balance through a BLE box: home 余额查询, Bluetooth, the box reads the card, the server adds the account money. */
public class BleBalanceTest extends AppTest {
    private EtcBox box;

    @Before
    public void boxNearby() {
        bluetoothOn();
        box = new EtcBox("C8:FD:19:45:01:22", "GXETC-BOX", seededCard("45012201190000000011"));
    }

    /** Home 余额查询, Bluetooth, read card: the box is picked from the scan list (a remembered one joins by itself). */
    private ActivityController<BalanceQueryByBleActivity> read() throws Exception {
        MainActivityV3 home = start(MainActivityV3.class);
        click(home, R.id.ll_item1);
        BalanceQueryConnectActivity connect = follow(home, BalanceQueryConnectActivity.class);
        click(connect, R.id.ll_select_ble);
        ActivityController<BalanceQueryByBleActivity> page =
                Robolectric.buildActivity(BalanceQueryByBleActivity.class, shadowOf(connect).getNextStartedActivity()).setup();
        click(page.get(), R.id.tv_read_card);
        box.advertise();
        ListView list = page.get().findViewById(R.id.lv_ble_scan_1);
        // Waits up to 2000 ms of wall time and advances the main looper 10 ms at each step so
        // queued scan callbacks can run. The loop stops early once the scan list has an entry.
        for (long end = System.currentTimeMillis() + 2000; list.getCount() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // A box saved by an earlier pick in the same test joins without a scan list, so the list
        // stays empty and nothing is clicked.
        if (list.getCount() > 0) {
            list.performItemClick(null, 0, 0);
        }
        return page;
    }

    @Test
    public void theBoxShowsTheCardAndTheAccountMoney() throws Exception {
        loginAs("13800138001");
        BalanceQueryByBleActivity page = read().get();
        pass(() -> "600.00".equals(text(page, R.id.tv_account_money)));
        assertEquals("50.00", text(page, R.id.tv_card_money));
        // The card number is masked to its first and last four digits, so 45012201190000000011
        // shows as 4501 **** **** **** 0011.
        assertEquals("4501 **** **** **** 0011", text(page, R.id.tv_card_number));
        assertEquals("桂A12345", text(page, R.id.tv_car_number));
        assertEquals("卡片类型：储值卡", text(page, R.id.tv_card_type));
        assertEquals("车牌颜色：蓝色", text(page, R.id.tv_car_pcolor));
        assertEquals("车辆类型：一型车", text(page, R.id.tv_car_type));
        // There are exactly three commands, in this order: A2, then the balance read, then the
        // card number.
        assertEquals(Arrays.asList(Cmd.CMD_A2, Cmd.CMD_CARD_BALANCE, Cmd.CMD_CARD_NUMBER), box.received);
    }

    @Test
    public void aWriteTheBusyStackRefusesIsWrittenAgain() throws Exception {
        loginAs("13800138001");
        // With busyFor set to 500 the box refuses writes for a while, and the page still ends up
        // showing the card's 50.00.
        box.busyFor = 500;
        BalanceQueryByBleActivity page = read().get();
        pass(() -> "50.00".equals(text(page, R.id.tv_card_money)));
    }

    @Test
    public void anAccountCardShowsNoBalance() throws Exception {
        loginAs("13800138001");
        // With this seeded card the content layout appears, but the card money shows ---- instead
        // of a balance.
        box.card = seededCard("45012301190000000037");
        BalanceQueryByBleActivity page = read().get();
        pass(() -> shown(page, R.id.ll_content_1));
        assertEquals("----", text(page, R.id.tv_card_money));
        assertEquals("卡片类型：记账卡", text(page, R.id.tv_card_type));
    }

    @Test
    public void anEmptySlotAnErrorFrameOrALostLinkShowNoCard() throws Exception {
        box.card = null;
        ActivityController<BalanceQueryByBleActivity> empty = read();
        // With no card in the slot the box records only two commands, and the connect layout stays
        // in view.
        pass(() -> box.received.size() == 2);
        assertTrue(shown(empty.get(), R.id.ll_connect_layout_1));
        // Each page is destroyed before the next read() builds a new one.
        empty.pause().stop().destroy();

        box.card = seededCard("45012201190000000011");
        box.failOn = Cmd.CMD_CARD_NUMBER;
        box.received.clear();
        ActivityController<BalanceQueryByBleActivity> refused = read();
        pass(() -> box.received.contains(Cmd.CMD_CARD_NUMBER));
        // Two more seconds of looper time show that an error answer to the card-number command
        // leaves the page open on its connect layout instead of finishing it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown(refused.get(), R.id.ll_connect_layout_1));
        assertFalse(refused.get().isFinishing());
        refused.pause().stop().destroy();

        // Setting failOn to 0 clears the error, so only the dropped link is in play.
        box.failOn = 0;
        box.dropOn = Cmd.CMD_A2;
        box.received.clear();
        ActivityController<BalanceQueryByBleActivity> retried = read();
        pass(retried.get()::isFinishing);
        // A link dropped on A2 is retried: the box sees A2 four times in all before the page
        // finishes.
        assertEquals(Collections.nCopies(4, Cmd.CMD_A2), box.received);
        retried.pause().stop().destroy();

        // received is not cleared here. This part only checks that a drop on the card-number
        // command finishes the page without showing content.
        box.dropOn = Cmd.CMD_CARD_NUMBER;
        BalanceQueryByBleActivity dropped = read().get();
        pass(dropped::isFinishing);
        assertFalse(shown(dropped, R.id.ll_content_1));
    }
}
