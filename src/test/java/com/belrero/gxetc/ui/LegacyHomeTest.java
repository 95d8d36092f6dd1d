/*
 * Tests the two old home screens, MainActivity and MainActivityV2, for a logged-out user, an
 * unbound user and a user with cards. opens clicks a view and returns the screen it started,
 * skipping permission requests. cards and card read the ViewPager, and dialogSaying takes the
 * dialog that DialogHelper keeps in a static field. The tests share static state with the app:
 * CurrApplication.user, the GlobalData flags and DialogHelper.comfirmDialog, which the tests clear
 * or set before checking. addCards extends the server's card list under the server lock.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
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
import com.belrero.gxetc.quancunActivitryV2.QuanCunConnectNewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.server.State;

/** The old home screens MainActivity and MainActivityV2: session restore, the card carousel with last month's bill, the tiles. */
public class LegacyHomeTest extends AppTest {

    /** Clicks the view and returns the screen it started (past permission requests), or null. */
    private static Intent opens(Activity screen, View view) {
        // Intents already queued are drained first, so the Intent returned comes from this click
        // only.
        while (shadowOf(screen).getNextStartedActivity() != null) {
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        do {
            next = shadowOf(screen).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    private static Intent opens(Activity screen, int id) {
        return opens(screen, screen.findViewById(id));
    }

    private static String screenOf(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static int cards(Activity home) {
        ViewPager pager = home.findViewById(R.id.vp_pager);
        // This returns 0 while the adapter is missing, so await conditions can poll before the
        // cards load without throwing.
        return pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    /** The carousel page of the card whose number ends so, or null. */
    private static View card(Activity home, String tail) {
        ViewPager pager = home.findViewById(R.id.vp_pager);
        // Only pages the ViewPager has attached as children are searched, so a card far from the
        // current page reads as null until the pager is moved near it.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (("尾号" + tail).equals(((TextView) page.findViewById(R.id.tv_cardno)).getText().toString())) {
                return page;
            }
        }
        return null;
    }

    private static String field(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static ComfirmDialog dialogSaying(String msg) throws Exception {
        await(() -> DialogHelper.comfirmDialog != null && DialogHelper.comfirmDialog.isShowing());
        ComfirmDialog dialog = DialogHelper.comfirmDialog;
        // The static field is cleared, so the next call waits for a newly shown dialog instead of
        // matching this one again.
        DialogHelper.comfirmDialog = null;
        assertEquals(msg, ((TextView) dialog.findViewById(R.id.tv_comfirm_msg)).getText().toString());
        return dialog;
    }

    /**
     * The card numbers end in 10 + i, so n = 9 adds tails 0110 to 0118, all under the given
     * customer.
     */
    private static void addCards(String custMastId, int n) {
        // The same server lock is taken as in the other tests that edit the state.
        synchronized (server()) {
            for (int i = 0; i < n; i++) {
                State.Card c = new State.Card();
                c.cardNo = "450122012200000001" + (10 + i);
                c.custMastId = custMastId;
                c.carLicense = "桂A0" + (1000 + i);
                server().state().cards.put(c.cardNo, c);
            }
        }
    }

    @Test
    public void theOldHomeRestoresTheSessionAndShowsEachCardWithLastMonthsBill() throws Exception {
        loginAs("13800138001");
        // Clearing the user makes the home restore the session itself; the key check below proves
        // it did.
        CurrApplication.user = null;
        MainActivity home = start(MainActivity.class);
        // A bill field that still begins with "-" counts as not loaded yet, so the wait covers
        // both cards and bills.
        await(() -> CurrApplication.user != null && cards(home) == 3 && card(home, "0029") != null
                && !field(card(home, "0011"), R.id.tv_cost).startsWith("-") && !field(card(home, "0029"), R.id.tv_charge).startsWith("-"));
        assertEquals("1001", CurrApplication.user.getKey());
        assertTrue(shown(home, R.id.rl_gallery));
        assertFalse(shown(home, R.id.rl_nocard));

        View first = card(home, "0011");
        assertEquals("储值卡", field(first, R.id.tv_cardtype));
        assertEquals("桂A12345", field(first, R.id.tv_carplate));
        assertEquals("张伟", field(first, R.id.tv_name));
        assertEquals("￥851.00", field(first, R.id.tv_cost));
        assertEquals("￥200.00", field(first, R.id.tv_charge));
        assertEquals("￥50.00", field(card(home, "0029"), R.id.tv_charge));
        assertEquals("记账卡", field(card(home, "0037"), R.id.tv_cardtype));

        // The detail Intent carries the card number, the plate under the key "name", and the
        // CardMDL itself.
        Intent detail = opens(home, card(home, "0029").findViewById(R.id.tv_detail));
        assertEquals(AccountDetailActivity.class.getName(), screenOf(detail));
        assertEquals("45012201190000000029", detail.getStringExtra("carNo"));
        assertEquals("桂A6B789", detail.getStringExtra("name"));
        assertEquals("45012201190000000029", ((CardMDL) detail.getSerializableExtra("mdl")).getCardNo());

        Intent air = opens(home, R.id.ll_air_charge);
        assertEquals(AirChargeActivity.class.getName(), screenOf(air));
        // Air charge receives all three of the account's cards.
        assertEquals(3, ((List<?>) air.getSerializableExtra("cardMDLList")).size());
        Intent web = opens(home, R.id.ll_item8);
        assertEquals(WebViewActivity.class.getName(), screenOf(web));
        assertTrue(web.getStringExtra("url").contains("searchGXI.html"));
        assertEquals(TransactionHistoryActivity.class.getName(), screenOf(opens(home, R.id.ll_deal_log)));
    }

    @Test
    public void theOldHomeLoadsTheNextTenCardsWhenSwipedToTheLastOne() throws Exception {
        // Nine added cards plus the three already on the server make 12.
        addCards("2001", 9);
        loginAs("13800138001");
        MainActivity home = start(MainActivity.class);
        // Only 10 cards load at first.
        await(() -> cards(home) == 10);
        ViewPager pager = home.findViewById(R.id.vp_pager);
        // Moving to index 9, the last loaded card, fetches the remaining 2, which gives 12.
        pager.setCurrentItem(9);
        await(() -> cards(home) == 12 && card(home, "0118") != null
                && !field(card(home, "0118"), R.id.tv_cost).startsWith("-"));
        // The added cards have no charges, so the bill shows ￥0.00.
        assertEquals("￥0.00", field(card(home, "0118"), R.id.tv_charge));

        // Moving to the last page attaches its view, so card can find 0118 and its detail link can
        // be clicked.
        pager.setCurrentItem(11);
        shadowOf(Looper.getMainLooper()).idle();
        Intent detail = opens(home, card(home, "0118").findViewById(R.id.tv_detail));
        assertEquals("45012201220000000118", detail.getStringExtra("carNo"));
        // The count stays at 12, because swiping to the end again does not load beyond the
        // server's cards.
        assertEquals(12, cards(home));
    }

    @Test
    public void theOldHomeAsksToLogInOrToBindAnAccount() throws Exception {
        MainActivity out = start(MainActivity.class);
        assertTrue(shown(out, R.id.rl_nocard));
        assertEquals("登录后可办理更多业务", text(out, R.id.tv_tips));
        assertEquals("马上去登录", text(out, R.id.tv_nocard));
        assertEquals(UserLoginNewActivity.class.getName(), screenOf(opens(out, R.id.tv_nocard)));
        assertEquals(UserLoginNewActivity.class.getName(), screenOf(opens(out, R.id.ll_load_card)));
        out.onBackPressed();
        ComfirmDialog exit = dialogSaying("确定退出八桂行卡？");
        // The second button only closes the dialog; the home is not finishing.
        exit.findViewById(R.id.btn_comfirm_second).performClick();
        assertFalse(exit.isShowing());
        assertFalse(out.isFinishing());

        loginAs("13800138002");
        MainActivity unbound = start(MainActivity.class);
        // The second user has no login password, so a dialog about it comes before the bind
        // prompt.
        dialogSaying("您的账户尚未设置登录密码");
        await(() -> "马上绑定账户".equals(text(unbound, R.id.tv_nocard)));
        assertEquals("绑定后可办理更多业务", text(unbound, R.id.tv_tips));
        Intent bind = opens(unbound, R.id.tv_nocard);
        assertEquals(BindCardActivity.class.getName(), screenOf(bind));
        // The bind screen is opened with type "1".
        assertEquals("1", bind.getStringExtra("type"));
        assertEquals(BindCardActivity.class.getName(), screenOf(opens(unbound, R.id.ll_load_card)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theSecondOldHomeRestoresTheSessionShowsTheCardsAndReloadsThemForANewCard() throws Exception {
        loginAs("13800138001");
        CurrApplication.user = null;
        // A controller is kept so that pause and resume can be driven later.
        ActivityController<MainActivityV2> controller = Robolectric.buildActivity(MainActivityV2.class).setup();
        MainActivityV2 home = controller.get();
        await(() -> cards(home) == 3 && card(home, "0011") != null && !field(card(home, "0011"), R.id.tv_cost).startsWith("-"));
        assertEquals("1001", CurrApplication.user.getKey());
        assertTrue(shown(home, R.id.rl_gallery));
        assertEquals("￥851.00", field(card(home, "0011"), R.id.tv_cost));
        assertEquals("桂AD2468", field(card(home, "0037"), R.id.tv_carplate));

        Intent load = opens(home, R.id.ll_load_card);
        assertEquals(QuanCunConnectNewActivity.class.getName(), screenOf(load));
        assertEquals(3, ((List<CardMDL>) load.getSerializableExtra("mdls")).size());
        assertEquals(TransactionHistoryActivity.class.getName(), screenOf(opens(home, R.id.ll_item9)));
        Intent charge = opens(home, R.id.ll_fast_charge);
        assertEquals(FastChargeConnectNewActivity.class.getName(), screenOf(charge));
        // The default passed is true, so a false result proves the extra was set.
        assertFalse(charge.getBooleanExtra("isCardAccountUser", true));

        // Background work is settled first, so earlier loads cannot race the card added next.
        settleBackgroundWork();
        addCards("2001", 1);
        GlobalData.hasNewCard = true;
        // Resuming with hasNewCard set reloads the cards, 3 + 1 = 4, and clears the flag.
        controller.pause().resume();
        await(() -> cards(home) == 4 && card(home, "0110") != null);
        assertFalse(GlobalData.hasNewCard);
        await(() -> GlobalData.fillPWD);
        // The password flag is set for this user, so no password dialog is shown.
        assertNull(DialogHelper.comfirmDialog);
    }

    @Test
    public void theSecondOldHomeAsksToLogInOrToBindAnAccount() throws Exception {
        MainActivityV2 out = start(MainActivityV2.class);
        assertEquals("马上去登录", text(out, R.id.tv_nocard));
        assertEquals("登录后可办理更多业务", text(out, R.id.tv_tips));
        assertEquals(UserLoginNewActivity.class.getName(), screenOf(opens(out, R.id.tv_nocard)));
        assertEquals(UserLoginNewActivity.class.getName(), screenOf(opens(out, R.id.ll_item9)));
        // Logged out, fast charge starts no screen and shows a login dialog instead.
        assertNull(opens(out, R.id.ll_fast_charge));
        dialogSaying("请先登录账号");

        loginAs("13800138002");
        ActivityController<MainActivityV2> controller = Robolectric.buildActivity(MainActivityV2.class).setup();
        MainActivityV2 unbound = controller.get();
        dialogSaying("您的账户尚未设置登录密码");
        await(() -> "马上绑定账户".equals(text(unbound, R.id.tv_nocard)));
        assertEquals(BindCardActivity.class.getName(), screenOf(opens(unbound, R.id.tv_nocard)));
        Intent charge = opens(unbound, R.id.ll_fast_charge);
        assertEquals(FastChargeConnectNewActivity.class.getName(), screenOf(charge));
        // The default passed is false, so true proves the unbound user is sent as a card-account
        // user.
        assertTrue(charge.getBooleanExtra("isCardAccountUser", false));
        assertEquals(BindCardActivity.class.getName(), screenOf(opens(unbound, R.id.ll_air_charge)));
    }
}
