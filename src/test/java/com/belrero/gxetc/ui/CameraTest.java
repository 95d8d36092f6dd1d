/*
 * Tests the camera and image preview screens. openCamera() grants camera and storage permissions,
 * starts CustomCameraActivity with the given extras, and fires the surface callbacks so the
 * preview can start. The tests then take, keep or cancel a shot and check the activity result, the
 * saved file and the server's upload store. The last test opens ImagePreviewActivity with a local
 * file and then with an empty dto.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.image_viewpager.CustomCameraActivity;
import com.belrero.gxetc.image_viewpager.ImagePreviewActivity;
import com.belrero.gxetc.model.ImagePreviewDto;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;

public class CameraTest extends AppTest {

    /** Starts the camera screen as NewCardApplyActivity does and lets Android create its surface. */
    static CustomCameraActivity openCamera(boolean isNewCard, int slot, int userType) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bundle extras = new Bundle();
        extras.putBoolean("isNewCard", isNewCard);
        extras.putInt("identificateType", slot);
        extras.putInt("userType", userType);
        CustomCameraActivity camera = start(CustomCameraActivity.class, extras);
        createSurface(camera);
        return camera;
    }

    static void createSurface(CustomCameraActivity camera) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // Robolectric's fake holder only keeps the registered callbacks, so each one is called
        // here with a created surface of 1080 by 1920 pixels.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, 1080, 1920);
        }
    }

    @Test
    public void aPhotoIsTakenUploadedAndHandedBack() throws Exception {
        // Slot 1 for a new card is the ID front, with its own prompt text and the left guide view.
        CustomCameraActivity camera = openCamera(true, 1, 0);
        assertEquals("请将证件正面对准方框", text(camera, R.id.view_text_top));
        assertTrue(shown(camera, R.id.view_left));

        // After a shot the screen swaps the shutter button for the finish button.
        click(camera, R.id.btn_take_photo);
        assertTrue(shown(camera, R.id.btn_finish));
        assertFalse(shown(camera, R.id.btn_take_photo));
        click(camera, R.id.btn_finish);
        // The activity finishes only after its finish step completes, so the check goes through
        // await.
        await(camera::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        ImagePreviewDto dto = (ImagePreviewDto) shadowOf(camera).getResultIntent().getSerializableExtra("imagePreviewDto");
        // The file is named IMG_, eight digits, an underscore, six digits and .jpg, and it sits in
        // a folder named gxetc.
        assertTrue(dto.getFile().getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals("gxetc", dto.getFile().getParentFile().getName());
        // The dto's upload string is the key under which the server stored the bytes, and those
        // bytes must equal the file on disk.
        assertArrayEquals(Files.readAllBytes(dto.getFile().toPath()), server().state().uploads.get(dto.getUploadString()).data);
        assertEquals("image/jpeg", server().state().uploads.get(dto.getUploadString()).contentType);
    }

    @Test
    public void cancelRetakesAShotAndThenLeavesWithoutAPhoto() throws Exception {
        // Slot 5 with userType 1 is the car-body shot, which has no left guide.
        CustomCameraActivity camera = openCamera(false, 5, 1);
        assertEquals("请将车身对准拍照区域", text(camera, R.id.view_text_top));
        assertFalse(shown(camera, R.id.view_left));

        click(camera, R.id.btn_take_photo);
        // The first cancel after a shot only discards it and returns to the shutter.
        click(camera, R.id.btn_cancel);
        assertTrue(shown(camera, R.id.btn_take_photo));
        assertFalse(shown(camera, R.id.btn_finish));
        assertFalse(camera.isFinishing());

        click(camera, R.id.btn_cancel);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        // Every stored upload still carries the seed prefix, so cancelling sent nothing to the
        // server.
        assertTrue(server().state().uploads.keySet().stream().allMatch(p -> p.startsWith("upload/apply/seed-")));
    }

    @Test
    public void aLocalPhotoIsPreviewedFullScreenAndClosedByATap() throws Exception {
        // A 640 by 400 picture made by NewApplicationTest.photo.
        File photo = NewApplicationTest.photo("preview.jpg", 640, 400);
        ImagePreviewDto dto = new ImagePreviewDto();
        dto.setType(ImagePreviewActivity.TYPE_FILE);
        dto.setFile(photo);
        Bundle extras = new Bundle();
        extras.putSerializable(ImagePreviewActivity.IMAGE_PREVIEW, dto);
        ImagePreviewActivity preview = start(ImagePreviewActivity.class, extras);

        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.pv_image)).getDrawable()).getBitmap();
        assertNotNull(shown);
        // The bitmap is scaled to the screen's width in pixels.
        assertEquals(preview.getResources().getDisplayMetrics().widthPixels, shown.getWidth());
        click(preview, R.id.layout_container_image);
        assertTrue(preview.isFinishing());

        // The same bundle is reused with an empty dto, which the page rejects with the 无效图片 toast.
        extras.putSerializable(ImagePreviewActivity.IMAGE_PREVIEW, new ImagePreviewDto());
        start(ImagePreviewActivity.class, extras);
        assertEquals("无效图片", toast());
    }
}
