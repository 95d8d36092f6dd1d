/*
 * Runs an ETC card top-up ("圈存") through a Bluetooth LE card reader, as a variant of its parent
 * activity with NFC turned off. Tapping the read-card button scans for named BLE devices. Picking
 * one binds TopUpBluetoothLeService, whose broadcasts deliver device replies to
 * mGattUpdateReceiver. The command type of each reply chooses the next device command or HTTP
 * call, so the steps run in a fixed order: handshake, serial check, balance, card number, account
 * check, load init, server check, load, write, re-read and confirm. Fields such as cardNumber,
 * cardSern, challenge, mac1, tac and etcTradeNo carry values from device replies to server calls
 * and back, and isQuancunStart marks a running top-up so that an error ends it only once.
 */
package com.belrero.gxetc.quancunActivitryV2;

import android.Manifest;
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
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.inuker.bluetooth.library.utils.BluetoothLog;
import com.lidroid.xutils.http.RequestParams;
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
import com.belrero.gxetc.quancun.TlvUtils;
import com.belrero.gxetc.quancun.TopUpBluetoothLeService;
import com.belrero.gxetc.utils.BlueToothUtil;
import com.belrero.gxetc.utils.ClientManager;
import com.belrero.gxetc.utils.TopUpUtil;
import com.belrero.gxetc.webservice.BaseWS;
import com.belrero.gxetc.webservice.CardAccountWS;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.gxetc.webservice.QuancunWS;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.lib.string.StringUtils;
import com.belrero.nfc.tools.EtcUtils;
import com.belrero.nfc.tools.Util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements Cmd and Code, and overrides the parent's step, HTTP and connecting-view hooks, so the
 * parent's fragments (quanCunCardChargeNewFragment, quancunSuccessFragment) are driven from the
 * Bluetooth replies handled here.
 */
public class QuanCunCardChargeByBleActivity extends QuanCunCardChargeNewActivity implements Cmd, Code {

    private final boolean isDebug = false;
    /**
     * 蓝牙扫描本机读卡设备
     */
    List<BluetoothDevice> devicelist = new ArrayList<>();
    /**
     * Display names shown by mAdapter. Entries are added to msgs and devicelist together on the UI
     * thread, so a list position also indexes the matching BluetoothDevice in devicelist.
     */
    List<String> msgs = new ArrayList<>();

    private PopCommonAdapter mAdapter;
    private ListView mListView;
    private RelativeLayout mRlBleList;
    private Context mContext = this;

    private String obuNo;
    private boolean isServiceBind = false;
    private boolean isReceiverRegistered = false;

    private String brand, model, version, system;

    /**
     * Frame length handed to CmdHelper.initFrameLen before any reply exists; the 162 handshake
     * reply later replaces it with the length the device reports.
     */
    private final int LEN = 92;//需要按照实际情况对其进行设定
    private String mLastConnectedDevice;
    private String mDeviceMacAddress;
    private TopUpBluetoothLeService mBluetoothLeService;
    /**
     * Set in onNextStep(1) and cleared by each failure path. It also decides whether a 1048577
     * balance reply means "after top-up" or "first read".
     */
    private boolean isQuancunStart = false;           //是否开始圈存流程
    /**
     * Blocks a second scan while one runs; the 20 s timeout, onPause and the search stop or cancel
     * callbacks clear it.
     */
    private boolean isClickReadCard = false;

    /**
     * 位置权限请求码
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Delay in ms before finish() after a transfer-exception broadcast, so the toast can be read.
     */
    private static final int TIME_LIMIT_RECEIVE = 3000;
    public static final long TIME_LIMIT_SEND_CMD = 1000L;
    /**
     * Only a tenth of this (1000 ms) is used, as the delay before the account-deduct request in
     * onNextStep.
     */
    private static final int TIME_TIP_WAIT = 10000;
    private static final String platform = "android";

    /**
     * Top-up amount in yuan as a decimal string; onNextStep overwrites it with the amount chosen
     * in the fragment.
     */
    private String mLoadMount = "0.01";//默认圈存金额，可能需要改动
    private String contentReadCard = "";
    private TipClickDismissDialog tipClickDismissDialog;

    private String cardSern;
    private String cardbalance;
    private String challenge;
    private String mac1;
    private String mac2;
    private String tac;
    private String etcTradeNo;
    private String loadTime;
    /**
     * Card balance in cents expected after the load: balance read before loading plus mLoadMount.
     */
    private int mExpeceBalance;
    /**
     * Result of the server check that the card read belongs to the logged-in user's ETC account;
     * it enables or disables the charge button.
     */
    private boolean isBleCardBelongUser = false;

