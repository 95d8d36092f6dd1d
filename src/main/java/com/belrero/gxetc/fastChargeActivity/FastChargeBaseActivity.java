/*
 * Runs the shared fast card top-up screen for both connection types: NFC (1) and BLE (2). A
 * subclass is picked by openActivity and supplies onQuanCunStep. onCreate binds views, then reads
 * the intent extras and builds the fragments. It then shows either the first-entry repair fragment
 * or the amount-selection fragment. The amount fragment's listeners come back here: validate the
 * amount, choose a pay type, send a pre-deposit or customer-account transfer request, then run the
 * quan cun step up to three times per connection type. The static connectType, the step counter
 * and the fragment's subStepCursor together decide which page doNextStep shows and when the
 * activity finishes.
 */
package com.belrero.gxetc.fastChargeActivity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseNfcActivityV2;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.dialog_folder.AirChargeNewDialog;
import com.belrero.gxetc.dialog_folder.OneBottomClickDialog;
import com.belrero.gxetc.dialog_folder.TipClickDismissDialog;
import com.belrero.gxetc.dialog_folder.inputGridPasswordDialog;
import com.belrero.gxetc.eventbus.FastChargeRepairEvent;
import com.belrero.gxetc.fastChargeActivity.fastChargeFragment.FastChargeBleFirstRepairFragment;
import com.belrero.gxetc.fastChargeActivity.fastChargeFragment.FastChargeRechargeReturnMoneySuccessFragment;
import com.belrero.gxetc.fastChargeActivity.fastChargeFragment.FastChargeSelectChargeAmountFragment;
import com.belrero.gxetc.fragment.QuanCunCardChargeSuccessFragment;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.model.creditLoadHalfReocrdsMDL;
import com.belrero.gxetc.ui.WebViewActivity;
import com.belrero.gxetc.utils.SecurityUtil;
import com.belrero.gxetc.utils.SoftInputUtil;
import com.belrero.gxetc.webservice.BaseWS;
import com.belrero.gxetc.webservice.CardAccountWS;
import com.belrero.gxetc.webservice.FastChargeWS;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.gxetc.widget.TransferDialog;
import com.belrero.lib.check.CheckUtil;

import io.reactivex.functions.Consumer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Abstract; each concrete screen supplies onQuanCunStep, the card write for its connection type,
 * which doQuanCunListener calls after counting the attempt.
 */
public abstract class FastChargeBaseActivity extends BaseNfcActivityV2 {

    /**
     * All four fragments are built in initData and swapped into R.id.fl_content, except
     * fastChargeBleFirstRepairFragment, which initPage builds only when a first-entry repair page
     * is needed.
     */
    protected FastChargeRechargeReturnMoneySuccessFragment fastChargeRechargeReturnMoneySuccessFragment;
    protected FastChargeBleFirstRepairFragment fastChargeBleFirstRepairFragment;
    protected FastChargeSelectChargeAmountFragment fastChargeSelectChargeAmountFragment;
    protected QuanCunCardChargeSuccessFragment quancunSuccessFragment;


    /**
     * Bind id of the logged-in user, set only on the non-card-account path of
     * getRechargeStatusFirstStepFastCharge. It stays "" otherwise, and that value is still sent in
     * the transfer and refund requests.
     */
    String custMastId = "";
    protected ScrollView llConnectLayout;
    protected LinearLayout llChargeLayout;
    public boolean isJustHaveRecharge = false;

    /**
     * Extra state shared with the subclasses and fragments; only some of these fields are read or
     * written in this class.
     */
    public double shouldCardMoney = 0.0;
    public String cardNumber = ""; //卡号
    public  String cardMoney = ""; //卡片余额
    public String plateNumber = ""; //车牌号
    /**
     * Order number of a half-finished card load record; it starts as null rather than "".
     */
    protected String creditOrderNo = null; //半条流水订单号
    protected String remainCardNumber = "";
    protected boolean isRepair = false;
    protected boolean isPaySuccess = false; //支付成功：后台已经给用户加钱了
    public boolean isShowBleQuanCunDialog = false;
    protected boolean isPaySuccessThenQuancunSuccess = false; //订单已经支付成功，圈存已经成功

    public  boolean isNormalQuanCunNotNeedCreditLoadCheck = false;
    public boolean isBleChargeCardSame = true;
    /**
     * Static, so its value is shared by every instance of this activity and outlives any single
     * screen.
     */
    public static boolean isCardAccountQuancun = false;

    /**
     * Page index matching the STEP_PAGE_* constants. doFirstStep sets it to 0 for BLE or 1 for
     * NFC, and doNextStep advances it.
     */
    int step;

    /**
     * These flags start true and are cleared from the "isFirstRepair" extra or once the
     * first-entry repair finishes. While set, they keep doFirstStep from showing card info early.
     */
    boolean isFirstEnterHaveHalfRecord = true;
    boolean isBleFirstEnterNeedRepair = true;
    boolean isNfcFirstEnterNeedRepair = true;
    String firstEnterRepairMoney;

    public static final String REQUEST_TYPE_FROM_CARD_ACCOUNT = "1";
    public static final String REQUEST_TYPE_QUAN_CUN = "REQUEST_TYPE_QUAN_CUN";

    public static final int NFC_REPAIR_NEED_WRITE_CARD_OR_OTHER = 0;
    public static final int NFC_REPAIR_HAVE_BEEN_WRITE_CARD = 1;
    public static final int REQUEST_CODE_CCB_PAY = 1000;
    public static final int REQUEST_CODE_NFC_REPAIR = 1001;
    /**
     * Both delays are 3000 ms; TIME_WAIT_FINISH is the pause before isBleConnectSameCard closes
     * the screen.
     */
    public static final long TIME_WAIT_FINISH = 3 * 1000;
    public static final long DELAY_FINISH = 3 * 1000;

    public static final int CONNECT_TYPE_NFC = 1;
    public static final int CONNECT_TYPE_BLE = 2;

    /**
     * 40 000 ms timeout used for the transfer request and the order-status query, which can take
     * longer than ordinary requests.
     */
    public static final int PAY_STATUS_TIME_OUT = 1000 * 40;

    public static final long TIME_LIMIT_SEND_CMD = 1000;

    /**
     * Values for step. Only 1 to 4 have branches in doNextStep; 0 is the BLE starting page, which
     * has no page switch.
     */
    public static final int STEP_PAGE_BLE_CONNECT_AND_FIRST_HALF_RECORD_REPAIR = 0;
    public static final int STEP_PAGE_FAST_CHARGE_START = 1;
    public static final int STEP_PAGE_FAST_CHARGE_SUCCESS = 2;
    public static final int STEP_PAGE_SHOW_FAST_CHARGE_FINISH = 3;
    public static final int STEP_PAGE_SHOW_RETURN_MONEY_SUCCESS = 4;


