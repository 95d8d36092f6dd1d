/*
 * Signs in through the ll_item_qq and ll_item_wechat items of the login screen. Each sign-in ends
 * either in a signed-in finish or in the bind screen. The bind screen requests a code, takes it
 * back from the server and posts it. After that, the server's user holds the third-party ids and
 * the app holds that user's key and token. Login screens are built with ActivityController so a
 * test can drive their lifecycle.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.server.State;

public class ThirdLoginTest extends AppTest {

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with Robolectric's package manager, so the app finds it installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Signs in with QQ or WeChat on the login screen and waits for the server's answer. */
    private static UserLoginNewActivity signIn(ActivityController<UserLoginNewActivity> login, int item) throws Exception {
        UserLoginNewActivity screen = login.get();
        click(screen, item);
        // Either outcome ends the wait: a finish when the id is already bound, as in the second
        // sign-in below, or a started screen such as the bind screen.
        await(() -> screen.isFinishing() || started(screen) != null);
        return screen;
    }

    private static UserThirdLoginBindPhoneActivity bindScreen(UserLoginNewActivity login) {
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(UserThirdLoginBindPhoneActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs the bind screen through create, start and resume with the started intent.
        return Robolectric.buildActivity(UserThirdLoginBindPhoneActivity.class, next).setup().get();
    }

    private static void bindPhone(UserThirdLoginBindPhoneActivity bind, String mobile) throws Exception {
        type(bind, R.id.et_phone, mobile);
        click(bind, R.id.btn_get_verification);
        // Waits for both a code on the server and the sent toast before typing that code.
        await(() -> server().lastCode(mobile) != null && "验证码已发送".equals(toast()));
        type(bind, R.id.et_verification, server().lastCode(mobile));
        click(bind, R.id.btn_post);
        await(bind::isFinishing);
    }

    @Test
    public void firstQqLoginBindsAPhoneAndLaterLoginsGoStraightIn() throws Exception {
        ActivityController<UserLoginNewActivity> login = Robolectric.buildActivity(UserLoginNewActivity.class).setup();
        UserLoginNewActivity screen = signIn(login, R.id.ll_item_qq);
        assertNull(CurrApplication.user);
        UserThirdLoginBindPhoneActivity bind = bindScreen(screen);
        String qqId = bind.getIntent().getStringExtra("id");
        // The first item passes type 1 and an id starting with QQ; the second item passes type 2.
        assertEquals("1", bind.getIntent().getStringExtra("type"));
        assertTrue(qqId.startsWith("QQ"));

        bindPhone(bind, "13800138003");
        State.User lina = server().state().userByMobile("13800138003");
        assertEquals(qqId, lina.qqId);
        assertEquals("1003", CurrApplication.user.getKey());
        assertEquals(lina.token, prefs(GlobalData.File_Login_Name).getString(GlobalData.Login_Token, ""));
        // Pausing and resuming the login screen makes it finish now that a user is signed in.
        login.pause().resume();
        assertTrue(screen.isFinishing());

        // Cleared so the second sign-in has to set the user again from the server's answer.
        CurrApplication.user = null;
        UserLoginNewActivity again = signIn(Robolectric.buildActivity(UserLoginNewActivity.class).setup(), R.id.ll_item_qq);
        await(again::isFinishing);
        assertEquals("1003", CurrApplication.user.getKey());
        // The bound id now signs in straight away to the same user and token, and the login screen
        // starts AccountManagementActivity.
        assertEquals(lina.token, CurrApplication.user.getToken());
        assertEquals(2, CurrApplication.userList.size());
        assertEquals(AccountManagementActivity.class.getName(), started(again));
    }

    @Test
    public void wechatLoginNeedsTheAppAndABoundPhoneCanBeNew() throws Exception {
        UserLoginNewActivity screen = start(UserLoginNewActivity.class);
        click(screen, R.id.ll_item_wechat);
        // Without the package com.tencent.mm installed, the item only shows a toast and starts
        // nothing.
        assertEquals("请安装微信客户端", toast());
        assertNull(started(screen));

        install("com.tencent.mm");
        UserLoginNewActivity login = signIn(Robolectric.buildActivity(UserLoginNewActivity.class).setup(), R.id.ll_item_wechat);
        UserThirdLoginBindPhoneActivity bind = bindScreen(login);
        assertEquals("2", bind.getIntent().getStringExtra("type"));
        String unionId = bind.getIntent().getStringExtra("id");
        String openId = bind.getIntent().getStringExtra("openId");

        // 13911112222 has no user yet, so binding creates one holding the unionId and openId from
        // the bind screen's extras.
        bindPhone(bind, "13911112222");
        State.User created = server().state().userByMobile("13911112222");
        assertEquals(unionId, created.wxUnionId);
        assertEquals(openId, created.wxOpenId);
        assertEquals(created.userId, CurrApplication.user.getKey());
        assertEquals(created.token, CurrApplication.user.getToken());
    }

    @Test
    public void bindingChecksThePhoneAndCodeAndRefusesAPhoneAlreadyBoundToQq() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("type", "1");
        extras.putString("id", "QQ_fresh");
        UserThirdLoginBindPhoneActivity bind = start(UserThirdLoginBindPhoneActivity.class, extras);
        click(bind, R.id.btn_post);
        assertEquals("手机号不能为空", toast());
        type(bind, R.id.et_phone, "1380013800");
        click(bind, R.id.btn_get_verification);
        assertEquals("请输入11位手机号", toast());
        type(bind, R.id.et_phone, "13800138002");
        click(bind, R.id.btn_post);
        assertEquals("验证码不能为空", toast());

        // No code was sent to 13800138002 in this test, so 000000 is turned down.
        type(bind, R.id.et_verification, "000000");
        click(bind, R.id.btn_post);
        await(() -> "验证码错误或已失效".equals(toast()));

        type(bind, R.id.et_phone, "13800138001");
        click(bind, R.id.btn_post);
        // 13800138001 already has a qqId, so the bind is refused and no one is signed in.
        await(() -> "该手机号已被绑定，请重新输入".equals(toast()));
        assertNull(CurrApplication.user);
        assertFalse(bind.isFinishing());
        assertEquals("QQ-OPENID-1001", server().state().userByMobile("13800138001").qqId);
        // The failed attempts left 13800138002's qqId empty.
        assertEquals("", server().state().userByMobile("13800138002").qqId);
    }
}
