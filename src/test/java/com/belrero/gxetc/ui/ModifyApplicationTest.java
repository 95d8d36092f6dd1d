/*
 * Opens application 9001, which is seeded as rejected, and walks it through the photo, applicant
 * and vehicle screens in edit or view mode. Setup prepares the gallery and permissions, keeps a
 * reference to the server's record and logs in. After a resubmit, the tests read the record's
 * status and stored fields to see what changed and what was kept. Other cases cover view-only
 * mode, a white plate colour kept unchanged, an unknown id, and an application approved while the
 * user is still editing it.
 */
package com.belrero.gxetc.ui;

import static com.belrero.gxetc.ui.NewApplicationTest.photo;
import static com.belrero.gxetc.ui.NewApplicationTest.pickFromGallery;
import static com.belrero.gxetc.ui.VehicleSubmitTest.kept;
import static com.belrero.gxetc.ui.VehicleSubmitTest.submit;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.image_viewpager.ImagePreviewActivity;
import com.belrero.gxetc.model.ImagePreviewDto;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import standin.server.State;

public class ModifyApplicationTest extends AppTest {

    /**
     * The server's own record, held by reference, so a test can change it before opening the
     * screen and read it after submitting.
     */
    private State.Application rejected;

    @Before
    public void theRejectedApplication() {
        NewApplicationTest.phoneWithGalleryAndGrantedPermissions();
        // Keeps the record with applyId 9001; if none matched it stays null.
        for (State.Application a : server().state().applications) if (a.applyId == 9001) rejected = a;
        loginAs("13800138001");
    }

