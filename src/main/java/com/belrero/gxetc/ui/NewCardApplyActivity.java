/*
 * Collects the five photos needed for a new card application and moves on to the next step once
 * each one has a server path. The photos are the ID front and back, the driver licence front and
 * back, and the car body. A tap on a photo slot records which slot is active in takeWhichPic and
 * opens a chooser for camera or gallery. A camera result comes back ready from
 * CustomCameraActivity. A gallery result is resolved to a file path, compressed when needed and
 * uploaded, and OnHttpTaskComplete handles the reply. Both routes end in showPicAndStorePath,
 * which fills the slot's entries in mImageAddressMap and mImageFileMap. A FinishEvent received
 * over EventBus closes the screen.
 */
package com.belrero.gxetc.ui;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.dialog_folder.BottomSelectorPopDialog;
import com.belrero.gxetc.eventbus.FinishEvent;
import com.belrero.gxetc.image_viewpager.CustomCameraActivity;
import com.belrero.gxetc.image_viewpager.ImagePreviewActivity;
import com.belrero.gxetc.model.ImagePreviewDto;
import com.belrero.gxetc.utils.DialogHelper;
import com.belrero.gxetc.utils.FileSizeUtil;
import com.belrero.gxetc.utils.GlideUtils;
import com.belrero.gxetc.utils.ImageFactory;
import com.belrero.gxetc.webservice.CardInplyWS;
import com.belrero.lib.net.FastJsonUtils;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NewCardApplyActivity extends BaseActivity implements View.OnClickListener {

    //Takephoto

    public static final int CAMERA = 100;
    /**
     * Request codes for the system camera intent (CAMERA) and the gallery chooser (PICTURE);
     * onActivityResult switches on them together with REQUEST_CODE_NEW_CARD_APPLY.
     */
    public static final int PICTURE = 101;
    // 图片类型标志
    public static final int ID_FRONT_FLAG = 1;
    /**
     * The flags 1 to 5 serve three roles: values of takeWhichPic, keys of both image maps, and
     * cases in showPicAndStorePath, so all three must stay in step.
     */
    public static final int ID_BACK_FLAG = 2;
    public static final int DRIVER_FRONT_FLAG = 3;
    public static final int DRIVER_BACK_FLAG = 4;
    public static final int CAR_BODY_FLAG = 5;
    /**
     * Set by startActionCamera before the camera is launched and read back when the CAMERA result
     * arrives.
     */
    public Uri mCameraTempFileUri;
    //个人和单位的标志
    private final int USER_TYPE_PERSONAL = 0;
    /**
     * usertype holds one of these values, and they match the positions in the userType list, where
     * index 0 is personal and index 1 is company.
     */
    private final int USER_TYPE_COMPANY = 1;
    // 拍照上传图片后后台返回的 地址
    private String mUploadImagePathAddress;
    // 照片文件file
    private File mImageFile;
    /**
     * Keys 1 to 5 start as empty strings in initData; a slot counts as done once it holds a
     * non-empty server path.
     */
    public Map<Integer, String> mImageAddressMap;// 图片地址集合
    /**
     * Local file per slot, null until the slot's image is shown; the preview links read it.
     */
    public Map<Integer, File> mImageFileMap;// 图片File集合
    private ImagePreviewDto imagePreviewDto;
    private int usertype = 0;
    /**
     * Order matters: the dialog position indexes this list to get the label shown in tv_user_type.
     */
    List<String> userType = new ArrayList();
    private TextView tv_user_type;
    //弹窗工具类
    DialogHelper userTypeDialog;
    private LinearLayout ll_user_type;
    private final static int PHOTO_PREVIEW_TYPE = 1;
    /**
     * Must equal the number of photo flags, because initData seeds keys 1 to mapSize and
     * judgeIfCanGoNext checks every key.
     */
    private static final int mapSize = 5;
    private ImageView idFrontImageView;
    private ImageView idBackImageView;
    private ImageView driverFrontImageView;
    private ImageView driverBackImageView;
    private ImageView carBodyImageView;
    private TextView pvIdFrontTextView;
    private TextView pvIdBackTextView;
    private TextView pvDriverFrontTextView;
    private TextView pvDriverBackTextView;
    private TextView pvCarBodyTextView;
    private Button nextStepButton;
    private int takeWhichPic = 0;// 初始状态为0；1:身份证正面，2:身份证反面,3:准驾证正面，4:准驾证反面,5:车身照
    public BottomSelectorPopDialog mBottomSelectorPopDialog;
    private boolean isCanTakePhoto = true;// 是否能调用相机
    /**
     * Passed to GlideUtils.decodeFile as the target width when a taken or uploaded image is
     * decoded for display.
     */
    private int ScreenWidth = 800;// 手机屏幕宽度,初始给它800，在initData中会改变
    private File mediaStorageDir;
    private File tempFile;
    public Uri imgUri = null;
    /**
     * Request code for CustomCameraActivity; its result carries an ImagePreviewDto instead of a
     * raw Uri.
     */
    public static final int REQUEST_CODE_NEW_CARD_APPLY = 0x3e8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_new_card_apply);
        setTitle("新增");
        // Views are bound before initData, whose user type dialog writes its choice to
        // tv_user_type.
        initView();
        beginCameraPermissionRequest();
        // Registered here and unregistered in onDestroy, so the FinishEvent subscriber only
        // receives events while the activity exists.
        EventBus.getDefault().register(this);
        initData();
    }

    /**
     * Seeds both maps with one empty entry per slot, sets up the shared preview DTO, reads the
     * screen width and builds the user type picker.
     */
    private void initData() {
        mImageAddressMap = new HashMap<>();
        mImageFileMap = new HashMap<>();
        // With mapSize 5 this creates keys 1 to 5, holding "" for paths and null for files, so
        // judgeIfCanGoNext sees five unfinished slots.
        for (int i = 1; i <= mapSize; i++) {
            mImageAddressMap.put(i, "");
            mImageFileMap.put(i, null);
        }
        imagePreviewDto = new ImagePreviewDto();
        imagePreviewDto.setType(PHOTO_PREVIEW_TYPE);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();// 手机屏幕的宽度
        userType.add("个人");
        userType.add("单位");
        userTypeDialog = new DialogHelper();
        userTypeDialog.initPopupWindow(this, "用户类型", new DialogHelper.Itemclick() {
            @Override
            public void OnItemClickListener(int position) {

                // Positions other than 0 and 1 leave usertype unchanged, but the label is still
                // read from userType at that position.
                if (position == 0) {
                    usertype = USER_TYPE_PERSONAL;
                } else if (position == 1) {
                    usertype = USER_TYPE_COMPANY;
                }
                tv_user_type.setText(userType.get(position));

            }
        });

    }

    private void initView() {
        tv_user_type = (TextView) findViewById(R.id.tv_user_type);
        ll_user_type = (LinearLayout) findViewById(R.id.ll_user_type);
        ll_user_type.setOnClickListener(this);

        idFrontImageView = (ImageView) findViewById(R.id.iv_id_front);
        idBackImageView = (ImageView) findViewById(R.id.iv_id_back);
        driverFrontImageView = (ImageView) findViewById(R.id.iv_driver_front);
        driverBackImageView = (ImageView) findViewById(R.id.iv_driver_back);
        carBodyImageView = (ImageView) findViewById(R.id.iv_car_body);
        nextStepButton = (Button) findViewById(R.id.btn_next_step);
        pvIdFrontTextView = (TextView) findViewById(R.id.tv_pv_id_front);
        pvIdBackTextView = (TextView) findViewById(R.id.tv_pv_id_back);
        pvDriverFrontTextView = (TextView) findViewById(R.id.tv_pv_driver_front);
        pvDriverBackTextView = (TextView) findViewById(R.id.tv_pv_driver_back);
        pvCarBodyTextView = (TextView) findViewById(R.id.tv_pv_car_body);

        idFrontImageView.setOnClickListener(this);
        idBackImageView.setOnClickListener(this);
        driverBackImageView.setOnClickListener(this);
        driverFrontImageView.setOnClickListener(this);
        carBodyImageView.setOnClickListener(this);
        nextStepButton.setOnClickListener(this);

        pvIdFrontTextView.setOnClickListener(this);
        pvIdBackTextView.setOnClickListener(this);
        pvDriverFrontTextView.setOnClickListener(this);
        pvDriverBackTextView.setOnClickListener(this);
        pvCarBodyTextView.setOnClickListener(this);
    }

    /**
     * Requests camera and storage permissions together; the callback receives true only when all
     * three are granted and stores the result in isCanTakePhoto.
     */
    private void beginCameraPermissionRequest() {
        RxPermissions rxPermissions = new RxPermissions(this); // where this is an Activity or Fragment instance
        rxPermissions
                .request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            isCanTakePhoto = true;
                        } else {
                            isCanTakePhoto = false;
                            // Any denied permission clears the flag, so the photo slots will
                            // refuse to open the chooser.
                            showShortToastCenter("请到设置开启应用权限");
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The five photo slots run the same sequence and differ only in the flag stored in
        // takeWhichPic; the preview links open the file already stored for their slot.
        switch (v.getId()) {
            case R.id.iv_id_front: {

                // The check below reads isCanTakePhoto as last set by the permission callback.
                beginCameraPermissionRequest();
                if (!isCanTakePhoto) {
                    showShortToastCenter("请到设置开启应用权限");
                    return;
                }
                takeWhichPic = 1;
                showTakePictureDialog();
                break;
            }
            case R.id.iv_id_back: {
                beginCameraPermissionRequest();
                if (!isCanTakePhoto) {
                    showShortToastCenter("请到设置开启应用权限");
                    return;
                }
                takeWhichPic = 2;
                showTakePictureDialog();
                break;
            }
            case R.id.iv_driver_front: {
                beginCameraPermissionRequest();
                if (!isCanTakePhoto) {
                    showShortToastCenter("请到设置开启应用权限");
                    return;
                }
                takeWhichPic = 3;
                showTakePictureDialog();
                break;
            }
            case R.id.iv_driver_back: {
                beginCameraPermissionRequest();
                if (!isCanTakePhoto) {
                    showShortToastCenter("请到设置开启应用权限");
                    return;
                }
                takeWhichPic = 4;
                showTakePictureDialog();
                break;
            }
            case R.id.iv_car_body: {
                beginCameraPermissionRequest();
                if (!isCanTakePhoto) {
                    showShortToastCenter("请到设置开启应用权限");
                    return;
                }
                takeWhichPic = 5;
                showTakePictureDialog();
                break;
            }
            case R.id.btn_next_step: {
                // Blocks the next step until all five slots hold a server path.
                if (!judgeIfCanGoNext()) {
                    showShortToastCenter(getResources().getString(R.string.text_please_make_sure_all_picture_submit));
                    return;
                }
                //进入下一步
                Bundle bundle = new Bundle();
                // The next screen receives the user type as its text label rather than the numeric
                // usertype.
                bundle.putString("userType", usertype == 0 ? "个人" : "单位");
                bundle.putBoolean("cardInfoNew", true);//新增
                bundle.putBoolean("cardInfoCanEdit", false);//不可更改
                // The map of server paths keyed 1 to 5 is passed as a Serializable, so the next
                // screen reads it back under the "mImageMap" key.
                bundle.putSerializable("mImageMap", (Serializable) mImageAddressMap);//传递照片信息集合
                openActivity(GetAndFillinMyInfoActivity.class, bundle);
                break;
            }
            case R.id.tv_pv_id_front:
                imagePreview(mImageFileMap.get(1));
                break;
            case R.id.tv_pv_id_back:
                imagePreview(mImageFileMap.get(2));
                break;
            case R.id.tv_pv_driver_front:
                imagePreview(mImageFileMap.get(3));
                break;
            case R.id.tv_pv_driver_back:
                imagePreview(mImageFileMap.get(4));
                break;
            case R.id.tv_pv_car_body:
                imagePreview(mImageFileMap.get(5));
                break;
            case R.id.ll_user_type:
                LogUtils.LogError("NewCardApply", "ll_user_type");
                userTypeDialog.showPopupWindow(userType);
                break;
        }
    }

    /**
     * Reuses the single imagePreviewDto built in initData and only replaces its file, so its
     * preview type stays PHOTO_PREVIEW_TYPE.
     */
    private void imagePreview(File file) {
        Bundle bundle = new Bundle();
        imagePreviewDto.setFile(file);
        bundle.putSerializable("IMAGE_PREVIEW", imagePreviewDto);
        openActivity(ImagePreviewActivity.class, bundle);
    }

    /**
     * 判断 如果所有的图片都已经拍照提交，则mImageAddressMap.get(key)) 的value都不为空，任一value为空则返回false
     *
     * @return
     */
    private boolean judgeIfCanGoNext() {
        // Returns false at the first empty path; for example, if only slot 3 still holds "", the
        // loop stops there and the toast asks for all pictures.
        for (int key : mImageAddressMap.keySet()) {
            if (TextUtils.isEmpty(mImageAddressMap.get(key))) {
                return false;
            }
        }
        return true;
    }


    /**
     * 显示拍照对话框
     */
    private void showTakePictureDialog() {
        // The dialog is built once and reused; its listener reads takeWhichPic when the user
        // clicks, so it always serves the slot tapped last.
        if (mBottomSelectorPopDialog == null) {
            CharSequence[] items = {"拍照", "从手机中选择"};
            mBottomSelectorPopDialog = new BottomSelectorPopDialog(this, items, getResources().getColor(R.color.light_blue));
            mBottomSelectorPopDialog.setListener(new BottomSelectorPopDialog.Listener() {
                @Override
                public void onBtnItemClick(final int index) {
                    switch (index) {
                        case 0: {
                            int version = Build.VERSION.SDK_INT;//获取版本号
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isNewCard", true);
                            // CustomCameraActivity is told which slot it is shooting for and the
                            // user type, and its result is handled under
                            // REQUEST_CODE_NEW_CARD_APPLY.
                            bundle.putInt("identificateType", takeWhichPic);
                            bundle.putInt("userType", usertype);
                            openActivityForResult(CustomCameraActivity.class, bundle, REQUEST_CODE_NEW_CARD_APPLY);
                            break;
                        }
                        case 1: {
                            startSelectPhotos();
                            break;
                        }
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

    @Override
    public void OnHttpTaskComplete(String responseString, String methodName) {
        super.OnHttpTaskComplete(responseString, methodName);
        com.belrero.gstbaselib.util.DialogHelper.endLoading();
        JSONObject object = JSONObject.parseObject(responseString);
        if (methodName.equals(CardInplyWS.photoUploadCardInply)) {
            String result = FastJsonUtils.getString(object, "result");
            // Success requires the result field to be exactly the string "true"; anything else is
            // treated as failure and shows the server message if there is one.
            if ("true".equals(result)) {
                //图片上传成功
                mUploadImagePathAddress = object.getString("path");
                // A success reply with no path leaves the slot unfilled, so judgeIfCanGoNext keeps
                // blocking.
                if (TextUtils.isEmpty(mUploadImagePathAddress)) {
                    showShortToastCenter("服务器返回为空");
                    return;
                }
                try {
                    Bitmap bitmap;
                    // The image is decoded at screen width for the thumbnail; if decoding yields
                    // null, the path is not stored for the slot.
                    bitmap = GlideUtils.decodeFile(mImageFile, ScreenWidth);
                    if (bitmap != null) {
                        showPicAndStorePath(takeWhichPic, bitmap);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                LogUtils.LogError("NewCardApply", "imagePath = " + mUploadImagePathAddress);
            } else {
                //图片上传失败
                String message = FastJsonUtils.getString(object, "message");
                if (!TextUtils.isEmpty(message)) {
                    showShortToastCenter(message);
                }
            }
        }
    }

    /**
     * Puts the bitmap into the slot's view, stores the current path and file under the slot's key
     * and shows that slot's preview link; a flag outside 1 to 5 changes nothing.
     */
    private void showPicAndStorePath(int takeWhichPic, Bitmap bitmap) {

        switch (takeWhichPic) {
            case ID_FRONT_FLAG:
                idFrontImageView.setImageBitmap(bitmap);
                mImageAddressMap.put(1, mUploadImagePathAddress);
                mImageFileMap.put(1, mImageFile);
                pvIdFrontTextView.setVisibility(View.VISIBLE);
                break;
            case ID_BACK_FLAG:
                idBackImageView.setImageBitmap(bitmap);
                mImageAddressMap.put(2, mUploadImagePathAddress);
                mImageFileMap.put(2, mImageFile);
                pvIdBackTextView.setVisibility(View.VISIBLE);
                break;
            case DRIVER_FRONT_FLAG:
                driverFrontImageView.setImageBitmap(bitmap);
                mImageAddressMap.put(3, mUploadImagePathAddress);
                mImageFileMap.put(3, mImageFile);
                pvDriverFrontTextView.setVisibility(View.VISIBLE);
                break;
            case DRIVER_BACK_FLAG:
                driverBackImageView.setImageBitmap(bitmap);
                mImageAddressMap.put(4, mUploadImagePathAddress);
                mImageFileMap.put(4, mImageFile);
                pvDriverBackTextView.setVisibility(View.VISIBLE);
                break;
            case CAR_BODY_FLAG:
                carBodyImageView.setImageBitmap(bitmap);
                mImageAddressMap.put(5, mUploadImagePathAddress);
                mImageFileMap.put(5, mImageFile);
                pvCarBodyTextView.setVisibility(View.VISIBLE);
                break;
        }
    }


    @Override
    public void OnHttpFailure(String msg) {
        super.OnHttpFailure(msg);
        com.belrero.gstbaselib.util.DialogHelper.endLoading();
        LogUtils.LogError("NewCardApply", "OnHttpFailure msg = " + msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a cancelled camera or picker, is only logged.
        if (resultCode != RESULT_OK) {
            LogUtils.LogError("NewCardApply", "用户取消拍照/拍照出了问题");
            return;
        }
        switch (requestCode) {
            case CAMERA: {

                if (mCameraTempFileUri == null) {
                    showShortToastCenter("拍照出错，无法获得Uri");
                    return;
                }
                // Both the camera and gallery branches pass their Uri to takePhotoUpdate through
                // imgUri.
                imgUri = mCameraTempFileUri;
                // takeWhichPic is still 0 if no slot was tapped; the upload is then refused,
                // because the result could not be stored under any key.
                if (takeWhichPic > 0) {
                    takePhotoUpdate(this, CAMERA);
                } else {
                    showLongToastCenter("错误，未确定要上传图片类型（身份证，行驶证、其他）");
                }
                break;
            }
            case PICTURE: {
                // The gallery result Uri comes from the returned intent's data.
                imgUri = data.getData();

                if (imgUri == null) {
                    showShortToastCenter("选择照片出错，无法获得Uri");
                    return;
                }
                if (takeWhichPic > 0) {
                    takePhotoUpdate(this, PICTURE);
                } else {
                    showLongToastCenter("错误，未确定要上传图片类型（身份证，行驶证、其他）");
                }
                break;
            }
            case REQUEST_CODE_NEW_CARD_APPLY: {
                // CustomCameraActivity returns an ImagePreviewDto holding both the local file and
                // the server path, so this branch fills the slot without an upload of its own.
                Bundle bundle = data.getExtras();
                LogUtils.LogError("NewCardApply", "回到页面NewCard");
                ImagePreviewDto previewDto = new ImagePreviewDto();
                previewDto = (ImagePreviewDto) bundle.getSerializable("imagePreviewDto");
                if (previewDto != null) {
                    mImageFile = previewDto.getFile();
                    mUploadImagePathAddress = previewDto.getUploadString();
                    try {
                        Bitmap bitmap;
                        bitmap = GlideUtils.decodeFile(mImageFile, ScreenWidth);
                        if (bitmap != null) {
                            showPicAndStorePath(takeWhichPic, bitmap);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }

    }

    /**
     * Resolves imgUri to a real path, compresses the file when the size check asks for it, then
     * starts the upload; the reply arrives in OnHttpTaskComplete or OnHttpFailure.
     */
    public void takePhotoUpdate(Context context, int requestCode) {
        if (imgUri == null) {
            showShortToastCenter("无法上传，Uri == null");
            return;
        }
        String lRealFilePath = getRealFilePath(context, imgUri);
        LogUtils.LogError("NewCardApply", "lRealFilePath = " + lRealFilePath);
        if (lRealFilePath == null) {
            showShortToastCenter("无法上传，无法获取图片路径");
            return;
        }
        mImageFile = new File(lRealFilePath);
        //图片路径锯割
        String[] splitStrings = lRealFilePath.split("\\.");
        String imageSuffix = splitStrings[splitStrings.length - 1];//图片后缀
        String imageSrcPath = lRealFilePath.split("\\." + imageSuffix)[0];
        String imageDesPath = imageSrcPath + "_compress.jpg";
        LogUtils.LogError("NewCardApply", "imageSuffix string = " + imageSuffix);
        try {
            // Compression runs only when formatFileSizeUnder2MB returns an empty string for the
            // file size; otherwise the original file is uploaded.
            String formatFileSizeUnder2MB = FileSizeUtil.formatFileSizeUnder2MB(FileSizeUtil.getFileSize(mImageFile));
            if (TextUtils.isEmpty(formatFileSizeUnder2MB)) {
                com.belrero.gstbaselib.util.DialogHelper.showLoading(this, "正在压缩图片...");
                compressImageUtilbelow2MB(lRealFilePath, imageDesPath);
                // mImageFile switches to the compressed copy only when compression returns
                // normally.
                mImageFile = new File(imageDesPath);
            }
        } catch (Exception e) {
            Log.e("NewCardApply", "e e = " + e.toString());
            com.belrero.gstbaselib.util.DialogHelper.endLoading();
        }
        Log.e("NewCardApply", "lFile string2 = " + mImageFile.getPath());
        com.belrero.gstbaselib.util.DialogHelper.showLoading(this, "正在上传...");
        // The upload sends the original suffix even when the compressed .jpg copy is the file
        // being sent.
        doAllUrlRequest(CardInplyWS.photoUploadUrl, CardInplyWS.postPhotoUpload(mImageFile, imageSuffix), CardInplyWS.photoUploadCardInply);
    }

    /**
     * 将大图片压缩，并保存为jpg格式
     *
     * @param srcPath
     * @param desPath
     */
    private void compressImageUtilbelow2MB(String srcPath, String desPath) {
        ImageFactory imageFactory = new ImageFactory();
        try {
            imageFactory.compressAndGenImage(srcPath, desPath, 1024, false);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * file Uris and Uris with no scheme give their path directly, and content Uris are queried for
     * the MediaStore DATA column; any other scheme, an empty cursor or a missing column gives
     * null.
     */
    public String getRealFilePath(Context context, Uri uri) {
        if (null == uri)
            return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.DATA}, null,
                    null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor
                            .getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                // Closed whether or not a row was found.
                cursor.close();
            }
        }
        return data;
    }

    /**
     * 打开手机相册
     */
    private void startSelectPhotos() {
        // The picker's result comes back under PICTURE, and onActivityResult reads the chosen Uri
        // from the returned intent.
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");//相片类型
        startActivityForResult(Intent.createChooser(intent, "选择图片"), PICTURE);
    }

    /**
     * 启动系统相机
     */
    private void startActionCamera(boolean isBold16) {
        // Launches the system camera with the output Uri in EXTRA_OUTPUT; the result arrives as
        // CAMERA and is read back from mCameraTempFileUri.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // true takes a MediaStore content Uri from getOutputMediaFileUri; false takes a file Uri
        // for a path under Pictures/gxetc.
        if (isBold16) {
            Log.e("NewCardApply", "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
            mCameraTempFileUri = getOutputMediaFileUri();
        } else {
            mCameraTempFileUri = Uri.fromFile(getOutputMediaFile(1));
        }
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraTempFileUri);
        startActivityForResult(
                takePictureIntent, CAMERA);
    }

    /**
     * 通过 MediaStore 插入记录获取拍照输出的 Uri
     *
     * @return
     */
    private Uri getOutputMediaFileUri() {
        // Makes sure Pictures/gxetc exists, builds a file name from "IMG_" and a yyyyMMdd_HHmmss
        // timestamp, and inserts a MediaStore record with that path; returns null if the folder
        // can't be made.
        try {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "gxetc");
        } catch (Exception e) {
            e.printStackTrace();
            showShortToastCenter("创建gxetc文件夹失败");
            LogUtils.LogError("NewCardApply", "Error in Creating mediaStorageDir: " + mediaStorageDir);
            return null;
        }

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                showShortToastCenter("创建gxetc文件夹失败");
                LogUtils.LogError("NewCardApply", "failed to create directory," +
                        " check if you have the WRITE_EXTERNAL_STORAGE permission");
                return null;
            }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        tempFile = new File(mediaStorageDir.getPath() + File.separator +
                "IMG_" + timeStamp + ".jpg");
        LogUtils.LogError("NewCardApply", "tempFile.getAbsolutePath() = " + tempFile.getAbsolutePath());
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Images.Media.DATA, tempFile.getAbsolutePath());
        // The returned content Uri points at the inserted record, whose DATA column holds the
        // tempFile path.
        return CurrApplication.getInstance().getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Create a File for saving an image
     */
    private static File getOutputMediaFile(int type) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = null;
        // Same folder and naming as getOutputMediaFileUri, but returns a plain File and shows no
        // toast.
        try {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "gxetc");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.LogError("NewCardApply", "Error in Creating mediaStorageDir: " + mediaStorageDir);
        }

        // Create the storage directory if it does not exist
        if (mediaStorageDir != null && !mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                LogUtils.LogError("NewCardApply", "failed to create directory," +
                        " check if you have the WRITE_EXTERNAL_STORAGE permission");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        // Only type 1 produces a file; any other type, or a folder that could not be resolved,
        // returns null.
        if (type == 1 && mediaStorageDir != null) {

            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_" + timeStamp + ".jpg");
        } else {
            mediaFile = null;
        }
        return mediaFile;
    }

    @Subscribe
    public void onEventMainThread(FinishEvent event) {
        LogUtils.LogError("NewCardApply", "onEventMainThread = " + event.getMsgFlag());
        // Finishes only for the "newCardSuccess" flag with the finished flag set; other
        // FinishEvents are only logged.
        if (event.getMsgFlag().equals("newCardSuccess") && event.getIsFinished()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the subscriber registered in onCreate from receiving further events.
        EventBus.getDefault().unregister(this);
    }

    public static String stringFilter(String str) throws PatternSyntaxException {
        // 清除掉所有特殊字符
        String regEx = "[^a-zA-Z0-9\u4E00-\u9FA5]";
        // Removes every character other than ASCII letters, digits and the CJK range U+4E00 to
        // U+9FA5, then trims; for example "ab-1 中" becomes "ab1中".
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }
}
