/*
 * Runs an ETC card top-up (圈存) through a Bluetooth LE card reader. It extends the charge screen
 * with scanning, connection and a command relay between the reader and the payment server. The
 * user scans and picks a reader, and a bound TopUpBluetoothLeService connects to it. Reader
 * replies arrive as broadcasts that mGattUpdateReceiver dispatches by command type, and server
 * replies come back through OnHttpTaskComplete keyed by request tag. Each step sends the next
 * reader command or server request, so a load moves forward as a back-and-forth chain. The
 * isQuancunStart flag marks a load in progress; most failure branches act only while it is set and
 * clear it first, so one failed load reports its failure only once.
 */
package com.belrero.gxetc.quancunActivitryV2;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import com.blankj.utilcode.util.ToastUtils;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.inuker.bluetooth.library.utils.BluetoothLog;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.PopCommonAdapter;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.dialog_folder.TipClickDismissDialog;
import com.belrero.gxetc.quancun.Cmd;
import com.belrero.gxetc.quancun.CmdHelper;
import com.belrero.gxetc.quancun.CmdReceiveData;
import com.belrero.gxetc.quancun.Code;
import com.belrero.gxetc.quancun.TopUpBluetoothLeService;
import com.belrero.gxetc.utils.BlueToothUtil;
import com.belrero.gxetc.utils.ClientManager;
import com.belrero.gxetc.utils.TopUpUtil;
import com.belrero.gxetc.webservice.CardAccountWS;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.gxetc.webservice.QuancunWS;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.lib.string.StringUtils;
import com.belrero.nfc.tools.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Account fields (cardAccountMoney, accountMoney, mdls, isRepair), the charge fragments and the
 * HTTP helpers are not declared here and come from QuanCunCardChargeNewActivity. This subclass
 * supplies the reader transport and the step chain around them.
 */
public class QuanCunCardChargeByBleNewActivity extends QuanCunCardChargeNewActivity implements Cmd, Code {

    private final boolean isDebug = false;
    String mSessionId;

    /**
     * Starting frame length handed to CmdHelper. The reply to command 162 replaces it with the
     * length the reader reports.
     */
    private final int LEN = 92;
    /**
     * Trade number issued by the server. The handshake, readFile0015, checkFile0015,
     * creaditLoadInit, creditLoadcmd and confirm replies each overwrite it, and later requests
     * send the latest value.
     */
    private String etcTradeNo;
    /**
     * Login key and token copied from CurrApplication.user in onCreate. Every top-up request
     * carries them.
     */
    private String key, secret;

    /**
     * Command/MAC pairs taken from the handshake reply. Each pair is joined into one string and
     * sent to the reader with sendVerifyCmd. An empty half ends the load at the step that needs
     * that pair.
     */
    private String read0015file_cmd;
    private String read0015file_mac;

    private String creditloadInit_cmd;
    private String creditloadInit_mac;

    /**
     * Data and trailing MAC of file 0015 as the reader returns them. Both must be present before
     * the credit-load request is built, and the repair check request sends them again.
     */
    private String file0015;
    private String file0015_mac;

    /**
     * Card answer to the credit-load command, split into data and its last 8 hex characters as
     * MAC. Both go to the confirm request.
     */
    private String creditloadResp;
    private String creditloadResp_mac;

    private String creditloadcheck_cmd;
    private String creditloadcheck_mac;

    /**
     * Address of the reader picked from the scan list. onServiceConnected and each reconnect
     * attempt read it.
     */
    private String mDeviceMacAddress;// 蓝牙地址
    /**
     * devicelist and msgs stay index-aligned. Each found device is appended to both in the same
     * UI-thread runnable, so a tapped row position selects the device whose name is shown in that
     * row.
     */
    List<BluetoothDevice> devicelist = new ArrayList<>();//蓝牙设备
    List<String> msgs = new ArrayList<String>();
    private PopCommonAdapter mAdapter;

    private Context mContext;
    private Handler UiThreadHandler;

    private TopUpBluetoothLeService mBluetoothLeService;

    /**
     * Reader address saved by the last device pick, or "" when none was saved.
     */
    private String mLastConnectedDevice;

    AlertDialog needPermissionsDialog;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    /**
     * Set in onServiceConnected and cleared on unbind. The rebind step and onDestroy check it so
     * that unbindService only runs for a live binding.
     */
    private boolean isServiceBind = false;

    public QuanCunCardChargeByBleNewActivity() {
        mContext = this;
    }

    public static final long TIME_LIMIT_SEND_CMD = 1000;
    private static final long TIME_LIMIT_RECEIVE = 3000;
    /**
     * onNextStep divides this by 10, giving the 1000 ms delay before the account deduction
     * request.
     */
    private static final long TIME_TIP_WAIT = 10 * 1000;

    //蓝牙圈存关键 流程标志
    private boolean isQuancunStart = false;

    /**
     * Set while a scan runs, so a second tap on the read-card button only shows a hint.
     * runnableWait, onPause and the search stop and cancel callbacks clear it.
     */
    private boolean isClickReadCard = false;
    /**
     * Amount to load, as a decimal string. onNextStep replaces it with the fragment amount; the
     * handshake request sends it, and the card-account arithmetic uses it.
     */
    private String mLoadMount = "0.01";
    /**
     * Set only when checkCardAndEtcAccount returns result true. It gates the fragment's charge
     * button.
     */
    private boolean isBleCardBelongUser = false;

    /**
     * Reconnect budget for disconnect broadcasts. The reply to command 162 sets it to 0, so after
     * the link is up a disconnect goes straight to the exit branch and is not retried.
     */
    int reConnectTimes = 3;
    /**
     * Log text built up from ACTION_ACTIVITY_STATE_LOG broadcasts and shown in the debug panel.
     */
    String debug_log = "";

    boolean requestPermissions = false;

    private TipClickDismissDialog tipClickDismissDialog;

    /**
     * Asks for coarse location on Android 6 and later, which BLE scanning needs. Setup runs only
     * for a logged-in user. Otherwise the login dialog is shown, and initData never registers the
     * receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }

        if (CurrApplication.user != null) {
            key = CurrApplication.user.getKey();
            secret = CurrApplication.user.getToken();
            LogUtils.i("key:" + key);
            initData();
        } else {
            showLoginDialog();
        }
    }

    /**
     * Prepares the BLE flow before the user taps read card: the saved address, the UI handler, the
     * scan list, the frame length, the receiver for every reader reply, and the button listener.
     */
    private void initData() {
        mLastConnectedDevice = getSharedPreferences(GlobalData.File_Ble_Device_Name, Context.MODE_PRIVATE).getString(GlobalData.Ble_Device_Mac, "");
        UiThreadHandler = new Handler();
        showConnectingView();
        initBleSacnView();
        CmdHelper.initFrameLen(LEN, mContext);// 初始化蓝牙发送指令的帧长度
        // The filter lists exactly the actions that mGattUpdateReceiver branches on.
        registerAppReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        devicelist.clear();
        tvReadCard.setOnClickListener(readCardClickListener);
    }