    /**
     * 圈存成功时间消耗
     */
    private Long quancunStartTime, quancunEndTime, quancunTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //6.0扫描需要位置权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
        }

        // Setup runs only with a logged-in user. Otherwise initData is skipped, so the receiver is
        // never registered and the read-card button gets no listener.
        if (CurrApplication.user != null) {
            key = CurrApplication.user.getKey();
            secret = CurrApplication.user.getToken();
            LogUtils.i("key:" + key);
            LogUtils.i("secret:" + secret);
            initData();
        } else {
            showLoginDialog();
        }
    }

    private String key;
    private String secret;

    @Override
    public boolean isOpenNfc() {
        return false;
    }

    String debug_log = "";

    @Override
    protected void onRightClick(View v) {
        if (ll_debug.getVisibility() == View.VISIBLE) {
            ll_debug.setVisibility(View.GONE);
        } else {
            ll_debug.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registers mGattUpdateReceiver before any device is chosen, so replies from the service are
     * caught as soon as the first bind connects. It also records the device and app details later
     * sent with the top-up timing and failure logs.
     */
    private void initData() {
        SharedPreferences sp = getSharedPreferences(GlobalData.File_Ble_Device_Name, Context.MODE_PRIVATE);
        mLastConnectedDevice = sp.getString(GlobalData.Ble_Device_Mac, "");
        UiThreadHandler = new Handler();
        showConnectingView();
        initBleSacnView();
        //需要先知道帧数据长度
        CmdHelper.initFrameLen(LEN, mContext);
        //注册广播接收器
        registerAppReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // onDestroy reads this flag to unregister only a receiver that was registered.
        isReceiverRegistered = true;
        devicelist.clear();
        tvReadCard.setOnClickListener(readCardClickListener);
        brand = Build.BRAND;
        model = Build.MODEL;
        version = AppUtils.getAppVersionName();
        system = Build.VERSION.RELEASE;
    }

    private void initBleSacnView() {
        mRlBleList = (RelativeLayout) findViewById(R.id.rl_ble_scan_list);
        mListView = (ListView) findViewById(R.id.lv_ble_scan);
        mAdapter = new PopCommonAdapter(mContext, msgs);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Refreshes the adapter when showing, because msgs may have grown while the list was hidden.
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

    /**
     * BIND_AUTO_CREATE starts the service if needed. onServiceConnected then connects to
     * mDeviceMacAddress, so that address must be set before this call.
     */
    private void bindServiceConnAddress() {
        Intent gattServiceIntent = new Intent(this,
            TopUpBluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection,
            Context.BIND_AUTO_CREATE);
    }

    /**
     * 意图过滤器
     *
     * @return 蓝牙广播过滤器
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        // These action strings have to match those the service broadcasts; an action not added
        // here never reaches mGattUpdateReceiver.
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
     * 连接蓝牙读卡器并读卡
     */
    View.OnClickListener readCardClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The first tap starts a scan, the dot animation and a 20 s timeout. Taps made while
            // isClickReadCard is set only show a toast asking the user to pick from the list.
            if (!isClickReadCard) {
                isClickReadCard = true;
                contentReadCard = getResources().getString(R.string.text_not_scan_device);
                initBleSearch();
                showScanView();
                devicelist.clear();
                // runnableWait fires after 20000 ms. It resets the button only if no device has
                // been listed by then.
                handlerWait.postDelayed(runnableWait, 20 * 1000);
            } else {
                showLongToastCenter("请从搜索到的蓝牙设备列表中选择蓝牙设备（请确认蓝牙设备已经开启）");
            }
        }
    };

    Runnable runnableWait = new Runnable() {
        @Override
        public void run() {
            // With no device found, stops the search and cancels both the timeout and the
            // animation runnable, returning the button to its normal text at size 20 so a new tap
            // can scan again.
            if (!isScanDevice) {//扫描不到设备超时，重新扫描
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
     * Receives each animation frame from showScanView. It shrinks the button text to 14 so the
     * longer "connecting" label fits.
     */
    Handler handlerView = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            tvReadCard.setTextSize(14);
            tvReadCard.setText(msg.obj.toString());
        }
    };

    Runnable runnableView = new Runnable() {
        @Override
        public void run() {
            showScanView();
        }
    };

    /**
     * Counts the dots of the connecting animation, cycling 0→1→2→3 and back to 0.
     */
    private int begin = 0;

    private void showScanView() {
        // Example: begin 2 gives "connecting..." and sets begin to 3. The next call resets 3 to 0,
        // then shows "connecting." and sets begin to 1.
        if (begin == 3) {
            begin = 0;
        }

        switch (begin) {
            default :
            case 0 :
                begin = 1;
                contentReadCard = getResources().getString(R.string.text_connecting) + ".";
                break;
            case 1 :
                begin = 2;
                contentReadCard = getResources().getString(R.string.text_connecting) + "..";
                break;
            case 2 :
                begin = 3;
                contentReadCard = getResources().getString(R.string.text_connecting) + "...";
                break;
        }

        Message message = new Message();
        message.obj = contentReadCard;
        handlerView.sendMessage(message);
        // Reposts itself every 800 ms. The animation only stops when runnableView is removed,
        // either by the timeout or in onPause.
        handlerView.postDelayed(runnableView, 800);
    }

    boolean isScanDevice = false;
    /**
     * Callback for search results
     */
    private final SearchResponse mSearchResponse = new SearchResponse() {

        @Override
        public void onSearchStarted() {
            BluetoothLog.w("MainActivity.onSearchStarted");
        }

        @Override
        public void onDeviceFounded(SearchResult device) {
            // Skips devices whose address is already listed, devices with no name, and names
            // already shown. Two devices with the same name therefore appear once.
            final BluetoothDevice device1 = device.device;
            for (BluetoothDevice dev : devicelist) {
                if (device1.getAddress().equals(dev.getAddress())) {
                    return;
                }
            }
            if (TextUtils.isEmpty(device1.getName())) {
                return;
            }
            if (!msgs.contains(device1.getName())) {
                LogUtils.i("onLeScan:" + device1.getAddress());
                //此时更新list
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both lists are changed here on the UI thread in the same order, which
                        // keeps the click position valid for devicelist.
                        devicelist.add(device1);
                        msgs.add(device1.getName());
                        showSacnList(true);
                        isScanDevice = (devicelist.size() != 0);
                    }
                });
            }
        }

        @Override
        public void onSearchStopped() {
            BluetoothLog.w("MainActivity.onSearchStopped");
            // Stopping or cancelling the search clears both flags, so the next tap on the
            // read-card button can scan again.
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

    String bleDeviceName = "";
    String myDeviceName = "";

    @Override
    public void showConnectingView() {
        super.showConnectingView();
    }

    /**
     * Shows the phone's name and the chosen reader's name once the card has been checked. Empty
     * names leave the old text in place.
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
     * ble connect
     */
    int reConnectTimes = 3;
    /**
     * The connect attempt runs even if initializeBle returns false. The toast reports only the
     * result of connect(mDeviceMacAddress).
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            isServiceBind = true;
            mBluetoothLeService = ((TopUpBluetoothLeService.LocalBinder) service).getService();
            // A false return is only logged and the loading dialog closed; the code then continues
            // to connect.
            if (!mBluetoothLeService.initializeBle()) {
                LogUtils.i("Unable to initialize Bluetooth");
                DialogHelper.endLoading();
            }
            final boolean result = mBluetoothLeService.connect(mDeviceMacAddress);
            LogUtils.i("mServiceConnection:" + result);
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

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * 初始化蓝牙搜索并添加到显示列表
     */
    private void initBleSearch() {
        final BlueToothUtil blueToothUtil = new BlueToothUtil(this);
        myDeviceName = blueToothUtil.getMyDeviceName();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a click on a row whose device entry is missing from devicelist.
                if (position >= devicelist.size()) {
                    ToastUtils.showShort("设备似乎不可用，请重启蓝牙设备并重新扫描");
                    return;
                }
                DialogHelper.showLoading(QuanCunCardChargeByBleActivity.this, "正在连接蓝牙");
                bleDeviceName = devicelist.get(position).getName();
                mDeviceMacAddress = devicelist.get(position).getAddress();

                ClientManager.getClient().stopSearch();

                showSacnList(false);
                // Waits 1 s after stopping the search before rebinding. An existing binding is
                // undone first, so onServiceConnected runs again and connects to the newly chosen
                // address.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isServiceBind) {
                            unbindService(mServiceConnection);
                            isServiceBind = false;
                        }
                        bindServiceConnAddress();
                    }
                }, 1000);
                // Stores the chosen MAC under GlobalData.Ble_Device_Mac. initData reads the same
                // key into mLastConnectedDevice.
                SharedPreferences sp = getSharedPreferences(GlobalData.File_Ble_Device_Name, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(GlobalData.Ble_Device_Mac, mDeviceMacAddress);
                editor.commit();

            }
        });

        // Empties both lists before each search so positions restart at 0 and stay aligned.
        if (devicelist != null && devicelist.size() > 0) {
            devicelist.clear();
        }
        msgs.clear();
        mAdapter.notifyDataSetChanged();
        // Asks the client for BLE-only scanning, two passes of 5000 ms each.
        SearchRequest request = new SearchRequest.Builder()
            .searchBluetoothLeDevice(5000, 2)   // 扫BLE设备2次，每次5s
            .build();
        ClientManager.getClient().search(request, mSearchResponse);
    }

    private Handler handlerWait = new Handler();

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

    private Handler UiThreadHandler;
    /**
     * Broadcast Receiver 接受器
     * 当接收到相应的广播后的处理
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is a step of the device dialogue. RESP_INIT_SUCCESS starts the command
            // chain, and RECEIVCE_DATA_COMPLETE delivers each reply, which is routed by its
            // command type.
            final String action = intent.getAction();
            //注册蓝牙服务的提供的各个服务的监听回调
            if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Once GATT services are found, the service is told to enable notifications. Its
                // result is only logged.
                LogUtils.i("mBluetoothLeService.setNotificationWay():" + mBluetoothLeService.setNotificationWay());
            } else if ("ACTION_ACTIVITY_TRANSFER_EXCEPTIONS".equals(action)) {
                showShortToastCenter("蓝牙连接提示信息：" + "圈存错误，即将退出，请拔卡重试");
                // 返回前一页面
                UiThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, TIME_LIMIT_RECEIVE);
            } else if ("ACTION_ACTIVITY_RESP_INIT_SUCCESS".equals(action)) {
                //收到蓝牙特征应答成功，则发送a2
                LogUtils.i("send cmd_a2");
                showShortToastCenter("蓝牙连接提示信息：" + getResources().getString(R.string.text_device_start_connect));
                // First command of the chain. Its 162 reply, checked below, sets the frame length
                // and leads on to command 192.
                mBluetoothLeService.sendCmd(162);
                LogUtils.i("ACTION_RESP_INIT_SUCCESS");
            } else if ("ACTION_ACTIVITY_STATE_DISCONNECTED".equals(action)) {
                // Post-decrement gives up to three reconnects from the initial value of 3. A valid
                // 162 reply sets the counter to 0, so after a completed handshake a disconnect
                // closes the screen after 3 s.
                if (reConnectTimes-- > 0) {
                    final boolean result = mBluetoothLeService.connect(mDeviceMacAddress);
                    LogUtils.i("mServiceConnection:" + result);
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
                } else {
                    showShortToastCenter("蓝牙连接提示信息：" + "设备已与手机断开连接，即将退出...");
                    //退出当前页面
                    UiThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 3000);

                }
            } else if ("ACTION_ACTIVITY_STATE_LOG".equals(action)) {
                // Appends each service log line to debug_log and opens the debug panel so the line
                // shows.
                Bundle bundle = intent.getExtras();
                String log = bundle.getString("log");
                debug_log += "\n" + log;
                if (ll_debug.getVisibility() != View.VISIBLE) {
                    ll_debug.setVisibility(View.VISIBLE);
                }
                tv_log.setText(debug_log);
            } else if ("ACTION_ACTIVITY_RECEIVCE_DATA_COMPLETE".equals(action)) {
                Bundle bundle = intent.getExtras();
                CmdReceiveData receiveData = (CmdReceiveData) bundle.getSerializable("EXTRA_CMD_RECEIVCE_DATA");
                LogUtils.i("ACTION_RECEIVCE_DATA_COMPLETE receiveData:" + receiveData.toString());
                int cmd = receiveData.getCmdType();
                byte[] data = receiveData.getData();
                //第2个字节00表示没有错误才继续做校验，非00则拔卡
                if (data[1] != 0x00) {
                    // data[1] is the status byte of each reply; any non-zero value stops handling.
                    // If a top-up is running it is marked over and its progress dialog closed, but
                    // no failure screen is opened.
                    LogUtils.e("!=0");
                    if (isQuancunStart) {//表示车载发送的结果错误，直接退出，重新圈存
                        isQuancunStart = false;
                        showShortToastCenter("蓝牙连接提示信息：" + "圈存失败，请拔卡重试（指令返回错误）");
                        dismissTransferDialog();

                    }
                    return;
                }
                // The case values match the command numbers sent with sendCmd, sendDirectCmd and
                // sendVerifyCmd, so each case handles the reply to one earlier request.
                switch (cmd) {
                    case 162:
                        // The handshake reply has to start with 0xb2; any other first byte ends
                        // handling here and stops the chain.
                        if (data[0] != (byte) 0xb2) {
                            LogUtils.e("!=178");
                            return;
                        }
                        // The reported frame length is byte 3 minus 5. For example, 0x61 (97)
                        // gives 92, which is then passed to CmdHelper before command 192 is sent.
                        reConnectTimes = 0;//收到完整应答后不再重连
                        // 发送获取设备序列号指令
                        int len = (data[3] & 0xff) - 5;//帧数据长度减去其他固定值
                        LogUtils.i("帧长度:" + len);
                        CmdHelper.initFrameLen(len, mContext);
                        mBluetoothLeService.sendCmd(192);
                        break;
                    case 192: // 发送获取设备序列号指令的返回，判断是否本地设备，继续下一步
                        LogUtils.LogError("lenita", "获取OBU序列号返回：" + TopUpUtil.bytes2HexString(data));
                        String obuHexStr = TopUpUtil.bytes2HexString(data);

                        // Characters 2–4 of the hex string are the status byte. Characters from 8
                        // on hold the serial, one byte per two hex digits, and each byte is XORed
                        // with 0x30 and written as a decimal number. Example: "34" → 0x34^0x30 = 4
                        // → "4".
                        if (obuHexStr.substring(2, 4).equals("00")) {
                            String serialStr = obuHexStr.substring(8);
                            StringBuilder newSerialStr = new StringBuilder();
                            for (int i = 0; i < serialStr.length() / 2; i++) {
                                int lowSecond = Integer.valueOf(serialStr.substring(2 * i, 2 * (i + 1)), 16);
                                lowSecond = lowSecond ^ 0x30;
                                newSerialStr.append(String.valueOf(lowSecond));
                            }
                            // Only a serial that begins with "4501" goes on to a balance read
                            // (1048577). Any other serial, or a failed read, shows a tip dialog
                            // and the chain stops.
                            obuNo = newSerialStr.toString();
                            LogUtils.LogError("lenita", "obu序列号：" + obuNo);
                            //仅本地（4501开头）设备可读卡
                            if (obuNo.startsWith("4501")) {
                                //发读卡指令
                                mBluetoothLeService.sendDirectCmd(1048577);
                            } else {
                                if(tipClickDismissDialog!=null){
                                    tipClickDismissDialog.dismiss();
                                    tipClickDismissDialog=null;
                                }
                                tipClickDismissDialog = new TipClickDismissDialog(QuanCunCardChargeByBleActivity.this, "读卡设备来源不合法，请更换设备进行读卡");
                            }
                        } else {
                            if(tipClickDismissDialog!=null){
                                tipClickDismissDialog.dismiss();
                                tipClickDismissDialog=null;
                            }
                            tipClickDismissDialog = new TipClickDismissDialog(QuanCunCardChargeByBleActivity.this, "读取设备序列号失败");
                        }
                        break;

                    // 读卡指令返回余额
                    case 1048577:
                        if (data[0] != (byte) 0xb3) {
                            LogUtils.e("!=179");
                            return;
                        }
                        // Hex characters 6–10 are bytes 3 and 4, read low byte first as a length.
                        // Example: "10" then "00" gives 16 + 256×0 = 16. A length below 8 is taken
                        // to mean no card is inserted.
                        String cardInfo = TopUpUtil.bytes2HexString(data);
                        String hexString = cardInfo.substring(6, 8);
                        int first = Integer.parseInt(hexString, 16);
                        String secondStr = cardInfo.substring(8, 10);
                        int second = Integer.parseInt(secondStr, 16);
                        int size = first + 256 * second;
                        if (size < 8) {//说明卡未放入
                            if(tipClickDismissDialog!=null){
                                tipClickDismissDialog.dismiss();
                                tipClickDismissDialog=null;
                            }
                            tipClickDismissDialog = new TipClickDismissDialog(QuanCunCardChargeByBleActivity.this, "读卡不成功，请确认读卡器中已经放入卡");
                            return;
                        } else {
                            // After a confirmed top-up isQuancunStart is still true, so this
                            // balance fills the success fragment and sends 195. On a first read
                            // the card number is requested instead with 1048578.
                            cardMoney = TopUpUtil.getCardBalance(data);
                            LogUtils.i("card Balance:" + cardMoney);

                            if (isQuancunStart) {//圈存后读卡，更新圈存成功界面
                                isQuancunStart = false;
                                mBluetoothLeService.sendCmd(195);
                                quancunSuccessFragment.setCardMoney(cardMoney);
                                quancunSuccessFragment.setCardNumber(cardNumber);
                                quancunSuccessFragment.setChargeMoney(chargeMoney);
                            } else {//读取卡号
                                mBluetoothLeService.sendDirectCmd(1048578);
                            }
                        }
                        break;

                    case 1048578:
                        if (data[0] != (byte) 0xb3) {
                            LogUtils.e("!=179");
                            return;
                        }
                        // 接收到卡号后更新显示
                        cardNumber = TopUpUtil.getCardNumber(data).getCardArea() + TopUpUtil.getCardNumber(data).getCardNumber();
                        LogUtils.i("0015data:" + Util.ByteArrayToHexString(data));
                        LogUtils.i("card number:" + cardNumber);

                        // Shows the card number (area plus number) and the balance read just
                        // before, then asks the server whether this card is linked to the user.
                        // The charge button waits on that answer.
                        quanCunCardChargeNewFragment.setCradInfo(cardNumber, cardMoney);
                        LogUtils.LogError("lenita", "11111 ble cardNumber =" + cardNumber);

                        getIsCardInUser(cardNumber);//检查该读卡器关联的卡是否为用户所关联的
                        break;

                    // 圈存初始化指令返回
                    case 1048580:
                        // Skips the first 10 hex characters and parses the rest as TLV. The third
                        // entry (index 2) holds the fields cut out by fixed position below:
                        // balance (0–8), cardSern (8–12), challenge (16–24) and mac1 (24–32).
                        String tlvData = TopUpUtil.bytes2HexString(data);
                        tlvData = tlvData.substring(10);
                        List<String> tlvs = TlvUtils.resolveTLV(tlvData);
                        String G89F7 = tlvs.get(2).toUpperCase();
                        String cardbalanceStr = G89F7.substring(0, 8);
                        DecimalFormat df = new DecimalFormat("0.00");
                        // The balance is hex cents. Example: "000004D2" = 1234 → 12.34 → "12.34".
                        cardbalance = df.format(Integer.parseInt(cardbalanceStr, 16) / 100f);
                        cardSern = G89F7.substring(8, 12);
                        challenge = G89F7.substring(16, 24);
                        mac1 = G89F7.substring(24, 32);
                        String nowTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

                        custMastId = quanCunCardChargeNewFragment.getCustMastId();
                        // Example: cardMoney "12.34" → 1234 cents, mLoadMount "0.01" → 1 cent,
                        // expected 1235. The final balance read is compared with this.
                        mExpeceBalance = Integer.parseInt(EtcUtils.multiplyHundred(cardMoney)) + Integer.parseInt(EtcUtils.multiplyHundred(mLoadMount));
                        LogUtils.LogError("lenita", "mExpeceBalance(分)：" + mExpeceBalance + ",mExpeceBalance(元)：" + EtcUtils.divideHundred(String.valueOf(mExpeceBalance)));
                        LogUtils.LogError("lenita", "调用圈存校验后台接口");
                        LogUtils.LogError("lenita", "cardNumber:" + cardNumber + ",cardSern:" + cardSern + ",cardbalance:" + cardbalance + ",mLoadMount:" + mLoadMount + ",challenge:" + challenge + ",mac1:" + mac1
                            + ",loadTime:" + nowTime + ",custMastId:" + custMastId);
                        // Sends the init results (card serial, balance, challenge, mac1) plus the
                        // current time and customer id to the server check. Its answer, handled in
                        // OnHttpTaskComplete, decides whether creditLoad follows.
                        RequestParams paramsJsonStr = QuancunWS.creditLoadCheckParams(cardNumber, cardSern, "105", cardbalance, mLoadMount, "02", "112233445566",
                            challenge, mac1, nowTime, custMastId);
                        String url = BaseWS.https_url + PayWS.url;
                        doAllUrlRequest(url, paramsJsonStr, QuancunWS.creditLoadCheck);
                        break;

                    case 1048582:
                        LogUtils.LogError("lenita", "圈存写卡指令返回：" + TopUpUtil.bytes2HexString(data));
                        String tlvChildTAC = TopUpUtil.bytes2HexString(data);
                        tlvChildTAC = tlvChildTAC.substring(10);

                        // After the 10-character prefix, characters 8–16 are kept as tac for the
                        // confirm call. The card is then read again (1048600) to check the new
                        // balance.
                        tac = tlvChildTAC.substring(8, 16);
                        mBluetoothLeService.sendDirectCmd(1048600);
                        break;

                    case 1048600:
                        if (data[0] != (byte) 0xb3) {
                            LogUtils.e("!=179");
                            return;
                        }
                        String cardInfo2 = TopUpUtil.bytes2HexString(data);
                        String hexString2 = cardInfo2.substring(6, 8);
                        int first2 = Integer.parseInt(hexString2, 16);
                        String secondStr2 = cardInfo2.substring(8, 10);
                        int second2 = Integer.parseInt(secondStr2, 16);
                        int size2 = first2 + 256 * second2;
                        if (size2 < 8) {//说明卡未放入
                            if(tipClickDismissDialog!=null){
                                tipClickDismissDialog.dismiss();
                                tipClickDismissDialog=null;
                            }
                            tipClickDismissDialog = new TipClickDismissDialog(QuanCunCardChargeByBleActivity.this, "读卡不成功，请确认读卡器中已经放入卡");
                            return;
                        } else {
                            cardMoney = TopUpUtil.getCardBalance(data);
                            LogUtils.i("card Balance:" + cardMoney);

                            // An exact match with mExpeceBalance sends loadType "00" to the
                            // confirm call; any other balance sends "14". Example: expected 1235
                            // and read 1235 → "00".
                            int loadedMoney = Integer.parseInt(EtcUtils.multiplyHundred(cardMoney));
                            LogUtils.LogError("lenita", "圈存后余额（分）：" + loadedMoney);

                            String loadType;
                            if (loadedMoney == mExpeceBalance) {
                                loadType = "00";
                            } else {
                                loadType = "14";
                            }
                            String url2 = BaseWS.https_url + PayWS.url;
                            // The confirm call carries etcTradeNo from the creditLoad response and
                            // tac from the write reply, so both earlier steps must have finished.
                            RequestParams paramsJsonStr2 = QuancunWS.creditLoadConfirmParams(etcTradeNo, loadType, tac, cardMoney, custMastId, "105");
                            doAllUrlRequest(url2, paramsJsonStr2, QuancunWS.creditLoadConfirm);
                        }
                        break;
                }
            }
        }
    };
    private String custMastId;

    /**
     * Sends a failure log before closing the dialog, then opens the result activity with code 2
     * and the card list. The version without an argument does the same but sends no log.
     */
    public void doQuancunFail(String msg) {
        quancunFailRecord(msg);
        LogUtils.LogError("lenita", "11111 doQuancunFail(Msg)");
        dismissTransferDialog();

        Bundle bundle = new Bundle();
        bundle.putSerializable("mdls", (Serializable) mdls);
        openActivity(QuanCunCardChargeByBleActivity.this, 2, "", "", "", accountMoney, bundle);
    }

    /**
     * 发生网络异常时，进入圈存失败
     */
    public void doQuancunFail() {

        LogUtils.LogError("lenita", "11111 doQuancunFail()");

        dismissTransferDialog();

        Bundle bundle = new Bundle();
        bundle.putSerializable("mdls", (Serializable) mdls);
        openActivity(QuanCunCardChargeByBleActivity.this, 2, "", "", "", accountMoney, bundle);
    }

    @Override
    public void onNextStep(int currStep) {
        ///quancunTime记录起始点
        quancunStartTime = System.currentTimeMillis();

        // The start time is taken at every step change, and quancunTime is measured from this
        // point to the confirm response.
        LogUtils.LogError("lenita", "11111 currStep = " + currStep);
        if (currStep == 1) {
            String charge = quanCunCardChargeNewFragment.isCanCharge();
            if (!TextUtils.isEmpty(charge)) {
                showShortToastCenter(charge);
                return;
            }
            mLoadMount = quanCunCardChargeNewFragment.getChargeMoney();
            chargeMoney = mLoadMount;
            LogUtils.LogError("lenita", "11111 chargeMoney =" + chargeMoney);
            // Besides the message check, the fragment's canCharge flag must be set, or the amount
            // is rejected.
            if (!quanCunCardChargeNewFragment.canCharge) {
                showShortToastCenter("要圈存的金额有误，请重新选择或输入");
                return;
            }
            doNextStep(currStep);
            isQuancunStart = true;
            quanCunCardChargeNewFragment.queryCanQuanCunBalance();

            // With isRepair set, the load starts straight away with no account transfer.
            if (isRepair) {
                doNextTransferTips(1);
                quancunStart();
            } else {
                doNextTransferTips(1);
                // If the charge is larger than the card account's funds, the difference moves from
                // the main account first. Example: charge 100, card account 30 →
                // shouldTransferMoney 70.00. quancunStart then runs from the CustAccountDeduct
                // response.
                if (StringUtils.Convert2Double(chargeMoney) > StringUtils.Convert2Double(cardAccountMoney)) {
                    shouldTransferMoney = "" + StringToDoubleTwoDecimal("" + (StringUtils.Convert2Double(chargeMoney) - StringUtils.Convert2Double(cardAccountMoney)));
                    LogUtils.LogError("lenita", "Ble - shouldTransferMoney = " + shouldTransferMoney);
                    doNextTransferTips(10);
                    handlerWait.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            submitCustAccountDeduct(formatTransferSubmitJsonString());
                        }
                    }, TIME_TIP_WAIT / 10);
                } else {
                    quancunStart();
                }
            }
        } else {
            doNextStep(currStep);
        }
    }

    @Override
    public void OnHttpTaskComplete(String data, String url) {
        super.OnHttpTaskComplete(data, url);

        // A response that fails checkX aborts a running top-up as an expired login, and every
        // other branch below is skipped.
        if (!checkX(data)) {
            if (isQuancunStart) {
                isQuancunStart = false;
                showLongToastCenter("登录账号已失效,请重试");
                doQuancunFail("登录账号已失效,请重试");
            }
            return;
        }

        // The balance response chains into the half-record query. These two URLs are tested in a
        // separate if-chain from the top-up URLs that follow.
        if (url.equals(PayWS.myBalance)) {
            JSONObject object = JSONObject.parseObject(data);
            if ("true".equals(FastJsonUtils.getString(object, "result"))) {
                accountMoney = FastJsonUtils.getString(object, "accountBalance");
                quanCunCardChargeNewFragment.setAccountInfoAndTotalAccountMoney(accountName, accountMoney, cardAccountMoney);
                getCreditLoadHalfReocrds();
            } else {
                showMsgQuanCunLongToast(FastJsonUtils.getString(object, "message"));
            }
        } else if (url.equals(PayWS.getCreditLoadHalfReocrds)) {
            JSONObject object = JSONObject.parseObject(data);
            if ("true".equals(FastJsonUtils.getString(object, "result"))) {
                LogUtils.LogError("lenita", "11111 PayWS.getCreditLoadHalfReocrds");
                getCreditLoadHalfReocrdsSuccess(object);
            } else {
                showMsgQuanCunLongToast(FastJsonUtils.getString(object, "message"));
            }
        }

        if (url.equals(QuancunWS.creditLoadCheck)) {
            JSONObject object = JSONObject.parseObject(data);
            String result = FastJsonUtils.getString(object, "result");
            String loadStatus = FastJsonUtils.getString(object, "loadStatus");
            String message = FastJsonUtils.getString(object, "message");
            LogUtils.LogError("lenita", "圈存校验返回结果：" + data);
            // Both loadStatus "*" and "fail" fall through to a fresh creditLoad request. "success"
            // means the server already wrote the amount, so the card is re-read and the flow ends.
            if (result.equals("true")) {
                //loadStatus:fail(校验失败),success(校验成功),*（校验完成，无半流水），若值为fail，等后台修复之后可以重新调用圈存
                if (loadStatus.equals("*")) {
                    LogUtils.LogError("lenita", "校验完成，无半流水");
                } else if (loadStatus.equals("success")) {
                    LogUtils.LogError("lenita", "圈存修复完成，金额已写入卡中");
                    isQuancunSuccess = true;
                    dismissTransferDialog();
                    showLongToastCenter("圈存修复完成，金额已写入卡中");
                    doNextStep(2);
                    mBluetoothLeService.sendDirectCmd(1048577);
                    return;
                } else if (loadStatus.equals("fail")) {
                    showLongToastCenter("圈存修复完成，正在重新写卡，请稍后...");
                }


                // loadTime is taken when the load is requested and not reused from the check call.
                // The amount sent is chargeMoney, which onNextStep set equal to mLoadMount.
                loadTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                doNextTransferTips(7);
                String url2 = BaseWS.https_url + PayWS.url;
                RequestParams paramsJsonStr = QuancunWS.creditLoadParams(cardNumber, "105", cardSern, cardbalance, chargeMoney, "02", "112233445566",
                    challenge, mac1, loadTime, custMastId, requestType);
                doAllUrlRequest(url2, paramsJsonStr, QuancunWS.creditLoad);

            } else {
                if (isQuancunStart) {
                    isQuancunStart = false;
                    LogUtils.LogError("lenita", "PayWS.creditLoad message = " + message);
                    if (!TextUtils.isEmpty(message)) {
                        showMsgQuanCunLongToast("圈存校验失败：" + message);
                    } else {
                        showMsgQuanCunLongToast("圈存校验失败，请拔卡重试");
                    }
                    //发生圈存异常后，需要该提示框显示上用于提示用户的消息
                    doQuancunFail("圈存校验失败：" + message);
                }
            }

        } else if (url.equals(QuancunWS.creditLoad)) {
            JSONObject object = JSONObject.parseObject(data);
            String result = FastJsonUtils.getString(object, "result");
            String message = FastJsonUtils.getString(object, "message");
            LogUtils.LogError("lenita", "圈存接口返回结果：" + data);
            if (result.equals("true")) {
                mac2 = FastJsonUtils.getString(object, "mac2");
                etcTradeNo = FastJsonUtils.getString(object, "etcTradeNo");
                String time = FastJsonUtils.getString(object, "time");
                // Drops "-", " " and ":" from the server time and keeps at most 14 characters, so
                // a value in yyyy-MM-dd HH:mm:ss form becomes a 14-digit string for the write
                // command.
                time = time.replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "");//yyyy-MM-dd HH:mm:ss去掉分隔符变为：yyyyMMddHHmmss
                //如果大于14位则截取长度14位
                if (time.length() > 14) {
                    time = time.substring(0, 14);
                }
                LogUtils.LogError("lenita", "圈存请求返回time：" + time);

                doNextTransferTips(5);
                // The write command is the fixed prefix followed by that 14-digit time, then mac2
                // from the server, then "04". It is wrapped as one TLV entry and its reply comes
                // back as 1048582.
                String loadCmd = "805200000B" + time + mac2 + "04";
                String tlvString = TlvUtils.makeTLV(new String[]{loadCmd});
                mBluetoothLeService.sendVerifyCmd(1048582, tlvString);
            } else {
                if (!TextUtils.isEmpty(message)) {
                    showMsgQuanCunLongToast("圈存请求失败：" + message);
                } else {
                    showMsgQuanCunLongToast("圈存请求失败，请检查你的网络是否正常");
                }
                doQuancunFail("圈存请求失败：" + message);

            }

        } else if (url.equals(QuancunWS.creditLoadConfirm)) {
            JSONObject object = JSONObject.parseObject(data);
            LogUtils.LogError("lenita", "圈存确认返回结果：" + data);
            // On success the flag isQuancunStart stays set. The 1048577 balance read sent below
            // therefore goes to the success-fragment branch rather than starting a card-number
            // read.
            if (FastJsonUtils.getString(object, "result").equals("true")) {
                doNextTransferTips(6);
                isQuancunSuccess = true;
                dismissTransferDialog();
                ///quancunTime记录终点
                quancunEndTime = System.currentTimeMillis();

                doNextStep(2);
                quancunTime = quancunEndTime - quancunStartTime;
                LogUtils.LogError("lenita", "圈存耗时：" + quancunTime + "ms");

                //异步记录圈存耗时，防止阻塞主线程
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The timing log runs on a worker thread with status 1 and the elapsed ms.
                        // Its response only logs a line in the addLog branch.
                        java.util.Date now = new java.util.Date();
                        java.sql.Date date = new java.sql.Date(now.getTime());
                        doRequest("activityLog/addLog", QuancunWS.quancunTimeRecordParams(brand, model, version, "android " + system, platform, date,obuNo, 1, String.valueOf(quancunTime) ));
                    }
                }).start();

                mBluetoothLeService.sendDirectCmd(1048577);

            } else {
                if (isQuancunStart) {
                    isQuancunStart = false;

                    String errMsg = FastJsonUtils.getString(object, "message");
                    if (!TextUtils.isEmpty(errMsg)) {
                        showMsgQuanCunLongToast("圈存确认接口请求失败：" + errMsg + ",请拔卡重试");
                    } else {
                        showMsgQuanCunLongToast("圈存确认接口请求失败，请拔卡重试");
                    }
                    doQuancunFail("圈存确认接口请求失败：" + errMsg);
                }

            }

        } else if (CardAccountWS.checkCardAndEtcAccount.equals(url)) {
            JSONObject object = JSONObject.parseObject(data);
            String msg = object.getString("message");
            boolean isExit = false;
            if ("true".equals(FastJsonUtils.getString(object, "result"))) {
                isBleCardBelongUser = true;
            } else {
                isBleCardBelongUser = false;
                //非“不在该ETC账户下”的错误需要重新读卡
                if (!TextUtils.isEmpty(msg) && !msg.contains("不在该ETC账户下")) {
                    // A failure whose message does not mention the card being outside the ETC
                    // account counts as a read error: the screen shows the message and finishes.
                    // The "not in account" case instead disables charging and shows a tip.
                    isExit = true;
                }
            }
            quanCunCardChargeNewFragment.setChargeBtnEnable(isBleCardBelongUser);//根据关联结果设置按钮是否可点击

            if (isExit) {
                showLongToastCenter(msg + "请重新读卡");
                this.finish();
                return;
            }

            quanCunCardChargeNewFragment.setChargeBtnEnable(isBleCardBelongUser);

            if (!isBleCardBelongUser) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(tipClickDismissDialog!=null) {
                            tipClickDismissDialog.dismiss();
                            tipClickDismissDialog = null;
                        }
                        String msg = "卡号：" + cardNumber + ",请检查该卡片是否已经绑定账户（非账户下的卡片无法进行圈存）";
                        tipClickDismissDialog = new TipClickDismissDialog(QuanCunCardChargeByBleActivity.this, msg);
                    }
                });

                return;
            }


            // The account name comes from the first entry of mdls if there is one. Otherwise the
            // existing accountName is kept.
            if (mdls != null && mdls.size() > 0) {
                cardMDL = mdls.get(0);
            }
            if (cardMDL != null) {
                accountName = !TextUtils.isEmpty(cardMDL.getCustName()) ? cardMDL.getCustName()
                    : "";
            }

            LogUtils.LogError("lenita", "11111 goneConnectingView() custName = " + accountName);
            //切回主线程更新界面并查询账户余额
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On the UI thread, switches to the connected layout, shows the device names
                    // and account figures, and asks the fragment to fetch the account balance.
                    doBleHavebeenConnectStep();
                    goneConnectingView();
                    quanCunCardChargeNewFragment.setBleHavebeenConnect(true);
                    quanCunCardChargeNewFragment.setAccountInfoAndTotalAccountMoney(accountName, accountMoney, cardAccountMoney);
                    quanCunCardChargeNewFragment.getAccountBalance();

                }
            });


        } else if (CardAccountWS.CustAccountDeduct.equals(url)) {
            JSONObject object = JSONObject.parseObject(data);
            if ("true".equals(FastJsonUtils.getString(object, "resultTrage"))) {
                // The response holds a field named by the card number, with the value
                // "transfer:cardAccount". Example: "70.00:100.00" gives a transfer of 70.00 and a
                // card account of 100.00, and the transfer is subtracted from accountMoney.
                String jsonString = FastJsonUtils.getString(object, cardNumber);
                String[] splitStrs = jsonString.split(":");
                if (splitStrs.length == 2) {
                    shouldTransferMoney = splitStrs[0];
                    cardAccountMoney = splitStrs[1];
                    LogUtils.LogError("lenita",
                        "shouldTransferMoney = " + shouldTransferMoney + ", cardAccountMoney = " + cardAccountMoney);
                    accountMoney = "" + StringToDoubleTwoDecimal(
                        "" + (StringUtils.Convert2Double(accountMoney) - StringUtils.Convert2Double(shouldTransferMoney)));
                    quanCunCardChargeNewFragment.setAccountInfoAndTotalAccountMoney(accountName, accountMoney, cardAccountMoney);
                    // The load goes on only if the card account now covers mLoadMount. Otherwise,
                    // or when the value does not split into two parts, the top-up ends with an
                    // error toast.
                    if (StringToDoubleTwoDecimal(cardAccountMoney) >= StringToDoubleTwoDecimal(mLoadMount)) {
                        quancunStart();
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
                isQuancunStart = false;
                dismissTransferDialog();
                showShortToastCenter(FastJsonUtils.getString(object, "resultMsg"));
            }
        } else if (url.equals("activityLog/addLog")) {
            LogUtils.LogError("lenita", "调用了日志记录接口");
        }

    }

    @Override
    public void OnHttpNetWork(String msg) {
        // A network error always closes the progress dialog, and opens the failure screen only
        // during a top-up, without sending a failure log.
        dismissTransferDialog();
        if (isQuancunStart) {
            isQuancunStart = false;
            doQuancunFail();
        }

    }

    @Override
    public void OnHttpFailure(String s) {

        //一旦圈存发生异常，进入圈存失败，便于已开始圈存后用户拔卡重插时顺利进行下一轮圈存
        LogUtils.e("OnHttpFailure:" + s);
        // During a top-up the process is marked over and the failure screen opened. The second
        // toast below is shown in every case.
        if (isQuancunStart) {
            isQuancunStart = false;
            dismissTransferDialog();
            showLongToastCenter("网络异常，请重试");
            doQuancunFail();

        }
        showLongToastCenter("网络异常，请退出重试");
    }

    @Override
    protected void onDestroy() {
        // Unbinds only when bound and unregisters only when registered, since both depend on steps
        // that may not have run.
        if (isServiceBind) {
            unbindService(mServiceConnection);
        }
        if (mGattUpdateReceiver != null && isReceiverRegistered) {
            unregisterReceiver(mGattUpdateReceiver);
        }
        super.onDestroy();
    }

    private void getIsCardInUser(String cardNumber) {

        // With no logged-in user no request is sent, so the account check never answers and the
        // charge button stays as it was.
        if (CurrApplication.user != null) {
            doRequest(CardAccountWS.url, CardAccountWS.checkCardAndEtcAccount(cardNumber, CurrApplication.user.getBindId()),
                CardAccountWS.checkCardAndEtcAccount);
        }
    }

    /**
     * Result of a request for Location permissions.
     *
     */
    boolean requestPermissions = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Stores whether location was granted. Scanning is started by the read-card tap whatever
        // this result is.
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION) {
            requestPermissions = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
    }

    AlertDialog needPermissionsDialog;

    private void showNeedPermissionsDialog() {
        // The dialog is built once and shown again on later calls. Its buttons do nothing beyond
        // the default dismiss.
        if (needPermissionsDialog == null) {
            needPermissionsDialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("需要你的位置信息以进行读卡或圈存！")
                .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .show();
        } else {
            needPermissionsDialog.show();
        }
    }

    /**
     * 开始圈存流程指令
     */
    public void quancunStart() {
        //发圈存指令
        BigDecimal loadAmount = new BigDecimal(chargeMoney).setScale(2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
        LogUtils.LogError("lenita", "充值金额（单位分）Double：" + loadAmount.doubleValue());
        // The amount is rounded half-up to 2 decimals and then taken in cents. Example: "12.345" →
        // 12.35 → 1235.
        int dealAmount = loadAmount.intValue();
        LogUtils.LogError("lenita", "充值金额（单位分）int：" + dealAmount);
        String hex = Integer.toString(dealAmount, 16);
        // Pads the hex amount to 8 digits. Example: 1235 → "4d3" → "000004d3".
        if (hex.length() < 8) {//十六进制转换后不足8位需要补齐
            int needMore = 8 - hex.length();
            String sHead = "";
            for (int i = 0; i < needMore; i++) {
                sHead += "0";
            }
            hex = sHead + hex;
        }
        LogUtils.LogError("lenita", "充值金额（单位分）十六进制：" + hex);
        // The padded amount goes inside a fixed command string, which is sent together with two
        // fixed commands as one TLV list.
        String loadCmd = "805000020B01" + hex + "11223344556610";
        String tlvString = TlvUtils.makeTLV(new String[]{"00A40000021001", "0020000006313233343536", loadCmd});
        doNextTransferTips(4);
        // The reply returns as 1048580, where the receiver parses the init data and calls the
        // server check.
        mBluetoothLeService.sendVerifyCmd(1048580, tlvString);
    }

    /**
     * Sends the failure log on a worker thread with status 0, the device details and the message.
     * obuNo may still be null if the serial step never ran.
     */
    public void quancunFailRecord(String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                java.util.Date now = new java.util.Date();
                java.sql.Date date = new java.sql.Date(now.getTime());
                LogUtils.LogError("lenita",
                    "圈存失败记录参数：手机品牌：" + brand + "，手机型号：" + model + "，app版本：" + version + "，android系统版本：" + system + "，平台：" + platform
                        + "，创建时间：" + date + "，message:" + msg);
                doRequest("activityLog/addLog", QuancunWS.quancunFailRecordParams(brand, model, version, "android " + system, platform, date,obuNo, 0, msg));
            }
        }).start();
    }
}
