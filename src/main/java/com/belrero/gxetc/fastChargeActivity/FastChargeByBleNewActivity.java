package com.belrero.gxetc.fastChargeActivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.AppUtils;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.CenterToast;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.PopCommonAdapter;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.dialog_folder.OneBottomClickDialog;
import com.belrero.gxetc.dialog_folder.TipClickDismissDialog;
import com.belrero.gxetc.model.WechatpayMDL;
import com.belrero.gxetc.model.creditLoadHalfReocrdsMDL;
import com.belrero.gxetc.quancun.Cmd;
import com.belrero.gxetc.quancun.CmdHelper;
import com.belrero.gxetc.quancun.CmdReceiveData;
import com.belrero.gxetc.quancun.Code;
import com.belrero.gxetc.quancun.TlvUtils;
import com.belrero.gxetc.quancun.TopUpBluetoothLeService;
import com.belrero.gxetc.ui.WebViewTextActivity;
import com.belrero.gxetc.utils.BlueToothUtil;
import com.belrero.gxetc.utils.TopUpUtil;
import com.belrero.gxetc.webservice.BaseWS;
import com.belrero.gxetc.webservice.CardAccountWS;
import com.belrero.gxetc.webservice.FastChargeWS;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.gxetc.webservice.QuancunWS;
import com.belrero.gxetc.webservice.WechatpayWS;
import com.belrero.gxetc.wxapi.PayUtil;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.nfc.tools.EtcUtils;
import com.belrero.nfc.tools.Util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields such as step, payType, cardNumber, cardMoney, the fragments and most repair flags come
 * from FastChargeBaseActivity and are read and written both here and there, so changing their
 * meaning here affects the base class too.
 */
public class FastChargeByBleNewActivity extends FastChargeBaseActivity implements Cmd, Code {

    private Context mContext = this;
    /**
     * Scanner wrapper that initBleSearch recreates for each scan and stopScanAndsetNull sets to
     * null, so every use must check for null; its mDevice holds the device picked from the list or
     * auto-connected.
     */
    private BlueToothUtil mBlueToothUtil;
    /**
     * Address handed to mBluetoothLeService.connect when the service binds and on each reconnect
     * attempt after a disconnect; set by a list tap or by the auto-connect path in onLeScan, and
     * reconnecting is skipped while it is empty.
     */
    private String mDeviceMacAddress;
    private TopUpBluetoothLeService mBluetoothLeService;
    /**
     * Set only in onServiceConnected, so unbindServiceAndReceiver skips unbindService when a bind
     * was requested but the connection never arrived.
     */
    private boolean isServiceBind = false;

    /**
     * Milliseconds; the read-card button waits twice this, 20000 ms, before runnableWait reports
     * that no device was found.
     */
    private static final long TIME_TIP_WAIT = 10000;
    private RelativeLayout mRlBleList;
    private ListView mListView;
    /**
     * Devices shown in the scan list, kept in the same order as msgs so a tapped list position
     * indexes both; cleared before each new scan and after a disconnect at step 1.
     */
    List<BluetoothDevice> devicelist = new ArrayList<>();
    /**
     * Device names backing mAdapter; entries are added on the UI thread in onLeScan together with
     * devicelist so the two stay aligned.
     */
    List<String> msgs = new ArrayList<>();
    private PopCommonAdapter mAdapter;
    private static final String platform = "android";
    private String brand;
    private String model;
    private String version;
    private String system;
    /**
     * Request type sent with the card-account credit load; initData overwrites it with the
     * REQUEST_TYPE_QUAN_CUN intent extra, which makes it null when the caller did not pass that
     * extra.
     */
    private String requestTypeQuanCun = "1";
    /**
     * Request type sent with the ordinary account credit load branch of the 1048580 reply.
     */
    private String requestType = "0";
    /**
     * Overwritten by the preDeposit, creditLoad, handshake and card-command replies, so the value
     * sent with creditLoadConfirm and with the payment waiting page is always the one from the
     * latest reply.
     */
    private String etcTradeNo;// 充值交易流水号
    /**
     * Reader serial decoded in the 192 reply; also sent with the load timing and load failure log
     * records.
     */
    private String obuNo;
    /**
     * Expected card balance after writing, computed in the 1048580 reply and compared with the
     * re-read balance in the 1048600 reply to choose the confirm flag.
     */
    private int mExpeceBalance;
    /**
     * Tracks registration of mGattUpdateReceiver so unbindServiceAndReceiver never unregisters it
     * twice; every re-registration in this class sets it back to true.
     */
    boolean isRegisterReceiver = false;
    /**
     * Load amount in yuan as a decimal string; quancunStart, the 196 reply and the half-record
     * handling each overwrite it before it is used, and the success and refund pages display it.
     */
    private String mLoadMount = "0.01";
    /**
     * quancunStartTime is taken just before quancunStart runs; a successful creditLoadConfirm
     * subtracts it from the end time to get quancunTime in milliseconds, which is logged and sent
     * to activityLog/addLog.
     */
    private Long quancunStartTime, quancunTime, quancunEndTime;
    /**
     * Blocks a second scan while one is in progress; resetReadCard clears it, which happens when
     * the reader reports init success, when the card number is read, and on timeout.
     */
    private boolean isClickReadCard = false;
    /**
     * Set once the scan list has at least one device or the last device was auto-connected;
     * runnableWait reads it after 20 s to decide whether to give up.
     */
    boolean isScanDevice = false;
    /**
     * Text pushed to the read-card button by showScanView through handlerView.
     */
    private String contentReadCard = "";//读卡内容
    /**
     * custMastID returned by getCustInfoByCard; passed to the credit load, check and confirm
     * requests and left empty when that lookup never ran.
     */
    private String custMastIdForQuancun = "";
    /**
     * Created in initData; the receiver posts its delayed exit and disconnect handling through it,
     * so those broadcasts need initData to have run.
     */
    private Handler UiThreadHandler;
    /**
     * Key and token of the logged-in user, read in onCreate and sent with the handshake, WeChat
     * prepay and payment waiting requests.
     */
    private String key;
    private String secret;
    /**
     * cardSern, cardbalance, challenge and mac1 are parsed from the 1048580 reply and sent to the
     * server in the credit load or credit load check request.
     */
    private String cardSern;
    private String cardbalance;
    private String challenge;
    /**
     * mac2 comes from the creditLoad reply and is placed inside the write command sent with code
     * 1048582.
     */
    private String mac1;
    private String mac2;
    /**
     * Card command and MAC pairs returned by the handshake reply; the 197 reply sends the read0015
     * pair and the 1048584 reply and checkFile0015 reply send the creditloadInit pair.
     */
    private String read0015file_cmd;
    private String read0015file_mac;
    private String creditloadInit_cmd;
    private String creditloadInit_mac;
    private String creditloadResp;
    private String creditloadResp_mac;
    private String file0015;
    private String file0015_mac;
    /**
     * Address of the device picked last in this screen; a scan that finds this address again
     * connects to it without waiting for a tap. initData empties it on a first connection.
     */
    private String mLastConnectedDevice;
    private TipClickDismissDialog tipClickDismissDialog;
    /**
     * True while a load is running; most failure branches in OnHttpTaskComplete and the receiver
     * only show a message and call doQuancunFail while it is set, and the keep-alive task sends
     * nothing while it is set.
     */
    private boolean isQuancunStart = false;
    /**
     * When true, the 1048580 and 1048584 replies go to the server credit load check instead of the
     * plain credit load, and reading the card number also triggers a half-record query. Starts
     * true and survives a page refresh as isMustGetHalfRecord.
     */
    private boolean isGetHalfRecordThenCreditLoadCheck = true;
    /**
     * Initial frame length handed to CmdHelper.initFrameLen; the 162 reply replaces it with the
     * length the reader reports.
     */
    private final int LEN = 92;
    /**
     * Reconnect attempts left after an unexpected disconnect; the post-decrement in the receiver
     * allows three attempts from 3, and the 162 reply sets it to 0 so later disconnects go
     * straight to the error path.
     */
    int reConnectTimes = 3;
    /**
     * Log lines from ACTION_ACTIVITY_STATE_LOG broadcasts, joined by newlines and shown in the
     * debug panel.
     */
    String debug_log = "";
    /**
     * Posted 20 s after the read-card tap; if nothing was found it stops the scan, restores the
     * button and shows the not-found text. A found device leaves the scan running.
     */
    Runnable runnableWait = new Runnable() {
        @Override
        public void run() {
            if (!isScanDevice) {
                LogUtils.LogError("lenitaBleFast", "11111 isScanDevice");
                //没有扫描到设备
                stopScanAndsetNull();
                resetReadCard();
                showLongToastCenter(getResources().getString(R.string.text_not_scan_device));
            }
        }
    };

    /**
     * Returns the read-card button to its idle state: clears the scan flags, removes the pending
     * timeout and the dot animation, and restores the label at 20sp after showScanView shrank it
     * to 14sp.
     */
    private void resetReadCard() {
        isClickReadCard = false;
        isScanDevice = false;
        if (runnableWait != null) {
            handlerWait.removeCallbacks(runnableWait);
        }
        if (runnableView != null) {
            handlerView.removeCallbacks(runnableView);
        }
        tvReadCard.setText(getResources().getString(R.string.text_read_card));
        tvReadCard.setTextSize(20f);
    }

