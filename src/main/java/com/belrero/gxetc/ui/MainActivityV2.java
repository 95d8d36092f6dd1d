/*
 * Runs the app's home screen: on creation it binds the views, offers a one-time GPS prompt, asks
 * for any runtime permissions not yet granted and logs in again with a stored key and token. A
 * successful login stores the user in CurrApplication.user and starts a paged card fetch. Each
 * page of cards is added both to cardMDLList and, one view per card, to GalleryView, which stay
 * index-aligned. A month-bill request then goes out for every card. All server replies arrive in
 * OnHttpTaskComplete and are routed by task ID, while the pager listener drives a ten-dot
 * indicator and loads the next page at the last card. onResume reacts to login state and the
 * GlobalData.hasNewCard flag.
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
import com.belrero.gxetc.fastChargeActivity.FastChargeConnectNewActivity;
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
 * Shares state with the rest of the app through the static fields of CurrApplication and
 * GlobalData, which onResume and the response handler both read and write.
 */
public class MainActivityV2 extends BaseActivity {
    LinearLayout ll_fast_charge;
    LinearLayout ll_item1, ll_item2, ll_item3, ll_item4, ll_item5, ll_item6, ll_item7, ll_item8, ll_item9;
    TextView ll_air_charge, ll_load_card;

    RelativeLayout rl_gallery;
    List<View> GalleryView;
    MainCardAdapter adapter;
    PointView point;
    ViewPager mViewPager;
    int GalleryHeight = 0;
    TextView tv_nocard, tv_tips;
    RelativeLayout rl_nocard;
    /**
     * Number of the last card-list page requested; 0 means none yet, and getCardList
     * pre-increments it, so the first request sends page "1".
     */
    int pageNo = 0;
    /**
     * One-based group of ten pager positions being shown: positions 0 to 9 are group 1 and 10 to
     * 19 are group 2; lastPage keeps the previous group for comparison.
     */
    int currentPage = 1;
    int lastPage = 1;
    /**
     * Total card count reported by the server, used to size the dot indicator for the last group.
     */
    int totalCnt = 0;
    /**
     * Set once the page just received equals the server's totalPage, after which getCardList and
     * the pager's lazy load request nothing more.
     */
    boolean isCardListEnd = false;
    /**
     * Kept in step with GalleryView: both are cleared on a page-1 reply and extended from the same
     * parsed list, so index i in one matches index i in the other.
     */
    List<CardMDL> cardMDLList;
    boolean isFirstLoad = true;
    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not compare against it.
     */
    private final static int PERMISSON_REQUESTCODE = 11111; // 权限请求码
    /**
     * Lets onActivityResult recognise the return from the system location settings screen.
     */
    private int GPS_REQUEST_CODE = 10;
    /**
     * Checked at startup by findDeniedPermissions; only entries not yet granted are put into the
     * request.
     */
    protected String[] needPermissions = {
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
            Manifest.permission.WRITE_EXTERNAL_STORAGE

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before autoLogin and onResume, because both reach cardMDLList, the
        // gallery layouts and the tip views it looks up and creates.
        setBaseContentLayoutWithoutTitle(R.layout.activity_main_v2);
        initView();

        needGPSTips();

        beginPermissionRequest();
        // Does nothing when no key or token was stored, leaving onResume to show the logged-out
        // layout.
        autoLogin();
    }

    private void needGPSTips() {
        // The "isGPSTip" flag defaults to true, so the check passes only until the first run
        // writes false.
        SharedPreferences preferences = getSharedPreferences("shared", MODE_PRIVATE);
        Boolean needGpsTip = preferences.getBoolean("isGPSTip", true);
        if (needGpsTip) {
            // The flag is cleared before the GPS check, so the prompt is offered at most on that
            // first run even when GPS is already on.
            preferences.edit().putBoolean("isGPSTip", false).commit();
            openGPSSettings();
        }
    }

