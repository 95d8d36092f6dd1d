/*
 * Runs the first screen of the card top-up flow, where the user picks phone NFC, a Bluetooth
 * reader or a Bluetooth box, and is then sent to the matching charging screen. A Bluetooth choice
 * waits briefly, switching the adapter on during the first attempt, and then opens the BLE page
 * with a bundle of flags. The NFC path reads the tapped card and then chains server calls in a
 * fixed order: condition check, customer lookup by card number, balance by customer id, and
 * pending half-record query. With no half record the NFC charging page opens at once; with one,
 * two card commands are sent first and the card's reply is passed along. The card number, balance,
 * load amount and outgoing bundle live in fields that each step fills for the next.
 */
package com.belrero.gxetc.fastChargeActivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseNfcActivityV2;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.eventbus.FastChargeRepairEvent;
import com.belrero.gxetc.eventbus.RefreshBelanceEvent;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.model.creditLoadHalfReocrdsMDL;
import com.belrero.gxetc.ui.AirChargeAccountActivity;
import com.belrero.gxetc.ui.AirChargeActivity;
import com.belrero.gxetc.ui.BindCardActivity;
import com.belrero.gxetc.ui.NFCAcceptActivity;
import com.belrero.gxetc.ui.UserLoginNewActivity;
import com.belrero.gxetc.ui.WebViewActivity;
import com.belrero.gxetc.webservice.BaseWS;
import com.belrero.gxetc.webservice.CardWS;
import com.belrero.gxetc.webservice.FastChargeWS;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.nfc.SPEC;
import com.belrero.nfc.bean.PCard;
import com.belrero.nfc.reader.ReaderListener;
import com.belrero.nfc.tools.EtcUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 设备连接页
 * 用于NFC和蓝牙的连接工作需要放置在同一个页面进行
 */
public class FastChargeConnectNewActivity extends BaseNfcActivityV2 implements ReaderListener {

    /**
     * Card list received through the "mdls" extra; it is forwarded to the BLE page and appended to
     * by the paged card-list response.
     */
    List<CardMDL> mdls;

    /**
     * Copied from the launching extras, defaulting to false, and passed on to both charging pages.
     */
    private boolean isJustHaveRecharge = false;
    /**
     * Defaults to true when the extra is absent; when false, onCreate looks up the holder's name
     * from the cached user list.
     */
    private boolean isCardAccountUser = true;        //是否是账户用户
    /**
     * Set on the first Bluetooth tap, so only that tap queries the adapter and may switch it on;
     * later taps use the shorter 200 ms wait.
     */
    private boolean isOpenBle = false; // 是否已尝试开启蓝牙
    /**
     * Account balance handed to both charging pages as a string; onCreate sets it to "0", and
     * server replies or RefreshBelanceEvent replace it later.
     */
    private String mAccountMoney = "";
    /**
     * Holder name found by getAccountName; it stays empty when no cached user entry matches.
     */
    private String mAccountName = "";

    /**
     * Set by whichever Bluetooth option was tapped last and read by openBleConnectPage when the
     * delayed runnable fires.
     */
    private boolean isBleBoxDevice;  // 是否选择蓝牙盒子设备

    /**
     * Request code for the card read started in onNewIntent; onReadEvent switches on these codes
     * to tell which step of the NFC exchange replied.
     */
    public static final int REQ_READ_CARD = 0x01;
    /**
     * Equals the literal 2 that get_REQ_TRANSCEIVE_DATA_GET_0015 passes to sendTlvCmd, so that
     * reply lands in the matching onReadEvent case.
     */
    private final int REQ_TRANSCEIVE_DATA_GET_0015 = 0x02;
    /**
     * Code for the command sent after the 0015 reply; its success opens the NFC charging page with
     * the card's response.
     */
    private final int REQ_TRANSCEIVE_DATA_INIT_STORE = 0x03;

    private TextView tvConnectHelp;

    private Button ll_air_charge;
    private TextView ll_card_not_here;     // 卡不在身边
    private Button ll_air_charge_account;     // 空中充值 账户

    private TextView mTvOperateTips;

    /**
     * Step ids used by goToStep and tested by onBackPressed and onNewIntent; the values only need
     * to differ from one another.
     */
    private static final int STEP_1 = 1;     // 第一步: 选择蓝牙还是NFC
    private static final int STEP_2_BLE = 3; // 第二步: 进入对应的页面
    private static final int STEP_2_NFC = 2;



