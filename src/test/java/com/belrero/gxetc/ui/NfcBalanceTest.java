package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;

import com.belrero.gxetc.NfcTest;
import com.belrero.gxetc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.device.EtcTag;

/** Card balance by phone NFC: the stand-in card, its IsoDep shadow and the stand-in server together. */
public class NfcBalanceTest extends NfcTest {

    /** The home tile 余额查询 opens the connect screen; the user picks NFC. */
    private static ActivityController<BalanceQueryConnectActivity> connectByNfc() {
        MainActivityV3 home = start(MainActivityV3.class);
        click(home, R.id.ll_item1);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(BalanceQueryConnectActivity.class.getName(), next.getComponent().getClassName());
        // Built with a controller rather than started, so tests can later hand the tag intent to
        // this same instance with newIntent.
        ActivityController<BalanceQueryConnectActivity> connect = Robolectric.buildActivity(BalanceQueryConnectActivity.class, next).setup();
        click(connect.get(), R.id.ll_select_nfc);
        assertTrue(shown(connect.get(), R.id.ll_step_2_nfc));
        return connect;
    }

    @Test
    public void aTappedCardShowsItsBalanceNumberAndAccountMoney() throws Exception {
        loginAs("13800138001");
        card("45012201190000000011");
        ActivityController<BalanceQueryConnectActivity> connect = connectByNfc();

        // Delivering the tag as a new intent matches how foreground dispatch reaches a screen that
        // is already open.
        connect.newIntent(EtcTag.intent());
        await(() -> connect.get().isFinishing());
        Intent next = shadowOf(connect.get()).getNextStartedActivity();
        assertEquals(BalanceQueryByNfcActivity.class.getName(), next.getComponent().getClassName());
        BalanceQueryByNfcActivity balance = Robolectric.buildActivity(BalanceQueryByNfcActivity.class, next).setup().get();

        // The chip balance is shown with one decimal (50.0), while account money further down uses
        // two.
        assertEquals("50.0", text(balance, R.id.tv_card_money));
        // Only the first and last four digits of the card number are shown.
        assertEquals("4501 **** **** **** 0011", text(balance, R.id.tv_card_number));
        assertEquals("桂A12345", text(balance, R.id.tv_car_number));
        assertEquals("卡片类型：储值卡", text(balance, R.id.tv_card_type));
        // 客账 500.00 + 卡账 100.00, from getCustInfoByCard, myBalance and cardAccountInfoQuery.
        await(() -> "600.00".equals(text(balance, R.id.tv_account_money)));
    }

    @Test
    public void choosingNfcSwitchesDispatchOnForTheScreen() {
        ActivityController<BalanceQueryConnectActivity> connect = connectByNfc();
        // Foreground dispatch is enabled for exactly this screen instance, checked through the
        // shadow adapter.
        assertSame(connect.get(), shadowOf(NfcAdapter.getDefaultAdapter(connect.get())).getEnabledActivity());
    }

    @Test
    public void aCardTakenAwayBeforeTheReadGivesTheReadError() throws Exception {
        // Unlike the first test, no loginAs or card call comes first; the read fails, the
        // read-error toast shows, and the screen stays on its NFC step for another try.
        ActivityController<BalanceQueryConnectActivity> connect = connectByNfc();
        connect.newIntent(EtcTag.intent());
        await(() -> getString(R.string.info_nfc_read_card_error).equals(toast()));
        assertTrue(shown(connect.get(), R.id.ll_step_2_nfc));
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
