/*
 * Shows the home screen of a card app: a swipeable gallery of the user's cards, shortcut tiles,
 * and a login or bind prompt when there is nothing to show. onCreate builds the views, may show a
 * one-time GPS prompt, fixes the bill month to the previous calendar month and requests missing
 * permissions. onResume reloads on first load or when a refresh is flagged: autoLogin sends saved
 * credentials, and a successful connect reply sets the user and fetches card page 1. Each card
 * page appends to mdls and GalleryView together and requests one month bill per card. Replies come
 * back through OnHttpTaskComplete, keyed by the type string, and month-bill replies use the card's
 * gallery position as that type.
 */
package com.belrero.gxetc.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.MainCardAdapter;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.model.UserMDL;
import com.belrero.gxetc.quancunActivitryV2.QuanCunConnectNewActivity;
import com.belrero.gxetc.webservice.CardWS;
import com.belrero.gxetc.webservice.UserInfoWS;
import com.belrero.gxetc.webservice.UserWS;
import com.belrero.gxetc.widget.PointView;
import com.belrero.gxetc.widget.ZoomOutPageTransformer;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.lib.sys.SystemUtil;
import com.belrero.locmap.model.LocationMDL;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The pager shows cards in groups of ten. The PointView shows one dot per card of the current
 * group, and currentPage numbers the groups from 1.
 */
public class MainActivity extends BaseActivity {

    LinearLayout ll_item1;
    LinearLayout ll_item2;
    LinearLayout ll_item3;
    LinearLayout ll_item4;
    LinearLayout ll_item5;
    LinearLayout ll_item6;
    LinearLayout ll_item7;
    LinearLayout ll_item8;
    LinearLayout ll_air_charge;
    LinearLayout ll_load_card;
    LinearLayout ll_deal_log;
    TextView tv_nocard;
    TextView tv_tips;
    private ViewPager mViewPager;
    private List<View> GalleryView;
    private RelativeLayout rl_gallery;
    private RelativeLayout rl_nocard;
    private MainCardAdapter adapter;
    /**
     * Cards in load order; GalleryView holds one view per card at the same index, since both are
     * cleared on page 1 and appended in the same loop.
     */
    List<CardMDL> mdls;
    int GalleryHeight = 0;
    /**
     * Last requested card page. getCardList pre-increments it, so 0 means nothing requested yet
     * and the first request asks for page 1.
     */
    int pageNo = 0;
    int currentPage = 1;
    int lastPage = 1;
    /**
     * Card total reported by the server, used to size the dot row of the last group.
     */
    int totalCnt = 0;
    PointView point;
    /**
     * Bill month as "yyyy-MM", computed once in onCreate and sent with every month-bill request.
     */
    String month;
    Date now;
    SharedPreferences sp;
    private String token;
    private String key;
    /**
     * Set once the page just received equals the server's totalPage; it stops further card-page
     * requests.
     */
    boolean isCardListEnd = false;
    boolean isFirstLoad = true;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayoutWithoutTitle(R.layout.activity_main);
        initView();
        needGPSTips();
        //加载默认月
        now = new Date();
        // Moving to day 1 before subtracting keeps the result inside the previous month: from the
        // 31st, a month back could name a day the previous month lacks, and Date would roll it
        // forward into the current month. In January, month -1 is normalised to December of the
        // year before.
        now.setDate(1);
        now.setMonth(now.getMonth() - 1);
        month = sdf.format(now);

