/*
 * Checks how a Bluetooth reader is found, picked and remembered on the balance page and on the OBU
 * fast-charge page. A pick from the scan list writes the box's MAC into a preferences file. A
 * later page that finds that saved entry joins the box without showing the list. The helpers
 * balance() and fastCharge() reach each page through its connect screen and build the next
 * activity from the intent that screen fired. The last test covers two refusals: a phone without
 * the Bluetooth LE feature, and a box whose serial the app rejects after the first two commands.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ListView;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.fastChargeActivity.FastChargeByBleNewActivity;
import com.belrero.gxetc.fastChargeActivity.FastChargeConnectNewActivity;
import com.belrero.gxetc.quancun.Cmd;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import standin.device.EtcBox;

/** Finding and connecting a BLE card-reader box or OBU; the chosen one is remembered. */
public class BleConnectTest extends AppTest {
    private static final String MAC = "C8:FD:19:45:01:22";
    private EtcBox box;

    @Before
    public void boxNearby() {
        bluetoothOn();
        box = new EtcBox(MAC, "GXETC-OBU", seededCard("45012201190000000011"));
    }

    @Test
    public void aReaderPickedFromTheScanIsRememberedAndJoinedByItselfNextTime() throws Exception {
        ActivityController<BalanceQueryByBleActivity> first = balance();
        click(first.get(), R.id.tv_read_card);
        box.advertise();
        ListView list = first.get().findViewById(R.id.lv_ble_scan_1);
        // Once the box advertises, the scan list appears with a single entry labelled with the
        // box's advertised name.
        assertTrue(shown(first.get(), R.id.rl_ble_scan_list_1));
        assertEquals(1, list.getCount());
        assertEquals("GXETC-OBU", list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        // Picking the entry stores the box's MAC under Ble_Device_Mac, and the second half of this
        // test depends on it.
        assertEquals(MAC, prefs(GlobalData.File_Ble_Device_Name).getString(GlobalData.Ble_Device_Mac, null));
        pass(() -> shown(first.get(), R.id.ll_content_1));
        assertEquals("4501 **** **** **** 0011", text(first.get(), R.id.tv_card_number));
        first.pause().stop().destroy();

        // Clearing received lets the second run's command list be compared on its own.
        box.received.clear();
        BalanceQueryByBleActivity next = balance().get();
        click(next, R.id.tv_read_card);
        box.advertise();
        // With the MAC saved, the list stays hidden and empty, yet the card is still read with the
        // same three commands as the first run.
        assertFalse(shown(next, R.id.rl_ble_scan_list_1));
        assertEquals(0, ((ListView) next.findViewById(R.id.lv_ble_scan_1)).getCount());
        pass(() -> shown(next, R.id.ll_content_1));
        assertEquals(Arrays.asList(Cmd.CMD_A2, Cmd.CMD_CARD_BALANCE, Cmd.CMD_CARD_NUMBER), box.received);
    }

    @Test
    public void theFastChargePageConnectsTheObuItLists() throws Exception {
        loginAs("13800138001");
        ActivityController<FastChargeByBleNewActivity> obu = fastCharge();
        FastChargeByBleNewActivity page = obu.get();
        assertEquals("连接蓝牙电子标签设备", text(page, R.id.tvBaseTitle));
        click(page, R.id.tv_read_card);
        box.advertise();
        ListView list = page.findViewById(R.id.lv_ble_scan);
        assertEquals("GXETC-OBU", list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        pass(() -> shown(page, R.id.fl_content) && text(page, R.id.tv_charge_card_number).contains("45012201190000000011"));
        assertEquals(MAC, prefs(GlobalData.File_Ble_Device_Name).getString(GlobalData.Ble_Device_Mac, null));
        // The OBU page sends C0 between A2 and the balance read, which makes four commands against
        // the balance page's three.
        assertEquals(Arrays.asList(Cmd.CMD_A2, Cmd.CMD_C0, Cmd.CMD_CARD_BALANCE, Cmd.CMD_CARD_NUMBER), box.received);
        obu.pause().stop().destroy();
    }

    @Test
    public void aPhoneWithoutBleOrAReaderFromElsewhereIsRefused() throws Exception {
        // Turning off the BLE feature makes the connect screen refuse with a toast, and no page is
        // started.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        BalanceQueryConnectActivity balance = start(BalanceQueryConnectActivity.class);
        click(balance, R.id.ll_select_ble);
        assertEquals("该设备不支持蓝牙4.0，不能使用蓝牙进行读卡或圈存！", toast());
        assertNull(started(balance));

        // The feature is turned back on for the second half, where only the box serial differs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        loginAs("13800138001");
        // This serial is refused: the box sees A2 and C0 and nothing after them, and the tip
        // quotes the serial back.
        box.serial = "3201230000000018";
        ActivityController<FastChargeByBleNewActivity> obu = fastCharge();
        FastChargeByBleNewActivity page = obu.get();
        click(page, R.id.tv_read_card);
        box.advertise();
        ((ListView) page.findViewById(R.id.lv_ble_scan)).performItemClick(null, 0, 0);
        pass(() -> "读卡设备来源不合法，请更换设备进行读卡。读卡序列号：3201230000000018".equals(tip()));
        assertEquals(Arrays.asList(Cmd.CMD_A2, Cmd.CMD_C0), box.received);
        obu.pause().stop().destroy();
    }

    /** The balance page by Bluetooth, as the screen 余额查询 opens it. */
    private static ActivityController<BalanceQueryByBleActivity> balance() {
        BalanceQueryConnectActivity connect = start(BalanceQueryConnectActivity.class);
        click(connect, R.id.ll_select_ble);
        return Robolectric.buildActivity(BalanceQueryByBleActivity.class, shadowOf(connect).getNextStartedActivity()).setup();
    }

    /** The fast-charge page for an OBU (电子标签), as the home tile 快充 opens it for this user (closed at the end: it keeps the link alive every 30 s). */
    private static ActivityController<FastChargeByBleNewActivity> fastCharge() throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean("isCardAccountUser", false);
        FastChargeConnectNewActivity connect = start(FastChargeConnectNewActivity.class, extras);
        click(connect, R.id.ll_select_ble);
        // The condition given to pass checks that the connect screen has started a page before
        // that page's intent is taken.
        pass(() -> started(connect) != null);
        return Robolectric.buildActivity(FastChargeByBleNewActivity.class, shadowOf(connect).getNextStartedActivity()).setup();
    }
}
