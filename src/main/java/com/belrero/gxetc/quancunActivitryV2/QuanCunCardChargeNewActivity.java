/*
 * Base screen for charging a card, over NFC or BLE, which concrete subclasses specialise through
 * onNextStep. openActivity picks the subclass from the connection type and passes card and account
 * data as extras. onCreate lays out the views, then initData copies those extras into the charge
 * fragment's arguments and schedules doFirstStep. A shared step counter drives a three-marker
 * progress bar and the switch from the charge fragment to the success fragment. Server calls for
 * balance, half-record repair and account deduction go through the base activity with PayWS or
 * CardAccountWS tags, and a TransferDialog reports charging progress until dismissTransferDialog.
 */
package com.belrero.gxetc.quancunActivitryV2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseNfcActivityV2;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.fragment.QuanCunCardChargeSuccessFragment;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.model.CardTransferSubmitDto;
import com.belrero.gxetc.model.creditLoadHalfReocrdsMDL;
import com.belrero.gxetc.ui.WebViewActivity;
import com.belrero.gxetc.webservice.CardAccountWS;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.gxetc.widget.TransferDialog;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.lib.string.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public abstract class QuanCunCardChargeNewActivity extends BaseNfcActivityV2 {
    public static final int CONNECT_TYPE_NFC = 1;
    public static final int CONNECT_TYPE_BLE = 2;
    public static final long DELAY_FINISH = 3000;
    /**
     * Static, so every instance shares the value last read from an intent in initData; -1 there
     * means the extra was missing.
     */
    public static int connectType;

    protected LinearLayout llChargeLayout;
    private FrameLayout flContent;
    protected QuanCunCardChargeNewFragment quanCunCardChargeNewFragment;
    protected QuanCunCardChargeSuccessFragment quancunSuccessFragment;
    /**
     * Index 0, 1 and 2 hold the connect, charge and done markers; doFirstStep and doNextStep
     * colour one blue and the rest gray.
     */
    private TextView[] tvSteps = new TextView[3];
    private TextView[] tvStepsText = new TextView[3];
    /**
     * Current flow step, set to 1 by doFirstStep, raised by doNextStep and passed to onNextStep on
     * each click of a fragment's next button.
     */
    int step;
    private TransferDialog mTransferDialog;
    public CardMDL cardMDL;
    public List<CardMDL> mdls;
    String myDeviceName;
    String bleDeviceName;
    protected TextView tvBleDevice;
    protected TextView tvMyDevice;
    protected TextView tvReadCard;
    protected TextView tvConnectHelp;
    protected ScrollView llConnectLayout;
    private RelativeLayout llBleDevice;
    /**
     * Set only when the server reports an unfinished earlier load, holding the first record
     * returned.
     */
    public creditLoadHalfReocrdsMDL halfReocrdsMDL = null;

    protected String cardNumber = "";
    protected String cardMoney;
    String cardAccountMoney;            //卡内汇总余额
    String totalAccountMoney;           //自己账户汇总余额
    String accountMoney;            //自己账户余额
    String accountName;             //自己账户名称
    protected String chargeMoney;           //充值金额

    String shouldTransferMoney;
    public String requestType = "1";
    protected String creditOrderNo = null;
    protected boolean isRepair = false;
    /**
     * When false, dismissTransferDialog sends the screen back to its first step.
     */
    protected boolean isQuancunSuccess = false;
    protected LinearLayout ll_debug;
    protected TextView tv_log;

    @Override
    public boolean isOpenNfc() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The page builds its fragments anew in initData, so the system restores none of the old
        // ones.
        super.onCreate(null);
        setBaseContentLayout(R.layout.activity_quancun_card_charge_new);
        setTitle("卡片充值");
        this.initView();
        this.initData();
    }

    private void initData() {
        cardAccountMoney = "0";
        Bundle bundle = getIntent().getExtras();
        // Read with a -1 default so a missing extra can be told apart from CONNECT_TYPE_NFC (1)
        // and CONNECT_TYPE_BLE (2).
        connectType = getIntent().getIntExtra("connectType", -1);
        if (connectType == -1) {
            LogUtils.e("getIntent中获取不到connectType");
        } else if (connectType == CONNECT_TYPE_BLE) {
            /*BLE*/
            mdls = new ArrayList<>();
            if (bundle != null) {
                // BLE callers pass the device list as a Serializable under "mdls"; without extras
                // the list stays empty.
                mdls = (List) bundle.getSerializable("mdls");
            }
        }

        cardNumber = getIntent().getStringExtra("cardNumber");
        cardMoney = getIntent().getStringExtra("cardMoney");
        accountMoney = getIntent().getStringExtra("accountMoney");
        accountName = getIntent().getStringExtra("accountName");
        // The total starts equal to the account balance, since no other account figures are known
        // yet.
        totalAccountMoney = accountMoney;
        myDeviceName = "";
        bleDeviceName = "";
        quanCunCardChargeNewFragment = new QuanCunCardChargeNewFragment(doNextStateListener, this);
        quancunSuccessFragment = new QuanCunCardChargeSuccessFragment(doNextStateListener);
        Bundle bundleInfo = new Bundle();
        bundleInfo.putInt("connectType", connectType);
        bundleInfo.putString("cardNumber", cardNumber);
        bundleInfo.putString("cardMoney", cardMoney);
        bundleInfo.putString("accountMoney", accountMoney);
        bundleInfo.putString("accountName", accountName);
        // The caller's whole extras bundle is nested under "bundleInfo" so fragments can reach
        // extras this class does not copy.
        bundleInfo.putBundle("bundleInfo", bundle);
        quanCunCardChargeNewFragment.setArguments(bundleInfo);
        // Both fragments receive the same Bundle instance, so a change made through one fragment's
        // arguments shows in the other's.
        quancunSuccessFragment.setArguments(bundleInfo);
        // Only the charge fragment is added; the success fragment replaces it in doNextStep at
        // step 2.
        getSupportFragmentManager().beginTransaction().add(R.id.fl_content, quanCunCardChargeNewFragment).commit();
        tvBleDevice.setText(bleDeviceName);
        tvMyDevice.setText(myDeviceName);
        llConnectLayout.setVisibility(View.GONE);
        flContent.setVisibility(View.GONE);
        if (connectType == CONNECT_TYPE_BLE) {
            llBleDevice.setVisibility(View.GONE);
            // BLE starts on the connection panel, while NFC hides it and leaves both panels hidden
            // until a later call shows content.
            llConnectLayout.setVisibility(View.VISIBLE);
        } else {
            llBleDevice.setVisibility(View.GONE);
            llConnectLayout.setVisibility(View.GONE);
        }
        // Runs doFirstStep 100 ms later, after the fragment transaction committed above has had a
        // chance to run.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doFirstStep();
            }
        }, 100);

    }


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
        // The debug views are looked up only in device-debug builds; otherwise ll_debug and tv_log
        // stay null.
        if(GlobalData.Is_Device_Debug){
            ll_debug = (LinearLayout) findViewById(R.id.ll_debug);
            tv_log = (TextView) findViewById(R.id.tv_log);
        }

        tvConnectHelp = (TextView) findViewById(R.id.tv_connect_help);
        tvConnectHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("url", "http://api.etc-portal.example/mMessage.do?method=show&mid=2529");
                // The help link opens inside the app's WebViewActivity, passed as the "url" extra.
                openActivity(WebViewActivity.class, bundle);
            }
        });
        tvReadCard = (TextView) findViewById(R.id.tv_read_card);
    }

    /**
     * Shows the connection panel and hides the fragment area; goneConnectingViewBle reverses this
     * once a BLE device is linked.
     */
    public void showConnectingView() {
        setTitle("连接设备");
        llChargeLayout.setVisibility(View.VISIBLE);
        llConnectLayout.setVisibility(View.VISIBLE);
        flContent.setVisibility(View.GONE);
    }

    public void goneConnectingViewBle() {
        setTitle("卡片充值");
        llChargeLayout.setVisibility(View.VISIBLE);
        llConnectLayout.setVisibility(View.GONE);
        flContent.setVisibility(View.VISIBLE);
        llBleDevice.setVisibility(View.VISIBLE);
    }

    private void doFirstStep() {
        // Resets the counter, so onNextStep always starts from step 1 after a restart triggered by
        // dismissTransferDialog.
        step = 1;
        quanCunCardChargeNewFragment.setCradInfo(cardNumber, cardMoney);
        // cardAccountMoney is "0" at this point unless changed after initData.
        quanCunCardChargeNewFragment.setAccountInfoAndTotalAccountMoney(accountName, accountMoney, cardAccountMoney);
        // BLE highlights marker 0 (connect device); NFC needs no pairing, so it starts on marker 1
        // (charge).
        if (connectType == CONNECT_TYPE_BLE) {
            tvSteps[0].setBackgroundResource(R.drawable.tv_step_lightblue_shape);
            tvStepsText[0].setTextColor(getResources().getColor(R.color.lightblue));
            tvSteps[1].setBackgroundResource(R.drawable.tv_step_gray_shape);
            tvStepsText[1].setTextColor(getResources().getColor(R.color.lightgray));
            tvSteps[2].setBackgroundResource(R.drawable.tv_step_gray_shape);
            tvStepsText[2].setTextColor(getResources().getColor(R.color.lightgray));
        } else if (connectType == CONNECT_TYPE_NFC) {
            tvSteps[0].setBackgroundResource(R.drawable.tv_step_gray_shape);
            tvStepsText[0].setTextColor(getResources().getColor(R.color.lightgray));
            tvSteps[1].setBackgroundResource(R.drawable.tv_step_lightblue_shape);
            tvStepsText[1].setTextColor(getResources().getColor(R.color.lightblue));
            tvSteps[2].setBackgroundResource(R.drawable.tv_step_gray_shape);
            tvStepsText[2].setTextColor(getResources().getColor(R.color.lightgray));
        }
    }

    /**
     * Same colouring as the NFC branch of doFirstStep, used once a BLE link exists.
     */
    public void doBleHavebeenConnectStep() {
        tvSteps[0].setBackgroundResource(R.drawable.tv_step_gray_shape);
        tvStepsText[0].setTextColor(getResources().getColor(R.color.lightgray));
        tvSteps[1].setBackgroundResource(R.drawable.tv_step_lightblue_shape);
        tvStepsText[1].setTextColor(getResources().getColor(R.color.lightblue));
        tvSteps[2].setBackgroundResource(R.drawable.tv_step_gray_shape);
        tvStepsText[2].setTextColor(getResources().getColor(R.color.lightgray));
    }

    /**
     * The parameter hides the field: it picks which markers change colour, while the field is
     * incremented at the end regardless of the argument.
     */
    public void doNextStep(int step) {
        int previous = step - 1;
        // For step 3, previous is 2 and is grayed, while index 3 is past the array, so no marker
        // turns blue and the screen finishes.
        if (previous < tvSteps.length) {
            tvSteps[previous].setBackgroundResource(R.drawable.tv_step_gray_shape);
            tvStepsText[previous].setTextColor(getResources().getColor(R.color.lightgray));
        }
        if (step < tvSteps.length) {
            tvSteps[step].setBackgroundResource(R.drawable.tv_step_lightblue_shape);
            tvStepsText[step].setTextColor(getResources().getColor(R.color.lightblue));
        }
        switch (step) {
            case 1:
                break;
            case 2:
                // 第二步 进入圈存成功界面
                getSupportFragmentManager()
                        .beginTransaction().replace(R.id.fl_content, quancunSuccessFragment).commit();
                break;
            case 3:
                LogUtils.e("充值完成！");
                // Skips finish on an activity the system has already destroyed.
                if (!this.isDestroyed()) {
                    finish();
                }
                break;
            default:
                break;
        }
        // Advances the shared counter so the next click passes step+1 to onNextStep.
        this.step++;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Unknown types log an error and return without starting anything.
     */
    public static void openActivity(final Context mActivity, int type, String cardNumber, String cardMoney, String accountName, String accountMoney, Bundle bundle) {
        Intent mIntent = new Intent();
        //NFC
        if (type == CONNECT_TYPE_NFC) {
            mIntent.setClass(mActivity, QuanCunCardChargeByNfcNewActivity.class);
        } else if (type == CONNECT_TYPE_BLE) {
            //BLE
            mIntent.setClass(mActivity, QuanCunCardChargeByBleActivity.class);
        } else {
            LogUtils.e("找不到合适的type,无法打开Activity");
            return;
        }
        mIntent.putExtra("connectType", type);
        mIntent.putExtra("cardNumber", cardNumber);
        mIntent.putExtra("cardMoney", cardMoney);
        mIntent.putExtra("accountName", accountName);
        mIntent.putExtra("accountMoney", accountMoney);
        if (bundle != null) {
            // Merged after the named extras, so keys in the caller's bundle replace cardNumber,
            // accountMoney or the other values put above.
            mIntent.putExtras(bundle);
        }
        mActivity.startActivity(mIntent);
    }

    public void doNextTransferTips(int type) {
        // The first call builds and shows the dialog; later calls only change its text until
        // dismissTransferDialog clears it.
        if (mTransferDialog == null) {
            mTransferDialog = new TransferDialog(this, "连接充值平台");
            mTransferDialog.setCancelable(false);
            // Avoids showing a window for an activity that is finishing.
            if (!this.isFinishing()) {
                mTransferDialog.show();
            }
        }
        // Codes 1 to 10 each choose a progress message; any other value leaves the current text.
        switch (type) {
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
            case 10:
                mTransferDialog.setContent("充值预处理");
                break;
        }
    }

    /**
     * Acts only while the dialog is showing; nulling it lets the next doNextTransferTips create a
     * fresh one.
     */
    public void dismissTransferDialog() {
        if (mTransferDialog != null && mTransferDialog.isShowing()) {
            mTransferDialog.dismiss();
            if(!isQuancunSuccess){
                doFirstStep();
            }
            mTransferDialog = null;
        }
    }

    public void getCreditLoadHalfReocrds() {
        // With no card number the server is not queried and no loading dialog appears.
        if (TextUtils.isEmpty(cardNumber)) {
            return;
        }
        DialogHelper.showLoading(this, "检查半条流水");
        if (CurrApplication.user != null) {
            // The request tag PayWS.getCreditLoadHalfReocrds lets the HTTP result handler tell
            // this reply apart from others.
            doAllUrlRequest(PayWS.https_url + PayWS.url,
                    PayWS.getCreditLoadHalfReocrdsParams(CurrApplication.user.getKey(),
                            CurrApplication.user.getToken(), cardNumber), PayWS.getCreditLoadHalfReocrds);
        }
    }

    public void getCreditLoadHalfReocrdsSuccess(JSONObject obj) {
        String strList = FastJsonUtils.getString(obj, "list");
        // The "list" field is a JSON array parsed into records; an empty or missing list leads to
        // the normal charge path.
        List<creditLoadHalfReocrdsMDL> creditLoadHalfReocrdsMDLList = (List<creditLoadHalfReocrdsMDL>) FastJsonUtils.parseArrayJSON(strList,
                creditLoadHalfReocrdsMDL.class);
        if (creditLoadHalfReocrdsMDLList != null && creditLoadHalfReocrdsMDLList.size() > 0) {
            // This local variable hides the field, so only the fragment receives the repair
            // amount; the field chargeMoney is not changed here.
            String chargeMoney = creditLoadHalfReocrdsMDLList.get(0).getSuppleAmount();
            isRepair = true;
            // Puts the fragment into repair mode with the first record's amount, replacing any
            // amount already entered.
            quanCunCardChargeNewFragment.setRepair(true);
            quanCunCardChargeNewFragment.clearMoney();
            quanCunCardChargeNewFragment.setChargeMoney(chargeMoney);
            halfReocrdsMDL = creditLoadHalfReocrdsMDLList.get(0);
            showLongToastCenter("您上次圈存存在异常，请先进行修复");
        } else {
            quanCunCardChargeNewFragment.setNormalMoney();
        }
        // The content area is shown only after this check, so the user never sees the charge form
        // before the half-record state is known.
        flContent.setVisibility(View.VISIBLE);
    }

    public void getAccountBalance() {
        DialogHelper.showLoading(this, "正在查询余额");
        if (CurrApplication.user != null) {
            // The reply carries tag PayWS.myBalance; the loading dialog is shown even when no user
            // is logged in.
            doAllUrlRequest(PayWS.https_url + PayWS.url,
                    PayWS.myBalanceParams(CurrApplication.user.getKey(), CurrApplication.user.getToken()), PayWS.myBalance);
        }
    }

    public void submitCustAccountDeduct(String money) {
        if (CurrApplication.user != null) {
            // Sends the deduction amount as given, with the user's bind id and fixed "" and "0"
            // extra arguments.
            doRequest(CardAccountWS.url,
                    CardAccountWS.submitCustAccountDeduct(CurrApplication.user.getKey(),
                            CurrApplication.user.getToken(), money, CurrApplication.user.getBindId(), "", "0"), CardAccountWS.CustAccountDeduct);
        }
    }

    List<CardTransferSubmitDto> cardTransferSubmitDtoList = new ArrayList<>();

    public String formatTransferSubmitJsonString() {
        // Cleared first so the JSON array always holds exactly one entry, for the current card.
        cardTransferSubmitDtoList.clear();
        // Converts to the smallest currency unit by multiplying by 100 as a double; for example
        // "12.5" gives 1250.0, written as "1250.0".
        String amount = 100 * StringUtils.Convert2Double(shouldTransferMoney) + "";
        CardTransferSubmitDto cardTransferSubmitDto = new CardTransferSubmitDto();
        cardTransferSubmitDto.setCardNo(cardNumber);
        cardTransferSubmitDto.setAmount(amount);
        cardTransferSubmitDtoList.add(cardTransferSubmitDto);
        // Produces a one-element array such as [{cardNo, amount}] for the transfer submission.
        String jsonString = JSON.toJSON(cardTransferSubmitDtoList).toString();
        LogUtils.LogError("lenita", "formatTransferSubmitJsonString() - jsonString = " + jsonString);
        return jsonString;
    }

    public Double StringToDoubleTwoDecimal(String v) {
        // Built from the double, then rounded half-up to two places; for example "3.14159" gives
        // 3.14.
        BigDecimal b = new BigDecimal(Double.valueOf(v));
        return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Passed to both fragments, so either fragment's next button forwards the current step to the
     * subclass.
     */
    final View.OnClickListener doNextStateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtils.LogError("lenita","11111 ChargeMoney = "+quanCunCardChargeNewFragment.getChargeMoneyShow());
            onNextStep(step);
        }
    };

    /**
     * Subclasses advance the flow here for the given step, typically by running their card I/O and
     * calling doNextStep.
     */
    public abstract void onNextStep(int step);


    @Override
    public void OnHttpTaskComplete(String tag, String result) {
        // Adds nothing to the base handling; subclasses can override this to act on the tags used
        // above.
        super.OnHttpTaskComplete(tag, result);
    }
}
