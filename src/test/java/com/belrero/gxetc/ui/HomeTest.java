/*
 * Robolectric tests of the MainActivityV3 home screen, run against the simulated server.
 * DialogHelper.comfirmDialog and GlobalData are static and outlive each test, so freshHome resets
 * them before every test. opens() clicks a view and returns only the intent that this click
 * started. dialogSaying waits for the shared confirm dialog, checks its message and clears it, so
 * that the next call waits for a new dialog. The tests cover restoring a saved session, an expired
 * session, the password reminder, and the tiles for logged-out, unbound and bound users.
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
import android.view.View;
import android.widget.TextView;

import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.fastChargeActivity.FastChargeConnectNewActivity;
import com.belrero.gxetc.model.CardMDL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.server.State;

/** 首页: session restore, cards, banner, unread badge, the password reminder and the tiles. */
public class HomeTest extends AppTest {

    @Before
    public void freshHome() {
        // A dialog left over from an earlier test would make dialogSaying's wait pass at once with
        // the wrong dialog.
        DialogHelper.comfirmDialog = null;
        GlobalData.imgUrls.clear();
        GlobalData.imgUrl = null;
    }

    /** Clicks the view and returns the intent it started, or null. */
    private static Intent opens(Activity screen, int id) {
        return opens(screen, screen.findViewById(id));
    }

    private static Intent opens(Activity screen, View view) {
        // Drains the intents that are already queued, so that the intent returned after the click
        // can only come from this click.
        while (shadowOf(screen).getNextStartedActivity() != null) {
        }
        view.performClick();
        // Idling the main looper runs any handler the click posted before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String screenOf(Intent intent) {
        // A null intent passes through as null, so callers can assert that nothing was opened.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static ComfirmDialog dialogSaying(String msg) throws Exception {
        await(() -> DialogHelper.comfirmDialog != null && DialogHelper.comfirmDialog.isShowing());
        ComfirmDialog dialog = DialogHelper.comfirmDialog;
        // Clearing the static field means the next dialogSaying waits for a newly shown dialog
        // instead of matching this one again.
        DialogHelper.comfirmDialog = null;
        assertEquals(msg, ((TextView) dialog.findViewById(R.id.tv_comfirm_msg)).getText().toString());
        return dialog;
    }

    @Test
    public void theSavedSessionIsRestoredWithCardsBannerAndBadge() throws Exception {
        loginAs("13800138001");
        // With the in-memory user cleared, home has to rebuild it from the login that loginAs
        // saved, and it does this off the main thread. Hence the wait for a user and for three
        // cards.
        CurrApplication.user = null;
        ActivityController<MainActivityV3> controller = Robolectric.buildActivity(MainActivityV3.class).setup();
        MainActivityV3 home = controller.get();
        await(() -> CurrApplication.user != null && MainActivityV3.cardMDLList.size() == 3);
        assertEquals("1001", CurrApplication.user.getKey());
        assertEquals("45012201190000000011", MainActivityV3.cardMDLList.get(0).getCardNo());
        assertEquals("桂A12345", MainActivityV3.cardMDLList.get(0).getCarLicense());

        await(() -> GlobalData.imgUrls.size() == 2);
        // The banner URL is built from the server's base URL, and two images are loaded.
        assertEquals(server().url() + "img/banner-5-2.png", GlobalData.imgUrl);

        // Running the activity through stop and restart makes home refresh the unread badge, which
        // reads 15. For a user who has a login password, fillPWD is true and no reminder dialog
        // appears.
        controller.pause().stop().restart().resume();
        await(() -> shown(home, R.id.accout_point));
        assertEquals("15", text(home, R.id.account_point_no));
        assertTrue(GlobalData.fillPWD);
        assertNull(DialogHelper.comfirmDialog);

        // A card added on the server for customer 2001, together with hasNewCard, makes the next
        // resume reload the list to four cards and clear the flag.
        State.Card issued = new State.Card();
        issued.cardNo = "45012201210000000099";
        issued.custMastId = "2001";
        issued.carLicense = "桂A99999";
        synchronized (server()) {
            server().state().cards.put(issued.cardNo, issued);
        }
        GlobalData.hasNewCard = true;
        controller.pause().resume();
        await(() -> MainActivityV3.cardMDLList.size() == 4);
        assertFalse(GlobalData.hasNewCard);
    }

    @Test
    public void anExpiredSessionLogsOutAndAsksToLogIn() throws Exception {
        loginAs("13800138001");
        CurrApplication.user = null;
        // Starting another server session for the same user makes the token saved by loginAs
        // stale, and home reports that as an expired account.
        server().state().newSession(server().state().userByMobile("13800138001"));
        MainActivityV3 home = start(MainActivityV3.class);
        ComfirmDialog dialog = dialogSaying("请先登录账号");
        assertEquals("账号已过期，请重新登录", toast());
        assertNull(CurrApplication.user);
        // Logging out empties the saved login preferences as well as the user and the card list.
        assertTrue(prefs(GlobalData.File_Login_Name).getAll().isEmpty());
        assertTrue(MainActivityV3.cardMDLList.isEmpty());
        assertEquals(UserLoginNewActivity.class.getName(), screenOf(opens(home, dialog.findViewById(R.id.btn_comfirm_first))));
    }

