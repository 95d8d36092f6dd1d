/*
 * Reads an ETC card's balance and details through a BLE card reader. Tapping the read button
 * starts a BLE scan and a dotted "connecting" animation, and each device found is added to a list.
 * The chosen device, or the previously saved MAC (which connects on its own), is passed to
 * TopUpBluetoothLeService by binding the service. The service reports progress through broadcasts
 * to mGattUpdateReceiver, which runs a fixed chain of commands: 162, then 1048577, then 1048578,
 * each reply sending the next. The parsed fields are then shown, or, when the screen was opened
 * from the load (圈存) flow, checked against the account's card list before CardChargeActivityV2
 * opens. The flags isClickReadCard and isScanDevice are shared by the click, scan, timeout,
 * Bluetooth-off and pause paths, and each reset path clears them together.
 */
package com.belrero.gxetc.ui;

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

import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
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
import com.belrero.gxetc.model.TopUpCardInfo;
import com.belrero.gxetc.quancun.Cmd;
import com.belrero.gxetc.quancun.CmdHelper;
import com.belrero.gxetc.quancun.CmdReceiveData;
import com.belrero.gxetc.quancun.Code;
import com.belrero.gxetc.quancun.TopUpBluetoothLeService;
import com.belrero.gxetc.utils.ClientManager;
import com.belrero.gxetc.utils.Toast;
import com.belrero.gxetc.utils.TopUpUtil;
import com.belrero.nfc.tools.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Card fields such as mCardMoney, and views such as tvReadCard, are assigned here but not
 * declared, so they come from BalanceQueryActivity. Implementing Cmd and Code makes any constants
 * they declare usable without qualification.
 */
public class BalanceQueryByBleActivity extends BalanceQueryActivity implements Cmd, Code {
    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Default frame length given to CmdHelper.initFrameLen in onCreate; the reply to command 162
     * may replace it with a length read from the device.
     */
    private final int LEN = 95;
    /**
     * Created in initView; it delays the service bind after a list pick and delays finish once
     * reconnect attempts run out.
     */
    private Handler UiThreadHandler;
    /**
     * Null until onServiceConnected, and null again after onServiceDisconnected.
     */
    private TopUpBluetoothLeService mBluetoothLeService;//蓝牙服务，在onServiceConnected中获取
    AlertDialog needPermissionsDialog;//缺少权限提示
    /**
     * Kept index-aligned with msgs, so a clicked list position selects the matching device.
     */
    List<BluetoothDevice> devicelist = new ArrayList<BluetoothDevice>();
    private PopCommonAdapter mAdapter;
    private ListView mListView;
    /**
     * Names shown by mAdapter; every addition to devicelist adds the name here in the same order.
     */
    List<String> msgs = new ArrayList<>();
    private Context mContext = this;
    /**
     * Set in onServiceConnected and checked before each unbindService, so an unbound connection is
     * never released.
     */
    private boolean isServiceBind = false;
    /**
     * Guards the unregister in onDestroy, because the charge path already unregisters the receiver
     * before it finishes.
     */
    private boolean isReceiverRegistered = false;
    private boolean fromQuanCun = false;//是否从圈存界面过来的，默认false。
    /**
     * Read from the mType extra (default 3) and forwarded to the charge screen as typeNfcOrBle.
     */
    private int mType = 3;
    /**
     * Forwarded to the charge screen as deviceName.
     */
    private String mSelectBleDeviceName = "";
    private String mLastConnectedDevice;//上次选择的蓝牙设备的mac地址，扫描到时自动连接
    private String mDeviceMacAddress;//mac
    /**
     * Stays true from a read tap until the timeout, Bluetooth-off or pause resets it; while it is
     * true, further taps only show a hint.
     */
    private boolean isClickReadCard = false;//按钮点击读卡
    String contentReadCard = "";//读卡按钮显示的文字
    /**
     * Runs runnableWait once the search reports that it has stopped.
     */
    private Handler handlerWait = new Handler();
    /**
     * Kept so that onDestroy can unregister the same listener instance.
     */
    private BluetoothStateListener mBluetoothStateListener;

