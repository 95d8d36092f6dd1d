/*
 * Tests the applicant-details step of a card application. The screen opens with a user type,
 * new-card flags and the photo map as extras; after filling, pressing next and confirming the
 * address it starts ApplyCardActivityV2. The hand-off carries serialized MyInfoNewDto and
 * CarInfoNewDto plus the same photo map. The cases check how the chosen labels map to stored
 * codes, which validation message stops the form first, and that going on a second time keeps the
 * chosen document type.
 */
package com.belrero.gxetc.ui;

import static com.belrero.gxetc.ui.NewApplicationTest.pickInPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.dialog_folder.TipModifyDialog;
import com.belrero.gxetc.model.CarInfoNewDto;
import com.belrero.gxetc.model.MyInfoNewDto;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

public class ApplicantDetailsTest extends AppTest {

    /** The five photo paths as the photo step hands them on (the seed's uploads). */
    static HashMap<Integer, String> uploadedPhotos() {
        HashMap<Integer, String> paths = new HashMap<>();
        // Keys 1 to 5 map to upload paths; building the map afresh at 415 still compares equal,
        // because HashMap equality is by content.
        for (int i = 1; i <= 5; i++) paths.put(i, "upload/apply/seed-9001-" + i + ".png");
        return paths;
    }

    private static GetAndFillinMyInfoActivity openNew(String userType) throws Exception {
        Bundle extras = new Bundle();
        extras.putString("userType", userType);
        extras.putBoolean("cardInfoNew", true);
        extras.putBoolean("cardInfoCanEdit", false);
        extras.putSerializable("mImageMap", uploadedPhotos());
        GetAndFillinMyInfoActivity screen = start(GetAndFillinMyInfoActivity.class, extras);
        // Waits until no dialog has been shown, or the latest one has closed, so that typing
        // doesn't land under a dialog that was open while the screen loaded.
        await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    private static void typePerson(GetAndFillinMyInfoActivity screen) {
        type(screen, R.id.et_name, "王小明");
        type(screen, R.id.et_id, "450102199001011234");
        type(screen, R.id.et_phone, "13812345678");
        type(screen, R.id.et_address, "南宁市西乡塘区大学路1号");
        type(screen, R.id.et_invoiceTitle, "王小明");
    }

    /** Presses 下一步, confirms the address and waits for the vehicle step (licence recognition fails on the server). */
    private static Intent nextAndConfirm(GetAndFillinMyInfoActivity screen) throws Exception {
        click(screen, R.id.btn_next);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof TipModifyDialog);
        // The address tip must be a TipModifyDialog, and only its confirm button lets the screen
        // go on.
        tip.findViewById(R.id.dialog_btn_confirm).performClick();
        // peek leaves the intent in place for the wait, while getNextStartedActivity consumes it.
        // This means the second call at 488 sees only the intent started by that press.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ApplyCardActivityV2.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void aPersonTypesTheDetailsRecognitionDidNotFind() throws Exception {
        loginAs("13800138001");
        GetAndFillinMyInfoActivity screen = openNew("个人");
        assertEquals("填写个人信息", text(screen, R.id.tvBaseTitle));
        assertEquals("", text(screen, R.id.et_name));
        assertEquals("身份证", text(screen, R.id.tv_type));
        assertEquals("消费后领取", text(screen, R.id.tv_invoiceType));
        assertFalse(shown(screen, R.id.ll_show));

        typePerson(screen);
        click(screen, R.id.btn_next);
        // The tip quotes the typed address in corner quotes, and cancelling it must start nothing.
        String tip = ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content_text)).getText().toString();
        assertTrue(tip.contains("“南宁市西乡塘区大学路1号”"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancel).performClick();
        assertNull(shadowOf(screen).peekNextStartedActivity());

        Intent next = nextAndConfirm(screen);
        MyInfoNewDto me = (MyInfoNewDto) next.getSerializableExtra("myInfoNewDto");
        // For a person the stored codes are custType "0", custIdType "0" for the default document
        // and invoiceType "0" for the default invoice choice.
        assertEquals("0", me.getCustType());
        assertEquals("王小明", me.getCustName());
        assertEquals("0", me.getCustIdType());
        assertEquals("450102199001011234", me.getCustIdNo());
        assertEquals("13812345678", me.getCustMobile());
        assertEquals("0", me.getInvoiceType());
        CarInfoNewDto car = (CarInfoNewDto) next.getSerializableExtra("carInfoNewDto");
        // Vehicle defaults are handed on even though this step enters no vehicle details.
        assertEquals("客车", car.getIsTrunk());
        assertEquals("蓝", car.getCarColor());
        assertEquals(uploadedPhotos(), next.getSerializableExtra("mImageMap"));
        assertTrue(next.getBooleanExtra("cardInfoNew", false));
    }

    @Test
    public void aCompanyGivesItsDocumentAndItsAgent() throws Exception {
        loginAs("13800138001");
        GetAndFillinMyInfoActivity screen = openNew("单位");
        assertTrue(shown(screen, R.id.ll_show));
        assertEquals("*  单位名称", text(screen, R.id.tv_nametext));

        type(screen, R.id.et_name, "南宁顺达物流有限公司");
        click(screen, R.id.ll_id_type);
        // Popup item 2 selects the document label asserted next, which is stored as custIdType "3"
        // (checked at 445).
        pickInPopup(2);
        assertEquals("营业执照", text(screen, R.id.tv_type));
        type(screen, R.id.et_id, "91450100MA5K000001");
        type(screen, R.id.et_phone, "13912345678");
        type(screen, R.id.et_address, "南宁市江南区星光大道8号");
        click(screen, R.id.ll_invoiceType);
        pickInPopup(1);
        type(screen, R.id.et_invoiceTitle, "南宁顺达物流有限公司");
        type(screen, R.id.et_department, "运输部");
        type(screen, R.id.et_agentName, "李强");
        click(screen, R.id.ll_agent_id_type);
        // Agent popup item 3 gives the label asserted next and is stored as agentIdType "5".
        pickInPopup(3);
        assertEquals("港澳居民来往内地通行证", text(screen, R.id.tv_agentType));
        type(screen, R.id.et_agentIdNo, "H12345678");

        MyInfoNewDto company = (MyInfoNewDto) nextAndConfirm(screen).getSerializableExtra("myInfoNewDto");
        assertEquals("1", company.getCustType());
        assertEquals("3", company.getCustIdType());
        assertEquals("1", company.getInvoiceType());
        assertEquals("运输部", company.getDepartment());
        assertEquals("李强", company.getAgentName());
        assertEquals("5", company.getAgentIdType());
        assertEquals("H12345678", company.getAgentIdNo());
    }

    @Test
    public void missingOrWrongDetailsStopAtTheFirstOne() throws Exception {
        loginAs("13800138001");
        GetAndFillinMyInfoActivity screen = openNew("个人");
        click(screen, R.id.btn_next);
        assertEquals("请输入姓名", toast());
        type(screen, R.id.et_name, "王·小明!");
        // The name field filters its input, so "·" and "!" are dropped before the value is kept.
        assertEquals("王小明", text(screen, R.id.et_name));
        click(screen, R.id.btn_next);
        assertEquals("请输入证件号码", toast());
        typePerson(screen);
        // The address is emptied after a full fill, to show it is checked after the name and the
        // document number.
        type(screen, R.id.et_address, "");
        click(screen, R.id.btn_next);
        assertEquals("请输入邮寄地址", toast());
        type(screen, R.id.et_address, "南宁市西乡塘区大学路1号");
        // A ten-digit phone is refused once the other fields are valid, and no address tip is
        // shown.
        type(screen, R.id.et_phone, "1381234567");
        click(screen, R.id.btn_next);
        assertEquals("请检查手机号是否输入正确", toast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof TipModifyDialog);

        GetAndFillinMyInfoActivity company = openNew("单位");
        typePerson(company);
        // A company filled only with person fields stops at the missing agent name and starts
        // nothing.
        click(company, R.id.btn_next);
        assertEquals("请输入经办人姓名", toast());
        assertNull(shadowOf(company).peekNextStartedActivity());
    }

    @Test
    public void comingBackFromTheVehicleStepAndGoingOnAgainKeepsTheDocumentType() throws Exception {
        loginAs("13800138001");
        GetAndFillinMyInfoActivity screen = openNew("个人");
        typePerson(screen);
        click(screen, R.id.ll_id_type);
        pickInPopup(3);
        // Going on twice from the same screen must give custIdType "5" both times, so the choice
        // from popup item 3 survives the first hand-off.
        assertEquals("5", ((MyInfoNewDto) nextAndConfirm(screen).getSerializableExtra("myInfoNewDto")).getCustIdType());
        assertEquals("5", ((MyInfoNewDto) nextAndConfirm(screen).getSerializableExtra("myInfoNewDto")).getCustIdType());
    }
}
