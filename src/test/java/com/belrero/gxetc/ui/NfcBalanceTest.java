package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.nfc.reader.ReaderManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.device.EtcCard;
import standin.device.EtcTag;
import standin.device.ShadowEtcIsoDep;
import standin.server.State;

/** Card balance by phone NFC (J1): the stand-in card, its IsoDep shadow and the stand-in server together. */
@Config(shadows = ShadowEtcIsoDep.class)
public class NfcBalanceTest extends AppTest {

    @Before
    public void nfcOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    @After
    public void takeCardAway() {
        ShadowEtcIsoDep.place(null);
        ReaderManager.destory();
    }

    /** The home tile 余额查询 opens the connect screen; the user picks NFC. */
    private static ActivityController<BalanceQueryConnectActivity> connectByNfc() {
        MainActivityV3 home = start(MainActivityV3.class);
        click(home, R.id.ll_item1);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(BalanceQueryConnectActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<BalanceQueryConnectActivity> connect = Robolectric.buildActivity(BalanceQueryConnectActivity.class, next).setup();
        click(connect.get(), R.id.ll_select_nfc);
        assertTrue(shown(connect.get(), R.id.ll_step_2_nfc));
        return connect;
    }

    @Test
    public void aTappedCardShowsItsBalanceNumberAndAccountMoney() throws Exception {
        loginAs("13800138001");
        State.Card c = server().state().cards.get("45012201190000000011");
        ShadowEtcIsoDep.place(new EtcCard(c.cardNo, c.carLicense, c.chipBalance, c.counter, c.loadKey, c.tacKey));
        ActivityController<BalanceQueryConnectActivity> connect = connectByNfc();

        connect.newIntent(EtcTag.intent());
        await(() -> connect.get().isFinishing());
        Intent next = shadowOf(connect.get()).getNextStartedActivity();
        assertEquals(BalanceQueryByNfcActivity.class.getName(), next.getComponent().getClassName());
        BalanceQueryByNfcActivity balance = Robolectric.buildActivity(BalanceQueryByNfcActivity.class, next).setup().get();

        assertEquals("50.0", text(balance, R.id.tv_card_money));
        assertEquals("4501 **** **** **** 0011", text(balance, R.id.tv_card_number));
        assertEquals("桂A12345", text(balance, R.id.tv_car_number));
        assertEquals("卡片类型：储值卡", text(balance, R.id.tv_card_type));
        // 客账 500.00 + 卡账 100.00, from getCustInfoByCard, myBalance and cardAccountInfoQuery.
        await(() -> "600.00".equals(text(balance, R.id.tv_account_money)));
    }

    @Test
    public void choosingNfcSwitchesDispatchOnForTheScreen() {
        ActivityController<BalanceQueryConnectActivity> connect = connectByNfc();
        assertSame(connect.get(), shadowOf(NfcAdapter.getDefaultAdapter(connect.get())).getEnabledActivity());
    }

    @Test
    public void aCardTakenAwayBeforeTheReadGivesTheReadError() throws Exception {
        ActivityController<BalanceQueryConnectActivity> connect = connectByNfc();
        connect.newIntent(EtcTag.intent());
        await(() -> getString(R.string.info_nfc_read_card_error).equals(toast()));
        assertTrue(shown(connect.get(), R.id.ll_step_2_nfc));
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
