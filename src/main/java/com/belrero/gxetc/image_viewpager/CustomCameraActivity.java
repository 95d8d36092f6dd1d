/*
 * Runs a full-screen portrait camera screen that captures one document or vehicle photo, saves it
 * as a JPEG, shrinks it when needed and uploads it, then returns the local file and the server
 * path to the caller. onCreate reads the extras first so the prompt can be chosen, then attaches
 * the surface callback, which opens the camera when the surface appears and reopens it on each
 * size change. The status flag switches between live preview and review of a shot; the buttons,
 * tap focus and the picture callback all read or set it. The upload reply arrives in
 * OnHttpTaskComplete, which ends the activity.
 */
package com.belrero.gxetc.image_viewpager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.BaseFragmentActivity;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.ImagePreviewDto;
import com.belrero.gxetc.utils.FileSizeUtil;
import com.belrero.gxetc.utils.ImageFactory;
import com.belrero.gxetc.utils.Toast;
import com.belrero.gxetc.webservice.CardInplyWS;
import com.belrero.lib.net.FastJsonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CustomCameraActivity extends BaseFragmentActivity implements View.OnClickListener {

    private Camera camera;
    private SurfaceView surfaceview;
    private FrameLayout cameraLayout;
    private Button btnTakePhoto, btnFinish;
    private TextView tvTopTip;
    private TextView tvRight;
    private View viewLeft;
    private Button btnCancel;
    private int resultCode = 0;
    /**
     * Chooses the prompt text: 0 any card, 1 card front, 2 card back, 3 and 4 the main and second
     * page of the vehicle license, 5 the vehicle body; defaults to 1.
     */
    private int identificateType = 1;//标志位
    /**
     * Only 0 keeps the left and right side views visible, and only when identificateType is 1 or
     * 2.
     */
    private int userType = 1;//标志位
    /**
     * False while the preview is live, true after the shutter was pressed; tap focus works only
     * while false, and cancel returns to preview when true.
     */
    private boolean status = false;
    private boolean isNewCard = true;
    SurfaceHolder holder;
    /**
     * Destination of the saved capture, set in onCreate and replaced by the compressed copy when
     * formatFile produces one.
     */
    private File tempFile;
    /**
     * Set by the picture callback; null means no capture has arrived yet, which blocks the finish
     * button.
     */
    private Bitmap tempBitmap;
    private File mediaStorageDir;
    private File mImageFile;
    private String mUploadImagePathAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayoutWithoutTitle(R.layout.activity_custom_camera);
        CurrApplication.getInstance().registerActivity(CustomCameraActivity.this);
        // bundleInfo must run before initView because the prompt and side views depend on the
        // extras; getFileSavePath only has to finish before the first picture callback, which
        // comes asynchronously.
        bundleInfo();
        initView();
        initCamera();
        getFileSavePath();
    }

    private void bundleInfo() {
        Bundle bundle = getIntent().getExtras();
        // Missing extras leave the defaults: new card, identificateType 1, userType 1.
        if (bundle != null) {
            isNewCard = bundle.getBoolean("isNewCard", true);
            identificateType = bundle.getInt("identificateType", 1);
            userType = bundle.getInt("userType", 1);
        }
        if (isNewCard) {
            resultCode = 1000;
        } else {
            resultCode = 1001;
        }
    }

    private void initView() {
        surfaceview = (SurfaceView) findViewById(R.id.surfaceView);
        cameraLayout = (FrameLayout) findViewById(R.id.layout_camera);
        cameraLayout.setVisibility(View.VISIBLE);
        tvTopTip = (TextView) findViewById(R.id.view_text_top);
        tvRight = (TextView) findViewById(R.id.view_right);
        viewLeft = (View) findViewById(R.id.view_left);

        btnTakePhoto = (Button) findViewById(R.id.btn_take_photo);
        btnTakePhoto.setOnClickListener(CustomCameraActivity.this);
        btnFinish = (Button) findViewById(R.id.btn_finish);
        btnFinish.setOnClickListener(CustomCameraActivity.this);//完成按钮
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(CustomCameraActivity.this);


        // The side views stay only for userType 0 with the front or back of a card; every other
        // combination hides them and uses the wider switch, where an identificateType outside 0 to
        // 5 leaves the layout's own prompt.
        if (userType == 0 && (identificateType == 1 || identificateType == 2)) {
            switch (identificateType) {
                case 1:
                    tvTopTip.setText("请将证件正面对准方框");
                    break;
                case 2:
                    tvTopTip.setText("请将证件背面对准方框");
                    break;
            }
        } else {
            viewLeft.setVisibility(View.GONE);
            tvRight.setVisibility(View.GONE);
            switch (identificateType) {
                case 0:
                    tvTopTip.setText("请将证件对准拍照区域");
                    break;
                case 1:
                    tvTopTip.setText("请将证件正面对准方框");
                    break;
                case 2:
                    tvTopTip.setText("请将证件背面对准方框");
                    break;
                case 3:
                    tvTopTip.setText("请将行驶证主页对准拍照区域");
                    break;
                case 4:
                    tvTopTip.setText("请将行驶证副页对准拍照区域");
                    break;
                case 5:
                    tvTopTip.setText("请将车身对准拍照区域");
                    break;
            }
        }
    }

    private void initCamera() {
        surfaceview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focus is requested only during live preview; returning false leaves the touch
                // unconsumed so the view still handles it.
                if (!status && camera != null) {
                    camera.autoFocus(autoFocusCallback);// 自动对焦
                }
                return false;
            }
        });

        MySurfaceCallback callback = new MySurfaceCallback();
        holder = surfaceview.getHolder();
        // 设置屏幕不会自动关闭
        holder.setKeepScreenOn(true);
        holder.addCallback(callback);
        // 锁定画布
        holder.lockCanvas();
    }

    /**
     * Surface view 回调
     *
     */
    class MySurfaceCallback implements SurfaceHolder.Callback {

        /**
         * Opening here starts preview as soon as the surface exists; Android then calls
         * surfaceChanged, which reopens it.
         */
        public void surfaceCreated(SurfaceHolder holder) {
            initCameraParamsAndOpen();
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            // Each size change, including the first one after creation, resets the screen to
            // capture mode and reopens the camera; the old instance is released first because
            // Camera.open fails while the device is still held.
            status = false;
            btnTakePhoto.setVisibility(View.VISIBLE);
            btnFinish.setVisibility(View.GONE);
            if (camera != null) {
                camera.release();
            }
            camera = null;
            initCameraParamsAndOpen();
        }

        /**
         * Frees the camera hardware when the surface goes away; onDestroy repeats the same guarded
         * release.
         */
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_take_photo://拍照

                if (camera != null) {
                    // Clearing the bitmap first lets the finish button tell whether this shot's
                    // callback has arrived; takePicture returns at once and the JPEG comes later
                    // in myPictureCallback.
                    tempBitmap = null;
                    camera.takePicture(null, null, myPictureCallback);
                    status = true;
                    btnTakePhoto.setVisibility(View.GONE);
                    btnFinish.setVisibility(View.VISIBLE);
                } else {
                    showShortToastCenter("请重新拍摄");
                    status = false;
                    btnTakePhoto.setVisibility(View.VISIBLE);
                    btnFinish.setVisibility(View.GONE);
                    if (camera != null) {
                        camera.release();
                    }
                    camera = null;
                    initCameraParamsAndOpen();
                }
                break;
            case R.id.btn_finish://完成拍照
                // Upload goes ahead only after a capture was decoded and a target file exists;
                // formatFile runs synchronously first so the request is built from the possibly
                // compressed tempFile.
                if (tempBitmap != null && tempFile != null) {
                    LogUtils.LogError("lenita", "tempFile path = " + tempFile.getPath());

                    //压缩图片处理
                    formatFile();
                    //调用webservice上传图片
                    DialogHelper.showLoading(CustomCameraActivity.this, "正在上传");
                    doAllUrlRequest(CardInplyWS.photoUploadUrl, CardInplyWS.postPhotoUpload(tempFile,"jpg"),
                            CardInplyWS.photoUploadCardInply);
                } else {
                    // Without a capture, return to preview and reopen the camera for a new shot.
                    showShortToastCenter("拍照失败，请重新拍摄");
                    status = false;
                    btnFinish.setVisibility(View.GONE);
                    btnTakePhoto.setVisibility(View.VISIBLE);
                    camera.release();
                    camera = null;
                    initCameraParamsAndOpen();
                }
                break;
            case R.id.btn_cancel://取消
                // In review mode cancel discards the shot and restarts preview; in preview mode it
                // closes the activity without setting a result.
                if (status) {
                    status = false;
                    btnTakePhoto.setVisibility(View.VISIBLE);
                    btnFinish.setVisibility(View.GONE);
                    camera.release();
                    camera = null;
                    initCameraParamsAndOpen();
                } else {
                    CustomCameraActivity.this.finish();
                }
                break;
        }
    }

    private void formatFile() {
        String filePath;
        try {
            filePath = tempFile.getPath();
            // The compressed path keeps the original name minus its last extension: for
            // /a/IMG_x.jpg the last piece is jpg, splitting on .jpg leaves /a/IMG_x, and the
            // result is /a/IMG_x_compress.jpg.
            String[] dd = filePath.split("\\.");//动态生成后缀以支持各种格式的照片
            String[] versionsort = filePath.split("\\." + dd[dd.length - 1]);
            String filePath_compress = versionsort[0] + "_compress.jpg";
            // Compression happens only when FileSizeUtil.formatFileSizeUnder2MB returns an empty
            // string for the file size; otherwise the original file is uploaded as it is.
            if (TextUtils.isEmpty(FileSizeUtil.formatFileSizeUnder2MB(FileSizeUtil.getFileSize(tempFile)))) {
                Toast.Long(CustomCameraActivity.this, "正在压缩图片,请稍等片刻...");
                compressImageUtilbelow2MB(filePath,filePath_compress);
                //重新生成压缩过的文件
                mImageFile = new File(filePath_compress);
                // tempFile switches only if the compressed copy was written, so a failed
                // compression still uploads the original.
                if (mImageFile.exists()) {
                    tempFile = mImageFile;
                }
            }
        } catch (Exception e) {
            Log.e("lenita","e e = " + e.toString());
        }
    }

    /**
     * Writes a compressed copy of src to dt through ImageFactory with the arguments 1024 and
     * false; on IOException the partial output is deleted so formatFile's existence check keeps
     * the original file.
     */
    private void compressImageUtilbelow2MB(String src,String dt){
        ImageFactory fac = new ImageFactory();
        try {
            fac.compressAndGenImage(src, dt, 1024, false);
        } catch (IOException e) {
            new File(dt).delete();
            e.printStackTrace();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded so a camera already released in surfaceDestroyed is not released a second time.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Opens camera 0, binds it to the surface holder and turns the preview 90 degrees for the
     * portrait layout, then applies sizes and starts preview. Any exception releases the instance
     * and leaves camera null, which the take-photo button treats as a reason to try opening again.
     */
    private void initCameraParamsAndOpen() {
        try {
            camera = getCameraInstance();
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.setDisplayOrientation(90);
            }
            updateCameraParameters();
            camera.startPreview();
        } catch (Exception e) {
            if (camera != null) {
                camera.release();
            }
            camera = null;
            e.printStackTrace();
        }
    }

    /**
     * Picks preview and picture sizes from the supported lists and keeps the current ones where no
     * candidate is found; setRotation(90) marks the saved JPEG as turned 90 degrees so it matches
     * the portrait preview.
     */
    private void updateCameraParameters() {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size sizepreview = parameters.getPreviewSize();
        List<Camera.Size> preSizes = parameters.getSupportedPreviewSizes();
        Camera.Size preSize = getOptimalPreviewSize(preSizes,
                (double) sizepreview.width / sizepreview.height);
        if (preSize != null) {
            parameters.setPreviewSize(preSize.width, preSize.height);
        }
        Camera.Size size = parameters.getPictureSize();
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        Camera.Size pictureSize = getOptimalPictureSize(pictureSizes,
                (double) size.width / size.height);
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }

        parameters.setRotation(90);
        camera.setParameters(parameters);

    }

    /**
     * Sorts the supported sizes by width ascending, in place, and scans from the widest down for
     * the first exact 16:9 size with width or height strictly between 800 and 2000. Example:
     * 2560x1440 passes on its height and wins over 1920x1080 because it is wider, while 1280x960
     * fails the ratio check. Returns null when nothing matches.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, double targetRatio) {
        if (sizes == null) {
            return null;
        }
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            public int compare(Camera.Size a, Camera.Size b) {
                return new Double(a.width).compareTo(new Double(b.width));
            }
        });
        Camera.Size optimalSize = null;
        for (int i = sizes.size() - 1; i >= 0; i--) {
            Camera.Size size = sizes.get(i);
            if (((800 < size.width && size.width < 2000) || (800 < size.height && size.height < 2000))
                    && (9 * size.width == 16 * size.height)) {
                optimalSize = size;
                break;
            }
        }
        return optimalSize;
    }

    /**
     * Same scan for an exact 16:10 picture size with a side strictly between 1500 and 2000, such
     * as 1920x1200, where 10*1920 and 16*1200 are both 19200.
     */
    private Camera.Size getOptimalPictureSize(List<Camera.Size> sizes, double targetRatio) {
        if (sizes == null) {
            return null;
        }
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            public int compare(Camera.Size a, Camera.Size b) {
                return new Double(a.width).compareTo(new Double(b.width));
            }
        });
        Camera.Size optimalSize = null;
        for (int i = sizes.size() - 1; i >= 0; i--) {
            Camera.Size size = sizes.get(i);
            if (((1500 < size.width && size.width < 2000) || (1500 < size.height && size.height < 2000))
                    && (10 * size.width == 16 * size.height)) {
                optimalSize = size;
                break;
            }
        }

        // Fallback: take the size whose width/height ratio is closest to 1.6; the starting
        // difference of 100 lets the first size always be taken, and strict less-than keeps the
        // narrower of two tied sizes. For 1600x1200 (1.33, off by 0.27) against 1920x1080 (1.78,
        // off by 0.18) the latter wins. An empty list gives null.
        if (optimalSize == null) {
            double minDiff = 100;
            for (Camera.Size size : sizes) {
                float ratio = (float) size.width / size.height;
                if (Math.abs(ratio - 1.6) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(ratio - 1.6);
                }
            }
        }
        return optimalSize;
    }

    /**
     * 获取摄像头实例
     *
     * @return Camera
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            // Camera.open throws when the camera is missing or held by another client; the
            // exception is swallowed and null returned.
            c = Camera.open(0);
        } catch (Exception e) {
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * 上拍照完成后，图片回调函数
     */
    Camera.PictureCallback myPictureCallback = new Camera.PictureCallback() {
        // Runs after takePicture with the JPEG bytes: stopping preview freezes the view on the
        // shot during review, and the decoded bitmap both marks the capture as present for the
        // finish button and is re-encoded into tempFile.
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            LogUtils.LogError("lenita", " onPictureTaken");
            camera.stopPreview();
            tempBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            //保存图片
            saveBitmap(tempBitmap);

        }
    };

    /**
     * 用于显示相机预览位置上面，触屏对焦时
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        // The focus result is ignored.
        public void onAutoFocus(boolean success, Camera camera) {

        }
    };


    /**
     * Re-encodes the bitmap as a quality-100 JPEG into whatever tempFile points to at that moment,
     * overwriting an earlier shot there; I/O failures are only logged.
     */
    public void saveBitmap(Bitmap bitmap) {
        FileOutputStream fOut;
        if (tempFile != null) {

            try {
                fOut = new FileOutputStream(tempFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();
            } catch (FileNotFoundException e) {
                LogUtils.LogError("lenita", "saveBitmap e = " + e);
                e.printStackTrace();
            } catch (IOException e) {
                LogUtils.LogError("lenita", "saveBitmap e = " + e);
                e.printStackTrace();
            }
        } else {
            LogUtils.LogError("lenita", "tempFile == null");
        }
    }

    /**
     * Builds the target as Pictures/gxetc/IMG_ plus a yyyyMMdd_HHmmss stamp plus .jpg on shared
     * storage, creating the folder when missing; the stamp is taken once per activity, not per
     * shot.
     */
    private void getFileSavePath(){
        try {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "gxetc");
        } catch (Exception e) {
            e.printStackTrace();
            showShortToastCenter("创建gxetc文件夹失败");
            LogUtils.LogError("lenita", "Error in Creating mediaStorageDir: "
                    + mediaStorageDir);
        }
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                showShortToastCenter("创建gxetc文件夹失败");
                LogUtils.LogError("lenita", "failed to create directory, check if you have the WRITE_EXTERNAL_STORAGE permission");
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        tempFile = new File(mediaStorageDir.getPath() + File.separator
                + "IMG_" + timeStamp + ".jpg");
    }

    @Override
    public void OnHttpTaskComplete(String mResulte, String actionType) {
        DialogHelper.endLoading();
        // Only a reply whose result field is the string true is acted on; anything else just
        // closes the loading dialog.
        JSONObject jsonObject = JSONObject.parseObject(mResulte);
        boolean result = "true".equals(FastJsonUtils.getString(jsonObject, "result"));
        if (!result) {
            return;
        }
        // For the photo upload, the server path from the path field and the local file go back to
        // the caller in an ImagePreviewDto under the key imagePreviewDto, with RESULT_OK.
        if (actionType.equals(CardInplyWS.photoUploadCardInply)) {
            mUploadImagePathAddress = jsonObject.getString("path");
            if (TextUtils.isEmpty(mUploadImagePathAddress)) {
                showShortToastCenter("服务器返回为空");
                return;
            }
            LogUtils.LogError("lenita", "imagePath = " + mUploadImagePathAddress);

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            ImagePreviewDto imagePreviewDto = new ImagePreviewDto();
            imagePreviewDto.setFile(tempFile);
            imagePreviewDto.setUploadString(mUploadImagePathAddress);
            bundle.putSerializable("imagePreviewDto", imagePreviewDto);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            CustomCameraActivity.this.finish();
        }

    }

    @Override
    public void OnHttpFailure(String message) {
        // The screen stays in review mode after a failure, so the user can press finish again to
        // retry the upload.
        DialogHelper.endLoading();
        showShortToastCenter(message);
    }

    @Override
    public void OnHttpNetWork(String message) {

    }
}