    //假扫描动画
    private boolean isScanDevice = false;//是否扫描到设备
    /**
     * Shows each animation frame in tvReadCard; msg.obj carries the frame text.
     */
    Handler handlerView = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            tvReadCard.setTextSize(14);
            tvReadCard.setText(msg.obj.toString());
        }
    };
    /**
     * Calls showScanView, which posts this runnable again, so the loop runs until runnableView is
     * removed.
     */
    Runnable runnableView = new Runnable() {
        @Override
        public void run() {
            showScanView();

        }
    };
    /**
     * Animation step: values 0, 1 and 2 select one, two or three dots, and 3 wraps back to 0.
     */
    private int begin = 0;

    /**
     * Example: begin 1 shows two dots and sets begin to 2; begin 2 shows three dots and sets 3;
     * the next call resets 3 to 0, shows one dot and sets 1.
     */
    private void showScanView() {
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
        // This repost keeps the loop going every 800 ms; the timeout, Bluetooth-off and pause
        // paths each remove runnableView to stop it.
        handlerView.postDelayed(runnableView, 800);

    }

    /**
     * Runs when the search stops. If no named device was listed, it resets the read state, stops
     * the animation, restores the button text and size and shows a toast. If a device was listed,
     * the list stays up for the user to choose from.
     */
    Runnable runnableWait = new Runnable() {
        @Override
        public void run() {


            if (!isScanDevice) {
                //提示未检测到蓝牙设备
                LogUtils.LogError("devtag","提示用户未检测到设备");
                isClickReadCard = false;
                isScanDevice = false;
                stopScanAndsetNull();
                handlerWait.removeCallbacks(runnableWait);
                handlerView.removeCallbacks(runnableView);
                tvReadCard.setText(getResources().getString(R.string.text_read_card));
                tvReadCard.setTextSize(20);
                showLongToastCenter(getResources().getString(R.string.text_not_scan_device));
            }

        }
    };

    /**
     * Scan callbacks for the search started by initBleSearch.
     */
    private final SearchResponse mSearchResponse = new SearchResponse() {
        @Override
        public void onSearchStarted() {
            BluetoothLog.w("MainActivity.onSearchStarted");

        }

        // Skips duplicates by MAC, connects straight away to the saved device, and otherwise lists
        // named devices on the UI thread.
        @Override
        public void onDeviceFounded(SearchResult device) {
            //自动连接上次的蓝牙设备
            final BluetoothDevice device1 = device.device;
            LogUtils.i("onLeScan:" + device1.getAddress());
            // A device already in devicelist is ignored, so repeated advertisements do not add
            // duplicate rows.
            for (BluetoothDevice btdevice : devicelist) {
                if (device1.getAddress().equals(btdevice.getAddress())) {
                    return;
                }
            }
            // Matching the saved MAC skips the list: the search stops, the list hides, the service
            // is bound and the MAC is saved again.
            if (!TextUtils.isEmpty(mLastConnectedDevice) && mLastConnectedDevice.equals(device1.getAddress())) {
                LogUtils.LogError("BalanceQueryByBleActivity", "自动连接上次的蓝牙设备");
                mSelectBleDeviceName = device1.getName();
                mDeviceMacAddress = device1.getAddress();
                ClientManager.getClient().stopSearch();
                BalanceQueryByBleActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSacnList(false);

                        isScanDevice = false;

                    }
                });
                // onServiceConnected connects to mDeviceMacAddress, so the address must be set
                // before this bind.
                bindServiceConnAddress();
                // The saved MAC is what initView loads as mLastConnectedDevice, making this device
                // the automatic choice in later scans.
                SharedPreferences.Editor spEditor = getSharedPreferences(GlobalData.File_Ble_Device_Name, 0).edit();
                spEditor.putString(GlobalData.Ble_Device_Mac, mDeviceMacAddress);
                spEditor.commit();
                return;
            }
            // The lists and adapter change on the UI thread, because the adapter backs the
            // ListView.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.i("addDevice!");
                    // Devices without a name or address are never listed, so they never set
                    // isScanDevice.
                    if (device1 != null && !TextUtils.isEmpty(device1.getName()) && !TextUtils.isEmpty(device1.getAddress())) {
                        devicelist.add(device1);
                        msgs.add(device1.getName());
                        mAdapter.notifyDataSetChanged();
                        showSacnList(true);
                        if (devicelist.size() == 0) {
                            isScanDevice = false;
                        } else {
                            isScanDevice = true;
                        }
                    }
                }
            });

        }

        // Hands the end of the scan to runnableWait through handlerWait.
        @Override
        public void onSearchStopped() {
            BluetoothLog.w("MainActivity.onSearchStopped");
            handlerWait.post(runnableWait);

        }

        @Override
        public void onSearchCanceled() {
            BluetoothLog.w("MainActivity.onSearchCanceled");

        }
    };


    /**
     * getBundleInfo must run before initView, because initView reads fromQuanCun to set the title.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getBundleInfo();
        //机器版本不低于23则申请定位权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }
        initView();
        initBleSacnView();
        showConnectView();

        // Sets the default frame length before any command is sent.
        CmdHelper.initFrameLen(LEN, mContext);
        // key and secret are taken from the logged-in user only when one exists; otherwise they
        // keep their inherited values.
        if (CurrApplication.user != null) {
            key = CurrApplication.user.getKey();
            secret = CurrApplication.user.getToken();
        }

        // isReceiverRegistered records the registration so that onDestroy unregisters the receiver
        // only once.
        registerAppReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        isReceiverRegistered = true;
        tvReadCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap starts a scan and the animation and clears both lists; later taps
                // before a reset only show a hint to pick a device from the list.
                if (!isClickReadCard) {
                    isClickReadCard = true;
                    // The first showScanView frame replaces this text straight away.
                    contentReadCard = getResources().getString(R.string.text_not_scan_device);
                    initBleSearch();
                    showScanView();
                    //清空列表
                    devicelist.clear();
                    msgs.clear();
                    mAdapter.notifyDataSetChanged();
                } else {

                    BalanceQueryByBleActivity.this.showLongToastCenter("请从搜索到的蓝牙设备列表中选择蓝牙设备（请确认蓝牙设备已经开启）");
                }


            }
        });
        /**
         * 蓝牙开关的普通监听
         */
        if (!ClientManager.getClient().isBleSupported()) {
            android.widget.Toast.makeText(this, "不支持4.0", android.widget.Toast.LENGTH_SHORT).show();
        } else if (!ClientManager.getClient().isBluetoothOpened()) {
            android.widget.Toast.makeText(this, "蓝牙没开", android.widget.Toast.LENGTH_SHORT).show();
        }
        // The listener is stored in mBluetoothStateListener so onDestroy can unregister it.
        ClientManager.getClient().registerBluetoothStateListener(mBluetoothStateListener = new BluetoothStateListener() {
            @Override
            public void onBluetoothStateChanged(boolean openOrClosed) {
                BluetoothLog.v(String.format("onBluetoothStateChanged %b", openOrClosed));
                //蓝牙关闭时重置读卡状态
                if (!openOrClosed) {
                    isClickReadCard = false;
                    isScanDevice = false;
                    stopScanAndsetNull();
                    handlerWait.removeCallbacks(runnableWait);
                    handlerView.removeCallbacks(runnableView);
                    tvReadCard.setText(getResources().getString(R.string.text_read_card));
                    tvReadCard.setTextSize(20);
                }
            }
        });
    }

    /**
     * Reads fromQuanCun (default false) and mType (default 3); with no extras, both keep their
     * field defaults, which are the same values.
     */
    private void getBundleInfo() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromQuanCun = extras.getBoolean("fromQuanCun", false);
            mType = extras.getInt("mType", 3);
        }
    }

    /**
     * When no MAC is saved, mLastConnectedDevice is empty and onDeviceFounded's isEmpty check
     * turns automatic connection off.
     */
    private void initView() {

        SharedPreferences shared = getSharedPreferences(GlobalData.File_Ble_Device_Name, 0);
        mLastConnectedDevice = shared.getString(GlobalData.Ble_Device_Mac, "");
        UiThreadHandler = new Handler();
        if (fromQuanCun) {
            setTitle("蓝牙读卡");
        }

    }

    /**
     * PopCommonAdapter shows msgs; msgs and devicelist must stay in step for list clicks to map to
     * the right devices.
     */
    private void initBleSacnView() {
        mListView = (ListView) findViewById(R.id.lv_ble_scan_1);

        mAdapter = new PopCommonAdapter(mContext, msgs);
        mListView.setAdapter(mAdapter);

    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; the result arrives in mServiceConnection.
     */
    private void bindServiceConnAddress() {
        Intent i = new Intent(BalanceQueryByBleActivity.this, TopUpBluetoothLeService.class);
        bindService(i, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * On connect, it initialises BLE, connects to mDeviceMacAddress, closes the loading dialog and
     * shows a toast with the outcome.
     */
    final private ServiceConnection mServiceConnection = new ServiceConnection() {//绑定服务的匿名内部类

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            isServiceBind = true;
            //初始化服务部分
            mBluetoothLeService = ((TopUpBluetoothLeService.LocalBinder) service).getService();
            // A failed initialisation only logs and closes the dialog; the connect call below
            // still runs.
            if (!mBluetoothLeService.initializeBle()) {
                LogUtils.i("Unable to initialize Bluetooth");
                DialogHelper.endLoading();
            }

            //连接选中的蓝牙设备
            boolean isScuess = mBluetoothLeService.connect(mDeviceMacAddress);
            LogUtils.i("mServiceConnection:" + isScuess);
            DialogHelper.endLoading();
            if (isScuess) {
                BalanceQueryByBleActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showShortToastCenter("蓝牙连接成功");
                    }
                });

            } else {
                BalanceQueryByBleActivity.this.runOnUiThread(new Runnable() {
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
     * Delays finish by 2 s after a card-list error.
     */
    Handler handlerFinish = new Handler();
    /**
     * Starts at 3, and the post-decrement check allows three reconnects; the fourth disconnect
     * schedules finish. Once data arrives it is set to 0, so any later drop finishes the screen
     * instead.
     */
    int reConnectTimes = 3;//断开后剩余的重连次数
    /**
     * Dispatches service broadcasts by action. Each data reply is checked, then either the next
     * command is sent or the result is shown.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Notifications are turned on once services are discovered; the returned value is only
            // logged.
            if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {//发现服务后设置通知
                LogUtils.i("mBluetoothLeService.setNotificationWay():" + mBluetoothLeService.setNotificationWay());
            } else if ("ACTION_ACTIVITY_TRANSFER_EXCEPTIONS".equals(action)) {//传输错误
                showShortToastCenter("圈存错误，请拔卡重试");
                BalanceQueryByBleActivity.this.finish();
            } else if ("ACTION_ACTIVITY_RESP_INIT_SUCCESS".equals(action)) {//初始化成功
                // A successful init starts the command chain with 162.
                mBluetoothLeService.sendCmd(162);
                LogUtils.i("ACTION_RESP_INIT_SUCCESS");
            } else if ("ACTION_ACTIVITY_STATE_DISCONNECTED".equals(action)) {//断开连接，重连三次后还断开则finish
                // Example: with 3 left, the checks see 3, 2 and 1 and reconnect each time; at 0
                // the screen closes after 1.5 s.
                if (reConnectTimes-- > 0) {
                    BalanceQueryByBleActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                    boolean isScuess = mBluetoothLeService.connect(mDeviceMacAddress);
                    LogUtils.i("mServiceConnection:" + isScuess);
                    if (isScuess) {
                        BalanceQueryByBleActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showShortToastCenter("蓝牙连接成功");
                                LogUtils.i("mServiceConnection:" + "蓝牙连接成功");
                            }
                        });
                    } else {
                        BalanceQueryByBleActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }


                } else {//重新连接三次后 都没连接上finish退出
                    UiThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BalanceQueryByBleActivity.this.finish();
                        }
                    }, 1500);
                }
            } else if ("ACTION_ACTIVITY_RECEIVCE_DATA_COMPLETE".equals(action)) {//接收数据完成
                // From the first reply on, disconnects close the screen instead of reconnecting.
                reConnectTimes = 0;//收到数据后不再重连

                Bundle extras = intent.getExtras();
                // The service delivers the reply as a serialized CmdReceiveData under this key.
                CmdReceiveData receiveData = (CmdReceiveData) extras.getSerializable(
                        "EXTRA_CMD_RECEIVCE_DATA");
                LogUtils.LogError("BalanceQueryByBleActivity", "ACTION_RECEIVCE_DATA_COMPLETE receiveData:" + receiveData.toString());
                int cmdType = receiveData.getCmdType();
                byte[] data = receiveData.getData();
                // A nonzero second byte rejects the reply for every command type, and no further
                // command is sent.
                if (data[1] != 0) {
                    LogUtils.e("!=0");
                    return;
                }
                switch (cmdType) {
                    case 162:

                        // A reply to 162 must start with 0xb2, or the chain stops.
                        if (data[0] != (byte) 0xb2) {
                            LogUtils.e("!=178");
                            return;
                        }
                        // When byte 2 is 0x02, bytes 3 and 4 form a little-endian value, and the
                        // frame length is that value minus 5. Example: 0x64 and 0x00 give 100 + 0
                        // - 5 = 95. Any other byte 2 keeps the current frame length.
                        if (data[2] == (byte) 0x02) {
                            int lengthByCmdOne = (data[3] & 0xff) + (data[4] & 0xff) * 256 - 5;
                            LogUtils.i("帧长度:" + lengthByCmdOne);
                            CmdHelper.initFrameLen(lengthByCmdOne, mContext);
                        } else {
                            LogUtils.i("A2返回的长度不为2!,帧长度以默认的帧长度为准");
                        }
                        // Sent whichever length branch was taken.
                        mBluetoothLeService.sendDirectCmd(1048577);//开始读余额
                        break;
                    case 1048577:
                        // The reply must start with 0xb3, or the chain stops.
                        if (data[0] != (byte) 0xb3) {
                            LogUtils.e("!=179");
                            return;
                        }
                        if (data == null) {
                            LogUtils.LogError("BalanceQueryByBleActivity", "data == null");
                            showShortToastCenter("数据为空，无法查询余额");
                            return;
                        } else {
                            LogUtils.LogError("BalanceQueryByBleActivity", "data != null");
                            // The hex string holds two characters per byte, so substring 6..8 is
                            // byte 3 and 8..10 is byte 4.
                            String results = TopUpUtil.bytes2HexString(data);

                            // Little-endian value from bytes 3 and 4. Example: 0x0A and 0x00 give
                            // 10, which passes. Below 8, no balance is stored and no card-number
                            // command is sent.
                            int i = Integer.parseInt(results.substring(6, 8), 16) + Integer.parseInt(results.substring(8, 10), 16) * 256;
                            if (i < 8) {

                            } else {
                                String balnceFlag = TopUpUtil.getCardBalance(data);
                                // The balance text stays in mCardMoney until the display step.
                                mCardMoney = balnceFlag;
                                LogUtils.i("余额为:" + balnceFlag);
                                LogUtils.i("开始查询卡号");
                                mBluetoothLeService.sendDirectCmd(1048578);//查完余额查卡号
                            }
                        }
                        break;
                    case 1048578:
                        LogUtils.LogError("BalanceQueryByBleActivity", "显示卡信息");
                        // The card-number reply must also start with 0xb3.
                        if (data[0] != (byte) 0xb3) {
                            LogUtils.e("!=179");
                            return;
                        }
                        LogUtils.LogError("BalanceQueryByBleActivity", "0015data:" + Util.ByteArrayToHexString(data));

                        // TopUpUtil.getCardNumber parses the reply, and every card field below is
                        // copied from its result.
                        TopUpCardInfo topUpCardInfo = TopUpUtil.getCardNumber(data);
                        // The displayed card number is the card area followed by the card number.
                        mCardNumber = topUpCardInfo.getCardArea() + topUpCardInfo.getCardNumber();
                        LogUtils.LogError("BalanceQueryByBleActivity", "mCardNumber:" + mCardNumber);
                        mCarNumber = topUpCardInfo.getPlateNum();
                        LogUtils.LogError("BalanceQueryByBleActivity", "mCarNumber:" + mCarNumber);
                        mCardVersion = topUpCardInfo.getCardVersion();
                        LogUtils.LogError("BalanceQueryByBleActivity", "mCardVersion:" + mCardVersion);
                        mCardType = topUpCardInfo.getCardType();
                        LogUtils.LogError("BalanceQueryByBleActivity", "mCardType:" + mCardType);
                        mCardStartDate = topUpCardInfo.getStartDate();
                        LogUtils.LogError("BalanceQueryByBleActivity", "mCardStartDate:" + mCardStartDate);
                        mCardEndDate = topUpCardInfo.getEndDate();
                        LogUtils.LogError("BalanceQueryByBleActivity", "mCardEndDate:" + mCardEndDate);
                        mCardFrom = topUpCardInfo.getCardFrom();
                        LogUtils.LogError("BalanceQueryByBleActivity", "mCardFrom:" + mCardFrom);
                        mUserType = topUpCardInfo.getUserType();
                        LogUtils.LogError("BalanceQueryByBleActivity", "mUserType:" + mUserType);
                        mCarPColor = topUpCardInfo.getPlateColor();
                        LogUtils.LogError("BalanceQueryByBleActivity", "mCarPColor:" + mCarPColor);
                        mCarType = topUpCardInfo.getCarType();
                        LogUtils.LogError("BalanceQueryByBleActivity", "mCarType:" + mCarType);

                        // Asks for the account's card list only when none is loaded yet.
                        if (mdls == null || mdls.size() == 0) {
                            GetCardList();//没有卡列表请求卡列表
                        }
                        // Any null field stops here. Outside the load flow, the connect view is
                        // hidden without setCardInfo being called; inside it, a toast asks the
                        // user to retry and nothing else changes.
                        if (isDataHaveEnptyInfo()) {//数据不足
                            if (!fromQuanCun) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        goneConnectView();
                                    }
                                });

                                return;
                            } else {
                                showLongToastCenter("读卡失败，无法进行圈存，请重试");
                                return;
                            }
                        }
                        // The fields are shown on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mCardType.equals("记账卡")) {//记账卡不显示余额
                                    mCardMoney = "----";
                                }
                                setCardInfo(mCardMoney, mCardNumber, mCarNumber, mCardVersion, mCardType, mCardFrom, mCardStartDate, mCardEndDate, mUserType, mCarPColor, mCarType);
                                int position;
                                // Outside the load flow, the card info is only shown.
                                if (!fromQuanCun) {
                                    goneConnectView();
                                } else {
                                    // -1 (empty list) and -2 (card not on the list) each show a
                                    // toast and finish after 2 s.
                                    position = checkCardListAndCardBelongPosition();
                                    if (position == -1) {
                                        Toast.Long(BalanceQueryByBleActivity.this, "用户卡列表获取失败，请退出该页面重试");
                                        handlerFinish.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();

                                            }
                                        }, 2000);
                                        return;
                                    }
                                    if (position == -2) {
                                        Toast.Long(BalanceQueryByBleActivity.this, "当前卡片不属于该账户,请退出该页面重试");
                                        handlerFinish.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();

                                            }
                                        }, 2000);
                                        return;
                                    }
                                    // Charging is refused for 记账卡 cards; the screen stays open.
                                    if (mCardType.equals("记账卡")) {
                                        showShortToastCenter("记账卡无法进行圈存");
                                        return;

                                    }
                                    // The charge screen receives the list position, the list
                                    // itself, the flow flag, the card number from
                                    // mQuanCunCardInfoDto, the transport type and the device name.
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("positionCard", position);
                                    // The cast succeeds only if mdls's runtime list type
                                    // implements Serializable.
                                    bundle.putSerializable("cardMDLList", (Serializable) mdls);
                                    bundle.putBoolean("isFromQuanCun", fromQuanCun);
                                    bundle.putString("cardNumber", mQuanCunCardInfoDto.getCardNumber());
                                    bundle.putInt("typeNfcOrBle", mType);
                                    bundle.putString("deviceName", mSelectBleDeviceName);


                                    LogUtils.LogError("BalanceQueryByBleActivity", "CardNumber = " + mQuanCunCardInfoDto.getCardNumber());
                                    LogUtils.LogError("BalanceQueryByBleActivity", "positionCard = " + position + "，cardMDLList.size = " + mdls.size());
                                    CardChargeActivityV2.openActivity(BalanceQueryByBleActivity.this, mCardMoney, bundle);//进入圈存页面
                                    // The service and receiver are released here before finish,
                                    // and both flags are cleared so that onDestroy does not
                                    // release them a second time.
                                    if (isServiceBind == true && mServiceConnection != null) {

                                        unbindService(mServiceConnection);
                                    }
                                    unregisterReceiver(mGattUpdateReceiver);
                                    isReceiverRegistered = false;
                                    isServiceBind = false;
                                    devicelist.clear();
                                    finish();
                                    return;
                                }
                            }
                        });
                        break;
                }
            }
        }
    };
    boolean requestPermissions = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a first result of PERMISSION_GRANTED counts as granted; an empty grantResults, as
        // when the request is cancelled, counts as denied.
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION) {// 判断用户是否同意获取权限
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPermissions = true;
            } else {
                requestPermissions = false;
            }

        }
    }

    private void showNeedPermissionsDialog() {
        if (needPermissionsDialog == null) {
            //缺少权限需要打开详情进行设置
            needPermissionsDialog = new AlertDialog.Builder(this).
                    setTitle("提示").setMessage("需要你的位置信息以进行读卡或圈存！").
                    setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).
                    setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setCancelable(false).show();
        } else {
            needPermissionsDialog.show();
        }
    }

    private void stopScanAndsetNull() {
    }

    /**
     * These actions must match the strings mGattUpdateReceiver compares against; an action left
     * out here never reaches the receiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");//发现服务
        intentFilter.addAction("ACTION_ACTIVITY_RESP_INIT_SUCCESS");//初始化成功
        intentFilter.addAction("ACTION_ACTIVITY_RECEIVCE_DATA_COMPLETE");//接收数据完成
        intentFilter.addAction("ACTION_ACTIVITY_STATE_DISCONNECTED");//断开连接
        intentFilter.addAction("ACTION_ACTIVITY_TRANSFER_EXCEPTIONS");//传输错误
        return intentFilter;
    }


    /**
     * Installs the list click handler, clears old devices, and starts a BLE search of two 5-second
     * rounds that reports to mSearchResponse.
     */
    private void initBleSearch() {
        stopScanAndsetNull();
        // A pick shows a loading dialog, records the name and MAC, stops the search, hides the
        // list, saves the MAC for automatic connection and binds the service.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DialogHelper.showLoading(BalanceQueryByBleActivity.this, "正在连接蓝牙");
                mSelectBleDeviceName = devicelist.get(position).getName();
                mDeviceMacAddress = devicelist.get(position).getAddress();
                LogUtils.LogError("BalanceQueryByBleActivity", "mSelectBleDeviceName = " + mSelectBleDeviceName + ",mBluetoothMacAddress = " + mDeviceMacAddress);
                // The bind runs 1 s later, after stopSearch and the list hide below have already
                // run.
                UiThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bindServiceConnAddress();//绑定服务
                    }
                }, 1000);

                ClientManager.getClient().stopSearch();
                showSacnList(false);


                SharedPreferences.Editor spEditor = getSharedPreferences(GlobalData.File_Ble_Device_Name, 0).edit();
                spEditor.putString(GlobalData.Ble_Device_Mac, mDeviceMacAddress);
                spEditor.commit();
            }
        });

        // Only devicelist is cleared here; the read-button click clears devicelist and msgs
        // together right after this call.
        if (devicelist != null && devicelist.size() > 0) {
            devicelist.clear();
        }

        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(5000, 2)   // 扫BLE设备5s，共2次
                .build();

        ClientManager.getClient().search(request, mSearchResponse);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Leaving the screen stops the scan and resets the button and animation, the same reset as the
     * timeout path.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ClientManager.getClient().stopSearch();
        isClickReadCard = false;
        isScanDevice = false;
        stopScanAndsetNull();
        handlerWait.removeCallbacks(runnableWait);
        handlerView.removeCallbacks(runnableView);
        tvReadCard.setText(getResources().getString(R.string.text_read_card));
        tvReadCard.setTextSize(20);
    }

    @Override
    protected void onDestroy() {
        // isServiceBind is false after the charge path unbinds, so unbindService is not called
        // twice.
        if (isServiceBind && mServiceConnection != null)
            unbindService(mServiceConnection);
        if (isReceiverRegistered) {
            unregisterReceiver(mGattUpdateReceiver);
            isReceiverRegistered = false;
        }
        devicelist.clear();
        // Uses the stored instance, so the same listener registered in onCreate is removed.
        ClientManager.getClient().unregisterBluetoothStateListener(mBluetoothStateListener);
        super.onDestroy();

    }

    /**
     * 检查卡列表中当前卡片所在的位置
     *
     * @return 卡片在列表中的位置；列表为空返回-1，卡片不属于该账户返回-2
     */
    private int checkCardListAndCardBelongPosition() {
        // Compares each entry's card number with mQuanCunCardInfoDto's, not with mCardNumber. The
        // first match wins, so duplicates return the lowest index. Example: three cards with a
        // match at index 1 return 1.
        int result = -2;
        int listSize = mdls.size();
        if (listSize == 0) {
            return -1;

        }
        for (int i = 0; i < listSize; i++) {
            String cardNo = mdls.get(i).getCardNo();
            String cardLine = mQuanCunCardInfoDto.getCardNumber();
            if (cardLine.equals(cardNo)) {
                return i;
            }
        }
        return result;
    }

    /**
     * Only null counts as missing; empty strings pass this check.
     */
    private boolean isDataHaveEnptyInfo() {
        if (mCardMoney == null || mCardNumber == null || mCarNumber == null || mCardVersion == null
                || mCardType == null || mCardStartDate == null || mCardEndDate == null
                || mCardFrom == null || mUserType == null || mCarPColor == null || mCarType == null) {
            return true;
        }
        return false;
    }

}
