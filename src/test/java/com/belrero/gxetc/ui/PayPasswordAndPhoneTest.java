/*
 * Covers three cases: changing the payment password with the old one, resetting it for a card with
 * a code sent to the card's reserved mobile, and changing the login phone with a code sent to the
 * new number. Each case drives the screens against the test server, then reads the server's stored
 * account or user records to confirm what changed and what stayed. Codes come from
 * server().lastCode for the mobile they were sent to, so a step only passes if the app sent the
 * code to that number.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;

import org.junit.Test;

public class PayPasswordAndPhoneTest extends AppTest {
    /**
     * The card whose codes go to 13800138001 and whose reset changes account 2001's stored
     * password.
     */
    private static final String CARD = "45012201190000000029";


    /**
     * Returns the stored password value for the account; an unknown id makes the get return null
     * and throws here.
     */
    private static String payPwd(String custMastId) {
        return server().state().accounts.get(custMastId).payPwd;
    }

    /** Types the card, fetches its reserved mobile and confirms sending the code there. */
    private static void sendCode(ForgetPayPwdActivity screen, String card) throws Exception {
        type(screen, R.id.et_card, card);
        click(screen, R.id.btn_get_verification);
        // The dialog shows the reserved mobile masked. Any card that does not map to 13800138001
        // never meets this wait.
        await(() -> dialog("是否向您的预留手机号13****8001发送验证码？") != null);
        // Only confirming the second button actually requests the code.
        dialog("是否向您的预留手机号13****8001发送验证码？").findViewById(R.id.btn_comfirm_second).performClick();
        awaitToast("获取验证码成功！");
    }

    /**
     * Types the same value into both password fields, so a mismatched confirmation is never
     * exercised through this helper.
     */
    private static void fill(ForgetPayPwdActivity screen, String code, String pwd) {
        type(screen, R.id.et_verification, code);
        type(screen, R.id.et_pwd, pwd);
        type(screen, R.id.et_pwd_confirm, pwd);
        click(screen, R.id.btn_next);
    }

    private static ChangeLoginPhoneActivity sendPhoneCode(String mobile) throws Exception {
        ChangeLoginPhoneActivity screen = start(ChangeLoginPhoneActivity.class);
        type(screen, R.id.et_username, mobile);
        click(screen, R.id.btn_get_verification);
        awaitToast("验证码已发送");
        // The code the server last sent to this number is typed in; the send click itself is left
        // to the caller.
        type(screen, R.id.et_verification, server().lastCode(mobile));
        return screen;
    }

    @Test
    public void thePayPasswordChangesOnlyWithTheOldOne() throws Exception {
        loginAs("13800138001");
        UserChangePayPwdActivity screen = start(UserChangePayPwdActivity.class);
        type(screen, R.id.et_old_pass, "111111");
        type(screen, R.id.et_new_pass, "654321");
        type(screen, R.id.et_new_again, "654321");
        click(screen, R.id.btn_enter);
        // The first attempt uses a wrong old password and must be refused.
        awaitToast("原支付密码错误");
        type(screen, R.id.et_old_pass, "123456");
        click(screen, R.id.btn_enter);
        // On success the screen closes itself, and only then is the toast read.
        await(() -> screen.isFinishing());
        assertEquals("修改密码成功", toast());
        // The same stored value the reset test expects for the same new password.
        assertEquals("c33367701511b4f6020ec61ded352059", payPwd("2001"));
    }

    @Test
    public void reservedMobileCodeResetsTheCardsPayPassword() throws Exception {
        ForgetPwdMainActivity main = start(ForgetPwdMainActivity.class);
        click(main, R.id.rl_change_pay_pwd);
        ForgetPayPwdActivity screen = follow(main, ForgetPayPwdActivity.class);
        sendCode(screen, CARD);
        fill(screen, server().lastCode("13800138001"), "654321");
        await(() -> screen.isFinishing());
        assertEquals("c33367701511b4f6020ec61ded352059", payPwd("2001"));
        // A result code of -1 is Activity.RESULT_OK.
        assertEquals(-1, shadowOf(screen).getResultCode());
        assertEquals(CARD, shadowOf(screen).getResultIntent().getStringExtra("card"));
    }

    @Test
    public void payPasswordNeedsAKnownCardItsMobileAndTheRightCode() throws Exception {
        Bundle extras = new Bundle();
        // An empty card extra starts the screen with the card field blank.
        extras.putString("card", "");
        ForgetPayPwdActivity screen = start(ForgetPayPwdActivity.class, extras);
        // A 19-digit number is rejected on the spot, so the toast is read without waiting.
        type(screen, R.id.et_card, "4501220119000000002");
        click(screen, R.id.btn_get_verification);
        assertEquals("输入有误，请输入20位八桂行卡号", toast());
        type(screen, R.id.et_card, "45012201190000009999");
        click(screen, R.id.btn_get_verification);
        awaitToast("卡号不存在");
        // Filling in the form before any code has been requested only prompts for a code.
        fill(screen, "123456", "654321");
        assertEquals("请点击获取验证码！", toast());

        sendCode(screen, CARD);
        String code = server().lastCode("13800138001");
        // Picks a code that is certain to differ from the real one: 111111 if the real code is
        // 000000, otherwise 000000.
        fill(screen, code.equals("000000") ? "111111" : "000000", "654321");
        awaitToast("验证码错误或已失效");
        // The stored value is unchanged from the start.
        assertEquals("e10adc3949ba59abbe56e057f20f883e", payPwd("2001"));
        // The screen stays open after the wrong code.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void codeOfTheNewNumberChangesTheLoginPhone() throws Exception {
        loginAs("13800138001");
        MyInfoActivity info = start(MyInfoActivity.class);
        assertEquals("13800138001", text(info, R.id.tv_phone));
        click(info, R.id.rl_mobile);
        ChangeLoginPhoneActivity screen = follow(info, ChangeLoginPhoneActivity.class);
        type(screen, R.id.et_username, "13911112222");
        click(screen, R.id.btn_get_verification);
        awaitToast("验证码已发送");
        type(screen, R.id.et_verification, server().lastCode("13911112222"));
        click(screen, R.id.btn_login);
        await(() -> screen.isFinishing());
        assertEquals("13911112222", CurrApplication.user.getMobile());
        // The user keeps id 1001 under the new number, and the old number no longer maps to
        // anyone.
        assertEquals("1001", server().state().userByMobile("13911112222").userId);
        assertNull(server().state().userByMobile("13800138001"));
        // A freshly started info screen shows the new number.
        assertEquals("13911112222", text(start(MyInfoActivity.class), R.id.tv_phone));
    }

    @Test
    public void phoneChangeRefusesABadOrTakenNumberAndAnExpiredSession() throws Exception {
        loginAs("13800138001");
        ChangeLoginPhoneActivity screen = start(ChangeLoginPhoneActivity.class);
        // Ten digits fail the 11-digit rule locally.
        type(screen, R.id.et_username, "1391111222");
        click(screen, R.id.btn_get_verification);
        assertEquals("请输入11位手机号", toast());

        // 13800138003 already belongs to user 1003.
        ChangeLoginPhoneActivity taken = sendPhoneCode("13800138003");
        click(taken, R.id.btn_login);
        awaitToast("该手机号已被注册");
        // The taken number stays with its owner.
        assertEquals("1003", server().state().userByMobile("13800138003").userId);

        ChangeLoginPhoneActivity expired = sendPhoneCode("13911112222");
        // Opening a new server session for the logged-in user before the click is what this case
        // expects to expire the app's session.
        server().state().newSession(server().state().userByMobile("13800138001"));
        click(expired, R.id.btn_login);
        awaitToast("账号已过期，请重新登录");
        // Expiry clears the in-memory user and the stored token, prompts for a login, and assigns
        // the new number to no one.
        assertNull(CurrApplication.user);
        assertEquals("", prefs(GlobalData.File_Login_Name).getString(GlobalData.Login_Token, ""));
        assertTrue(dialog("请先登录账号") != null);
        assertNull(server().state().userByMobile("13911112222"));
    }
}
