/*
 * Drives the balance (余额查询) and load (圈存) entry screens under Robolectric. ShadowEtcIsoDep answers
 * each tag intent with a card built from the test server's state. Each test starts an entry
 * activity, either directly or, for loading, through MainActivity's tile via loadEntry. It then
 * switches phone features on through the shadow PackageManager and NfcAdapter, picks the NFC or
 * BLE choice, and checks the toasts, dialogs and next started Intent. tapCard must run before
 * controller.newIntent(EtcTag.intent()) so the shadow has a card to answer with.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseNfcActivityV2;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.quancunActivitryV2.QuanCunCardChargeByBleActivity;
import com.belrero.gxetc.quancunActivitryV2.QuanCunCardChargeByNfcNewActivity;
import com.belrero.gxetc.quancunActivitryV2.QuanCunConnectNewActivity;
import com.belrero.nfc.reader.ReaderManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import standin.device.EtcCard;
import standin.device.EtcTag;
import standin.device.ShadowEtcIsoDep;
import standin.server.State;

/** The two card entries: 余额查询 (balance) and 圈存 (load, as the old home screens open it), each choosing NFC or BLE. */
@Config(shadows = ShadowEtcIsoDep.class)
public class CardEntryTest extends AppTest {

    /**
     * Runs after every test so a card placed by tapCard is not in the field when the next test
     * starts.
     */
    @After
    public void takeCardAway() {
        ShadowEtcIsoDep.place(null);
        ReaderManager.destory();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Features start undeclared in the shadow PackageManager, which is why the balance test first
     * sees BLE refused and only passes after FEATURE_BLUETOOTH_LE is granted here.
     */
    private static void phoneHas(String feature) {
        shadowOf(app().getPackageManager()).setSystemFeature(feature, true);
    }

    /**
     * FEATURE_NFC is declared before the adapter lookup because the enabled flag is set on that
     * default adapter's shadow.
     */
    private static void nfcEnabled(boolean on) {
        phoneHas(PackageManager.FEATURE_NFC);
        shadowOf(NfcAdapter.getDefaultAdapter(app())).setEnabled(on);
    }

    /**
     * Looks up the seeded server card and places a chip carrying the test's issuer but the
     * server's number, plate, chip balance, counter and keys. Chip and backend therefore agree on
     * everything except the issuer; a card number that is not seeded gives a null c and a
     * NullPointerException.
     */
    private static void tapCard(String cardNo, String issuer) {
        State.Card c = server().state().cards.get(cardNo);
        ShadowEtcIsoDep.place(new EtcCard(issuer, c.cardNo, c.carLicense, c.chipBalance, c.counter, c.loadKey, c.tacKey));
    }

    /** The screen this one started next, past the permission requests. */
    private static Intent next(Activity screen) {
        Intent next;
        do {
            next = shadowOf(screen).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    @Test
    public void theBalanceEntrySaysWhatThePhoneLacksAndOpensTheBluetoothReaderInBalanceMode() {
        BalanceQueryConnectActivity connect = start(BalanceQueryConnectActivity.class);
        assertEquals("卡片余额", text(connect, R.id.tvBaseTitle));
        assertTrue(shown(connect, R.id.ll_step_1));

        // FEATURE_NFC is never declared in this test, so choosing NFC shows info_nfc_not_support
        // both as a toast and as an alert, and step 1 stays on screen.
        click(connect, R.id.ll_select_nfc);
        assertEquals(app().getString(R.string.info_nfc_not_support), toast());
        AlertDialog noNfc = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.info_nfc_not_support), shadowOf(noNfc).getMessage().toString());
        assertTrue(shown(connect, R.id.ll_step_1));

        // Without FEATURE_BLUETOOTH_LE the BLE choice starts nothing and toasts, while the default
        // Bluetooth adapter still reports enabled.
        click(connect, R.id.ll_select_ble);
        assertNull(next(connect));
        assertEquals("该设备不支持蓝牙4.0，不能使用蓝牙进行读卡或圈存！", toast());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        // With LE declared the same click opens BalanceQueryByBleActivity. fromQuanCun is read
        // with a default of true, so getting false shows the extra was set to false.
        phoneHas(PackageManager.FEATURE_BLUETOOTH_LE);
        click(connect, R.id.ll_select_ble);
        Intent ble = next(connect);
        assertEquals(BalanceQueryByBleActivity.class.getName(), ble.getComponent().getClassName());
        assertFalse(ble.getBooleanExtra("fromQuanCun", true));

        click(connect, R.id.tv_nfc_accept);
        assertEquals(NFCAcceptActivity.class.getName(), next(connect).getComponent().getClassName());
    }

    @Test
    public void theBalanceEntryWaitsForNfcToBeTurnedOn() throws Exception {
        // The controller is kept so tag intents can be delivered later through newIntent.
        ActivityController<BalanceQueryConnectActivity> controller = Robolectric.buildActivity(BalanceQueryConnectActivity.class).setup();
        BalanceQueryConnectActivity connect = controller.get();
        // NFC is present but switched off, so the click shows DialogHelper's static ComfirmDialog
        // asking to turn it on instead of moving to step 2.
        nfcEnabled(false);
        click(connect, R.id.ll_select_nfc);
        ComfirmDialog off = DialogHelper.comfirmDialog;
        assertEquals(app().getString(R.string.info_nfc_tips_open), ((TextView) off.findViewById(R.id.tv_comfirm_msg)).getText().toString());
        assertTrue(shown(connect, R.id.ll_step_1));
        // The dialog's second button opens the NFC settings for a result under REQ_NFC_OPEN.
        off.findViewById(R.id.btn_comfirm_second).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(connect).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NFC_SETTINGS, settings.intent.getAction());
        assertEquals(BaseNfcActivityV2.REQ_NFC_OPEN, settings.requestCode);

        // NFC is switched on before the result is delivered. The screen then reaches ll_step_2_nfc
        // even though the result code is RESULT_CANCELED.
        nfcEnabled(true);
        shadowOf(connect).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(shown(connect, R.id.ll_step_2_nfc));
        assertEquals("NFC读卡", text(connect, R.id.tvBaseTitle));
        assertEquals(app().getString(R.string.info_nfc_please_touch_card), text(connect, R.id.tv_operate_tips));

        // The issuer here is not EtcCard.GX_ISSUER, so the card is refused with
        // mistake_jietong_card and the screen stays open.
        tapCard("45012201190000000011", "B1B1BEA900010001");
        controller.newIntent(EtcTag.intent());
        await(() -> app().getString(R.string.mistake_jietong_card).equals(toast()));
        assertFalse(connect.isFinishing());

        // The first back press only returns from the NFC step to step 1 and restores the title;
        // the second one finishes the screen.
        connect.onBackPressed();
        assertTrue(shown(connect, R.id.ll_step_1));
        assertEquals("卡片余额", text(connect, R.id.tvBaseTitle));
        assertFalse(connect.isFinishing());
        connect.onBackPressed();
        assertTrue(connect.isFinishing());
    }