        // Runs on every creation, but asks only for permissions not yet granted.
        beginPermissionRequest();

    }

    //判断是否需要提示
    private void needGPSTips() {
        // A separate preferences file from the login one read in autoLogin.
        SharedPreferences sp = getSharedPreferences("shared", Context.MODE_PRIVATE);
        // The flag is cleared before the GPS check, so the prompt is considered only on the first
        // launch, and not at all if GPS was already on then.
        if (sp.getBoolean("isGPSTip", true)) {
            //将提示标志位设置为false，下次不再提示
            sp.edit().putBoolean("isGPSTip", false).commit();
            openGPSSettings();
        }

    }

    //GPS设置
    private void openGPSSettings() {
        if (!checkGPSIsOpen()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notifyTitle)
                    .setMessage(R.string.gpsNotifyMsg)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // The result returns to onActivityResult under GPS_REQUEST_CODE.
                            startActivityForResult(intent, GPS_REQUEST_CODE);
                        }
                    }).setCancelable(false).show();
        }
    }

    private boolean checkGPSIsOpen() {
        boolean isOpen;
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isOpen;
    }

    /**
     * Request code that lets onActivityResult recognise the return from location settings.
     */
    private int GPS_REQUEST_CODE = 10;
    private static final int PERMISSON_REQUESTCODE = 11111;
    protected String[] needPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.NFC,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * 开启GPS设置返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs; resultCode is not read and GPS is not checked again, so the log appears
        // whether or not GPS was turned on.
        if (requestCode == GPS_REQUEST_CODE) {
            LogUtils.LogError("MainActivity", "已经开启GPS");
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // isNeedRrfresh and setNeedRrfresh belong to the base class. The flag is cleared here, so
        // later resumes skip the reload until it is set again.
        if (isFirstLoad || isNeedRrfresh()) {//首次加载或需要刷新
            if (CurrApplication.user == null) {
                // With no user the card list is emptied and the login prompt shown, yet autoLogin
                // still runs and may restore the user from saved credentials.
                loadNoLogin();
            } else {
                // Resetting to 0 makes the next getCardList ask for page 1, whose reply clears the
                // old cards and views instead of appending.
                pageNo = 0;
            }
            isCardListEnd = false;
            isFirstLoad = false;
            setNeedRrfresh(false);
            autoLogin();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    private void initView() {
        ll_item1 = (LinearLayout) findViewById(R.id.ll_item1);
        ll_item2 = (LinearLayout) findViewById(R.id.ll_item2);
        ll_item3 = (LinearLayout) findViewById(R.id.ll_item3);
        ll_item4 = (LinearLayout) findViewById(R.id.ll_item4);
        ll_item5 = (LinearLayout) findViewById(R.id.ll_item5);
        ll_item6 = (LinearLayout) findViewById(R.id.ll_item6);
        ll_item7 = (LinearLayout) findViewById(R.id.ll_item7);
        ll_item8 = (LinearLayout) findViewById(R.id.ll_item8);
        ll_air_charge = (LinearLayout) findViewById(R.id.ll_air_charge);
        ll_load_card = (LinearLayout) findViewById(R.id.ll_load_card);
        ll_deal_log = (LinearLayout) findViewById(R.id.ll_deal_log);

        tv_nocard = (TextView) findViewById(R.id.tv_nocard);
        tv_tips = (TextView) findViewById(R.id.tv_tips);
        tv_nocard.setOnClickListener(clickListener);
        ll_item1.setOnClickListener(clickListener);
        ll_item2.setOnClickListener(clickListener);
        ll_item3.setOnClickListener(clickListener);
        // Hidden and given no listener, so this view never reaches the ll_item4 branch of
        // clickListener.
        ll_item4.setVisibility(View.INVISIBLE);
        ll_item5.setOnClickListener(clickListener);
        ll_item6.setOnClickListener(clickListener);
        ll_item7.setOnClickListener(clickListener);
        ll_item8.setOnClickListener(clickListener);
        ll_air_charge.setOnClickListener(clickListener);
        ll_load_card.setOnClickListener(clickListener);
        ll_deal_log.setOnClickListener(clickListener);

        mdls = new ArrayList<>();
        rl_gallery = (RelativeLayout) findViewById(R.id.rl_gallery);
        rl_nocard = (RelativeLayout) findViewById(R.id.rl_nocard);

        mViewPager = (ViewPager) findViewById(R.id.vp_pager);
        point = (PointView) findViewById(R.id.point);

        GalleryView = new ArrayList<View>();

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                //更新页码
                lastPage = currentPage;
                // Groups of ten positions: position 13 gives page 2, position 9 gives page 1.
                currentPage = (position / 10) + 1;
                // Moving back always shows ten dots, since every earlier group is full. Moving
                // forward into the last group shows totalCnt % 10 dots, so 23 cards give 3 dots on
                // page 3. With 20 cards the last group is page 2, which does not equal 20/10+1 =
                // 3, so it keeps ten dots.
                if (currentPage < lastPage) {
                    //左滑
                    point.setPoints(10, R.drawable.rb_point_main_selector);
                    setSelectSplot(0);
                } else if (currentPage > lastPage) {
                    //右滑
                    if (currentPage == (totalCnt / 10) + 1) {
                        point.setPoints(totalCnt % 10, R.drawable.rb_point_main_selector);
                    } else {
                        point.setPoints(10, R.drawable.rb_point_main_selector);
                    }
                }
                // Overrides the dot set just above; position 9 selects dot 9 and position 13
                // selects dot 3.
                setSelectSplot(position);
                // The next page is fetched only when the user reaches the last loaded card and
                // every page so far was full. For example, pageNo 2 with 20 views at position 19
                // requests page 3.
                if (!isCardListEnd && position == GalleryView.size() - 1 && GalleryView.size() == pageNo * 10) {
                    getCardList();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


    }

    /**
     * Needs CurrApplication.user set; it is called only from the connect reply, which has just set
     * it. The changeRegisterId reply marks the id as sent.
     */
    public void postRegisterId() {
        LogUtils.i("MainActivity post registerid");
        doRequest(UserInfoWS.url_version_control, UserInfoWS.changeRegisterIdParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), CurrApplication.registrationId), UserInfoWS.changeRegisterId);
    }


    //是否设置密码
    public void fillPwd() {
        // The reply, type fillPwd, stores the "pwd" flag and shows fillPwdDialog when no password
        // is set.
        doRequest(UserInfoWS.url_version_control, UserInfoWS.fillPwdParams(CurrApplication.user.getKey(), CurrApplication.user.getToken()), UserInfoWS.fillPwd);
    }

    //弹出未设置密码提示
    public void fillPwdDialog() {

        // The second listener gets the second label, as in showExit. It opens the password screen
        // with isOldPwd false and the user's mobile, so no old password is asked for.
        DialogHelper.showComfirmDialog(MainActivity.this, "取消", "去设置", "您的账户尚未设置登录密码", new ComfirmDialog.DialogOnclick() {
            @Override
            public void PerDialogclick(ComfirmDialog dialog) {
                dialog.dismiss();
            }
        }, new ComfirmDialog.DialogOnclick() {
            @Override
            public void PerDialogclick(ComfirmDialog dialog) {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isOldPwd", false);
                bundle.putString("mobile", CurrApplication.user.getMobile());
                openActivity(ForgetLoginPwdActivity.class, bundle);
            }
        });
    }

    //自动登录
    private void autoLogin() {
        com.blankj.utilcode.util.LogUtils.e("autoLogin》》》》》》");
        // Cleared and reloaded on every call; getCardList sends these fields, not the ones on
        // CurrApplication.user, with each page request.
        key = "";
        token = "";
        sp = getSharedPreferences(GlobalData.File_Login_Name,
                Context.MODE_PRIVATE);
        key = sp.getString(GlobalData.Login_Key, "");
        token = sp.getString(GlobalData.Login_Token, "");
        try {
            // If either value is missing nothing is sent, and the screen keeps whatever onResume
            // showed, such as the login prompt.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(token)) {
                // The reply arrives in OnHttpTaskComplete under UserWS.connect.
                doRequest(UserWS.url, UserWS.connectParams(key, token), UserWS.connect);
            } else {
                com.blankj.utilcode.util.LogUtils.e("autoLogin key》》》》》》null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One listener for the tiles, the no-card text set in initView and each card's detail view; it
     * dispatches on the view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Bundle bundle;
            switch (v.getId()) {
                case R.id.ll_item1:
                    //余额查询
                    openActivity(BalanceQueryConnectActivity.class);
                    break;
                case R.id.ll_item2:
                    //网点查询
                    openActivity(NetworkMapActivity.class);
                    break;
                case R.id.ll_item3:
                    //充值通道
                    openActivity(PassChargeActivity_1.class);
                    break;
                case R.id.ll_item4:
                    //申请发放
                    //未登录至登录页
                    if (CurrApplication.user == null) {
                        openActivity(UserLoginNewActivity.class);
                    } else {
                        openActivity(ApplyCardListActivityV2.class);
                    }
                    break;
                case R.id.ll_item5:
                    // Needs a logged-in user with bindType "2" and at least one loaded card; only
                    // the first ten cards are passed.
                    if (checkLoginAndBindActivity() && mdls.size() > 0) {

                        bundle = new Bundle();
                        // getMdls builds an ArrayList, so the cast to Serializable holds.
                        bundle.putSerializable("cardMDLList", (Serializable) getMdls(mdls));
                        openActivity(PassListActivity.class, bundle);
                    }
                    break;
                case R.id.ll_item6:
                    //开票管理
                    if (checkLoginAndBindActivity()) {
                        openActivity(InvoiceListActivity.class);
                    }
                    break;
                case R.id.ll_item7:
                    bundle = new Bundle();
                    bundle.putString("type", "22");
                    openActivity(NewsCommonActivity.class, bundle);
                    break;
                case R.id.ll_item8:
                    bundle = new Bundle();
                    // Opens a fixed web page in the in-app web view.
                    bundle.putString("url", "http://portal.example/cwweb/staticPage/searchGXI.html?memberid=0&provinceid=45");
                    openActivity(WebViewActivity.class, bundle);
                    break;
                case R.id.tv_detail:
                    //账户明细
                    int index = (int) v.getTag() + (currentPage - 1) * 10;
                    if (index >= 0 && mdls.size() > 0) {//根据页码获取卡信息
                        CardMDL cardMDL = mdls.get(index);
                        bundle = new Bundle();
                        bundle.putString("carNo", cardMDL.getCardNo());
                        bundle.putString("name", cardMDL.getCarLicense());
                        bundle.putSerializable("mdl", cardMDL);
                        openActivity(AccountDetailActivity.class, bundle);
                    }
                    break;
                case R.id.ll_air_charge:
                    //空中充值
                    if (checkLoginAndBindActivity()) {
                        bundle = new Bundle();
                        bundle.putSerializable("cardMDLList", (Serializable) getMdls(mdls));
                        openActivity(AirChargeActivity.class, bundle);
                    }
                    break;
                case R.id.ll_load_card:
                    //圈存
                    if (checkLoginAndBindActivity()) {
                        // Unlike the other card screens, this one gets the whole loaded list, not
                        // just the first ten.
                        QuanCunConnectNewActivity.openActivity(MainActivity.this, mdls, 1);
                    }
                    break;
                case R.id.ll_deal_log:
                    //交易记录
                    if (checkLoginAndBindActivity()) {
                        openActivity(TransactionHistoryActivity.class);
                    }
                    break;
            }
        }
    };

    //分页获取卡列表
    private void getCardList() {
        // The loading dialog shown here is closed by endLoading at the start of
        // OnHttpTaskComplete.
        if (!isCardListEnd) {
            DialogHelper.showLoading(MainActivity.this, "");
            com.blankj.utilcode.util.LogUtils.e(CardWS.url);
            com.blankj.utilcode.util.LogUtils.e(pageNo);
            // The pre-increment means pageNo already holds the requested page when its reply is
            // handled, and the reply handler compares it with 1 and with totalPage.
            doRequest(CardWS.url, CardWS.getCardListParams(key, token, Integer.toString(++pageNo)), CardWS.getCardList);
        }
    }

    //根据卡信息，获取卡月账单信息
    private void getMonthMill(String cardNo, String month, String index) {
        if (CurrApplication.user != null) {
            DialogHelper.showLoading(MainActivity.this, "");
            doRequest(CardWS.url, CardWS.monthBillParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), cardNo, month), index);
        } else {
            // Without a user, the login screen opens instead of the request being sent.
            openActivity(UserLoginNewActivity.class);
        }
    }

    //未登录
    private void loadNoLogin() {
        // Only mdls is cleared here; GalleryView is replaced when the next page 1 arrives.
        mdls.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        rl_gallery.setVisibility(View.GONE);
        rl_nocard.setVisibility(View.VISIBLE);
        tv_tips.setText("登录后可办理更多业务");
        tv_nocard.setText("马上去登录");
        Drawable drawable = getResources().getDrawable(R.drawable.ic_main_nologin);
        // 必须设置图片大小，否则不显示
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_nocard.setCompoundDrawables(null, drawable, null, null);
        // Replaces the clickListener set in initView. Setting isFirstLoad makes the next onResume
        // reload after returning from login.
        tv_nocard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打开登录界面
                isFirstLoad = true;
                openActivity(UserLoginNewActivity.class);
            }
        });
    }

    //无绑卡
    private void loadNoCard() {
        // Shown when a card-list reply has no cards. The no-card text then opens the bind screen
        // with type "1", the same extra checkLoginAndBindActivity sends.
        rl_gallery.setVisibility(View.GONE);
        rl_nocard.setVisibility(View.VISIBLE);
        tv_tips.setText("绑定后可办理更多业务");
        tv_nocard.setText("马上绑定账户");
        Drawable drawable = getResources().getDrawable(R.drawable.ic_main_add);
        // 必须设置图片大小，否则不显示
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_nocard.setCompoundDrawables(null, drawable, null, null);
        tv_nocard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打开绑卡界面
                Bundle bundle = new Bundle();
                bundle.putString("type", "1");
                openActivity(BindCardActivity.class, bundle);
            }
        });
    }

    /**
     * Copies at most the first ten cards: 23 cards give 10, 4 give 4, and an empty list gives an
     * empty list.
     */
    private List<CardMDL> getMdls(List<CardMDL> mlist) {
        List<CardMDL> newlist = new ArrayList<>();
        int size = 10;
        if (mlist.size() > 10) {
            size = 10;
        } else {
            size = mlist.size();
        }
        for (int i = 0; i < size; i++) {
            newlist.add(mlist.get(i));
        }
        return newlist;
    }

    /**
     * Maps a gallery position to its dot in the current group: position 17 selects dot 7.
     */
    private void setSelectSplot(int curSplot) {
        int index = curSplot % 10;
        point.setCurrPoint(index);
    }

    @Override
    public void onBackPressed() {
        //按下回退键，提示退出
        showExit();
    }

    //退出确认
    private void showExit() {

        // The back key never finishes this screen by itself; only the confirm button exits,
        // through the application's exit.
        DialogHelper.showComfirmDialog(MainActivity.this, "确定", "取消", "确定退出八桂行卡？", new ComfirmDialog.DialogOnclick() {
            @Override
            public void PerDialogclick(ComfirmDialog dialog) {
                dialog.dismiss();
                CurrApplication.getInstance().exit();
            }
        }, new ComfirmDialog.DialogOnclick() {
            @Override
            public void PerDialogclick(ComfirmDialog dialog) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void OnHttpFailure(String url) {
        super.OnHttpFailure(url);
    }

    @Override
    public void OnHttpNetWork(String url) {
        super.OnHttpNetWork(url);
    }

    @Override
    public void OnHttpTaskComplete(String thisHtml,
                                   String type) {
        // Runs before parsing, so the loading dialog closes even for replies that are then
        // dropped.
        DialogHelper.endLoading();
        com.alibaba.fastjson.JSONObject jobKeep;
        // A body that throws while parsing ends handling with no message.
        try {
            jobKeep = JSONObject.parseObject(thisHtml);
        } catch (Exception e) {
            return;
        }
        if (!TextUtils.isEmpty(thisHtml)) {
            com.blankj.utilcode.util.LogUtils.e("OnHttpTaskComplete====" + thisHtml);
        }

        // Dispatch order: connect, card page, password check and registration id come first; any
        // other type is taken as a month-bill reply.
        if (type.equals(UserWS.connect)) {
            // checkX is a base-class check; when it returns false the reply is ignored.
            if (!checkX(thisHtml)) return;
            if ("true".equals(FastJsonUtils.getString(jobKeep, "result"))) {
                UserMDL userMDL = FastJsonUtils.parseObjectJSON(
                        jobKeep.getString("loginDTO"), UserMDL.class);
                com.blankj.utilcode.util.LogUtils.e("UserWS.connect>>>>>l");
                if (userMDL != null) {
                    CurrApplication.user = userMDL;
                    // CurrApplication.postRegisterId is set by the changeRegisterId reply, so the
                    // id is posted until one post succeeds.
                    if (CurrApplication.registrationId != null && CurrApplication.postRegisterId == false) {
                        postRegisterId();
                    }
                    // Asks the server only while GlobalData.fillPWD is false; once a reply reports
                    // a password, later logins skip the check.
                    if (!GlobalData.fillPWD) {
                        fillPwd();
                    }
                    // Uses the key and token that autoLogin has just stored, and with pageNo reset
                    // in onResume this asks for page 1.
                    getCardList();
                } else {
                    com.blankj.utilcode.util.LogUtils.e("UserWS.connect>>>>>UserMDL = null");
                }
            } else {
                showMsg(jobKeep);
            }

        } else if (type.equals(CardWS.getCardList)) {
            com.blankj.utilcode.util.LogUtils.e("CardWS.getCardList>>>>>");
            if (!checkX(thisHtml)) return;
            com.blankj.utilcode.util.LogUtils.e("CardWS.getCardList>>>>>" + thisHtml);
            if ("true".equals(FastJsonUtils.getString(jobKeep, "result"))) {
                // Page 1 replaces the list and views; later pages append to them.
                if (pageNo == 1) {
                    mdls.clear();
                    GalleryView.clear();
                }
                String totalPage = FastJsonUtils.getString(jobKeep, "totalPage");
                // Once this page is the last one, getCardList stops sending and onPageSelected
                // stops asking.
                if (pageNo == Integer.parseInt(totalPage))
                    isCardListEnd = true;
                totalCnt = Integer.parseInt(FastJsonUtils.getString(jobKeep, "totalCnt"));
                String jsonStr = FastJsonUtils.getString(jobKeep, "list");
                List<CardMDL> cardMDLs = new ArrayList<CardMDL>();
                cardMDLs = JSON.parseArray(jsonStr, CardMDL.class);
                // A missing list adds nothing and leads to the no-card branch below.
                if (cardMDLs != null)
                    mdls.addAll(cardMDLs);
                if (cardMDLs != null && cardMDLs.size() > 0) {
                    rl_gallery.setVisibility(View.VISIBLE);
                    rl_nocard.setVisibility(View.GONE);
                    for (int i = 0; i < cardMDLs.size(); i++) {//填充卡信息
                        // Each item's tag uses the batch index i. Its month-bill request uses the
                        // card's gallery position.
                        GalleryView.add(getGalleryItem(i, cardMDLs.get(i)));
                        // The tag is the view's position in GalleryView, which across pages
                        // differs from the batch index i.
                        getMonthMill(cardMDLs.get(i).getCardNo(), month, (GalleryView.size() - 1) + "");
                    }
                    GalleryHeight = SystemUtil.dip2px(MainActivity.this, 150);
                    if (pageNo == 1) {
                        // The adapter is built once per fresh load; later pages only notify it,
                        // because it shares the GalleryView list.
                        adapter = new MainCardAdapter(MainActivity.this, GalleryView);
                        mViewPager.setAdapter(adapter);
                        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
                        // 设置边距
                        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.space_1));
                        // Keeps every loaded card page alive, so month-bill replies can change
                        // views that are off screen.
                        mViewPager.setOffscreenPageLimit(GalleryView.size());
                        adapter.notifyDataSetChanged();
                        // Dot count equals the cards on page 1, ten when the page is full.
                        point.setPoints(GalleryView.size(), R.drawable.rb_point_main_selector);
                        // Both trackers restart at group 1, so the first swipe after a reload
                        // compares with the right group.
                        currentPage = 1;
                        lastPage = 1;
                        setSelectSplot(0);
                    } else {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }
                } else {
                    com.blankj.utilcode.util.LogUtils.e("CardWS.getCardList>>>>>loadNoCard");
                    loadNoCard();
                }
            } else {
                showMsg(jobKeep);
            }
        } else if (type.equals(UserInfoWS.fillPwd)) {
            if (!checkX(thisHtml)) return;
            if ("true".equals(FastJsonUtils.getString(jobKeep, "result"))) {
                // A false value means no login password is set, and the prompt is shown.
                GlobalData.fillPWD = jobKeep.getBoolean("pwd");
                if (!GlobalData.fillPWD) {
                    fillPwdDialog();
                }
            } else {
                LogUtils.i(FastJsonUtils.getString(jobKeep, "message"));
            }

        } else if (type.equals(UserInfoWS.changeRegisterId)) {
            if ("true".equals(FastJsonUtils.getString(jobKeep, "result"))) {
                // Stops postRegisterId from being sent again on later connect replies.
                CurrApplication.postRegisterId = true;
            }
        } else {
            // Every reply that reaches this branch must pass checkX before its type is read as an
            // index.
            if (!checkX(thisHtml)) return;
            try {//填充账户月账单信息
                // The type tag is the card's gallery position. An unrecognised type that is
                // not a number throws NumberFormatException, which the empty catch swallows.
                int index = Integer.parseInt(type);
                if ("true".equals(FastJsonUtils.getString(jobKeep, "result"))) {
                    LogUtils.i(type + "::" + thisHtml);
                    // The bill amounts are nested in a "dto" JSON string inside the reply.
                    com.alibaba.fastjson.JSONObject dto = JSONObject.parseObject(FastJsonUtils.getString(jobKeep, "dto"));
                    String consume = FastJsonUtils.getString(dto, "consumeAmount");
                    String charge = FastJsonUtils.getString(dto, "rechargeAmount");
                    // Replies for positions no longer present, such as after a fresh page 1 with
                    // fewer cards, are dropped.
                    if (index < GalleryView.size()) {
                        TextView tv_cost = (TextView) GalleryView.get(index).findViewById(R.id.tv_cost);
                        TextView tv_charge = (TextView) GalleryView.get(index).findViewById(R.id.tv_charge);
                        // A successful bill shows both amounts with a ￥ prefix; a failed one shows
                        // dashes.
                        tv_cost.setText("￥" + consume);
                        tv_charge.setText("￥" + charge);
                        // The views were changed in place, so the pager is notified to redraw
                        // them.
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                } else {
                    if (index < GalleryView.size()) {
                        TextView tv_cost = (TextView) GalleryView.get(index).findViewById(R.id.tv_cost);
                        TextView tv_charge = (TextView) GalleryView.get(index).findViewById(R.id.tv_charge);
                        tv_cost.setText("----------");
                        tv_charge.setText("----------");
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The index becomes the tag of both the card view and its detail view; the detail click adds
     * the group offset to it.
     */
    private View getGalleryItem(int index, CardMDL cardMDL) {
        View item = LayoutInflater.from(MainActivity.this).inflate(R.layout.view_item_main_car, null);
        RelativeLayout rl_main = (RelativeLayout) item.findViewById(R.id.rl_main);
        TextView tv_cardno = (TextView) item.findViewById(R.id.tv_cardno);
        TextView tv_cardtype = (TextView) item.findViewById(R.id.tv_cardtype);
        TextView tv_carplate = (TextView) item.findViewById(R.id.tv_carplate);
        TextView tv_name = (TextView) item.findViewById(R.id.tv_name);
        TextView tv_detail = (TextView) item.findViewById(R.id.tv_detail);
        tv_detail.setTag(index);
        tv_detail.setOnClickListener(clickListener);
        if (!TextUtils.isEmpty(cardMDL.getCardNo())) {
            String cardno = cardMDL.getCardNo();
            // Shows only the last four characters, so card number 1234567890 appears as 尾号7890.
            tv_cardno.setText("尾号" + cardno.substring(cardno.length() - 4, cardno.length()));
        } else {
            tv_cardno.setText("");
        }
        if (!TextUtils.isEmpty(cardMDL.getCardTypeStr())) {
            tv_cardtype.setText(cardMDL.getCardTypeStr());
        } else {
            tv_cardtype.setText("");
        }
        if (!TextUtils.isEmpty(cardMDL.getCarLicense())) {
            tv_carplate.setText(cardMDL.getCarLicense());
        } else {
            tv_carplate.setText("");
        }
        if (!TextUtils.isEmpty(cardMDL.getCustName())) {
            tv_name.setText(cardMDL.getCustName());
        } else {
            tv_name.setText("");
        }
        item.setTag(index);

        return item;
    }

    @Override
    public void afterLocation(LocationMDL mlocation) {
        super.afterLocation(mlocation);
        // Stores the delivered fix in CurrApplication.mlocation before calling closeLocation.
        CurrApplication.mlocation = mlocation;
        this.closeLocation();
    }

    /***
     * check whether login  when click items in homePage
     */
    private Boolean checkLoginAndBindActivity() {
        if (CurrApplication.user == null) {
            openActivity(UserLoginNewActivity.class);
            return false;
        } else if (CurrApplication.user.getBindType().equals("0")) {
            //no bind  card
            Bundle bundle = new Bundle();
            bundle.putString("type", "1");
            openActivity(BindCardActivity.class, bundle);
            return false;
        } else return CurrApplication.user.getBindType().equals("2");
    }

    protected void beginPermissionRequest() {
        // findDeniedPermissions returns an empty list, never null, when every permission is
        // granted, and then no request is made.
        List<String> neddPermissions = findDeniedPermissions(needPermissions);
        if (neddPermissions != null && neddPermissions.size() > 0) {
            LogUtils.LogError("MainActivity", "check permission  beginPermissionRequest()");
            ActivityCompat.requestPermissions(this, neddPermissions.toArray(new String[neddPermissions.size()]), PERMISSON_REQUESTCODE);
        }

    }

    //获取未授权的permission
    private List<String> findDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissonList = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, perm) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissonList.add(perm);
            }
        }
        return needRequestPermissonList;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is only logged; this screen does not act on granted or denied permissions.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtils.LogError("MainActivity", "onRequestPermissionsResult");
    }
}
