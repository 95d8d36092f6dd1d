/*
 * Drives the password screen in two modes: a code mode that shows the phone row, and an
 * old-password mode that shows the old-password row. The tests reach the screen from the login
 * screen, from the settings chain, or directly with the extras built by smsScreen. Each fills the
 * fields through fill, then checks the hash the server stores and the app's current user and
 * token. The refusing cases also check that the stored hash keeps its seeded value.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;

import org.junit.Test;

public class LoginPasswordTest extends AppTest {

    /**
     * The first field is passed as a view id, so the same helper fills either the code field or
     * the old-password field before both new-password fields and the next button.
     */
    private static void fill(ForgetLoginPwdActivity screen, int first, String value, String pwd, String confirm) {
        type(screen, first, value);
        type(screen, R.id.et_pwd, pwd);
        type(screen, R.id.et_pwd_confirm, confirm);
        click(screen, R.id.btn_next);
    }

    /**
     * These extras open the screen in code mode with an empty mobile, so the caller types the
     * phone itself before a code is sent.
     */
    private static ForgetLoginPwdActivity smsScreen() {
        Bundle extras = new Bundle();
        extras.putBoolean("isOldPwd", false);
        extras.putString("mobile", "");
        extras.putInt("REQUEST_CODE", 2);
        return start(ForgetLoginPwdActivity.class, extras);
    }

    @Test
    public void codeSetsThePasswordFromTheLoginScreenWhichThenLogsIn() throws Exception {
        UserLoginNewActivity login = start(UserLoginNewActivity.class);
        type(login, R.id.et_username, "13800138002");
        click(login, R.id.tv_forget_pw);
        // The forget link starts the password screen with the typed number in its extras; that is
        // why the mobile field shows it below without any typing.
        Intent request = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgetLoginPwdActivity.class.getName(), request.getComponent().getClassName());
        ForgetLoginPwdActivity screen = start(ForgetLoginPwdActivity.class, request.getExtras());
        assertTrue(shown(screen, R.id.rl_mobile));
        assertFalse(shown(screen, R.id.rl_old_pwd));
        // The code is sent as soon as the screen opens with a phone. Waiting for the toast makes
        // sure the server has issued the code before lastCode reads it.
        awaitToast("验证码已发送");
        assertEquals("13800138002", text(screen, R.id.et_mobile));
        // The code is read back from the server for this phone, so the test never depends on its
        // value.
        fill(screen, R.id.et_verification, server().lastCode("13800138002"), "newpass1", "newpass1");
        await(() -> screen.isFinishing());
        assertEquals("fcccca750f896af3625966911a276bc8", server().state().userByMobile("13800138002").pwd);

        // Handing the finished screen's result code and intent back to the login screen, as
        // Android would, makes the login screen log in and finish. The logged-in key must be this
        // phone's account, 1002.
        shadowOf(login).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        await(() -> login.isFinishing());
        assertEquals("1002", CurrApplication.user.getKey());
        assertEquals(server().state().userByMobile("13800138002").token, CurrApplication.user.getToken());
    }

    @Test
    public void oldPasswordChangesItFromTheSettingsAndKeepsTheSession() throws Exception {
        // Old-password mode is reached from settings through the password menu, which needs a
        // logged-in user first.
        loginAs("13800138001");
        SettingActivity settings = start(SettingActivity.class);
        click(settings, R.id.rl_changepay);
        ForgetPwdMainActivity main = follow(settings, ForgetPwdMainActivity.class);
        click(main, R.id.rl_change_login_pwd);
        ForgetLoginPwdActivity screen = follow(main, ForgetLoginPwdActivity.class);
        assertTrue(shown(screen, R.id.rl_old_pwd));
        assertFalse(shown(screen, R.id.rl_mobile));
        fill(screen, R.id.et_old_pwd, "123456", "abc999", "abc999");
        await(() -> screen.isFinishing());
        assertEquals("878ef96e86145580c38c87f0410ad153", server().state().userByMobile("13800138001").pwd);
        // The app's token still equals the server's, so changing the password this way keeps the
        // current session.
        assertEquals(server().state().userByMobile("13800138001").token, CurrApplication.user.getToken());
    }

    @Test
    public void codeResetRefusesAnUnregisteredPhoneAWrongCodeAndUnequalPasswords() throws Exception {
        ForgetLoginPwdActivity screen = smsScreen();
        type(screen, R.id.et_mobile, "13911112222");
        fill(screen, R.id.et_verification, "123456", "newpass1", "newpass1");
        // An unregistered phone gets a dialog. Its second button starts phone registration and
        // hands over the typed number.
        await(() -> dialog("您的手机号尚未注册") != null);
        dialog("您的手机号尚未注册").findViewById(R.id.btn_comfirm_second).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserRegisterPhoneActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13911112222", next.getStringExtra("mobile"));

        // A fresh screen for a registered phone, so nothing typed on the first screen carries
        // over.
        ForgetLoginPwdActivity other = smsScreen();
        type(other, R.id.et_mobile, "13800138001");
        click(other, R.id.btn_get_verification);
        awaitToast("验证码已发送");
        String code = server().lastCode("13800138001");
        fill(other, R.id.et_verification, code, "newpass1", "newpass2");
        // The toast is read without awaiting: unequal passwords are refused as soon as next is
        // pressed.
        assertEquals("两次输入的密码不一致，请重新输入", toast());
        // Picks a code sure to differ from the real one: 111111 if the real code happens to be
        // 000000, otherwise 000000.
        fill(other, R.id.et_verification, code.equals("000000") ? "111111" : "000000", "newpass1", "newpass1");
        awaitToast("验证码错误或已失效");
        // After both refusals the seeded hash is unchanged and the screen stays open.
        assertEquals("e10adc3949ba59abbe56e057f20f883e", server().state().userByMobile("13800138001").pwd);
        assertFalse(other.isFinishing());
    }

    @Test
    public void oldPasswordModeNeedsALoginAndTheRightOldPasswordAndOffersTheCode() throws Exception {
        // No one is logged in yet, so the change entry only shows the login prompt and starts no
        // screen.
        ForgetPwdMainActivity main = start(ForgetPwdMainActivity.class);
        click(main, R.id.rl_change_login_pwd);
        assertTrue(dialog("请先登录账号") != null);
        assertNull(started(main));

        loginAs("13800138001");
        click(main, R.id.rl_change_login_pwd);
        ForgetLoginPwdActivity screen = follow(main, ForgetLoginPwdActivity.class);
        // A password of three characters is below the six the toast asks for, so it is refused
        // before the old password is checked.
        fill(screen, R.id.et_old_pwd, "123456", "abc", "abc");
        assertEquals("请输入6~20位密码，由字母、数字组成", toast());
        fill(screen, R.id.et_old_pwd, "654321", "abc999", "abc999");
        awaitToast("原密码错误");
        assertEquals("e10adc3949ba59abbe56e057f20f883e", server().state().userByMobile("13800138001").pwd);

        // The forget link switches this same screen to code mode, fills in the logged-in user's
        // phone and sends a code, so the new password can be set without the old one.
        click(screen, R.id.tv_forget_pw);
        assertTrue(shown(screen, R.id.rl_mobile));
        assertFalse(shown(screen, R.id.rl_old_pwd));
        assertEquals("13800138001", text(screen, R.id.et_mobile));
        awaitToast("验证码已发送");
        fill(screen, R.id.et_verification, server().lastCode("13800138001"), "abc999", "abc999");
        await(() -> screen.isFinishing());
        assertEquals("878ef96e86145580c38c87f0410ad153", server().state().userByMobile("13800138001").pwd);
    }
}
