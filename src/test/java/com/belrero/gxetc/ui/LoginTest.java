/*
 * Logs in by phone and password on the login screen, and by account name through the bind-phone
 * screen with an SMS code. After each login the tests compare the app's current user, its token,
 * the saved token and the loaded account list with the server's state. They also cover a phone
 * bound to two accounts, which leads to a picker, and refusals that leave no user set.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;

import org.junit.Test;

import standin.server.State;

public class LoginTest extends AppTest {

    /**
     * Ticks the check box before pressing login, so every login here goes through the same ticked
     * state.
     */
    private UserLoginNewActivity loginWith(String mobile, String pwd) {
        UserLoginNewActivity screen = start(UserLoginNewActivity.class);
        type(screen, R.id.et_username, mobile);
        type(screen, R.id.et_pwd, pwd);
        click(screen, R.id.checkBox);
        click(screen, R.id.btn_login);
        return screen;
    }

    @Test
    public void passwordLoginLoadsTheOneBoundAccount() throws Exception {
        UserLoginNewActivity screen = loginWith("13800138001", "123456");
        await(() -> screen.isFinishing());
        assertEquals("1001", CurrApplication.user.getKey());
        assertEquals(server().state().userByMobile("13800138001").token, CurrApplication.user.getToken());
        // The token is also written to the login preferences under Login_Token, not only kept on
        // the in-memory user.
        assertEquals(CurrApplication.user.getToken(), prefs(GlobalData.File_Login_Name).getString(GlobalData.Login_Token, ""));
        // This phone has one bound account, so the list holds exactly one entry.
        assertEquals(1, CurrApplication.userList.size());
    }

    @Test
    public void etcAccountLoginBindsTheAccountToThePhonesUser() throws Exception {
        Bundle extras = new Bundle();
        // The extras carry an account name, a password hash passed through as is, a type and an id
        // type, as the account login screen would hand them on.
        extras.putString("name", "GX0002003");
        extras.putString("pwd", "96e79218965eb72c92a549dd5a330112");
        extras.putString("type", "2");
        extras.putString("idtype", "0");
        UserLoginBindPhoneActivity screen = start(UserLoginBindPhoneActivity.class, extras);
        type(screen, R.id.et_phone, "13911112222");
        click(screen, R.id.btn_get_verification);
        awaitToast("验证码已发送");
        type(screen, R.id.et_verification, server().lastCode("13911112222"));
        click(screen, R.id.btn_post);
        await(() -> screen.isFinishing());
        State.User user = server().state().userByMobile("13911112222");
        assertEquals(user.userId, CurrApplication.user.getKey());
        assertEquals(user.token, CurrApplication.user.getToken());
        // The new phone's user is now bound to 2003, while 13800138003 keeps 2004, so binding one
        // account leaves the other account's binding alone.
        assertEquals("2003", user.bindId);
        assertEquals("2004", server().state().userByMobile("13800138003").bindId);
    }

    @Test
    public void severalAccountsAreOfferedToPickOne() throws Exception {
        UserLoginNewActivity screen = loginWith("13800138003", "abc123");
        await(() -> screen.isFinishing());
        // Both accounts of this phone are loaded, and the account picker is started instead of the
        // app going on.
        assertEquals(2, CurrApplication.userList.size());
        assertEquals(AccountManagementActivity.class.getName(), started(screen));
    }

    @Test
    public void wrongPasswordAndUnknownPhoneAreRefused() throws Exception {
        UserLoginNewActivity screen = loginWith("13800138001", "wrong");
        // A wrong password shows a toast, sets no user and keeps the screen open.
        await(() -> toast() != null);
        assertNull(CurrApplication.user);
        assertTrue(!screen.isFinishing());
        UserLoginNewActivity other = loginWith("13911112222", "123456");
        // An unknown phone answers with the shared confirm dialog rather than a toast, so the wait
        // checks that the dialog exists and is showing.
        await(() -> other.getWindow() != null && com.belrero.gstbaselib.util.DialogHelper.comfirmDialog != null
                && com.belrero.gstbaselib.util.DialogHelper.comfirmDialog.isShowing());
        assertNull(CurrApplication.user);
    }
}
