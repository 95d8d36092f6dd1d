/*
 * Submits the vehicle step of a new card application and checks what the server keeps. openNew
 * starts ApplyCardActivityV2 with the extras the applicant step would pass: applicant data,
 * uploaded photo paths, a blank request id and a preset car type and color. typeCar fills the
 * three text fields every test needs, and submit taps next and confirms the TipModifyDialog. kept
 * and newest read back the server's last application. The tests cover a bus, a truck, the field
 * checks made before any request, and a server refusal followed by an ended session.
 */
package com.belrero.gxetc.ui;

import static com.belrero.gxetc.ui.NewApplicationTest.pickInPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.dialog_folder.TipModifyDialog;
import com.belrero.gxetc.model.CarInfoNewDto;
import com.belrero.gxetc.model.MyInfoNewDto;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;

import standin.server.State;

public class VehicleSubmitTest extends AppTest {

    /** What the server keeps of an application's last submit (its fields, read as JSON). */
    static JSONObject kept(State.Application a) throws Exception {
        // Reads the public field "fields" by reflection and parses its string form as JSON,
        // whatever type the field is declared with.
        return JSON.parseObject(State.Application.class.getField("fields").get(a).toString());
    }

    static State.Application newest() {
        List<State.Application> all = server().state().applications;
        // The newest application is the last one appended; an empty list throws here.
        return all.get(all.size() - 1);
    }

    /** The extras the applicant step gives a new personal application. */
    private static ApplyCardActivityV2 openNew(HashMap<Integer, String> photos) {
        MyInfoNewDto me = new MyInfoNewDto();
        me.setCustType("0");
        me.setCustName("王小明");
        me.setCustIdType("0");
        me.setCustIdNo("450102199001011234");
        me.setCustMobile("13812345678");
        me.setAddress("南宁市西乡塘区大学路1号");
        me.setInvoiceType("0");
        me.setInvoiceTitle("王小明");
        me.setAgentIdType("1");
        me.setDepartment("");
        me.setAgentName("");
        me.setAgentIdNo("");
        CarInfoNewDto car = new CarInfoNewDto();
        // A preset of 客车 shows the seat row and hides the load row, as the first test checks.
        car.setIsTrunk("客车");
        car.setCarColor("蓝");
        Bundle extras = new Bundle();
        extras.putSerializable("myInfoNewDto", me);
        extras.putSerializable("mImageMap", photos);
        // A blank request id makes the screen treat this as a new application.
        extras.putString("cardRequestId", "");
        extras.putBoolean("cardInfoNew", true);
        extras.putBoolean("cardInfoCanEdit", false);
        extras.putSerializable("carInfoNewDto", car);
        return start(ApplyCardActivityV2.class, extras);
    }

    private static void typeCar(ApplyCardActivityV2 screen) {
        type(screen, R.id.et_plate, "桂B12345");
        type(screen, R.id.et_carModle, "丰田卡罗拉");
        type(screen, R.id.et_carVin, "LFMA1234567890123");
    }

    /** 下一步 and the confirmation of the submit. */
    static void submit(ApplyCardActivityV2 screen) {
        click(screen, R.id.btn_next);
        // The confirm dialog appears only when every field passes. If a check fails, the latest
        // dialog is not a TipModifyDialog and this assert stops the test.
        assertTrue(ShadowDialog.getLatestDialog() instanceof TipModifyDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_confirm).performClick();
    }