    /**
     * First tap clears the device list, starts a new scan, starts the dot animation and schedules
     * the 20 s timeout; further taps while isClickReadCard is set only remind the user to pick
     * from the list.
     */
    View.OnClickListener readCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isClickReadCard) {
                isClickReadCard = true;
                msgs.clear();
                devicelist.clear();
                contentReadCard = getResources().getString(R.string.text_not_scan_device);
                initBleSearch();
                //设置等待的布局
                showScanView();
                //显示一定时间后没有弹窗
                handlerWait.postDelayed(runnableWait, TIME_TIP_WAIT * 2);
            } else {
                showLongToastCenter(
                        "请从搜索到的蓝牙设备列表中选择蓝牙设备（请确认蓝牙设备已经开启）");
            }
        }
    };

    /**
     * Reopens this screen through openActivity with the half-record list, repair flags and repair
     * amount in a Bundle; initData reads isMustGetHalfRecord and isPaySuccess back from those
     * extras.
     */
    private void renewPageSelfWhenFirstHalfRecord() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("mdls", (Serializable) mdls);
        bundle.putBoolean("isFirstRepair", isFirstEnterHaveHalfRecord);
        bundle.putString("repairMoney", firstEnterRepairMoney);
        bundle.putBoolean("isRenewBlePage", true);
        bundle.putBoolean("isPaySuccess", isPaySuccess);
        bundle.putBoolean("isBleFirstEnterNeedRepair", isBleFirstEnterNeedRepair);
        bundle.putBoolean("isMustGetHalfRecord", isGetHalfRecordThenCreditLoadCheck);
        openActivity(this, 2, cardNumber, cardMoney, accountName, accountMoney, bundle);
    }

    /**
     * Without a logged-in user only the login dialog appears; initData never runs, so no receiver
     * is registered and UiThreadHandler stays null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CurrApplication.user != null) {
            key = CurrApplication.user.getKey();
            secret = CurrApplication.user.getToken();

            LogUtils.LogError("lenitaBleFast", "key:" + key);
            initData();
        } else {
            showLoginDialog();
        }
    }

    /**
     * Order matters: the receiver is registered before the permission request so reader broadcasts
     * are not missed, and the intent extras are read before the first card reply can consult them.
     */
    private void initData() {
        // An empty last-device address turns off the auto-connect path in onLeScan for a first
        // connection.
        if (isFirstConnectBle) {
            mLastConnectedDevice = "";
        }
        UiThreadHandler = new Handler();
        super.showConnectingView();
        initBleSacnView();
        // Frame length used until the reader reports its own in the 162 reply.
        CmdHelper.initFrameLen(LEN, mContext);
        registerAppReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        isRegisterReceiver = true;
        devicelist.clear();
        //首先判断蓝牙权限是否打开
        beginBlePermissionRequest();
        tvReadCard.setOnClickListener(readCardClickListener);
        requestTypeQuanCun = getIntent().getStringExtra("REQUEST_TYPE_QUAN_CUN");
        LogUtils.LogError("lenitaBleFast", "页面特别数据初始化 = " +
                "requestTypeQuanCun =" + requestTypeQuanCun);
        Bundle bundle = getIntent().getExtras();
        // The extras are only present on a reopened page; without them the flags keep their
        // defaults and the first card read starts the normal lookups.
        if (bundle != null) {
            isGetHalfRecordThenCreditLoadCheck = bundle.getBoolean("isMustGetHalfRecord", true);
            isPaySuccess = bundle.getBoolean("isPaySuccess", false);
            // A refreshed page goes straight to the half-record query when a repair is pending;
            // otherwise there is nothing to repair and the page closes.
            if (isRenewBlePage) {
                LogUtils.LogError("lenitaBleFast", "FastCharge - 刷新自己页面 " +
                        "isFirstEnterHaveHalfRecord = " + isFirstEnterHaveHalfRecord +
                        " , isBleFirstEnterNeedRepair = " + isBleFirstEnterNeedRepair);
                if (isFirstEnterHaveHalfRecord || isBleFirstEnterNeedRepair) {
                    getCreditLoadHalfRecords();
                } else {
                    showLongToastCenter("当前没有半流水，请重新连接蓝牙后进入快充");
                    onFinishCancelBackground();
                    finish();
                }
            } else {
                //新进入这个页面的话，会去读卡 - 读卡后自然去获取这些信息 - 因此不做任何特别操作
                LogUtils.LogError("lenitaBleFast", "新进入这个页面的话，会去读卡 - " +
                        "读卡后自然去获取这些信息 - 因此不做任何特别操作");
            }
        }

        // Phone brand, model, app version and OS release, sent with the load timing and failure
        // log records.
        brand = Build.BRAND;
        model = Build.MODEL;
        version = AppUtils.getAppVersionName();
        system = Build.VERSION.RELEASE;
    }

    /**
     * The title's right button toggles the debug log panel.
     */
    @Override
    protected void onRightClick(View v) {
        if (ll_debug.getVisibility() == View.VISIBLE) {
            ll_debug.setVisibility(View.GONE);
        } else {
            ll_debug.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the scan ListView to msgs through PopCommonAdapter; msgs must stay aligned with
     * devicelist for the item click to pick the right device.
     */
    private void initBleSacnView() {
        mRlBleList = (RelativeLayout) findViewById(R.id.rl_ble_scan_list);
        mListView = (ListView) findViewById(R.id.lv_ble_scan);
        mAdapter = new PopCommonAdapter(mContext, msgs);
        mListView.setAdapter(mAdapter);
    }

    public void showSacnList(boolean isShow) {
        if (isShow) {
            mRlBleList.setVisibility(View.VISIBLE);
        } else {
            mRlBleList.setVisibility(View.GONE);
        }
    }

    /**
     * Moves to step 1 and, after 200 ms, hides the connecting view, lights step 1 and shows the
     * card info on the amount fragment at its first sub-step.
     */
    private void beginBleFastChange() {
        step = 1;
        doNextStep(step);
        handlerWait.postDelayed(new Runnable() {
            @Override
            public void run() {
                goneConnectingView();
                markStepLightUp(1);
                fastChargeSelectChargeAmountFragment.subStepCursor = 0;
                fastChargeSelectChargeAmountFragment.showCardInfo();
            }
        }, 200);
    }

    /**
     * BIND_AUTO_CREATE starts TopUpBluetoothLeService if needed; the connect call itself happens
     * in onServiceConnected.
     */
    private void bindServiceConnAddress() {
        Intent gattServiceIntent = new Intent(mContext, TopUpBluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Each half is guarded by its flag so the method can run several times, such as from onDestroy
     * after onFinishCancelBackground, without unbinding or unregistering twice.
     */
    private void unbindServiceAndReceiver() {
        LogUtils.LogError("lenitaBleFast", "mServiceConnection - unbindServiceAndReceiver");
        if (mServiceConnection != null && isServiceBind) {
            unbindService(mServiceConnection);
            isServiceBind = false;
        }
        if (mGattUpdateReceiver != null && isRegisterReceiver) {
            unregisterReceiver(mGattUpdateReceiver);
            isRegisterReceiver = false;
        }
    }

    /**
     * Index of the dot count for the connecting animation; showScanView wraps it at 3.
     */
    private int begin = 0;
    /**
     * Created during construction on the main thread, so handleMessage updates the button on the
     * UI thread at 14sp to fit the longer text.
     */
    Handler handlerView = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            tvReadCard.setTextSize(14f);
            tvReadCard.setText(msg.obj.toString());
        }
    };
    /**
     * Re-runs showScanView every 800 ms until resetReadCard removes it.
     */
    Runnable runnableView = new Runnable() {
        @Override
        public void run() {
            showScanView();
        }
    };

    /**
     * Cycles the label through one, two and three dots: begin 0 gives one dot, 2 gives three, and
     * 3 wraps to 0; then reschedules itself.
     */
    private void showScanView() {
        if (begin == 3) {
            begin = 0;
        }
        switch (begin) {
            case 0:
                contentReadCard = getResources().getString(R.string.text_connecting) + ".";
                break;
            case 1:
                contentReadCard = getResources().getString(R.string.text_connecting) + "..";
                break;
            case 2:
                contentReadCard = getResources().getString(R.string.text_connecting) + "...";
                break;
        }
        begin++;
        Message msg = new Message();
        msg.obj = contentReadCard;
        handlerView.sendMessage(msg);
        handlerView.postDelayed(runnableView, 800);
    }

    /**
     * Stops the scan and drops the scanner so a later initBleSearch starts with a fresh
     * BlueToothUtil.
     */
    private void stopScanAndsetNull() {
        if (mBlueToothUtil != null) {
            //停止搜索
            mBlueToothUtil.stopScanDevice();
            mBlueToothUtil = null;
        }
    }

    /**
     * Binding completes here: the service is initialized, told to connect to mDeviceMacAddress and
     * the result coloured into the title; progress then continues from the
     * ACTION_ACTIVITY_RESP_INIT_SUCCESS broadcast.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            isServiceBind = true;
            mBluetoothLeService = ((TopUpBluetoothLeService.LocalBinder) service).getService();
            //初始化TopUpBluetoothLeService
            if (!mBluetoothLeService.initializeBle()) {//初始化蓝牙
                LogUtils.i("Unable to initialize Bluetooth");
                DialogHelper.endLoading();
            }
            // connect returns whether the connection attempt started; the title colour and the
            // toast follow that value, not a finished connection.
            final boolean result = mBluetoothLeService.connect(mDeviceMacAddress);
            showBleTitleConnectColor(result);
            LogUtils.i("mServiceConnection(onServiceConnected):" + result);
            DialogHelper.endLoading();
            if (result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showShortToastCenter("蓝牙连接成功");
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showShortToastCenter("蓝牙连接失败");
                    }
                });
            }
        }

        // Dropping the reference makes the null checks before sendCmd(195) in onBackPressed and in
        // ACTION_GATT_SERVICES_DISCOVERED skip the service.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * One Timer thread runs the keep-alive tasks; cancelTimer and onDestroy cancel it and set it
     * to null, after which needToKeepBleConnectOneTime schedules nothing more.
     */
    Timer timer = new Timer();
    TimerTask timerTask;
    /**
     * Only one of these dialogs is kept; showDialog and the step 1 disconnect path dismiss the old
     * one before building a new one.
     */
    private OneBottomClickDialog oneBottomClickDialog;
    private String creditloadcheck_cmd;
    private String creditloadcheck_mac;
    /**
     * Taken from the write reply in the 1048582 case and sent with creditLoadConfirm.
     */
    private String tac; //tac码

    /**
     * Shows the device names only when mBlueToothUtil has mDevice set by the scan or a list tap.
     * stopScanAndsetNull clears mBlueToothUtil.
     */
    @Override
    public void goneConnectingView() {
        super.goneConnectingView();
        if (mBlueToothUtil == null || mBlueToothUtil.mDevice == null) {
            return;
        }
        // The device name comes from the chosen BluetoothDevice, while the id shown in tvMyDevice
        // comes from BlueToothUtil.getMyDeviceName.
        String deviceName = mBlueToothUtil.mDevice.getName();
        String deviceId = mBlueToothUtil.getMyDeviceName();
        LogUtils.LogError("lenitaBleFast", "ttttt ble goneConnectingView()");
        if (!TextUtils.isEmpty(deviceId)) {
            tvMyDevice.setText(deviceId);
        }
        if (!TextUtils.isEmpty(deviceName)) {
            tvBleDevice.setText(deviceName);
        }
    }


    /**
     * Ends a failed load and picks a recovery by state: on a first-entry repair at step 0 the page
     * is reopened; after a payment at step 1 the half-record query runs again; otherwise only the
     * flags are reset and the failure is logged.
     */
    public void doQuancunFail() {
        dismissTransferDialog();
        isQuancunStart = false;
        // Setting this back to true makes the next card-side load go through the server credit
        // load check.
        isGetHalfRecordThenCreditLoadCheck = true;
        if (isFirstEnterHaveHalfRecord && isBleFirstEnterNeedRepair && step == 0) {
            //代表当前是第一次进入此页面 - 且剩余半流水等待修复
            //如果 step = 0 - 刷新自己页面 - 2.进行半流水查询
            renewPageSelfWhenFirstHalfRecord();
        } else if (isPaySuccess && step == 1) { //代表当前已支付成功，等待进行修复
            //进行半流水查询
            getCreditLoadHalfRecords();
            LogUtils.LogError("lenitaBleFast", "FastCharge 11111 doQuancunFail()" +
                    " - 查询是否有后期异常半流水");
        } else {
            //当前没有需要修复的半流水
            LogUtils.LogError("lenitaBleFast", "FastCharge 11111 doQuancunFail()" +
                    " - 查询是否有后期异常半流水");
        }
    }

    /**
     * Starts a load with the progress dialog; called when a half-record check at step 1 reports a
     * failed write with retries left. The 100 ms delay lets the loading dialog close first.
     */
    @Override
    public void onQuanCunStep() {
        //显示剩余半流水信息(蓝牙断开的话会清除)
        //且按照正常的步骤走 - 不然会清除所有的半流水状态
        DialogHelper.endLoading();
        isQuancunStart = true;
        isGetHalfRecordThenCreditLoadCheck = false;
        // Together with the cleared check flag above, this sends the 1048580 reply down the plain
        // credit load branch.
        isNormalQuanCunNotNeedCreditLoadCheck = true;
        handlerWait.postDelayed(new Runnable() {
            @Override
            public void run() {
                //发送蓝牙指令，进行圈存操作
                LogUtils.LogError("lenitaBleFast", "Ble - 发起圈存请求次数 mCount = " +
                        countBlePaySuccessQuanCun);
                isShowBleQuanCunDialog = true;
                send_CMD_C4();
            }
        }, 100);
    }

    /**
     * Gate for every load: with the reader disconnected it shows the reconnect message and
     * disables the relevant button by step; when connected it shows the first progress tip and
     * calls quancunStart after 800 ms.
     */
    private void send_CMD_C4() {
        isQuancunStart = true;
        // isBleKeepConnect is set when the card number is read and cleared when the reader
        // disconnects after the reconnect attempts run out.
        if (!isBleKeepConnect) {
            if (isPaySuccess) {
                fastChargeSelectChargeAmountFragment.setQuanCunBtnEnable(true);
            }
            tipNeedReconnectBle();
            if (step == 0) { //代表当前是第一次进入此页面 - 且剩余半流水等待修复
                //显示剩余半流水信息(蓝牙断开的话会清除)
                //且按照正常的步骤走 - 不然会清除所有的半流水状态
                fastChargeBleFirstRepairFragment.setChargeBtnEnable(false);
                isGetHalfRecordThenCreditLoadCheck = true;
                isShowBleQuanCunDialog = false;
            } else if (step == 1 && fastChargeSelectChargeAmountFragment.subStepCursor == 2) {
                // At step 1 with payment done, the load button stays disabled and the flags are
                // reset so the next card read, after reconnecting, queries half records first.
                fastChargeSelectChargeAmountFragment.setQuanCunBtnEnable(false);
                isGetHalfRecordThenCreditLoadCheck = true;
                isPaySuccessThenQuancunSuccess = false;
                isShowBleQuanCunDialog = false;
                isQuancunStart = false;
            }
        } else {
            // The progress dialog is only shown when the caller asked for it; the half-record
            // repair paths clear the flag to run without it.
            if (isShowBleQuanCunDialog) {
                doNextTransferTips(1);
                LogUtils.LogError("lenitaBleFast", "Ble - doNextTransferTips(1)");
            }
            // The 800 ms delay gives the first tip time to show before the card commands start.
            handlerWait.postDelayed(new Runnable() {
                @Override
                public void run() {
                    quancunStartTime = System.currentTimeMillis();
                    quancunStart();
                    LogUtils.LogError("lenitaBleFast", "Ble - quancunStart()");
                }
            }, 800);
        }
    }

    /**
     * Offers a load of the card-account balance; confirming starts send_CMD_C4, and the activity
     * is skipped when it is already closing.
     */
    private void showDialog() {
        if (isFinishing()) {
            return;
        }
        if (oneBottomClickDialog != null) {
            oneBottomClickDialog.dismiss();
            oneBottomClickDialog = null;
        }
        // The amount is shown as cardAccountMoney divided by 100, so 1500 is shown as 15.0.
        oneBottomClickDialog = new OneBottomClickDialog(this, String.format(
                "您当前卡账尚有余额：%s元，点击确定进行圈存！",
                cardAccountMoney / 100d),
                false, new OneBottomClickDialog.Listener() {
            @Override
            public void onSureListener() {
                send_CMD_C4();
            }

            @Override
            public void onDismissListener() {

            }
        });
        oneBottomClickDialog.show();
    }

    /**
     * Dispatches each HTTP reply by task name. The tests sit in four consecutive if-else chains,
     * so only the return statements stop later chains from being tested.
     */
    @Override
    public void OnHttpTaskComplete(String result, String taskName) {
        super.OnHttpTaskComplete(result, taskName);

        // The CCB payment reply is the only one handled before the checkX test; its result is
        // shown in WebViewTextActivity with request code 1000, which onActivityResult matches.
        if (taskName.equals(PayWS.ccbpay)) {
            DialogHelper.endLoading();
            Bundle bundle = new Bundle();
            bundle.putString("title", "建行支付");
            bundle.putString("content", result);
            bundle.putBoolean("isCCBPaying", true);
            openActivityForResult(WebViewTextActivity.class, bundle, 1000);
        } else {
            //判断token是否已经失效
            if (!checkX(result)) {
                if (isQuancunStart) {
                    showLongToastCenter("登录账号已失效,请重试");
                    doQuancunFail();
                }
                return;
            }

            // First server step after reading a card: a true result moves on to the card ownership
            // lookup, any other result shows the server message and closes the page after 3000 ms.
            if (taskName.equals(FastChargeWS.rechargeConditionalCheck)) {
                JSONObject jsonObject = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                    LogUtils.LogError("lenitaBleFast", "FastCharge - 卡片满足快充条件 - 进行查询是否是该账户下的卡");
                    getRechargeStatusFirstStepFastCharge();
                } else {
                    showTipDialog(FastJsonUtils.getString(jsonObject, "message") + "*即将退出页面");
                    handlerWait.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onFinishCancelBackground();
                            finish();
                        }
                    }, 3000);
                }
            } else if(taskName.equals(CardAccountWS.checkCardAndEtcAccount)){
                // The card belongs to this account only when result is the string true; the
                // recharge status and the account balance request follow either way.
                JSONObject jsonObject = JSONObject.parseObject(result);
                isSelfAccountCard = "true".equals(FastJsonUtils.getString(jsonObject, "result"));
                LogUtils.LogError("lenitaBleFast", "FastCharge - isSelfAccountCard = " +
                        isSelfAccountCard);
                setReChargeStatus();
                fastChargeSelectChargeAmountFragment.initReChargeStatusDiolog(isHaveRecharge);
                getAccountBalance();//查看账号余额
            }  else if (taskName.equals(PayWS.myBalance)) {
                // The account balance updates the amount fragment, the refund page at step 4, or
                // at step 0 starts the half-record query that decides whether a repair comes
                // first.
                JSONObject jsonObject = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                    accountMoney = FastJsonUtils.getString(jsonObject, "accountBalance");
                    if (sureGoOutNowDialog != null && sureGoOutNowDialog.isShowing()) {
                        sureGoOutNowDialog.dismiss();
                    }
                    if (fastChargeSelectChargeAmountFragment != null) {
                        fastChargeSelectChargeAmountFragment.setAccountInfo(accountMoney);
                        // payType -1 marks payment from the account balance, so the paid view
                        // shows the new account balance.
                        if (isPaySuccess && payType.equals("-1")) { //即属于充值完成状态
                            fastChargeSelectChargeAmountFragment.showAccountInfoWhenRechargePaySuccess(accountMoney);
                        }
                    }
                    if (fastChargeRechargeReturnMoneySuccessFragment != null && step == 4) {
                        fastChargeRechargeReturnMoneySuccessFragment.setReturnInfo(accountMoney, mLoadMount);
                    } else if (step == 0) {
                        //是充值页面
                        //1.获取账户余额，然后才能查询是否存在异常半流水，如果存在的话就可以进行快速修复，可选择账户扣款or充值
                        getCreditLoadHalfRecords();
                    }
                }  else {
                    showMsgQuanCunLongToast(FastJsonUtils.getString(jsonObject, "message"));
                }
            } else if (taskName.equals(CardAccountWS.cardAccountInfoQuery)) {
                JSONObject jsonObject = JSONObject.parseObject(result);
                LogUtils.LogError("lenita", "查询卡账余额返回：" + result);
                LogUtils.i(PayWS.cardAccountInfoQuery + ":" + result);
                String resultTrage = FastJsonUtils.getString(jsonObject, "resultTrage");
                if ("true".equals(resultTrage)) { //返回圈存标识
                    String resultString = FastJsonUtils.getString(jsonObject, "resultMsg");
                    LogUtils.LogError("lenita", "result = " + resultString);
                    if (!TextUtils.isEmpty(resultString)) {
                        JSONObject resultObject = JSONObject.parseObject(resultString);
                        String availableAmount = FastJsonUtils.getString(resultObject,
                                "availableAmount");
                        // availableAmount is parsed with Double.valueOf, so a missing or
                        // non-numeric value throws here.
                        cardAccountMoney = Double.valueOf(availableAmount);
                        if (cardAccountMoney > 0) {
                            isCardAccountQuancun = true;
                            //弹出圈存提示
                            showDialog();
                        }
                    }
                } else { //不予圈存
                    String resultMsgError = FastJsonUtils.getString(jsonObject, "resultMsg");
                    CenterToast.LongCenter(this,resultMsgError);
                }
            } else if (taskName.equals(PayWS.getCustInfoByCard)) {
                //根据卡号获取卡信息
                LogUtils.LogError("lenita", "---------------------根据卡号获取卡信息返回：" + result);
                // Card info by card number yields the custMastID used by the later credit load
                // requests and then requests that customer's balance.
                JSONObject jsonObject = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                    custMastIdForQuancun = FastJsonUtils.getString(jsonObject, "custMastID");
                    getAccountBalanceByCustMastId(custMastIdForQuancun);
                } else {
                    showMsgQuanCunLongToast(FastJsonUtils.getString(jsonObject, "message"));
                }
            } else if (taskName.equals("myBalanceByCustMastId")) {
                //根据卡号custMastId获取账户信息
                LogUtils.LogError("lenita", "---------------------根据custMastId获取账户余额返回：" + result);
                // Same handling as PayWS.myBalance, except the half-record query is started as
                // soon as the balance arrives, and again at step 0.
                JSONObject jsonObject = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                    accountMoney = FastJsonUtils.getString(jsonObject, "accountBalance");
                    LogUtils.LogError("lenita", "------------------------蓝牙连接页面获取半流水");
                    getCreditLoadHalfRecords();
                    if (fastChargeSelectChargeAmountFragment != null) {
                        fastChargeSelectChargeAmountFragment.setAccountInfo(accountMoney);
                        if (isPaySuccess && payType.equals("-1")) { //即属于充值完成状态
                            fastChargeSelectChargeAmountFragment.showAccountInfoWhenRechargePaySuccess(accountMoney);
                        }
                    }
                    if (fastChargeRechargeReturnMoneySuccessFragment != null && step == 4) {
                        fastChargeRechargeReturnMoneySuccessFragment.setReturnInfo(accountMoney, mLoadMount);
                    } else if (step == 0) {
                        //是充值页面
                        //1.获取账户余额，然后才能查询是否存在异常半流水，如果存在的话就可以进行快速修复，可选择账户扣款or充值
                        LogUtils.LogError("lenita","需要获取半流水的情况step = 0:连接页需要进入快充前查询才能进入");
                        getCreditLoadHalfRecords();
                    }
                } else {
                    showMsgQuanCunLongToast(FastJsonUtils.getString(jsonObject, "message"));
                }
            } else if (taskName.equals(PayWS.getCreditLoadHalfReocrds)) {
                // Half-record results go to getCreditLoadHalfReocrdsSuccess: as a first-entry
                // repair while either first-entry flag is set, else as a post-payment check when
                // payment has succeeded; with neither, the reply is ignored.
                JSONObject jsonObject = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                    //走到这一步，说明也可以进行修复操作
                    //1.如果没有半流水的话，走正常流程，允许进行快充/圈存操作
                    if (isFirstEnterHaveHalfRecord || isBleFirstEnterNeedRepair) {
                        //刷新页面所需操作 - 获取特殊数据后，进入修复流程
                        LogUtils.LogError("lenitaBleFast", "FastCharge 11111 PayWS.getCreditLoadHalfReocrds " +
                                "- 前段半流水结果");
                        getCreditLoadHalfReocrdsSuccess(jsonObject, true);
                    } else if (isPaySuccess) {
                        LogUtils.LogError("lenitaBleFast", "FastCharge 11111 PayWS.getCreditLoadHalfReocrds " +
                                "- 后段半流水结果");
                        getCreditLoadHalfReocrdsSuccess(jsonObject, false);
                    }
                } else {
                    showMsgQuanCunLongToast(FastJsonUtils.getString(jsonObject, "message"));
                }
            }

            // Pre-deposit creates the order number; it is then paid through CCB when payType is 4
            // or WeChat when payType is 2, and any other payType does nothing further.
            if (taskName.equals(PayWS.preDeposit)) {
                JSONObject jsonObject = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                    String dto = FastJsonUtils.getString(jsonObject, "dto");
                    JSONObject dtoObject = JSONObject.parseObject(dto);
                    etcTradeNo = FastJsonUtils.getString(dtoObject, "etcTradeNo");
                    if (!TextUtils.isEmpty(etcTradeNo)) {
                        if (payType.equals("4")) {//建行支付
                            doAllUrlRequest(PayWS.https_url +
                                            "recharge/ccbpay/app.do",
                                    PayWS.cbbpayParams(etcTradeNo), PayWS.ccbpay);
                        } else if (payType.equals("2")) {//微信支付
                            DialogHelper.showLoading(this, "");
                            doAllUrlRequest(BaseWS.https_url + "recharge/wechatpay.do",
                                    WechatpayWS.generatePrepayParams(key, secret, etcTradeNo),
                                    WechatpayWS.generatePrepay);
                        }
                    } else {
                        DialogHelper.endLoading();
                        showShortToastCenter("生成订单号失败，请重试...");
                    }
                } else {
                    DialogHelper.endLoading();
                    showMsg(jsonObject);
                }
            } else if (taskName.equals(WechatpayWS.generatePrepay)) {
                // A true prepay reply is turned into a WechatpayMDL and handed to PayUtil.pay;
                // success opens the payment waiting page for etcTradeNo.
                JSONObject jsonObject = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                    final String packages = FastJsonUtils.getString(jsonObject, "package");
                    // The package field is read separately and set on the model after parsing, as
                    // the parsed model does not carry it under that name.
                    WechatpayMDL mdl = FastJsonUtils.parseObjectJSON(jsonObject.toJSONString(), WechatpayMDL.class);
                    mdl.setPackages(packages);
                    PayUtil.pay(this, mdl.getPartnerid(), mdl.getPrepayid(),
                            mdl.getNoncestr(), mdl.getTimestamp(), mdl.getPackages(), mdl.getSign(),
                            new PayUtil.IUPayTransferCallbackInterface() {

                                @Override
                                public void onSuccess(String response) {
                                    DialogHelper.endLoading();
                                    goToWaitingPayResultPage(key, secret, etcTradeNo);
                                }

                                @Override
                                public void onFail(String errCode) {
                                    DialogHelper.endLoading();
                                    showShortToastCenter("支付失败");
                                }

                            });
                } else {
                    DialogHelper.endLoading();
                    showMsg(jsonObject);
                }
            } else if (taskName.equals(FastChargeWS.queryDeposit)) {
                // Payment status after paying: handle 0 unpaid, 1 confirmed, 2 failed, 3 refunded;
                // 0, 2 and 3 reset the amount fragment to its first sub-step, while a false result
                // closes the page.
                JSONObject jsonObject = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                    // handle is parsed with Integer.valueOf, so a missing or non-numeric value
                    // throws before any branch runs.
                    int data = Integer.valueOf(FastJsonUtils.getString(jsonObject, "handle"));
                    String serviceMessage = FastJsonUtils.getString(jsonObject, "Status_message");
                    fastChargeSelectChargeAmountFragment.stopWaitingAnimation();
                    //0:未支付，待确认,1:确认成功,2:支付失败,3:已退款
                    switch (data) {
                        case 0:
                            showLongToastCenter("未支付。*服务器信息*" + serviceMessage);
                            fastChargeSelectChargeAmountFragment.subStepCursor = 0;
                            fastChargeSelectChargeAmountFragment.hideWaitAndPaySuccessView(true);
                            break;
                        // Confirmed payment: the deposit serial is stored, the page switches to
                        // the paid view at step 1 sub-step 2, and after 1000 ms the first load is
                        // started by clicking the load button.
                        case 1: //可以进行充值圈存了 - 做分支判断
                            isCardAccountQuancun = true;
                            depositSern = FastJsonUtils.getString(jsonObject, "sern");
                            LogUtils.LogError("lenitaBleFast", "FCbyBle - depositSern = " +
                                    depositSern);
                            showBleQuanCunPagePrepare();
                            DialogHelper.showLoading(this, "即将进行圈存，请稍等...");
                            handlerWait.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.endLoading();
                                    LogUtils.LogError("lenitaBleFast", "FastCharge - " +
                                            "onQuanCunStep step = " + step);
                                    beginFirstTimeQuanCun();
                                }
                            }, 1000);
                            break;
                        case 2:
                            showLongToastCenter("支付失败。*服务器信息*" + serviceMessage);
                            fastChargeSelectChargeAmountFragment.subStepCursor = 0;
                            fastChargeSelectChargeAmountFragment.hideWaitAndPaySuccessView(true);
                            break;
                        case 3:
                            showLongToastCenter("已退款。*服务器信息*" + serviceMessage);
                            fastChargeSelectChargeAmountFragment.subStepCursor = 0;
                            fastChargeSelectChargeAmountFragment.hideWaitAndPaySuccessView(true);
                            break;
                        default:
                            if (!TextUtils.isEmpty(serviceMessage)) {
                                showShortToastCenter("支付异常信息：" + serviceMessage);
                            }
                            break;
                    }
                } else {
                    fastChargeSelectChargeAmountFragment.stopWaitingAnimation();
                    String serviceMessage = FastJsonUtils.getString(jsonObject, "Status_message");
                    if (!TextUtils.isEmpty(serviceMessage)) {
                        showShortToastCenter("支付异常信息：" + serviceMessage);
                    }
                    onFinishCancelBackground();
                    finish();
                }
            } else if (FastChargeWS.transAmountFromCustToOtherCustCard.equals(taskName)) {
                // Paying from the account balance: a true result takes the same path as a
                // confirmed payment; a false one resets the fragment, and a wrong password reopens
                // the password dialog with payType -1.
                JSONObject jsonObject = JSONObject.parseObject(result);
                // Cleared before the result test so both outcomes allow a new payment attempt.
                isFastChargeOnPaying = false;
                if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                    depositSern = FastJsonUtils.getString(jsonObject, "sern");
                    showBleQuanCunPagePrepare();
                    DialogHelper.showLoading(this, "即将进行圈存...");
                    handlerWait.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.endLoading();
                            LogUtils.LogError("lenitaBleFast", "FastChargeBLE - 客账余额代充成功 - 开始圈存" +
                                    " money = " + fastChargeSelectChargeAmountFragment.money);
                            beginFirstTimeQuanCun();
                        }
                    }, 1000);
                } else {
                    fastChargeSelectChargeAmountFragment.subStepCursor = 0;
                    fastChargeSelectChargeAmountFragment.stopWaitingAnimation();
                    fastChargeSelectChargeAmountFragment.hideWaitAndPaySuccessView(true);
                    // payType 0 marks that the account was not changed; the wrong-password branch
                    // below sets it back to -1 before asking again.
                    payType = "0"; //即则不需要修改账户
                    String serviceMessage = FastJsonUtils.getString(jsonObject, "message");
                    if (!TextUtils.isEmpty(serviceMessage)) {
                        if (serviceMessage.contains("密码错误")) {
                            showLongToastCenter(serviceMessage + "请重新输入密码！");
                            payType = "-1";
                            showInputPasswordDialog();
                            return;
                        }
                        showLongToastCenter(serviceMessage);
                    }
                }
            } else if (taskName.equals(FastChargeWS.returnAmountForCustToOtherCustCard)) {
                // A successful refund moves to step 4, where the balance reply fills the refund
                // page with the new account balance and mLoadMount.
                JSONObject jsonObject = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(jsonObject,
                        "result"))) {
                    //充值退款成功
                    step = 4;
                    getAccountBalance();
                    doNextStep(step);
                    markStepLightUp(2);
                } else {
                    LogUtils.LogError("lenitaBleFast", "FastChargeWS.returnAmountForCustToOtherCustCard fail");
                    String serviceMessage = FastJsonUtils.getString(jsonObject, "message");
                    if (!TextUtils.isEmpty(serviceMessage)) {
                        showLongToastCenter(serviceMessage);
                    }
                }
            }

            // Reply to the credit load check sent from the 1048580 reply. With a first-entry
            // repair pending it decides between retrying the write, a finished repair and the
            // normal flow; after a payment it decides the same for the paid load.
            if (taskName.equals(QuancunWS.creditLoadCheck)) {
                LogUtils.LogError("lenitaBleFast", "----------------------------圈存校验" + "----------------------------");

                JSONObject jsonObject = JSONObject.parseObject(result);
                String check_result = FastJsonUtils.getString(jsonObject, "result");
                String error_message = FastJsonUtils.getString(jsonObject, "message");
                LogUtils.LogError("lenita", "圈存校验返回结果：" + result);
                // check_result is compared with equals on the value as returned, so this branch
                // needs a result field in the reply.
                if (check_result.equals("true")) {
                    if (isFirstEnterHaveHalfRecord || isBleFirstEnterNeedRepair) {
                        LogUtils.LogError("lenitaBleFast", "---------------------------前期半流水" +
                                "----------------------------");
                        // This local requestType shadows the field of the same name; the value 1
                        // makes the next load a card-account load.
                        String requestType = FastJsonUtils.getString(jsonObject, "requestType");
                        LogUtils.LogError("lenita", "---------------------------圈存校验获取到的requestType = " +
                                requestType);
                        if ("1".equals(requestType)) {
                            isCardAccountQuancun = true;
                        }
                        LogUtils.LogError("lenita", "---------------------------isCardAccountQuancun（圈存校验之后） = " +
                                isCardAccountQuancun);
                        // The first-entry state is consumed here so later check replies fall
                        // through to the post-payment handling.
                        isFirstEnterHaveHalfRecord = false;
                        // loadStatus fail means the card write did not complete; the amount to
                        // rewrite comes from loadAmount and the repair fragment shows it.
                        if ("fail".equals(FastJsonUtils.getString(jsonObject, "loadStatus"))) { //失败
                            isBleFirstEnterNeedRepair = true;
                            isGetHalfRecordThenCreditLoadCheck = false;
                            firstEnterRepairMoney = FastJsonUtils.getString(jsonObject, "loadAmount");
                            fastChargeBleFirstRepairFragment.setCardInfo(cardNumber,
                                    cardMoney, firstEnterRepairMoney);
                            goneConnectingView();
                            if (step == 0 && fastChargeBleFirstRepairFragment != null) {
                                // Per the inline note, requestType 0 is the half-record repair
                                // case; it only informs the user and closes the page on confirm.
                                if ("0".equals(requestType)) {//0 是指半流水修复
                                    oneBottomClickDialog = new OneBottomClickDialog(this,
                                            "半流水已修复，上次圈存异常的金额稍后会退回您的账户中。", false, new OneBottomClickDialog.Listener() {
                                        @Override
                                        public void onSureListener() {
                                            finish();
                                        }

                                        @Override
                                        public void onDismissListener() {

                                        }
                                    });
                                    oneBottomClickDialog.show();
                                } else {
                                    // Any other requestType wires the repair button to
                                    // bleFirstRepairListener and, with fewer than three attempts
                                    // used, clicks it automatically after 1000 ms.
                                    fastChargeBleFirstRepairFragment.setBleFirstQuanCunListener(bleFirstRepairListener);
                                    fastChargeBleFirstRepairFragment.setChargeBtnEnable(true);
                                    // mRepairCount counts repair attempts; bleFirstRepairListener
                                    // increments it, so values 0, 1 and 2 allow another automatic
                                    // retry and 3 stops them.
                                    if (fastChargeBleFirstRepairFragment.mRepairCount >= 0 &&
                                            fastChargeBleFirstRepairFragment.mRepairCount < 3) {
                                        //代表还可以进行半流水修复操作 - 进行下次修复
                                        DialogHelper.showLoading(this, "即将重新写卡");
                                        handlerWait.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialogHelper.endLoading();
                                                fastChargeBleFirstRepairFragment.autoClickQuanCun();
                                                LogUtils.LogError("lenitaBleFast", " fastChargeBleFirstRepairFragment" +
                                                        ".mRepairCount == 0");
                                            }
                                        }, 1000);
                                    }
                                }
                            } else {
                                showLongToastCenter("半流水已修复，需重新写卡，请点击圈存按钮进行重新写卡");
                            }
                        } else if ("success".equals(FastJsonUtils.getString(jsonObject, "loadStatus"))) {
                            //成功
                            //1.如果没有半流水的话，走正常流程，允许进行快充/圈存操作
                            isBleFirstEnterNeedRepair = false;
                            // A completed earlier write needs no rewrite: the repair button is
                            // disabled, the first-entry repair is marked done and the normal flow
                            // starts at step 1.
                            isGetHalfRecordThenCreditLoadCheck = false;
                            fastChargeBleFirstRepairFragment.setChargeBtnEnable(false);
                            showLongToastCenter("半流水已修复");
                            dismissTransferDialog();
                            //2.显示第一次修复走流程提示信息
                            firstEnterRepairDone();
                            //3.开始走正常的快速充值流程
                            beginBleFastChange();
                        } else {
                            // Any other loadStatus is treated as nothing to repair and continues
                            // the same way as success, without the toast.
                            isBleFirstEnterNeedRepair = false;
                            isGetHalfRecordThenCreditLoadCheck = false;
                            fastChargeBleFirstRepairFragment.setChargeBtnEnable(false);
                            firstEnterRepairDone();
                            beginBleFastChange();
                        }
                        // Returning here keeps a first-entry reply from also running the
                        // post-payment handling below.
                        return;
                    }

                    // Post-payment check, skipped once a load after payment has already succeeded.
                    if (isPaySuccess && !isPaySuccessThenQuancunSuccess) {
                        LogUtils.LogError("lenitaBleFast", "-------------------------------" +
                                "后期半流水" + "----------------------------");
                        //3.是否修复 - 如果有的话 - 那就自动点击圈存(除非圈存三次失败)，或者动态显示 - 点击圈存进行后续操作
                        //如果不修复的话，那就可以展示前面的 - 进行返回了
                        LogUtils.LogError("lenitaBleFast", "支付成功的圈存校验返回结果");
                        // A failed write after payment is retried through onQuanCunStep while
                        // countBlePaySuccessQuanCun is 0 to 2; from 3 on the load button is
                        // disabled and, for account payment with refunds enabled, the refund
                        // button appears.
                        if ("fail".equals(FastJsonUtils.getString(jsonObject, "loadStatus"))) { //1.失败 - 三次次数限制
                            isRepair = true;
                            isGetHalfRecordThenCreditLoadCheck = false;
                            // The retry logic only acts on the paid view at step 1 sub-step 2; at
                            // any other position the reply only sets the repair flags.
                            if (step == 1 && fastChargeSelectChargeAmountFragment.subStepCursor == 2) {
                                fastChargeSelectChargeAmountFragment.setQuanCunBtnEnable(true);
                                if (countBlePaySuccessQuanCun >= 0 && countBlePaySuccessQuanCun < 3) {
                                    //代表还可以进行半流水修复操作 - 进行下次修复
                                    LogUtils.LogError("lenitaBleFast", "后期半流水需要写卡的写卡次数countBlePaySuccessQuanCun = " +
                                            countBlePaySuccessQuanCun);
                                    onQuanCunStep();
                                } else if (countBlePaySuccessQuanCun >= 3) {
                                    fastChargeSelectChargeAmountFragment.setQuanCunBtnEnable(false);
                                    if (payType.equals("-1") &&
                                            fastChargeSelectChargeAmountFragment.isOpenRechargeReturnMoney) {
                                        showLongToastCenter("您已尝试圈存多次未成功，请发起退款操作");
                                        fastChargeSelectChargeAmountFragment.showReturnMoneyBtn(true);
                                    } else {
                                        showLongToastCenter("圈存多次未成功，建议退出本页面");
                                    }
                                }
                            }
                        } else if ("success".equals(FastJsonUtils.getString(jsonObject, "loadStatus"))) { //2.成功
                            //显示修复后的金额，此时步骤切换为第三步
                            isRepair = false;
                            // A write found complete fills the success page with cardNumber,
                            // mLoadMount and cardMoney and moves to step 2.
                            isGetHalfRecordThenCreditLoadCheck = false;
                            fastChargeSelectChargeAmountFragment.setQuanCunBtnEnable(false);
                            showLongToastCenter("半流水已修复");
                            isPaySuccessThenQuancunSuccess = true;
                            quancunSuccessFragment.setCardNumber(cardNumber);
                            quancunSuccessFragment.setChargeMoney(mLoadMount);
                            quancunSuccessFragment.setCardMoney(cardMoney);
                            dismissTransferDialog();
                            step = 2;
                            doNextStep(step);
                        } else {
                            // No record to repair is handled as success, with a different message
                            // and without closing the progress dialog.
                            isRepair = false;
                            isGetHalfRecordThenCreditLoadCheck = false;
                            fastChargeSelectChargeAmountFragment.setQuanCunBtnEnable(false);
                            showLongToastCenter("当前没有需要修复的半流水");
                            isPaySuccessThenQuancunSuccess = true;
                            quancunSuccessFragment.setCardNumber(cardNumber);
                            quancunSuccessFragment.setChargeMoney(mLoadMount);
                            quancunSuccessFragment.setCardMoney(cardMoney);
                            step = 2;
                            doNextStep(step);
                        }
                    }
                } else {
                    // A failed check ends the running load, shows the server message or a default
                    // one, runs doQuancunFail and sends a failure log record.
                    if (isQuancunStart) {
                        isQuancunStart = false;
                        LogUtils.LogError("lenita", "PayWS.creditLoad message = " + error_message);
                        if (!TextUtils.isEmpty(error_message)) {
                            showMsgQuanCunLongToast("圈存校验失败：" + error_message);
                        } else {
                            showMsgQuanCunLongToast("圈存校验失败，请拔卡重试");
                        }
                        doQuancunFail();
                        quancunFailRecord("圈存校验失败：" + error_message);
                    }
                }
            } else if (taskName.equals(QuancunWS.creditLoad)) {
                // Credit load reply: on success the returned mac2 and time are built into the card
                // write command; on failure the load ends with a message, doQuancunFail and a
                // failure log record.
                JSONObject jsonObject = JSONObject.parseObject(result);
                String load = FastJsonUtils.getString(jsonObject, "result");
                String error_message = FastJsonUtils.getString(jsonObject, "message");

                LogUtils.LogError("lenita", "圈存接口返回结果：" + result);

                if (load.equals("true")) {
                    mac2 = FastJsonUtils.getString(jsonObject, "mac2");
                    etcTradeNo = FastJsonUtils.getString(jsonObject, "etcTradeNo");
                    // The server time has dashes, spaces and colons removed and is cut to 14
                    // characters, so a yyyy-MM-dd HH:mm:ss value becomes yyyyMMddHHmmss.
                    String comma = FastJsonUtils.getString(jsonObject, "time").replaceAll("-", "").replaceAll(" ", "").
                            replaceAll(":", "");
                    if (comma.length() > 14) {
                        comma = comma.substring(0, 14);
                    }
                    LogUtils.LogError("lenita", "圈存请求返回time：" + comma);
                    // The write command is a fixed prefix, the 14-digit time, mac2 and a fixed
                    // suffix; it is wrapped as TLV before sending.
                    String cmd_TLV_C5 = "805200000B" + comma + mac2 + "04";
                    String[] cmds = new String[]{cmd_TLV_C5};
                    LogUtils.LogError("lenita", "-------------------圈存写卡指令：" + cmd_TLV_C5);
                    String s_cmds = TlvUtils.makeTLV(cmds);
                    LogUtils.LogError("lenita", "-------------------圈存写卡指令转tlv：" + s_cmds);

                    doNextTransferTips(5);
                    // The reader's reply to code 1048582 arrives in the receiver, which reads the
                    // TAC from it.
                    mBluetoothLeService.sendVerifyCmd(1048582, s_cmds);
                } else {
                    if (!TextUtils.isEmpty(error_message)) {
                        showMsgQuanCunLongToast("圈存请求失败：" + error_message);
                    } else {
                        showMsgQuanCunLongToast("圈存请求失败，请检查你的网络是否正常");
                    }
                    doQuancunFail();
                    quancunFailRecord("圈存请求失败：" + error_message);
                }
            } else if (taskName.equals(QuancunWS.creditLoadConfirm)) {//圈存确认
                // Final step of a load: a true confirm result finishes the load, any other result
                // fails it while a load is running.
                JSONObject jsonObject = JSONObject.parseObject(result);
                LogUtils.LogError("lenita", "圈存确认返回结果：" + result);

                String confirm_result = FastJsonUtils.getString(jsonObject, "result");

                if (confirm_result.equals("true")) {

                    // At step 0 the load was a first-entry repair, so the repair flag is cleared;
                    // at step 1 sub-step 2 it was the paid load, which is marked successful.
                    if (step == 0) {
                        dismissTransferDialog();
                        isBleFirstEnterNeedRepair = false;
                        mBluetoothLeService.sendDirectCmd(1048577);
                    } else if (step == 1 && fastChargeSelectChargeAmountFragment.subStepCursor == 2) {
                        //当前圈存后，是属于修复流程 - 对弹窗进行关闭，圈存成功再走正常流程
                        isPaySuccessThenQuancunSuccess = true;
                        dismissTransferDialog();
                        step = 2;
                        doNextStep(step);
                        mBluetoothLeService.sendDirectCmd(1048577);
                    }
                    // Runs after either branch above, so every successful confirm ends at step 2,
                    // closes the progress dialog and requests the balance read; the step 0 and
                    // step 1 branches therefore request it twice.
                    doNextTransferTips(6);
                    dismissTransferDialog();
                    step = 2;
                    doNextStep(step);
                    quancunEndTime = System.currentTimeMillis();
                    // Elapsed load time in milliseconds, measured from the moment quancunStart was
                    // scheduled to run.
                    quancunTime = quancunEndTime - quancunStartTime;
                    LogUtils.LogError("lenita", "圈存耗时：" + quancunTime + "ms");
                    // The timing record is sent from a new thread with the phone details, obuNo
                    // and status 1.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Date curDate = new Date();
                            java.sql.Date date = new java.sql.Date(curDate.getTime());
                            doRequest("activityLog/addLog", QuancunWS.quancunTimeRecordParams(brand,
                                    model, version, "android " + system, platform,
                                    date, obuNo, 1,
                                    String.valueOf(quancunTime)));
                        }
                    }).start();

                    mBluetoothLeService.sendDirectCmd(1048577);
                } else {
                    if (isQuancunStart) {
                        isQuancunStart = false;
                        String confirm_message = FastJsonUtils.getString(jsonObject, "message");
                        if (!TextUtils.isEmpty(confirm_message)) {
                            showMsgQuanCunLongToast("圈存确认接口请求失败：" + confirm_message +
                                    ",请拔卡重试");
                        } else {
                            showMsgQuanCunLongToast("圈存确认接口请求失败，请拔卡重试");
                        }
                        doQuancunFail();
                        quancunFailRecord("圈存确认接口请求失败：" + confirm_message);
                    }
                }
            }

            // Handshake reply for the 196 path: it stores the card command and MAC pairs and, on a
            // true result, sends the six returned values to the reader with code 197.
            if (taskName.equals(PayWS.handshake)) {
                LogUtils.i(PayWS.handshake + ":" + result);
                JSONObject jsonObject = JSONObject.parseObject(result);

                etcTradeNo = FastJsonUtils.getString(jsonObject, "etcTradeNo");
                // The order of these six values is the order the reader receives them in;
                // sendVerifyCmd(197) takes the array as is.
                String[] sam = new String[]{FastJsonUtils.getString(jsonObject, "workKeyDes"),
                        FastJsonUtils.getString(jsonObject, "workKeyMd"),
                        FastJsonUtils.getString(jsonObject, "macKeyDes"),
                        FastJsonUtils.getString(jsonObject, "macKeyMd"),
                        FastJsonUtils.getString(jsonObject, "challenge"),
                        FastJsonUtils.getString(jsonObject, "signature")};
                // These pairs are stored before the result is tested, so they are replaced even by
                // a failed reply.
                read0015file_cmd = FastJsonUtils.getString(jsonObject, "read0015file_cmd");
                read0015file_mac = FastJsonUtils.getString(jsonObject, "read0015file_mac");
                creditloadInit_cmd = FastJsonUtils.getString(jsonObject, "creditloadInit_cmd");
                creditloadInit_mac = FastJsonUtils.getString(jsonObject, "creditloadInit_mac");
                creditloadcheck_cmd = FastJsonUtils.getString(jsonObject, "creditloadCheck_cmd");
                creditloadcheck_mac = FastJsonUtils.getString(jsonObject, "creditloadCheck_mac");//mac
                if (FastJsonUtils.getString(jsonObject, "result").equals("true")) {
                    //进行圈存操作
                    if (isShowBleQuanCunDialog) {
                        doNextTransferTips(4);
                    }
                    mBluetoothLeService.sendVerifyCmd(197, sam);
                } else {
                    if (isQuancunStart) {
                        String handshake_message = FastJsonUtils.getString(jsonObject, "message");
                        if (!TextUtils.isEmpty(handshake_message)) {
                            showMsgQuanCunLongToast("国密认证失败:" + handshake_message + "。请拔卡重试");
                        } else {
                            showMsgQuanCunLongToast("国密认证失败,请拔卡重试");
                        }
                        doQuancunFail();
                    }
                }
            } else if (PayWS.creaditLoadCheck.equals(taskName)) {//圈存校验接口
                // Reply to the check sent from the 1048584 reply; handled like the
                // QuancunWS.creditLoadCheck branch above but without the requestType cases and
                // without the success toast.
                JSONObject jsonObject = JSONObject.parseObject(result);

                if (FastJsonUtils.getString(jsonObject, "result").equals("true")) {
                    //有半流水标识
                    if (isFirstEnterHaveHalfRecord || isBleFirstEnterNeedRepair) {
                        //前期是否有半流水
                        isFirstEnterHaveHalfRecord = false;
                        if ("fail".equals(FastJsonUtils.getString(jsonObject, "loadStatus"))) { //失败
                            isBleFirstEnterNeedRepair = true;
                            isGetHalfRecordThenCreditLoadCheck = false;
                            firstEnterRepairMoney = FastJsonUtils.getString(jsonObject, "loadAmount");
                            fastChargeBleFirstRepairFragment.setCardInfo(cardNumber,
                                    cardMoney, firstEnterRepairMoney);
                            goneConnectingView();
                            if (step == 0 && fastChargeBleFirstRepairFragment != null) {
                                fastChargeBleFirstRepairFragment.setBleFirstQuanCunListener(bleFirstRepairListener);
                                fastChargeBleFirstRepairFragment.setChargeBtnEnable(true);
                                if (fastChargeBleFirstRepairFragment.mRepairCount >= 0 &&
                                        fastChargeBleFirstRepairFragment.mRepairCount < 3) {
                                    //代表还可以进行半流水修复操作 - 进行下次修复
                                    DialogHelper.showLoading(this, "即将重新写卡");
                                    handlerWait.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogHelper.endLoading();
                                            fastChargeBleFirstRepairFragment.autoClickQuanCun();
                                            LogUtils.LogError("lenitaBleFast", " fastChargeBleFirstRepairFragment" +
                                                    ".mRepairCount == 0");
                                        }
                                    }, 1000);
                                }
                            } else {
                                showLongToastCenter("半流水已修复，需重新写卡，请点击圈存按钮进行重新写卡");
                            }
                        } else if ("success".equals(FastJsonUtils.getString(jsonObject, "loadStatus"))) {
                            //成功
                            //1.如果没有半流水的话，走正常流程，允许进行快充/圈存操作
                            isBleFirstEnterNeedRepair = false;
                            isGetHalfRecordThenCreditLoadCheck = false;
                            fastChargeBleFirstRepairFragment.setChargeBtnEnable(false);
                            firstEnterRepairDone();
                            beginBleFastChange();
                        } else {
                            isBleFirstEnterNeedRepair = false;
                            isGetHalfRecordThenCreditLoadCheck = false;
                            fastChargeBleFirstRepairFragment.setChargeBtnEnable(false);
                            firstEnterRepairDone();
                            beginBleFastChange();
                        }
                        return;
                    }

                    // Same post-payment decisions as the QuancunWS.creditLoadCheck branch, without
                    // closing the progress dialog on success.
                    if (isPaySuccess && !isPaySuccessThenQuancunSuccess) {
                        //3.是否修复 - 如果有的话 - 那就自动点击圈存(除非圈存三次失败)，或者动态显示 - 点击圈存进行后续操作
                        //如果不修复的话，那就可以展示前面的 - 进行返回了
                        LogUtils.LogError("lenitaBleFast", "支付成功的圈存校验返回结果");
                        if ("fail".equals(FastJsonUtils.getString(jsonObject, "loadStatus"))) { //1.失败 - 三次次数限制
                            isRepair = true;
                            isGetHalfRecordThenCreditLoadCheck = false;
                            if (step == 1 && fastChargeSelectChargeAmountFragment.subStepCursor == 2) {
                                fastChargeSelectChargeAmountFragment.setQuanCunBtnEnable(true);
                                if (countBlePaySuccessQuanCun >= 0 && countBlePaySuccessQuanCun < 3) {
                                    //代表还可以进行半流水修复操作 - 进行下次修复
                                    LogUtils.LogError("lenitaBleFast", "后期半流水需要写卡的写卡次数countBlePaySuccessQuanCun = " +
                                            countBlePaySuccessQuanCun);
                                    onQuanCunStep();
                                } else if (countBlePaySuccessQuanCun >= 3) {
                                    fastChargeSelectChargeAmountFragment.setQuanCunBtnEnable(false);
                                    if (payType.equals("-1") &&
                                            fastChargeSelectChargeAmountFragment.isOpenRechargeReturnMoney) {
                                        showLongToastCenter("您已尝试圈存多次未成功，请发起退款操作");
                                        fastChargeSelectChargeAmountFragment.showReturnMoneyBtn(true);
                                    } else {
                                        showLongToastCenter("圈存多次未成功，建议退出本页面");
                                    }
                                }
                            }
                        } else if ("success".equals(FastJsonUtils.getString(jsonObject, "loadStatus"))) { //2.成功
                            //显示修复后的金额，此时步骤切换为第三步
                            isRepair = false;
                            isGetHalfRecordThenCreditLoadCheck = false;
                            fastChargeSelectChargeAmountFragment.setQuanCunBtnEnable(false);
                            showLongToastCenter("半流水已修复");
                            isPaySuccessThenQuancunSuccess = true;
                            quancunSuccessFragment.setCardNumber(cardNumber);
                            quancunSuccessFragment.setChargeMoney(mLoadMount);
                            quancunSuccessFragment.setCardMoney(cardMoney);
                            step = 2;
                            doNextStep(step);
                        } else {
                            isRepair = false;
                            isGetHalfRecordThenCreditLoadCheck = false;
                            fastChargeSelectChargeAmountFragment.setQuanCunBtnEnable(false);
                            showLongToastCenter("当前没有需要修复的半流水");
                            isPaySuccessThenQuancunSuccess = true;
                            quancunSuccessFragment.setCardNumber(cardNumber);
                            quancunSuccessFragment.setChargeMoney(mLoadMount);
                            quancunSuccessFragment.setCardMoney(cardMoney);
                            step = 2;
                            doNextStep(step);
                        }
                    }
                } else {
                    if (isQuancunStart) {
                        String message = FastJsonUtils.getString(jsonObject, "message");
                        LogUtils.LogError("lenitaBleFast", "PayWS.creaditLoadCheck message =" + message);
                        if (!TextUtils.isEmpty(message)) {
                            showMsgQuanCunLongToast("圈存校验失败:" + message);
                        } else {
                            showMsgQuanCunLongToast("圈存校验失败,请拔卡重试");
                        }
                        doQuancunFail();
                    }
                }
            } else if (taskName.equals(PayWS.readFile0015)) {
                // Reply carrying the read command for file 0015; the command and its MAC are
                // joined and sent to the reader with code 1048580.
                LogUtils.i(PayWS.readFile0015 + ":" + result);
                JSONObject jsonObject = JSONObject.parseObject(result);

                if (FastJsonUtils.getString(jsonObject, "result").equals("true")) {
                    LogUtils.i(PayWS.readFile0015 + ":" + result);
                    etcTradeNo = FastJsonUtils.getString(jsonObject, "etcTradeNo");
                    String readFile0015_Cmd = FastJsonUtils.getString(jsonObject, "cmd");
                    String readFile0015_cmd_mac = FastJsonUtils.getString(jsonObject, "cmd_mac");
                    mBluetoothLeService.sendVerifyCmd(1048580, readFile0015_Cmd + readFile0015_cmd_mac);
                } else {
                    if (isQuancunStart) {
                        String readFile0015_message = FastJsonUtils.getString(jsonObject, "message");
                        if (!TextUtils.isEmpty(readFile0015_message)) {
                            showMsgQuanCunLongToast("获取0015目录指令失败:" + readFile0015_message +
                                    "。请拔卡重试");
                        } else {
                            showMsgQuanCunLongToast("获取0015目录指令失败，请拔卡重试");
                        }
                        doQuancunFail();
                    }
                }
            } else if (taskName.equals(PayWS.checkFile0015)) {
                // Check of file 0015: a true result sends the stored credit load init command and
                // MAC with code 1048581, provided both came with the handshake reply.
                LogUtils.i(PayWS.checkFile0015 + ":" + result);
                JSONObject jsonObject = JSONObject.parseObject(result);

                if (FastJsonUtils.getString(jsonObject, "result").equals("true")) {
                    LogUtils.i(PayWS.checkFile0015 + ":" + result);
                    etcTradeNo = FastJsonUtils.getString(jsonObject, "etcTradeNo");
                    if (!TextUtils.isEmpty(creditloadInit_cmd) && !TextUtils.isEmpty(creditloadInit_mac)) {
                        LogUtils.i("发送圈存初始化指令");
                        mBluetoothLeService.sendVerifyCmd(1048581, creditloadInit_cmd + creditloadInit_mac);
                    } else {
                        if (isQuancunStart) {
                            showLongToastCenter("未能获取圈存初始化指令。请拔卡重试");
                            doQuancunFail();
                        }
                    }
                } else {
                    if (isQuancunStart) {
                        String verify0015_message = FastJsonUtils.getString(jsonObject, "message");
                        if (!TextUtils.isEmpty(verify0015_message)) {
                            showMsgQuanCunLongToast("校验0015指令失败:" + verify0015_message +
                                    "。请拔卡重试");
                        } else {
                            showMsgQuanCunLongToast("校验0015指令失败，请拔卡重试");
                        }
                        doQuancunFail();
                    }
                }
            } else if (taskName.equals(PayWS.creaditLoadInit)) {
                // Init command reply: the returned command and MAC are joined and sent with code
                // 1048581.
                LogUtils.i(PayWS.creaditLoadInit + ":" + result);
                JSONObject jsonObject = JSONObject.parseObject(result);

                if (FastJsonUtils.getString(jsonObject, "result").equals("true")) {
                    etcTradeNo = FastJsonUtils.getString(jsonObject, "etcTradeNo");
                    String creaditLoadInit_cmd = FastJsonUtils.getString(jsonObject, "cmd");
                    String creaditLoadInit_cmd_mac = FastJsonUtils.getString(jsonObject, "cmd_mac");
                    LogUtils.i("发送圈存初始化指令");
                    mBluetoothLeService.sendVerifyCmd(1048581, creaditLoadInit_cmd + creaditLoadInit_cmd_mac);
                } else {
                    if (isQuancunStart) {
                        String creaditLoadInit_message = FastJsonUtils.getString(jsonObject, "message");
                        if (!TextUtils.isEmpty(creaditLoadInit_message)) {
                            showMsgQuanCunLongToast("获取圈存初始化指令失败:" + creaditLoadInit_message +
                                    "。请拔卡重试");
                        } else {
                            showMsgQuanCunLongToast("获取圈存初始化指令失败，请拔卡重试");
                        }
                        doQuancunFail();
                    }
                }
            } else if (taskName.equals(PayWS.creditLoadcmd)) {
                // Load command reply: the returned command and MAC are joined and sent as the
                // write with code 1048582.
                LogUtils.i(PayWS.creditLoadcmd + ":" + result);
                JSONObject jsonObject = JSONObject.parseObject(result);

                if (FastJsonUtils.getString(jsonObject, "result").equals("true")) {
                    etcTradeNo = FastJsonUtils.getString(jsonObject, "etcTradeNo");
                    String creaditLoadcmd_cmd = FastJsonUtils.getString(jsonObject, "cmd");
                    String creaditLoadcmd_cmd_mac = FastJsonUtils.getString(jsonObject, "cmd_mac");
                    LogUtils.LogError("lenitaBleFast", "CMD_DEPOSIT_WRITE2");
                    mBluetoothLeService.sendVerifyCmd(1048582, creaditLoadcmd_cmd + creaditLoadcmd_cmd_mac);
                } else {
                    if (isQuancunStart) {
                        String creaditLoadcmd_message = FastJsonUtils.getString(jsonObject, "message");
                        if (!TextUtils.isEmpty(creaditLoadcmd_message)) {
                            showMsgQuanCunLongToast("获取圈存指令失败:" + creaditLoadcmd_message +
                                    "。请拔卡重试");
                        } else {
                            showMsgQuanCunLongToast("获取圈存指令失败，请拔卡重试");
                        }
                        doQuancunFail();
                    }
                }
            } else if (taskName.equals(PayWS.creaditLoadConfirmSE)) {
                // SE confirm reply: per the inline notes, loadStatus 00 is success, 13 unknown and
                // 14 failure; only an unexpected status calls doQuancunFail.
                LogUtils.i(QuancunWS.storeconfirm_url + ":" + result);
                JSONObject jsonObject = JSONObject.parseObject(result);

                if (FastJsonUtils.getString(jsonObject, "result").equals("true")) {
                    etcTradeNo = FastJsonUtils.getString(jsonObject, "etcTradeNo");
                    String loadStatus = FastJsonUtils.getString(jsonObject, "loadStatus");

                    LogUtils.LogError("lenitaBleFast", "creaditLoadConfirmSE - etcTradeNo = " +
                            etcTradeNo + ",loadStatus = " + loadStatus);
                    // Success mirrors creditLoadConfirm's branches by step, finishing with a
                    // balance read request, but without the step 2 move for other positions.
                    if (loadStatus.equals("00")) {//00-充值成功
                        if (isShowBleQuanCunDialog) {
                            doNextTransferTips(6);
                        }
                        LogUtils.i("圈存确认成功");
                        if (step == 0) {
                            dismissTransferDialog();
                            isBleFirstEnterNeedRepair = false;
                            mBluetoothLeService.sendDirectCmd(1048577);
                        } else if (step == 1 && fastChargeSelectChargeAmountFragment.subStepCursor == 2) {
                            //当前圈存后，是属于修复流程 - 对弹窗进行关闭，圈存成功再走正常流程
                            isPaySuccessThenQuancunSuccess = true;
                            dismissTransferDialog();
                            step = 2;
                            doNextStep(step);
                            mBluetoothLeService.sendDirectCmd(1048577);
                        }
                    } else if (loadStatus.equals("13")) {//13-充值状态未明
                        // An unknown write status only ends the running load and closes the
                        // dialog; no retry or failure record follows.
                        if (isQuancunStart) {
                            isQuancunStart = false;
                            showShortToastCenter("写卡状态未明");
                            dismissTransferDialog();
                        }
                    } else if (loadStatus.equals("14")) {//14-充值失败
                        // A failed write closes the dialog and ends the load without
                        // doQuancunFail, so no half-record query follows.
                        dismissTransferDialog();
                        isQuancunStart = false;
                        showShortToastCenter("圈存失败：写卡失败。请拔卡重试");
                    } else {
                        showShortToastCenter("圈存失败：写卡状态超出预期。请拔卡重试");
                        doQuancunFail();
                    }
                } else {
                    if (isQuancunStart) {
                        String creaditLoadConfirmSE_message = FastJsonUtils.getString(jsonObject,
                                "message");
                        if (!TextUtils.isEmpty(creaditLoadConfirmSE_message)) {
                            showMsgQuanCunLongToast("圈存确认接口返回失败:" + creaditLoadConfirmSE_message +
                                    ",请拔卡重试");
                        } else {
                            showMsgQuanCunLongToast("圈存确认接口返回失败，请拔卡重试");
                        }
                        doQuancunFail();
                    }
                }
            }
        }
    }


    /**
     * Prepares the paid view at step 1 sub-step 2 and records the chosen amount as mLoadMount and
     * the expected card balance, then marks payment as successful.
     */
    private void showBleQuanCunPagePrepare() {

        if (sureGoOutNowDialog != null && sureGoOutNowDialog.isShowing()) {
            sureGoOutNowDialog.dismiss();
        }
        // Account payments changed the account balance, so it is fetched again to show the new
        // figure.
        if (payType.equals("-1")) { //账户 - 只修改账户信息即可
            getAccountBalance();
        }
        //跳转到第三步界面进行支付成功 - 进行后续圈存
        step = 1;
        // Sub-step 2 is the position every load and retry branch tests for before acting on the
        // paid load.
        fastChargeSelectChargeAmountFragment.subStepCursor = 2;
        fastChargeSelectChargeAmountFragment.showPaySuccessView();
        String money = fastChargeSelectChargeAmountFragment.money;
        mLoadMount = money;
        //用于记录利用来圈存成功，然后发送断电指令后的充值金额展示(未完成圈存的充值金额都是0)
        shouldCardMoney = (StringToDoubleTwoDecimal(money) +
                StringToDoubleTwoDecimal(cardMoney));
        // shouldCardMoney is the sum of the chosen amount and the current card balance, each
        // converted by StringToDoubleTwoDecimal.
        LogUtils.LogError("lenitaBleFast", "FastCharge - 圈存完成卡片上应该要有shouldCardMoney = " +
                shouldCardMoney);
        fastChargeSelectChargeAmountFragment.setPaySuccessInfo(money, cardNumber, cardMoney, payType);

        isPaySuccess = true;
    }

    /**
     * Handles a true half-record reply: for a first-entry repair a record starts a repair write,
     * none starts the normal flow; after a payment a record starts a repair write, none starts the
     * first load when no load has been tried.
     */
    public void getCreditLoadHalfReocrdsSuccess(JSONObject jsonObject, boolean isFirstRepair) {
        checkCardBalance();
        //半流水列表
        String list = FastJsonUtils.getString(jsonObject, "list");
        List<creditLoadHalfReocrdsMDL> mdls = null;
        // The list field is parsed into records; only the first record's suppleAmount is used as
        // the amount to rewrite.
        mdls = FastJsonUtils.parseArrayJSON(list, creditLoadHalfReocrdsMDL.class);
        if (isFirstRepair) {
            //刷新页面所需操作 - 获取特殊数据后，进入修复流程
            if (mdls != null && mdls.size() > 0) {
                firstEnterRepairMoney = mdls.get(0).getSuppleAmount();
                isFirstEnterHaveHalfRecord = true;
                isGetHalfRecordThenCreditLoadCheck = true;
                //首先判断上次半流水是否存在失败，存在失败，那就需要修复流程
                showLongToastCenter("您上次圈存存在异常，需要进行修复，请稍等");
                isShowBleQuanCunDialog = false;
                // The repair write runs without the progress dialog and, with the check flag set,
                // its 1048580 reply goes to the server credit load check.
                send_CMD_C4();
            } else {
                // No records on first entry: every first-entry flag is cleared and the page moves
                // to step 1 as beginBleFastChange does.
                isFirstEnterHaveHalfRecord = false;
                isBleFirstEnterNeedRepair = false;
                isGetHalfRecordThenCreditLoadCheck = false;
                step = 1;
                doNextStep(step);
                handlerWait.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        goneConnectingView();
                        markStepLightUp(1);
                        fastChargeSelectChargeAmountFragment.subStepCursor = 0;
                        fastChargeSelectChargeAmountFragment.showCardInfo();
                    }
                }, 200);
            }
        } else {
            if (mdls != null && mdls.size() > 0) {
                // The repair amount replaces both mLoadMount and the fragment's amount, since the
                // 196 and quancunStart paths read the amount from the fragment.
                mLoadMount = mdls.get(0).getSuppleAmount();
                fastChargeSelectChargeAmountFragment.money = mdls.get(0).getSuppleAmount();
                isRepair = true;
                isGetHalfRecordThenCreditLoadCheck = true;
                //首先判断上次半流水是否存在失败，存在失败，那就需要修复流程
                showLongToastCenter("圈存存在异常，点击“圈存”进行修复");
                isShowBleQuanCunDialog = false;
                send_CMD_C4();
            } else {
                isRepair = false;
                isGetHalfRecordThenCreditLoadCheck = false;
                //显示
                if (step == 0) {
                    fastChargeBleFirstRepairFragment.setChargeBtnEnable(true);
                } else if (step == 1 && fastChargeSelectChargeAmountFragment.subStepCursor == 2) {
                    fastChargeSelectChargeAmountFragment.setQuanCunBtnEnable(true);
                }
                // With no record and no load attempt yet after payment, the first load runs at
                // once through the plain credit load branch with the progress dialog.
                if (isPaySuccess && countBlePaySuccessQuanCun == 0) {
                    //没有半流水且未圈存过，默认进行第一次圈存
                    LogUtils.LogError("lenitaBleFast", "没有半流水的且并未圈存过的，帮助默认圈存第一次");
                    showShortToastCenter("请勿移动卡片");
                    fastChargeSelectChargeAmountFragment.setQuanCunBtnEnable(true);
                    isShowBleQuanCunDialog = true;
                    isNormalQuanCunNotNeedCreditLoadCheck = true;
                    isGetHalfRecordThenCreditLoadCheck = false;
                    send_CMD_C4();
                    return;
                }
                showLongToastCenter("当前没有半流水");
            }
        }
    }

    /**
     * Unbinds and unregisters before super.onDestroy and stops the keep-alive timer so it cannot
     * send to the service afterwards.
     */
    @Override
    protected void onDestroy() {
        unbindServiceAndReceiver();
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        LogUtils.LogError("lenitaBleFast", "FatCharge - Ble - onDestroy()");
        super.onDestroy();
    }

    /**
     * Builds and sends the three-command TLV that starts a card load with code 1048580; the amount
     * comes from the card-account balance when positive, else from the repair amount or the
     * fragment's amount.
     */
    public void quancunStart() {
        //查看判断是自己账户下的卡，还是查询此卡余额，进行直接圈存情况
        if (cardAccountMoney > 0) {
            // cardAccountMoney is divided by 100 to get yuan, so 1500 becomes 15.
            mLoadMount = String.valueOf(cardAccountMoney / 100);
        } else {
            //否则就是半流水充值，或者默认充值一分钱
            if (isFirstEnterHaveHalfRecord || isBleFirstEnterNeedRepair) {
                mLoadMount = firstEnterRepairMoney;
            } else {
                mLoadMount = fastChargeSelectChargeAmountFragment.money;
            }
        }
        //-----充值金额发送充值指令
        Double LoadMount = new BigDecimal(mLoadMount).setScale(2,
                BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100)).
                doubleValue();
        // The amount is rounded half-up to two decimals and multiplied by 100: 12.345 becomes
        // 1235.
        LogUtils.LogError("lenita", "充值金额（单位分）Double：" + LoadMount);
        int Loadmoney = LoadMount.intValue();
        LogUtils.LogError("lenita", "充值金额（单位分）int：" + Loadmoney);
        // The amount is written in hexadecimal and left-padded to eight digits: 1235 becomes
        // 000004d3, and 1500 becomes 000005dc.
        String money = Integer.toString(Loadmoney, 16);
        if (money.length() < 8) {
            int length = 8 - money.length();
            StringBuilder money_ZeroBuilder = new StringBuilder();
            for (int i = 0; i < length; i++) {
                money_ZeroBuilder.append("0");
            }
            money_ZeroBuilder.append(money);
            money = money_ZeroBuilder.toString();
        }

        LogUtils.LogError("lenita", "充值金额（单位分）十六进制：" + money);
        // Fixed command strings; only the eight hex amount digits inside the third command vary
        // between loads.
        String cmd_TLV_A4 = "00A40000021001";
        String cmd_TLV_20 = "0020000006313233343536";
        String cmd_TLV_50 = "805000020B01" + money + "11223344556610";
        String[] cmdsTLVFinal = new String[]{cmd_TLV_A4, cmd_TLV_20, cmd_TLV_50};
        String s_cmdsTLVFinal = TlvUtils.makeTLV(cmdsTLVFinal);
        doNextTransferTips(4);
        // The reader's reply to this code arrives in the 1048580 case of the receiver, which asks
        // the server for the credit load or check.
        mBluetoothLeService.sendVerifyCmd(1048580, s_cmdsTLVFinal);
    }

    /**
     * Sends a failure record with the phone details, obuNo, status 0 and the message from a new
     * thread, so the caller does not wait on the request.
     */
    public void quancunFailRecord(final String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Date curDate = new Date();
                java.sql.Date date = new java.sql.Date(curDate.getTime());
                LogUtils.LogError("lenita", "圈存失败记录参数：手机品牌：" + brand + "，手机型号：" + model + "，app版本：" +
                        version + "，android系统版本：" + system + "，平台：" + platform + "，创建时间：" + date + "，message:" + message);
                doRequest("activityLog/addLog", QuancunWS.quancunFailRecordParams(brand,
                        model, version, "android " + system, platform,
                        date, obuNo, 0,
                        message));
            }
        }).start();
    }

    /**
     * Replaces any pending keep-alive with one that, 30000 ms later, sends 194 to the reader; the
     * 194 reply schedules the next one while payment has not succeeded, so the keep-alive repeats
     * every 30 s.
     */
    private void needToKeepBleConnectOneTime() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // No keep-alive is sent during a first-entry repair, during a load, after the
                // reader disconnects or after payment.
                if (!isBleFirstEnterNeedRepair) {
                    if (!isQuancunStart && isBleKeepConnect && !isPaySuccess) {
                        mBluetoothLeService.sendCmd(194);//0xC2 30秒弹下
                    }
                }
            }
        };
        // A null timer means cancelTimer or onDestroy already ran, so nothing is scheduled.
        if (timer != null) {
            if (timerTask != null)
                timer.schedule(timerTask, 30000);//30秒
        }
    }

    /**
     * Clearing isQuancunStart before closing the dialog stops the failure branches from showing
     * their load messages afterwards.
     */
    private void tipNeedReconnectBle() {
        isQuancunStart = false;//避免再次弹进度圈
        dismissTransferDialog();
        showLongToastCenter(getResources().getString(R.string.text_please_check_ble_connect));
    }

    /**
     * Cancels the pending task and the Timer thread itself; the timer cannot be reused afterwards.
     */
    private void cancelTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Network error hook: the load flag is saved before it is cleared so doQuancunFail only runs
     * when a load was in progress.
     */
    @Override
    public void OnHttpNetWork(String result) {
        boolean wasQuancunStart = isQuancunStart;
        isQuancunStart = false;
        dismissTransferDialog();
        if (payType.equals("-1")) {
            isFastChargeOnPaying = false;
        }
        DialogHelper.endLoading();
        if (wasQuancunStart) {
            doQuancunFail();
        }
    }

    /**
     * A failure during a load ends it through doQuancunFail; any other failure closes the dialog
     * and asks the user to leave and retry.
     */
    @Override
    public void OnHttpFailure(String result) {
        LogUtils.e("OnHttpFailure:" + result);
        isFastChargeOnPaying = false;
        DialogHelper.endLoading();
        if (isQuancunStart) {
            showLongToastCenter("网络异常，请重试");
            doQuancunFail();
        } else {
            dismissTransferDialog();
            isQuancunStart = false;
            showLongToastCenter("网络异常，请退出重试");
        }
    }

    /**
     * Request code 1000 is the CCB payment page; RESULT_OK from it opens the payment waiting page
     * for etcTradeNo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1000) {
                LogUtils.LogError("lenitaBleFast", "REQUEST_CODE_CCB_PAY - Ble");
                DialogHelper.endLoading();
                goToWaitingPayResultPage(key, secret, etcTradeNo);
            }
        }
    }

    /**
     * This screen reads cards over Bluetooth only, so NFC is reported as off.
     */
    @Override
    public boolean isOpenNfc() {
        return false;
    }

    /**
     * Stops the scan timeout and keep-alive timer; when the progress dialog is showing it is only
     * dismissed, otherwise the service is unbound, the receiver removed and CmdHelper's context
     * cleared.
     */
    private void onFinishCancelBackground() {
        cancelHandlerWait(runnableWait);
        cancelTimer();
        //判断进度圈是否存在，存在就是ok，dismiss即可
        if (isTransferDialogShowing()) {
            dismissTransferDialog();
        } else {
            //进行注消
            unbindServiceAndReceiver();
            CmdHelper.removeContext();
        }
    }

    /**
     * Back handling applies only to connectType 2; each step decides whether to reset for a new
     * card read, warn about leaving during payment or load, or close.
     */
    @Override
    public void onBackPressed() {
        LogUtils.LogError("lenitaBleFast", "step = " + step + ",subStepCursor = " +
                fastChargeSelectChargeAmountFragment.subStepCursor);
        if (connectType == 2) {
            // At step 0 the reader is sent 195 first; after an earlier connection in this screen
            // the page resets to read a card again, otherwise it closes.
            if (step == 0) {
                depositSern = "";
                isQuancunStart = false;
                if (mBluetoothLeService != null) {
                    LogUtils.LogError("lenitaBleFast", "CONNECT_TYPE_BLE - step = 0, " +
                            "mBluetoothLeService != null");
                    //发送断电指令
                    mBluetoothLeService.sendCmd(195);
                }
                LogUtils.LogError("lenitaBleFast", "backPress-Step = 0, isQuancunStart = false");
                // Resetting for a new read marks the next card as a first connection, re-registers
                // the receiver after unbinding and clears the repair count.
                if (fastChargeBleFirstRepairFragment != null && !isFirstConnectBle) {
                    //如果到这里，那么就可以进行重新读卡了，否则就是直接退出了
                    //1.修改状态，重新开始读卡
                    isFirstConnectBle = true;
                    isBleChargeCardSame = true;
                    isFirstEnterHaveHalfRecord = true;
                    resetReadCard();
                    unbindServiceAndReceiver();
                    registerAppReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
                    isRegisterReceiver = true;
                    //设置充值btn不可点击
                    fastChargeBleFirstRepairFragment.setChargeBtnEnable(false);
                    //显示状态
                    super.showConnectingView();
                    //1：第一步圈
                    markStepLightUp(0);
                    //清除修复次数
                    fastChargeBleFirstRepairFragment.mRepairCount = 0;
                } else {
                    stopScanAndsetNull();
                    resetReadCard();
                    onFinishCancelBackground();
                    finish();
                }
            } else if (step == 1) {
                // At step 1 the position in the amount fragment decides: 0 goes back to card
                // reading, 1 waits on payment, 2 waits on the load.
                int subStepCursor = fastChargeSelectChargeAmountFragment.subStepCursor;
                switch (subStepCursor) {
                    case 0:
                        // Going back from amount choice clears the deposit serial, sends 195 and
                        // resets like the step 0 path, also clearing the post-payment load count.
                        depositSern = "";
                        step = 0;
                        //1.修改状态，重新开始读卡
                        isFirstConnectBle = true;
                        isBleChargeCardSame = true;
                        isFirstEnterHaveHalfRecord = true;
                        resetReadCard();
                        LogUtils.LogError("lenitaBleFast", "backPress-subStepCursor = 0, " +
                                "发送断电指令");
                        if (mBluetoothLeService != null) {
                            LogUtils.LogError("lenitaBleFast", "CONNECT_TYPE_BLE - step = 1, " +
                                    "mBluetoothLeService != null");
                            //发送断电指令
                            mBluetoothLeService.sendCmd(195);
                        }
                        unbindServiceAndReceiver();
                        registerAppReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
                        isRegisterReceiver = true;
                        //设置充值btn不可点击
                        fastChargeBleFirstRepairFragment.setChargeBtnEnable(false);
                        //显示状态
                        super.showConnectingView();
                        //1：第一步圈
                        markStepLightUp(0);
                        countBlePaySuccessQuanCun = 0;
                        break;
                    // While payment is pending, leaving is confirmed through a dialog; with
                    // account payment and refunds enabled the text warns that a refund is needed
                    // or cannot be started.
                    case 1:
                        //提示 等待支付结果 - 或者告诉可以使用圈存进行查询 - 退款操作
                        if (payType.equals("-1") && fastChargeSelectChargeAmountFragment.isOpenRechargeReturnMoney) {
                            if (isPaySuccess) {
                                showRechargeNeedToReturnMoney("圈存未完成的，账户余额代充方式需发起退款流程");
                            } else {
                                showGoOutDialog("充值中建议等待，代充模式退出快充页面将无法发起退款流程，确认退出",
                                        false);
                            }
                        } else {
                            showGoOutDialog(getResources().getString(R.string.text_sure_go_out_not_waiting_pay_result),
                                    false);
                        }
                        break;
                    // Paid but not loaded: account payment with refunds enabled asks for a refund,
                    // any other case asks to confirm leaving without a load.
                    case 2:
                        if (payType.equals("-1") && fastChargeSelectChargeAmountFragment.isOpenRechargeReturnMoney) {
                            showRechargeNeedToReturnMoney("圈存未完成的，账户余额代充方式需发起退款流程");
                        } else {
                            showGoOutDialog(getResources().getString(R.string.text_sure_go_out_not_quan_chun),
                                    false);
                        }
                        break;
                }
            } else if (step >= 2) {
                // From step 2 on the load is finished and the page just closes.
                onFinishCancelBackground();
                finish();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only forwards to the superclass; no screen state is saved here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Used by the reconnect dialog at step 1; dismissing it starts a new scan.
     */
    OneBottomClickDialog.Listener clickListenerReConnectDevice = new OneBottomClickDialog.Listener() {
        @Override
        public void onSureListener() {

        }

        @Override
        public void onDismissListener() {
            //重新搜索蓝牙连接
            initBleSearch();

        }
    };

    /**
     * Repair button handler at step 0: it needs the reader connected, allows three repair writes
     * counted by mRepairCount, and closes the page once three are used.
     */
    View.OnClickListener bleFirstRepairListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (connectType == 2) {
                LogUtils.LogError("lenitaBleFast", "只有蓝牙的走这里");
                // Without a connection it shows the reconnect message and runs the back logic,
                // which at step 0 resets for a new read.
                if (!isBleKeepConnect) {
                    tipNeedReconnectBle();
                    onBackPressed();
                    return;
                }
                if (fastChargeBleFirstRepairFragment.mRepairCount >= 0 &&
                        fastChargeBleFirstRepairFragment.mRepairCount < 3) {
                    DialogHelper.endLoading();
                    // The counter rises before the write starts, so the third click starts the
                    // last attempt and the next one closes the page.
                    fastChargeBleFirstRepairFragment.mRepairCount++;
                    isQuancunStart = true;
                    isGetHalfRecordThenCreditLoadCheck = false;
                    isNormalQuanCunNotNeedCreditLoadCheck = true;
                    isShowBleQuanCunDialog = true;
                    // The write goes through the plain credit load branch with the progress
                    // dialog, 100 ms later.
                    handlerWait.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.LogError("lenitaBleFast", "Ble - 首次发起圈存请求次数 mCount = " +
                                    fastChargeBleFirstRepairFragment.mRepairCount);
                            send_CMD_C4();
                        }
                    }, 100);
                } else if (fastChargeBleFirstRepairFragment.mRepairCount >= 3) {
                    showLongToastCenter(getResources().getString(R.string.text_fast_charge_first_quan_cun_three_time));
                    onFinishCancelBackground();
                    finish();
                }
            }
        }
    };

    /**
     * Starts the first load after payment by clicking the load button, only at step 1 sub-step 2
     * and only with the reader connected.
     */
    private void beginFirstTimeQuanCun() {
        if (step == 1 && fastChargeSelectChargeAmountFragment.subStepCursor == 2) {
            if (isPaySuccess) {
                fastChargeSelectChargeAmountFragment.setQuanCunBtnEnable(true);
            }
            // countNfcPaySuccessQuanCun is reset here although this screen loads over Bluetooth.
            countNfcPaySuccessQuanCun = 0;
            if (isBleKeepConnect) {
                LogUtils.LogError("lenitaBleFast", "FastCharge - 第一次默认自动点击圈存(只有当蓝牙连接着的时候才点击，不然点击无效)" +
                        " isBleKeepConnect =" + isBleKeepConnect);
                // performClick runs the fragment's own load button handler.
                fastChargeSelectChargeAmountFragment.setQuanCunPerformClick();
            } else {
                tipNeedReconnectBle();
            }
        }
    }

    /**
     * Replaces the scanner, installs the list tap handler and starts a Bluetooth LE scan whose
     * results fill the list or auto-connect to the device used last.
     */
    private void initBleSearch() {
        stopScanAndsetNull();
        if (mBlueToothUtil != null) {
            //停止搜索
            mBlueToothUtil.stopScanDevice();
            mBlueToothUtil = null;
        }
        //设置接口，搜索设备
        // 设置蓝牙中心，开启扫描
        mBlueToothUtil = new BlueToothUtil(mContext);

        // The tap handler is replaced on every scan; it uses the same position for devicelist that
        // the list shows from msgs.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                                    long id) {
                DialogHelper.showLoading(FastChargeByBleNewActivity.this, "正在连接蓝牙");
                showSacnList(false);
                // An empty list or missing entry at the tapped position closes the page.
                if (devicelist == null || devicelist.size() == 0 || devicelist.get(position) == null) {
                    showLongToastCenter("蓝牙列表为空，请重新连接，即将推出本页面...");
                    onFinishCancelBackground();
                    finish();
                    return;
                }
                mDeviceMacAddress = devicelist.get(position).getAddress();
                mBlueToothUtil.mDevice = devicelist.get(position);
                // Binding is delayed 1000 ms after the tap; the loading dialog stays until
                // onServiceConnected.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bindServiceConnAddress();
                    }
                }, 1000);
                mBlueToothUtil.stopScanDevice();
                mLastConnectedDevice = mDeviceMacAddress;
                // The chosen address is saved under GlobalData.Ble_Device_Mac in the
                // GlobalData.File_Ble_Device_Name preferences.
                SharedPreferences sp = getSharedPreferences(
                        GlobalData.File_Ble_Device_Name, MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putString(GlobalData.Ble_Device_Mac, mDeviceMacAddress);
                edit.commit();
            }
        });

        // onLeScan is called from the Bluetooth stack, so list changes and flags visible to the UI
        // are posted with runOnUiThread.
        mBlueToothUtil.scanDevice(new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(final BluetoothDevice device, int rssi,
                                 byte[] scanRecord) {

                // Unnamed devices are ignored, and a device already listed with the same address
                // is not added twice.
                if (TextUtils.isEmpty(device.getName())) {
                    return;
                }
                for (BluetoothDevice bluetoothDevice : devicelist) {
                    if (device.getAddress().equals(bluetoothDevice.getAddress())) {
                        return;
                    }
                }
                // Finding the last picked device connects to it directly, stops the scan, hides
                // the list and marks a device as found, then saves its address like a tap.
                if (!TextUtils.isEmpty(mLastConnectedDevice)) {
                    if (mLastConnectedDevice.equals(device.getAddress())) {
                        LogUtils.LogError("lenitaBleFast", "Ble - 自动连接上次的蓝牙设备device.getName()=" + device.getName());
                        mDeviceMacAddress = device.getAddress();
                        mBlueToothUtil.mDevice = device;
                        bindServiceConnAddress();
                        mBlueToothUtil.stopScanDevice();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSacnList(false);
                                isScanDevice = true;
                            }
                        });
                        SharedPreferences sp = getSharedPreferences(
                                GlobalData.File_Ble_Device_Name, MODE_PRIVATE);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString(GlobalData.Ble_Device_Mac, mDeviceMacAddress);
                        edit.commit();
                        return;
                    }
                }


                LogUtils.i("onLeScan:" + device.getAddress());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        devicelist.add(device);
                        msgs.add(device.getName());
                        mAdapter.notifyDataSetChanged();
                        showSacnList(true);
                        // A device was found once the list is non-empty, so the timeout in
                        // runnableWait will not reset the button.
                        isScanDevice = devicelist.size() != 0;
                    }
                });
            }
        });
    }

    /**
     * Receives every broadcast from TopUpBluetoothLeService; the RECEIVCE_DATA_COMPLETE action
     * carries reader replies whose command type picks the next step.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.LogError("lenitaBleFast", "onReceive action = " + action);
            // Once services are discovered the service enables its notifications; the boolean
            // result is only logged.
            if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                if (mBluetoothLeService != null) {
                    LogUtils.i("mBluetoothLeService.setNotificationWay():" + mBluetoothLeService.setNotificationWay());
                }

            } else if ("ACTION_ACTIVITY_TRANSFER_EXCEPTIONS".equals(action)) {
                // A transfer exception from the service ends the screen after 3000 ms.
                showShortToastCenter("蓝牙连接提示信息：" + "圈存错误，即将退出，请拔卡重试");
                UiThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onFinishCancelBackground();
                        finish();
                    }
                }, 3000);
            } else if ("ACTION_ACTIVITY_RESP_INIT_SUCCESS".equals(action)) {
                LogUtils.i("send cmd_a2");
                // Init success starts the exchange: the label is reset, 162 is sent and the 30 s
                // keep-alive begins.
                showShortToastCenter("蓝牙连接提示信息：" + getResources().getString(R.string.text_device_start_connect));
                resetReadCard();
                //发送a2指令
                mBluetoothLeService.sendCmd(162);
                //保持连接 - 发送C2指令保持
                needToKeepBleConnectOneTime();
                LogUtils.i("ACTION_RESP_INIT_SUCCESS");
            } else if ("ACTION_ACTIVITY_STATE_DISCONNECTED".equals(action)) {

                // The post-decrement allows three reconnects from 3 (at 3, 2 and 1); once the
                // count reaches 0, or after the 162 reply sets it to 0, a disconnect runs the
                // error path below.
                if (reConnectTimes-- > 0) {
                    //断开后尝试重新连接
                    if (TextUtils.isEmpty(mDeviceMacAddress))
                        return;
                    // Reconnect reuses the last address; an empty address leaves the disconnect
                    // unhandled.
                    final boolean result = mBluetoothLeService.connect(mDeviceMacAddress);
                    showBleTitleConnectColor(result);
                    LogUtils.i("mServiceConnection(mGattUpdateReceiver):" + result);
                    if (result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showShortToastCenter("蓝牙连接成功");
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showShortToastCenter("蓝牙连接失败");
                            }
                        });
                    }
                    return;
                }
                //出现异常提示信息
                showShortToastCenter("蓝牙连接提示信息：" + "设备已与手机断开连接");
                // The reader is treated as gone: the keep-alive is dropped and later load attempts
                // in send_CMD_C4 show the reconnect message instead.
                isBleKeepConnect = false;
                dismissTransferDialog();
                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }
                // The 3000 ms delay lets the disconnect toast show before the step handling
                // changes the screen.
                UiThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showBleTitleConnectColor(false);

                        // At step 0 the page returns to the read-card state with the receiver
                        // re-registered and the repair button disabled.
                        if (step == 0) {
                            //还原到第一次进入的页面 - 点击读卡，连接蓝牙
                            showShortToastCenter("请点击读卡按钮连接蓝牙设备");
                            resetReadCard();
                            unbindServiceAndReceiver();
                            registerAppReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
                            isRegisterReceiver = true;
                            //设置充值btn不可点击
                            fastChargeBleFirstRepairFragment.setChargeBtnEnable(false);
                        } else if (step == 1) {
                            //提示重新连接设备
                            showShortToastCenter("请重新开启蓝牙设备进行连接");
                            // At step 1 the list is cleared, the card is marked as not yet
                            // confirmed the same, the fragment buttons are reset by sub-step and a
                            // dialog offers a new scan when dismissed.
                            unbindServiceAndReceiver();
                            registerAppReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
                            isRegisterReceiver = true;
                            msgs.clear();
                            devicelist.clear();
                            isBleChargeCardSame = false;
                            if (fastChargeSelectChargeAmountFragment.subStepCursor == 0 ||
                                    fastChargeSelectChargeAmountFragment.subStepCursor == 1){
                                //支付中和等待充值都有等待动画 - 都需要点击充值按钮
                                fastChargeSelectChargeAmountFragment.setChargeBtnEnableOrNot();
                                fastChargeSelectChargeAmountFragment.hidePopupWindow();
                            }else if (fastChargeSelectChargeAmountFragment.subStepCursor == 2){
                                //充值完成且未圈存的话，圈存按钮置为不可点击
                                fastChargeSelectChargeAmountFragment.setQuanCunBtnEnable(false);
                            }
                            if (oneBottomClickDialog != null) {
                                oneBottomClickDialog.dismiss();
                                oneBottomClickDialog = null;
                            }
                            oneBottomClickDialog = new OneBottomClickDialog(FastChargeByBleNewActivity.this,
                                    getResources().getString(R.string.text_please_click_sure_reconnect), false, clickListenerReConnectDevice);
                            oneBottomClickDialog.show();
                        } else if (step == 2 || step == 3) {
                            showShortToastCenter("请点击“确定”按钮退出页面");
                        }
                    }
                }, 3000);
            } else if ("ACTION_ACTIVITY_STATE_LOG".equals(action)) {

                // Debug log lines are appended and the debug panel is opened on each one.
                String log = intent.getExtras().getString("log");
                debug_log = debug_log + "\n" + log;
                if (ll_debug.getVisibility() != View.VISIBLE) {
                    ll_debug.setVisibility(View.VISIBLE);
                }
                tv_log.setText(debug_log);
            } else if ("ACTION_ACTIVITY_RECEIVCE_DATA_COMPLETE".equals(action)) {

                // Every reader reply carries a command type and raw bytes; a non-zero second byte
                // is a reader error and ends any running load without doQuancunFail.
                CmdReceiveData receiveData = (CmdReceiveData) intent.getExtras().getSerializable("EXTRA_CMD_RECEIVCE_DATA");
                LogUtils.i("ACTION_RECEIVCE_DATA_COMPLETE receiveData:" + receiveData.toString());
                int type = receiveData.getCmdType();
                byte[] data = receiveData.getData();

                if (data[1] != 0) {
                    LogUtils.e("!=0");
                    //指令结果错误，结束进度圈 - 提示错误重试页面
                    if (isQuancunStart) {
                        isQuancunStart = false;
                        showShortToastCenter("蓝牙连接提示信息：" + "圈存失败，请拔卡重试（指令返回错误）");
                        dismissTransferDialog();
                    }
                    return;
                }

                // Each case handles the reply to the code of the same number and usually sends the
                // next reader command or server request.
                switch (type) {
                    case 162:  //设置协议类型成功后，发送C0指令

                        // The first byte must be -78 (logged as 178) for the exchange to continue.
                        if (data[0] != -78) {
                            LogUtils.e("!=178");
                            showLongToastCenter("握手失败，请重试...");
                            return;
                        }
                        //设置重连次数
                        reConnectTimes = 0;
                        // The fourth byte gives the frame length minus 5; masking with 0xFF reads
                        // it as 0 to 255, so 0x66 gives 102 - 5 = 97.
                        int len = (data[3] & 0xFF) - 5;
                        LogUtils.i("帧长度:" + len);
                        CmdHelper.initFrameLen(len, mContext);

                        LogUtils.i("下一个步骤，校验卡号（C0）");
                        // Next the reader serial is requested with 192.
                        mBluetoothLeService.sendCmd(192);

                        break;

                    case 194:  //保持蓝牙连接
                        LogUtils.LogError("lenitaBleFast", "CMD_C2");
                        // Each keep-alive reply schedules the next keep-alive until payment
                        // succeeds.
                        if (!isPaySuccess) {
                            needToKeepBleConnectOneTime();
                        }
                        break;

                    case 192:  //发送获取OBU序列号指令后，返回OBU序列号

                        LogUtils.LogError("lenita", "获取OBU序列号返回：" + TopUpUtil.bytes2HexString(data));
                        // The hex string drops four bytes of header; each remaining byte is XORed
                        // with 0x30 and appended in decimal, so bytes 34 35 give 45, while a byte
                        // such as 3A gives 10.
                        String result = TopUpUtil.bytes2HexString(data);
                        String success = result.substring(2, 4);
                        if (!success.equals("00")) {
                            tipClickDismissDialog = new TipClickDismissDialog(FastChargeByBleNewActivity.this, "读取设备序列号失败");
                            return;
                        }
                        String data_sub = result.substring(8);
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < data_sub.length() / 2; i++) {
                            String str = data_sub.substring(i * 2, (i + 1) * 2);
                            sb.append(String.valueOf(Integer.valueOf(str, 16) ^ 0x30));
                        }
                        obuNo = sb.toString();
                        LogUtils.LogError("lenita", "obu序列号：" + obuNo);

                        // Only serials starting with one of these four prefixes may continue; any
                        // other stops the exchange here.
                        if (!(obuNo.startsWith("4501") || obuNo.startsWith("4502") || obuNo.startsWith("0000") || obuNo.startsWith("240"))) {
                            tipClickDismissDialog = new TipClickDismissDialog(FastChargeByBleNewActivity.this, "读卡设备来源不合法，请更换设备进行读卡。读卡序列号：" + obuNo);
                            return;
                        }

                        // Next the card balance is read with 1048577.
                        mBluetoothLeService.sendDirectCmd(1048577);

                        break;

                    case 1048577:  //读取卡内余额
                        // The first byte must be -77 (logged as 179) for a card-channel reply.
                        if (data[0] != -77) {
                            showLongToastCenter("蓝牙提示信息：返回卡通道操作结果有误，请重试");
                            LogUtils.e("!=179");
                            return;
                        }
                        if (data==null){
                            LogUtils.LogError("FastChargeByBleNewActivity", "data == null");
                            showLongToastCenter("蓝牙返回数据为空，无法查询余额，请重试...");
                            return;
                        }
                        LogUtils.LogError("FastChargeByBleNewActivity", "data != null");
                        String getInstructionResp = TopUpUtil.bytes2HexString(data);
                        // Bytes four and five give a little-endian length: 0x10 and 0x00 give 16;
                        // fewer than 8 means the card could not be read.
                        int cardSum = Integer.parseInt(getInstructionResp.substring(6, 8), 16) + Integer.parseInt(getInstructionResp.substring(8, 10), 16) * 256;
                        if (cardSum < 8) {//8是SOURCE,UNIT,LEN,STATE,TOTAIL_NUM总长度
                            showTipDialog("读卡不成功，请重试");
                            return;
                        }
                        cardMoney = TopUpUtil.getCardBalance(data);
                        LogUtils.i("0015data card Balance:" + cardMoney);
                        LogUtils.LogError("lenita", "isCardAccountQuancun=" + isCardAccountQuancun +
                                " step" + step + " isQuanCunStart=" + isQuancunStart);
                        // After a load at step 3 the balance read fills the success page;
                        // card-account loads show cardAccountMoney divided by 100 as the charged
                        // amount.
                        if (isCardAccountQuancun && step == 3 && isQuancunStart) {
                            LogUtils.LogError("lenita", "cardAccountMoney=" + cardAccountMoney +
                                    "step" + step + "isQuanCunStart=" + isQuancunStart);
                            isQuancunStart = false;
                            quancunSuccessFragment.setCardMoney(cardMoney);
                            quancunSuccessFragment.setCardNumber(cardNumber);
                            quancunSuccessFragment.setChargeMoney("" + cardAccountMoney / 100.0);
                            return;
                        }
                        // For a paid load at step 3 the reader is also sent 195 and the charged
                        // amount is the fragment's amount.
                        if (isPaySuccessThenQuancunSuccess && step == 3 && isQuancunStart) {
                            isQuancunStart = false;
                            isRepair = false;
                            mBluetoothLeService.sendCmd(195);
                            quancunSuccessFragment.setCardMoney(cardMoney);
                            quancunSuccessFragment.setCardNumber(cardNumber);
                            quancunSuccessFragment.setChargeMoney(fastChargeSelectChargeAmountFragment.money);
                            return;
                        }
                        // Any other running load at step 3 shows mLoadMount as the charged amount.
                        if (step == 3 && isQuancunStart) {
                            isQuancunStart = false;
                            mBluetoothLeService.sendCmd(195);
                            quancunSuccessFragment.setCardMoney(cardMoney);
                            quancunSuccessFragment.setCardNumber(cardNumber);
                            quancunSuccessFragment.setChargeMoney(mLoadMount);
                            return;
                        }
                        // A running load at step 0 was a first-entry repair; the new balance is
                        // shown and the page reopens for a fresh read after 3000 ms.
                        if (step == 0 && isQuancunStart) {
                            isQuancunStart = false;
                            isBleFirstEnterNeedRepair = false;
                            mBluetoothLeService.sendCmd(195);
                            fastChargeBleFirstRepairFragment.setChargeBtnEnable(false);
                            showTipDialog("卡内余额为（元）:" + cardMoney +
                                    ",即将退出修复页面，退出后重新读卡即可进入快充");
                            handlerWait.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finishThenReopenBleConnect(true);
                                }
                            }, 3000);
                            return;
                        }
                        // With no load finishing, the read continues to the card number with the
                        // check flag set, so this read leads to a half-record query.
                        isShowBleQuanCunDialog = false;
                        isGetHalfRecordThenCreditLoadCheck = true;
                        mBluetoothLeService.sendDirectCmd(1048578);
                        break;

                    // Card number reply: the number is card area plus card number, and the plate
                    // number is stored in the base field.
                    case 1048578:  //读取卡号和车牌号
                        if (data[0] != -77) {
                            showLongToastCenter("蓝牙提示信息：返回卡通道操作结果有误，请重试");
                            LogUtils.e("!=179");
                            return;
                        }
                        final String card = TopUpUtil.getCardNumber(data).getCardArea();
                        final String number = TopUpUtil.getCardNumber(data).getCardNumber();
                        plateNumber = TopUpUtil.getCardNumber(data).getPlateNum();
                        String cardNo = card + number;
                        LogUtils.i("0015data:" + Util.ByteArrayToHexString(data));
                        LogUtils.i("0015data card number:" + cardNo);
                        LogUtils.i("0015data plate number:" + plateNumber);

                        // A readable card number marks the reader as connected, which send_CMD_C4
                        // requires.
                        isBleKeepConnect = true;

                        resetReadCard();
                        if (!isRenewBlePage) {
                            // The first card read in a screen becomes the remembered card and
                            // starts the server lookups with the condition check.
                            if (isFirstConnectBle) {
                                isFirstConnectBle = false;
                                remainCardNumber = cardNo;
                                FastChargeByBleNewActivity.this.cardNumber = cardNo;
                                LogUtils.LogError("lenitaBleFast","获取卡片状态然后去获取半流水,都通过了再goneConnectingView()");
                                getRechargeConditionalCheck(cardNo);
                            } else {
                                //判断更换卡或者和第一张卡相同
                                boolean bleConnectSameCard = isBleConnectSameCard(remainCardNumber,
                                        cardNo);
                                // A later read must be the same card; a different card reopens the
                                // connection page.
                                if (bleConnectSameCard) {
                                    //当前代表用的是相同的卡片
                                    isBleChargeCardSame = true;
                                    if (step == 1 && fastChargeSelectChargeAmountFragment != null &&
                                            fastChargeSelectChargeAmountFragment.subStepCursor == 0){
                                        //当前进入的是重新连接蓝牙界面，充值界面重新初始化充值按钮
                                        fastChargeSelectChargeAmountFragment.setChargeBtnEnableOrNot();
                                    }
                                } else {
                                    finishThenReopenBleConnect(true);
                                    return;
                                }
                                // The half-record query runs again only at step 0 or at the paid
                                // view.
                                if (isGetHalfRecordThenCreditLoadCheck) {
                                    if (step == 0) {
                                        getCreditLoadHalfRecords();
                                    } else if (step == 1 && fastChargeSelectChargeAmountFragment.subStepCursor == 2) {
                                        getCreditLoadHalfRecords();
                                    }
                                }
                            }
                        } else {
                            //当前代表用的是相同的卡片
                            boolean bleConnectSameCard = isBleConnectSameCard(remainCardNumber,
                                    cardNo);
                            // On a refreshed page the card is compared with the remembered one
                            // and, if the check flag is set, the half-record query runs.
                            if (bleConnectSameCard) {
                                isBleChargeCardSame = true;
                            } else {
                                finishThenReopenBleConnect(true);
                                return;
                            }
                            if (isGetHalfRecordThenCreditLoadCheck) {
                                getCreditLoadHalfRecords();
                            }
                        }

                        break;
                    // Reply to 196: SE is 8 bytes from character 10, R1 the next 16 bytes, S1 runs
                    // to the final byte and A1 is that final byte; all four go to the handshake
                    // request.
                    case 196:  //C4返回SE、R1、S1、A1，进行国密握手
                        String cmdC4Resp = TopUpUtil.bytes2HexString(data);
                        LogUtils.e("CMD_C4---" + cmdC4Resp);
                        String se = cmdC4Resp.substring(10, 26);
                        String r1 = cmdC4Resp.substring(26, 58);
                        String s1 = cmdC4Resp.substring(58, cmdC4Resp.length() - 2);
                        String a1 = cmdC4Resp.substring(cmdC4Resp.length() - 2, cmdC4Resp.length());
                        LogUtils.i("SE:" + se);
                        LogUtils.i("R1:" + r1);
                        LogUtils.i("S1:" + s1);
                        LogUtils.i("A1:" + a1);
                        if (isShowBleQuanCunDialog) {
                            doNextTransferTips(2);
                        }
                        // The amount for the handshake is the repair amount while a first-entry
                        // repair is pending, otherwise the fragment's amount.
                        if (!isFirstEnterHaveHalfRecord && !isBleFirstEnterNeedRepair) {
                            mLoadMount = fastChargeSelectChargeAmountFragment.money;
                        } else {
                            mLoadMount = firstEnterRepairMoney;
                        }
                        LogUtils.LogError("lenitaBleFast", "mBluetoothLeService.sendCmd(CMD_C4) -- PayWS.handshake mLoadMount="
                                + mLoadMount);
                        doAllUrlRequest(PayWS.https_url + PayWS.quancun_url,
                                PayWS.handshakeParams(key, secret, r1, se, s1, a1, mLoadMount,
                                        "112233445566", cardNumber), PayWS.handshake);
                        break;
                    case 197:  //国密认证指令返回后，发送读取0015文件指令
                        // The first byte must be -74 (logged as 182); any other value stops the
                        // exchange silently.
                        if (data[0] != -74) {
                            LogUtils.e("CMD_C5 result !=182");
                            return;
                        }

                        LogUtils.e("c5指令回复--" + "success");
                        // The read command and MAC come from the handshake reply; without them a
                        // running load fails.
                        if (TextUtils.isEmpty(read0015file_cmd) || TextUtils.isEmpty(read0015file_mac)) {
                            if (isQuancunStart) {
                                showLongToastCenter("未能获取0015目录指令，请拔卡重试");
                                doQuancunFail();
                            }
                        } else {
                            LogUtils.e("sendVerifyCmd - CMD_DEPOSIT_INIT");
                            mBluetoothLeService.sendVerifyCmd(1048580, read0015file_cmd + read0015file_mac);
                        }
                        break;

                    case 1048580:  //发送CMD_DEPOSIT_INIT指令，返回金额、SERN，后台将圈存信息发送到服务器
                        String card_balance_sern = TopUpUtil.bytes2HexString(data);
                        LogUtils.LogError("lenita", "---------------------圈存初始化指令返回：" + card_balance_sern);
                        // Five bytes of header are skipped, the rest split into TLV values, and
                        // the third value holds balance, serial, challenge and MAC1 at fixed
                        // character positions.
                        String master_data = card_balance_sern.substring(10);
                        List<String> list = TlvUtils.resolveTLV(master_data);
                        String third_data = list.get(2).toUpperCase();
                        String balance_hex = third_data.substring(0, 8);
                        DecimalFormat df = new DecimalFormat("0.00");
                        // The first eight hex digits are the balance in hundredths: 000003E8 is
                        // 1000, formatted as 10.00; values above 7FFFFFFF make parseInt throw.
                        cardbalance = df.format((float) Integer.parseInt(balance_hex, 16) / 100);
                        // cardSern is characters 8 to 12, challenge 16 to 24 and mac1 24 to 32;
                        // characters 12 to 16 are not used.
                        cardSern = third_data.substring(8, 12);
                        challenge = third_data.substring(16, 24);
                        mac1 = third_data.substring(24, 32);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                        String time = simpleDateFormat.format(new Date());
                        // The expected balance is the current card balance plus the load amount,
                        // each as a whole number from EtcUtils.multiplyHundred; the log reads it
                        // in fen.
                        mExpeceBalance = Integer.parseInt(EtcUtils.multiplyHundred(cardMoney)) +
                                Integer.parseInt(EtcUtils.multiplyHundred(mLoadMount));
                        LogUtils.LogError("lenita", "mExpeceBalance(分)：" + mExpeceBalance
                                + ",mExpeceBalance(元)：" + EtcUtils.divideHundred(String.valueOf(mExpeceBalance)));
                        LogUtils.LogError("lenita", "---------------------------isCardAccountQuancun（圈存请求） = " +
                                isCardAccountQuancun);
                        // Card-account loads go first and clear their flag, so a single
                        // card-account load uses requestTypeQuanCun once.
                        if (isCardAccountQuancun) { //代表是卡账查询后的余额 - 进行特殊圈存请求
                            isCardAccountQuancun = false;
                            doNextTransferTips(7);
                            LogUtils.LogError("lenita", "------------------卡账圈存--------------------");
                            doAllUrlRequest(BaseWS.https_url + PayWS.url,
                                    QuancunWS.creditLoadParams(cardNumber, "105", cardSern, cardbalance,
                                            mLoadMount, "02", "112233445566", challenge,
                                            mac1, time, custMastIdForQuancun,
                                            requestTypeQuanCun),
                                    QuancunWS.creditLoad);
                        } else if (isNormalQuanCunNotNeedCreditLoadCheck &&
                                !isGetHalfRecordThenCreditLoadCheck) {
                            //正常的账余端口圈存
                            doNextTransferTips(7);
                            LogUtils.LogError("lenita", "------------------客账圈存--------------------");
                            // Normal load: the server returns mac2 for the write command through
                            // the creditLoad reply.
                            doAllUrlRequest(BaseWS.https_url + PayWS.url,
                                    QuancunWS.creditLoadParams(cardNumber, "105", cardSern, cardbalance,
                                            mLoadMount, "02", "112233445566", challenge,
                                            mac1, time, custMastIdForQuancun,
                                            requestType),
                                    QuancunWS.creditLoad);
                        } else if (isGetHalfRecordThenCreditLoadCheck) {
                            //请求后台接接口
                            LogUtils.LogError("lenita", "调用圈存校验后台接口");
                            LogUtils.LogError("lenita", "cardNumber:" + cardNumber + ",cardSern:" +
                                    cardSern + ",cardbalance:" + cardbalance + ",mLoadMount:" +
                                    mLoadMount + ",challenge:" + challenge + ",mac1:" + mac1 +
                                    ",loadTime:" + time + ",custMastId:" + custMastId);
                            // With a half-record check pending, the same values go to the credit
                            // load check instead, whose reply decides whether to rewrite.
                            doAllUrlRequest(BaseWS.https_url + PayWS.url, QuancunWS.creditLoadCheckParams(cardNumber, cardSern, "105", cardbalance, mLoadMount,
                                    "02", "112233445566", challenge, mac1, time, custMastIdForQuancun), QuancunWS.creditLoadCheck);
                        }

                        break;

                    case 1048584:  //发送CMD_DEPOSIT_PRECHECK指令返回结果
                        // The last eight hex characters are the MAC and the rest the command; a
                        // 24-character reply gives a 16-character command.
                        String creditLoadCheck = TopUpUtil.getInstructionResp(data);
                        String creditLoadCheck_cmd = creditLoadCheck.substring(0, creditLoadCheck.length() - 8);
                        String creditLoadCheck_mac = creditLoadCheck.substring(creditLoadCheck.length() - 8, creditLoadCheck.length());
                        LogUtils.LogError("lenitaBleFast", "CMD_DEPOSIT_CHECK isGetHalfRecordThenCreditLoadCheck ="
                                + isGetHalfRecordThenCreditLoadCheck);
                        // The normal path writes with the stored init command; the check path asks
                        // the server first through creaditLoadCheck.
                        if (isNormalQuanCunNotNeedCreditLoadCheck && !isGetHalfRecordThenCreditLoadCheck) { //正常情况客账余额，进行发送写卡指令 - 否则需要进行半流水状态校验
                            if (!(TextUtils.isEmpty(creditloadInit_cmd) || TextUtils.isEmpty(creditloadInit_mac))) {
                                LogUtils.i("发送圈存初始化指令");
                                LogUtils.LogError("lenitaBleFast", "发送写卡指令");
                                mBluetoothLeService.sendVerifyCmd(1048581, creditloadInit_cmd + creditloadInit_mac);
                            } else {
                                if (isQuancunStart) {
                                    showLongToastCenter("未能获取圈存初始化指令。请拔卡重试");
                                    doQuancunFail();
                                }
                            }
                        } else if (isGetHalfRecordThenCreditLoadCheck) {
                            //抽离出半流水校验
                            doAllUrlRequest(PayWS.https_url + PayWS.quancun_url, PayWS.creaditLoadCheckParams(key, secret, etcTradeNo,
                                    creditLoadCheck_cmd, creditLoadCheck_mac, "02", "105", file0015, file0015_mac,
                                    cardNumber), PayWS.creaditLoadCheck);
                            LogUtils.LogError("lenitaBleFast", "PayWS.creaditLoadCheck isGetHalfRecordThenCreditLoadCheck = "
                                    + isGetHalfRecordThenCreditLoadCheck);
                        }
                        break;
                    case 1048582://写卡指令返回tac，然后读取圈存后余额
                        LogUtils.LogError("lenita", "-------------------圈存写卡指令返回：" + TopUpUtil.bytes2HexString(data));
                        String tlvResp = TopUpUtil.bytes2HexString(data);
                        // Five bytes of header are skipped and the TAC is characters 8 to 16 of
                        // the rest.
                        String tlv_data = tlvResp.substring(10);
                        tac = tlv_data.substring(8, 16);
                        // Next the new balance is read with 1048600 to compare against the
                        // expected balance.
                        mBluetoothLeService.sendDirectCmd(1048600);
                        break;
                    case 1048600://圈存后余额，与预期余额比较后进行圈存确认
                        if (data[0] != -77) {
                            LogUtils.e("!=179");
                            return;
                        }
                        String card_new_money = TopUpUtil.bytes2HexString(data);
                        // Same little-endian length test as the balance read; below 8 the card
                        // could not be read and the load stays unconfirmed.
                        int son_sum = Integer.parseInt(card_new_money.substring(6, 8), 16) + Integer.parseInt(card_new_money.substring(8, 10), 16) * 256;
                        if (son_sum < 8) {//8是成功与否之前的总长度
                            showLongToastCenter("读卡不成功，请确认读卡器中已经放入卡");
                            return;
                        }
                        String card_new_Balance = TopUpUtil.getCardBalance(data);
                        // The new balance replaces cardMoney, which the confirm request sends.
                        cardMoney = card_new_Balance;
                        LogUtils.i("card Balance:" + card_new_Balance);

                        LogUtils.LogError("lenita", "圈存后余额（分）：" + Integer.parseInt(EtcUtils.multiplyHundred(card_new_Balance)));
                        String errorFlag;
                        // The flag is 14 when the new balance differs from the expected one and 00
                        // when it matches, the same codes the SE confirm branch reads as failure
                        // and success.
                        if (Integer.parseInt(EtcUtils.multiplyHundred(card_new_Balance)) != mExpeceBalance) {
                            errorFlag = "14";
                        } else {
                            errorFlag = "00";
                        }

                        // The confirm request carries the trade number, flag, TAC, new balance and
                        // custMastID; its reply finishes or fails the load.
                        doAllUrlRequest(BaseWS.https_url + PayWS.url,
                                QuancunWS.creditLoadConfirmParams(etcTradeNo, errorFlag, tac, cardMoney,
                                        custMastIdForQuancun, "105"),
                                QuancunWS.creditLoadConfirm);
                        break;
                    default:
                        break;
                }
            }
        }
    };

}