    /**
     * Wired into the success fragment's exit button. Each click calls doNextStep with the current
     * step, so from step 2 the first click shows the success page and the next one finishes.
     */
    View.OnClickListener doNextStateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtils.LogError("chargeLog", "圈存完成，点击退出  step=" + step);
            doNextStep(step);
        }
    };

    /**
     * isHaveRecharge and isCanRecharge decide whether a customer-account option sits first in the
     * pay-type list and whether it may be chosen.
     */
    public  boolean  isCardAccountUser = true;
    public boolean isSelfAccountCard = true;
    public boolean isHaveRecharge = false;
    public boolean isCanRecharge = false;
    /**
     * payType holds the server pay code ("2", "10", "4", or "-1" for customer-account balance);
     * payTypesOnSelected holds the chosen list index, except that code "10" stores 3.
     */
    public String payType = "0";
    public int payTypesOnSelected = 0;
    /**
     * Created with the activity on the main thread, so the runnables posted here run on the UI
     * thread. cancelHandlerWait removes them.
     */
    public Handler handlerWait = new Handler();
    public String depositSern = "";
    /**
     * Per-connection quan cun attempt counters. doQuanCunListener allows three attempts, at counts
     * 0, 1 and 2, and blocks any further tries.
     */
    public int countNfcPaySuccessQuanCun = 0;
    public int countBlePaySuccessQuanCun = 0;
    public boolean isFirstConnectBle = true;
    public boolean isBleKeepConnect = false;
    public boolean isRenewBlePage = true;

    private LinearLayout bleDeviceImg;
    private LinearLayout bleBoxDeviceImg;

    private boolean isBleBoxDevice;

    /**
     * Only looked up when GlobalData.Is_Device_Debug is set; otherwise these stay null.
     */
    protected LinearLayout ll_debug; //bug打印信息
    protected   TextView tv_log;
    /**
     * Three step markers and their captions. markStepLightUp and doNextStep index them 0 to 2.
     */
    private TextView[] tvSteps = new TextView[3];
    private TextView[] tvStepsText = new TextView[3];

    private FrameLayout flContent;
    private RelativeLayout llBleDevice;
    String bleDeviceName;
    String myDeviceName;
    protected TextView tvBleDevice;
    protected TextView tvMyDevice;
    protected TextView tvConnectHelp;
    protected TextView tvReadCard;

    public creditLoadHalfReocrdsMDL halfReocrdsMDL = null;

    private  OneBottomClickDialog quanCunMoreTimeClickDialog;
    public  OneBottomClickDialog sureGoOutNowDialog;
    private TransferDialog mTransferDialog; //转账的进度Dialog
    /**
     * List of cards from the "mdls" extra. It is only set on the BLE path and is replaced by
     * whatever the bundle holds, which may be null.
     */
    public List<CardMDL> mdls;
    public  boolean isFastChargeOnPaying = false;
    public boolean isGoneBleConnectingView = false;
    private OneBottomClickDialog mPasswordOneBottomClickDialog;

    private TipClickDismissDialog tipClickDismissDialog;

    /**
     * Static and overwritten on every onCreate, so the value read by any instance is that of the
     * most recently created screen.
     */
    public static int connectType;  //1代表NFC连接，2代表蓝牙连接

    /**
     * accountMoney is the customer-account balance string from the intent; setIsCanRecharge parses
     * it as a double.
     */
    public Double cardAccountMoney = 0.0;

    public String accountMoney;
    public String accountName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The page builds its fragments anew below, so the system restores none of the old ones.
        super.onCreate(null);
        // initView must run before initData, because initData writes to tvBleDevice,
        // llConnectLayout and flContent, and initPage relies on the fragments initData builds.
        setBaseContentLayout(R.layout.activity_fast_charge_base);
        setTitle("卡片快充");
        initView();
        initData();
        initPage();
    }

    /**
     * Reads the launch extras into fields and builds the fragments. For BLE it also picks which
     * device image to show. It ends with both the connect layout and the content frame hidden;
     * initPage and goneConnectingView reveal them later.
     */
    private void initData() {
        LogUtils.LogError("chargeLog", "FastChargeBaseActivity - initData()");

        // With no logged-in user the screen closes and asks for login; onCreate still goes on to
        // call initPage afterwards.
        if (CurrApplication.user == null) {
            finish();
            showLoginDialog();
            return;
        }

        Bundle data = getIntent().getExtras();
        // -1 marks a missing extra. Neither branch below runs in that case, so the bundle flags
        // keep their defaults.
        connectType = getIntent().getIntExtra("connectType", -1);

        if (connectType == -1){
            LogUtils.e("getIntent中获取不到connectType");
        }else if (connectType == CONNECT_TYPE_BLE){

            setTitle("蓝牙连接");

            mdls = new ArrayList<>();

            if (data != null){

                isCardAccountUser = data.getBoolean("isCardAccountUser");
                isJustHaveRecharge = data.getBoolean("isJustHaveRecharge");

                // Defaults to true, so without the extra initPage takes the BLE branch that leaves
                // the connect layout hidden.
                isRenewBlePage = data.getBoolean("isRenewBlePage",true);
                LogUtils.LogError("chargeLogFastB","FastCharge - Base - isRenewBlePage = " + isRenewBlePage);

                mdls = (List<CardMDL>) data.getSerializable("mdls");
                // For BLE a missing "isFirstRepair" counts as true, meaning repair needed. The NFC
                // branch below reads it with no default, so there it counts as false.
                isFirstEnterHaveHalfRecord =   data.getBoolean("isFirstRepair",true);
                firstEnterRepairMoney = data.getString("repairMoney");

                if (!isFirstEnterHaveHalfRecord){
                    isBleFirstEnterNeedRepair = false;
                }

                isBleBoxDevice = data.getBoolean("isBleBoxDevice");
                bleDeviceImg = (LinearLayout) findViewById(R.id.ble_device_img);
                bleBoxDeviceImg = (LinearLayout) findViewById(R.id.ble_box_device_img);

                if (!isBleBoxDevice){
                    bleDeviceImg.setVisibility(View.VISIBLE);
                    bleBoxDeviceImg.setVisibility(View.GONE);
                }else {
                    bleDeviceImg.setVisibility(View.GONE);
                    bleBoxDeviceImg.setVisibility(View.VISIBLE);
                }
            }
        }else if (connectType == CONNECT_TYPE_NFC){

            if (data != null){
                 isCardAccountUser = data.getBoolean("isCardAccountUser");
                 isJustHaveRecharge = data.getBoolean("isJustHaveRecharge");
                isFirstEnterHaveHalfRecord = data.getBoolean("isFirstRepair");
                 firstEnterRepairMoney = data.getString("repairMoney");
                 LogUtils.LogError("chargeLogF","FastCharge - isCardAccountUser = " + isCardAccountUser);

                 if (!isFirstEnterHaveHalfRecord){
                     isNfcFirstEnterNeedRepair = false;
                 }
            }
        }

        // The same card number is kept twice, so remainCardNumber still holds the card opened with
        // even if cardNumber is later changed.
        cardNumber = getIntent().getStringExtra("cardNumber");
        remainCardNumber = getIntent().getStringExtra("cardNumber");
         cardMoney = getIntent().getStringExtra("cardMoney");
         accountMoney = getIntent().getStringExtra("accountMoney");
         accountName = getIntent().getStringExtra("accountName");

        myDeviceName = "";
        bleDeviceName = "";

        fastChargeSelectChargeAmountFragment = new FastChargeSelectChargeAmountFragment(doChargeListener,itemclickPayTypeListener,this);
        fastChargeSelectChargeAmountFragment.setDoQuanCunListener(doQuanCunListener);

        // Preset amount of 100 before the user picks; doChargeListener overwrites it with the
        // rounded value it validated.
        fastChargeSelectChargeAmountFragment.money = "100";
        quancunSuccessFragment = new QuanCunCardChargeSuccessFragment(doNextStateListener);
        fastChargeRechargeReturnMoneySuccessFragment = new FastChargeRechargeReturnMoneySuccessFragment(this);

        Bundle quancunSuccessFragmenData = new Bundle();
        quancunSuccessFragmenData.putInt("connectType",connectType);
        quancunSuccessFragmenData.putString("cardNumber",cardNumber);
        quancunSuccessFragmenData.putString("cardMoney",cardMoney);
        quancunSuccessFragmenData.putString("accountMoney",accountMoney);
        quancunSuccessFragmenData.putString("accountName",accountName);
        // The whole launch bundle is passed on as well, so the success page sees every original
        // extra.
        quancunSuccessFragmenData.putBundle("bundleInfo",data);

        quancunSuccessFragment.setArguments(quancunSuccessFragmenData);

        tvBleDevice.setText(bleDeviceName);
        tvMyDevice.setText(myDeviceName);

        llConnectLayout.setVisibility(View.GONE);
        flContent.setVisibility(View.GONE);
    }


    /**
     * Decides the first page from connectType. For NFC, a pending half record shows the repair
     * fragment; otherwise it loads the amount page and starts the account-status check. BLE shows
     * the repair fragment only when isRenewBlePage is false. Any other connectType shows nothing.
     */
    private void initPage() {

        switch (connectType){
            case CONNECT_TYPE_NFC:
                llBleDevice.setVisibility(View.GONE);
                llConnectLayout.setVisibility(View.GONE);

                if (isFirstEnterHaveHalfRecord){
                    fastChargeBleFirstRepairFragment = new FastChargeBleFirstRepairFragment(this,cardNumber,cardMoney,firstEnterRepairMoney,false);
                    getSupportFragmentManager().beginTransaction().add(R.id.fl_content, fastChargeBleFirstRepairFragment).commitAllowingStateLoss();
                }else {
                    isBleFirstEnterNeedRepair = false;
                    getRechargeStatusFirstStepFastCharge();
                    getSupportFragmentManager().beginTransaction().add(R.id.fl_content, fastChargeSelectChargeAmountFragment).commitAllowingStateLoss();

                }



                // The 100 ms delay lets the committed fragment attach before doFirstStep calls
                // showCardInfo on it.
                handlerWait.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doFirstStep();
                    }
                }, 100);

                break;
            case CONNECT_TYPE_BLE:

                llBleDevice.setVisibility(View.GONE);
                llConnectLayout.setVisibility(View.GONE);

                if (!isRenewBlePage){
                    llConnectLayout.setVisibility(View.VISIBLE);
                    fastChargeBleFirstRepairFragment = new FastChargeBleFirstRepairFragment(this,cardNumber,cardMoney,firstEnterRepairMoney,false);
                    getSupportFragmentManager().beginTransaction().add(R.id.fl_content, fastChargeBleFirstRepairFragment).commitAllowingStateLoss();
                    Handler handlerFirstEnterBle = new Handler();
                    handlerFirstEnterBle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doFirstStep();
                        }
                    }, 100);
                }else {
                    LogUtils.LogError("chargeLog", "FastCharge -  刷新自己页面进入的是否能走到这里 -singleTask可能不走入这里？");
                    llConnectLayout.setVisibility(View.GONE);
                }

                break;
        }

    }

    /**
     * Asks for fine and coarse location at runtime, which Android requires before BLE scanning. On
     * grant it only adds the debug button; on refusal it tells the user to enable the permission
     * in settings.
     */
    public void beginBlePermissionRequest(){
        LogUtils.LogError("chargeLogBleFastBle","圈存通过蓝牙");

        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                             LogUtils.LogError("chargeLogBleFastBle","11111 已经开启蓝牙权限");
                            if (GlobalData.Is_Device_Debug){
                                setRightBtn("aa",R.drawable.rightarrow);
                            }

                        } else {
                            showShortToastCenter("请到设置开启应用权限");
                        }
                    }
                });
    }

    /**
     * Called once the first-entry half-record repair is done. It swaps in the amount page and runs
     * the same status check a screen without a pending repair runs in initPage.
     */
    public void firstEnterRepairDone(){
        isFirstEnterHaveHalfRecord = false;
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, fastChargeSelectChargeAmountFragment).commitAllowingStateLoss();
        getRechargeStatusFirstStepFastCharge();
    }

    /**
     * Resets the fragment's agent-charge dialog, then branches on isCardAccountUser. Card-account
     * users get isSelfAccountCard false and the setReChargeStatus result, and on BLE also a
     * customer lookup by card. Other users have the card checked against their bind id.
     */
    public void getRechargeStatusFirstStepFastCharge() {  //获取客账余额
        // 判断该卡是否有人为它充过值，判断是否可以代充，不可以就隐藏弹出的代充(后续是否可以代充次此服务中获取）
        fastChargeSelectChargeAmountFragment.initReChargeStatusDiolog(false);
        if (isCardAccountUser) {
            isSelfAccountCard = false;
            setReChargeStatus();
            fastChargeSelectChargeAmountFragment.initReChargeStatusDiolog(isHaveRecharge);

            if (connectType == CONNECT_TYPE_BLE){
                LogUtils.LogError("chargeLog","-------------------------蓝牙充值页面获取客账余额-----------------------");
                getCustInfoByCard();
            }

        } else {
            isSelfAccountCard = true;

            // With no user, custMastId keeps its earlier value and the card check below is sent
            // anyway, next to the login prompt.
            if (CurrApplication.user != null) {
                this.custMastId = CurrApplication.user.getBindId();
            }else {
                showLoginDialog();
            }
            getIsCardInUser(cardNumber, this.custMastId);
        }
    }

    /**
     * Answer arrives through OnHttpTaskComplete with the type
     * CardAccountWS.checkCardAndEtcAccount, which the subclasses can match on.
     */
    private void getIsCardInUser(String cardNo, String custId) {
        doRequest(CardAccountWS.url, CardAccountWS.checkCardAndEtcAccount(cardNo, custId),CardAccountWS.checkCardAndEtcAccount);
    }

    /**
     * Looks up all views. The help link opens WebViewActivity with a fixed help page URL.
     */
    public void initView() {
         tvSteps[0] = (TextView) findViewById(R.id.tv_step_1);
         tvSteps[1] = (TextView) findViewById(R.id.tv_step_2);
         tvSteps[2] = (TextView) findViewById(R.id.tv_step_3);
        tvStepsText[0] = (TextView) findViewById(R.id.tv_step_text_1);
        tvStepsText[1] = (TextView) findViewById(R.id.tv_step_text_2);
        tvStepsText[2] = (TextView) findViewById(R.id.tv_step_text_3);

        flContent = (FrameLayout) findViewById(R.id.fl_content);

        tvBleDevice = (TextView) findViewById(R.id.tv_ble_device2);
        tvMyDevice = (TextView) findViewById(R.id.tv_my_device2);

        llBleDevice = (RelativeLayout) findViewById(R.id.ll_ble_device);
        llConnectLayout = (ScrollView) findViewById(R.id.ll_connect_layout);
        llChargeLayout = (LinearLayout) findViewById(R.id.ll_charge_layout_new);

        if (GlobalData.Is_Device_Debug){  //DebugInfo
            ll_debug = (LinearLayout)findViewById(R.id.ll_debug);
            tv_log = (TextView)findViewById(R.id.tv_log);
        }

        tvConnectHelp = (TextView) findViewById(R.id.tv_connect_help);
        tvConnectHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("url","http://help.example/mMessage.do?method=show&mid=2529");
                openActivity(WebViewActivity.class,bundle);
            }
        });
        tvReadCard = (TextView) findViewById(R.id.tv_read_card);
    }

    /**
     * Shows the BLE connecting layout over the content frame and titles it by device kind (tag or
     * box). goneConnectingView is its reverse.
     */
    public void showConnectingView(){
        isGoneBleConnectingView = false;

        if (!isBleBoxDevice){
            setTitle("连接蓝牙电子标签设备");
        }else {
            setTitle("连接蓝牙盒子设备");
        }

        llChargeLayout.setVisibility(View.VISIBLE);
        llConnectLayout.setVisibility(View.VISIBLE);
        flContent.setVisibility(View.GONE);
    }

    /**
     * Hides the connecting layout and shows the fragment frame. For BLE it also shows the device
     * bar in its connected (blue) colour.
     */
    public void goneConnectingView(){
        isGoneBleConnectingView = true;

        setTitle("卡片快充");
        llChargeLayout.setVisibility(View.VISIBLE);
        llConnectLayout.setVisibility(View.GONE);
        flContent.setVisibility(View.VISIBLE);

        if (connectType == CONNECT_TYPE_BLE){
            llBleDevice.setVisibility(View.VISIBLE);
            showBleTitleConnectColor(true);
        }else {
             llBleDevice.setVisibility(View.GONE);

        }
    }

    /**
     * Blue when the BLE link is up, red when it is down.
     */
    public void showBleTitleConnectColor(boolean isShowBle){

        if (isShowBle){
            llBleDevice.setBackgroundColor(getResources().getColor(R.color.blue));
        }else {
            llBleDevice.setBackgroundColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * Sets the starting page: step 0 with marker 0 lit for BLE, step 1 with marker 1 lit for NFC.
     * For NFC, card info is shown only when no first-entry repair is pending, because otherwise
     * the repair fragment is on screen.
     */
    public void doFirstStep() {
        step = 1;

        if (connectType == CONNECT_TYPE_BLE){
            step = 0;
            markStepLightUp(0);
        }else if (connectType == CONNECT_TYPE_NFC){
            markStepLightUp(1);

            LogUtils.LogError("chargeLogFastB","FastCahrge - plateNumber = " + plateNumber + ",cardMoney = " + cardMoney);

            if (!isFirstEnterHaveHalfRecord && !isNfcFirstEnterNeedRepair)
            fastChargeSelectChargeAmountFragment.showCardInfo();
        }
    }

    /**
     * Greys every marker and lights only pos. A pos of 3 or more changes nothing.
     */
    public void markStepLightUp(int pos) {
        if (pos < tvSteps.length) {
            for (int i = 0; i < tvSteps.length; i++) {
                tvSteps[i].setBackgroundResource(R.drawable.tv_step_gray_shape);
                tvStepsText[i].setTextColor(getResources().getColor(R.color.lightgray));
                if (pos == i) {
                    tvSteps[i].setBackgroundResource(R.drawable.tv_step_lightblue_shape);
                    tvStepsText[i].setTextColor(getResources().getColor(R.color.lightblue));
                }
            }
        }
    }

    /**
     * Moves the step markers and swaps the page for position, then advances step. Example: step 1
     * with subStepCursor 2 makes step 2; doNextStep(2) shows the success fragment and step becomes
     * 3; doNextStep(3) greys marker 2, skips the lighting because 3 is past the three markers,
     * finishes the activity and makes step 4.
     */
    public void doNextStep(int position) {

        int beforePosition = position - 1;

        if (beforePosition < tvSteps.length) {
            tvSteps[beforePosition].setBackgroundResource(R.drawable.tv_step_gray_shape);
            tvStepsText[beforePosition].setTextColor(getResources().getColor(R.color.lightgray));
        }

        if (position < tvSteps.length) {
            tvSteps[position].setBackgroundResource(R.drawable.tv_step_lightblue_shape);
            tvStepsText[position].setTextColor(getResources().getColor(R.color.lightblue));
        }

        LogUtils.LogError("chargeLogFastB", "doNextStep step =1,子项指针subS = " +
                fastChargeSelectChargeAmountFragment.subStepCursor );

        switch (position) {
            case 1:
            LogUtils.LogError("chargeLog", "---------------1");
            // Only BLE swaps to the amount page here; NFC already added it in initPage or
            // firstEnterRepairDone.
            if (connectType == CONNECT_TYPE_BLE && fastChargeSelectChargeAmountFragment != null){
                LogUtils.LogError("chargeLog", "---------------2--BLE");
                LogUtils.LogError("chargeLog", "beginTransaction().isEmpty() = " + getSupportFragmentManager().beginTransaction().isEmpty());

                getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, fastChargeSelectChargeAmountFragment).commitAllowingStateLoss();
            }
                break;
            case 2:
                getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, quancunSuccessFragment).commitAllowingStateLoss();
                break;
            case 3:
                LogUtils.i("充值完成！s");
                finish();
                break;
            case 4:

                getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, fastChargeRechargeReturnMoneySuccessFragment).commitAllowingStateLoss();
                break;
        }

        // Step 1 only moves on once the fragment reports subStepCursor 2, which it reaches after
        // the payment wait view that sets it to 1. Steps 2 and 3 always move on, and step 4 stays
        // put.
        if (step == 1 && fastChargeSelectChargeAmountFragment.subStepCursor == 2){
            step ++;
        }else if (step == 2 || step == 3){
            step++;
        }
    }

    public abstract void onQuanCunStep();

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private inputGridPasswordDialog mGridPasswordDialog;

    /**
     * Handles the payment password for a customer-account transfer. The password is MD5-hashed
     * before sending, and the transfer result comes back under
     * FastChargeWS.transAmountFromCustToOtherCustCard.
     */
    inputGridPasswordDialog.Listener passwordListener = new inputGridPasswordDialog.Listener() {
        @Override
        public void onShowListener() {
        }

        @Override
        public void onInputFinish(String password) {

            try {
                mMd5Password = SecurityUtil.md5Encode(password);

                if (CurrApplication.user == null || CurrApplication.user == null || TextUtils.isEmpty(mMd5Password)) {
                     return;
                }
                DialogHelper.showLoading(FastChargeBaseActivity.this, "正在转账中");
                String transferMoney = fastChargeSelectChargeAmountFragment.money;

                LogUtils.LogError("chargeLogFastBFast","FastCharge - 客账余额代充功能 - transferMoney = " + transferMoney
                        +",mustId = "+custMastId);
                // Sends the transfer of the selected amount from the user's customer account to
                // this card, with the 40 s timeout because the server waits on the payment.
                doAllUrlRequestWithCustomTimeOut(BaseWS.https_url + FastChargeWS.https_url_pay, FastChargeWS.transAmountFromCustToOtherCustCard(
                        custMastId, CurrApplication.user.getKey(), CurrApplication.user.getToken(), mMd5Password, cardNumber, transferMoney),
                        FastChargeWS.transAmountFromCustToOtherCustCard,PAY_STATUS_TIME_OUT);

                // Marks payment as in progress and puts the fragment on its waiting sub-step
                // (cursor 1). Closing the password dialog clears this flag.
                isFastChargeOnPaying = true;

                fastChargeSelectChargeAmountFragment.subStepCursor = 1;

                fastChargeSelectChargeAmountFragment.showChargeWaitView();
                fastChargeSelectChargeAmountFragment.startWaitingAnimation();

                DialogHelper.showLoading(FastChargeBaseActivity.this, "等待支付结果");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onDismissListener() {
            isFastChargeOnPaying = false;
        }
    };

    /**
     * Closes any earlier password dialog before showing a new one, so only one is ever open.
     */
    public void showInputPasswordDialog() {
        if (mGridPasswordDialog != null) {
            mGridPasswordDialog.dismiss();
            mGridPasswordDialog = null;
        }
        mGridPasswordDialog = new inputGridPasswordDialog(this,
                passwordListener);
        mGridPasswordDialog.show();
    }

    String mMd5Password = "";

    /**
     * Validates the amount chosen on the amount page, rounds it to two decimals, recomputes
     * isCanRecharge and opens the pay-type popup. A custom amount must be numeric and at least 10,
     * or above 0 when GlobalData.is_yifenqian is set. Example: custom "5" is refused with the
     * not-below-10 message unless is_yifenqian, and "0" is refused either way.
     */
    View.OnClickListener doChargeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            boolean isUseCustomMoney = fastChargeSelectChargeAmountFragment.isCustomMoney;
            String money =  fastChargeSelectChargeAmountFragment.money;

                if (isUseCustomMoney && TextUtils.isEmpty(money)) {
                    showShortToastCenter("请先输入要充值的金额");
                  SoftInputUtil.showSoftInput(FastChargeBaseActivity.this);
                    return;
                }

                LogUtils.LogError("chargeLogFastB", "SelectChargeAmountFragment-doChargeListener-money = " + money);

                if (isUseCustomMoney && !TextUtils.isEmpty(money)) {
                    if (!CheckUtil.isNumber(money)) {
                        showShortToastCenter("请先输入要充值的金额");
                        SoftInputUtil.showSoftInput(FastChargeBaseActivity.this);
                        return;
                    }
                    Double customMoneyAmount = Double.valueOf(money);

                    if (customMoneyAmount < 10 && !GlobalData.is_yifenqian) {
                        showShortToastCenter("请输入不低于10的充值金额");
                        SoftInputUtil.showSoftInput(FastChargeBaseActivity.this);
                        return;
                    }else if (customMoneyAmount <= 0){
                        showShortToastCenter("请输入不低于0的充值金额");
                        return;
                    }
                }

                // A preset choice with no amount falls back to 0.01 under is_yifenqian, otherwise
                // 100, and the user is told the amount.
                if (TextUtils.isEmpty(money)) {
                    if (GlobalData.is_yifenqian) {
                         money = "0.01";

                    } else {
                         money = "100";
                    }
                    showShortToastCenter("充值金额为" + money + "元");
                    fastChargeSelectChargeAmountFragment.money = money;
                }

                // The stored amount becomes the Double's string form, so "100" becomes "100.0" and
                // "12.5" stays "12.5".
                Double trueMoneyDouble = StringToDoubleTwoDecimal(money);
                fastChargeSelectChargeAmountFragment.money = trueMoneyDouble + "";
                LogUtils.LogError("chargeLogFastB", "SelectChargeAmountFragment-doChargeListener-trueMoney = " + fastChargeSelectChargeAmountFragment.money );

                setIsCanRecharge(trueMoneyDouble);

                fastChargeSelectChargeAmountFragment.setPayTypes();
                fastChargeSelectChargeAmountFragment.showPopupWindow();
        }
    };

    /**
     * Both branches set isHaveRecharge to false, so after this call the pay list has no leading
     * customer-account item and isCanRecharge also ends up false.
     */
    public void setReChargeStatus(){
        if (isCardAccountUser){
            isHaveRecharge = false;
        }else {
             isHaveRecharge = false;
        }

        LogUtils.LogError("chargeLog","setReChargeStatus() - isCardAccountUser = "+ isCardAccountUser +"isHaveRecharge = " + isHaveRecharge );
    }

    /**
     * Turns the picked pay-list index into a server pay code. When isHaveRecharge is true the list
     * has an extra first item, so pos is shifted down and index 0 becomes -1 (customer account);
     * that choice is ignored unless isCanRecharge. Mapping: -1 to "-1", 0 to "2", 1 to "10", 2 to
     * "4".
     */
    AirChargeNewDialog.Itemclick itemclickPayTypeListener = new AirChargeNewDialog.Itemclick() {
        @Override
        public void OnItemClickListener(int pos) {

            if (isHaveRecharge){
                pos = pos - 1;
                if (!isCanRecharge  && pos == -1){
                    LogUtils.LogError("chargeLogFastB", "无法使用快充功能，fastcharge-isCanRecharge = " + isCanRecharge);
                    return;
                }
            }

            payTypesOnSelected = pos;

             if (pos == -1){
                payType = "-1";  //客账余额
            }else if (pos == 0) {
                payType = "2";
            }else if (pos == 1) {
                payTypesOnSelected = 3;
                payType = "10";
            }else if (pos == 2){
                payType = "4";
            }

            // Customer-account payment needs the password flow; the other codes go straight to the
            // pre-deposit request.
            if (payType.equals("2") || payType.equals("4") || payType.equals("10") || payType.equals("-1")) {
                 if (payType.equals("-1")){   //客账代充，密码验证
                     showTipNeedInputPassword();
                 }else {
                     goChargeStandardCharge();
                 }
            }
        }
    };

    /**
     * Runs one quan cun attempt through onQuanCunStep, counting attempts per connection type. Once
     * three attempts are used, the button is disabled; a customer-account payment with refunds
     * enabled then gets the refund button, and anything else gets the dialog suggesting the user
     * exit.
     */
    View.OnClickListener doQuanCunListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            LogUtils.LogError("chargeLogFastB","FastCharge - 11111 ChargeMoney = "+ fastChargeSelectChargeAmountFragment.money);

            switch (connectType){
                case CONNECT_TYPE_NFC:
                    if (countNfcPaySuccessQuanCun >= 0 && countNfcPaySuccessQuanCun < 3){
                        countNfcPaySuccessQuanCun ++;
                        onQuanCunStep();
                    }else if (countNfcPaySuccessQuanCun >= 3){
                        fastChargeSelectChargeAmountFragment.setQuanCunBtnEnable(false);

                        if (payType.equals("-1") && fastChargeSelectChargeAmountFragment.isOpenRechargeReturnMoney){
                            showLongToastCenter("您已尝试圈存多次未成功，请发起退款操作");
                            fastChargeSelectChargeAmountFragment.showReturnMoneyBtn(true);
                        }else {
                            showLongToastCenter("圈存多次未成功，建议退出");
                            String tipQuanCunMoreTime = getResources().getString(R.string.text_fast_charge_quan_cun_three_time);
                            showQuanCunMoreTimeDialog(tipQuanCunMoreTime);
                        }
                    }

                    break;

                case CONNECT_TYPE_BLE:

                    // On BLE an attempt is refused, and not counted, while the device link is
                    // down.
                    if (!isBleKeepConnect){
                        showLongToastCenter(getResources().getString(R.string.text_please_check_ble_connect));
                        return;
                    }

                    if (countBlePaySuccessQuanCun >= 0 && countBlePaySuccessQuanCun < 3){
                        countBlePaySuccessQuanCun ++;
                        onQuanCunStep();
                    }else if (countBlePaySuccessQuanCun >= 3){
                        fastChargeSelectChargeAmountFragment.setQuanCunBtnEnable(false);

                        if (payType.equals("-1") && fastChargeSelectChargeAmountFragment.isOpenRechargeReturnMoney){
                            showLongToastCenter("您已尝试圈存多次未成功，请发起退款操作");
                            fastChargeSelectChargeAmountFragment.showReturnMoneyBtn(true);
                        }else {
                            showLongToastCenter("圈存多次未成功，建议退出");
                            String tipQuanCunMoreTime = getResources().getString(R.string.text_fast_charge_quan_cun_three_time);
                            showQuanCunMoreTimeDialog(tipQuanCunMoreTime);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Explains that a password is needed and opens the password dialog when the user confirms.
     */
    private void showTipNeedInputPassword() {

        if (mPasswordOneBottomClickDialog != null) {
            mPasswordOneBottomClickDialog.dismiss();
            mPasswordOneBottomClickDialog = null;
        }
        mPasswordOneBottomClickDialog = new OneBottomClickDialog(this,
                getResources().getString(R.string.text_please_input_password_when_recharge),false,
                new OneBottomClickDialog.Listener() {

            @Override
            public void onSureListener() {
                showInputPasswordDialog();
            }

            @Override
            public void onDismissListener() {

            }
        });
        mPasswordOneBottomClickDialog.show();

    }

    /**
     * Shows a loading dialog and sends the pre-deposit order with the current payType and amount.
     * An empty amount first falls back to 0.01 or 100 as in doChargeListener. With no user the
     * loading dialog is left open and only a toast is shown.
     */
    private void goChargeStandardCharge() {
        DialogHelper.showLoading(this, "");

        if (TextUtils.isEmpty(fastChargeSelectChargeAmountFragment.money)) {

            if (GlobalData.is_yifenqian) {
                fastChargeSelectChargeAmountFragment.money = "0.01";
            } else {
                fastChargeSelectChargeAmountFragment.money = "100";
            }
        } else {
            LogUtils.LogError("chargeLogFastBFastB","fastCharge...Fragment.money = " + fastChargeSelectChargeAmountFragment.money +", payType = " + payType);
        }

        if (CurrApplication.user != null) {
            doAllUrlRequest(BaseWS.https_url + PayWS.url, PayWS.preDepositParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), payType, fastChargeSelectChargeAmountFragment.money, "1",  cardNumber), PayWS.preDeposit);
        } else {
            showLongToastCenter("获取用户信息失败，请退出重试");
        }
    }


    //三次充值库存还未完成，弹出建议退出提示
    private void showQuanCunMoreTimeDialog(String msg){
        // Any earlier dialog of this kind is closed and dropped first. Confirming the new one
        // finishes the activity.
        if (quanCunMoreTimeClickDialog != null) {
            if (quanCunMoreTimeClickDialog.isShowing()){
                quanCunMoreTimeClickDialog.dismiss();
            }
            quanCunMoreTimeClickDialog = null;
        }
        quanCunMoreTimeClickDialog = new OneBottomClickDialog(this,
                msg, false, new OneBottomClickDialog.Listener() {

            @Override
            public void onSureListener() {
                finish();
            }

            @Override
            public void onDismissListener() {

            }
        });
        quanCunMoreTimeClickDialog.show();
    }

    //依据充值金额判断能否快充
    public void setIsCanRecharge(double chargeMoneyAmount){

        LogUtils.LogError("chargeLogFastB","setIsCanRecharge chargeMoneyAmount = " +chargeMoneyAmount);

        if (!isHaveRecharge || TextUtils.isEmpty(accountMoney)){
            isCanRecharge = false;
        }else {
            if (Double.valueOf(accountMoney) >= chargeMoneyAmount ){
                isCanRecharge = true;
                LogUtils.LogError("chargeLogFastB","setIsCanRecharge accountMoney = " + accountMoney);
            }else {
                isCanRecharge = false;
            }
        }
    }

    /**
     * Picks the NFC or BLE subclass from type and passes card and balance data as extras; plate is
     * stored under the "accountName" key. bundleData is merged last, so its keys overwrite any
     * same-named extras set above.
     */
    public static void openActivity(Context from, int type, String cardNo, String cardMoney, String plate, String accountMoney,Bundle bundleData) {
        Intent in = new Intent();

        if (type == CONNECT_TYPE_NFC) {
            in.setClass(from, FastChargeByNfcNewActivity.class);
        } else if (type == CONNECT_TYPE_BLE){
             in.setClass(from, FastChargeByBleNewActivity.class);
        }else {
            LogUtils.e("找不到合适的type,无法打开Activity");
        }

        in.putExtra("connectType",type);
        in.putExtra("cardNumber",cardNo);
        in.putExtra("cardMoney",cardMoney);
        in.putExtra("accountName",plate);
        in.putExtra("accountMoney",accountMoney);
        in.putExtra(REQUEST_TYPE_QUAN_CUN, REQUEST_TYPE_FROM_CARD_ACCOUNT);

        if (bundleData != null){
            in.putExtras(bundleData);
        }

        from.startActivity(in);

    }

    /**
     * Builds the non-cancelable progress dialog on first use, showing it unless the activity is
     * finishing. It then sets the text for stage position 1 to 9; any other value keeps the
     * current text.
     */
    public void doNextTransferTips(int position){

        if (mTransferDialog == null){
            mTransferDialog = new TransferDialog(FastChargeBaseActivity.this,"连接充值平台");
            mTransferDialog.setCancelable(false);

            if (!isFinishing()){
                mTransferDialog.show();
            }
        }

        switch (position){
            case 1:
                mTransferDialog.setContent("连接充值平台");
                break;
            case 2:
                mTransferDialog.setContent("充值平台安全认证");
                break;
            case 3:
                mTransferDialog.setContent("生成安全保护密码");
                break;
            case 4:
                mTransferDialog.setContent("充值初始化");
                break;
            case 5:
                mTransferDialog.setContent("充值写卡");
                break;
            case 6:
                mTransferDialog.setContent("充值确认");
                break;
            case 7:
                mTransferDialog.setContent("正在圈存，请勿移动八桂行卡");
                break;
            case 8:
                mTransferDialog.setContent("正在修复半条流水，请勿移动八桂行卡");
                break;
            case 9:
                mTransferDialog.setContent("正在圈存校验");
                break;
        }
    }

    /**
     * The reference is cleared only when the dialog was showing; a hidden dialog is kept and
     * reused by doNextTransferTips.
     */
    public void dismissTransferDialog(){
        if (mTransferDialog != null){
            if (mTransferDialog.isShowing()){
                mTransferDialog.dismiss();
                mTransferDialog = null;
            }
        }
    }

    public boolean isTransferDialogShowing(){
        if (mTransferDialog != null){
            return mTransferDialog.isShowing();
        }else {
            return false;
        }
    }

    /**
     * Asks the server for half-finished load records of this card. Nothing is sent for an empty
     * card number, and the loading dialog is shown even when no user is logged in.
     */
    public void getCreditLoadHalfRecords() {
        if (TextUtils.isEmpty(cardNumber)){
            return;
        }
        DialogHelper.showLoading(FastChargeBaseActivity.this, "检查半条流水");
        if (CurrApplication.user != null) {
            doAllUrlRequest(PayWS.https_url + PayWS.url, PayWS.getCreditLoadHalfReocrdsParams(
                    CurrApplication.user.getKey(), CurrApplication.user.getToken(), cardNumber), PayWS.getCreditLoadHalfReocrds);
        }
    }


    /**
     * Queries the card account for this card with arguments 1, cardNumber, 1, 10. The reply type
     * is CardAccountWS.cardAccountInfoQuery.
     */
    public void checkCardBalance() {
        LogUtils.LogError("chargeLog", "FastChargeBaseActivity查卡账卡号：" + cardNumber);
        DialogHelper.showLoading(this, "");
        doRequest(CardAccountWS.url,
                CardAccountWS.getCardAccountInfo(1, cardNumber, 1, 10),CardAccountWS.cardAccountInfoQuery);

    }

    public void getAccountBalance() {
        DialogHelper.showLoading(FastChargeBaseActivity.this, "正在查询余额");
        if (CurrApplication.user != null) {
            doAllUrlRequest(PayWS.https_url + PayWS.url, PayWS.myBalanceParams(CurrApplication.user.getKey(), CurrApplication.user.getToken()), PayWS.myBalance);
        }
    }

    /**
     * Looks up the customer behind cardNumber without user credentials; the BLE card-account path
     * calls it from getRechargeStatusFirstStepFastCharge.
     */
    public void getCustInfoByCard(){

        doAllUrlRequest(PayWS.https_url + PayWS.query_url, PayWS.getCustInfoByCardParams(cardNumber),
                PayWS.getCustInfoByCard);
    }

    /**
     * Reply type is the literal "myBalanceByCustMastId" rather than a PayWS constant, so handlers
     * must match that exact string.
     */
    public void getAccountBalanceByCustMastId(String custId) {
        DialogHelper.showLoading(this, "正在查询余额");
        LogUtils.LogError("chargeLog","-------------------------用于查询账户余额的custMastId = " + custId);
        doAllUrlRequest(PayWS.https_url + PayWS.query_url, PayWS.myBalanceByCustMastIdParams(custId),
                "myBalanceByCustMastId");
    }

    /**
     * Puts the amount page on its waiting sub-step (cursor 1) and starts the wait animation before
     * polling. Without a user it prompts for login instead of querying.
     */
    public void goToWaitingPayResultPage(String schemeId,String creditOrderId,String productId){
        fastChargeSelectChargeAmountFragment.subStepCursor = 1;
        fastChargeSelectChargeAmountFragment.showChargeWaitView();
        fastChargeSelectChargeAmountFragment.startWaitingAnimation();

        if (CurrApplication.user == null) {
            showLoginDialog();
        }else {
            DialogHelper.showLoading(FastChargeBaseActivity.this, "等待支付结果");
            getOrderStatus(schemeId,creditOrderId,productId);
        }
    }

    public void getOrderStatus(String schemeId,String creditOrderId,String productId){
        doAllUrlRequestWithCustomTimeOut(BaseWS.https_url + FastChargeWS.https_url_pay, FastChargeWS.getOrderStatus(schemeId,creditOrderId,productId), FastChargeWS.queryDeposit,PAY_STATUS_TIME_OUT);
    }

    /**
     * Reads CurrApplication.user with no null check; the reply type is "checkBalance1".
     */
    public void checkBalance() {
        doAllUrlRequest(PayWS.https_url + PayWS.url, PayWS.myBalanceParams(CurrApplication.user.getKey(), CurrApplication.user.getToken()), "checkBalance1");
    }

    /**
     * Checks whether the card may be topped up; an empty id sends nothing.
     */
    public void getRechargeConditionalCheck(String cardId){
        if (TextUtils.isEmpty(cardId)){
            return;
        }
        DialogHelper.showLoading(FastChargeBaseActivity.this, "检查卡片状态");
        if (CurrApplication.user != null) {
            doAllUrlRequest(BaseWS.url + FastChargeWS.url_check_status, FastChargeWS.getRechargeConditionalCheck(cardId), FastChargeWS.rechargeConditionalCheck);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    public void OnHttpTaskComplete(String type, String json) {
        // Only forwards to the parent. The reply types used above (preDeposit, queryDeposit,
        // transfer, refund, balance) have no handling in this class.
        super.OnHttpTaskComplete( type,  json);
    }

    /**
     * Left empty, so the system back button does nothing on this screen; leaving goes through the
     * dialogs or finish calls.
     */
    @Override
    public void onBackPressed() {

    }


    /**
     * Rounds half-up to two decimals. Example: "10.006" parses to about 10.006 and becomes 10.01,
     * while "12.5" stays 12.5. A non-numeric string throws NumberFormatException from
     * Double.valueOf.
     */
    public Double StringToDoubleTwoDecimal(String moneyString){

        Double money = Double.valueOf(moneyString);
        BigDecimal b = new BigDecimal(money);
        Double money2 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return money2;
    }

    /**
     * Replaces any existing tip dialog with a new one holding msg; hideTipDialog and the timed
     * close in isBleConnectSameCard dismiss it.
     */
    public void showTipDialog(String msg){

        if (tipClickDismissDialog != null){
            tipClickDismissDialog.dismiss();
            tipClickDismissDialog = null;
        }

        tipClickDismissDialog = new TipClickDismissDialog(this,msg);
    }

    public void hideTipDialog(){

        if (tipClickDismissDialog != null){
            if (tipClickDismissDialog.isShowing()){
                tipClickDismissDialog.dismiss();
                tipClickDismissDialog = null;
            }

        }
    }


    /**
     * Each call creates a fresh dialog in sureGoOutNowDialog; confirming it finishes the activity,
     * and isCanCancel is passed to the dialog's constructor.
     */
    public void showGoOutDialog(String msg,boolean isCanCancel){
         sureGoOutNowDialog = new OneBottomClickDialog(this,
                msg, isCanCancel, new OneBottomClickDialog.Listener() {

            @Override
            public void onSureListener() {
                finish();
            }

            @Override
            public void onDismissListener() {

            }

        });
        sureGoOutNowDialog.show();
    }

    /**
     * Broadcast actions the BLE screens listen for: services discovered, init success, data
     * received, disconnect, transfer errors and log lines.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_ACTIVITY_RESP_INIT_SUCCESS");
        intentFilter.addAction("ACTION_ACTIVITY_RECEIVCE_DATA_COMPLETE");
        intentFilter.addAction("ACTION_ACTIVITY_STATE_DISCONNECTED");
        intentFilter.addAction("ACTION_ACTIVITY_TRANSFER_EXCEPTIONS");
        intentFilter.addAction("ACTION_ACTIVITY_STATE_LOG");
        return intentFilter;
    }

    /**
     * Returns false at once when the card read now differs from the card paid for. A tip is shown,
     * and 3 s later the tip is closed, a FastChargeRepairEvent asking to reopen the BLE connection
     * is posted, and the screen finishes.
     */
    public boolean isBleConnectSameCard(String cardNumberForReadCard,String cardNumberForPay){

        boolean isConnectSameCard = true;

        if (!cardNumberForReadCard.equals(cardNumberForPay)){
            isConnectSameCard = false;
            showTipDialog("当前不是第一次连接的卡片，请重新读卡（不影响上次充值圈存结果）");
            LogUtils.LogError("chargeLogBleFast", "当前不是第一次连接的卡片，请重新读卡（不影响上次充值圈存结果）");

            handlerWait.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tipClickDismissDialog != null){
                        if (tipClickDismissDialog.isShowing()){
                            tipClickDismissDialog.dismiss();
                        }
                        tipClickDismissDialog = null;
                    }

                    EventBus.getDefault().post(new FastChargeRepairEvent(connectType,true));
                    finish();
                }
            }, TIME_WAIT_FINISH);
        }

        return isConnectSameCard;
    }

    /**
     * After 2 s finishes the screen, then posts a FastChargeRepairEvent carrying whether the BLE
     * connection should be reopened.
     */
    public void finishThenReopenBleConnect(boolean isReopenBleConnect){
        handlerWait.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                EventBus.getDefault().post(new FastChargeRepairEvent(connectType,isReopenBleConnect));
            }
        }, 2000);
    }

    /**
     * A refund needs the deposit serial number from the earlier transfer. Without it the user is
     * told why no refund can be made: for a customer-account payment the money stays on the card
     * as loadable balance, and other pay types are never refunded.
     */
    public void rechargeNeedToReturnMoney(){

        if (CurrApplication.user == null){
            showShortToastCenter("未登录");
            return;
        }

        if (!TextUtils.isEmpty(depositSern)){
            DialogHelper.showLoading(FastChargeBaseActivity.this, "正在退款");

            doAllUrlRequest(BaseWS.https_url + FastChargeWS.https_url_pay, FastChargeWS.returnAmountForCustToOtherCustCard(CurrApplication.user.getKey(),
                    CurrApplication.user.getToken(), custMastId, depositSern),
                    FastChargeWS.returnAmountForCustToOtherCustCard);
        }else {

            if (payType.equals("-1")){  //客账余额
                showTipDialog("未获取到订单流水号，该笔订单无法发起退款。（该笔金额已经成为卡片的可圈存余额）");
            }else {
                showTipDialog("该种充值方式不发起退款");
            }
        }
    }

    /**
     * Asks the user to confirm, and on confirm sends the refund request through
     * rechargeNeedToReturnMoney.
     */
    public void showRechargeNeedToReturnMoney(String userInfo){

        sureGoOutNowDialog = new OneBottomClickDialog(this,
                userInfo, false, new OneBottomClickDialog.Listener() {

            @Override
            public void onSureListener() {
                rechargeNeedToReturnMoney();
            }

            @Override
            public void onDismissListener() {

            }
        });
        sureGoOutNowDialog.show();
    }

    /**
     * Removes only that runnable from handlerWait; a null runnable is ignored.
     */
    public void cancelHandlerWait(Runnable runnable){
        if (handlerWait != null && runnable != null){
            handlerWait.removeCallbacks(runnable);
        }
    }

    /**
     * Returns false for every screen built on this base.
     */
    @Override
    public boolean isOpenNfc() {
        return false;
    }

}
