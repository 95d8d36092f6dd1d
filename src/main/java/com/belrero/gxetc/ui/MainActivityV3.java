/*
 * Drives the home screen. On creation it sizes the status-bar spacer views, wires one click
 * handler to the tiles, offers a GPS settings prompt on the first run, requests any permissions
 * not yet granted, and starts an auto-login from saved credentials. Every server call goes out
 * through doRequest and comes back through OnHttpTaskComplete, which branches on the task id. A
 * successful login stores the user in CurrApplication and then chains the push-id upload, the
 * login-password check and the first card-list page. Cards collect in the static cardMDLList,
 * which tiles hand on, at most ten at a time, to later screens.
 */
package com.belrero.gxetc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.lidroid.xutils.util.LogUtils;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.fastChargeActivity.FastChargeConnectNewActivity;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.model.MessageListMDL;
import com.belrero.gxetc.model.UserMDL;
import com.belrero.gxetc.quancunActivitryV2.QuanCunConnectNewActivity;
import com.belrero.gxetc.utils.StatusBarUtil;
import com.belrero.gxetc.webservice.ActivityWS;
import com.belrero.gxetc.webservice.CardWS;
import com.belrero.gxetc.webservice.PushMessageWS;
import com.belrero.gxetc.webservice.UserInfoWS;
import com.belrero.gxetc.webservice.UserWS;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.locmap.model.LocationMDL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MainActivityV3 extends BaseActivity {

    LinearLayout ll_item1;

    LinearLayout ll_item2;

    LinearLayout ll_item3;

    LinearLayout ll_item5;

    LinearLayout ll_item6;

    LinearLayout ll_item7;

    LinearLayout ll_item8;

    LinearLayout ll_item9;

    LinearLayout ll_item10;

    LinearLayout ll_fast_charge;

    LinearLayout ll_deal_log;

    FrameLayout messageCenter;

    ImageView accout_point;
    TextView account_point_no;

    //当前账户下的卡列表
    public static List<CardMDL> cardMDLList;
    /**
     * Set once the page just received equals the server's totalPage; while true, getCardList sends
     * nothing. Only the hasNewCard branch in onResume resets it.
     */
    boolean isCardListEnd = false;
    /**
     * Number of the last card page requested. getCardList pre-increments it, so the first request
     * after a reset asks for page 1.
     */
    int pageNo = 0;
    /**
     * Starts true and is set to false at the end of every onResume.
     */
    boolean isFirstLoad = true;


    /**
     * Filled by autoLogin from the login preferences; both are empty strings when nothing was
     * saved.
     */
    private String key;
    private String token;
    /**
     * The GlobalData.File_Login_Name preferences, assigned in autoLogin.
     */
    SharedPreferences sp;

    //GPS设置页面请求码
    private int GPS_REQUEST_CODE = 10;

    /**
     * Spacer views whose heights setStatusBarHeight derives from the system status-bar height.
     */
    View statusBarView;
    View statusBarHeightView;

    /**
     * Link of the last banner entry parsed from the queryActivity reply; each entry overwrites it.
     */
    private String goToUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayoutWithoutTitle(R.layout.activity_main_v3);
        setStatusBarHeight();
        initView();
        needGPSTips();
        beginPermissionRequest();
        // Sends the connect request; every step that needs a logged-in user follows from its
        // reply.
        autoLogin();//自动登录

        // GlobalData.imgUrls outlives this activity, so the banner query is sent only while it is
        // empty; otherwise the stored GlobalData.imgUrl is shown at once.
        if (GlobalData.imgUrls.isEmpty()) {
            getBannerViewImg();
        } else {
            initBannerView();
        }
    }

    /**
     * 获取广告图片列表
     */
    private void getBannerViewImg() {
        // Passes the argument "5" to the activity query; the reply is handled in the
        // ActivityWS.queryActivity branch of OnHttpTaskComplete.
        doRequest(ActivityWS.url, ActivityWS.getQueryActivityParam("5"), ActivityWS.queryActivity);
    }

    /*设置沉浸式状态栏*/
    private void setStatusBarHeight() {
        statusBarView = findViewById(R.id.statusBarView);
        statusBarHeightView = findViewById(R.id.statusBarHeightView);
        // Each height is the status-bar height plus a fixed pixel offset; a 60 px status bar gives
        // 130 and 70. This runs in onCreate before the first layout pass, so the new heights take
        // effect without a layout request.
        statusBarView.getLayoutParams().height =   StatusBarUtil.getStatusBarHeight(this)+70;
        statusBarHeightView.getLayoutParams().height = StatusBarUtil.getStatusBarHeight(this)+10;
    }

    /**
     * 获取当前登录用户的消息数量以展示小红点
     */
    private void getMessage() {
        // Skipped with no user, because the request needs the user's key and token. The reply's
        // unread counts drive the badge in the PushMessageWS.category branch.
        if (CurrApplication.user!=null){
            doRequest(PushMessageWS.url,
                    PushMessageWS.categoryParams(CurrApplication.user.getKey(), CurrApplication.user.getToken()),
                    PushMessageWS.category);
        }
    }

    /**广告图片显示
     * */
    private Activity activity = this;
    /**
     * Shows GlobalData.imgUrl, the most recently stored banner image. The banner loop calls it
     * once per entry, so the last entry is the one left on screen.
     */
    private void initBannerView() {
        ImageView bannerImg = (ImageView) findViewById(R.id.bannerImg);

        // Glide loads the image asynchronously and ties the request to this activity's lifecycle.
        Glide.with(activity)
                .load(GlobalData.imgUrl)
                .into(bannerImg);
    }

    /**
     * 展示GPS提示消息
     */
    private void needGPSTips() {
        // "isGPSTip" defaults to true, so only the first run reaches openGPSSettings.
        SharedPreferences sharedPreferences = getSharedPreferences("shared",MODE_PRIVATE);
        boolean isFirst = sharedPreferences.getBoolean("isGPSTip",true);
        if (isFirst) {
            // Cleared before the dialog appears, so the prompt never repeats, even if the user
            // cancels or GPS stays off. commit writes synchronously.
            sharedPreferences.edit().putBoolean("isGPSTip",false).commit();
            openGPSSettings();
        }
    }

    /**
     * 打开GPS设置页面
     */
    private void openGPSSettings() {
        // No dialog at all when the GPS provider is already on.
        if (!checkGPSIsOpen()) {
            // Not cancelable, so the dialog closes only through one of its two buttons.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notifyTitle)
                    .setMessage(R.string.gpsNotifyMsg)
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                    .setPositiveButton(R.string.setting,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // The settings screen's return is delivered to
                                    // onActivityResult with GPS_REQUEST_CODE.
                                    startActivityForResult(intent, GPS_REQUEST_CODE);

                                }
                            }).setCancelable(false).show();
        }
    }


    /**
     * 判断GPS是否开启
     *
     * @return true 表示开启
     */
    private boolean checkGPSIsOpen() {
        boolean isOpen;
        // Only the GPS provider counts here; network-based location being on still yields false.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        isOpen = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isOpen;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen returns whether or not GPS was switched on; this branch only logs.
        if (requestCode == GPS_REQUEST_CODE){
            LogUtils.LogError("lenita","已经开启GPS");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on a new thread after a one-second sleep on every onStart; getMessage only sends
        // the request, and its reply is handled in OnHttpTaskComplete.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupted sleep is printed, and the message query is still sent.
                    e.printStackTrace();
                }
                getMessage();
            }
        }).start();
    }

    /**
     * 第一次进入以及每次回到首页会调用
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtils.i("mainactivity onresume");
        // postRegisterId and fillPwd read the user's key and token, so they run here only after a
        // login. On a first launch the connect reply issues the same calls.
        if (CurrApplication.user != null ) {
            //重新上传推送ID
            if (CurrApplication.registrationId != null && !CurrApplication.postRegisterId){
                postRegisterId();
                LogUtils.i("mainactivity post register id");
            }
            //查询是否已设置登录密码
            if (!GlobalData.fillPWD){
                fillPwd();
                LogUtils.i("mainactivity fillpwd");
            }
        }

        // Resets paging and logs in again so the card list is rebuilt from page 1. The flag is
        // then cleared, so this happens once per card operation.
        if (GlobalData.hasNewCard) {//true 代表有办卡操作
            cardMDLList.clear();
            pageNo = 0;
            isCardListEnd = false;
            autoLogin();
            GlobalData.hasNewCard = false;
        }
        isFirstLoad = false;

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Finds the tiles and badge views and attaches the shared clickListener. It also creates a
     * fresh cardMDLList, replacing whatever the static field held before.
     */
    private void initView() {
        ll_item1 = (LinearLayout) findViewById(R.id.ll_item1);
        ll_item2 = (LinearLayout) findViewById(R.id.ll_item2);
        ll_item3 = (LinearLayout) findViewById(R.id.ll_item3);
        ll_item5 = (LinearLayout) findViewById(R.id.ll_item5);
        ll_item6 = (LinearLayout) findViewById(R.id.ll_item6);
        ll_item7 = (LinearLayout) findViewById(R.id.ll_item7);
        ll_item8 = (LinearLayout) findViewById(R.id.ll_item8);
        ll_item9 = (LinearLayout) findViewById(R.id.ll_item9);
        ll_item10 = (LinearLayout) findViewById(R.id.ll_item10);
        ll_fast_charge = (LinearLayout) findViewById(R.id.ll_fast_charge);
        ll_deal_log = (LinearLayout) findViewById(R.id.ll_deal_log);
        messageCenter = (FrameLayout) findViewById(R.id.message_center);

        messageCenter.setOnClickListener(clickListener);//消息中心

        ll_item1.setOnClickListener(clickListener);//余额查询
        ll_item2.setOnClickListener(clickListener);//网点查找
        ll_item3.setOnClickListener(clickListener);//过亭记账

        ll_item5.setOnClickListener(clickListener);
        ll_item6.setOnClickListener(clickListener);//发票管理
        ll_item7.setOnClickListener(clickListener);//最新活动
        ll_item8.setOnClickListener(clickListener);
        ll_item10.setOnClickListener(clickListener);

        ll_fast_charge.setOnClickListener(clickListener);
        ll_deal_log.setOnClickListener(clickListener);


        accout_point = (ImageView) findViewById(R.id.accout_point);
        account_point_no = (TextView) findViewById(R.id.account_point_no);

        // The click cases and onResume's clear use this list, so initView must run first in
        // onCreate.
        cardMDLList = new ArrayList<>();
    }

    /**
     * Dispatches on view id. Tiles that need an account call checkLoginAndBindActivity, which has
     * already opened the login or bind-card screen when it returns false, so the handler just
     * returns.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.message_center://消息中心
                    // Guests are sent to login instead of the message centre.
                    if (CurrApplication.user!=null){
                        openActivity(InfoActivity.class);
                    }else {
                        openActivity(UserLoginNewActivity.class);
                    }

                    break;
                case R.id.ll_item1://余额查询
                    openActivity(BalanceQueryConnectActivity.class);
                    break;
                case R.id.ll_item2://网点查找
                    openActivity(NetworkMapActivity.class);
                    break;
                case R.id.ll_item3://过亭记帐
                    openActivity(PassChargeActivity_1.class);
                    break;
                case R.id.ll_item5:
                    if (!checkLoginAndBindActivity())
                        return;
                    // With a bound account but no cards loaded, the tap does nothing; the ll_item8
                    // case shows a toast instead.
                    if (cardMDLList.size() > 0) {
                        Bundle bundle = new Bundle();
                        List<CardMDL> mdls = getMdls(cardMDLList);//取前10张卡
                        bundle.putString("isFromMainActivity", "true");
                        // getMdls returns an ArrayList, which is Serializable, so this cast
                        // succeeds.
                        bundle.putSerializable("cardMDLList", (Serializable) mdls);
                        openActivity(PassListActivity.class, bundle);
                    }

                    break;
                case R.id.ll_item6://发票管理
                    if (!checkLoginAndBindActivity())
                        return;
                    openActivity(InvoiceListActivity.class);
                    break;
                case R.id.ll_item7://最新活动
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "22");
                    openActivity(NewsCommonActivity.class, bundle);
                    break;
                case R.id.ll_item8:
                    if (!checkLoginAndBindActivity())
                        return;
                    if (cardMDLList.size() > 0) {
                        Bundle cardbundle = new Bundle();
                        List<CardMDL> mdls = getMdls(cardMDLList);//取前10张卡
                        cardbundle.putString("isFromMainActivity", "true");
                        cardbundle.putSerializable("cardMDLList", (Serializable) mdls);
                        openActivity(CardListActivity.class, cardbundle);
                    } else {
                        showShortToastCenter("当前账户下没有卡片！");
                    }
                    break;
                case R.id.ll_item9:
                    Bundle b = new Bundle();
                    // Tells ServiceActivity which screen opened it.
                    b.putString("from", "MainActivityV3");
                    openActivity(ServiceActivity.class, b);
                    break;
                case R.id.ll_item10://打开微信小程序
                    // Builds a launch request for the release build of a WeChat mini program and
                    // hands it to WeChat through the open SDK.
                    IWXAPI api = WXAPIFactory.createWXAPI(getBaseContext(), "YOUR_WECHAT_APP_ID");
                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                    req.userName = "YOUR_MINI_PROGRAM_ID"; // 填小程序原始id
                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                    api.sendReq(req);
                    break;
                case R.id.ll_fast_charge:
                    // Unlike the other account tiles, this one does not use
                    // checkLoginAndBindActivity. bindType "0" opens the fast-charge screen with
                    // true and "2" with false, while any other value does nothing.
                    if (CurrApplication.user == null) {
                        showLoginDialog();
                    } else {
                        if (CurrApplication.user.getBindType().equals("0")) {
                            FastChargeConnectNewActivity.openActivity(MainActivityV3.this,true,null);
                        } else if (CurrApplication.user.getBindType().equals("2")) {
                            FastChargeConnectNewActivity.openActivity(MainActivityV3.this,false,null);
                        }
                    }
                    break;
                case R.id.ll_load_card://圈存
                    if (!checkLoginAndBindActivity())
                        return;
                    // Passes the whole card list rather than the ten-card subset.
                    QuanCunConnectNewActivity.openActivity(MainActivityV3.this,cardMDLList,1);

                    break;
                case R.id.ll_deal_log://查看过亭记录
                    if (!checkLoginAndBindActivity())
                        return;
                    openActivity(TransactionHistoryActivity.class);
                    break;
                case R.id.ll_air_charge:
                    if (!checkLoginAndBindActivity())
                        return;
                    Bundle bundleAir = new Bundle();
                    // An empty card list is passed on as an empty list.
                    List<CardMDL> mdls = getMdls(cardMDLList);//取前10张卡
                    bundleAir.putSerializable("cardMDLList",(Serializable) mdls);
                    openActivity(AirChargeActivity.class,bundleAir);


                    break;
            }
        }
    };

    /**
     * 更新registrationid
     */
    public void postRegisterId() {
        // Both callers check that CurrApplication.user is not null first. A successful reply sets
        // CurrApplication.postRegisterId in the changeRegisterId branch.
        LogUtils.i("MainActivity post registerid");
        doRequest(UserInfoWS.url_version_control, UserInfoWS.changeRegisterIdParams(CurrApplication.user.getKey(),
                        CurrApplication.user.getToken(),CurrApplication.registrationId),
                UserInfoWS.changeRegisterId);
    }

    /**
     * 查询用户是否填写登录密码
     */
    public void fillPwd(){
        // Needs a logged-in user. The reply's "pwd" value is stored in GlobalData.fillPWD, and
        // false opens fillPwdDialog.
        doRequest(UserInfoWS.url_version_control, UserInfoWS.fillPwdParams(CurrApplication.user.getKey(),CurrApplication.user.getToken()),
                UserInfoWS.fillPwd);
    }

    /**
     *未设置登录密码提示dialog
     */
    public void fillPwdDialog(){
        // The left button only dismisses. The right one opens ForgetLoginPwdActivity with isOldPwd
        // false and the user's mobile number.
        DialogHelper.showComfirmDialog(this, "取消", "去设置", "您的账户尚未设置登录密码", new ComfirmDialog.DialogOnclick() {

            @Override
            public void PerDialogclick(ComfirmDialog dialogView) {
                dialogView.dismiss();
            }
        }, new ComfirmDialog.DialogOnclick() {

            @Override
            public void PerDialogclick(ComfirmDialog dialogView) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isOldPwd", false);
                bundle.putString("mobile", CurrApplication.user.getMobile());
                dialogView.dismiss();
                openActivity(ForgetLoginPwdActivity.class, bundle);
            }
        });
    }


    /**
     * 首页自动登录
     */
    private void autoLogin() {
        com.blankj.utilcode.util.LogUtils.e("autoLogin》》》》》》");
            key="";
            token="";
        // Credentials come from the login preferences file; both default to empty strings.
        sp = getSharedPreferences(GlobalData.File_Login_Name, MODE_PRIVATE);
        key = sp.getString(GlobalData.Login_Key, "");
        token = sp.getString(GlobalData.Login_Token, "");
        try {
            // The connect request goes out only when both key and token are non-empty; otherwise
            // it just logs, and CurrApplication.user is left unchanged.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(token)) {
                doRequest(UserWS.url, UserWS.connectParams(key, token), UserWS.connect);
            } else {
                com.blankj.utilcode.util.LogUtils.e("autoLogin key》》》》》》null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * cardList获取请求
     */
    private void getCardList() {
        // Each call asks for the page after pageNo. It is called only from the connect reply, so
        // each login loads one page.
        if (!isCardListEnd) {
            // The loading dialog is closed by DialogHelper.endLoading at the top of
            // OnHttpTaskComplete.
            DialogHelper.showLoading(this, "");
            // Reads the credentials from the preferences again instead of using the key and token
            // fields.
            SharedPreferences sp = getSharedPreferences(GlobalData.File_Login_Name, MODE_PRIVATE);
            final String key = sp.getString(GlobalData.Login_Key, "");
            final String token = sp.getString(GlobalData.Login_Token, "");
            doRequest(CardWS.url,
                    CardWS.getCardListParams(key,
                            token,
                            Integer.toString(++pageNo)),
                    CardWS.getCardList);
        }
    }

    /**
     * 取卡列表中的前10张卡
     * @param result
     * @return
     */
    private List<CardMDL> getMdls(List<CardMDL> result) {
        // Copies at most the first ten cards into a new list: 13 cards give 10, 4 give 4, and an
        // empty input gives an empty list. The local name hides the static field.
        List<CardMDL> cardMDLList = new ArrayList<>();
        int num = result.size() > 10 ? 10 : result.size();
        for (int i = 0; i < num; i++) {
            CardMDL cardMDL = result.get(i);
            cardMDLList.add(cardMDL);
        }
        return cardMDLList;
    }

    @Override
    public void OnHttpFailure(String msg) {
        super.OnHttpFailure(msg);
    }

    @Override
    public void OnHttpNetWork(String msg) {
        super.OnHttpNetWork(msg);
    }

    @Override
    public void OnHttpTaskComplete(String result, String taskid) {
        // Runs for every reply, whether or not a loading dialog was shown for it.
        DialogHelper.endLoading();
        // Parsed once; each branch reads its fields from this object.
        JSONObject object = JSONObject.parseObject(result);
        if (taskid.equals(UserWS.connect)) {
            if (!checkX(result))
                return;
            // Any "result" value other than the string "true" counts as failure and goes to
            // showMsg.
            if ("true".equals(FastJsonUtils.getString(object, "result"))) {
                // A null UserMDL leaves the current user and the cards untouched.
                UserMDL user = FastJsonUtils.parseObjectJSON(object.getString("loginDTO"), UserMDL.class);
                if (user != null) {
                    // Set first, because postRegisterId and fillPwd read the key and token from
                    // CurrApplication.user.
                    CurrApplication.user = user;
                    if (CurrApplication.registrationId != null && !CurrApplication.postRegisterId){
                        postRegisterId();
                    }
                    if (!GlobalData.fillPWD){
                        fillPwd();
                    }
                    getCardList();
                }
            } else {
                showMsg(object);
            }
        } else if(taskid.equals(ActivityWS.queryActivity)){
            boolean status = "true".equals(FastJsonUtils.getString(object, "result"));
            if (status) {
                JSONArray array = object.getJSONArray("list");
                String image;
                String url;
                // Each entry appends its image to GlobalData.imgUrls and overwrites
                // GlobalData.imgUrl and goToUrl. With entries A then B, imgUrls ends as [A, B] and
                // the view shows B.
                for (int i = 0; i < array.size(); i++) {
                    LogUtils.LogError("lenita","获取图片返回："+array.get(i));
                    JSONObject object1 = array.getJSONObject(i);
                    image = object1.getString("image");
                    url = object1.getString("url");
                    GlobalData.imgUrl = image;
                    GlobalData.imgUrls.add(image);
                    goToUrl = url;
                    initBannerView();//获取成功之后才可展示图片
                }
            }
        } else if (taskid.equals(CardWS.getCardList)) {
            if (!checkX(result))
                return;
            if ("true".equals(FastJsonUtils.getString(object, "result"))) {
                // Page 1 replaces the list; later pages are appended.
                if (pageNo == 1) {
                    cardMDLList.clear();
                }
                // Example: with pageNo 1 and totalPage 1, paging ends. With totalPage 0, pageNo 1
                // never matches, so isCardListEnd stays false.
                int countPage = Integer.parseInt(FastJsonUtils.getString(object, "totalPage"));//总页数，当与pageNo相等时停止继续查询

                if (pageNo == countPage) {
                    isCardListEnd = true;
                }
                String card = FastJsonUtils.getString(object, "list");
                List<CardMDL> cardMDLs = new ArrayList<>();
                cardMDLs = JSON.parseArray(card, CardMDL.class);
                // A missing or unparsable "list" yields null, and nothing is added.
                if (cardMDLs != null)
                    cardMDLList.addAll(cardMDLs);

            } else {
               showMsg(object);
            }
        }else if(taskid.equals(UserInfoWS.fillPwd)){
            if (!checkX(result))
                return;
            if ("true".equals(FastJsonUtils.getString(object, "result"))) {
                GlobalData.fillPWD = object.getBoolean("pwd");
                if (!GlobalData.fillPWD){
                    fillPwdDialog();
                }
            }else {
                LogUtils.i(FastJsonUtils.getString(object, "message"));
            }
        }else if(taskid.equals(UserInfoWS.changeRegisterId)){
            // Only a "true" result marks the id as uploaded; any other reply leaves it to be
            // retried on a later resume.
            if ("true".equals(FastJsonUtils.getString(object, "result"))) {
                CurrApplication.postRegisterId = true;
            }
        }else if (taskid.equals(PushMessageWS.category)){//显示当前用户的未读消息小红点
            if ("true".equals(FastJsonUtils.getString(object, "result"))) {
                LogUtils.LogError("lenita", "获取消息列表返回：" + result);
                String list = FastJsonUtils.getString(object, "list");
                List<MessageListMDL> messageListMDLs = new ArrayList<>();
                messageListMDLs = JSON.parseArray(list, MessageListMDL.class);
                int totalMessageCount = 0;
                // Adds up unReadCount over all categories and skips null entries. Counts "2", "0"
                // and "5" give 7, so the badge shows "7".
                if (messageListMDLs != null && messageListMDLs.size() > 0) {
                    for (int i = 0; i < messageListMDLs.size(); i++) {
                        if (messageListMDLs.get(i) != null) {
                            totalMessageCount += Integer.parseInt(messageListMDLs.get(i).getUnReadCount());
                        }
                    }
                }
                LogUtils.LogError("lenita", "totalMessageCount：" + totalMessageCount);
                if (totalMessageCount > 0) {
                    accout_point.setVisibility(View.VISIBLE);
                    account_point_no.setText(totalMessageCount + "");
                } else {
                    // INVISIBLE hides the dot but keeps its layout space.
                    accout_point.setVisibility(View.INVISIBLE);
                    account_point_no.setText("");
                }
            }
        }

    }


    /**
     * 定位完成后保存位置并关闭定位
     *
     * @param mlocation
     */
    @Override
    public void afterLocation(LocationMDL mlocation) {
        // Stores the latest fix in CurrApplication.mlocation, then calls closeLocation.
        super.afterLocation(mlocation);
        CurrApplication.mlocation = mlocation;
        closeLocation();

    }


    /**
     * 判断用户是否登录以及是否绑卡，否的话跳转不同界面
     * @return true 代表可以进行后续操作  false代表不能进行后续操作
     */
    private Boolean checkLoginAndBindActivity() {
        // Returns true only for a logged-in user with bindType "2". A guest is sent to login.
        // bindType "0" opens BindCardActivity with type "1". Any other value returns false without
        // opening anything.
        if (CurrApplication.user == null) {
            openActivity(UserLoginNewActivity.class);
            return false;
        } else {
            if (CurrApplication.user.getBindType().equals("0")) {
                Bundle bundle = new Bundle();
                bundle.putString("type", "1");
                openActivity(BindCardActivity.class, bundle);
                return false;
            } else if (CurrApplication.user.getBindType().equals("2")) {
                return true;
            }
        }
        return false;
    }
    /**
     * Request code for the permission dialog; onRequestPermissionsResult only logs, whatever this
     * code is.
     */
    private final static int PERMISSON_REQUESTCODE = 11111;

    /**需要进行检测的权限数组*/
    protected String[] needPermissions = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.NFC,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.CHANGE_NETWORK_STATE,
            android.Manifest.permission.ACCESS_WIFI_STATE,
            android.Manifest.permission.CHANGE_WIFI_STATE,
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * 开始提交请求权限
     */
    protected void beginPermissionRequest() {
        // Only permissions not yet granted are requested. WRITE_EXTERNAL_STORAGE appears twice in
        // needPermissions, so when it is denied it is requested twice in the same call.
        List<String> mPermissionList = findDeniedPermissions(needPermissions);
        if (mPermissionList != null && mPermissionList.size() > 0) {
            LogUtils.LogError("beginPermissionRequest", "check permission  beginPermissionRequest()");
            // toArray fills tmpList in place because its size matches the list exactly.
            String[] tmpList = new String[mPermissionList.size()];
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(tmpList), PERMISSON_REQUESTCODE);
        }
    }

    /**
     * 获取权限集中需要申请权限的列表
     */
    private List<String> findDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissonList = new ArrayList<>();
        for (String perm : permissions) {
            // On devices where runtime permissions do not apply, every check passes and the list
            // comes back empty.
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissonList.add(perm);
            }
        }
        return needRequestPermissonList;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] paramArrayOfInt) {
        // The grant results are not inspected; later features run whether or not access was given.
        super.onRequestPermissionsResult(requestCode, permissions, paramArrayOfInt);
        LogUtils.LogError("onRequestPermissionsResult", "onRequestPermissionsResult");
    }


}