    @Test
    public void aBusIsSubmittedAndKeptPending() throws Exception {
        loginAs("13800138001");
        // The photo step is opened first so the test can check that a successful submit finishes
        // it too.
        NewCardApplyActivity photoStep = start(NewCardApplyActivity.class);
        ApplyCardActivityV2 screen = openNew(ApplicantDetailsTest.uploadedPhotos());
        assertEquals("预约车辆信息", text(screen, R.id.tvBaseTitle));
        assertEquals("客车", text(screen, R.id.tv_trunk));
        assertEquals("蓝", text(screen, R.id.tv_color));
        assertTrue(shown(screen, R.id.ll_seat_num));
        assertFalse(shown(screen, R.id.ll_carry_num));

        typeCar(screen);
        type(screen, R.id.et_seat_num_input, "5");
        submit(screen);
        await(() -> shown(screen, R.id.ll_tips));
        assertEquals("预约成功", text(screen, R.id.tvBaseTitle));
        assertFalse(shown(screen, R.id.scrollview));
        assertTrue(photoStep.isFinishing());

        State.Application a = newest();
        assertEquals("1001", a.userId);
        assertEquals(State.Application.PENDING, a.status);
        JSONObject f = kept(a);
        assertEquals("桂B12345", f.getString("carNo"));
        assertEquals("LFMA1234567890123", f.getString("carVin"));
        // The picks are saved as codes: 客车 as "2" and 蓝 as "0". The truck test shows 货车 as "1" and
        // 黄 as "1".
        assertEquals("2", f.getString("isTrunk"));
        assertEquals("5", f.getString("carSeat"));
        assertEquals("0", f.getString("carColor"));
        assertEquals("22", f.getString("cardType"));
        assertEquals("王小明", f.getString("custName"));
        // The license photo path comes from the uploaded photos the applicant step seeded.
        assertEquals("upload/apply/seed-9001-3.png", f.getString("licensePicFront"));

        click(screen, R.id.applylist);
        assertEquals(ApplyCardListActivityV2.class.getName(), started(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTruckGivesItsLoadInsteadOfSeats() throws Exception {
        loginAs("13800138001");
        ApplyCardActivityV2 screen = openNew(ApplicantDetailsTest.uploadedPhotos());
        click(screen, R.id.ll_trunk);
        // Popup item 0 is 货车, which swaps the seat row for the load row. Item 1 in the color popup
        // is 黄.
        pickInPopup(0);
        assertEquals("货车", text(screen, R.id.tv_trunk));
        assertTrue(shown(screen, R.id.ll_carry_num));
        assertFalse(shown(screen, R.id.ll_seat_num));
        click(screen, R.id.ll_color);
        pickInPopup(1);
        assertEquals("黄", text(screen, R.id.tv_color));

        typeCar(screen);
        click(screen, R.id.btn_next);
        assertEquals("请输入载重量", toast());
        type(screen, R.id.et_carry_num_input, "0");
        click(screen, R.id.btn_next);
        assertEquals("载重量应该大于0", toast());
        type(screen, R.id.et_carry_num_input, "10");
        submit(screen);
        await(() -> shown(screen, R.id.ll_tips));

        JSONObject f = kept(newest());
        assertEquals("1", f.getString("isTrunk"));
        assertEquals("10", f.getString("carCarry"));
        // A truck's seat count is sent as "0".
        assertEquals("0", f.getString("carSeat"));
        assertEquals("1", f.getString("carColor"));
    }

    @Test
    public void anEmptyRequiredFieldIsRefusedBeforeSending() throws Exception {
        loginAs("13800138001");
        ApplyCardActivityV2 screen = openNew(ApplicantDetailsTest.uploadedPhotos());
        click(screen, R.id.btn_next);
        assertEquals("请输入车牌号码", toast());
        type(screen, R.id.et_plate, "桂B12345");
        click(screen, R.id.btn_next);
        assertEquals("请输入车辆品牌型号", toast());
        type(screen, R.id.et_carModle, "丰田卡罗拉");
        click(screen, R.id.btn_next);
        assertEquals("请输入车辆识别号", toast());
        type(screen, R.id.et_carVin, "LFMA1234567890123");
        click(screen, R.id.btn_next);
        assertEquals("请输入车座数量", toast());
        type(screen, R.id.et_seat_num_input, "0");
        click(screen, R.id.btn_next);
        assertEquals("车座数量应该大于0", toast());
        assertNull(ShadowDialog.getLatestDialog());
        // No dialog was shown and the server still holds only its one seeded application.
        assertEquals(1, server().state().applications.size());
    }

    @Test
    public void aRefusalOfTheServerIsShownAndAnEndedSessionLogsOut() throws Exception {
        loginAs("13800138001");
        HashMap<Integer, String> photos = ApplicantDetailsTest.uploadedPhotos();
        // Photo key 5 now points at a path the server never received, so the server refuses the
        // submit with its missing-photo message.
        photos.put(5, "upload/apply/never-sent.jpg");
        ApplyCardActivityV2 screen = openNew(photos);
        typeCar(screen);
        type(screen, R.id.et_seat_num_input, "5");
        submit(screen);
        await(() -> "请上传车身照片".equals(toast()));
        // On the refusal, the form stays open and no success tips show.
        assertFalse(shown(screen, R.id.ll_tips));
        assertTrue(shown(screen, R.id.scrollview));

        // Dropping the server-side token makes the next submit fail as an expired session. The
        // user is logged out and no application is added.
        server().state().userByMobile("13800138001").token = null;
        submit(screen);
        await(() -> "账号已过期，请重新登录".equals(toast()));
        assertNull(CurrApplication.user);
        assertEquals(1, server().state().applications.size());
    }
}