    @Test
    public void aUserWithoutLoginPasswordIsRemindedToSetOne() throws Exception {
        loginAs("13800138002");
        ActivityController<MainActivityV3> controller = Robolectric.buildActivity(MainActivityV3.class).setup();
        MainActivityV3 home = controller.get();
        // The first button closes the reminder without opening a screen, and fillPWD stays false.
        assertNull(opens(home, dialogSaying("您的账户尚未设置登录密码").findViewById(R.id.btn_comfirm_first)));
        assertFalse(GlobalData.fillPWD);

        // The reminder comes back on each resume for as long as the user has no password. Its
        // second button opens the reset screen with isOldPwd false and the user's mobile number.
        controller.pause().resume();
        ComfirmDialog again = dialogSaying("您的账户尚未设置登录密码");
        assertEquals("去设置", ((TextView) again.findViewById(R.id.btn_comfirm_second)).getText().toString());
        Intent set = opens(home, again.findViewById(R.id.btn_comfirm_second));
        assertEquals(ForgetLoginPwdActivity.class.getName(), screenOf(set));
        assertFalse(set.getBooleanExtra("isOldPwd", true));
        assertEquals("13800138002", set.getStringExtra("mobile"));

        // Pending background requests are settled and the dialog is cleared before the password is
        // set. Otherwise a late answer could show the reminder again after the change.
        settleBackgroundWork();
        DialogHelper.comfirmDialog = null;
        server().state().userByMobile("13800138002").pwd = "e10adc3949ba59abbe56e057f20f883e";
        controller.pause().resume();
        await(() -> GlobalData.fillPWD);
        assertNull(DialogHelper.comfirmDialog);
    }

    @Test
    public void loggedOutTheOpenTilesWorkAndTheOthersAskToLogIn() throws Exception {
        MainActivityV3 home = start(MainActivityV3.class);
        assertNull(CurrApplication.user);
        assertEquals(BalanceQueryConnectActivity.class.getName(), screenOf(opens(home, R.id.ll_item1)));
        assertEquals(NetworkMapActivity.class.getName(), screenOf(opens(home, R.id.ll_item2)));
        assertEquals(PassChargeActivity_1.class.getName(), screenOf(opens(home, R.id.ll_item3)));
        Intent guide = opens(home, R.id.ll_item7);
        assertEquals(NewsCommonActivity.class.getName(), screenOf(guide));
        assertEquals("22", guide.getStringExtra("type"));

        // Without a login, each of these tiles opens the login screen. The 快充 tile instead starts
        // nothing and shows the "please log in" dialog.
        for (int tile : new int[]{R.id.message_center, R.id.ll_item5, R.id.ll_item6, R.id.ll_item8, R.id.ll_deal_log}) {
            assertEquals(UserLoginNewActivity.class.getName(), screenOf(opens(home, tile)));
        }
        assertNull(opens(home, R.id.ll_fast_charge));
        dialogSaying("请先登录账号");
    }

    @Test
    public void anUnboundUserIsSentToBindAnAccount() throws Exception {
        loginAs("13800138002");
        MainActivityV3 home = start(MainActivityV3.class);
        // For a user with no bound account, these tiles open BindCardActivity with type "1". 快充
        // opens with isCardAccountUser true, and the message center opens normally.
        for (int tile : new int[]{R.id.ll_item5, R.id.ll_item6, R.id.ll_item8, R.id.ll_deal_log}) {
            Intent bind = opens(home, tile);
            assertEquals(BindCardActivity.class.getName(), screenOf(bind));
            assertEquals("1", bind.getStringExtra("type"));
        }
        Intent charge = opens(home, R.id.ll_fast_charge);
        assertEquals(FastChargeConnectNewActivity.class.getName(), screenOf(charge));
        assertTrue(charge.getBooleanExtra("isCardAccountUser", false));
        assertEquals(InfoActivity.class.getName(), screenOf(opens(home, R.id.message_center)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundUserOpensTheTilesWithItsCards() throws Exception {
        loginAs("13800138001");
        MainActivityV3 home = start(MainActivityV3.class);
        await(() -> MainActivityV3.cardMDLList.size() == 3);
        Intent passes = opens(home, R.id.ll_item5);
        assertEquals(PassListActivity.class.getName(), screenOf(passes));
        assertEquals("true", passes.getStringExtra("isFromMainActivity"));
        // The card list travels as a Serializable extra, and casting it back to List<CardMDL> is
        // unchecked.
        assertEquals(3, ((List<CardMDL>) passes.getSerializableExtra("cardMDLList")).size());
        Intent cards = opens(home, R.id.ll_item8);
        assertEquals(CardListActivity.class.getName(), screenOf(cards));
        assertEquals("45012301190000000037", ((List<CardMDL>) cards.getSerializableExtra("cardMDLList")).get(2).getCardNo());
        assertEquals(InvoiceListActivity.class.getName(), screenOf(opens(home, R.id.ll_item6)));
        assertEquals(TransactionHistoryActivity.class.getName(), screenOf(opens(home, R.id.ll_deal_log)));
        Intent charge = opens(home, R.id.ll_fast_charge);
        assertEquals(FastChargeConnectNewActivity.class.getName(), screenOf(charge));
        assertFalse(charge.getBooleanExtra("isCardAccountUser", true));

        // The change is made under the server's lock. A new home screen then loads no cards, so
        // the card-list tile shows a toast and starts nothing, and the passes tile starts nothing
        // either.
        synchronized (server()) {
            server().state().cards.clear();
        }
        MainActivityV3 noCards = start(MainActivityV3.class);
        assertNull(opens(noCards, R.id.ll_item8));
        assertEquals("当前账户下没有卡片！", toast());
        assertNull(opens(noCards, R.id.ll_item5));
    }
}