    /**
     * cardInfoCanEdit picks edit or view mode. Waiting until the latest dialog has closed makes
     * sure the application has loaded before fields are read.
     */
    private static ModifyCardApplyActivity open(String applyId, boolean canEdit) throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean("cardInfoCanEdit", canEdit);
        extras.putString("cardRequestId", applyId);
        ModifyCardApplyActivity screen = start(ModifyCardApplyActivity.class, extras);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }


    /** From the loaded photos on through the applicant details (no recognition when editing) to the vehicle step. */
    private static ApplyCardActivityV2 throughToVehicle(ModifyCardApplyActivity photos) {
        click(photos, R.id.btn_next_step);
        GetAndFillinMyInfoActivity applicant = follow(photos, GetAndFillinMyInfoActivity.class);
        click(applicant, R.id.btn_next);
        return follow(applicant, ApplyCardActivityV2.class);
    }

    @Test
    public void theRejectedApplicationGetsANewPhotoAndIsResubmitted() throws Exception {
        ModifyCardApplyActivity screen = open("9001", true);
        assertEquals("修改信息", text(screen, R.id.tvBaseTitle));
        assertEquals("下一步", text(screen, R.id.btn_next_step));
        assertEquals("个人", text(screen, R.id.tv_user_type));

        click(screen, R.id.tv_pv_driver_back);
        // Before any change, the preview of the licence back points to the server URL of the
        // seeded photo.
        ImagePreviewDto old = (ImagePreviewDto) shadowOf(screen).getNextStartedActivity().getSerializableExtra(ImagePreviewActivity.IMAGE_PREVIEW);
        assertEquals(ImagePreviewActivity.TYPE_URL_STRING, old.getType());
        assertEquals(server().url() + "upload/apply/seed-9001-4.png", old.getUrlString());

        File sharper = photo("licence-sub-new.jpg", 500, 350);
        pickFromGallery(screen, R.id.iv_driver_back, sharper);
        // Waits until the upload map holds six entries and the dialog has closed. The new path is
        // the only key without seed- in it.
        await(() -> server().state().uploads.size() == 6 && !ShadowDialog.getLatestDialog().isShowing());
        String newPath = server().state().uploads.keySet().stream().filter(p -> !p.contains("seed-")).findFirst().get();
        click(screen, R.id.tv_pv_driver_back);
        // Once a photo is picked, the preview shows the local file instead of the URL.
        ImagePreviewDto changed = (ImagePreviewDto) shadowOf(screen).getNextStartedActivity().getSerializableExtra(ImagePreviewActivity.IMAGE_PREVIEW);
        assertEquals(ImagePreviewActivity.TYPE_FILE, changed.getType());
        assertEquals(sharper, changed.getFile());

        click(screen, R.id.btn_next_step);
        GetAndFillinMyInfoActivity applicant = follow(screen, GetAndFillinMyInfoActivity.class);
        assertEquals("填写个人信息", text(applicant, R.id.tvBaseTitle));
        assertEquals("张伟", text(applicant, R.id.et_name));
        assertEquals("身份证", text(applicant, R.id.tv_type));
        assertEquals("450103198801011234", text(applicant, R.id.et_id));
        // Name, id type and id come filled in from the application; only the address is changed.
        type(applicant, R.id.et_address, "南宁市青秀区民族大道118号");
        click(applicant, R.id.btn_next);
        ApplyCardActivityV2 vehicle = follow(applicant, ApplyCardActivityV2.class);
        assertEquals("桂A8C123", text(vehicle, R.id.et_plate));
        assertEquals("5", text(vehicle, R.id.et_seat_num_input));

        submit(vehicle);
        await(() -> shown(vehicle, R.id.ll_tips));
        // The resubmit updates the same record instead of adding one: it is pending again, the
        // check remark is empty, and the list still has one application.
        assertEquals(State.Application.PENDING, rejected.status);
        assertEquals("", rejected.checkRemark);
        assertEquals(1, server().state().applications.size());
        // Among the stored fields, the licence back points to the new upload, whose bytes equal
        // the picked file. The licence front keeps its seeded path.
        JSONObject f = kept(rejected);
        assertEquals(newPath, f.getString("licensePicBack"));
        assertArrayEquals(Files.readAllBytes(sharper.toPath()), server().state().uploads.get(newPath).data);
        assertEquals("upload/apply/seed-9001-3.png", f.getString("licensePicFront"));
        assertEquals("南宁市青秀区民族大道118号", f.getString("address"));
        assertEquals("0", f.getString("custIdType"));
        assertEquals("5", f.getString("carSeat"));
    }

    @Test
    public void aPendingApplicationCanOnlyBeViewed() throws Exception {
        // Marking the record pending before opening it gives view mode, where tapping an image
        // only brings a preview-only toast.
        rejected.status = State.Application.PENDING;
        ModifyCardApplyActivity screen = open("9001", false);
        assertEquals("查看信息", text(screen, R.id.tvBaseTitle));
        assertEquals("查看个人信息", text(screen, R.id.btn_next_step));
        click(screen, R.id.iv_id_front);
        assertEquals("只能查看和预览该图片", toast());

        click(screen, R.id.btn_next_step);
        GetAndFillinMyInfoActivity applicant = follow(screen, GetAndFillinMyInfoActivity.class);
        assertEquals("查看申请人信息", text(applicant, R.id.tvBaseTitle));
        assertEquals("查看车辆信息", text(applicant, R.id.btn_next));
        assertEquals("张伟", text(applicant, R.id.et_name));
        // In view mode the applicant fields take no focus, and the vehicle step has no next
        // button.
        assertFalse(applicant.findViewById(R.id.et_name).isFocusable());
        click(applicant, R.id.btn_next);
        ApplyCardActivityV2 vehicle = follow(applicant, ApplyCardActivityV2.class);
        assertEquals("桂A8C123", text(vehicle, R.id.et_plate));
        assertFalse(shown(vehicle, R.id.btn_next));
    }

    @Test
    public void aWhitePlateStaysWhiteWhenResubmittedUnchanged() throws Exception {
        // The fields map is reached by reflection and its put method is called the same way. This
        // sets carColor to 2 before the screen loads the application.
        Object fields = State.Application.class.getField("fields").get(rejected);
        fields.getClass().getMethod("put", String.class, Object.class).invoke(fields, "carColor", "2");
        ApplyCardActivityV2 vehicle = throughToVehicle(open("9001", true));
        assertEquals("白", text(vehicle, R.id.tv_color));
        submit(vehicle);
        await(() -> shown(vehicle, R.id.ll_tips));
        // The white colour is shown and sent back as 2, so an unchanged colour keeps its stored
        // code.
        assertEquals("2", kept(rejected).getString("carColor"));
    }

    @Test
    public void anUnknownOrMeanwhileApprovedApplicationIsNotChanged() throws Exception {
        // No application 9999 exists, so loading fails with a toast. With no pictures loaded, the
        // next step is refused.
        ModifyCardApplyActivity unknown = open("9999", true);
        assertEquals("获取信息失败", toast());
        click(unknown, R.id.btn_next_step);
        assertEquals(unknown.getString(R.string.text_please_make_sure_all_picture_submit), toast());

        ApplyCardActivityV2 vehicle = throughToVehicle(open("9001", true));
        // The approval comes after the vehicle screen has loaded, so the submit meets an
        // application that is already approved. It is refused: no tips are shown, the status stays
        // approved and the colour keeps its value of 0.
        rejected.approve();
        submit(vehicle);
        await(() -> "该申请审核成功，不能修改".equals(toast()));
        assertFalse(shown(vehicle, R.id.ll_tips));
        assertEquals(State.Application.APPROVED, rejected.status);
        assertEquals("0", kept(rejected).getString("carColor"));
    }
}