    //提示打开GPS
    private void openGPSSettings() {
        // The dialog appears only when the GPS provider is off, and setCancelable(false) keeps it
        // up until one of the two buttons is pressed.
        if (!checkGPSIsOpen()) {
            new AlertDialog.Builder(this).setTitle(R.string.notifyTitle)
                    .setMessage(R.string.gpsNotifyMsg)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //跳转GPS设置界面
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // The return from the settings screen is handled in onActivityResult
                            // under GPS_REQUEST_CODE.
                            startActivityForResult(intent, GPS_REQUEST_CODE);
                        }
                    }).setCancelable(false).show();

        }
    }

    //如果系统的Gps已开启则返回true
    private boolean checkGPSIsOpen() {
        boolean isOpen;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; network-based location being enabled does not count as
        // open.
        isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isOpen;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //用户系统设置页返回
        if (requestCode == GPS_REQUEST_CODE) {
            // Logs on any return from the settings screen without checking resultCode or the
            // provider state.
            LogUtils.LogError("lenita", "已经开启GPS");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.i("mainactivity onresume");
        // With no logged-in user the card lists are cleared and the login prompt replaces the
        // gallery.
        if (CurrApplication.user == null) {
            loadNoLogin();
        } else {
            // The push registration ID is posted until a reply sets
            // CurrApplication.postRegisterId, so a failed post is retried on a later resume.
            if(CurrApplication.registrationId != null && !CurrApplication.postRegisterId){
                postRegisterId();
                LogUtils.i("mainactivity post register id");
            }
            // While GlobalData.fillPWD is false the server is asked again on each resume, and a
            // reply reporting no password reopens the prompt dialog.
            if (!GlobalData.fillPWD) {

                fillPwd();
                LogUtils.i("mainactivity fillpwd");
            }

        }
        // After a card is added, paging restarts from zero and autoLogin refetches the user and
        // then page 1; GalleryView is cleared when that page-1 reply arrives.
        if (GlobalData.hasNewCard) {
            cardMDLList.clear();
            pageNo = 0;
            isCardListEnd = false;
            if (adapter != null)
                adapter.notifyDataSetChanged();
            autoLogin();
            // The flag is reset right away, so a later resume does not reload a second time.
            GlobalData.hasNewCard = false;
        }
        isFirstLoad = false;


    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Looks up the views and binds the shared clickListener. It also creates cardMDLList and
     * GalleryView, which every later call expects to be non-null.
     */
    private void initView() {
        ll_item1 = (LinearLayout) findViewById(R.id.ll_item1);
        ll_item2 = (LinearLayout) findViewById(R.id.ll_item2);
        ll_item3 = (LinearLayout) findViewById(R.id.ll_item3);
        ll_item4 = (LinearLayout) findViewById(R.id.ll_item4);
        ll_item5 = (LinearLayout) findViewById(R.id.ll_item5);
        ll_item6 = (LinearLayout) findViewById(R.id.ll_item6);
        ll_item7 = (LinearLayout) findViewById(R.id.ll_item7);
        ll_item8 = (LinearLayout) findViewById(R.id.ll_item8);
        ll_item9 = (LinearLayout) findViewById(R.id.ll_item9);
        ll_fast_charge = (LinearLayout) findViewById(R.id.ll_fast_charge);
        ll_air_charge = (TextView) findViewById(R.id.ll_air_charge);
        ll_load_card = (TextView) findViewById(R.id.ll_load_card);
        tv_nocard = findViewById(R.id.tv_nocard);
        tv_tips = findViewById(R.id.tv_tips);
        // This listener is replaced by loadNoLogin or loadNoCard, depending on which empty state
        // is shown.
        tv_nocard.setOnClickListener(clickListener);
        ll_item1.setOnClickListener(clickListener);
        ll_item2.setOnClickListener(clickListener);
        ll_item3.setOnClickListener(clickListener);
        ll_item5.setOnClickListener(clickListener);
        ll_item6.setOnClickListener(clickListener);
        ll_item7.setOnClickListener(clickListener);
        ll_item8.setOnClickListener(clickListener);
        ll_item9.setOnClickListener(clickListener);
        ll_fast_charge.setOnClickListener(clickListener);
        ll_air_charge.setOnClickListener(clickListener);
        ll_load_card.setOnClickListener(clickListener);
        cardMDLList = new ArrayList<CardMDL>();
        //Gallery
        rl_gallery = (RelativeLayout) findViewById(R.id.rl_gallery);
        GalleryView = new ArrayList<>();
        point = (PointView) findViewById(R.id.point);
        rl_nocard = findViewById(R.id.rl_nocard);
        mViewPager = (ViewPager) findViewById(R.id.vp_pager);
        // Keeps the dot indicator in step with the pager, one group of ten dots at a time, and
        // triggers loading of the next card page.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //当页面滑动时
            }

            @Override
            public void onPageSelected(int position) {
                //当页面被选中时
                lastPage = currentPage;
                // Maps the position to its group of ten, e.g. position 23 gives 23 / 10 + 1 = 3.
                currentPage = position / 10 + 1;
                if (currentPage < lastPage) {
                    // Every earlier group is complete, so moving back always restores ten dots.
                    point.setPoints(10, R.drawable.rb_point_main_selector);
                    setSelectSplot(0);
                } else if (currentPage > lastPage) {
                    // Only the final group can be partial: with totalCnt 23, group 3 is the last
                    // and gets 23 % 10 = 3 dots.
                    if (currentPage == totalCnt / 10 + 1) {
                        point.setPoints(totalCnt % 10, R.drawable.rb_point_main_selector);
                    } else {
                        point.setPoints(10, R.drawable.rb_point_main_selector);
                    }
                }
                // Highlights position % 10 within the current group of dots.
                setSelectSplot(position);
                // Loads more only at the last loaded card when every page so far was full,
                // treating ten as the page size: after 2 pages, 20 views and position 19, page 3
                // is requested.
                if (!isCardListEnd && position == GalleryView.size() - 1 && GalleryView.size() == pageNo * 10) {
                    getCardList();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //当滑动状态改变时
            }
        });

    }

    /**
     * Needs CurrApplication.user to be non-null, which onResume checks first; the reply is handled
     * in the changeRegisterId branch of OnHttpTaskComplete.
     */
    public void postRegisterId() {
        LogUtils.i("MainActivity post registerid");
        doRequest(UserInfoWS.url_version_control, UserInfoWS.changeRegisterIdParams(CurrApplication.user.getKey(),
                CurrApplication.user.getToken(),
                CurrApplication.registrationId), UserInfoWS.changeRegisterId);
    }

    /**
     * Asks the server whether the account has a login password; the fillPwd branch reads the "pwd"
     * field of the reply.
     */
    public void fillPwd() {
        doRequest(UserInfoWS.url_version_control, UserInfoWS.fillPwdParams(CurrApplication.user.getKey(),
                CurrApplication.user.getToken()), UserInfoWS.fillPwd);
    }

    /**
     * The first button only closes the dialog; the second opens the password screen with isOldPwd
     * false and the user's mobile number.
     */
    public void fillPwdDialog() {
        DialogHelper.showComfirmDialog(this, "取消", "去设置", "您的账户尚未设置登录密码", new ComfirmDialog.DialogOnclick() {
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

    /**
     * One listener serves the home-screen entries and each gallery card's detail button, choosing
     * the action by view ID.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ll_fast_charge:
                    if (CurrApplication.user == null) {
                        showLoginDialog();
                    } else {
                        // Bind type "0" and "2" open the charge screen with true and false
                        // respectively; any other value does nothing.
                        if (CurrApplication.user.getBindType().equals("0")) {
                            FastChargeConnectNewActivity.openActivity(MainActivityV2.this, true, null);
                        } else if (CurrApplication.user.getBindType().equals("2")) {
                            FastChargeConnectNewActivity.openActivity(MainActivityV2.this, false, null);
                        }
                    }
                    break;
                case R.id.ll_air_charge:
                    // Passes at most the first ten cards; the ArrayList from getMdls can be cast
                    // to Serializable for the bundle.
                    if (checkLoginAndBindActivity()) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("cardMDLList", (Serializable) getMdls(cardMDLList));
                        openActivity(AirChargeActivity.class, bundle);
                    }
                    break;
                case R.id.ll_load_card:
                    if (checkLoginAndBindActivity()) {
                        // Hands over the whole card list, not the ten-card slice used by the other
                        // entries.
                        QuanCunConnectNewActivity.openActivity(MainActivityV2.this, cardMDLList, 1);
                    }
                    break;
                case R.id.tv_detail:
                    // The tag holds the card's index within its fetched page, so the group offset
                    // is added: tag 3 while group 2 is shown gives index 13, and the bounds check
                    // drops anything outside the list.
                    int index = (Integer) view.getTag() + (currentPage - 1) * 10;
                    if (index >= 0 && index < cardMDLList.size()) {
                        CardMDL mdl = cardMDLList.get(index);
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("carNo", mdl.getCardNo());
                        bundle1.putString("name", mdl.getCarLicense());
                        bundle1.putSerializable("mdl", mdl);
                        openActivity(AccountDetailActivity.class, bundle1);
                    }
                    break;
                case R.id.ll_item1:
                    openActivity(BalanceQueryConnectActivity.class); //余额查询
                    break;
                case R.id.ll_item2:
                    openActivity(NetworkMapActivity.class);
                    break;
                case R.id.ll_item3:
                    openActivity(PassChargeActivity_1.class);   //通行费充值
                    break;
                case R.id.ll_item4:

                    if (CurrApplication.user == null) {
                        openActivity(UserLoginNewActivity.class);
                    } else {
                        openActivity(ApplyCardListActivityV2.class);
                    }
                    break;
                case R.id.ll_item5:    //通行记录
                    if (checkLoginAndBindActivity()) {
                        // Opens only once at least one card has been loaded.
                        if (cardMDLList.size() > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("cardMDLList", (Serializable) getMdls(cardMDLList));
                            openActivity(PassListActivity.class, bundle);
                        }
                    }
                    break;
                case R.id.ll_item6:   //开具通行费发票
                    if (checkLoginAndBindActivity()) {
                        openActivity(InvoiceListActivity.class);
                    }
                    break;
                case R.id.ll_item7:
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "22");
                    openActivity(NewsCommonActivity.class, bundle);
                    break;
                case R.id.ll_item8:
                    Bundle b = new Bundle();
                    b.putString("url", "http://web.example/cwweb/staticPage/searchGXI.html?memberid=0&provinceid=45");
                    openActivity(WebViewActivity.class, b);
                    break;
                case R.id.ll_item9: //交易记录
                case R.id.ll_deal_log: //交易记录
                    if (checkLoginAndBindActivity()) {
                        openActivity(TransactionHistoryActivity.class);
                    }
                    break;
            }
        }
    };

    private void autoLogin() {
        // Reads credentials saved by an earlier login; the UserWS.connect reply then sets
        // CurrApplication.user and starts the card fetch.
        SharedPreferences preferences = getSharedPreferences(GlobalData.File_Login_Name, MODE_PRIVATE);
        String key = preferences.getString(GlobalData.Login_Key, "");
        String token = preferences.getString(GlobalData.Login_Token, "");
        try {
            // Sends nothing unless both values are non-empty, so a fresh install stays logged out.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(token)) {
                doRequest(UserWS.url, UserWS.connectParams(key, token), UserWS.connect);
            }

        } catch (Exception e) {
            // An exception while building or sending the request is only printed, and the screen
            // stays logged out.
            e.printStackTrace();
        }
    }

    private void getCardList() {
        // Requests nothing once the end of the list was reached; the loading dialog shown here is
        // closed at the top of OnHttpTaskComplete.
        if (!isCardListEnd) {
            DialogHelper.showLoading(this, "");
            SharedPreferences preferences = getSharedPreferences(GlobalData.File_Login_Name, MODE_PRIVATE);
            String key = preferences.getString(GlobalData.Login_Key, "");
            String token = preferences.getString(GlobalData.Login_Token, "");
            // The pre-increment means pageNo already names this page when its reply arrives, which
            // the reply handler relies on for its page-1 and last-page checks.
            doRequest(CardWS.url, CardWS.getCardListParams(key, token, Integer.toString(++pageNo)), CardWS.getCardList);
        }
    }

    private void getMonthMill(String cardNo, String month, String taskId) {
        // Without a user no bill is requested and the login screen opens; taskId carries the index
        // of the card's gallery view.
        if (CurrApplication.user != null) {
            DialogHelper.showLoading(this, "");
            doRequest(CardWS.url, CardWS.monthBillParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), cardNo, month), taskId);

        } else {
            openActivity(UserLoginNewActivity.class);
        }
    }

    /**
     * Clears the cards and notifies the adapter before hiding the gallery, then points the
     * empty-state button at the login screen.
     */
    private void loadNoLogin() {
        cardMDLList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        rl_gallery.setVisibility(View.GONE);
        rl_nocard.setVisibility(View.VISIBLE);
        tv_tips.setText("登录后可办理更多业务");
        tv_nocard.setText("马上去登录");
        Drawable drawable = getResources().getDrawable(R.drawable.ic_main_nologin);
        // setCompoundDrawables draws only within the drawable's bounds, so they are set to its
        // natural size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_nocard.setCompoundDrawables(null, drawable, null, null);
        tv_nocard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(UserLoginNewActivity.class);
            }
        });
    }
    /**
     * Unlike loadNoLogin this leaves cardMDLList untouched and points the button at the bind-card
     * screen with type "1".
     */
    private void loadNoCard() {
        //没有卡片数据
        rl_gallery.setVisibility(View.GONE);
        rl_nocard.setVisibility(View.VISIBLE);
        tv_tips.setText("绑定后可办理更多业务");
        tv_nocard.setText("马上绑定账户");
        Drawable drawable = getResources().getDrawable(R.drawable.ic_main_add);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_nocard.setCompoundDrawables(null, drawable, null, null);
        tv_nocard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("type", "1");
                openActivity(BindCardActivity.class, bundle);
            }
        });
    }

    //最多取前10张
    private List<CardMDL> getMdls(List<CardMDL> list) {
        // Copies the first min(10, size) cards into a new list: 23 cards give 10, 4 give 4 and an
        // empty list gives an empty list.
        List<CardMDL> mList = new ArrayList<>();
        for (int i = 0; i < (list.size() > 10 ? 10 : list.size()); i++) {
            mList.add(list.get(i));
        }

        return mList;

    }

    private void setSelectSplot(int selectPot) {
        // Maps a pager position to a dot within its group, e.g. position 23 lights dot 3.
        int newpos = selectPot % 10;//计算ViewPager中，当前应该高亮的位置point。
        point.setCurrPoint(newpos);
    }

    @Override
    public void OnHttpTaskComplete(String result, String TaskID) {
        // Every reply ends the loading dialog first, since several requests show it and any of
        // them may finish first.
        DialogHelper.endLoading();

        // The reply is parsed once up front and dispatched by task ID; checkX gates every branch
        // except changeRegisterId.
        JSONObject json = JSONObject.parseObject(result);
        if (TaskID.equals(UserWS.connect)) {
            if (!checkX(result))
                return;
            // The server reports success as the string "true" in "result"; anything else is passed
            // to showMsg.
            if ("true".equals(FastJsonUtils.getString(json, "result"))) {
                UserMDL user = FastJsonUtils.parseObjectJSON(json.getString("loginDTO"), UserMDL.class);
                if (user != null) {
                    CurrApplication.user = user;
                    // Cards are fetched only after the user has been parsed, so
                    // CurrApplication.user is set before any month-bill request.
                    getCardList();
                }
            } else {
                showMsg(json);
            }
        } else if (TaskID.equals(CardWS.getCardList)) {
            if (!checkX(result))
                return;
            if ("true".equals(FastJsonUtils.getString(json, "result"))) {
                // A page-1 reply replaces rather than extends both lists, which also covers the
                // reload after a new card.
                if ((pageNo == 1)) {
                    cardMDLList.clear();
                    GalleryView.clear();
                }
                // A missing or non-numeric "totalPage" or "totalCnt" makes parseInt throw out of
                // this method.
                int totalPage = Integer.parseInt(FastJsonUtils.getString(json, "totalPage"));
                // E.g. with totalPage 3, the reply to page 3 marks the list complete.
                if (pageNo == totalPage) {
                    isCardListEnd = true;
                }
                totalCnt = Integer.parseInt(FastJsonUtils.getString(json, "totalCnt"));
                String strListCard = FastJsonUtils.getString(json, "list");
                List<CardMDL> listCard = new ArrayList<CardMDL>();
                listCard = JSON.parseArray(strListCard, CardMDL.class);
                // A "list" field that parses to null adds nothing here.
                if (listCard != null)
                    cardMDLList.addAll(listCard);
                // An empty or missing list switches to the no-card layout, whatever page it
                // answered.
                if (listCard != null && listCard.size() > 0) {
                    rl_gallery.setVisibility(View.VISIBLE);
                    rl_nocard.setVisibility(View.GONE);
                    Date date = new Date();
                    // Moving to day 1 first keeps the month step from rolling over; without it a
                    // day-31 date in a 30-day month would land back in the same month.
                    date.setDate(1);
                    // In January the month becomes -1, which Date normalises to December of the
                    // previous year.
                    date.setMonth(date.getMonth() - 1);
                    String month = new SimpleDateFormat("yyyy-MM").format(date);
                    for (int i = 0; i < listCard.size(); i++) {
                        GalleryView.add(getGalleryItem(i, listCard.get(i)));
                        // The index is taken after the add and counts across all pages, e.g. the
                        // third card of page 2 gets task ID "12".
                        getMonthMill(listCard.get(i).getCardNo(), month, (GalleryView.size() - 1) + "");

                    }
                    GalleryHeight = SystemUtil.dip2px(this, 150);

                    // Only the first page builds the adapter and sets up the pager; later pages
                    // reuse it and just notify.
                    if (pageNo == 1) {
                        adapter = new MainCardAdapter(this, GalleryView);
                        mViewPager.setAdapter(adapter);
                        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
                        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.space_1));
                        // The offscreen limit equals the number of cards on page 1, so those pages
                        // stay in memory.
                        mViewPager.setOffscreenPageLimit(GalleryView.size());
                        adapter.notifyDataSetChanged();
                        // The first group shows as many dots as page 1 holds, e.g. 4 cards give 4
                        // dots.
                        point.setPoints(GalleryView.size(), R.drawable.rb_point_main_selector);
                        setSelectSplot(0);
                    } else if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    loadNoCard();
                }
            } else {
                showMsg(json);
            }
        } else if (TaskID.equals(UserInfoWS.fillPwd)) {
            if (!checkX(result))
                return;
            if ("true".equals(FastJsonUtils.getString(json, "result"))) {
                // The flag stays false when the server reports no password, so the dialog can come
                // back on the next resume.
                GlobalData.fillPWD = json.getBoolean("pwd");
                if (!GlobalData.fillPWD) {
                    fillPwdDialog();
                }
            } else {
                LogUtils.i(FastJsonUtils.getString(json, "message"));
            }

        } else if (TaskID.equals(UserInfoWS.changeRegisterId)) {
            // This branch skips checkX and sets the flag only on success, which leaves failures to
            // be retried from onResume.
            if ("true".equals(FastJsonUtils.getString(json, "result"))) {
                CurrApplication.postRegisterId = true;
            }

        } else {
            if (!checkX(result))
                return;
            try {
                // Month-bill requests use the card's gallery index as the task ID.
                int monthMillIndex = Integer.parseInt(TaskID);
                if ("true".equals(FastJsonUtils.getString(json, "result"))) {
                    LogUtils.i(TaskID + "::" + result);
                    JSONObject json1 = JSONObject.parseObject(FastJsonUtils.getString(json, "dto"));
                    String cost = FastJsonUtils.getString(json1, "consumeAmount");
                    String charge = FastJsonUtils.getString(json1, "rechargeAmount");
                    // The index is checked against GalleryView, which may have been cleared by a
                    // reload since the request went out.
                    if (monthMillIndex < GalleryView.size()) {
                        TextView tv_cost = (TextView) (GalleryView.get(monthMillIndex).findViewById(R.id.tv_cost));
                        TextView tv_charge = (TextView) (GalleryView.get(monthMillIndex).findViewById(R.id.tv_charge));
                        tv_cost.setText("￥" + cost);
                        tv_charge.setText("￥" + charge);
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                } else {
                    if (monthMillIndex < GalleryView.size()) {
                        TextView tv_cost = (TextView) (GalleryView.get(monthMillIndex).findViewById(R.id.tv_cost));
                        TextView tv_charge = (TextView) (GalleryView.get(monthMillIndex).findViewById(R.id.tv_charge));
                        // A failed bill shows dashes in place of both amounts.
                        tv_cost.setText("----------");
                        tv_charge.setText("----------");
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one card view; position is the card's index within its fetched page, and
     * clickListener adds the group offset back when the detail button is tapped.
     */
    private View getGalleryItem(int position, final CardMDL mdl) {
        View view = LayoutInflater.from(this).inflate(R.layout.view_item_main_car,
                null);

        TextView tv_cardNo = (TextView) view.findViewById(R.id.tv_cardno);
        TextView tv_cardType = (TextView) view.findViewById(R.id.tv_cardtype);
        TextView tv_carLincese = (TextView) view.findViewById(R.id.tv_carplate);
        TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
        TextView tv_detail = (TextView) view.findViewById(R.id.tv_detail);
        tv_detail.setTag(position);
        tv_detail.setOnClickListener(clickListener);
        if (!TextUtils.isEmpty(mdl.getCardNo())) {
            String cardNo = mdl.getCardNo();
            // Only the last four characters of the card number are shown after the prefix.
            tv_cardNo.setText("尾号" + cardNo.substring(cardNo.length() - 4, cardNo.length()));
        } else {
            // Empty fields are set to an empty string explicitly, so no layout placeholder text
            // shows.
            tv_cardNo.setText("");
        }
        if (!TextUtils.isEmpty(mdl.getCardTypeStr())) {
            tv_cardType.setText(mdl.getCardTypeStr());
        } else {
            tv_cardType.setText("");
        }

        if (!TextUtils.isEmpty(mdl.getCarLicense())) {
            tv_carLincese.setText(mdl.getCarLicense());
        } else {
            tv_carLincese.setText("");
        }
        if (!TextUtils.isEmpty(mdl.getCustName())) {
            tv_name.setText(mdl.getCustName());
        } else {
            tv_name.setText("");
        }
        // The root view is tagged with the same in-page index as its detail button.
        view.setTag(position);
        return view;

    }

    @Override
    public void afterLocation(LocationMDL mlocation) {
        super.afterLocation(mlocation);
        // Stores the fix app-wide and stops location updates after the first result.
        CurrApplication.mlocation = mlocation;

        closeLocation();

    }

    /**
     * Returns true only for a logged-in user with bind type "2"; no user opens login, type "0"
     * opens the bind-card screen, and any other type returns false with no screen.
     */
    private Boolean checkLoginAndBindActivity() {
        if (CurrApplication.user == null) {
            openActivity(UserLoginNewActivity.class);
            return false;
        } else {
            if (CurrApplication.user.getBindType().equals("0")) {
                Bundle bundle = new Bundle();
                bundle.putString("type", "1");
                openActivity(BindCardActivity.class, bundle);
                return false;
            } else
                return CurrApplication.user.getBindType().equals("2");
        }
    }

    /**
     * 开始提交请求权限
     */
    protected void beginPermissionRequest() {
        // Asks only for the permissions still denied, and asks for nothing when all are granted.
        List<String> permissions = findDeniedPermissions(needPermissions);
        if (permissions != null && permissions.size() > 0) {
            //开始请求权限
            LogUtils.LogError("beginPermissionRequest", "check permission  beginPermissionRequest()");
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), PERMISSON_REQUESTCODE);
        }
    }


    /**
     * 获取权限集中需要申请权限的列表
     */
    private List<String> findDeniedPermissions(String[] permissions) {
        // Always returns a list, never null, possibly empty; permissions keep their order in
        // needPermissions.
        List<String> needRequestPermissonList = new ArrayList<String>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissonList.add(perm);
            }
        }
        return needRequestPermissonList;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grant results are only logged; nothing here reacts to a denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtils.LogError("onRequestPermissionsResult", "onRequestPermissionsResult");

    }


}
