/*
 * Shows an existing card application's five photos (two ID card sides, two driving licence sides,
 * the car body) and its user type, and, when the caller allows editing, lets the user replace any
 * photo. onCreate reads the extras, builds the views and three per-slot maps, and asks the server
 * for the application; OnHttpTaskComplete fills the DTOs and showData copies the server image
 * paths into the maps. A replacement photo comes either from CustomCameraActivity, which returns a
 * file plus an already uploaded path, or from the gallery, which is compressed if needed and
 * uploaded by takePhotoUpdate. takeWhichPic must be set before either path starts, because every
 * result handler writes into that slot. The next button hands the maps and DTOs to
 * GetAndFillinMyInfoActivity, and a FinishEvent closes this screen.
 */
package com.belrero.gxetc.ui;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.lidroid.xutils.util.LogUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.dialog_folder.BottomSelectorPopDialog;
import com.belrero.gxetc.eventbus.FinishEvent;
import com.belrero.gxetc.image_viewpager.CustomCameraActivity;
import com.belrero.gxetc.image_viewpager.ImagePreviewActivity;
import com.belrero.gxetc.model.CarInfoNewDto;
import com.belrero.gxetc.model.CheckApplyCardInfoDto;
import com.belrero.gxetc.model.ImagePreviewDto;
import com.belrero.gxetc.model.MyInfoNewDto;
import com.belrero.gxetc.utils.DialogHelper;
import com.belrero.gxetc.utils.FileSizeUtil;
import com.belrero.gxetc.utils.GlideUtils;
import com.belrero.gxetc.utils.ImageFactory;
import com.belrero.gxetc.utils.Toast;
import com.belrero.gxetc.webservice.CardInplyWS;
import com.belrero.lib.net.FastJsonUtils;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements View.OnClickListener so that a single onClick switch handles the image taps, the
 * preview links, the user type row and the next button; HTTP results come back through the
 * OnHttpTaskComplete and OnHttpFailure overrides of BaseActivity.
 */
