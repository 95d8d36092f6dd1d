package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.server.State;

public class MyInfoTest extends AppTest {

    /**
     * Registers a bare PackageInfo with Robolectric's package manager so the screen's
     * installed-client check finds the package; nothing else about the package is filled in.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Answers the confirm dialog showing this message with the button of this label. */
    private static void answer(String message, String button) {
        // The dialog comes from DialogHelper's static field, so this sees whichever confirm dialog
        // was shown last; asserting it is showing guards against a stale one.
        ComfirmDialog dialog = DialogHelper.comfirmDialog;
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(R.id.tv_comfirm_msg)).getText().toString());
        // The label is matched against both buttons rather than by position, so the call works
        // whichever side the screen puts 确定 or 取消; a label found on neither button fails with the
        // error below.
        for (int id : new int[]{R.id.btn_comfirm_first, R.id.btn_comfirm_second}) {
            Button b = (Button) dialog.findViewById(id);
            if (b.getText().toString().equals(button)) {
                b.performClick();
                // Idling runs what the click posted to the main looper, such as starting the
                // request or finishing the screen, before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + button);
    }

    private static int icon(MyInfoActivity screen, int id) {
        // The resource id the background was created from lets tests compare against R.drawable
        // ids instead of bitmaps.
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsThePhoneTheActiveAccountAndTheBoundPlatforms() {
        loginAs("13800138001");
        MyInfoActivity screen = start(MyInfoActivity.class);
        assertEquals("13800138001", text(screen, R.id.tv_phone));
        assertEquals("账户名", text(screen, R.id.tv_name));
        assertEquals("张伟", text(screen, R.id.tv_name1));
        assertEquals(R.drawable.ic_bound_qq, icon(screen, R.id.iv_qq));
        // Only asserts that WeChat is not shown as bound; which unbound drawable appears is
        // checked in the bind/unbind test.
        assertFalse(R.drawable.ic_bound_webchat == icon(screen, R.id.iv_weChat));
    }

    @Test
    public void qqIsUnboundAndBoundAgain() throws Exception {
        loginAs("13800138001");
        State.User zhang = server().state().userByMobile("13800138001");
        MyInfoActivity screen = start(MyInfoActivity.class);
        click(screen, R.id.rl_boundqq);
        // Cancelling first proves the dialog can be dismissed and comes back with the same message
        // on the next tap.
        answer("确定解绑QQ吗?", "取消");
        click(screen, R.id.rl_boundqq);
        answer("确定解绑QQ吗?", "确定");
        await(() -> "解绑QQ成功".equals(toast()));
        // zhang is the server's own record, so the empty qqId shows the server cleared it, not
        // just the client.
        assertEquals("", zhang.qqId);
        assertEquals("", CurrApplication.user.getQqId());
        assertEquals(R.drawable.icon_qq_no_bound, icon(screen, R.id.iv_qq));

        // With the QQ package not yet installed, binding stops at the toast.
        click(screen, R.id.rl_boundqq);
        assertEquals("请先安装QQ客户端", toast());
        install("com.tencent.mobileqq");
        click(screen, R.id.rl_boundqq);
        await(() -> "绑定QQ成功".equals(toast()));
        assertTrue(zhang.qqId.startsWith("QQ"));
        assertEquals(zhang.qqId, CurrApplication.user.getQqId());
        assertEquals(R.drawable.ic_bound_qq, icon(screen, R.id.iv_qq));
    }

    @Test
    public void wechatIsBoundAndUnbound() throws Exception {
        loginAs("13800138002");
        State.User user = server().state().userByMobile("13800138002");
        MyInfoActivity screen = start(MyInfoActivity.class);
        click(screen, R.id.rl_boundwebchat);
        assertEquals("请先安装微信客户端", toast());
        install("com.tencent.mm");
        click(screen, R.id.rl_boundwebchat);
        await(() -> "绑定微信成功".equals(toast()));
        assertTrue(user.wxUnionId.startsWith("union_"));
        assertEquals(user.wxUnionId, CurrApplication.user.getWxUnionId());
        assertEquals(R.drawable.ic_bound_webchat, icon(screen, R.id.iv_weChat));

        click(screen, R.id.rl_boundwebchat);
        answer("确定解绑微信吗?", "确定");
        await(() -> "解绑微信成功".equals(toast()));
        assertEquals("", user.wxUnionId);
        assertEquals("", CurrApplication.user.getWxUnionId());
        assertEquals(R.drawable.icon_wechat_no_bound, icon(screen, R.id.iv_weChat));
    }

    @Test
    public void aQqBoundElsewhereOrAnEndedSessionIsRefused() throws Exception {
        install("com.tencent.mobileqq");
        loginAs("13800138003");
        MyInfoActivity first = start(MyInfoActivity.class);
        click(first, R.id.rl_boundqq);
        await(() -> "绑定QQ成功".equals(toast()));
        String qqId = CurrApplication.user.getQqId();

        loginAs("13800138002");
        MyInfoActivity second = start(MyInfoActivity.class);
        click(second, R.id.rl_boundqq);
        await(() -> "该QQ已绑定其他账号".equals(toast()));
        assertEquals("", CurrApplication.user.getQqId());
        assertEquals("", server().state().userByMobile("13800138002").qqId);
        assertEquals(qqId, server().state().userByMobile("13800138003").qqId);

        loginAs("13800138001");
        // The token is nulled while holding the server object's monitor, the one code
        // synchronizing on server() uses, so the next request from this user meets an ended
        // session.
        synchronized (server()) {
            server().state().userByMobile("13800138001").token = null;
        }
        MyInfoActivity third = start(MyInfoActivity.class);
        click(third, R.id.rl_boundqq);
        answer("确定解绑QQ吗?", "确定");
        await(() -> "账号已过期，请重新登录".equals(toast()));
        // The refused unbind leaves the seeded QQ id on both server and client.
        assertEquals("QQ-OPENID-1001", server().state().userByMobile("13800138001").qqId);
        assertEquals("QQ-OPENID-1001", CurrApplication.user.getQqId());
    }

    @Test
    public void deletingTheAccountEndsTheSessionAndTheUser() throws Exception {
        loginAs("13800138002");
        MyInfoActivity screen = start(MyInfoActivity.class);
        click(screen, R.id.rl_logoff);
        answer("注销成功后，八桂行卡产品/服务将无法使用此账号，是否注销此账号？", "取消");
        // Cancel must leave the screen open; only the confirmed delete finishes it.
        assertFalse(screen.isFinishing());
        click(screen, R.id.rl_logoff);
        answer("注销成功后，八桂行卡产品/服务将无法使用此账号，是否注销此账号？", "确定");
        await(screen::isFinishing);
        assertEquals("账号已注销", toast());
        // A delete clears the in-memory user and user list and every entry of the login prefs
        // file.
        assertNull(CurrApplication.user);
        assertNull(CurrApplication.userList);
        assertTrue(prefs(GlobalData.File_Login_Name).getAll().isEmpty());
        // The server keeps the record under id "1002" marked deleted, while userByMobile no longer
        // finds it.
        assertTrue(server().state().users.get("1002").deleted);
        assertNull(server().state().userByMobile("13800138002"));
    }
}
