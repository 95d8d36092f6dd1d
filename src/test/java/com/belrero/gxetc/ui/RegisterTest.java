/*
 * Drives phone registration against the server behind server(): a number typed on the login screen
 * is carried into registration, and the code the screen requests on opening is read back from the
 * server and typed in. The result then goes back to the login screen, which signs the user in.
 * Refusals are checked by the message shown and by the server state holding no new user or
 * password.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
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

public class RegisterTest extends AppTest {

    /**
     * Retypes all three fields before submitting, so each call replaces what the previous call
     * left in them.
     */
    private static void fill(UserRegisterPhoneActivity screen, String code, String pwd, String confirm) {
        type(screen, R.id.et_check_no, code);
        type(screen, R.id.et_pwd, pwd);
        type(screen, R.id.et_pwd_confirm, confirm);
        click(screen, R.id.btn_register);
    }

    /**
     * The screen sends a code as it opens, so the toast is awaited before the server's code is
     * read; the checkbox is ticked before any submit.
     */
    private static UserRegisterPhoneActivity openWith(String mobile) throws Exception {
        Bundle extras = new Bundle();
        extras.putString("mobile", mobile);
        UserRegisterPhoneActivity screen = start(UserRegisterPhoneActivity.class, extras);
        awaitToast("验证码已发送");
        click(screen, R.id.checkBox);
        return screen;
    }

    @Test
    public void newPhoneRegistersAndTheLoginScreenLogsItIn() throws Exception {
        UserLoginNewActivity login = start(UserLoginNewActivity.class);
        type(login, R.id.et_username, "13911112222");
        click(login, R.id.tv_register);
        Intent request = shadowOf(login).getNextStartedActivity();
        assertEquals(UserRegisterPhoneActivity.class.getName(), request.getComponent().getClassName());
        UserRegisterPhoneActivity screen = start(UserRegisterPhoneActivity.class, request.getExtras());
        awaitToast("验证码已发送");
        assertEquals("13911112222", text(screen, R.id.et_mobile));
        click(screen, R.id.checkBox);
        fill(screen, server().lastCode("13911112222"), "abc12345", "abc12345");
        await(() -> screen.isFinishing());
        assertEquals("注册成功", toast());
        assertEquals("d6b0ab7f1c8ab8f514db9a6d85de160a", server().state().userByMobile("13911112222").pwd);
        // Registering alone signs no one in; the session appears only after the login screen gets
        // the result below.
        assertNull(CurrApplication.user);

        // Passing the register screen's result code and intent to the login screen makes it finish
        // with the new user signed in and the number saved under Login_Name.
        shadowOf(login).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        await(() -> login.isFinishing());
        assertEquals("13911112222", CurrApplication.user.getMobile());
        assertEquals(server().state().userByMobile("13911112222").token, CurrApplication.user.getToken());
        assertEquals("13911112222", prefs(GlobalData.File_Common_Name).getString(GlobalData.Login_Name, ""));
    }

    @Test
    public void phoneRegistrationOpensFromTheChoiceOfRegistration() {
        UserRegisterActivity choice = start(UserRegisterActivity.class);
        click(choice, R.id.iv_phone);
        UserRegisterPhoneActivity screen = follow(choice, UserRegisterPhoneActivity.class);
        // Without a mobile extra the number field starts empty.
        assertEquals("", text(screen, R.id.et_mobile));
    }

    @Test
    public void registeredPhoneIsRefusedAndOfferedTheLogin() throws Exception {
        UserRegisterPhoneActivity screen = openWith("13800138002");
        fill(screen, server().lastCode("13800138002"), "abc12345", "abc12345");
        // The server already holds this number, so the dialog appears instead of a finish, and the
        // refusal leaves that user's pwd unset.
        await(() -> dialog("您的手机号已被注册，是否去登录？") != null);
        assertNull(server().state().userByMobile("13800138002").pwd);
        // The second button accepts the offer to log in: the result is RESULT_OK with the number
        // as username, and the screen finishes.
        dialog("您的手机号已被注册，是否去登录？").findViewById(R.id.btn_comfirm_second).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("13800138002", shadowOf(screen).getResultIntent().getStringExtra("username"));
        assertEquals(true, screen.isFinishing());
    }

    @Test
    public void passwordRulesAndAWrongCodeCreateNoUser() throws Exception {
        UserRegisterPhoneActivity screen = openWith("13911112222");
        String code = server().lastCode("13911112222");
        // The mismatch, short-password and empty-code toasts are read right after the click; only
        // the wrong code waits, since its answer comes from the server.
        fill(screen, code, "abc12345", "abc12346");
        assertEquals("两次输入的密码不一致，请重新输入", toast());
        fill(screen, code, "abc12", "abc12");
        assertEquals("请输入6~16位密码，由字母、数字组成", toast());
        fill(screen, "", "abc12345", "abc12345");
        assertEquals("请输入验证码", toast());
        // Types a code that cannot match: 111111 if the sent code is 000000, otherwise 000000.
        fill(screen, code.equals("000000") ? "111111" : "000000", "abc12345", "abc12345");
        awaitToast("验证码错误或已失效");
        assertNull(server().state().userByMobile("13911112222"));
        assertEquals(false, screen.isFinishing());
    }
}
