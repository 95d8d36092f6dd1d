/*
 * Covers sign-in with an SMS code. The login screen passes the typed number to the phone login
 * screen, whose code is read back from the server. The result is then handed back so the login
 * screen loads the account list. The refusals cover a short number, a wrong code and a number the
 * server does not know.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;

import org.junit.Test;

public class SmsLoginTest extends AppTest {

    @Test
    public void smsCodeLogsInAndTheLoginScreenLoadsTheAccounts() throws Exception {
        UserLoginNewActivity login = start(UserLoginNewActivity.class);
        type(login, R.id.et_username, "13800138001");
        click(login, R.id.ll_item_sms);
        Intent request = shadowOf(login).getNextStartedActivity();
        assertEquals(UserLoginPhoneActivity.class.getName(), request.getComponent().getClassName());
        UserLoginPhoneActivity screen = start(UserLoginPhoneActivity.class, request.getExtras());
        // The screen requests a code as it opens, so the toast is awaited before the code is read.
        awaitToast("验证码已发送");
        String code = server().lastCode("13800138001");
        assertNotNull(code);
        assertEquals("13800138001", text(screen, R.id.et_username));
        type(screen, R.id.et_verification, code);
        click(screen, R.id.checkBox);
        click(screen, R.id.btn_login);
        await(() -> screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("1001", CurrApplication.user.getKey());
        assertEquals(server().state().userByMobile("13800138001").token, CurrApplication.user.getToken());
        assertEquals(CurrApplication.user.getToken(), prefs(GlobalData.File_Login_Name).getString(GlobalData.Login_Token, ""));
        // A code that has been used is gone from the server afterwards.
        assertNull(server().lastCode("13800138001"));

        // Only RESULT_OK with no data is passed back; that is enough for the login screen to
        // finish and load one account.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, null);
        await(() -> login.isFinishing());
        assertEquals(1, CurrApplication.userList.size());
    }

    @Test
    public void badNumberWrongCodeAndUnregisteredPhoneAreRefused() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("mobile", "");
        UserLoginPhoneActivity screen = start(UserLoginPhoneActivity.class, extras);
        // Ten digits get a toast right away, and no code is issued for that number.
        type(screen, R.id.et_username, "1380013800");
        click(screen, R.id.btn_get_verification);
        assertEquals("请输入11位手机号", toast());
        assertNull(server().lastCode("1380013800"));

        type(screen, R.id.et_username, "13800138001");
        click(screen, R.id.btn_get_verification);
        awaitToast("验证码已发送");
        String code = server().lastCode("13800138001");
        // Types 111111 if the sent code is 000000, otherwise 000000, so the typed code never
        // matches.
        type(screen, R.id.et_verification, code.equals("000000") ? "111111" : "000000");
        click(screen, R.id.btn_login);
        awaitToast("验证码错误或已失效");
        assertNull(CurrApplication.user);
        assertFalse(screen.isFinishing());

        UserLoginPhoneActivity other = start(UserLoginPhoneActivity.class, extras);
        type(other, R.id.et_username, "13911112222");
        // No code was requested for 13911112222, yet the answer is the not-registered dialog
        // rather than a code error.
        type(other, R.id.et_verification, "123456");
        click(other, R.id.btn_login);
        await(() -> dialog("您的手机号尚未注册") != null);
        // The dialog's second button opens registration with the number in the mobile extra.
        dialog("您的手机号尚未注册").findViewById(R.id.btn_comfirm_second).performClick();
        Intent next = shadowOf(other).getNextStartedActivity();
        assertEquals(UserRegisterPhoneActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13911112222", next.getStringExtra("mobile"));
        assertNull(CurrApplication.user);
    }
}
