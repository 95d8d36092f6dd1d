/*
 * Runs a card top-up flow whose NFC and BLE variants are subclasses of this activity. onCreate
 * binds the views and then calls initData, which copies the intent extras into fields, hands one
 * argument bundle to both the charge fragment and the success fragment, shows the charge fragment,
 * and after a short delay resets the three-step indicator. Clicks in either fragment go through
 * doNextStateListener, which checks the card list and then calls the abstract onNextStep or
 * onGetCardNum depending on connectType. Subclasses move the flow forward with doNextStep,
 * doNextTransferTips and dismissTransferDialog, which share the step counter, the indicator views
 * and the dialog. The static openActivity picks the subclass and writes the extras under the keys
 * initData reads.
 */
package com.belrero.gxetc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseNfcActivity;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.fragment.QuanCunCardChargeFragment;
import com.belrero.gxetc.fragment.QuanCunCardChargeSuccessFragment;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.widget.TransferDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class QuanCunCardChargeActivityV2 extends BaseNfcActivity {

    public static final long DELAY_FINISH = 3000;
    public static final int CONNECT_TYPE_NFC = 1;
    public static final int CONNECT_TYPE_BLE = 2;
    /**
     * Static, so it is shared by every instance and overwritten by each initData call; -1 means
     * the extra was missing, and then the click listener does nothing.
     */
    public static int connectType;

    protected String cardNumber;
    protected String cardMoney;
    protected String chargeMoney;
    protected String creditOrderNo;

    protected TextView tvConnectHelp;
    protected boolean isRepair = false;
    /**
     * Only read here: while it is false, dismissTransferDialog resets the indicator back to step
     * one after closing the dialog.
     */
    protected boolean isQuancunSuccess = false;
    /**
     * Index i holds the indicator for step i + 1, so doNextStep reads curStep - 1 as the current
     * index.
     */
    private TextView[] tvSteps = new TextView[3];
    private TextView[] tvStepsText = new TextView[3];
    private FrameLayout flContent;

    String accountName;
    String accountMoney;

    String bleDeviceName;
    String myDeviceName;
    protected TextView tvBleDevice;
    protected TextView tvMyDevice;
    private RelativeLayout llBleDevice;
    protected ScrollView llConnectLayout;
    protected LinearLayout llChargeLayout;
    protected LinearLayout ll_debug;
    protected TextView tv_log;

    protected QuanCunCardChargeFragment quancunCardFragment;
    protected QuanCunCardChargeSuccessFragment quancunSuccessFragment;

    /**
     * Stays an empty list for NFC; for BLE it is replaced from the extras and can become null,
     * which isCanQuanCun treats the same as empty.
     */
    List<CardMDL> mdls = new ArrayList<>();
    int pageNo = 1;

    /**
     * A BLE click only reaches onGetCardNum while this is true; nothing in this class sets it.
     */
    public boolean isReconnectBleGetAccountSuccess = false;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_quancun_car_charge);
        setTitle("卡片充值");

        initView();

        initData();
    }

    private void initData() {
        connectType = getIntent().getIntExtra("connectType", -1);
        if (connectType == -1) {
            LogUtils.e("getIntent中获取不到connectType");
        }

        cardNumber = getIntent().getStringExtra("cardNumber");
        cardMoney = getIntent().getStringExtra("cardMoney");
        chargeMoney = getIntent().getStringExtra("chargeMoney");

        accountName = getIntent().getStringExtra("accountName");
        accountMoney = getIntent().getStringExtra("accountMoney");

        creditOrderNo = getIntent().getStringExtra("creditOrderNo");

        // getExtras can be null when no extras were passed, and then isRepair and mdls keep their
        // defaults.
        Bundle bundle1 = getIntent().getExtras();
        if (bundle1 != null) {
            isRepair = bundle1.getBoolean("isRepair", false);
            LogUtils.LogError("qcdebug","是否是半条修复流程:" + isRepair);
            if (connectType == CONNECT_TYPE_BLE) {
                // Unchecked cast of whatever was stored under "cardMDLList"; a missing key yields
                // null here.
                mdls = (List<CardMDL>) bundle1.getSerializable("cardMDLList");
            }
        }

        bleDeviceName = myDeviceName = "";

        // Both fragments get the same listener, so their buttons feed back into this activity's
        // step logic.
        quancunCardFragment = new QuanCunCardChargeFragment(doNextStateListener);
        quancunSuccessFragment = new QuanCunCardChargeSuccessFragment(doNextStateListener);

        // One bundle instance is shared as the arguments of both fragments, and mdls is cast to
        // Serializable to fit it in.
        Bundle fragBundle = new Bundle();
        fragBundle.putString("cardNumber", cardNumber);
        fragBundle.putString("cardMoney", cardMoney);
        fragBundle.putString("chargeMoney", chargeMoney);
        fragBundle.putBoolean("isRepair", isRepair);
        fragBundle.putSerializable("cardMDLList", (Serializable) mdls);

        quancunCardFragment.setArguments(fragBundle);
        quancunSuccessFragment.setArguments(fragBundle);

        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content,
                quancunCardFragment).commit();

        tvBleDevice.setText(bleDeviceName);
        tvMyDevice.setText(myDeviceName);
        if (connectType == CONNECT_TYPE_BLE) {
            llBleDevice.setVisibility(View.VISIBLE);
        } else {
            llBleDevice.setVisibility(View.GONE);
        }

        // commit() runs asynchronously, so doFirstStep, which calls setters on the charge
        // fragment, is posted to the main thread 100 ms later instead of being run at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doFirstStep();
            }
        },100);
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
        llChargeLayout = (LinearLayout) findViewById(R.id.ll_charge_layout);

        // The debug views are bound only when the debug flag is set; otherwise ll_debug and tv_log
        // stay null for subclasses.
        if (GlobalData.Is_Device_Debug) {
            ll_debug = (LinearLayout)findViewById(R.id.ll_debug);
            tv_log = (TextView)findViewById(R.id.tv_log);
        }

        tvConnectHelp = (TextView) findViewById(R.id.tv_connect_help);
        // Opens the connection help page in WebViewActivity, passing its address under the "url"
        // key.
        tvConnectHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("url", "http://api.etc-portal.example/mMessage.do?method=show&mid=2529");
                openActivity(WebViewActivity.class, bundle);
            }
        });



    }

    /**
     * Switches from the charge layout to the connection layout and changes the title to match;
     * goneConnectingView does the reverse.
     */
    public void showConnectingView() {
        setTitle("连接设备");
        llConnectLayout.setVisibility(View.VISIBLE);
        llChargeLayout.setVisibility(View.GONE);
    }

    public void goneConnectingView() {
        setTitle("卡片充值");
        llChargeLayout.setVisibility(View.VISIBLE);
        llConnectLayout.setVisibility(View.GONE);
    }

    View.OnClickListener doNextStateListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // For BLE, a missing or empty card list shows a toast and stops the click here.
            if (!isCanQuanCun()) {
                return;
            }
            switch (connectType) {
                case CONNECT_TYPE_NFC:
                    // Passes the current value of the step field, which starts at 1 after
                    // doFirstStep and goes up on each doNextStep.
                    onNextStep(step);
                    break;
                case CONNECT_TYPE_BLE:
                    if (isReconnectBleGetAccountSuccess) {
                        onGetCardNum(QuanCunCardChargeActivityV2.CONNECT_TYPE_BLE);
                    } else {
                        showLongToastCenter("请稍后（若长时间未连接上，请重新连接蓝牙设备或返回上一页面重试...）");
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called on a BLE click only after the account fetch has succeeded; the argument is always
     * CONNECT_TYPE_BLE.
     */
    public abstract void onGetCardNum(int connectTypeBle);


    int step;
    private TransferDialog mTransferDialog;

    /**
     * Resets step to 1, pushes the card, charge and account data into the charge fragment,
     * highlights the first indicator and greys the other two. dismissTransferDialog calls it again
     * to roll the flow back.
     */
    private void doFirstStep() {
        step = 1;

        quancunCardFragment.setChargeMoney(chargeMoney);
        quancunCardFragment.setCradInfo(cardNumber, cardMoney);
        quancunCardFragment.setAccountInfo(accountName, accountMoney);

        tvSteps[0].setBackgroundResource(R.drawable.tv_step_lightblue_shape);
        tvStepsText[0].setTextColor(getResources().getColor(R.color.lightblue));

        tvSteps[1].setBackgroundResource(R.drawable.tv_step_gray_shape);
        tvStepsText[1].setTextColor(getResources().getColor(R.color.lightgray));

        tvSteps[2].setBackgroundResource(R.drawable.tv_step_gray_shape);
        tvStepsText[2].setTextColor(getResources().getColor(R.color.lightgray));
    }

    /**
     * curStep is the 1-based step being left: its indicator is greyed and the next one is
     * highlighted if it exists. For example, curStep 2 greys index 1, highlights index 2 and swaps
     * in the success fragment; curStep 3 greys index 2, skips the highlight because 3 is not less
     * than 3, and finishes the activity.
     */
    public void doNextStep(int curStep) {
        if (curStep - 1 < tvSteps.length) {
            tvSteps[curStep - 1].setBackgroundResource(R.drawable.tv_step_gray_shape);
            tvStepsText[curStep - 1].setTextColor(getResources().getColor(R.color.lightgray));
        }
        if (curStep < tvSteps.length) {
            tvSteps[curStep].setBackgroundResource(R.drawable.tv_step_lightblue_shape);
            tvStepsText[curStep].setTextColor(getResources().getColor(R.color.lightblue));
        }

        //执行每一步的交易
        switch (curStep) {
            case 2:
                getSupportFragmentManager().beginTransaction().replace(R.id.fl_content,
                        quancunSuccessFragment).commit();
                break;
            case 3:
                LogUtils.i("充值完成！s");
                finish();
                break;
            default:
                break;
        }

        // Adds one to the field whatever curStep was, so callers must pass the current step for
        // the counter and the indicator to stay in line.
        step = step + 1;
    }

    /**
     * Subclasses run the transaction for the given step on an NFC click and report progress
     * through doNextStep.
     */
    public abstract void onNextStep(int step);
    /*
     * 显示下一步骤提示
     * 
     * state ：1连接充值平台 2充值平台安全认证 3生成安全保护密码 4充值初始化 5充值写卡 6充值确认
     *         7正在圈存 8修复半条流水 9正在圈存校验
     */
    public void doNextTransferTips(int state) {
        // The dialog is created lazily on the first call and cannot be cancelled, so the back key
        // cannot close it mid-transaction; it is not shown if the activity is already finishing.
        if (mTransferDialog == null) {
            mTransferDialog = new TransferDialog(this, "连接充值平台");
            mTransferDialog.setCancelable(false);
            if (!isFinishing()) {
                mTransferDialog.show();
            }
        }

        // A state outside 1 to 9 leaves the current text unchanged.
        switch (state) {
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
                mTransferDialog.setContent("修复半条流水，请勿移动八桂行卡");
                break;
            case 9:
                mTransferDialog.setContent("正在圈存校验");
                break;
            default:
                break;
        }

    }

    /**
     * Only a dialog that is currently showing is dismissed and cleared; the next
     * doNextTransferTips call then creates a fresh one starting at "连接充值平台".
     */
    public void dismissTransferDialog() {
        if (mTransferDialog != null && mTransferDialog.isShowing()) {
            mTransferDialog.dismiss();
            if (!isQuancunSuccess) {
                doFirstStep();
            }

            mTransferDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean isOpenNfc() {
        // Returns false for this activity; the BaseNfcActivity hook is left to subclasses to
        // override.
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean isCanQuanCun() {
        LogUtils.LogError("qcdebug","点击按钮之前的判断 - doNextStateListener");

        // Only the BLE path needs the card list; NFC always passes.
        if (connectType == CONNECT_TYPE_BLE) {
            if (mdls == null || mdls.size() == 0) {
                showLongToastCenter("无法获取用户卡列表，无法圈存，请稍后再试");
                return false;
            }
        }
        return true;
    }


    public static void openActivity(Context mContext, int connectType, String cardNumber, String cardMoney,
                                    String chargeMoney, String accountName, String accountMoney) {
        // Passes null for the order number and the extra bundle, so isRepair defaults to false and
        // no card list is sent.
        openActivity(mContext, connectType, cardNumber, cardMoney, chargeMoney, accountName, accountMoney, null, null);
    }

    public static void openActivity(Context mContext, int connectType, String cardNumber, String cardMoney,
                                    String chargeMoney, String accountName, String accountMoney,
                                    String creditOrderNo,Bundle bundle) {
        Intent intent = new Intent();
        // The literals 1 and 2 match CONNECT_TYPE_NFC and CONNECT_TYPE_BLE and pick the subclass
        // to start.
        if (connectType == 1) {
            LogUtils.LogError("qcdebug","intent.setClass(context, QuanCunCardChargeByNfcActivityV2.class)");
            intent.setClass(mContext, QuanCunCardChargeByNfcActivityV2.class);
        } else if (connectType == 2) {
            intent.setClass(mContext, QuanCunCardChargeByBleActivityV2.class);
        } else {
            LogUtils.e("找不到合适的type,无法打开Activity");
            // An intent without a target would make startActivity throw
            return;
        }

        intent.putExtra("connectType", connectType);
        intent.putExtra("cardNumber", cardNumber);
        intent.putExtra("cardMoney", cardMoney);
        intent.putExtra("chargeMoney", chargeMoney);

        intent.putExtra("accountName", accountName);
        intent.putExtra("accountMoney", accountMoney);

        intent.putExtra("creditOrderNo", creditOrderNo);

        // Merges the caller's bundle into the extras; keys such as isRepair and cardMDLList that
        // initData reads come only from here.
        if (bundle != null) {
            LogUtils.LogError("qcdebug","QuanCunCardChargeActivityV2 bundle != null");
            intent.putExtras(bundle);
        }

        mContext.startActivity(intent);
    }
}