    /**
     * Built when a card is read, then completed by the half-record steps before it is handed to
     * the NFC charging page.
     */
    private Bundle pBundle;
    /**
     * Passed to the NFC charging page inside pBundle under "mCardMDL".
     */
    private CardMDL mCardMDL;

    private String cardNo = "";

    private LinearLayout llStep1;   // 第一步

    private LinearLayout llStep2NFC;
    private LinearLayout llStep2BLE;

    private TextView tvHelpNfc;
    private TextView tvHelpBle;
    private TextView tv_nfc_accept;

    private LinearLayout llSelectNfc;
    private LinearLayout llSelectBle;
    private LinearLayout llSelectBleBox;

    /**
     * Current panel; onNewIntent reads cards only while this is STEP_2_NFC.
     */
    private int step = STEP_1;

    /**
     * Page index for getCardList; it is incremented after each non-empty page so that the next
     * request fetches the following page.
     */
    private int pageNo = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_fast_charge_connect_new_v3);
        // Paired with the unregister in onDestroy so the event bus drops this screen once it is
        // finished.
        EventBus.getDefault().register(FastChargeConnectNewActivity.this);
        initView();

        // Without extras goToStep is not called, so the panels keep their inflated visibility
        // while step stays STEP_1.
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            mdls = (List<CardMDL>) bundle.getSerializable("mdls");
            isCardAccountUser = bundle.getBoolean("isCardAccountUser",true);
            isJustHaveRecharge = bundle.getBoolean("isJustHaveRecharge",false);

            goToStep(STEP_1);
        }

        // 如果是记账卡用户
        if (!isCardAccountUser){
            // For non-account users the balance starts at "0" and is later replaced by the server
            // or by RefreshBelanceEvent; the name comes from the cached user list.
            mAccountName = "";
            mAccountMoney = "0";
            getAccountName(CurrApplication.user.getBindId()); // 记账卡用户的custMastId
        }else{
            mAccountMoney = "0";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean isOpenNfc() {
        return false;
    }

    /**
     * Looks up the views of both steps and wires their click handlers: the three device choices
     * and the NFC acceptance link share onclickListener, while the help text and the air-charge
     * entries get their own listeners.
     */
    public void initView(){

        // STEP 1
        llStep1 = findViewById(R.id.ll_step_1);

        llSelectBle = findViewById(R.id.ll_select_ble);
        llSelectBle.setOnClickListener(onclickListener);
        llSelectBleBox = findViewById(R.id.ll_select_ble_box);
        llSelectBleBox.setOnClickListener(onclickListener);
        llSelectNfc = findViewById(R.id.ll_select_nfc);
        llSelectNfc.setOnClickListener(onclickListener);

        // STEP 2 part -- NFC
        llStep2NFC = findViewById(R.id.ll_step_2_nfc);

        llStep2BLE = findViewById(R.id.ll_step2_ble);


        tvHelpBle = findViewById(R.id.tv_help_ble);
        tvHelpNfc = findViewById(R.id.tv_help_nfc);
        tv_nfc_accept = findViewById(R.id.tv_nfc_accept);
        tv_nfc_accept.setOnClickListener(onclickListener);


        mTvOperateTips = findViewById(R.id.tv_operate_tips);  // 连接设备


        // 连接帮助
        tvConnectHelp = findViewById(R.id.help_text);
        // Opens a fixed help page in WebViewActivity.
        tvConnectHelp.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                Bundle bundleHelp = new Bundle();
                bundleHelp.putString("url", "http://api.etc-portal.example/mMessage.do?method=show&mid=2529");
                openActivity(WebViewActivity.class, bundleHelp);
            }
        });
        ll_card_not_here = findViewById(R.id.ll_card_not_here);
        // Opens AirChargeActivity, like the hidden air-charge button, but only after
        // checkLoginAndBindActivity returns true.
        ll_card_not_here.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkLoginAndBindActivity()) {
                    openActivity(AirChargeActivity.class);
                }
            }
        });

        //  空中充值-卡，不显示此项功能
        ll_air_charge = findViewById(R.id.ll_air_charge);
        ll_air_charge.setVisibility(View.GONE);
        ll_air_charge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkLoginAndBindActivity()) {
                    openActivity(AirChargeActivity.class);
                }
            }
        });

        // The account variant opens AirChargeAccountActivity behind the same login and binding
        // check.
        ll_air_charge_account = findViewById(R.id.ll_air_charge_account);
        ll_air_charge_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkLoginAndBindActivity()) {
                    openActivity(AirChargeAccountActivity.class);
                }
            }
        });
    }

    /**
     * Shared handler for the three device choices and the NFC acceptance link, dispatched on the
     * clicked view id.
     */
    View.OnClickListener onclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.ll_select_nfc:
                    // The step only advances when showNfcProblemDialog returns true; otherwise the
                    // user stays on step 1. onActivityResult offers a second route into the NFC
                    // step.
                    initNfcManagerByManual(true);
                    if (showNfcProblemDialog()) {
                        goToStep(STEP_2_NFC);
                    }
                    break;
                case R.id.ll_select_ble:

                    // The choice is recorded before the delayed page opens, so a tap on the other
                    // Bluetooth option within the delay changes the device type that is sent.
                    isBleBoxDevice = false;
                    int delay;
                    // Only the first Bluetooth tap on this screen queries the adapter. A missing
                    // adapter, or one already on, just waits; a disabled one is switched on with a
                    // loading dialog that runnableWait later closes.
                    if (!isOpenBle) {
                        isOpenBle = true;
                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                        if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled()) {
                            delay = 1000;
                        } else {
                            delay = 1000;
                            mBluetoothAdapter.enable();
                            DialogHelper.showLoading(FastChargeConnectNewActivity.this, "正在开启蓝牙");
                        }
                    } else {
                        // Later taps wait only 200 ms because the adapter was already handled.
                        delay = 200;
                    }

                    // Each tap replaces any pending runnable, so quick repeated taps open the BLE
                    // page only once.
                    handlerWaitBle.removeCallbacks(runnableWait);
                    handlerWaitBle.postDelayed(runnableWait, delay);

                    break;
                case R.id.ll_select_ble_box:

                    // Same flow as the plain BLE choice but flagged as a box device; isOpenBle is
                    // shared, so whichever option is tapped first does the adapter check.
                    isBleBoxDevice = true;
                    int delay1;
                    if (!isOpenBle) {
                        isOpenBle = true;
                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                        if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled()) {
                            delay1 = 1000;
                        } else {
                            delay1 = 1000;
                            mBluetoothAdapter.enable();
                            DialogHelper.showLoading(FastChargeConnectNewActivity.this, "正在开启蓝牙");
                        }
                    } else {
                        delay1 = 200;
                    }

                    // Clearing first means that only the last tap's runnable runs.
                    handlerWaitBle.removeCallbacks(runnableWait);
                    handlerWaitBle.postDelayed(runnableWait, delay1);

                    break;
                case R.id.tv_nfc_accept:
                    openActivity(NFCAcceptActivity.class);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Created during construction on the main thread, so runnableWait runs on the UI thread.
     */
    Handler handlerWaitBle = new Handler();

    /**
     * Runs after the Bluetooth wait. It closes any loading dialog, stops with a toast on devices
     * without BLE, and otherwise opens the BLE charging page with the current isBleBoxDevice
     * choice.
     */
    Runnable runnableWait = new Runnable() {
        @Override
        public void run() {
            DialogHelper.endLoading();
            // 检查设备是否支持BLE
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                showLongToastCenter("该设备不支持蓝牙4.0，不能使用蓝牙进行读卡或圈存！");
                return;
            } else {
                if (!TextUtils.isEmpty(mAccountMoney)){
                    LogUtils.LogError("chargeTag", "11111 mAccountMoney = " + mAccountMoney);
                }
                openBleConnectPage();
            }
        }
    };

    /**
     * Shows one of the three panels and sets the title; the NFC step also resets the tip text to
     * the touch-card prompt. step is stored even for an unknown value, which leaves the views
     * unchanged.
     */
    private void goToStep(int step) {
        switch (step) {
            case STEP_1:
                setTitle("八桂行卡充值");
                llStep1.setVisibility(View.VISIBLE);
                llStep2BLE.setVisibility(View.GONE);
                llStep2NFC.setVisibility(View.GONE);

                break;
            case STEP_2_BLE:
                setTitle("连接设备");
                llStep1.setVisibility(View.GONE);
                llStep2BLE.setVisibility(View.VISIBLE);
                llStep2NFC.setVisibility(View.GONE);
                mTvOperateTips.setText("连接设备");

                break;
            case STEP_2_NFC:
                setTitle("NFC读卡");
                mTvOperateTips.setText(getString(R.string.info_nfc_please_touch_card));
                llStep1.setVisibility(View.GONE);
                llStep2BLE.setVisibility(View.GONE);
                llStep2NFC.setVisibility(View.VISIBLE);
        }
        this.step = step;
    }

    /**
     * 蓝牙连接页面
     */
    private void openBleConnectPage() {

        Bundle bundle = new Bundle();

        bundle.putSerializable("mdls", (Serializable) mdls);

        bundle.putBoolean("isRenewBlePage", false); // 不是从蓝牙异常提示页
        bundle.putBoolean("isFirstRepair", true);
        bundle.putBoolean("isBleFirstEnterNeedRepair", true);
        bundle.putBoolean("isMustGetHalfRecord", true);
        bundle.putBoolean("isPaySuccess", false); // 不是从交易成功页面跳转过来
        bundle.putString("repairMoney", "");
        bundle.putBoolean("isCardAccountUser", isCardAccountUser);
        bundle.putBoolean("isJustHaveRecharge", isJustHaveRecharge);

        if (!isBleBoxDevice){
            bundle.putBoolean("isBleBoxDevice", false);

        }else{
            bundle.putBoolean("isBleBoxDevice", true);
        }

        FastChargeByBleNewActivity.openActivity(FastChargeConnectNewActivity.this, 2, "", "", mAccountName, mAccountMoney, bundle);

    }


    @Override
    public void onBackPressed() {
        if (step == STEP_2_BLE || step == STEP_2_NFC) {
            goToStep(STEP_1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with this request code enters the NFC step only when getNfcStatus reports 1;
        // other results change nothing here.
        if (requestCode == 36864 && getNfcStatus() == 1) {
            goToStep(STEP_2_NFC);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        LogUtils.i("onNewIntent Thread ID:" + Thread.currentThread().getId());

        // Tag intents are ignored outside the NFC step, so a card tapped while the user is
        // choosing a device does not start a read.
        if (step != STEP_2_NFC) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This screen is the listener, so the read result comes back through onReadEvent
                // under REQ_READ_CARD.
                readCard(intent, REQ_READ_CARD, FastChargeConnectNewActivity.this);
            }
        });
    }


    private String cardnoTransmit;  // 选定的卡号
    private String cardMoneyTransmit; // 选定的卡片余额
    // OnReaderListener 回调函数的数据

    @Override
    public void onReadEvent(final int type, SPEC.EVENT event, final Object... objects) {
        switch (type) {
            case REQ_READ_CARD: // 读卡成功/失败
                if (event == SPEC.EVENT.SUCCESS) {
                    PCard card = (PCard) objects[0];
                    if (card != null) {
                        LogUtils.e(card.toString());
                        // Only cards accepted by EtcUtils.isGxEtcCard continue; any other card
                        // shows a wrong-card toast.
                        if (EtcUtils.isGxEtcCard(card.getIssueFlag())) {
                            // The full card number is the serial prefix followed by the card
                            // number, and it keys every server call that follows.
                            String cardno = card.getSn() + card.getCardNumber();
                            LogUtils.LogError("chargeTag", "cardno = " + cardno);
                            if (!TextUtils.isEmpty(mAccountMoney)){
                                LogUtils.LogError("chargeTag", "fastcharge-nfc mAccountMoney = " + mAccountMoney);
                            }

                            String cardMoney = EtcUtils.divideHundred(card.getBalance()); // 读取余额
                            cardnoTransmit = cardno;
                            cardMoneyTransmit = cardMoney;

                            // A fresh bundle for each read, so data from an earlier card is not
                            // carried over.
                            pBundle = new Bundle();  // 用于传递值
                            pBundle.putSerializable("PCARD", card);
                            pBundle.putParcelable("NFC_TAG", getNfcTag());
                            pBundle.putSerializable("mCardMDL", mCardMDL);

                            // The server chain starts with the condition check; the NFC charging
                            // page opens only at the end of that chain.
                            LogUtils.LogError("chargeTag","FastCharge设备连接页 - cardNo = " +cardno +", cardMoney =" + cardMoney);

                            // 快充前需要先进行条件检查
                            getRechargeConditionalCheck(cardnoTransmit);

                        } else {
                            showLongToastCenter(getString(R.string.mistake_jietong_card));
                        }
                    }
                } else if (event == SPEC.EVENT.ERROR) {
                    Integer resultCode = (Integer) objects[0];
                    LogUtils.e("chargeTag onReadEvent - error - code :" + resultCode);
                    showLongToastCenter(getString(R.string.info_nfc_read_card_error));
                }
                break;
            case REQ_TRANSCEIVE_DATA_GET_0015: // 读取0015后发送圈存初始化指令
                if (event == SPEC.EVENT.SUCCESS) {
                    // The 0015 response is only logged; the next command is built from mLoadMount
                    // alone.
                    String result0015 = (String) objects[0];
                    LogUtils.e("result:" + result0015);

                    // 圈存金额转为以分为单位的十六进制，左补0至8位
                    String loadMountHex = Integer.toString(Double.valueOf(new BigDecimal(mLoadMount).setScale(2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100)).doubleValue()).intValue(), 16);
                    // mLoadMount comes from the half record. For "12.345", rounding half-up gives
                    // 12.35, times 100 is 1235, which is hex "4d3" and is padded here to
                    // "000004d3". Longer results are not trimmed.
                    if (loadMountHex.length() < 8) {
                        int padCount = 8 - loadMountHex.length();
                        StringBuilder builder = new StringBuilder();
                        for (int j = 0; j < padCount; j++) {
                            builder.append("0");
                        }
                        loadMountHex = builder.append(loadMountHex).toString();
                    }
                    LogUtils.i("充值金额（单位分）十六进制：" + loadMountHex);

                    // The padded amount sits between two fixed hex segments to form the command.
                    String instructions = "8020010B00200000063132333435360211805000020B01" + loadMountHex + "11223344556610";
                    LogUtils.i("instructions:" + instructions);
                    // The reply returns to onReadEvent under REQ_TRANSCEIVE_DATA_INIT_STORE; a
                    // false return means the command could not be sent.
                    if (!sendTlvCmd(REQ_TRANSCEIVE_DATA_INIT_STORE, instructions, this)) {
                        showShortToastCenter(getString(R.string.info_nfc_read_card_error));
                    }
                } else if (event == SPEC.EVENT.ERROR) {
                    int resultCodeGet0015 = (int) objects[0];
                    LogUtils.e("resultCode:" + resultCodeGet0015);
                }
                break;
            case REQ_TRANSCEIVE_DATA_INIT_STORE: // 圈存
                if (event == SPEC.EVENT.SUCCESS) {
                    String result = (String) objects[0];
                    LogUtils.e("result req_transceive_data_init_store:" + result);

                    LogUtils.e("result:" + result);
                    // 快充需要的数据：半流水信息、读取卡进0015信息
                    // 请注意isRepair是根据是否有半流水而判定的。

                    LogUtils.LogError("chargeTag", "FastCharge - REQ_TRANSCEIVE_DATA_GET_0015有半流水才需要拿到这个参数");
                    // This case follows a found half record, so isRepair is normally true here.
                    // The card's reply goes to the NFC page as "RESULT", together with the repair
                    // amount.
                    if (pBundle != null && isRepair) {
                        LogUtils.LogError("chargeTag", "FastCharge - 连接页面 有半流水= " + isRepair);
                        pBundle.putBoolean("isFirstRepair", isRepair); // 是否有半流水
                        pBundle.putString("repairMoney",mLoadMount);
                        pBundle.putString("RESULT",result);
                        pBundle.putBoolean("isPaySuccess",false);
                        pBundle.putBoolean("isCardAccountUser",isCardAccountUser);
                        pBundle.putBoolean("isJustHaveRecharge",isJustHaveRecharge);


                        FastChargeByNfcNewActivity.openActivity(FastChargeConnectNewActivity.this, 1, cardnoTransmit, cardMoneyTransmit, mAccountName,mAccountMoney, pBundle);

                    } else {
                        showLongToastCenter("快充所需条件不全，无法进行快充");
                    }


                } else if (event == SPEC.EVENT.ERROR) {
                    int resultCode0015 = (int) objects[0];
                    LogUtils.e("resultCode:" + resultCode0015);
                }
                break;
        }
    }

    /**
     * 请求 - 判断是否满足快充条件
     *
     */
    private void getRechargeConditionalCheck(String cardnoTransmit) {
        // A blank card number stops the chain before the loading dialog is shown.
        if(TextUtils.isEmpty(cardnoTransmit)) return;

        LogUtils.LogError("chargeTag", "getRechargeConditionalCheck - cardNumber =" + cardnoTransmit);

        DialogHelper.showLoading(this, "检查卡片状态");
        // The request is sent only when a user is logged in; its reply arrives in
        // OnHttpTaskComplete under FastChargeWS.rechargeConditionalCheck.
        if (CurrApplication.user != null) {
            doAllUrlRequest(BaseWS.url + FastChargeWS.url_check_status, FastChargeWS.getRechargeConditionalCheck(cardnoTransmit), FastChargeWS.rechargeConditionalCheck);
        }
    }

    /**
     * 获取圈存半流水
     */
    private void getCreditLoadHalfReocrds(String cardnoTransmit) {

        // Sends key, token and card number; OnHttpTaskComplete routes the reply to
        // getCreditLoadHalfReocrdsSuccess.
        if(TextUtils.isEmpty(cardnoTransmit)) return;

        DialogHelper.showLoading(this, "检查半条流水");
        if (CurrApplication.user != null) {
            doAllUrlRequest(PayWS.https_url + PayWS.url, PayWS.getCreditLoadHalfReocrdsParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), cardnoTransmit), PayWS.getCreditLoadHalfReocrds);
        }
    }


    /**
     * 半条流水查询成功：有半流水时需要修复圈存，否则直接进入交易页
     */
    public void getCreditLoadHalfReocrdsSuccess(JSONObject jsonObject) {
        // Any non-empty list counts as a pending half record, and only the first entry's
        // supplement amount is used.
        String detailList = FastJsonUtils.getString(jsonObject, "list");
        List<creditLoadHalfReocrdsMDL> detailMDls = (List<creditLoadHalfReocrdsMDL>) FastJsonUtils.parseArrayJSON(detailList, creditLoadHalfReocrdsMDL.class);


        // 半流水时
        // mLoadMount 重新赋值
        if (detailMDls != null && detailMDls.size() > 0) {
            mLoadMount = detailMDls.get(0).getSuppleAmount();
            isRepair = true;

            showLongToastCenter("您上次圈存存在异常，需要修复，请勿移动卡片");
            LogUtils.LogError("chargeTag", "FastCharge - isFirstRepair = " + isRepair);

            // The repair continues on the card: this read's reply triggers the load command in
            // onReadEvent.
            get_REQ_TRANSCEIVE_DATA_GET_0015();  // 第一次读取0015
        } else { // 普通流水时，直接进入到交易页

            // With no half record, the bundle from the card read is completed with empty repair
            // data, and the NFC page opens with the card number and balance read from the card.
            mLoadMount = "";
            isRepair = false;

            pBundle.putBoolean("isFirstRepair", false); // 是否有半流水
            pBundle.putString("repairMoney","");
            pBundle.putString("RESULT","");
            pBundle.putBoolean("isPaySuccess",false);
            pBundle.putBoolean("isCardAccountUser",isCardAccountUser);
            pBundle.putBoolean("isJustHaveRecharge",isJustHaveRecharge);

            FastChargeByNfcNewActivity.openActivity(FastChargeConnectNewActivity.this, 1, cardnoTransmit, cardMoneyTransmit, mAccountName,mAccountMoney, pBundle);
        }

    }

    /**
     * Sends the 0015 read only when showNfcProblemDialog returns true; request code 2 routes the
     * reply to the REQ_TRANSCEIVE_DATA_GET_0015 case.
     */
    private void get_REQ_TRANSCEIVE_DATA_GET_0015() {
        if (!showNfcProblemDialog()) return;
        boolean result = sendTlvCmd(2, "8010810700A40000021001020500B095002B", this);
        if (!result) {
            showShortToastCenter(getString(R.string.info_nfc_read_card_error));
        } else {
            LogUtils.LogError("chargeTag", "读卡成功");
        }
    }

    /**
     * Reload amount for a repair; it is set from the half record and used to build the load
     * command.
     */
    private String mLoadMount = ""; // 需要判断半流水，需要用到圈存金额
    /**
     * Set by getCreditLoadHalfReocrdsSuccess; the load-command reply opens the NFC page only while
     * this is true.
     */
    private boolean isRepair = true;

    @Override
    public void OnHttpTaskComplete(String result, String taskName) {
        super.OnHttpTaskComplete(result, taskName);
        LogUtils.LogError("chargeTag", "result = " + result);

        // Replies for which checkX returns false stop here, before JSON parsing.
        if (!checkX(result)) return;

        JSONObject jsonObject = JSONObject.parseObject(result);

        // Card-list paging: each non-empty page is appended to mdls and the next page is
        // requested, so an empty page ends the loop.
        if (taskName.equals(CardWS.getCardList)) {
            if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                String detailList = FastJsonUtils.getString(jsonObject, "list");
                String totalCnt = FastJsonUtils.getString(jsonObject, "totalCnt");
                List<CardMDL> detailMDls = JSON.parseArray(detailList, CardMDL.class);

                if (detailMDls != null && detailMDls.size() > 0) {
                    pageNo++;
                    mdls.addAll(detailMDls);
                    getCardList();
                }
            } else {
                LogUtils.LogError("chargeTag", "CardWS.getCardList " + FastJsonUtils.getString(jsonObject, "message"));
                showMsg(jsonObject);
            }
        }else if (taskName.equals(PayWS.myBalance)){
            if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                DialogHelper.endLoading();

                mAccountMoney = FastJsonUtils.getString(jsonObject, "accountBalance");


                LogUtils.LogError("chargeTag", "11111 mAccountMoney = " + mAccountMoney);

            } else {
                showMsg(jsonObject);
            }
        } else if (taskName.equals(PayWS.getCreditLoadHalfReocrds)) {
            JSONObject newJsonObject = JSONObject.parseObject(result);
            if ("true".equals(FastJsonUtils.getString(newJsonObject, "result"))) {

                LogUtils.LogError("chargeTag", "FastCharge - PayWS.getCreditLoadHalfReocrds");
                getCreditLoadHalfReocrdsSuccess(newJsonObject);

            } else {
                showLongToastCenter(FastJsonUtils.getString(newJsonObject, "message"));
            }
        }
        else if (taskName.equals(FastChargeWS.rechargeConditionalCheck)) {
            JSONObject newJsonObject = JSONObject.parseObject(result);
            if ("true".equals(FastJsonUtils.getString(newJsonObject, "result"))) {
                LogUtils.LogError("chargeTag", "FastCharge - 卡片满足快充条件的进行半流查询 cardnoTransmit = "+ cardnoTransmit);

                // 此处为了获取自然人用户的custMastId，需要再次走一个查询接口
                getCustInfoByCard();

            } else {
                showLongToastCenter(FastJsonUtils.getString(newJsonObject, "message"));
            }
        }
        else if (taskName.equals(PayWS.getCustInfoByCard)) { // 自然人存在多张卡，根据卡号显示卡信息(用于圈存)
            LogUtils.LogError("chargeTag","---------------------根据卡号获取卡信息返回(FastChargeConnectNewActivity)：" + result);
            JSONObject newJsonObject = JSONObject.parseObject(result);
            // The returned custMastID drives the balance lookup that comes next.
            if ("true".equals(FastJsonUtils.getString(newJsonObject, "result"))) {

                // 获取自然人用户的账户余额
                getAccountBalanceByCustMastId(FastJsonUtils.getString(newJsonObject, "custMastID"));

            } else {
                showMsgQuanCunLongToast(FastJsonUtils.getString(newJsonObject, "message"));
            }
        }
        else if (taskName.equals("myBalanceByCustMastId")){

            LogUtils.LogError("chargeTag","---------------------根据custMastId获取账户余额返回(FastChargeConnectNewActivity)：" + result);

            JSONObject newJsonObject = JSONObject.parseObject(result);
            if ("true".equals(FastJsonUtils.getString(newJsonObject, "result"))) {

                // The balance is stored before the half-record query so that it is ready when the
                // NFC page opens.
                mAccountMoney = FastJsonUtils.getString(newJsonObject, "accountBalance"); // 余额

                // 按照需求，需要判断是否有半流水
                getCreditLoadHalfReocrds(cardnoTransmit);
            } else {
                showLongToastCenter(FastJsonUtils.getString(newJsonObject, "message"));
            }
        }
    }


    /**
     * Scans the cached user list for entries whose non-empty custMastId equals the given id. If
     * several match, the last name wins; with no match mAccountName stays unchanged.
     */
    private void getAccountName(String custMastId) {
        LogUtils.LogError("chargeTag", "10101010 CurrApplication.user.getBindId() = " + custMastId);
        if (CurrApplication.userList != null) {
            if (CurrApplication.userList.size() > 0) {
                for (int i = 0; i < CurrApplication.userList.size(); i++) {
                    if (!TextUtils.isEmpty(CurrApplication.userList.get(i).getCustMastId())) {

                        if (custMastId.equals(CurrApplication.userList.get(i).getCustMastId())) {
                            mAccountName = CurrApplication.userList.get(i).getName();
                            LogUtils.LogError("chargeTag", "10101010 - mAccountName =" + mAccountName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests page pageNo of the user's cards; the CardWS.getCardList branch handles the reply
     * and calls this again for the next page.
     */
    private void getCardList() {
        if (CurrApplication.user != null) {
            doRequest(CardWS.url, CardWS.getCardListParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), pageNo + ""), CardWS.getCardList);
        }
    }

    /**
     * Balance of the logged-in user, answered under PayWS.myBalance.
     */
    private void getAccountBalance() {
        DialogHelper.showLoading(this, "获取账户余额");
        if (CurrApplication.user != null) {
            doAllUrlRequest(PayWS.https_url + PayWS.url, PayWS.myBalanceParams(CurrApplication.user.getKey(), CurrApplication.user.getToken()), PayWS.myBalance);
        }
    }

    /**
     * 根据卡片号返回custMastId字段
     */
    public void getCustInfoByCard(){
        LogUtils.LogError("chargeTag", "FastChargeConnectNewActivity--根据卡号获取custMastId（用于nfc），卡号 = " + cardnoTransmit);
        doAllUrlRequest(PayWS.https_url + PayWS.query_url, PayWS.getCustInfoByCardParams(cardnoTransmit), PayWS.getCustInfoByCard);
    }

    /**
     * 根据custMastId获取账户余额
     */
    public void getAccountBalanceByCustMastId(String custMastId){

        DialogHelper.showLoading(this, "获取账户余额");

        LogUtils.LogError("chargeTag", "-------------------------用于查询账户余额的custMastId = " + custMastId);

        if (CurrApplication.user != null) {
            doAllUrlRequest(PayWS.https_url + PayWS.query_url, PayWS.myBalanceByCustMastIdParams(custMastId), "myBalanceByCustMastId");
        }
    }

    /**
     * Entry point for callers: packs the card list and account flag, and always sets
     * isJustHaveRecharge to false.
     */
    public static void openActivity(Context context,boolean isCardAccountUser,List<CardMDL> mdls){
        Intent intent = new Intent();
        Bundle pBundle = new Bundle();
        pBundle.putSerializable("mdls", (Serializable) mdls);
        pBundle.putBoolean("isCardAccountUser",isCardAccountUser);
        pBundle.putBoolean("isJustHaveRecharge",false);

        intent.setClass(context,FastChargeConnectNewActivity.class);

        intent.putExtras(pBundle);
        context.startActivity(intent);

    }

    /**
     * Returns true only for a logged-in user whose bind type is "2". With no user it opens the
     * login page; bind type "0" opens card binding with type "1"; any other value returns false
     * without opening anything.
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
            }

            return CurrApplication.user.getBindType().equals("2");
        }
    }

    @Override
    public void OnHttpNetWork(String requestName) {
        DialogHelper.endLoading();
    }

    @Override
    public void OnHttpFailure(String requestName) {
        DialogHelper.endLoading();
    }

    @Subscribe
    public void onEventMainThread(FastChargeRepairEvent event) {

        if (event.getConnectType() == 2){
            if (event.getIsReopen()){ // 如果需要重连 则跳转至蓝牙连接页面
                openBleConnectPage();
            }
        }
    }
    @Subscribe
    public void onEventMainThread(RefreshBelanceEvent event) {
        if (!event.getIsCardAccountUser()) { // 非账户用户
            mAccountMoney = event.getAccountBelance(); // 更新账户余额
            LogUtils.LogError("chargeTag", "回调新的余额刷新 mAccountMoney =" + mAccountMoney);

        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable first keeps the BLE page from opening after this screen is
        // destroyed.
        handlerWaitBle.removeCallbacks(runnableWait);
        super.onDestroy();
        EventBus.getDefault().unregister(FastChargeConnectNewActivity.this);
    }

}
