/*
 * Lets the user photograph or pick an image, turns its URI into a file path, shrinks the file when
 * it is too large, and shows a preview. Tapping the test text sets the picture type, asks for
 * camera and storage permissions, then opens a bottom selector that starts either the camera
 * (writing to a timestamped file) or the gallery picker. onActivityResult copies the returned URI
 * into imgUri and passes it to takePhotoUpdate, which processes it only when takeWhichPic is above
 * zero. The HTTP callbacks close the loading dialog, and a successful upload response stores the
 * returned server path and redraws mImageFile.
 */
package com.belrero.gxetc.testfolder;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.dialog_folder.BottomSelectorPopDialog;
import com.belrero.gxetc.dialog_folder.inputGridPasswordDialog;
import com.belrero.gxetc.image_viewpager.ImagePreviewActivity;
import com.belrero.gxetc.utils.FileSizeUtil;
import com.belrero.gxetc.utils.GlideUtils;
import com.belrero.gxetc.utils.ImageFactory;
import com.belrero.gxetc.utils.SoftInputUtil;
import com.belrero.gxetc.webservice.CardInplyWS;
import com.belrero.lib.net.FastJsonUtils;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TestActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them to tell a
     * camera result from a gallery result.
     */
    public static final int CAMERA = 100;
    public static final int PICTURE = 101;
    /**正面身份证**/
    public static final int PIC_ID_FRONT = 1010;
    /**反面身份证**/
    public static final int PIC_ID_BACK = 1011;
    /**正面行驶证**/
    public static final int PIC_DRIVING_LICENSE_FRONT = 1012;
    /**反面行驶证**/
    public static final int PIC_DRIVING_LICENSE_BACK = 1013;

    /**车辆照片**/
    public static final int PIC_CAR_PHOTO = 1014;

    private TextView textView;
    private ImageView imageView;
    /**
     * Set by startActionCamera before the camera opens. The camera writes the picture to this URI,
     * so onActivityResult reads the photo from here and not from the returned intent.
     */
    public Uri mCameraTempFileUri;
    public BottomSelectorPopDialog mBottomSelectorPopDialog;
    /**
     * Filled by the password dialog's onInputFinish callback.
     */
    private String mPassword = "";
    public inputGridPasswordDialog mInputGridPasswordDialog;

    /**
     * Holds the "path" field of a successful upload response.
     */
    private String mUploadImagePathAddress;
    /**
     * 用于预览上传的图片
     */
    private File mImageFile;

    /**
     * Zero means no picture type is chosen yet, and onActivityResult then refuses the result. Only
     * the tv_test click sets it, to PIC_ID_FRONT.
     */
    private int takeWhichPic = 0;//用户要上传什么图片
    /**
     * Posts the delayed focus runnable for the password dialog.
     */
    Handler mHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_test_test);
        setTitle("测试");
        initView();
    }

    private FrameLayout cameraLayout;
    private LinearLayout normalLayout;
    /**
     * The title bar's right button opens CaptureActivity through onClick. The normal layout starts
     * visible and the camera layout hidden.
     */
    private void initView() {
        getRightButton().setVisibility(View.VISIBLE);
        getRightButton().setText("进入照相");
        getRightButton().setTextColor(getResources().getColor(R.color.light_blue));
        getRightButton().setBackgroundColor(getResources().getColor(R.color.white));
        getRightButton().setOnClickListener(this);
        normalLayout = (LinearLayout) findViewById(R.id.layout_normal);
        normalLayout.setVisibility(View.VISIBLE);
        cameraLayout = (FrameLayout) findViewById(R.id.layout_camera);
        cameraLayout.setVisibility(View.GONE);
    }

    /**
     * 通过相册按钮进入相册
     */
    private void startSelectPhotos() {
        // The picked image comes back as a content URI in data.getData(), which getRealFilePath
        // later resolves.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");//设置Intent的数据类型是图像
        startActivityForResult(Intent.createChooser(intent, "选择图片"), PICTURE);
    }

    /**
     * 通过拍照按钮进入拍照
     */
    private void startActionCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //适配Android 7.0文件权限，通过FileProvider创建一个content类型的Uri
            Log.e("lenita", "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
            mCameraTempFileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
        } else {
            mCameraTempFileUri = Uri.fromFile(getOutputMediaFile(MEDIA_TYPE_IMAGE));
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraTempFileUri);
        startActivityForResult(intent, CAMERA);
    }

    /**
     * 创建保存图片的文件
     */
    private static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * The authority is the package name plus ".provider" and must match a FileProvider declared in
     * the manifest.
     */
    private Uri getOutputMediaFileUri(int type) {
        return FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", getOutputMediaFile(type));

    }
    /**
     * Returns a file in the public Pictures/gxetc folder named IMG_ plus a timestamp to the
     * second, so two captures in the same second share a name. It returns null when the folder
     * can't be created.
     */
    private static File getOutputMediaFile(int type) {
        File mediaStorageDir = null;
        try {
            mediaStorageDir = new
                    File(Environment.getExternalStoragePublicDirectory
                    (Environment.DIRECTORY_PICTURES), "gxetc");
            LogUtils.LogError("lenita", "Successfully created mediaStorageDir: " + mediaStorageDir);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.LogError("lenita", "Error in Creating mediaStorageDir: " + mediaStorageDir);
        }
        //Create the storage directory if it does not exist
        if (mediaStorageDir != null && !mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                LogUtils.LogError("lenita", "failed to create directory, check if you have the WRITE_EXTERNAL_STORAGE permission");
                return null;
            }
        }
        //Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;
        // Any type other than MEDIA_TYPE_IMAGE returns null.
        if (type == MEDIA_TYPE_IMAGE && mediaStorageDir != null) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        }
        return mediaFile;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBaseRight:
                openActivity(CaptureActivity.class);
                break;
            case R.id.tv_test:
                // The type is set before the permission prompt so that onActivityResult later sees
                // a value above zero.
                takeWhichPic = PIC_ID_FRONT;
                beginDialogTest();
                break;
            case R.id.iv_test:
                Bundle mBundle = new Bundle();
                // Sends the last processed file, which is the compressed copy if one was made. It
                // is null until takePhotoUpdate has run.
                mBundle.putSerializable("IMAGE_PREVIEW", mImageFile);
                openActivity(ImagePreviewActivity.class, mBundle);
                break;
        }
    }

    /**
     * Builds a new dialog on every call. The entered password goes to mPassword, showing schedules
     * the focus runnable, and dismissing hides the keyboard.
     */
    private void showPasswordDialog() {
        if (mInputGridPasswordDialog != null)
            mInputGridPasswordDialog = null;
        mInputGridPasswordDialog = new inputGridPasswordDialog(this, new inputGridPasswordDialog.Listener() {
            @Override
            public void onInputFinish(String password) {
                mPassword = password;
            }

            @Override
            public void onShowListener() {
                // Waits 500 ms after the dialog shows before focusing its grid view and raising
                // the keyboard.
                mHandler.postDelayed(runnable, 500);
            }

            @Override
            public void onDismissListener() {
                SoftInputUtil.hideSoftInput(TestActivity.this);
            }
        });
        mInputGridPasswordDialog.show();
    }

    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (mInputGridPasswordDialog != null) {
                mInputGridPasswordDialog.getGridPasswordView().requestFocus();
                SoftInputUtil.showSoftInput(TestActivity.this);
            }
        }
    };

    /**
     * 请求打开权限用于拍照
     */
    private void beginDialogTest() {
        // RxPermissions.request emits one Boolean, true only when all three permissions are
        // granted.
        RxPermissions rxPermissions = new RxPermissions(this);
        //请求权限全部结果
        rxPermissions
                .request(Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            // 已经获取权限
                            showTakePictureDialog();
                        } else {
                            // 未获取权限
                            showShortToastCenter("请到设置开启应用权限");
                        }
                    }
                });
    }


    private void showTakePictureDialog() {
        // The selector is built once and then reused. Item order sets the positions: 0 opens the
        // camera, 1 opens the gallery.
        if (mBottomSelectorPopDialog == null) {
            CharSequence[] items = {"拍照", "从手机中选择"};
            mBottomSelectorPopDialog = new BottomSelectorPopDialog(this, items, getResources().getColor(R.color.light_blue));
            mBottomSelectorPopDialog.setListener(new BottomSelectorPopDialog.Listener() {
                @Override
                public void onBtnItemClick(int position) {
                    switch (position) {
                        case 0:
                            LogUtils.LogError("lenita", "点击了拍照");
                            startActionCamera();
                            break;
                        case 1:
                            startSelectPhotos();
                            break;
                    }
                }

                @Override
                public void onCancelBtnClick() {
                    mBottomSelectorPopDialog.dismiss();
                }
            });
        }
        mBottomSelectorPopDialog.show();
    }

    /**
     * Source URI for takePhotoUpdate, copied from the camera target URI or from the gallery
     * result.
     */
    public Uri imgUri = null;//拍照后产生的Uri

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result returns early, so imgUri keeps its earlier value.
        if (resultCode != RESULT_OK) {
            LogUtils.LogError("lenita", "用户取消拍照/拍照出了问题");
            return;
        }
        switch (requestCode) {
            //通过相机进入
            case CAMERA:
                imgUri = mCameraTempFileUri;
                if (takeWhichPic > 0) {//已确定要上传的图片类型
                    takePhotoUpdate(this, takeWhichPic, CAMERA);
                } else {
                    showLongToastCenter("错误，未确定要上传的是什么图片（身份证，行驶证、其他）");
                }
                break;
            //通过相册进入
            case PICTURE:
                imgUri = data.getData();
                if (takeWhichPic > 0) {//已确定要上传的图片类型
                    takePhotoUpdate(this, takeWhichPic, PICTURE);
                } else {
                    showLongToastCenter("错误，未确定要上传的是什么图片（身份证，行驶证、其他）");
                }
                break;
        }
    }

    /**
     * For a camera shot on API 24 and above, the path is read straight from the FileProvider URI;
     * all other cases go through getRealFilePath. Example: for "/a/IMG_1.jpg" the suffix is "jpg",
     * the part before ".jpg" is "/a/IMG_1", and newPath becomes "/a/IMG_1_compress.jpg".
     */
    public void takePhotoUpdate(Context mContext, int picType, int mSelectedPictureType) {
        if (imgUri == null) {
            showShortToastCenter("无法上传，Uri == null");
            return;
        }
        Log.e("lenita", "imgUri string = " + imgUri.getPath());
        String imgPath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mSelectedPictureType == CAMERA) {//通过FileProvider创建的Uri
            imgPath = imgUri.getPath();
        } else {
            imgPath = getRealFilePath(mContext, imgUri);
        }

        mImageFile = new File(imgPath);
        String newPath;
        String[] imageSuffixArray = imgPath.split("\\.");
        String imageSuffix = imageSuffixArray[imageSuffixArray.length - 1];
        String[] imageSuffixOthers = imgPath.split("\\." + imageSuffix);
        newPath = imageSuffixOthers[0] + "_compress.jpg";
        LogUtils.LogError("lenita", "imageSuffix string = " + imageSuffix);

        try {
            //如果照片大于2M，就需要压缩
            long imageSize = FileSizeUtil.getFileSize(mImageFile);
            // Compression runs when formatFileSizeUnder2MB returns an empty string. The compressed
            // copy at newPath then replaces mImageFile for the preview and later use.
            if (TextUtils.isEmpty(FileSizeUtil.formatFileSizeUnder2MB(imageSize))) {
                DialogHelper.showLoading(this, "正在压缩图片...");//压缩图片
                compressImageUtilbelow2MB(imgPath, newPath);
                mImageFile = new File(newPath);
            }
            //预览上传的图片
            Bitmap bt = GlideUtils.decodeFile(mImageFile, 800);
            if (bt != null) {
                imageView.setImageBitmap(bt);
            }
        } catch (Exception e) {
            Log.e("lenita", "e e = " + e.toString());
        }
        Log.e("lenita", "lFile string2 = " + mImageFile.getPath());
    }

    /**
     * 压缩图片使得小于2M
     *
     * @param srcPath 原文件路径
     * @param desPath 压缩后存放路径
     */
    private void compressImageUtilbelow2MB(String srcPath, String desPath) {
        // An IOException from compressAndGenImage is printed and swallowed, so the caller can't
        // tell whether compression failed.
        ImageFactory imageFactory = new ImageFactory();
        try {
            imageFactory.compressAndGenImage(srcPath, desPath, 1024, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过图片uri 获取真实的路径
     */
    public String getRealFilePath(final Context context, final Uri contentUri) {
        // A null URI returns null. A URI with no scheme or the file scheme returns its path. A
        // content URI returns the DATA column of the first row of a query. Any other scheme, an
        // empty cursor or a missing column gives null, and the cursor is closed after it is read.
        if (null == contentUri) return null;
        final String scheme = contentUri.getScheme();
        String data = null;
        if (scheme == null)
            data = contentUri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = contentUri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(contentUri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    @Override
    public void OnHttpTaskComplete(String result, String where) {
        super.OnHttpTaskComplete(result, where);
        DialogHelper.endLoading();
        JSONObject json = JSONObject.parseObject(result);
        if ("true".equals(FastJsonUtils.getString(json, "result"))) {
            if (where.equals(CardInplyWS.photoUploadCardInply)) {//上传照片成功
                mUploadImagePathAddress = json.getString("path");
                try {
                    Bitmap bt = GlideUtils.decodeFile(mImageFile, 800);
                    if (bt != null) {
                        imageView.setImageBitmap(bt);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                LogUtils.LogError("lenita", "imagePath = " + mUploadImagePathAddress);
            } else if (where.equals(CardInplyWS.photoOcrCardInply)) {
                FastJsonUtils.getString(json, "dto");
            }
        }
    }

    @Override
    public void OnHttpFailure(String result) {
        super.OnHttpFailure(result);
        DialogHelper.endLoading();
        LogUtils.LogError("lenita", "OnHttpFailure msg = " + result);
    }
}
