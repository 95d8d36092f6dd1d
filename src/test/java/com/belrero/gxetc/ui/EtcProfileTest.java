/*
 * Covers the personal-info screens. UpdateMyInfoActivity is a form with popup selectors and
 * ordered field checks, followed by its UpdateMyInfoSuccess page. ShowMyInfoActivity is filled
 * from the server's myInfo reply. showProfile posts that request itself with the logged-in user's
 * key and token and starts the display screen from the reply, so each save is checked against what
 * the server stored. One user with a bound account sees a read-only profile, another saves a
 * company profile and is offered a coupon, and a third edits a saved profile without a second
 * coupon before an ended session logs them out.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.MyInfoMDL;
import com.belrero.lib.net.FastJsonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class EtcProfileTest extends AppTest {

    /** The profile screen as the apply-card screens open it from the server's myInfo reply. */
    private static ShowMyInfoActivity showProfile() throws Exception {
        // Needs CurrApplication.user from loginAs: key and token are sent URL-encoded in a UTF-8
        // form body with method=myInfo.
        HttpURLConnection c = (HttpURLConnection) new URL(server().url() + "mUserInfo.do").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        String body = "appFrom=1&method=myInfo&key=" + URLEncoder.encode(CurrApplication.user.getKey(), "UTF-8")
                + "&secret=" + URLEncoder.encode(CurrApplication.user.getToken(), "UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // canUpdate becomes a boolean extra only when it is the string true, and the dto string is
        // parsed into the MyInfoMDL the screen shows.
        JSONObject reply = JSON.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        Bundle extras = new Bundle();
        extras.putBoolean("canPersonalInfoUpdate", "true".equals(reply.getString("canUpdate")));
        extras.putSerializable("MyInfoMDL", FastJsonUtils.parseObjectJSON(reply.getString("dto"), MyInfoMDL.class));
        return start(ShowMyInfoActivity.class, extras);
    }

    /** Opens a selector row's list and picks the row at index. */
    private static void choose(UpdateMyInfoActivity screen, int row, int index) {
        // Each selector row opens a PopupWindow holding a ListView. The item click passes a null
        // view and picks by position, and idling lets the choice reach the form.
        click(screen, row);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) pop.getContentView().findViewById(R.id.listview);
        list.performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fillPersonal(UpdateMyInfoActivity screen, String address) {
        type(screen, R.id.et_name, "王芳");
        type(screen, R.id.et_id, "450103199001011234");
        type(screen, R.id.et_phone, "13800138002");
        type(screen, R.id.et_address, address);
        type(screen, R.id.et_invoiceTitle, "王芳");
    }

    /** Saves the form and opens the success screen it leads to. */
    private static UpdateMyInfoSuccess save(UpdateMyInfoActivity screen) throws Exception {
        click(screen, R.id.btn_next);
        // The form finishes only after the server accepts the save, so the started intent is read
        // once it is finishing.
        await(screen::isFinishing);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(UpdateMyInfoSuccess.class.getName(), next.getComponent().getClassName());
        // Building the success screen from that Intent gives it the extras that decide its button.
        return Robolectric.buildActivity(UpdateMyInfoSuccess.class, next).setup().get();
    }

    @Test
    public void theStoredProfileIsShownReadOnlyOnceAnAccountIsBound() throws Exception {
        loginAs("13800138001");
        ShowMyInfoActivity screen = showProfile();
        assertEquals("个人", text(screen, R.id.tv_user_type));
        assertEquals("张伟", text(screen, R.id.et_name));
        assertEquals("身份证", text(screen, R.id.tv_type));
        assertEquals("450103198801011234", text(screen, R.id.et_id));
        assertEquals("13800138001", text(screen, R.id.et_phone));
        assertEquals("0771-5561111", text(screen, R.id.et_tel));
        assertEquals("南宁市青秀区民族大道100号", text(screen, R.id.et_address));
        assertEquals("zhangwei@example.com", text(screen, R.id.et_email));
        assertEquals("消费后领取", text(screen, R.id.tv_invoiceType));
        assertEquals("张伟", text(screen, R.id.et_invoiceTitle));
        assertEquals("否", text(screen, R.id.tv_flag));
        // For this user the VAT block, contact person, short name and edit button are all hidden.
        assertFalse(shown(screen, R.id.ll_show));
        assertFalse(shown(screen, R.id.ll_people));
        assertFalse(shown(screen, R.id.ll_usr_brief_name));
        assertFalse(shown(screen, R.id.btn_next));
    }

    @Test
    public void aNewCompanyProfileIsSavedAndItsCouponOffered() throws Exception {
        loginAs("13800138003");
        UpdateMyInfoActivity form = start(UpdateMyInfoActivity.class);
        // Index 1 is 单位, which shows the contact-person row; later picks give 护照, 预存时领取 and 是, the
        // last one showing the VAT fields.
        choose(form, R.id.ll_user_type, 1);
        assertEquals("单位", text(form, R.id.tv_user_type));
        assertTrue(shown(form, R.id.ll_people));
        choose(form, R.id.ll_type, 2);
        choose(form, R.id.ll_invoiceType, 1);
        choose(form, R.id.ll_flag, 1);
        assertTrue(shown(form, R.id.ll_show));
        type(form, R.id.et_name, "桂林山水旅游有限公司");
        type(form, R.id.et_shortname, "桂林山水");
        type(form, R.id.et_people, "李娜");
        type(form, R.id.et_id, "E12345678");
        type(form, R.id.et_phone, "13800138003");
        type(form, R.id.et_address, "桂林市秀峰区中山中路1号");
        type(form, R.id.et_invoiceTitle, "桂林山水旅游有限公司");
        type(form, R.id.et_vatInvoiceName, "桂林山水旅游有限公司");
        type(form, R.id.et_vatInvoiceNo, "91450300MA5K000001");
        type(form, R.id.et_vatAddress, "桂林市秀峰区中山中路1号 0773-2800000");
        type(form, R.id.et_bank, "6222020000000000001");
        UpdateMyInfoSuccess success = save(form);
        // A first save marks profileCoupon on the server, and the success button opens the coupon
        // list and closes.
        assertTrue(server().state().userByMobile("13800138003").profileCoupon);
        click(success, R.id.getCoupon);
        assertEquals(CouponListActivity.class.getName(), started(success));
        assertTrue(success.isFinishing());

        ShowMyInfoActivity shown = showProfile();
        assertEquals("单位", text(shown, R.id.tv_user_type));
        assertEquals("桂林山水旅游有限公司", text(shown, R.id.et_name));
        assertEquals("桂林山水", text(shown, R.id.et_shortname));
        assertEquals("李娜", text(shown, R.id.et_people));
        assertEquals("护照", text(shown, R.id.tv_type));
        assertEquals("E12345678", text(shown, R.id.et_id));
        assertEquals("桂林市秀峰区中山中路1号", text(shown, R.id.et_address));
        assertEquals("预存时领取", text(shown, R.id.tv_invoiceType));
        assertEquals("是", text(shown, R.id.tv_flag));
        assertEquals("91450300MA5K000001", text(shown, R.id.et_vatInvoiceNo));
        assertEquals("桂林市秀峰区中山中路1号 0773-2800000", text(shown, R.id.et_vatAddress));
        assertEquals("6222020000000000001", text(shown, R.id.et_bank));
        assertTrue(shown(shown, R.id.ll_people));
        assertTrue(shown(shown, R.id.ll_show));
        assertFalse(shown(shown, R.id.btn_next));
    }

    @Test
    public void aSavedProfileCanBeEditedFromItsScreenWithoutASecondCoupon() throws Exception {
        loginAs("13800138002");
        UpdateMyInfoActivity form = start(UpdateMyInfoActivity.class);
        fillPersonal(form, "南宁市西乡塘区大学路1号");
        save(form);

        ShowMyInfoActivity shown = showProfile();
        assertEquals("王芳", text(shown, R.id.et_name));
        assertEquals("南宁市西乡塘区大学路1号", text(shown, R.id.et_address));
        // A profile that can still be updated shows the edit button, which finishes and opens the
        // form filled from the stored values.
        assertTrue(shown(shown, R.id.btn_next));
        click(shown, R.id.btn_next);
        assertTrue(shown.isFinishing());
        Intent edit = shadowOf(shown).getNextStartedActivity();
        UpdateMyInfoActivity again = Robolectric.buildActivity(UpdateMyInfoActivity.class, edit).setup().get();
        assertEquals("王芳", text(again, R.id.et_name));
        assertEquals("个人", text(again, R.id.tv_user_type));
        assertEquals("身份证", text(again, R.id.tv_type));
        type(again, R.id.et_address, "南宁市青秀区民族大道1号");
        UpdateMyInfoSuccess success = save(again);
        // A second save shows 确 定 instead, and the button only closes: nothing is started and no
        // second coupon is given.
        assertEquals("确 定", text(success, R.id.getCoupon));
        click(success, R.id.getCoupon);
        assertTrue(success.isFinishing());
        assertNull(started(success));
        assertEquals("南宁市青秀区民族大道1号", text(showProfile(), R.id.et_address));
    }

    @Test
    public void theFormNeedsItsFieldsAndAnEndedSessionAsksToLogIn() throws Exception {
        loginAs("13800138002");
        UpdateMyInfoActivity form = start(UpdateMyInfoActivity.class);
        // The checks run in order: name, ID number, VAT invoice name (only while the flag is 是),
        // phone, address, then invoice title.
        click(form, R.id.btn_next);
        assertEquals("请输入姓名", toast());
        type(form, R.id.et_name, "王芳");
        click(form, R.id.btn_next);
        assertEquals("请输入证件号码", toast());
        type(form, R.id.et_id, "450103199001011234");
        choose(form, R.id.ll_flag, 1);
        click(form, R.id.btn_next);
        assertEquals("请输入增值税发票名称", toast());
        // Setting the flag back to 否 hides the VAT block and skips its check.
        choose(form, R.id.ll_flag, 0);
        assertFalse(shown(form, R.id.ll_show));
        click(form, R.id.btn_next);
        assertEquals("请输入手机号码", toast());
        type(form, R.id.et_phone, "13800138002");
        click(form, R.id.btn_next);
        assertEquals("请输入邮寄地址", toast());
        type(form, R.id.et_address, "南宁市西乡塘区大学路1号");
        click(form, R.id.btn_next);
        assertEquals("请输入发票抬头", toast());
        type(form, R.id.et_invoiceTitle, "王芳");

        // Clearing the server token under its lock makes the next save fail. The user is cleared,
        // the expiry toast and login dialog appear, the form stays open and no coupon is given.
        synchronized (server()) {
            server().state().userByMobile("13800138002").token = null;
        }
        click(form, R.id.btn_next);
        await(() -> CurrApplication.user == null);
        assertEquals("账号已过期，请重新登录", toast());
        assertTrue(DialogHelper.comfirmDialog.isShowing());
        assertEquals("请先登录账号", ((TextView) DialogHelper.comfirmDialog.findViewById(R.id.tv_comfirm_msg)).getText().toString());
        assertFalse(form.isFinishing());
        assertFalse(server().state().userByMobile("13800138002").profileCoupon);
    }
}