    /** The old home screen's 圈存 tile, for a bound user whose cards have loaded. */
    private ActivityController<QuanCunConnectNewActivity> loadEntry() throws Exception {
        // Logs in as a user with account 2001, whose cards the loading screen needs.
        loginAs("13800138001");
        MainActivity home = start(MainActivity.class);
        await(() -> shown(home, R.id.rl_gallery));
        settleBackgroundWork();
        // Discards whatever the home screen started on its own, if anything, so the next read is
        // the intent opened by the 圈存 tile.
        next(home);
        click(home, R.id.ll_load_card);
        Intent open = next(home);
        assertEquals(QuanCunConnectNewActivity.class.getName(), open.getComponent().getClassName());
        // Robolectric only records the start, so the screen is built from that Intent to receive
        // its extras.
        ActivityController<QuanCunConnectNewActivity> controller = Robolectric.buildActivity(QuanCunConnectNewActivity.class, open).setup();
        assertEquals("卡片充值", text(controller.get(), R.id.tvBaseTitle));
        assertTrue(shown(controller.get(), R.id.ll_step_1));
        return controller;
    }

    /** The entry's loading dialog closes when the account balance has come. */
    private static void balanceLoaded() throws Exception {
        // Takes the latest dialog once, at call time, and waits for that dialog to be dismissed.
        Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> !loading.isShowing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theLoadEntryOpensTheBluetoothLoadWithTheAccountBalanceAndCards() throws Exception {
        QuanCunConnectNewActivity connect = loadEntry().get();
        balanceLoaded();
        phoneHas(PackageManager.FEATURE_BLUETOOTH_LE);
        click(connect, R.id.ll_select_ble);
        // Idling the main looper for a second lets any posted step of the BLE choice run before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        Intent ble = next(connect);
        assertEquals(QuanCunCardChargeByBleActivity.class.getName(), ble.getComponent().getClassName());
        // connectType is 2 on this BLE path and 1 on the NFC path below. accountMoney is the
        // account balance, and cardNumber is empty because no card has been read.
        assertEquals(2, ble.getIntExtra("connectType", 0));
        assertEquals("500.00", ble.getStringExtra("accountMoney"));
        assertEquals("", ble.getStringExtra("cardNumber"));
        // mdls carries all three of the account's cards, first 45012201190000000011.
        List<CardMDL> cards = (List<CardMDL>) ble.getSerializableExtra("mdls");
        assertEquals(3, cards.size());
        assertEquals("45012201190000000011", cards.get(0).getCardNo());
    }

    @Test
    public void withoutTheAccountBalanceTheLoadGoesNoFurther() throws Exception {
        // Removes account 2001 under the server's lock, so the balance lookup fails. The entry
        // toasts 当前用户未绑定账户, and the later BLE choice opens nothing and toasts instead.
        synchronized (server()) {
            server().state().accounts.remove("2001");
        }
        QuanCunConnectNewActivity connect = loadEntry().get();
        await(() -> "当前用户未绑定账户".equals(toast()));
        phoneHas(PackageManager.FEATURE_BLUETOOTH_LE);
        click(connect, R.id.ll_select_ble);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(next(connect));
        assertTrue(ShadowToast.showedToast("未查询到账户余额，无法进行下一步操作"));
    }

    @Test
    public void theLoadEntryReadsAnNfcCardAndChecksItIsTheAccountsOwn() throws Exception {
        // NFC is enabled before the entry is built so the NFC choice goes straight to the reading
        // step.
        nfcEnabled(true);
        ActivityController<QuanCunConnectNewActivity> controller = loadEntry();
        QuanCunConnectNewActivity connect = controller.get();
        balanceLoaded();
        click(connect, R.id.ll_select_nfc);
        assertTrue(shown(connect, R.id.ll_step_2_nfc));
        assertEquals("NFC读卡", text(connect, R.id.tvBaseTitle));

        // First tap: a GX-issued card not held by this account gets the tip dialog and nothing is
        // started.
        tapCard("45012201210000000053", EtcCard.GX_ISSUER);
        controller.newIntent(EtcTag.intent());
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("卡号：45012201210000000053,请检查该卡片是否已经绑定账户（非账户下的卡片无法进行圈存）",
                ((TextView) tip.findViewById(R.id.tv_tip_text)).getText().toString());
        assertNull(next(connect));

        // Second tap: the account's own card with a foreign issuer is refused with the
        // mistake_jietong_card toast.
        tapCard("45012201190000000011", "B1B1BEA900010001");
        controller.newIntent(EtcTag.intent());
        await(() -> app().getString(R.string.mistake_jietong_card).equals(toast()));

        // Third tap: the account's card with the GX issuer opens the NFC load with connectType 1,
        // the chip balance 50.00, the account holder's name and the account balance 500.00.
        tapCard("45012201190000000011", EtcCard.GX_ISSUER);
        controller.newIntent(EtcTag.intent());
        // peekNextStartedActivity waits without consuming the intent, so next() can still read it.
        await(() -> shadowOf(connect).peekNextStartedActivity() != null);
        Intent load = next(connect);
        assertEquals(QuanCunCardChargeByNfcNewActivity.class.getName(), load.getComponent().getClassName());
        assertEquals(1, load.getIntExtra("connectType", 0));
        assertEquals("45012201190000000011", load.getStringExtra("cardNumber"));
        assertEquals("50.00", load.getStringExtra("cardMoney"));
        assertEquals("张伟", load.getStringExtra("accountName"));
        assertEquals("500.00", load.getStringExtra("accountMoney"));

        // Back from the NFC step returns to step 1 under the 卡片充值 title.
        connect.onBackPressed();
        assertTrue(shown(connect, R.id.ll_step_1));
        assertEquals("卡片充值", text(connect, R.id.tvBaseTitle));
    }
}
