/*
 * Drives the account list, login and bind-card screens with Robolectric and checks each step
 * against the user record held by the server behind server(). Most cases begin with manage(),
 * which logs a user with two accounts in and builds the account list from the intent that the
 * login screen starts. The helpers read rows from the list's laid-out child views, tap or swipe
 * rows, and answer the shared confirm dialog kept in DialogHelper.comfirmDialog. After each action
 * the test waits with await() until the background work has landed. It then compares what the
 * screen shows with the server's accounts, bindId and bindType.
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.State;

public class AccountManagementTest extends AppTest {

    /** Logs 13800138003 (two accounts) in on the login screen and opens the account list it leads to. */
    private static AccountManagementActivity manage() throws Exception {
        UserLoginNewActivity login = start(UserLoginNewActivity.class);
        type(login, R.id.et_username, "13800138003");
        type(login, R.id.et_pwd, "abc123");
        click(login, R.id.checkBox);
        click(login, R.id.btn_login);
        // The login screen finishes once it has handed off, so waiting on isFinishing makes sure
        // the next started intent is there to read.
        await(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(AccountManagementActivity.class.getName(), next.getComponent().getClassName());
        // Building from the very intent the login started keeps whatever extras it carried, and
        // setup() runs the screen up to resumed so its list is filled.
        return Robolectric.buildActivity(AccountManagementActivity.class, next).setup().get();
    }

    private static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.swipemenulistview);
    }

    /** The rows as shown: account names (the chosen one starred) and plates. */
    private static List<String> rows(AccountManagementActivity screen) {
        // Running the main looper first lets posted adapter updates reach the views before the
        // children are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = list(screen);
        List<String> rows = new ArrayList<>();
        // Only rows that are currently laid out are visited, so the result covers the visible
        // children and not the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.tv_title);
            // A row with tv_title is an account header, and any other row is read as a plate row;
            // a header gets the "* " prefix only while its tv_image marker is visible.
            if (title != null) {
                rows.add((row.findViewById(R.id.tv_image).getVisibility() == View.VISIBLE ? "* " : "") + title.getText());
            } else {
                rows.add(((TextView) row.findViewById(R.id.tv_car)).getText().toString());
            }
        }
        return rows;
    }

    private static void tap(AccountManagementActivity screen, int position) {
        ListView list = list(screen);
        // The position is passed as both the position and the id; idling afterwards runs the work
        // the click handler posts.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Swipes the row leftwards; returns its menu's buttons (the row's views after its content). */
    private static ViewGroup swipe(AccountManagementActivity screen, int position) {
        ListView list = list(screen);
        View row = list.getChildAt(position);
        // The gesture starts at the row's vertical centre, 20 px inside the right edge. It then
        // moves left by half the list width, so on a 1080 px list it goes from x 1060 to x 520.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 20;
        // The three events share t as their down time, with the move at t+50 ms and the up at
        // t+100 ms, which gives one continuous drag.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - list.getWidth() / 2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - list.getWidth() / 2f, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The child is fetched again after idling because the swipe may have rebuilt the row. The
        // test at 223 expects one child for a plate row and two for a header whose menu opened.
        return (ViewGroup) list.getChildAt(position);
    }

    /** Waits for the confirm dialog with this message and answers it with the button of this label. */
    private static void answer(String message, String button) throws Exception {
        // The dialog appears only after asynchronous work, so the wait covers three things: that
        // it exists, that it is showing, and that its message matches exactly.
        await(() -> DialogHelper.comfirmDialog != null && DialogHelper.comfirmDialog.isShowing()
                && message.equals(((TextView) DialogHelper.comfirmDialog.findViewById(R.id.tv_comfirm_msg)).getText().toString()));
        ComfirmDialog dialog = DialogHelper.comfirmDialog;
        // The two button ids are tried in order and the first whose label equals the wanted one is
        // clicked; if neither matches, an AssertionError fails the test.
        for (int id : new int[]{R.id.btn_comfirm_first, R.id.btn_comfirm_second}) {
            Button b = (Button) dialog.findViewById(id);
            if (b.getText().toString().equals(button)) {
                b.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + button);
    }

    private static BindCardActivity bindCard() {
        // This starts the bind screen directly with the string extra "type" set to "1", for cases
        // that don't go through the account list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BindCardActivity.class).putExtra("type", "1");
        return Robolectric.buildActivity(BindCardActivity.class, intent).setup().get();
    }

    /** Asks for the code of the card's account, confirming the masked reserved mobile. */
    private static String fetchCode(BindCardActivity bind, String cardNo, String mobile, String masked) throws Exception {
        type(bind, R.id.et_cardno, cardNo);
        click(bind, R.id.btn_get_verification);
        // The prompt embeds the masked reserved mobile, so answering succeeds only when the screen
        // masked the right number.
        answer("是否向您的预留手机号" + masked + "发送验证码？", "确认");
        // The wait covers both the code the server recorded for the full mobile and the success
        // toast. The code returned is then read back from the server, as the test cannot see it on
        // screen.
        await(() -> server().lastCode(mobile) != null && "获取验证码成功！".equals(toast()));
        return server().lastCode(mobile);
    }

    @Test
    public void listsTheAccountsWithTheirPlatesAndTheBoxSkipsTheChoiceNextTime() throws Exception {
        AccountManagementActivity screen = manage();
        // Each account gives a header followed by its plate row, with the starred header being the
        // current account.
        assertEquals(Arrays.asList("* 李娜", "桂C77889", "桂林山水旅游有限公司", "桂C12888"), rows(screen));

        click(screen, R.id.checkBox);
        // After these two clicks the preference must hold Login_Is_Check as true, and the second
        // login below depends on it.
        click(screen, R.id.checkBox);
        assertTrue(prefs(GlobalData.Login_Choosen).getBoolean(GlobalData.Login_Is_Check, false));
        // The in-memory user and list are cleared so that only the stored preference carries over
        // into the next login.
        CurrApplication.user = null;
        CurrApplication.userList = null;
        UserLoginNewActivity login = start(UserLoginNewActivity.class);
        type(login, R.id.et_username, "13800138003");
        type(login, R.id.et_pwd, "abc123");
        click(login, R.id.checkBox);
        click(login, R.id.btn_login);
        await(login::isFinishing);
        assertEquals("1003", CurrApplication.user.getKey());
        // The login ends on account key "1003" without starting another screen, which shows the
        // stored choice skipped the account list.
        assertNull(started(login));
    }

    @Test
    public void switchingMakesTheTappedAccountActiveHereAndOnTheServer() throws Exception {
        AccountManagementActivity screen = manage();
        State.User lina = server().state().userByMobile("13800138003");
        // hasNewCard is reset first so the assertion at 195 proves the switch itself set it.
        GlobalData.hasNewCard = false;
        // With the rows laid out as header 0, plate 1, header 2 and plate 3, position 3 is the
        // second account's plate row. Tapping it makes that account (bindId "2004", bindType "2")
        // current.
        tap(screen, 3);
        await(() -> "2004".equals(CurrApplication.user.getBindId()));
        assertEquals("2004", lina.bindId);
        assertEquals("2", lina.bindType);
        assertTrue(GlobalData.hasNewCard);
        assertEquals(Arrays.asList("李娜", "桂C77889", "* 桂林山水旅游有限公司", "桂C12888"), rows(screen));

        // Tapping the first header switches back to "2003" on both sides.
        tap(screen, 0);
        await(() -> "2003".equals(CurrApplication.user.getBindId()));
        assertEquals("2003", lina.bindId);
        assertEquals(Arrays.asList("* 李娜", "桂C77889", "桂林山水旅游有限公司", "桂C12888"), rows(screen));
    }

    @Test
    public void switchingWithAnEndedSessionAsksToLogInAgain() throws Exception {
        AccountManagementActivity screen = manage();
        // The token is cleared while holding the server() monitor, ending the session on the
        // server side before the tap.
        synchronized (server()) {
            server().state().userByMobile("13800138003").token = null;
        }
        // Position 2 is the second account's header.
        tap(screen, 2);
        await(() -> CurrApplication.user == null);
        assertEquals("账号已过期，请重新登录", toast());
        assertTrue(prefs(GlobalData.File_Login_Name).getAll().isEmpty());
        assertEquals("请先登录账号", ((TextView) DialogHelper.comfirmDialog.findViewById(R.id.tv_comfirm_msg)).getText().toString());
        assertTrue(DialogHelper.comfirmDialog.isShowing());
        // The server's bindId stays "2003", so a refused switch leaves the server's choice
        // untouched.
        assertEquals("2003", server().state().userByMobile("13800138003").bindId);
    }

    @Test
    public void deletingUnbindsTheAccountAndTheLastOneClosesTheList() throws Exception {
        AccountManagementActivity screen = manage();
        State.User lina = server().state().userByMobile("13800138003");
        // Swiping a plate row opens no menu, so the row keeps its single child.
        assertEquals(1, swipe(screen, 1).getChildCount());
        ViewGroup row = swipe(screen, 0);
        assertEquals(2, row.getChildCount());
        // The button at index 1 of a swiped header deletes that account. The other account then
        // becomes current and the list shrinks to its two rows.
        row.getChildAt(1).performClick();
        await(() -> "2004".equals(CurrApplication.user.getBindId()) && rows(screen).size() == 2);
        assertEquals(Arrays.asList("* 桂林山水旅游有限公司", "桂C12888"), rows(screen));
        assertEquals(Arrays.asList("2004"), lina.accounts);
        assertEquals("2004", lina.bindId);

        // Deleting the last account closes the screen, empties the local list, and drops the
        // server's bindType to "0".
        swipe(screen, 0).getChildAt(1).performClick();
        await(screen::isFinishing);
        assertEquals("解绑成功", toast());
        assertTrue(CurrApplication.userList.isEmpty());
        assertTrue(lina.accounts.isEmpty());
        assertEquals("0", lina.bindType);
    }

    @Test
    public void anAccountIsAddedByCardPayPasswordAndTheCodeSentToItsReservedMobile() throws Exception {
        AccountManagementActivity screen = manage();
        // The right title button opens the bind screen for a result, and that intent is captured
        // so its result can be fed back at 258.
        click(screen, R.id.btnBaseRight);
        Intent next = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BindCardActivity.class.getName(), next.getComponent().getClassName());
        BindCardActivity bind = Robolectric.buildActivity(BindCardActivity.class, next).setup().get();

        String code = fetchCode(bind, "45012201200000000045", "13900139002", "13****9002");
        type(bind, R.id.et_password, "654321");
        type(bind, R.id.et_verification, code);
        click(bind, R.id.checkBox);
        click(bind, R.id.btn_login);
        await(bind::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        State.User lina = server().state().userByMobile("13800138003");
        assertTrue(lina.accounts.contains("2002"));

        // Handing RESULT_OK back to the list makes it reload. The wait requires both three
        // accounts and a current bindId that matches the server's.
        shadowOf(screen).receiveResult(next, Activity.RESULT_OK, null);
        await(() -> CurrApplication.userList.size() == 3 && lina.bindId.equals(CurrApplication.user.getBindId()));
        // The newly bound account is appended after the existing two, with its plate row.
        assertEquals(Arrays.asList("* 李娜", "桂C77889", "桂林山水旅游有限公司", "桂C12888", "南宁顺达物流有限公司", "桂B56789"), rows(screen));
    }

    @Test
    public void bindingChecksTheFormAndRefusesAWrongPasswordOrCodeOrAnOwnAccount() throws Exception {
        loginAs("13800138003");
        BindCardActivity bind = bindCard();
        // The checks run in a fixed order: empty card number, card length (19 digits refused, 20
        // needed), empty password, a six-digit password (a letter refused), and a fetched code.
        click(bind, R.id.btn_get_verification);
        assertEquals("请输入八桂行卡号", toast());
        type(bind, R.id.et_cardno, "4501220120000000004");
        click(bind, R.id.btn_login);
        assertEquals("输入有误，请输入20位八桂行卡号", toast());
        type(bind, R.id.et_cardno, "45012201200000000045");
        click(bind, R.id.btn_login);
        assertEquals("请输入密码", toast());
        type(bind, R.id.et_password, "65432a");
        click(bind, R.id.btn_login);
        assertEquals("输入有误，请输入6位账户支付密码", toast());
        type(bind, R.id.et_password, "654321");
        click(bind, R.id.btn_login);
        assertEquals("请先获取验证码", toast());

        // Once a code is typed without first fetching one, the screen sends the form, so the
        // server's refusal arrives as a toast and the test must await it.
        type(bind, R.id.et_verification, "123456");
        click(bind, R.id.btn_login);
        await(() -> "请先获取验证码！".equals(toast()));

        String code = fetchCode(bind, "45012201200000000045", "13900139002", "13****9002");
        type(bind, R.id.et_password, "111111");
        type(bind, R.id.et_verification, code);
        click(bind, R.id.btn_login);
        await(() -> "支付密码错误".equals(toast()));

        // This card belongs to an account the user already holds. The code from the earlier fetch
        // is still in its field, and the server refuses the binding, leaving the account list as
        // "2003", "2004".
        type(bind, R.id.et_cardno, "45012201210000000053");
        type(bind, R.id.et_password, "111111");
        click(bind, R.id.btn_login);
        await(() -> "您已绑定该账户".equals(toast()));
        assertFalse(bind.isFinishing());
        assertEquals(Arrays.asList("2003", "2004"), server().state().userByMobile("13800138003").accounts);
    }

    @Test
    public void anAccountHeldByAnotherUserIsTakenOverOnlyAfterConfirming() throws Exception {
        loginAs("13800138003");
        BindCardActivity bind = bindCard();
        String code = fetchCode(bind, "45012201190000000011", "13800138001", "13****8001");
        type(bind, R.id.et_password, "123456");
        type(bind, R.id.et_verification, code);
        click(bind, R.id.btn_login);
        // Choosing 返回 cancels the takeover, and the other user still holds "2001" on the server.
        answer("该账户已被13****8001绑定，是否解绑后绑定？", "返回");
        assertEquals(Arrays.asList("2001"), server().state().userByMobile("13800138001").accounts);

        // Pressing the button again brings back the same prompt without a new code, so the code
        // fetched earlier stays valid.
        click(bind, R.id.btn_login);
        answer("该账户已被13****8001绑定，是否解绑后绑定？", "确认绑定");
        await(bind::isFinishing);
        State.User zhang = server().state().userByMobile("13800138001");
        State.User lina = server().state().userByMobile("13800138003");
        // After confirming, the account moves to this user and becomes current, while the former
        // holder is left with no accounts and bindType "0".
        assertTrue(zhang.accounts.isEmpty());
        assertEquals("0", zhang.bindType);
        assertTrue(lina.accounts.contains("2001"));
        assertEquals("2001", lina.bindId);
    }
}
