/*
 * Opens the user center with and without a login and checks what it loads and where each entry
 * leads. loginAs prepares a session. The tests then clear CurrApplication.user to see the tab
 * restore it from the server, or replace the server session to see the tab log out. They also
 * click each entry and read the started intent through opens. The confirm dialog is kept in a
 * static field of DialogHelper, so it is cleared before every test.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The "我的" tab: its session restore and its menu. */
public class UserCenterTest extends AppTest {

    @Before
    public void noDialogYet() {
        // Without clearing, the wait in the expiry test could find a dialog left by an earlier
        // test.
        DialogHelper.comfirmDialog = null;
    }

    /** Clicks the view and returns the screen this click started (taking it off the list), or null. */
    private static String opens(Activity screen, int id) {
        click(screen, id);
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Null means the click started nothing, as the name does when a user is logged in.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void theSessionIsRestoredEachTimeTheTabShows() throws Exception {
        loginAs("13800138001");
        // Clearing the user makes the tab's setup restore it from the server. userList is awaited
        // because the checks below read both.
        CurrApplication.user = null;
        ActivityController<UserCenterActivity> tab = Robolectric.buildActivity(UserCenterActivity.class).setup();
        UserCenterActivity screen = tab.get();
        await(() -> CurrApplication.userList != null);
        assertEquals("张伟", text(screen, R.id.tv_name));
        assertEquals("1001", CurrApplication.user.getKey());
        assertEquals("2001", CurrApplication.userList.get(0).getCustMastId());

        server().state().userByMobile("13800138001").screenName = "张伟伟";
        // Each resume restores the session again, so the name changed on the server shows without
        // a new login.
        tab.pause().resume();
        await(() -> "张伟伟".equals(text(screen, R.id.tv_name)));
        assertEquals("张伟伟", CurrApplication.user.getScreenName());
    }

    @Test
    public void anExpiredSessionLogsOutAndAsksToLogInAgain() throws Exception {
        loginAs("13800138001");
        // The new session outdates the app's token, so the tab's restore fails.
        server().state().newSession(server().state().userByMobile("13800138001"));
        UserCenterActivity screen = start(UserCenterActivity.class);
        await(() -> DialogHelper.comfirmDialog != null && DialogHelper.comfirmDialog.isShowing());
        ComfirmDialog dialog = DialogHelper.comfirmDialog;
        assertEquals("请先登录账号", ((TextView) dialog.findViewById(R.id.tv_comfirm_msg)).getText().toString());
        assertEquals("账号已过期，请重新登录", toast());
        assertNull(CurrApplication.user);
        // Logging out also empties the saved login preferences.
        assertTrue(prefs(GlobalData.File_Login_Name).getAll().isEmpty());

        dialog.findViewById(R.id.btn_comfirm_first).performClick();
        assertEquals(UserLoginNewActivity.class.getName(), started(screen));
    }

    @Test
    public void loggedOutEveryEntryOffersLogin() {
        UserCenterActivity screen = start(UserCenterActivity.class);
        assertEquals("登录/注册", text(screen, R.id.tv_name));
        // Logged out, all five of these entries lead to the login screen; only settings opens
        // without a login.
        for (int id : new int[]{R.id.tv_name, R.id.iv_icon, R.id.tv_info, R.id.tv_bind, R.id.tv_sys_info}) {
            assertEquals(UserLoginNewActivity.class.getName(), opens(screen, id));
        }
        assertEquals(SettingActivity.class.getName(), opens(screen, R.id.tv_setting));
    }

    @Test
    public void loggedInTheEntriesOpenTheUsersScreens() throws Exception {
        loginAs("13800138001");
        UserCenterActivity screen = start(UserCenterActivity.class);
        await(() -> "张伟".equals(text(screen, R.id.tv_name)));
        assertNull(opens(screen, R.id.tv_name));
        assertEquals(MyInfoActivity.class.getName(), opens(screen, R.id.iv_icon));
        assertEquals(MyInfoActivity.class.getName(), opens(screen, R.id.tv_info));
        assertEquals(AccountManagementActivity.class.getName(), opens(screen, R.id.tv_bind));
        assertEquals(SettingActivity.class.getName(), opens(screen, R.id.tv_setting));
        assertEquals(InfoActivity.class.getName(), opens(screen, R.id.tv_sys_info));

        // The second user has a masked mobile as the name. Its bind entry opens the bind card
        // screen with type "1" instead of account management.
        loginAs("13800138002");
        UserCenterActivity unbound = start(UserCenterActivity.class);
        await(() -> "138****8002".equals(text(unbound, R.id.tv_name)));
        click(unbound, R.id.tv_bind);
        Intent bind = shadowOf(unbound).getNextStartedActivity();
        assertEquals(BindCardActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals("1", bind.getStringExtra("type"));
    }
}