public class ModifyCardApplyActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Starts as a blank DTO whose type is 个人 and is replaced by the server's person DTO; its Url
     * getters feed Glide and previews, while its plain getters fill mImageAddressMap.
     */
    private MyInfoNewDto myInfoNewDto; // 个人信息
    private CarInfoNewDto carInfoNewDto; // 车辆信息

    /**
     * CAMERA and PICTURE tag results from the system camera and the gallery picker;
     * REQUEST_CODE_MODIFY_CARD_APPLY tags the result from CustomCameraActivity.
     */
    public static final int CAMERA = 100;
    public static final int PICTURE = 101;
    public static final int REQUEST_CODE_MODIFY_CARD_APPLY = 1001;

    /**
     * Values 1 to 5 serve as keys in all three image maps, as values of takeWhichPic and as the
     * msg.what values read by the handler, so the three uses must stay in step.
     */
    public static final int ID_FRONT_FLAG = 1;     // 图片标志
    public static final int ID_BACK_FLAG = 2;
    public static final int DRIVER_FRONT_FLAG = 3;
    public static final int DRIVER_BACK_FLAG = 4;
    public static final int CAR_BODY_FLAG = 5;
    /**
     * initData seeds keys 1..mapSize, so a sixth photo needs a new flag, a larger mapSize and
     * matching cases in showPicAndStorePath and the handler.
     */
    private static final int mapSize = 5;

    /**
     * usertype is sent as this int to CustomCameraActivity, but the next page receives the text
     * label instead.
     */
    private final int USER_TYPE_PERSONAL = 0;           // 默认
    private final int USER_TYPE_COMPANY = 1;

    private LinearLayout ll_user_type;
    private TextView tv_user_type;
    DialogHelper userTypeDialog;

    private int usertype = USER_TYPE_PERSONAL;
    /**
     * A list index equals a dialog position: 0 is 个人 and 1 is 单位, matching the two branches in the
     * dialog callback.
     */
    List<String> userType = new ArrayList<>();

    public BottomSelectorPopDialog mBottomSelectorPopDialog;

    /**
     * Holds the last local image: the picked file, its compressed copy, or the file returned by
     * the custom camera; showPicAndStorePath stores it for the current slot.
     */
    private File mImageFile;                 //通过相机获得的图片文件
    private String cardRequestId;            // 申请号
    public Uri mCameraTempFileUri;
    private File tempFile;

    /**
     * Server path from the latest upload or custom camera result; it becomes the slot's entry in
     * mImageAddressMap only once the bitmap decodes.
     */
    private String mUploadImagePathAddress;
    private File mediaStorageDir;
    /**
     * Zero means no slot has been chosen yet, and the CAMERA and PICTURE result branches refuse to
     * upload in that case.
     */
    private int takeWhichPic = 0;

    /**
     * An empty string marks a slot with no image, and judgeIfCanGoNext blocks the next step while
     * any slot is still empty. A true value in mImageModifyMap makes previewImage show the local
     * file from mImageFileMap instead of the server URL.
     */
    public Map<Integer, String> mImageAddressMap; // 用来存储已有的图片地址
    public Map<Integer, File> mImageFileMap;      // 用来存储已选的图片文件
    public Map<Integer, Boolean> mImageModifyMap;

    private ImageView idFrontImageView, idBackImageView, driverFrontImageView, driverBackImageView, carBodyImageView;
    private Button nextStepButton;
    private TextView pvIdFrontTextView, pvIdBackTextView, pvDriverFrontTextView, pvDriverBackTextView, pvCarBodyTextView;
    /**
     * Actually 70% of the display width in pixels, passed as the decode width for replacement
     * photos.
     */
    private int halfScreenWidth;

    /**
     * Read only from the extras, and it decides the title, the button text, whether the user type
     * row is clickable and whether image taps start a capture.
     */
    private boolean isCanEdit = false;      // 接收传过来的值，是否可以修改申请信息
    private boolean isCheckInfoSuccess = false; // 查看中是否获取数据成功
    /**
     * Defaults to true and is updated asynchronously by the permission Consumer, so a check can
     * read the result of an earlier request.
     */
    private boolean isCanTakePhoto = true;      // 是否有调用相机的权限

    private ImagePreviewDto imagePreviewDto;


    /**
     * The order matters: getBundleInfo must run before initView because isCanEdit decides which
     * listeners are attached, and initData must create the maps before the info response reaches
     * showData. EventBus is registered here and unregistered in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_new_card_apply);

        getBundleInfo();

        if (isCanEdit) {
            setTitle("修改信息");
        } else {
            setTitle("查看信息");
        }
        initView();
        beginCameraPermissionRequest();
        EventBus.getDefault().register(this);
        initData();
        requestData();

    }

    /**
     * With no extras the screen stays read-only and cardRequestId stays null, and that null is
     * still sent in the info request.
     */
    private void getBundleInfo() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isCanEdit = bundle.getBoolean("cardInfoCanEdit", false);
            cardRequestId = bundle.getString("cardRequestId");
        }
    }

    /**
     * Requests the camera and both storage permissions together; the Consumer receives a single
     * combined boolean, which is true only when all three are granted.
     */
    private void beginCameraPermissionRequest() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions
                .request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            // 已经同意授权
                            isCanTakePhoto = true;
                        } else {
                            // 未授权
                            isCanTakePhoto = false;
                            showShortToastCenter("请到设置开启应用权限");
                        }
                    }
                });
    }

    private void initView() {
        tv_user_type = findViewById(R.id.tv_user_type);
        ll_user_type = findViewById(R.id.ll_user_type);
        // The user type row gets a listener only in edit mode, so in view mode tapping it does
        // nothing.
        if (isCanEdit) {
            ll_user_type.setOnClickListener(this);
        }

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

        // In view mode the same button only opens the personal info page, and it still goes
        // through the checks in onClick.
        if (isCanEdit) {
            nextStepButton.setText("下一步");
        } else {
            nextStepButton.setText("查看个人信息");
        }
    }

    private void initData() {
        mImageAddressMap = new HashMap<>();
        mImageFileMap = new HashMap<>();
        mImageModifyMap = new HashMap<>();

        // Seeds keys 1 to mapSize inclusive; with mapSize 5 the keys are 1, 2, 3, 4 and 5, each
        // set to "", null and false.
        for (int i = 1; i < (mapSize + 1); i++) {
            mImageAddressMap.put(i, "");
            mImageFileMap.put(i, null);
            mImageModifyMap.put(i, false);
        }

        myInfoNewDto = new MyInfoNewDto();
        myInfoNewDto.setCustType("个人");         // 用户类型默认是个人
        carInfoNewDto = new CarInfoNewDto();

        imagePreviewDto = new ImagePreviewDto();

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // For example, a display 1080 pixels wide gives (int)(1080 * 0.7) = 756.
        halfScreenWidth = (int) (wm.getDefaultDisplay().getWidth() * 0.7);

        userType.add("个人");
        userType.add("单位");
        userTypeDialog = new DialogHelper();
        // Positions other than 0 or 1 leave usertype unchanged, although the label is still read
        // from userType at that position.
        userTypeDialog.initPopupWindow(this, "用户类型", new DialogHelper.Itemclick() {
            @Override
            public void OnItemClickListener(int position) {
                if (position == 0) {
                    usertype = USER_TYPE_PERSONAL;
                } else if (position == 1) {
                    usertype = USER_TYPE_COMPANY;
                }
                tv_user_type.setText(userType.get(position));

            }
        });
    }

    private void requestData() {

        // Without a logged-in user no request is sent and a login dialog appears, so
        // isCheckInfoSuccess stays false and view mode cannot go further.
        if (CurrApplication.user != null) {
            com.belrero.gstbaselib.util.DialogHelper.showLoading(ModifyCardApplyActivity.this, "请稍后...");
            // The reply arrives in OnHttpTaskComplete with action CardInplyWS.getApplyInfo, which
            // also ends this loading dialog.
            doRequest(CardInplyWS.url, CardInplyWS.showApplyInfoParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), cardRequestId), CardInplyWS.getApplyInfo);

        } else {
            showLoginDialog();
        }

    }

    @Override
    public void onClick(View v) {
        Bundle mBundle;
        switch (v.getId()) {

            case R.id.btn_next_step:
                {
                    // Every slot in mImageAddressMap must be non-empty in both modes; view mode
                    // additionally needs a successful info fetch.
                    if (!judgeIfCanGoNext()) {
                        showShortToastCenter(getResources().getString(R.string.text_please_make_sure_all_picture_submit));
                        return;
                    }
                    if (!isCheckInfoSuccess && !isCanEdit) {
                        showShortToastCenter(getResources().getString(R.string.text_can_not_check_card_info));
                        return;
                    }

                    mBundle = new Bundle();
                    // false tells the next page that this is an existing application rather than a
                    // new card.
                    mBundle.putBoolean("cardInfoNew", false);   // 不是一张新卡
                    mBundle.putBoolean("cardInfoCanEdit", isCanEdit);
                    mBundle.putString("cardRequestId", cardRequestId);
                    mBundle.putString("userType", usertype == USER_TYPE_PERSONAL ? "个人" : "单位");
                    // The cast holds because the map is a HashMap, which is Serializable; the
                    // receiver gets the server paths, including any replaced ones.
                    mBundle.putSerializable("mImageMap", (Serializable) mImageAddressMap);      // 把已有的图片地址传过去
                    mBundle.putSerializable("myInfoNewDto", myInfoNewDto);
                    mBundle.putSerializable("carInfoNewDto", carInfoNewDto);
                    openActivity(GetAndFillinMyInfoActivity.class, mBundle);
                }
                break;
            case R.id.tv_pv_id_front: {  // 身份证正面
                // Each preview link passes the full URL getter, which previewImage uses only when
                // the slot has not been replaced locally.
                previewImage(ID_FRONT_FLAG, myInfoNewDto.getUrlCustIdTypeFront());
                break;
            }
            case R.id.tv_pv_id_back: {
                previewImage(ID_BACK_FLAG, myInfoNewDto.getUrlCustIdTypeBack());
                break;
            }
            case R.id.tv_pv_driver_front: {
                previewImage(DRIVER_FRONT_FLAG, myInfoNewDto.getUrlDrivingLicenseFront());
                break;
            }
            case R.id.tv_pv_driver_back: {
                previewImage(DRIVER_BACK_FLAG, myInfoNewDto.getUrlDrivingLicenseBack());
                break;
            }
            case R.id.tv_pv_car_body: {
                previewImage(CAR_BODY_FLAG, myInfoNewDto.getUrlCarPic());
                break;
            }

            // Each image case follows the same steps: block in view mode, request permissions
            // again, check the last stored permission result, record the slot, then open the
            // source dialog.
            case R.id.iv_id_front: {  // 身份证正面
                if (!isCanEdit) {
                    showShortToastCenter("只能查看和预览该图片");
                    return;
                }
                // The result of this request arrives later, so the check below can still read the
                // value from an earlier request.
                beginCameraPermissionRequest();
                if (!isCanTakePhoto) {      // 判断之前是否申请成功了CAMERA权限
                    showShortToastCenter("请到设置开启应用权限");
                    return;
                }
                takeWhichPic = ID_FRONT_FLAG;
                showTakePictureDialog();

                break;
            }
            case R.id.iv_id_back: {
                if (!isCanEdit) {
                    showShortToastCenter("只能查看和预览该图片");
                    return;
                }
                beginCameraPermissionRequest();
                if (!isCanTakePhoto) {      // 判断之前是否申请成功了CAMERA权限
                    showShortToastCenter("请到设置开启应用权限");
                    return;
                }
                takeWhichPic = ID_BACK_FLAG;
                showTakePictureDialog();
                break;
            }
            case R.id.iv_driver_front: {
                if (!isCanEdit) {
                    showShortToastCenter("只能查看和预览该图片");
                    return;
                }
                beginCameraPermissionRequest();
                if (!isCanTakePhoto) {      // 判断之前是否申请成功了CAMERA权限
                    showShortToastCenter("请到设置开启应用权限");
                    return;
                }
                takeWhichPic = DRIVER_FRONT_FLAG;
                showTakePictureDialog();
                break;
            }
            case R.id.iv_driver_back: {
                if (!isCanEdit) {
                    showShortToastCenter("只能查看和预览该图片");
                    return;
                }
                beginCameraPermissionRequest();
                if (!isCanTakePhoto) {      // 判断之前是否申请成功了CAMERA权限
                    showShortToastCenter("请到设置开启应用权限");
                    return;
                }
                takeWhichPic = DRIVER_BACK_FLAG;
                showTakePictureDialog();
                break;
            }
            case R.id.iv_car_body: {
                if (!isCanEdit) {
                    showShortToastCenter("只能查看和预览该图片");
                    return;
                }
                beginCameraPermissionRequest();
                if (!isCanTakePhoto) {      // 判断之前是否申请成功了CAMERA权限
                    showShortToastCenter("请到设置开启应用权限");
                    return;
                }
                takeWhichPic = CAR_BODY_FLAG;
                showTakePictureDialog();
                break;
            }
            case R.id.ll_user_type: {
                LogUtils.LogError("tovin", "ll_user_type");
                // The dialog callback set in initData updates usertype and the label.
                userTypeDialog.showPopupWindow(userType);
                break;
            }
        }

    }

    // 根据情况去 预览网络图片还是本地图片
    private void previewImage(int flag, String imageUrlString) {

        // This never unboxes null, because initData seeded every flag from 1 to 5 with false.
        if (mImageModifyMap.get(flag)) {
            // Type 1 carries the local File and type 3 carries a URL string; the same
            // imagePreviewDto instance is reused on each call.
            imagePreviewDto.setType(1);
            imagePreviewDto.setFile(mImageFileMap.get(flag));
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("IMAGE_PREVIEW", imagePreviewDto);
            openActivity(ImagePreviewActivity.class, mBundle);
        } else {
            imagePreviewDto.setType(3);
            imagePreviewDto.setUrlString(imageUrlString);
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("IMAGE_PREVIEW", imagePreviewDto);
            openActivity(ImagePreviewActivity.class, mBundle);
        }

    }

    // 通过URL 把网络图片解析为Bitmap
    private void getUrlImage(int whichPic, String url) {
        // The download runs on a new thread, and the bitmap is posted to the main-thread handler
        // with what set to the slot flag.
        new Thread() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = whichPic;
                message.obj = returnBitmap(url);
                handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Returns null when the URL is malformed, when the connection or read throws IOException, or
     * when BitmapFactory cannot decode the stream.
     */
    private Bitmap returnBitmap(String url) {

        URL url1 = null;
        Bitmap bitmap = null;
        try {
            url1 = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (url1 == null) {
            showShortToastCenter("url解析失败");
            return null;
        }

        try {
            HttpURLConnection connection = (HttpURLConnection) url1.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {

            e.printStackTrace();
        }

        return bitmap;
    }

    // 查看申请信息修改后，看是否可以进入下一步
    private boolean judgeIfCanGoNext() {

        // Returns false on the first empty or null path, so a single missing photo blocks the next
        // step.
        for (int key : mImageAddressMap.keySet()) {
            if (TextUtils.isEmpty(mImageAddressMap.get(key))) {
                return false;
            }
        }
        return true;
    }

    //定义底部弹窗
    private void showTakePictureDialog() {
        // Built once and reused; the listener reads takeWhichPic at click time, so it always uses
        // the slot tapped most recently.
        if (mBottomSelectorPopDialog == null) {
            mBottomSelectorPopDialog = new BottomSelectorPopDialog(this, new CharSequence[]{"拍照", "从手机中选择"}, getResources().getColor(R.color.light_blue));
            mBottomSelectorPopDialog.setListener(new BottomSelectorPopDialog.Listener() {
                @Override
                public void onBtnItemClick(int position) {
                    switch (position) {
                        case 0:
                            int currentapiVersion= Build.VERSION.SDK_INT;
                                Bundle mBundle = new Bundle();
                                mBundle.putBoolean("isNewCard",false);      // 不是新办卡
                                mBundle.putInt("identificateType",takeWhichPic);
                                mBundle.putInt("userType",usertype);
                                // The custom camera gets the slot and the user type, and its
                                // result comes back under REQUEST_CODE_MODIFY_CARD_APPLY with the
                                // image already uploaded.
                                openActivityForResult(CustomCameraActivity.class,mBundle,REQUEST_CODE_MODIFY_CARD_APPLY);

                            break;
                        case 1:
                            // The gallery picker returns under PICTURE, and that branch then
                            // uploads the chosen file.
                            startSelectPhotos();
                            break;
                        default:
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

    @Override
    public void OnHttpTaskComplete(String result, String action) {
        super.OnHttpTaskComplete(result, action);
        // Ends the loading dialog before the response is parsed, so both the upload reply and the
        // info reply dismiss it.
        com.belrero.gstbaselib.util.DialogHelper.endLoading();
        JSONObject json = JSONObject.parseObject(result);
        if (action.equals(CardInplyWS.photoUploadCardInply)) {
            // Success requires the literal string "true". An empty path stops here before the slot
            // is marked as modified.
            if ("true".equals(FastJsonUtils.getString(json, "result"))) {
                mUploadImagePathAddress = json.getString("path");    // 上传图片成功以后，获取图片地址
                LogUtils.LogError("tovin","imagePath = " + mUploadImagePathAddress);
                if (TextUtils.isEmpty(mUploadImagePathAddress)) {
                    showShortToastCenter("服务器返回为空");
                    return;
                }
                mImageModifyMap.put(takeWhichPic, true);
                Bitmap bitmap = null;
                try {
                    // Decodes the local file at halfScreenWidth, and only a non-null bitmap lets
                    // the slot take the new path and file.
                    bitmap = GlideUtils.decodeFile(mImageFile, halfScreenWidth);
                    if (bitmap != null) {
                        showPicAndStorePath(takeWhichPic, bitmap);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        } else if (action.equals(CardInplyWS.getApplyInfo)) {
            LogUtils.LogError("tovin","type.equals(CardInplyWS.getApplyInfo)");
            // Replaces both DTOs and the application id with the server values; any cust type
            // other than 个人 becomes USER_TYPE_COMPANY.
            if (FastJsonUtils.getString(json, "result").equals("true")) {
                String dtoString = FastJsonUtils.getString(json, "dto");
                CheckApplyCardInfoDto dto = JSON.parseObject(dtoString, CheckApplyCardInfoDto.class);
                myInfoNewDto = dto.getPersionDto();
                carInfoNewDto = dto.getCarDto();

                // Appending "" turns the returned id into a String, whatever numeric type
                // getApplyId returns.
                cardRequestId = dto.getApplyId()+"";
                if (myInfoNewDto.getCustType().equals("个人")) {
                    usertype = USER_TYPE_PERSONAL;
                } else {
                    usertype = USER_TYPE_COMPANY;
                }

                isCheckInfoSuccess = true;
                showData();
            } else {
                showShortToastCenter("获取信息失败");
            }
        }
    }

    // 根据返回的图片地址显示已有图片和预览入口
    private void showData() {

        // The map keeps the plain path getters, while Glide loads the Url getters. A slot whose
        // path is empty keeps "" and its preview link stays INVISIBLE, which still holds its space
        // in the layout.
        tv_user_type.setText(myInfoNewDto.getCustType());
        String urlIdF = myInfoNewDto.getCustIdTypeFront();
        String urlIdB = myInfoNewDto.getCustIdTypeBack();
        String urlDriverF = myInfoNewDto.getDrivingLicenseFront();
        String urlDriverB = myInfoNewDto.getDrivingLicenseBack();
        String urlCarBody = myInfoNewDto.getCarPic();

        if (!TextUtils.isEmpty(urlIdF)) {
            mImageAddressMap.put(ID_FRONT_FLAG, urlIdF);
            Glide.with(this).load(myInfoNewDto.getUrlCustIdTypeFront()).placeholder(R.drawable.icon_loading_big).into(idFrontImageView);
            pvIdFrontTextView.setVisibility(View.VISIBLE);
        } else {
            pvIdFrontTextView.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(urlIdB)) {
            mImageAddressMap.put(ID_BACK_FLAG, urlIdB);
            Glide.with(this).load(myInfoNewDto.getUrlCustIdTypeBack()).placeholder(R.drawable.icon_loading_big).into(idBackImageView);
            pvIdBackTextView.setVisibility(View.VISIBLE);
        } else {
            pvIdBackTextView.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(urlDriverF)) {
            mImageAddressMap.put(DRIVER_FRONT_FLAG, urlDriverF);
            Glide.with(this).load(myInfoNewDto.getUrlDrivingLicenseFront()).placeholder(R.drawable.icon_loading_big).into(driverFrontImageView);
            pvDriverFrontTextView.setVisibility(View.VISIBLE);
        } else {
            pvDriverFrontTextView.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(urlDriverB)) {
            mImageAddressMap.put(DRIVER_BACK_FLAG, urlDriverB);
            Glide.with(this).load(myInfoNewDto.getUrlDrivingLicenseBack()).placeholder(R.drawable.icon_loading_big).into(driverBackImageView);
            pvDriverBackTextView.setVisibility(View.VISIBLE);
        } else {
            pvDriverBackTextView.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(urlCarBody)) {
            mImageAddressMap.put(CAR_BODY_FLAG, urlCarBody);
            Glide.with(this).load(myInfoNewDto.getUrlCarPic()).placeholder(R.drawable.icon_loading_big).into(carBodyImageView);
            pvCarBodyTextView.setVisibility(View.VISIBLE);
        } else {
            pvCarBodyTextView.setVisibility(View.INVISIBLE);
        }
    }

    // 按图片标志显示解析好的网络图片
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // msg.obj may be null when returnBitmap failed, and setImageBitmap then
                    // receives null.
                    idFrontImageView.setImageBitmap((Bitmap) msg.obj);
                    break;

                case 2:
                    idBackImageView.setImageBitmap((Bitmap) msg.obj);
                    break;

                case 3:
                    driverFrontImageView.setImageBitmap((Bitmap) msg.obj);
                    break;
                case 4:
                    driverBackImageView.setImageBitmap((Bitmap) msg.obj);
                    break;
                case 5:
                    carBodyImageView.setImageBitmap((Bitmap) msg.obj);
                    break;
            }
        }
    };

    // 显示图片，保存上传地址和本地文件，并显示预览入口
    private void showPicAndStorePath(int flag, Bitmap bitmap) {
        switch (flag) {
            case ID_FRONT_FLAG:
                idFrontImageView.setImageBitmap(bitmap);
                mImageAddressMap.put(ID_FRONT_FLAG, mUploadImagePathAddress);
                mImageFileMap.put(ID_FRONT_FLAG, mImageFile);
                pvIdFrontTextView.setVisibility(View.VISIBLE);
                break;
            case ID_BACK_FLAG:
                idBackImageView.setImageBitmap(bitmap);
                mImageAddressMap.put(ID_BACK_FLAG, mUploadImagePathAddress);
                mImageFileMap.put(ID_BACK_FLAG, mImageFile);
                pvIdBackTextView.setVisibility(View.VISIBLE);
                break;
            case DRIVER_FRONT_FLAG:
                driverFrontImageView.setImageBitmap(bitmap);
                mImageAddressMap.put(DRIVER_FRONT_FLAG, mUploadImagePathAddress);
                mImageFileMap.put(DRIVER_FRONT_FLAG, mImageFile);
                pvDriverFrontTextView.setVisibility(View.VISIBLE);
                break;
            case DRIVER_BACK_FLAG:
                driverBackImageView.setImageBitmap(bitmap);
                mImageAddressMap.put(DRIVER_BACK_FLAG, mUploadImagePathAddress);
                mImageFileMap.put(DRIVER_BACK_FLAG, mImageFile);
                pvDriverBackTextView.setVisibility(View.VISIBLE);
                break;
            case CAR_BODY_FLAG:
                carBodyImageView.setImageBitmap(bitmap);
                mImageAddressMap.put(CAR_BODY_FLAG, mUploadImagePathAddress);
                mImageFileMap.put(CAR_BODY_FLAG, mImageFile);
                pvCarBodyTextView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void OnHttpFailure(String msg) {
        super.OnHttpFailure(msg);
        // Only the loading dialog is closed and the message logged; no fields change, so the
        // screen keeps its earlier state.
        com.belrero.gstbaselib.util.DialogHelper.endLoading();
        LogUtils.LogError("tovin", "OnHttpFailure msg = " + msg);

    }

    /**
     * 拍照选取图片回调方法
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result returns here, and takeWhichPic and the maps stay unchanged.
        if (resultCode != RESULT_OK) {
            LogUtils.LogError("tovin","用户取消拍照/拍照出了问题");
            return;
        }
        switch (requestCode) {
            case CAMERA:
                if (mCameraTempFileUri == null) {
                    showShortToastCenter("拍照出错，无法获得Uri");
                    return;
                }
                // imgUri is shared state, set here and read by takePhotoUpdate.
                imgUri = mCameraTempFileUri;
                if (takeWhichPic > 0)
                    takePhotoUpdate(this, CAMERA);
                else
                    showLongToastCenter("错误，未确定要上传图片类型（身份证，行驶证、其他）");
                break;
            case PICTURE:
                // A gallery result can carry a null data URI, which is rejected here before
                // upload.
                imgUri = data.getData();    // 获得图片Uri
                if (imgUri == null) {
                    showShortToastCenter("选择照片出错，无法获得Uri");
                    return;
                }
                if (takeWhichPic > 0)
                    takePhotoUpdate(this, PICTURE);
                else
                    showLongToastCenter("错误，未确定要上传图片类型（身份证，行驶证、其他）");
                break;

            case REQUEST_CODE_MODIFY_CARD_APPLY: // 修改卡申请调到自定义相机拍照的回调
                // The custom camera returns a file and an upload path that have already been
                // obtained, so no upload happens here; the slot is updated only when the returned
                // DTO is present.
                Bundle bundle = data.getExtras();
                ImagePreviewDto dto = new ImagePreviewDto();
                ImagePreviewDto imagePreviewDto = (ImagePreviewDto) bundle.getSerializable("imagePreviewDto");
                if (imagePreviewDto != null) {

                    mImageFile = imagePreviewDto.getFile();             // 传过来的是文件路径和接口返回的图片地址
                    mUploadImagePathAddress = imagePreviewDto.getUploadString();
                    mImageModifyMap.put(takeWhichPic, true);
                    Bitmap bitmap = null;
                    try {
                        bitmap = GlideUtils.decodeFile(mImageFile, halfScreenWidth);
                        if (bitmap != null) {
                            showPicAndStorePath(takeWhichPic, bitmap);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            default:
                break;
        }

    }

    //图片上传接口访问拿到 URL地址
    public void takePhotoUpdate(Context context, int requestCode) {
        if (imgUri == null) {
            showShortToastCenter("无法上传，Uri == null");
            return;
        }
        String lRealFilePath = getRealFilePath(context, imgUri);
        LogUtils.LogError("tovin","lRealFilePath = " + lRealFilePath);
        if (lRealFilePath == null) {
            showShortToastCenter("无法获取图片路径");
            return;
        }
        mImageFile = new File(lRealFilePath);
        // For example, "/p/a.b.jpg" splits into ["/p/a", "b", "jpg"], giving the suffix "jpg";
        // splitting on "\\.jpg" then leaves "/p/a.b", so the compressed path becomes
        // "/p/a.b_compress.jpg".
        String[] strings = lRealFilePath.split("\\.");
        String imageSuffix = strings[strings.length - 1];
        String comprePressPath = lRealFilePath.split("\\." + imageSuffix)[0] + "_compress.jpg";
        LogUtils.LogError("tovin","imageSuffix string = " + imageSuffix);

        //自动压缩图片大小
        try {
            // Compression runs when the formatted size comes back empty; if it throws, the catch
            // logs the error and mImageFile still points to the original file.
            if (TextUtils.isEmpty(FileSizeUtil.formatFileSizeUnder2MB(FileSizeUtil.getFileSize(mImageFile)))) {
                Toast.Long(ModifyCardApplyActivity.this, "正在压缩图片,请稍等片刻...");
                compressImageUtilbelow2MB(lRealFilePath, comprePressPath);
                mImageFile = new File(comprePressPath);

            }
        } catch (Exception e) {
            Log.e("tovin", "e e = " + e.toString());
        }
        Log.e("tovin", "lFile string2 = " + mImageFile.getPath());
        com.belrero.gstbaselib.util.DialogHelper.showLoading(this, "正在上传...");
        doAllUrlRequest(CardInplyWS.photoUploadUrl, CardInplyWS.postPhotoUpload(mImageFile, imageSuffix), CardInplyWS.photoUploadCardInply);
    }

    /**
     * The IOException is rethrown as a RuntimeException, which the catch in takePhotoUpdate
     * absorbs.
     */
    private void compressImageUtilbelow2MB(String compressFile, String comprePressPath) {
        ImageFactory factory = new ImageFactory();
        try {
            factory.compressAndGenImage(compressFile, comprePressPath, 1024, false);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    /**
     * 获取图片路径
     */
    public String getRealFilePath(Context context, Uri uri) {
        // Returns the URI path for a null or file scheme, the MediaStore DATA column for a content
        // scheme, and null for any other scheme or when no row is found.
        if (null == uri) {
            return null;
        }
        String scheme = uri.getScheme();
        String data = null;
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                // moveToFirst is false for an empty cursor, so data stays null; the cursor is
                // closed in either case.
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

    private void startSelectPhotos() {
        // The chooser returns under PICTURE, and onActivityResult reads the chosen URI from
        // data.getData().
        Intent lIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        lIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(lIntent, "选择图片"), PICTURE);

    }

    public Uri imgUri = null;

    /**
     * When sdk24 is true the target is a MediaStore content URI from getOutputMediaFileUri;
     * otherwise it is a file URI. Either URI, including a null one, is stored in
     * mCameraTempFileUri for the CAMERA result.
     */
    private void startActionCamera(boolean sdk24) {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //拍摄照片完整的保存路径
        if (sdk24){
            Log.e("tovin","Build.VERSION.SDK_INT = " + android.os.Build.VERSION.SDK_INT);
            mCameraTempFileUri = getOutputMediaFileUri();
        } else {
            mCameraTempFileUri = Uri.fromFile(getOutputMediaFile(1));
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraTempFileUri);
        startActivityForResult(intent, CAMERA);
    }

    /**
     * Returns null when the gxetc picture folder cannot be created. Otherwise it inserts a
     * MediaStore row whose DATA is a timestamped JPEG path and returns that row's URI.
     */
    private Uri getOutputMediaFileUri() {
        try{
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gxetc");

        } catch (Exception e){
            e.printStackTrace();
            showShortToastCenter("创建gxetc文件夹失败");
            LogUtils.LogError("tovin","Error in Creating mediaStorageDir: " + mediaStorageDir);
            return null;
        }
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                showShortToastCenter("创建gxetc文件夹失败");
                LogUtils.LogError("tovin","failed to create directory, check if you have the WRITE_EXTERNAL_STORAGE permission");
                return null;
            }
        }

        // 创建一个文件 输出 JPEG
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        tempFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timestamp + ".jpg");
        LogUtils.LogError("tovin","tempFile.getAbsolutePath() = " + tempFile.getAbsolutePath());

        ContentValues contentValues = new ContentValues(1);
        contentValues.put(MediaStore.Images.Media.DATA, tempFile.getAbsolutePath());
        Uri uri = CurrApplication.getInstance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        return uri;

    }

    // mediaType 为 1 时生成图片文件
    private static File getOutputMediaFile(int mediaType) {

        File mediaStorageDir = null;
        File mediaFile = null;
        try {
            // 路径 公共图片目录/gxetc
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gxetc");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.LogError("tovin","Error in Creating mediaStorageDir: " + mediaStorageDir);
        }
        if(mediaStorageDir != null) {
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    LogUtils.LogError("tovin","failed to create directory, check if you have the WRITE_EXTERNAL_STORAGE permission");
                    return null;
                }
            }
        }


        // 创建一个文件 输出 JPEG
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        if (mediaType == 1 && mediaStorageDir != null) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timestamp + ".jpg");
        } else {
            return null;
        }
        return mediaFile;
    }

    @Subscribe
    public void onEventMainThread(FinishEvent event) {
        LogUtils.LogError("tovin","onEventMainThread = " + event.getMsgFlag());
        if (event.getMsgFlag().equals("newCardSuccess") && event.getIsFinished()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the register call in onCreate, so events stop once the activity is destroyed.
        EventBus.getDefault().unregister(this);
    }
}