    /**
     * The title-bar right button toggles the debug log panel.
     */
    @Override
    protected void onRightClick(View v) {
        if (ll_debug.getVisibility() == View.VISIBLE) {
            ll_debug.setVisibility(View.GONE);
        } else {
            ll_debug.setVisibility(View.VISIBLE);
        }
    }

    private void initBleSacnView() {
        mRlBleList = findViewById(R.id.rl_ble_scan_list);
        mListView = (ListView) findViewById(R.id.lv_ble_scan);
        mAdapter = new PopCommonAdapter(mContext, msgs);
        mListView.setAdapter(mAdapter);
    }

    private ListView mListView;
    private RelativeLayout mRlBleList;

    /**
     * Showing the list also refreshes the adapter, because the scan callback changes msgs
     * directly.
     */
    public void showSacnList(boolean isShow) {
        if (isShow) {
            mRlBleList.setVisibility(View.VISIBLE);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            mRlBleList.setVisibility(View.GONE);
        }
    }

    //绑定蓝牙读卡服务
    private void bindServiceConnAddress() {
        // BIND_AUTO_CREATE creates the service if needed. The connection callback then connects to
        // mDeviceMacAddress.
        Intent intent = new Intent(this, TopUpBluetoothLeService.class);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * On bind, initializes BLE in the service and connects to the selected address. The loading
     * dialog ends on both outcomes. A false connect result only gives a toast; no retry starts
     * here.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            isServiceBind = true;
            mBluetoothLeService = ((TopUpBluetoothLeService.LocalBinder) service)
                    .getService();
            if (!mBluetoothLeService.initializeBle()) {
                LogUtils.i("Unable to initialize Bluetooth");
                DialogHelper.endLoading();
            }
            boolean bl=mBluetoothLeService.connect(mDeviceMacAddress);
            LogUtils.i("mServiceConnection:"+bl);
            DialogHelper.endLoading();
            if (bl){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showShortToastCenter("蓝牙连接成功");
                    }
                });
            }else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showShortToastCenter("蓝牙连接失败");
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    /**
     * Actions are plain strings matched with equals in mGattUpdateReceiver. A new service
     * broadcast needs both an entry here and a branch there.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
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
     * Dot-animation phase for the connecting label, cycling 0 to 3.
     */
    private int begin = 0;
    /**
     * showScanView re-posts this every 800 ms, which forms the animation loop. runnableWait and
     * onPause remove it from handlerView.
     */
    Runnable runnableView = new Runnable() {
        @Override
        public void run() {
            showScanView();
        }
    };
    /**
     * Sets the read-card button text from msg.obj and shrinks it to size 14 while scanning.
     * runnableWait and onPause restore size 20 and the read-card label.
     */
    Handler handlerView = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            tvReadCard.setTextSize(14);
            tvReadCard.setText(msg.obj.toString());
        }
    };
    private String contentReadCard = "";

    /**
     * The first tap starts a LE search and the dot animation. It also schedules runnableWait for
     * 20 s later, which resets the button if no device was flagged as found. Further taps during
     * the scan only show a hint.
     */
    View.OnClickListener readCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isClickReadCard) {
                isClickReadCard = true;
                contentReadCard = getResources().getString(R.string.text_not_scan_device);
                initBleSearch();
                showScanView();
                devicelist.clear();
                handlerWait.postDelayed(runnableWait, 20000);
            } else {
                showLongToastCenter("请从搜索到的蓝牙设备列表中选择蓝牙设备（请确认蓝牙设备已经开启）");
            }
        }
    };

    //开始蓝牙扫描时的动画
    private void showScanView() {
        // Phase 3 wraps to 0 before the switch. The label therefore shows one, two, then three
        // dots and starts again.
        if (begin == 3) {
            begin = 0;
        }

        switch (begin) {
            case 0:
                begin = 1;
                contentReadCard = getResources().getString(R.string.text_connecting) + ".";
                break;
            case 1:
                begin = 2;
                contentReadCard = getResources().getString(R.string.text_connecting) + "..";
                break;
            case 2:
                begin = 3;
                contentReadCard = getResources().getString(R.string.text_connecting) + "...";
                break;
        }
        Message msg = new Message();
        msg.obj = contentReadCard;
        handlerView.sendMessage(msg);
        // Schedules the next animation frame 800 ms later.
        handlerView.postDelayed(runnableView, 800);
    }

    /**
     * Reads the phone's device name and installs the row-tap handler. It then empties both lists
     * and starts two LE scan rounds of 5000 ms each through the shared client.
     */
    private void initBleSearch() {
        myDeviceName = new BlueToothUtil(this).getMyDeviceName();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rejects a tapped row that has no matching entry in devicelist.
                if (position >= devicelist.size()) {
                    ToastUtils.showShort("设备似乎不可用，请重启蓝牙设备并重新扫描");
                    return;
                }
                DialogHelper.showLoading(QuanCunCardChargeByBleNewActivity.this, "正在连接蓝牙");
                bleDeviceName = devicelist.get(position).getName();
                mDeviceMacAddress = devicelist.get(position).getAddress();
                ClientManager.getClient().stopSearch();

                showSacnList(false);

                // Binding waits 1000 ms after the scan stops. An existing binding is removed
                // first, so onServiceConnected fires again and connects to the newly chosen
                // address.
                Handler her = new Handler();
                her.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isServiceBind) {
                            unbindService(mServiceConnection);
                            isServiceBind = false;
                        }
                        bindServiceConnAddress();
                    }
                }, 1000);
                // Saves the chosen address under the file and key that initData reads. commit
                // writes synchronously.
                SharedPreferences.Editor edit = getSharedPreferences(GlobalData.File_Ble_Device_Name, Context.MODE_PRIVATE).edit();
                edit.putString(GlobalData.Ble_Device_Mac, mDeviceMacAddress);
                edit.commit();
            }
        });
        // Both lists are cleared before a new scan so they stay index-aligned.
        if (devicelist != null && devicelist.size() > 0) {
            devicelist.clear();
        }
        msgs.clear();
        mAdapter.notifyDataSetChanged();
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(5000, 2).build();
        ClientManager.getClient().search(request, mSearchResponse);
    }

    private Handler handlerWait = new Handler();

    /**
     * Runs 20 s after the read-card tap. If isScanDevice is false at that moment, it stops the
     * search, ends the animation and restores the button so a new tap can start a fresh scan.
     */
    Runnable runnableWait = new Runnable() {
        @Override
        public void run() {
            if (!isScanDevice) {
                LogUtils.LogError("lenita", "11111 isScanDevice");
                isClickReadCard = false;
                isScanDevice = false;
                ClientManager.getClient().stopSearch();
                handlerWait.removeCallbacks(runnableWait);
                handlerView.removeCallbacks(runnableView);
                tvReadCard.setText(getResources().getString(R.string.text_read_card));
                tvReadCard.setTextSize(20);
            }
        }
    };

    /**
     * Leaving the screen stops the scan and animation and resets the read-card button.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ClientManager.getClient().stopSearch();
        isClickReadCard = false;
        isScanDevice = false;
        ClientManager.getClient().stopSearch();
        handlerWait.removeCallbacks(runnableWait);
        handlerView.removeCallbacks(runnableView);
        tvReadCard.setText(getResources().getString(R.string.text_read_card));
        tvReadCard.setTextSize(20);
    }

    @Override
    public void showConnectingView() {
        super.showConnectingView();
    }

    /**
     * Switches to the connected BLE layout and fills in the phone and reader names when they are
     * known.
     */
    public void goneConnectingView() {
        super.goneConnectingViewBle();
        LogUtils.LogError("lenita", "11111 ble goneConnectingView()");
        if (!TextUtils.isEmpty(myDeviceName)) {
            tvMyDevice.setText(myDeviceName);
        }
        if (!TextUtils.isEmpty(bleDeviceName)) {
            tvBleDevice.setText(bleDeviceName);
        }
    }

    /**
     * Ends a load as failed. It closes the progress dialog and opens the result screen in mode 2,
     * passing the card list and the account balance.
     */
    public void doQuancunFail() {
        LogUtils.LogError("lenita", "11111 doQuancunFail()");
        dismissTransferDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("mdls", (Serializable) mdls);
        openActivity(QuanCunCardChargeByBleNewActivity.this, 2,
                "", "", "", accountMoney, bundle);
    }

    /**
     * Step 1 checks the chosen amount and starts a load; any other step only advances the step
     * view. doNextTransferTips updates the progress display at each stage of the chain.
     */
    @Override
    public void onNextStep(int currStep) {
        LogUtils.LogError("lenita", "11111 currStep = " + currStep);
        if (currStep == 1) {
            String canStep = quanCunCardChargeNewFragment.isCanCharge();
            if (TextUtils.isEmpty(canStep)) {
                // mLoadMount and chargeMoney both take the fragment amount. The first feeds the
                // handshake and the balance arithmetic; the second goes to the success screen.
                mLoadMount = quanCunCardChargeNewFragment.getChargeMoney();
                chargeMoney = mLoadMount;
                LogUtils.LogError("lenita", "11111 chargeMoney =" + mLoadMount);
                if (!quanCunCardChargeNewFragment.canCharge) {
                    showShortToastCenter("要圈存的金额有误，请重新选择或输入");
                    return;
                }
                doNextStep(currStep);
                // The flag is set only after validation passes, so a rejected amount never arms
                // the failure paths.
                isQuancunStart = true;
                // Repair mode writes the card without any account transfer, so the chain starts at
                // once with command 196.
                if (isRepair) {
                    doNextTransferTips(1);
                    mBluetoothLeService.sendCmd(196);
                } else {
                    doNextTransferTips(1);
                    // When the card account holds less than the amount, the difference first comes
                    // from the main account. Example: a 50.00 load with cardAccountMoney 20.00
                    // gives num 30.0. The deduction request then goes out after 1000 ms. With
                    // 50.00 held, num is 0 and command 196 goes out at once.
                    double num = (StringUtils.Convert2Double(mLoadMount) - StringUtils.Convert2Double(cardAccountMoney));
                    if (num > 0.0) {
                        shouldTransferMoney = "" + StringToDoubleTwoDecimal("" + num);
                        LogUtils.LogError("lenita", "Ble - shouldTransferMoney = " + shouldTransferMoney);
                        doNextTransferTips(10);
                        handlerWait.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                submitCustAccountDeduct(formatTransferSubmitJsonString());
                            }
                        }, TIME_TIP_WAIT / 10);
                    } else {
                        // The card account already covers the amount, so the reader chain starts
                        // with the key-initialisation command 196.
                        mBluetoothLeService.sendCmd(196);
                    }
                }
            } else {
                showShortToastCenter(canStep);
            }
        } else {
            doNextStep(currStep);
        }
    }

    /**
     * Handles server replies by tag. A first chain covers the balance and half-record replies. A
     * second chain covers the load steps, card ownership and the deduction. Each success sends the
     * next reader command, and each failure shows the server message, leaving through
     * doQuancunFail when a load is running.
     */
    @Override
    public void OnHttpTaskComplete(String result, String tag) {
        super.OnHttpTaskComplete(result, tag);
        // When checkX rejects the reply, no tag is handled. An active load ends with a re-login
        // message.
        if (!checkX(result)) {
            if (isQuancunStart) {
                isQuancunStart = false;
                showLongToastCenter("登录账号已失效,请重试");
                doQuancunFail();
            }
            return;
        }
        // A balance reply updates the fragment and then requests the half-record list, so these
        // two requests run in that order.
        if (tag.equals(PayWS.myBalance)) {
            JSONObject jsonObject = JSONObject.parseObject(result);
            String success = FastJsonUtils.getString(jsonObject, "result");
            if ("true".equals(success)) {
                accountMoney = FastJsonUtils.getString(jsonObject, "accountBalance");
                quanCunCardChargeNewFragment.setAccountInfoAndTotalAccountMoney(accountName, accountMoney, cardAccountMoney);
                getCreditLoadHalfReocrds();

            } else {
                String msg = FastJsonUtils.getString(jsonObject, "message");
                showMsgQuanCunLongToast(msg);
            }
        } else if (tag.equals(PayWS.getCreditLoadHalfReocrds)) {
            JSONObject jsonObject = JSONObject.parseObject(result);
            String success = FastJsonUtils.getString(jsonObject, "result");
            if ("true".equals(success)) {
                LogUtils.LogError("lenita", "11111 PayWS.getCreditLoadHalfReocrds");
                getCreditLoadHalfReocrdsSuccess(jsonObject);
            } else {
                String msg = FastJsonUtils.getString(jsonObject, "message");
                showMsgQuanCunLongToast(msg);
            }
        }

        // Handshake reply to the card data from command 196. It stores the trade number and the
        // three command/MAC pairs, which happens even when result is false. On success it passes
        // the six key fields to the reader as command 197.
        boolean isHandshake = tag.equals(PayWS.handshake);
        if (isHandshake) {
            LogUtils.i(PayWS.handshake + ":" + result);

            JSONObject jsonObject = JSONObject.parseObject(result);

            etcTradeNo = FastJsonUtils.getString(jsonObject, "etcTradeNo");

            String workKeyDes = FastJsonUtils.getString(jsonObject, "workKeyDes");
            String workKeyMd = FastJsonUtils.getString(jsonObject, "workKeyMd");
            String macKeyDes = FastJsonUtils.getString(jsonObject, "macKeyDes");
            String macKeyMd = FastJsonUtils.getString(jsonObject, "macKeyMd");
            String challenge = FastJsonUtils.getString(jsonObject, "challenge");
            String signature = FastJsonUtils.getString(jsonObject, "signature");

            read0015file_cmd = FastJsonUtils.getString(jsonObject, "read0015file_cmd");
            read0015file_mac = FastJsonUtils.getString(jsonObject, "read0015file_mac");

            creditloadInit_cmd = FastJsonUtils.getString(jsonObject, "creditloadInit_cmd");
            creditloadInit_mac = FastJsonUtils.getString(jsonObject, "creditloadInit_mac");

            creditloadcheck_cmd = FastJsonUtils.getString(jsonObject, "creditloadCheck_cmd");
            creditloadcheck_mac = FastJsonUtils.getString(jsonObject, "creditloadCheck_mac");

            // result is checked only after every field has been read, so a failed reply still
            // overwrites the stored pairs.
            if (FastJsonUtils.getString(jsonObject, "result").equals("true")) {
                doNextTransferTips(4);
                mBluetoothLeService.sendVerifyCmd(197, new String[]{workKeyDes, workKeyMd, macKeyDes, macKeyMd, challenge, signature});
            } else {
                if (isQuancunStart) {
                    isQuancunStart = false;
                    String message = FastJsonUtils.getString(jsonObject, "message");
                    if (!TextUtils.isEmpty(message)) {
                        showMsgQuanCunLongToast("国密认证失败:" + message + "。请拔卡重试");
                    } else {
                        showMsgQuanCunLongToast("国密认证失败,请拔卡重试");
                    }
                    doQuancunFail();
                }
            }
        } else {
            // creaditLoadCheck reply. In the shown chain it is requested only in repair mode, from
            // the 1048584 callback.
            if (PayWS.creaditLoadCheck.equals(tag)) {
                JSONObject jsonObject = JSONObject.parseObject(result);

                if (FastJsonUtils.getString(jsonObject, "result").equals("true")) {
                    // Repair mode marks the load as succeeded before the card is written. It shows
                    // progress 8 now and 7 after 500 ms; the init command below goes out
                    // immediately in both modes.
                    if (isRepair) {
                        isQuancunSuccess = true;
                        doNextTransferTips(8);
                        showLongToastCenter("半条流水修复中,正在重新写卡，请稍后...");
                        handlerWait.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                QuanCunCardChargeByBleNewActivity.this.doNextTransferTips(7);
                                LogUtils.LogError("lenita", "ble - 圈存校验完成开始发送圈存请求");
                            }
                        }, 500);
                    } else {
                        QuanCunCardChargeByBleNewActivity.this.doNextTransferTips(7);
                    }
                    // Sends the stored init pair as command 1048581. Its reply leads to the
                    // creditLoadcmd request.
                    if (!TextUtils.isEmpty(creditloadInit_cmd) && !TextUtils.isEmpty(creditloadInit_mac)) {
                        LogUtils.i("发送圈存初始化指令");
                        mBluetoothLeService.sendVerifyCmd(1048581, creditloadInit_cmd + creditloadInit_mac);
                    } else {
                        if (isQuancunStart) {
                            isQuancunStart = false;
                            showLongToastCenter("未能获取圈存初始化指令。请拔卡重试");
                            doQuancunFail();
                        }
                    }
                } else {
                    if (isQuancunStart) {
                        isQuancunStart = false;
                        String message = FastJsonUtils.getString(jsonObject, "message");
                        LogUtils.LogError("lenita", "PayWS.creaditLoadCheck message =" + message);
                        if (!TextUtils.isEmpty(message)) {
                            showMsgQuanCunLongToast("圈存校验失败:" + message);
                        } else {
                            showMsgQuanCunLongToast("圈存校验失败,请拔卡重试");
                        }
                        doQuancunFail();
                    }
                }
            } else if (tag.equals(PayWS.readFile0015)) {
                LogUtils.i(PayWS.readFile0015 + ":" + result);
                JSONObject jsonObject = JSONObject.parseObject(result);
                if (FastJsonUtils.getString(jsonObject, "result").equals("true")) {
                    LogUtils.i(PayWS.readFile0015 + ":" + result);
                    etcTradeNo = FastJsonUtils.getString(jsonObject, "etcTradeNo");
                    String cmd = FastJsonUtils.getString(jsonObject, "cmd");
                    String cmd_mac = FastJsonUtils.getString(jsonObject, "cmd_mac");
                    mBluetoothLeService.sendVerifyCmd(1048580, cmd + cmd_mac);
                } else {
                    if (isQuancunStart) {
                        isQuancunStart = false;
                        String message = FastJsonUtils.getString(jsonObject, "message");
                        if (!TextUtils.isEmpty(message)) {
                            showMsgQuanCunLongToast("获取0015目录指令失败:" + message + "。请拔卡重试");
                        } else {
                            showMsgQuanCunLongToast("获取0015目录指令失败，请拔卡重试");
                        }
                        doQuancunFail();
                    }
                }
            } else if (tag.equals(PayWS.checkFile0015)) {
                LogUtils.i(PayWS.checkFile0015 + ":" + result);
                JSONObject jsonObject = JSONObject.parseObject(result);
                if (FastJsonUtils.getString(jsonObject, "result").equals("true")) {
                    LogUtils.i(PayWS.checkFile0015 + ":" + result);
                    etcTradeNo = FastJsonUtils.getString(jsonObject, "etcTradeNo");

                    FastJsonUtils.getString(jsonObject, "cardNo");

                    // An empty chargeMoney only schedules finish in 3 s. The statements below
                    // still run.
                    if (TextUtils.isEmpty(chargeMoney)) {
                        showShortToastCenter("没有选择充值金额，即将退出...");
                        UiThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 3000);
                    }

                    quanCunCardChargeNewFragment.setChargeMoney(chargeMoney);

                    if (!TextUtils.isEmpty(creditloadInit_cmd) && !TextUtils.isEmpty(creditloadInit_mac)) {
                        LogUtils.i("发送圈存初始化指令");
                        mBluetoothLeService.sendVerifyCmd(1048581, creditloadInit_cmd + creditloadInit_mac);
                    } else {
                        if (isQuancunStart) {
                            isQuancunStart = false;
                            showLongToastCenter("未能获取圈存初始化指令。请拔卡重试");
                            doQuancunFail();
                        }
                    }

                } else {
                    if (isQuancunStart) {
                        isQuancunStart = false;
                        String message = FastJsonUtils.getString(jsonObject, "message");
                        if (!TextUtils.isEmpty(message)) {
                            showMsgQuanCunLongToast("校验0015指令失败:" + message + "。请拔卡重试");
                        } else {
                            showMsgQuanCunLongToast("校验0015指令失败，请拔卡重试");
                        }
                        doQuancunFail();
                    }
                }
            } else if (tag.equals(PayWS.creaditLoadInit)) {
                LogUtils.i(PayWS.creaditLoadInit + ":" + result);
                JSONObject jsonObject = JSONObject.parseObject(result);
                if (FastJsonUtils.getString(jsonObject, "result").equals("true")) {

                    etcTradeNo = FastJsonUtils.getString(jsonObject, "etcTradeNo");
                    String cmd = FastJsonUtils.getString(jsonObject, "cmd");
                    String cmd_mac = FastJsonUtils.getString(jsonObject, "cmd_mac");
                    LogUtils.i("发送圈存初始化指令");
                    mBluetoothLeService.sendVerifyCmd(1048581, cmd + cmd_mac);
                } else {
                    if (isQuancunStart) {
                        isQuancunStart = false;
                        String message = FastJsonUtils.getString(jsonObject, "message");
                        if (!TextUtils.isEmpty(message)) {
                            showMsgQuanCunLongToast("获取圈存初始化指令失败:" + message + "。请拔卡重试");
                        } else {
                            showMsgQuanCunLongToast("获取圈存初始化指令失败，请拔卡重试");
                        }
                        doQuancunFail();
                    }
                }
            } else if (tag.equals(PayWS.creditLoadcmd)) {
                LogUtils.i(PayWS.creditLoadcmd + ":" + result);
                JSONObject jsonObject = JSONObject.parseObject(result);
                if (FastJsonUtils.getString(jsonObject, "result").equals("true")) {
                    // Outside repair mode, the loaded amount is subtracted from the displayed card
                    // account. Example: cardAccountMoney 50.00 minus mLoadMount 50.00 leaves 0.0.
                    if (!isRepair) {
                        cardAccountMoney = "" + StringToDoubleTwoDecimal("" + (StringUtils.Convert2Double(cardAccountMoney) - StringUtils.Convert2Double(mLoadMount)));
                        quanCunCardChargeNewFragment.setAccountInfoAndTotalAccountMoney(accountName, accountMoney, cardAccountMoney);
                    }
                    etcTradeNo = FastJsonUtils.getString(jsonObject, "etcTradeNo");
                    String cmd = FastJsonUtils.getString(jsonObject, "cmd");
                    String cmd_mac = FastJsonUtils.getString(jsonObject, "cmd_mac");
                    mBluetoothLeService.sendVerifyCmd(1048582, cmd + cmd_mac);
                } else {
                    if (isQuancunStart) {
                        isQuancunStart = false;
                        String message = FastJsonUtils.getString(jsonObject, "message");
                        if (!TextUtils.isEmpty(message)) {
                            showMsgQuanCunLongToast("获取圈存指令失败:" + message + "。请拔卡重试");
                        } else {
                            showMsgQuanCunLongToast("获取圈存指令失败，请拔卡重试");
                        }
                        doQuancunFail();
                    }
                }
            } else if (tag.equals(PayWS.creaditLoadConfirmSE)) {
                LogUtils.i(QuancunWS.storeconfirm_url + ":" + result);
                JSONObject jsonObject = JSONObject.parseObject(result);
                if (FastJsonUtils.getString(jsonObject, "result").equals("true")) {
                    etcTradeNo = FastJsonUtils.getString(jsonObject, "etcTradeNo");
                    FastJsonUtils.getString(jsonObject, "beforeLoadBalance");
                    FastJsonUtils.getString(jsonObject, "cardNo");
                    FastJsonUtils.getString(jsonObject, "loadAmount");
                    FastJsonUtils.getString(jsonObject, "afterLoadBalance");
                    String loadStatus = FastJsonUtils.getString(jsonObject, "loadStatus");
                    if (loadStatus.equals("00")) {
                        doNextTransferTips(6);
                        LogUtils.i("圈存确认成功");
                        isQuancunSuccess = true;
                        dismissTransferDialog();
                        doNextStep(2);
                        mBluetoothLeService.sendDirectCmd(1048577);
                    } else if (loadStatus.equals("13")) {
                        if (isQuancunStart) {
                            isQuancunStart = false;
                            showShortToastCenter("写卡状态未明");
                            dismissTransferDialog();
                        }
                    } else if (loadStatus.equals("14")) {
                        //红卡返回，认为是写卡失败
                        isQuancunStart = false;
                        // Clears the flag unconditionally, unlike the "13" branch, and dismisses
                        // the dialog without opening the failure screen.
                        showShortToastCenter("圈存失败：" + "写卡失败。请拔卡重试");
                        dismissTransferDialog();
                    } else {
                        //状态位 非 00、13、14时走这里
                        showShortToastCenter("圈存失败：" + "写卡状态超出预期。请拔卡重试");
                        doQuancunFail();
                    }

                } else {
                    if (isQuancunStart) {
                        isQuancunStart = false;
                        String message = FastJsonUtils.getString(jsonObject, "message");
                        if (!TextUtils.isEmpty(message)) {
                            showMsgQuanCunLongToast("圈存确认接口返回失败:" + message + ",请拔卡重试");
                        } else {
                            showMsgQuanCunLongToast("圈存确认接口返回失败，请拔卡重试");
                        }
                        doQuancunFail();
                    }
                }
            } else if (tag.equals(CardAccountWS.checkCardAndEtcAccount)) {
                isBleCardBelongUser = false;
                boolean isNeedReturn = true;// 校验返回其他错误时退出
                JSONObject jsonObject = JSONObject.parseObject(result);
                String msg = jsonObject.getString("message");
                if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                    isBleCardBelongUser = true;
                    isNeedReturn = false;
                } else {
                    // TextUtils.isEmpty also covers a missing message, so a false result without a
                    // message stays on the screen.
                    if (TextUtils.isEmpty(msg) || msg.contains("不在该ETC账户下")) {
                        isNeedReturn = false;
                    }
                }

                quanCunCardChargeNewFragment.setChargeBtnEnable(isBleCardBelongUser);

                if (isNeedReturn) {
                    showLongToastCenter(msg + "请重新读卡");
                    finish();
                } else {
                    quanCunCardChargeNewFragment.setChargeBtnEnable(isBleCardBelongUser);
                    // Dismisses any open tip dialog before creating the new one, so at most one is
                    // kept in tipClickDismissDialog.
                    if (!isBleCardBelongUser) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (tipClickDismissDialog != null) {
                                    tipClickDismissDialog.dismiss();
                                    tipClickDismissDialog = null;
                                }
                                String str = "卡号：" + cardNumber + ",请检查该卡片是否已经绑定账户（非账户下的卡片无法进行圈存）";
                                tipClickDismissDialog = new TipClickDismissDialog(QuanCunCardChargeByBleNewActivity.this, str);
                            }
                        });
                        return;
                    }
                    // 设置卡相关的数据

                    if (mdls != null && mdls.size() > 0) {
                        cardMDL = mdls.get(0);
                    }
                    if (cardMDL != null) {
                        accountName = !TextUtils.isEmpty(cardMDL.getCustName()) ? cardMDL.getCustName() : "";
                    }
                    LogUtils.LogError("lenita", "11111 goneConnectingView() custName = " + accountName);
                    // On the UI thread, marks the reader as connected, shows the device names,
                    // fills the account figures and asks the fragment for the account balance.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            doBleHavebeenConnectStep();
                            goneConnectingView();
                            quanCunCardChargeNewFragment.setBleHavebeenConnect(true);
                            quanCunCardChargeNewFragment.setAccountInfoAndTotalAccountMoney(accountName, accountMoney, cardAccountMoney);
                            quanCunCardChargeNewFragment.getAccountBalance();
                        }
                    });
                }
            } else if (tag.equals(CardAccountWS.CustAccountDeduct)) {
                JSONObject jsonObject = JSONObject.parseObject(result);
                if ("true".equals(FastJsonUtils.getString(jsonObject, "resultTrage"))) {
                    String value = FastJsonUtils.getString(jsonObject, cardNumber);
                    String[] values = value.split(":");
                    // A value without exactly one colon ends the load without the failure screen.
                    if (values.length == 2) {
                        shouldTransferMoney = values[0];
                        cardAccountMoney = values[1];
                        LogUtils.LogError("lenita", "shouldTransferMoney = " + shouldTransferMoney + ", cardAccountMoney = " + cardAccountMoney);
                        accountMoney = "" + StringToDoubleTwoDecimal("" + (StringUtils.Convert2Double(accountMoney) - StringUtils.Convert2Double(shouldTransferMoney)));
                        quanCunCardChargeNewFragment.setAccountInfoAndTotalAccountMoney(accountName, accountMoney, cardAccountMoney);
                        // Continues only when the card account now covers the amount; otherwise
                        // the load stops without the failure screen.
                        if (StringToDoubleTwoDecimal(cardAccountMoney) >= StringToDoubleTwoDecimal(mLoadMount)) {
                            mBluetoothLeService.sendCmd(196);
                        } else {
                            isQuancunStart = false;
                            dismissTransferDialog();
                            showLongToastCenter("**圈存返回错误**");
                        }
                    } else {
                        isQuancunStart = false;
                        dismissTransferDialog();
                        showLongToastCenter("**圈存返回错误**");
                    }
                } else {
                    showShortToastCenter(FastJsonUtils.getString(jsonObject, "resultMsg"));
                    if (isQuancunStart) {
                        isQuancunStart = false;
                        doQuancunFail();
                    }
                }
            }
        }
    }

    String myDeviceName = "";
    String bleDeviceName = "";

    boolean isScanDevice = false;

    /**
     * Scan callbacks. A found device is kept only if its address is new and its name is non-empty
     * and not yet listed. Stop and cancel reset the scan flags.
     */
    private final SearchResponse mSearchResponse = new SearchResponse() {
        @Override
        public void onSearchStarted() {
            BluetoothLog.w("MainActivity.onSearchStarted");
        }

        @Override
        public void onDeviceFounded(final SearchResult device) {
            final BluetoothDevice btDevice = device.device;
            for (BluetoothDevice listDevice : devicelist) {
                if (btDevice.getAddress().equals(listDevice.getAddress())) {
                    return;
                }
            }

            if (!TextUtils.isEmpty(btDevice.getName())) {
                // Two readers with the same name appear once only, because the name is also
                // checked against msgs.
                if (!msgs.contains(btDevice.getName())) {
                    LogUtils.i("onLeScan:" + btDevice.getAddress());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            devicelist.add(btDevice);
                            msgs.add(btDevice.getName());
                            showSacnList(true);
                            // The list is never empty right after an add, so this sets
                            // isScanDevice to true, which stops runnableWait from resetting the
                            // button.
                            isScanDevice = devicelist.size() == 0 ? false : true;
                        }
                    });
                }
            }
        }

        @Override
        public void onSearchStopped() {
            BluetoothLog.w("MainActivity.onSearchStopped");
            isClickReadCard = false;
            isScanDevice = false;
        }

        @Override
        public void onSearchCanceled() {
            BluetoothLog.w("MainActivity.onSearchCanceled");
            isClickReadCard = false;
            isScanDevice = false;
            ClientManager.getClient().stopSearch();
        }
    };

    /**
     * Handles the service broadcasts. Setup goes: services discovered, notifications enabled, init
     * success, command 162. Data broadcasts carry a CmdReceiveData whose cmdType names the command
     * that the bytes answer.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Notifications are enabled only after service discovery, because the GATT
            // characteristics are unknown before that.
            if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                boolean setval = mBluetoothLeService.setNotificationWay();
                LogUtils.i("mBluetoothLeService.setNotificationWay():" + setval);
            } else if ("ACTION_ACTIVITY_TRANSFER_EXCEPTIONS".equals(action)) {
                showShortToastCenter("蓝牙连接提示信息："+"圈存错误，即将退出，请拔卡重试");
                UiThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 3000);
            } else if ("ACTION_ACTIVITY_RESP_INIT_SUCCESS".equals(action)) {
                LogUtils.i("send cmd_a2");
                String t = getResources().getString(R.string.text_device_start_connect);
                showShortToastCenter("蓝牙连接提示信息："+t);
                // Sends the link command 162. Its reply sets the reader's frame length and starts
                // the first balance read.
                mBluetoothLeService.sendCmd(162);
                LogUtils.i("ACTION_RESP_INIT_SUCCESS");
            } else if ("ACTION_ACTIVITY_STATE_DISCONNECTED".equals(action)) {
                // Post-decrement: starting from 3, retries run while the value read is 3, 2 and 1,
                // and the fourth disconnect exits. After a 162 reply the value is 0, so the first
                // disconnect exits.
                if (reConnectTimes-- > 0) {
                    boolean bl=mBluetoothLeService.connect(mDeviceMacAddress);
                    LogUtils.i("mServiceConnection:"+bl);
                    if (bl){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showShortToastCenter("蓝牙连接成功");
                            }
                        });
                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showShortToastCenter("蓝牙连接失败");
                            }
                        });
                    }
                } else {
                    showShortToastCenter("蓝牙连接提示信息："+"设备已与手机断开连接，即将退出...");
                    UiThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 3000);
                }

            } else if ("ACTION_ACTIVITY_STATE_LOG".equals(action)) {
                // Appends each log line and forces the debug panel open.
                Bundle bundle = intent.getExtras();
                String mlog = bundle.getString("log");
                debug_log += "\n" + mlog;
                if (ll_debug.getVisibility() != View.VISIBLE)
                    ll_debug.setVisibility(View.VISIBLE);

                tv_log.setText(debug_log);
            } else if ("ACTION_ACTIVITY_RECEIVCE_DATA_COMPLETE".equals(action)) {//蓝牙返回接受指令的响应
                // The reply object comes from the Serializable extra. respData needs at least two
                // bytes for the status check that follows.
                Bundle bundle = intent.getExtras();
                CmdReceiveData receiveData = (CmdReceiveData) bundle
                        .getSerializable("EXTRA_CMD_RECEIVCE_DATA");
                LogUtils.i("ACTION_RECEIVCE_DATA_COMPLETE receiveData:" + receiveData.toString());

                int cmdType = receiveData.getCmdType();
                //单片机返回的数据
                byte[] respData = receiveData.getData();
                // Byte 1 is the status for every command type and is checked before the switch.
                // Any non-zero value stops here and ends an active load with a toast, without the
                // failure screen.
                if (respData[1] != 0x00) {
                    LogUtils.e("!=0");
                    if (isQuancunStart) {
                        isQuancunStart = false;
                        showShortToastCenter("蓝牙连接提示信息："+"圈存失败，请拔卡重试（指令返回错误）");
                        dismissTransferDialog();
                    }
                    return;
                }
                switch (cmdType) {
                    case 162://发送链接指令返回
                        // Byte 0 must equal the expected reply tag. On a mismatch the reply is
                        // logged and dropped, and no next step is sent.
                        if (respData[0] != (byte) 0xB2) {
                            LogUtils.e("!=178");
                            return;
                        }
                        // The link is established, so the reconnect budget is zeroed.
                        reConnectTimes = 0;
                        // Byte 3 minus 5 becomes the new frame length. Example: 0x60 (96) gives
                        // 91.
                        int rfRespLen = (respData[3] & 0xff) - 5;
                        LogUtils.i("帧长度:" + rfRespLen);
                        CmdHelper.initFrameLen(rfRespLen, mContext);
                        // First balance read after connecting. isQuancunStart is false here, so
                        // its reply goes on to read the card number.
                        mBluetoothLeService.sendDirectCmd(1048577);
                        break;
                    case 196://初始化身份校验主密钥指令返回
                        String respInit = TopUpUtil.bytes2HexString(respData);
                        LogUtils.e("CMD_C4---" + respInit);
                        // Offsets are in hex characters, two per byte. SE is bytes 5–12, R1 bytes
                        // 13–28, S1 from byte 29 up to the last byte, and A1 the last byte.
                        // Example: an 80-character reply gives S1 characters 58–77 and A1
                        // characters 78–79.
                        String SE = respInit.substring(10, 26);
                        String R1 = respInit.substring(26, 58);
                        String S1 = respInit.substring(58, respInit.length() - 2);
                        String A1 = respInit.substring(respInit.length() - 2, respInit.length());
                        LogUtils.i("SE:" + SE);
                        LogUtils.i("R1:" + R1);
                        LogUtils.i("S1:" + S1);
                        LogUtils.i("A1:" + A1);

                        doNextTransferTips(2);
                        // Sends the four parts and mLoadMount to the top-up endpoint under the
                        // handshake tag.
                        doAllUrlRequest(PayWS.https_url + PayWS.quancun_url,
                                PayWS.handshakeParams(key, secret, R1, SE, S1, A1, mLoadMount, "112233445566", ""), PayWS.handshake);

                        break;
                    case 197://国密认证指令发送后的回应
                        if (respData[0] != (byte) 0xB6) {
                            LogUtils.e("!=182");
                            return;
                        }

                        LogUtils.i("c5指令回复--success");

                        // After key verification succeeds, file 0015 is read using the pair stored
                        // from the handshake.
                        if (!TextUtils.isEmpty(read0015file_cmd) && !TextUtils.isEmpty(read0015file_mac)) {
                            mBluetoothLeService.sendVerifyCmd(1048580, read0015file_cmd + read0015file_mac);
                        } else {
                            if (isQuancunStart) {
                                isQuancunStart = false;
                                showLongToastCenter("未能获取0015目录指令，请拔卡重试");
                                doQuancunFail();
                            }
                        }
                        break;
                    case 1048580://读取0015文件指令发送后的回调
                        LogUtils.i("获取根目录下0015文件指令发送后的回调---" + TopUpUtil.bytes2HexString(respData));
                        // getInstructionResp gives the card answer as hex. The last 8 characters
                        // (4 bytes) are the MAC and the rest is the file data.
                        String file0015data = TopUpUtil.getInstructionResp(respData);
                        file0015 = file0015data.substring(0, file0015data.length() - 8);
                        file0015_mac = file0015data.substring(file0015data.length() - 8, file0015data.length());
                        LogUtils.i("file0015:" + file0015);
                        LogUtils.i("file0015_mac:" + file0015_mac);
                        // An empty amount only schedules finish in 3 s. The check command below is
                        // still sent.
                        if (TextUtils.isEmpty(mLoadMount)) {
                            showShortToastCenter("没有选择充值金额,即将退出");
                            UiThreadHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 3000);
                        }

                        // The next step is the credit-load check command 1048584, using the
                        // handshake pair.
                        if (!TextUtils.isEmpty(creditloadcheck_cmd) && !TextUtils.isEmpty(creditloadcheck_mac)) {
                            LogUtils.i("发送圈存校验指令");
                            mBluetoothLeService.sendVerifyCmd(1048584, creditloadcheck_cmd + creditloadcheck_mac);
                        } else {
                            if (isQuancunStart) {
                                isQuancunStart = false;
                                showLongToastCenter("未能获取圈存校验指令。请拔卡重试");
                                doQuancunFail();
                            }
                        }

                        break;
                    case 1048577://读取卡余额

                        // Balance reply. It serves both the first read after connecting and the
                        // closing read after a confirmed load.
                        if (respData[0] != (byte) 0xB3) {
                            LogUtils.e("!=179");
                            return;
                        }

                        String respStart = TopUpUtil.bytes2HexString(respData);
                        // Data length, little-endian, from byte 3 (low) and byte 4 (high).
                        // Example: "1000" there gives 16 + 0×256 = 16. A value below 8 means no
                        // card answered, and a tip asks for the card to be inserted.
                        int mByteLen0015data = Integer.parseInt(respStart.substring(6, 8), 16) + Integer.parseInt(respStart.substring(8, 10), 16) * 256;
                        if (mByteLen0015data < 8) {
                            if (tipClickDismissDialog != null) {
                                tipClickDismissDialog.dismiss();
                                tipClickDismissDialog = null;
                            }
                            tipClickDismissDialog = new TipClickDismissDialog(QuanCunCardChargeByBleNewActivity.this, "读卡不成功，请确认读卡器中已经放入卡");
                            return;
                        }

                        String m = TopUpUtil.getCardBalance(respData);
                        cardMoney = m;
                        LogUtils.i("card Balance:" + m);
                        // With the flag set, this is the closing read after status "00". The flag
                        // is cleared, command 195 is sent, and the success fragment gets the
                        // balance, number and amount. Otherwise the card number is read next.
                        if (isQuancunStart) {
                            isQuancunStart = false;
                            mBluetoothLeService.sendCmd(195);

                            quancunSuccessFragment.setCardMoney(cardMoney);
                            quancunSuccessFragment.setCardNumber(cardNumber);
                            quancunSuccessFragment.setChargeMoney(chargeMoney);
                        } else {
                            mBluetoothLeService.sendDirectCmd(1048578);
                        }

                        break;
                    case 1048578://蓝牙获取卡信息
                        if (respData[0] != (byte) 0xB3) {
                            LogUtils.e("!=179");
                            return;
                        }

                        // Card number is the area code followed by the number, both parsed from
                        // the same reply.
                        String cardNo = TopUpUtil.getCardNumber(respData).getCardArea() + TopUpUtil.getCardNumber(respData).getCardNumber();
                        cardNumber = cardNo;
                        LogUtils.i("0015data:" + Util.ByteArrayToHexString(respData));
                        LogUtils.i("card number:" + cardNo);
                        quanCunCardChargeNewFragment.setCradInfo(cardNumber, cardMoney);
                        LogUtils.LogError("lenita", "11111 ble cardNumber =" + cardNumber);
                        // Starts the ownership check; its reply is handled in the
                        // checkCardAndEtcAccount branch.
                        getIsCardInUser(cardNumber);
                        break;
                    case 1048581://圈存初始化指令发送后的回调
                        LogUtils.i("圈存初始化指令发送后的回应---" + TopUpUtil.bytes2HexString(respData));
                        // Splits the init reply into data and a 4-byte MAC. With the file 0015
                        // data, trade number and order data, it requests the credit-load command.
                        // Missing file 0015 data ends the load.
                        String respInitIssue = TopUpUtil.getInstructionResp(respData);
                        String initResp = respInitIssue.substring(0, respInitIssue.length() - 8);
                        String initResp_mac = respInitIssue.substring(respInitIssue.length() - 8, respInitIssue.length());
                        LogUtils.i("initResp:" + initResp);
                        LogUtils.i("initResp_mac:" + initResp_mac);

                        LogUtils.i("mSessionId:" + mSessionId);
                        LogUtils.i("key:" + key);
                        LogUtils.i("调用圈存接口");
                        if (!TextUtils.isEmpty(file0015) && !TextUtils.isEmpty(file0015_mac)) {
                            doNextTransferTips(5);
                            doAllUrlRequest(PayWS.https_url + PayWS.quancun_url,
                                    PayWS.creaditLoadcmdParams(key, secret, etcTradeNo,
                                            initResp, initResp_mac,
                                            "02", "105",
                                            file0015, file0015_mac, creditOrderNo, requestType, "", ""), PayWS.creditLoadcmd);
                        } else {
                            if (isQuancunStart) {
                                isQuancunStart = false;
                                showLongToastCenter("未能获取到读取0015文件信息");
                                doQuancunFail();
                            }
                        }
                        break;

                    case 1048582://圈存指令发送后的回调
                        LogUtils.i("圈存指令发送后的回应---" + TopUpUtil.bytes2HexString(respData));
                        // Card answer to the credit-load command. It is forwarded with its MAC to
                        // the confirm endpoint.
                        String creditloadReSe = TopUpUtil.getInstructionResp(respData);
                        creditloadResp = creditloadReSe.substring(0, creditloadReSe.length() - 8);
                        creditloadResp_mac = creditloadReSe.substring(creditloadReSe.length() - 8, creditloadReSe.length());
                        LogUtils.i("creditloadResp:" + creditloadResp);
                        LogUtils.i("creditloadResp_mac:" + creditloadResp_mac);

                        LogUtils.i("调用圈存确认接口");
                        doAllUrlRequest(PayWS.https_url + PayWS.quancun_url,
                                PayWS.creaditLoadConfirmSEParams(key, secret,
                                        etcTradeNo, creditloadResp, creditloadResp_mac, ""),
                                PayWS.creaditLoadConfirmSE);
                        break;
                    case 1048584://圈存校验指令发送后的回调
                        final String checkRespInit = TopUpUtil.getInstructionResp(respData);
                        // Repair mode sends the check data to the server after 1000 ms and waits
                        // for the creaditLoadCheck reply. Normal mode sets progress 7 and sends
                        // the init command directly. The split runs inside the delayed runnable,
                        // so checkRespInit is final in order to be captured.
                        if (isRepair) {
                            LogUtils.LogError("lenitaQQ", "ble - 调用了圈存校验接口");
                            doNextTransferTips(9);
                            handlerWait.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    String checkResp = checkRespInit.substring(0, checkRespInit.length() - 8);
                                    String checkResp_mac = checkRespInit.substring(checkRespInit.length() - 8, checkRespInit.length());
                                    doAllUrlRequest(PayWS.https_url + PayWS.quancun_url,
                                            PayWS.creaditLoadCheckParams(key, secret, etcTradeNo, checkResp, checkResp_mac,
                                                    "02", "105", file0015, file0015_mac, cardNumber),
                                            PayWS.creaditLoadCheck);
                                }
                            }, 1000);
                            break;
                        }
                        LogUtils.LogError("lenitaQQ", "ble - 调用了圈存请求");
                        doNextTransferTips(7);
                        if (!TextUtils.isEmpty(creditloadInit_cmd) && !TextUtils.isEmpty(creditloadInit_mac)) {
                            LogUtils.i("发送圈存初始化指令");
                            mBluetoothLeService.sendVerifyCmd(1048581, creditloadInit_cmd + creditloadInit_mac);
                        } else {
                            if (isQuancunStart) {
                                isQuancunStart = false;
                                showLongToastCenter("未能获取圈存初始化指令。请拔卡重试");
                                dismissTransferDialog();
                                doQuancunFail();
                            }
                        }
                        break;

                    default:
                        break;

                }
            }
        }
    };

    /**
     * A network-level failure closes the dialog and sends an active load to the failure screen.
     */
    @Override
    public void OnHttpNetWork(String result) {
        dismissTransferDialog();
        if (isQuancunStart) {
            isQuancunStart = false;
            doQuancunFail();
        }
    }

    /**
     * The network toast is always shown. An active load also gets its own toast and the failure
     * screen.
     */
    @Override
    public void OnHttpFailure(String strMsg) {
        LogUtils.e("OnHttpFailure:" + strMsg);

        if (isQuancunStart) {
            isQuancunStart = false;
            dismissTransferDialog();
            showLongToastCenter("网络异常，请重试");
            doQuancunFail();
        }
        showLongToastCenter("网络异常，请退出重试");
    }

    /**
     * The service is unbound only when isServiceBind is set.
     */
    @Override
    protected void onDestroy() {
        if (isServiceBind) {
            unbindService(mServiceConnection);
        }
        if (mGattUpdateReceiver != null) {
            try {
                unregisterReceiver(mGattUpdateReceiver);
            } catch (IllegalArgumentException e) {
                // 未登录时广播接收器未注册
                LogUtils.e("unregisterReceiver:" + e.getMessage());
            }
        }
        super.onDestroy();
    }

    /**
     * Needs the logged-in user's bind id. Without a user no request is sent, and the flow stops
     * after the card number is shown.
     */
    private void getIsCardInUser(String cardNumber) {
        if (CurrApplication.user != null) {
            doRequest(CardAccountWS.url, CardAccountWS.checkCardAndEtcAccount(cardNumber, CurrApplication.user.getBindId()), CardAccountWS.checkCardAndEtcAccount);
        }
    }

    /**
     * Records whether coarse location was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION) {
            requestPermissions = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * 若用户拒绝定位授权，则无法进行蓝牙扫描，弹窗告知
     */
    private void showNeedPermissionsDialog() {
        // Built once and shown again on later calls. It is not cancelable, so only its two buttons
        // close it.
        if (needPermissionsDialog == null) {
            needPermissionsDialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("需要你的位置信息以进行读卡或圈存！").
                    setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setCancelable(false).show();
        } else {
            needPermissionsDialog.show();
        }
    }

    /**
     * Always false; this screen reads the card through the BLE reader.
     */
    @Override
    public boolean isOpenNfc() {
        return false;
    }

}
