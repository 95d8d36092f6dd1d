package com.belrero.gxetc.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.image_viewpager.CustomCameraActivity;
import com.belrero.gxetc.image_viewpager.ImagePreviewActivity;
import com.belrero.gxetc.model.ImagePreviewDto;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import standin.server.Req;

public class NewApplicationTest extends AppTest {

    /**
     * SLOTS and PREVIEWS are parallel: the preview view at index i shows once the photo for slot i
     * is in, and slot i becomes key i+1 in the map passed on.
     */
    static final int[] SLOTS = {R.id.iv_id_front, R.id.iv_id_back, R.id.iv_driver_front, R.id.iv_driver_back, R.id.iv_car_body};
    static final int[] PREVIEWS = {R.id.tv_pv_id_front, R.id.tv_pv_id_back, R.id.tv_pv_driver_front, R.id.tv_pv_driver_back, R.id.tv_pv_car_body};

    /** The phone's gallery: the MediaStore rows the picked content: URIs resolve to. */
    public static class Gallery extends ContentProvider {
        static final Map<Uri, String> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with a single DATA column, whatever projection or selection is
         * asked: one row holding the stored path for a known URI, or an empty cursor otherwise.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            if (rows.containsKey(uri)) c.addRow(new Object[]{rows.get(uri)});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/*"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void phone() {
        phoneWithGalleryAndGrantedPermissions();
    }

    static void phoneWithGalleryAndGrantedPermissions() {
        Gallery.rows.clear();
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A w×h photo in the phone's DCIM folder, JPEG or PNG by the name. */
    static File photo(String name, int w, int h) throws Exception {
        // Pixels are random from a seed of the name's hash, so a given name always gives the same
        // image, and the noise keeps compression from shrinking it, which is how a 1000×900 PNG
        // reaches 2 MB.
        int[] pixels = new int[w * h];
        Random r = new Random(name.hashCode());
        // OR-ing in the top byte makes every pixel fully opaque.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | r.nextInt();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        File f = new File(dir, name);
        try (OutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
                    .compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Taps the item of the bottom selector that reads text. */
    static void choose(String text) {
        // Takes Robolectric's latest dialog, so it must be called right after the tap that opened
        // the bottom selector.
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup items = (ViewGroup) d.findViewById(R.id.ll_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            View v = items.getChildAt(i);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** Picks row index of the screen's latest list popup (DialogHelper). */
    static void pickInPopup(int index) {
        // Same rule as choose: it acts on the popup opened by the tap just before.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) pop.getContentView().findViewById(R.id.listview)).performItemClick(null, index, index);
    }

    /** Taps a photo slot, chooses the gallery and picks file there (the chooser's result). */
    static void pickFromGallery(Activity screen, int slot, File file) {
        click(screen, slot);
        choose("从手机中选择");
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The app starts a chooser whose EXTRA_INTENT wraps the real ACTION_PICK request; the
        // result is delivered against the chooser intent itself.
        Intent target = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, target.getAction());
        // The row id is the map size plus one, so the first pick gets .../1, the second .../2, and
        // each picked file has its own URI.
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(Gallery.rows.size() + 1));
        Gallery.rows.put(uri, file.getPath());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Taps a photo slot, chooses the camera, takes and sends the photo there, and returns its result. */
    static Intent takeWithCamera(Activity screen, int slot) throws Exception {
        click(screen, slot);
        choose("拍照");
        ShadowActivity.IntentForResult shot = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CustomCameraActivity.class.getName(), shot.intent.getComponent().getClassName());
        // The camera is built from the very intent the screen sent, so extras such as
        // identificateType reach it as in a real launch.
        CustomCameraActivity camera = Robolectric.buildActivity(CustomCameraActivity.class, shot.intent).setup().get();
        CameraTest.createSurface(camera);
        click(camera, R.id.btn_take_photo);
        click(camera, R.id.btn_finish);
        await(camera::isFinishing);
        // The two activities are built separately, so the camera's result code and intent are
        // handed back to the screen by hand.
        shadowOf(screen).receiveResult(shot.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // Returning the screen's request lets the test check the extras it sent.
        return shot.intent;
    }

    static Req.Upload upload(String path) {
        return server().state().uploads.get(path);
    }

    @Test
    public void fivePhotosFromGalleryAndCameraAreUploadedAndPassedOn() throws Exception {
        loginAs("13800138001");
        NewCardApplyActivity screen = start(NewCardApplyActivity.class);
        assertEquals("新增", text(screen, R.id.tvBaseTitle));
        click(screen, R.id.ll_user_type);
        // Row 1 of the user-type popup is 单位, as the next assertion confirms.
        pickInPopup(1);
        assertEquals("单位", text(screen, R.id.tv_user_type));

        // files[4] stays null because the fifth slot is filled by the camera, not from a file.
        File[] files = {photo("id-front.jpg", 400, 250), photo("id-back.png", 400, 250), photo("licence-main.jpg", 500, 350),
                photo("licence-sub.jpg", 500, 350), null};
        for (int i = 0; i < 4; i++) {
            pickFromGallery(screen, SLOTS[i], files[i]);
            int n = i;
            // n copies i because a lambda can only capture an effectively final variable.
            await(() -> shown(screen, PREVIEWS[n]));
        }
        Intent shot = takeWithCamera(screen, SLOTS[4]);
        // The camera request carries slot number 5 and user type index 1, the row chosen above.
        assertEquals(5, shot.getIntExtra("identificateType", 0));
        assertEquals(1, shot.getIntExtra("userType", -1));
        assertTrue(shown(screen, PREVIEWS[4]));

        click(screen, R.id.btn_next_step);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(GetAndFillinMyInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("单位", next.getStringExtra("userType"));
        assertTrue(next.getBooleanExtra("cardInfoNew", false));
        Map<Integer, String> paths = (Map<Integer, String>) next.getSerializableExtra("mImageMap");
        for (int i = 0; i < 4; i++) {
            // Key i+1 maps slot i to the server path its upload was stored under; the four gallery
            // files are under 2 MB, and their bytes arrive unchanged.
            assertArrayEquals(Files.readAllBytes(files[i].toPath()), upload(paths.get(i + 1)).data);
        }
        // Content type follows the file: id-back.png at key 2 goes up as PNG, and the camera shot
        // at key 5 as JPEG.
        assertEquals("image/png", upload(paths.get(2)).contentType);
        assertEquals("image/jpeg", upload(paths.get(5)).contentType);

        click(screen, R.id.tv_pv_driver_front);
        // The preview opens on the local file picked for the driver front slot (files[2]), not on
        // the server copy.
        ImagePreviewDto preview = (ImagePreviewDto) shadowOf(screen).getNextStartedActivity().getSerializableExtra(ImagePreviewActivity.IMAGE_PREVIEW);
        assertEquals(ImagePreviewActivity.TYPE_FILE, preview.getType());
        assertEquals(files[2], preview.getFile());
    }

    @Test
    public void aPhotoOf2MbOrMoreIsCompressedToAJpegBeforeUpload() throws Exception {
        loginAs("13800138001");
        NewCardApplyActivity screen = start(NewCardApplyActivity.class);
        File big = photo("car-big.png", 1000, 900);
        assertTrue(big.length() >= 2 * 1024 * 1024);

        pickFromGallery(screen, R.id.iv_car_body, big);
        await(() -> shown(screen, R.id.tv_pv_car_body));

        // Uploads named seed-… are on the server before the test starts; the one left is the photo
        // this test sent.
        Req.Upload sent = server().state().uploads.values().stream().filter(u -> !u.fileName.startsWith("seed-")).findFirst().get();
        // The 2 MB file goes up re-encoded as a JPEG named after the original plus _compress,
        // written in the same folder, at most 1 MB; the uploaded bytes match that file exactly.
        assertEquals("car-big_compress.jpg", sent.fileName);
        assertEquals("image/jpeg", sent.contentType);
        assertTrue(sent.data.length <= 1024 * 1024);
        assertArrayEquals(Files.readAllBytes(new File(big.getParent(), "car-big_compress.jpg").toPath()), sent.data);
    }

    @Test
    public void aFileTheServerRefusesLeavesTheSlotEmptyAndTheNextStepClosed() throws Exception {
        loginAs("13800138001");
        NewCardApplyActivity screen = start(NewCardApplyActivity.class);
        File notes = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "notes.txt");
        notes.getParentFile().mkdirs();
        // The gallery hands back any path, so this text file reaches the upload, and the test
        // checks how the screen handles the server's refusal.
        Files.write(notes.toPath(), "行驶证".getBytes("UTF-8"));

        pickFromGallery(screen, R.id.iv_id_front, notes);
        await(() -> toast() != null);
        assertEquals("只能上传图片文件", toast());
        // The refused slot keeps its preview hidden.
        assertFalse(shown(screen, R.id.tv_pv_id_front));

        click(screen, R.id.btn_next_step);
        assertEquals(screen.getString(R.string.text_please_make_sure_all_picture_submit), toast());
        // The head of the started-activity queue is still a chooser rather than the next form
        // screen, so the empty slot kept the next step closed.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).peekNextStartedActivity().getAction());
    }
}
