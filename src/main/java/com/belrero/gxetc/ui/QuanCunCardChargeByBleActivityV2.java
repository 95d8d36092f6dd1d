/*
 * Runs an ETC card top-up (圈存) over Bluetooth LE. It finds and binds to a reader, learns the
 * reader's frame length, reads the card balance and number, then passes each card command between
 * the reader and the payment server until the server confirms the load. Reader replies arrive as
 * broadcasts in mGattUpdateReceiver and server replies arrive in OnHttpTaskComplete, and most
 * branches of one send the next request of the other, so the steps form a single chain keyed by
 * command code or request tag. The string fields carry server-issued commands and card answers
 * from one link of that chain to the next. isQuancunStart marks a top-up in progress, so a failure
 * is reported once and the balance read after the load ends the flow.
 */
package com.belrero.gxetc.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.PopCommonAdapter;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.dialog_folder.TipClickDismissDialog;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.quancun.Cmd;
import com.belrero.gxetc.quancun.CmdHelper;
import com.belrero.gxetc.quancun.CmdReceiveData;
import com.belrero.gxetc.quancun.Code;
import com.belrero.gxetc.quancun.TopUpBluetoothLeService;
import com.belrero.gxetc.utils.BlueToothUtil;
import com.belrero.gxetc.utils.TopUpUtil;
import com.belrero.gxetc.webservice.CardWS;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.gxetc.webservice.QuancunWS;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.nfc.tools.Util;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a BLE transport to the card-charge screen. It reads and writes inherited fields such as
 * cardNumber, chargeMoney, cardMoney, mdls, pageNo, step and isRepair, and updates the parent's
 * quancunCardFragment and quancunSuccessFragment.
 */
public class QuanCunCardChargeByBleActivityV2 extends QuanCunCardChargeActivityV2 implements Cmd, Code {
    private final boolean isDebug = false; //是否调试

    /**
     * Frame length given to CmdHelper in onCreate so commands can be framed before the reader
     * reports its own size; the reply to command 162 replaces it with the reported value.
     */
    private final int LEN = 92;

    /**
     * Scan results are held as two parallel lists: each scan callback appends a device and its
     * name in one runnable, so index i in devicelist and msgs names the same device, and the list
     * view, which shows msgs, maps a tapped position straight back to devicelist.
     */
    List<BluetoothDevice> devicelist = new ArrayList<>();
    List<String> msgs = new ArrayList<>();


    private Context mContext = this;

    private BlueToothUtil mBlueToothUtil;

    private Handler UiThreadHandler;

    /**
     * Set once the service connects; onDestroy unbinds only when it is true.
     */
    private boolean isServiceBind = false;
    /**
     * True from onNextStep(1) until the first failure or the balance reread after a confirmed
     * load; failure branches check it so each aborted top-up is reported once.
     */
    private boolean isQuancunStart = false;
    private boolean isFromQuanCun = false;
    private String deviceName = "";

    /*蓝牙搜索*/
    private ListView mListView;
    private PopCommonAdapter mAdapter;

    private RelativeLayout mRlBleList;

    /*蓝牙连接服务*/
    private TopUpBluetoothLeService mBluetoothLeService;
    /**
     * MAC of the chosen reader; it must be set before bindServiceConnAddress runs, because
     * onServiceConnected and the reconnect branch both connect to this address.
     */
    private String mDeviceMacAddress;
    private String mLastConnectedDevice;

    String mSessionId;

    /**
     * Credentials taken from CurrApplication.user in onCreate and sent with each server request
     * here; without a logged-in user they stay null and getCardList skips its request.
     */
    private String key;
    private String secret;
    private String etcTradeNo; //交易流水号

    /**
     * Read-0015 command and MAC from the handshake reply; the receiver sends them concatenated
     * once the reader accepts the keys (command 197).
     */
    private String read0015file_cmd; //读取根目录下0015文件指令
    private String read0015file_mac; //读取根目录下0015文件指令校验码
    /**
     * The card's answer to the 0015 read with its trailing 4-byte MAC split off; both go to the
     * server in the check and load requests, and the load step stops when either is empty.
     */
    private String file0015; //0015文件的指令回调内容
    private String file0015_mac;//0015文件指令回调内容的校验码

    /**
     * Load-initialise and load-check commands with their MACs, also from the handshake reply; the
     * check is sent after the 0015 read, and the init after the server accepts the check.
     */
    private String creditloadInit_cmd; //获取圈存初始化指令
    private String creditloadInit_mac; //获取圈存初始化指令校验码

    private String creditloadcheck_cmd; //获取圈存校验指令
    private String creditloadcheck_mac; //获取圈存校验指令校验码

    /**
     * The card's reply to the load command and its MAC, forwarded to the confirm request.
     */
    private String creditloadResp; //圈存指令回应内容
    private String creditloadResp_mac; //圈存数据校验码

    /**
     * Set by onGetCardNum so the next card-number reply resumes the step flow with
     * onNextStep(step); cleared as soon as it is used.
     */
    private boolean bleNeedCheckCardNo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no account read yet, the overridden goneConnectingView only calls the parent's
        // version here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                goneConnectingView();
            }
        });

        // getExtras() is null when the screen starts without extras; deviceName can still be null
        // when extras lack that key, and TextUtils.isEmpty below treats that as empty.
        isFromQuanCun = getIntent().getExtras() != null ? getIntent().getExtras().getBoolean("isFromQuanCun", false) : false;
        deviceName = getIntent().getExtras() != null ? getIntent().getExtras().getString("deviceName") : "";
        // MAC saved by an earlier selection, under the same preferences key that the device-tap
        // handlers write.
        mLastConnectedDevice = getSharedPreferences(GlobalData.File_Ble_Device_Name, MODE_PRIVATE).getString(GlobalData.Ble_Device_Mac, "");
        UiThreadHandler = new Handler();

        // The views must be bound before scanning, because scan callbacks update mAdapter and
        // mRlBleList.
        initBleSacnView();

        //初始化帧长度
        CmdHelper.initFrameLen(LEN, mContext);

        // Without a logged-in user, key and secret stay null.
        if (CurrApplication.user != null) {
            key = CurrApplication.user.getKey();
            secret = CurrApplication.user.getToken();
            LogUtils.i("key:" + key);
        }

        getCardList();

        // The receiver is registered on both paths before any scan, so GATT broadcasts from the
        // service are caught from the first connection. Coming from the top-up screen with a known
        // device name, the reader is found and connected by name. Otherwise location permission,
        // which Android BLE scanning needs, is asked first and the user picks from the list.
        if (isFromQuanCun && !TextUtils.isEmpty(deviceName)) {
            registerAppReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            devicelist.clear();
            getDeviceInfo();
        } else {
            registerAppReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            devicelist.clear();
            beginPermissionRequest();
        }
    }

    /**
     * Starts paging the card list only when credentials exist and mdls is null or empty; a list
     * already filled is kept and only its size is logged. Further pages are requested from
     * OnHttpTaskComplete using the inherited pageNo.
     */
    private void getCardList() {
        if (key != null && secret != null && (mdls == null || mdls.size() == 0)) {
            doRequest(CardWS.url, CardWS.getCardListParams(key, secret, pageNo + ""), CardWS.getCardList);
        } else if (mdls != null) {
            LogUtils.LogError("lenita", "QuanCunCardChargeActivityV2 cardMDLList.size() = " + mdls.size());
        }
    }

    /**
     * Scans for a fixed window and then connects to the first scanned device whose name equals
     * deviceName. A loading dialog covers the scan; waitConnentBle ends it and chooses between
     * connecting and showing the reconnect tip.
     */
    private void getDeviceInfo(){
        LogUtils.LogError("lenita", "isFromQuanCun = " + isFromQuanCun + ",deviceName = " + deviceName);
        DialogHelper.showLoading(this, "连接中...");

        // Stops a scan left from an earlier call so its callback stops adding to devicelist before
        // a new BlueToothUtil takes over.
        if (mBlueToothUtil != null) {
            mBlueToothUtil.stopScanDevice();
            mBlueToothUtil = null;
        }

        mBlueToothUtil = new BlueToothUtil(mContext);
        mBlueToothUtil.scanDevice(new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int i, byte[] bytes) {
                // Nameless advertisers are skipped because both the list labels and the match on
                // deviceName use the name; a device already listed, matched by MAC address, is
                // skipped too.
                if (TextUtils.isEmpty(device.getName())) {
                    return;
                }
                for (BluetoothDevice myDevice : devicelist) {
                    if (device.getAddress().equals(myDevice.getAddress())) {
                        return;
                    }
                }

                LogUtils.LogError("lenita", "onLeScan:" + device.getAddress());

                // List changes go through the UI thread because the adapter backs a ListView;
                // device and name are appended together to keep the two lists aligned.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        devicelist.add(device);
                        msgs.add(device.getName());
                        mAdapter.notifyDataSetChanged();
                        showSacnList(true);
                    }
                });
            }
        });

        // After 4000 ms the devices gathered so far are checked for a name match.
        waitConnentBle(4000);
    }

    /**
     * Arms manual selection from the list, then after duration ms ends the loading dialog and
     * picks a device by name. Example: with devicelist [A, B], msgs ["R1", "R2"] and deviceName
     * "R2", index 1 is chosen, B's MAC is saved and the service is bound one second later. With an
     * empty list, or no name match, the reconnect tip is shown and the scan keeps running, so a
     * device found later can still be tapped.
     */
    private void waitConnentBle(final int duration){
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showSacnList(false);
                deviceName = msgs.get(position);
                mDeviceMacAddress = devicelist.get(position).getAddress();
                mBlueToothUtil.mDevice = devicelist.get(position);
                // Binding waits 1000 ms; mDeviceMacAddress is already set at this point, which
                // onServiceConnected needs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bindServiceConnAddress();
                    }
                }, 1000);
                // The scan stops once a device is chosen, and the MAC is saved under the key
                // onCreate reads.
                mBlueToothUtil.stopScanDevice();
                //记住该设备
                SharedPreferences.Editor editor =
                        getSharedPreferences(GlobalData.File_Ble_Device_Name, MODE_PRIVATE).edit();
                editor.putString(GlobalData.Ble_Device_Mac, mDeviceMacAddress);
                editor.commit();
            }
        });

        // Posted on handlerDelay so onDestroy can cancel the timed selection if the screen closes
        // during the wait.
        handlerDelay.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtils.LogError("lenita", "如果搜索到设备 - 不显示蓝牙列表 devicelist.size() =" + devicelist.size());
                DialogHelper.endLoading();

                //判断蓝牙设备列表
                if (devicelist.size() == 0) {
                    showTipToReconnectBle();
                } else {
                    boolean isFoundClosest = false;
                    for (int i = 0; i < devicelist.size(); i++) {
                        String name = msgs.get(i);
                        // The first exact name match wins; the break ignores later devices with
                        // the same name.
                        if (name.equals(deviceName)) {
                            showSacnList(false);
                            mDeviceMacAddress = devicelist.get(i).getAddress();
                            mBlueToothUtil.mDevice = devicelist.get(i);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    bindServiceConnAddress();
                                }
                            }, 1000);
                            mBlueToothUtil.stopScanDevice();
                            //记住该设备
                            SharedPreferences.Editor editor =
                                    getSharedPreferences(GlobalData.File_Ble_Device_Name, MODE_PRIVATE).edit();
                            editor.putString(GlobalData.Ble_Device_Mac, mDeviceMacAddress);
                            editor.commit();
                            isFoundClosest = true;
                            break;
                        }
                    }
                    if (!isFoundClosest) {
                        showLongToastCenter("连接超时，请重新选择设备进行手动连接");
                        showTipToReconnectBle();
                    }
                }
            }
        }, duration);
    }

    /**
     * RxPermissions emits one Boolean, which is true only when both location permissions are
     * granted; only then does the manual scan start. On refusal a toast points to the settings and
     * no scan runs.
     */
    private void beginPermissionRequest(){
        LogUtils.LogError("lenita", "圈存通过蓝牙");
        // 同意才能定位
        new RxPermissions(this)
                .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isGranted) throws Exception {
                        if (isGranted) {
                            initBleSearch();
                            devicelist.clear();

                            // Debug builds get a title-bar button that toggles the log panel
                            // through onRightClick.
                            if (GlobalData.Is_Device_Debug) {
                                setRightBtn("aa", R.drawable.rightarrow);
                            }
                        } else {
                            showShortToastCenter("请到设置开启应用权限");
                        }
                    }
                });
    }

    /**
     * Toggles the debug panel that STATE_LOG broadcasts also fill.
     */
    @Override
    protected void onRightClick(View v) {
        if (ll_debug.getVisibility() == View.VISIBLE) {
            ll_debug.setVisibility(View.GONE);
        } else {
            ll_debug.setVisibility(View.VISIBLE);
        }

    }

    Handler handlerDelay = new Handler();

    TipClickDismissDialog tipClickDismissDialog = null;

    Handler handlerWait = new Handler();

    /**
     * Builds the not-found message around deviceName and creates a new TipClickDismissDialog on
     * each call, dropping the previous reference first.
     */
    private void showTipToReconnectBle() {
        if (tipClickDismissDialog != null) {
            tipClickDismissDialog = null;
        }
        String reConnectTip = getResources().getString(R.string.text_please_reconnect_ble);
        String tip = "未找到蓝牙设备“" + deviceName + "”，" + reConnectTip;
        tipClickDismissDialog = new TipClickDismissDialog(this, tip);

    }

    /**
     * Attaches an adapter over msgs, so later changes to msgs appear after notifyDataSetChanged.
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
     * BIND_AUTO_CREATE creates the service when needed; the connection to the reader is made
     * later, in onServiceConnected.
     */
    private void bindServiceConnAddress() {
        Intent gattServiceIntent = new Intent(this, TopUpBluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // Gets the service through its local binder, initialises BLE and connects to
        // mDeviceMacAddress. An initialisation failure is only logged, and connect is still tried.
        // The toast shows only whether connect() returned true; the reader setup goes on through
        // the GATT broadcasts handled by mGattUpdateReceiver.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            isServiceBind = true;
            mBluetoothLeService = ((TopUpBluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initializeBle()) {
                LogUtils.i("Unable to initialize Bluetooth");
            }
            // Automatically connects to the device upon successful start-up initialization.
            boolean isConnected = mBluetoothLeService.connect(mDeviceMacAddress);
            LogUtils.i("mServiceConnection:" + isConnected);
            if (isConnected) {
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

        // Only the reference is cleared; isServiceBind stays true, so onDestroy still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    /**
     * Reconnect attempts left. The check uses post-decrement, so from 3 the first three
     * disconnects (values 3, 2, 1) reconnect and the fourth closes the screen. Case 162 sets it to
     * 0, so once the frame length is known any disconnect closes the screen after 3 s.
     */
    int reConnectTimes = 3;


    /**
     * Log text built up from STATE_LOG broadcasts and shown whole in tv_log.
     */
    String debug_log = "";

    /**
     * Handles the service's broadcasts and moves both chains forward. The connection chain runs:
     * services discovered, init success, command 162, balance read, card number. The top-up chain
     * runs from command 196 to the final balance reread. Data replies are checked for status, and
     * some for a leading tag byte, before use.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Notifications are enabled on the discovered services so the reader's answers can
            // arrive; the result is only logged.
            if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                LogUtils.i("mBluetoothLeService.setNotificationWay():" + mBluetoothLeService.setNotificationWay());
            } else if ("ACTION_ACTIVITY_TRANSFER_EXCEPTIONS".equals(action)) {
                showShortToastCenter("圈存错误，即将退出，请拔卡重试");

                // Finishing waits 3 s so the toast can be read.
                UiThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 3000);

            } else if ("ACTION_ACTIVITY_RESP_INIT_SUCCESS".equals(action)) {
                // Init success leads to command 162, whose reply carries the reader's frame
                // length.
                LogUtils.i("send cmd_a2");
                mBluetoothLeService.sendCmd(162);

                LogUtils.i("ACTION_RESP_INIT_SUCCESS");
            } else if ("ACTION_ACTIVITY_STATE_DISCONNECTED".equals(action)) {

                //重连
                if (reConnectTimes-- > 0) {
                    // Reconnects to the same saved MAC without rebinding the service.
                    boolean isConnected = mBluetoothLeService.connect(mDeviceMacAddress);
                    LogUtils.i("mServiceConnection:" + isConnected);
                    if (isConnected) {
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
                    // Once the retries are used up, the screen closes 3 s after the toast.
                    showShortToastCenter("设备已与手机断开连接，即将退出...");
                    UiThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 3000);
                }
            } else if ("ACTION_ACTIVITY_STATE_LOG".equals(action)) {
                // The extras must carry a log string; the panel is made visible whenever a line
                // arrives.
                String log = intent.getExtras().getString("log");
                debug_log += "\n" + log;
                if (ll_debug.getVisibility() != View.VISIBLE) {
                    ll_debug.setVisibility(View.VISIBLE);
                }
                tv_log.setText(debug_log);
            } else if ("ACTION_ACTIVITY_RECEIVCE_DATA_COMPLETE".equals(action)) {

                Bundle bd = intent.getExtras();
                CmdReceiveData receiveData = (CmdReceiveData) bd.getSerializable("EXTRA_CMD_RECEIVCE_DATA");

                LogUtils.i("ACTION_RECEIVCE_DATA_COMPLETE receiveData:" + receiveData.toString());

                int cmdType = receiveData.getCmdType();
                byte[] data = receiveData.getData();

                // data[1] is the status byte. A non-zero value aborts a running top-up and
                // otherwise just drops the reply; because it is checked before the switch, no
                // command branch sees a failed reply.
                if (data[1] != 0X00) {
                    LogUtils.e("!=0");
                    if (isQuancunStart) {
                        isQuancunStart = false;
                        showShortToastCenter("圈存失败，请拔卡重试");
                        dismissTransferDialog();
                    }
                    return;
                }
                switch (cmdType) {
                    case 162:
                        // Replies to 162, 197, 1048577 and 1048578 must start with a fixed tag
                        // byte; a mismatch drops the reply with only a log entry.
                        if (data[0] != (byte) 0XB2) {
                            LogUtils.e("!=178");
                            return;
                        }
                        reConnectTimes = 0;
                        // data[3] is read unsigned and reduced by 5 to get the payload frame
                        // length; for example 0x64 gives 100 - 5 = 95, and 0xFF gives 250 rather
                        // than a negative number.
                        int frameLen = (data[3] & 0xff) - 5;  // 实际帧长度
                        LogUtils.i("帧长度:" + frameLen);
                        CmdHelper.initFrameLen(frameLen, mContext);

                        // With the frame length set, the balance read starts the account read; its
                        // reply leads on to the card-number read (1048578).
                        mBluetoothLeService.sendDirectCmd(1048577);
                        break;
                    case 196:
                        // Reply to command 196, cut by byte offsets on the hex string at two
                        // characters per byte: SE is bytes 5 to 12, R1 bytes 13 to 28, S1 from
                        // byte 29 up to the last byte, and A1 the last byte. For a 40-byte reply
                        // that gives 8, 16, 10 and 1 bytes.
                        String cmd_c4_data = TopUpUtil.bytes2HexString(data);
                        LogUtils.e("CMD_C4---" + cmd_c4_data);
                        String se = cmd_c4_data.substring(5 * 2, 13 * 2);
                        String r1 = cmd_c4_data.substring(13 * 2, 29 * 2);
                        String s1 = cmd_c4_data.substring(29 * 2, cmd_c4_data.length() - 2);
                        String a1 = cmd_c4_data.substring(cmd_c4_data.length() - 2, cmd_c4_data.length());
                        LogUtils.i("SE:" + se);
                        LogUtils.i("R1:" + r1);
                        LogUtils.i("S1:" + s1);
                        LogUtils.i("A1:" + a1);

                        // These four values, the charge amount and the card number go to the
                        // handshake request; its reply is handled under PayWS.handshake in
                        // OnHttpTaskComplete.
                        doNextTransferTips(2);
                        doAllUrlRequest(PayWS.https_url + PayWS.quancun_url, PayWS.handshakeParams(key,secret,r1,se,s1,a1,chargeMoney,"112233445566",cardNumber),PayWS.handshake);

                        break;
                    case 197:
                        // Reply to the key delivery (197); B6 means accepted, and the chain moves
                        // on to reading file 0015 with the command from the handshake reply.
                        if (data[0] != (byte) 0XB6) {
                            LogUtils.e("!=182");
                            return;
                        }
                        LogUtils.i("c5指令回复--success");
                        if (!TextUtils.isEmpty(read0015file_cmd) && !TextUtils.isEmpty(read0015file_mac)) {
                            mBluetoothLeService.sendVerifyCmd(1048580, read0015file_cmd + read0015file_mac);
                        } else {
                            if (isQuancunStart) {
                                isQuancunStart = false;
                                showLongToastCenter("未能获取0015目录指令，请拔卡重试");
                                dismissTransferDialog();
                                doQuancunFail();
                            }
                        }
                        break;
                    case 1048577: {
                        if (data[0] != (byte) 0XB3) {
                            LogUtils.e("!=179");
                            return;
                        }
                        // Bytes 3 and 4 hold a little-endian length (hex characters 6-8 and 8-10).
                        // Example: 08 00 gives 8 + 0 * 256 = 8 and passes; 05 00 gives 5 and the
                        // reply is dropped.
                        String data_real = TopUpUtil.bytes2HexString(data);
                        //0015文件长度为8
                        if ((Integer.parseInt(data_real.substring(6, 8), 16) + Integer.parseInt(data_real.substring(8, 10), 16) * 256) < 8) {
                            return;
                        }
                        // The balance is stored in the inherited cardMoney, which the card and
                        // success fragments show.
                        String cardBalance = TopUpUtil.getCardBalance(data);
                        cardMoney = cardBalance;
                        LogUtils.i("card Balance:" + cardBalance);

                        // If isQuancunStart is still true, this read follows a confirmed load: the
                        // flow ends with command 195, and the success fragment gets the new
                        // balance. Otherwise this is the read made while connecting, and the card
                        // number is fetched next.
                        if (isQuancunStart) {
                            isQuancunStart = false;
                            mBluetoothLeService.sendCmd(195);

                            quancunSuccessFragment.setCardMoney(cardMoney);
                            quancunSuccessFragment.setCardNumber(cardNumber);
                            quancunSuccessFragment.setChargeMoney(chargeMoney);
                        } else {
                            mBluetoothLeService.sendDirectCmd(1048578);
                        }
                    }
                    break;
                    case 1048578: {
                        if (data[0] != (byte) 0XB3) {
                            LogUtils.e("!=179");
                            return;
                        }
                        String data_real = TopUpUtil.bytes2HexString(data);
                        //0015文件长度为8
                        if ((Integer.parseInt(data_real.substring(6, 8), 16) + Integer.parseInt(data_real.substring(8, 10), 16) * 256) < 8) {
                            return;
                        }
                        // The card number is area plus number. The local cardNumber hides the
                        // inherited field, so super.cardNumber names the card chosen on screen. A
                        // mismatch dismisses the dialog and closes the screen after 3 s.
                        String cardNumber = TopUpUtil.getCardNumber(data).getCardArea() + TopUpUtil.getCardNumber(data).getCardNumber();
                        LogUtils.LogError("lenita", "CMD_CARD_NUMBER cardnumber = " + cardNumber);
                        if (!QuanCunCardChargeByBleActivityV2.super.cardNumber.equals(cardNumber)) {
                            dismissTransferDialog();
                            showLongToastCenter("你选择的卡与当前充值卡不一致,即将退出当前界面");
                            UiThreadHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 3000);
                            return;
                        }

                        LogUtils.i("0015data:" + Util.ByteArrayToHexString(data));

                        LogUtils.i("card number:" + cardNumber);
                        // The card fragment gets the on-screen card number and the balance read
                        // just before.
                        quancunCardFragment.setCradInfo(QuanCunCardChargeByBleActivityV2.super.cardNumber, cardMoney);
                        // Marks the account read as done; goneConnectingView then fills in the
                        // phone and reader names.
                        isReconnectBleGetAccountSuccess = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                goneConnectingView();
                            }
                        });

                        // Set when onGetCardNum asked for a card check before a step, so that step
                        // is resumed here.
                        if(bleNeedCheckCardNo){
                            bleNeedCheckCardNo = false;
                            onNextStep(step);
                        }
                    }
                    break;
                    case 1048580: {
                        LogUtils.i("获取根目录下0015文件指令发送后的回调---" + TopUpUtil.bytes2HexString(data));
                        //指令返回内容
                        String file0015_resp = TopUpUtil.getInstructionResp(data);
                        // Card responses end in a 4-byte MAC, so the last 8 hex characters are
                        // split off; a 24-character response gives 16 characters of data and 8 of
                        // MAC. The same split is used for commands 1048581, 1048582 and 1048584.
                        file0015 = file0015_resp.substring(0, file0015_resp.length() - 4 * 2);
                        file0015_mac = file0015_resp.substring(file0015_resp.length() - 4 * 2, file0015_resp.length());
                        LogUtils.i("file0015:" + file0015);
                        LogUtils.i("file0015_mac:" + file0015_mac);

                        // An empty chargeMoney schedules finish in 3 s with a toast.
                        if (TextUtils.isEmpty(chargeMoney)) {
                            showShortToastCenter("没有选择充值金额,即将退出");
                            UiThreadHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 3000);

                        }

                        quancunCardFragment.setChargeMoney(chargeMoney);
                        // Next link: the load-check command from the handshake reply; without it a
                        // running top-up is aborted.
                        if (!TextUtils.isEmpty(creditloadcheck_cmd) && !TextUtils.isEmpty(creditloadcheck_mac)) {
                            LogUtils.i("发送圈存校验指令");
                            mBluetoothLeService.sendVerifyCmd(1048584, creditloadcheck_cmd + creditloadcheck_mac);
                        } else {
                            if (isQuancunStart) {
                                isQuancunStart = false;
                                showLongToastCenter("未能获取圈存校验指令。请拔卡重试");
                                dismissTransferDialog();
                                doQuancunFail();
                            }
                        }

                    }
                    break;
                    case 1048581: {
                        LogUtils.i("圈存初始化指令发送后的回应---" + TopUpUtil.bytes2HexString(data));
                        //指令返回内容
                        String transfer_resp = TopUpUtil.getInstructionResp(data);
                        // Reply to the load-init command, split into data and MAC as in case
                        // 1048580.
                        String creditloadInit_resp = transfer_resp.substring(0, transfer_resp.length() - 4 * 2);
                        String creditloadInit_mac = transfer_resp.substring(transfer_resp.length() - 4 * 2, transfer_resp.length());

                        LogUtils.i("initResp:" + creditloadInit_resp);
                        LogUtils.i("initResp_mac:" + creditloadInit_mac);
                        LogUtils.i("mSessionId:" + mSessionId);
                        LogUtils.i("key:" + key);

                        LogUtils.i("调用圈存接口");
                        String url_add = PayWS.quancun_url;

                        // file0015 and its MAC from case 1048580 must be present. They go into the
                        // load-command request together with the init reply, etcTradeNo from the
                        // handshake and the inherited creditOrderNo; the literals "02" and "105"
                        // are passed as they are, as in the check request.
                        if (!TextUtils.isEmpty(file0015) && !TextUtils.isEmpty(file0015_mac)) {


                            doNextTransferTips(5);

                            LogUtils.LogError("lenita", "etcTradeNo = " + etcTradeNo);
                            doAllUrlRequest(PayWS.https_url + url_add, PayWS.creaditLoadcmdParams(key, secret, etcTradeNo, creditloadInit_resp, creditloadInit_mac, "02", "105", file0015, file0015_mac, creditOrderNo,"", "", cardNumber), PayWS.creditLoadcmd);
                        } else {
                            if (isQuancunStart) {
                                isQuancunStart = false;
                                showLongToastCenter("未能获取到读取0015文件信息");
                                dismissTransferDialog();
                                doQuancunFail();
                            }
                        }
                    }
                    break;
                    case 1048582: {

                        LogUtils.i("圈存指令发送后的回应---" + TopUpUtil.bytes2HexString(data));
                        //指令返回内容
                        String creadit_resp = TopUpUtil.getInstructionResp(data);
                        // The card's answer to the load command goes to the confirm request, whose
                        // loadStatus decides the outcome.
                        creditloadResp = creadit_resp.substring(0, creadit_resp.length() - 4 * 2);
                        creditloadResp_mac = creadit_resp.substring(creadit_resp.length() - 4 * 2, creadit_resp.length());

                        LogUtils.i("creditloadResp:" + creditloadResp);
                        LogUtils.i("creditloadResp_mac:" + creditloadResp_mac);

                        LogUtils.i("调用圈存确认接口");
                        String url_add = PayWS.quancun_url;
                        doAllUrlRequest(PayWS.https_url + url_add, PayWS.creaditLoadConfirmSEParams(key, secret, etcTradeNo, creditloadResp, creditloadResp_mac, cardNumber), PayWS.creaditLoadConfirmSE);

                    }
                    break;
                    case 1048584: {
                        //圈存校验指令返回内容
                        String check_resp = TopUpUtil.getInstructionResp(data);
                        // Reply to the load check; its data and MAC go to creaditLoadCheck, whose
                        // success branch sends the init command.
                        String creditloadCheck_resp = check_resp.substring(0, check_resp.length() - 4 * 2);
                        String creditloadCheck_resp_mac = check_resp.substring(check_resp.length() - 4 * 2, check_resp.length());
                        doNextTransferTips(9);
                        LogUtils.LogError("lenita", "PayWS.creaditLoadCheck begin");
                        doAllUrlRequest(PayWS.https_url + PayWS.quancun_url, PayWS.creaditLoadCheckParams(key, secret, etcTradeNo, creditloadCheck_resp, creditloadCheck_resp_mac, "02", "105", file0015, file0015_mac, cardNumber), PayWS.creaditLoadCheck);
                    }
                    break;
                    default:
                        break;
                }

            }
        }
    };

    /**
     * For connect type 2 the card number is read again through the reader, and bleNeedCheckCardNo
     * makes the reply resume the current step; other types do nothing here.
     */
    @Override
    public void onGetCardNum(int connectType) {
        if (connectType == 2) {
            LogUtils.LogError("lenita", "ConnectType == QuanCunCardChargeByBleActivityV2.CONNECT_TYPE_BLE");
            mBluetoothLeService.sendDirectCmd(1048578);
            bleNeedCheckCardNo = true;
        }
    }


    /**
     * Only these actions reach mGattUpdateReceiver; a broadcast action missing from this filter is
     * never delivered to it.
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
     * Manual path: starts a scan that runs until a device is tapped or the screen is destroyed,
     * and lets the user pick from the list. The tap handler matches the one in waitConnentBle; no
     * loading dialog or automatic choice is used.
     */
    private void initBleSearch(){
        mBlueToothUtil = new BlueToothUtil(mContext);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showSacnList(false);
                deviceName = msgs.get(position);
                mDeviceMacAddress = devicelist.get(position).getAddress();
                mBlueToothUtil.mDevice = devicelist.get(position);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bindServiceConnAddress();
                    }
                }, 1000);
                mBlueToothUtil.stopScanDevice();
                //记住该设备
                SharedPreferences.Editor editor =
                        getSharedPreferences(GlobalData.File_Ble_Device_Name, MODE_PRIVATE).edit();
                editor.putString(GlobalData.Ble_Device_Mac, mDeviceMacAddress);
                editor.commit();
            }
        });
        mBlueToothUtil.scanDevice(new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int i, byte[] bytes) {
                if (TextUtils.isEmpty(device.getName())) {
                    return;
                }
                for (BluetoothDevice myDevice : devicelist) {
                    if (device.getAddress().equals(myDevice.getAddress())) {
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
                    }
                });
            }
        });
    }

    @Override
    public void showConnectingView() {
        super.showConnectingView();
    }

    /**
     * The device labels are filled only once isReconnectBleGetAccountSuccess is set; they read
     * mBlueToothUtil.mDevice, which a device choice sets.
     */
    @Override
    public void goneConnectingView() {
        super.goneConnectingView();
        if (isReconnectBleGetAccountSuccess) {
            tvMyDevice.setText(mBlueToothUtil.getMyDeviceName());
            tvBleDevice.setText(mBlueToothUtil.mDevice.getName());
        }
    }

    /**
     * Step 1 starts the top-up: isQuancunStart is set and command 196 is sent, and its reply (SE,
     * R1, S1, A1) opens the handshake. Both isRepair branches do the same thing here. Other steps
     * only go to the parent's doNextStep.
     */
    @Override
    public void onNextStep(int n) {
        if (n == 1) {
            doNextStep(n);
            isQuancunStart = true;
            if (isRepair) {
                doNextTransferTips(1);
                mBluetoothLeService.sendCmd(196);
            } else {
                doNextTransferTips(1);
                mBluetoothLeService.sendCmd(196);
            }
        } else {
            doNextStep(n);
        }

    }

    /**
     * Server side of the chain, dispatched by request tag after the parent's handler. Most
     * successes send the next command to the reader. Failures, while a top-up runs, clear
     * isQuancunStart, show the server message if there is one, and dismiss the dialog. A response
     * that checkX rejects is treated as an expired login.
     */
    @Override
    public void OnHttpTaskComplete(String response, String tag) {
        super.OnHttpTaskComplete(response, tag);
        if (checkX(response)) {

            if (tag.equals(CardWS.getCardList)) {
                LogUtils.i(CardWS.getCardList + ":" + response);
                JSONObject jsonObj = JSONObject.parseObject(response);
                String cardResult = FastJsonUtils.getString(jsonObj, "result");
                if ("true".equals(cardResult)) {
                    String cardList = FastJsonUtils.getString(jsonObj, "list");
                    List<CardMDL> cardMDLList = JSON.parseArray(cardList, CardMDL.class);
                    if (cardMDLList != null && cardMDLList.size() > 0) {
                        mdls.addAll(cardMDLList);
                        // A page of 10 or more cards is taken as full and asks for the next page;
                        // a shorter page ends the paging. Example: 23 cards arrive as 10, 10 and 3
                        // over three requests.
                        if (cardMDLList.size() >= 10) {
                            //存在更多信息
                            pageNo++;
                            LogUtils.i("调用获取卡片列表接口");
                            doRequest(CardWS.url, CardWS.getCardListParams(key, secret, pageNo + ""), CardWS.getCardList);
                        }
                    }
                }
            }

            if (tag.equals(PayWS.handshake)) {
                LogUtils.i(PayWS.handshake + ":" + response);
                JSONObject jsonObj = JSONObject.parseObject(response);
                // All fields are read before result is checked; after a failed handshake they may
                // be empty, and the later empty checks then stop the chain.
                etcTradeNo = FastJsonUtils.getString(jsonObj, "etcTradeNo");
                //Keys
                String workKeyDes = FastJsonUtils.getString(jsonObj, "workKeyDes");
                String workKeyMd = FastJsonUtils.getString(jsonObj, "workKeyMd");
                String macKeyDes = FastJsonUtils.getString(jsonObj, "macKeyDes");
                String macKeyMd = FastJsonUtils.getString(jsonObj, "macKeyMd");
                String challenge = FastJsonUtils.getString(jsonObj, "challenge");
                String signature = FastJsonUtils.getString(jsonObj, "signature");
                // The key material goes to command 197 in this order; the reader's reply is case
                // 197 in the receiver.
                String[] authKeys = {workKeyDes, workKeyMd, macKeyDes, macKeyMd, challenge, signature};
                //0015根目录文件读取指令和校验码
                read0015file_cmd = FastJsonUtils.getString(jsonObj, "read0015file_cmd");
                read0015file_mac = FastJsonUtils.getString(jsonObj, "read0015file_mac");
                //圈存初始化指令和校验码
                creditloadInit_cmd = FastJsonUtils.getString(jsonObj, "creditloadInit_cmd");
                creditloadInit_mac = FastJsonUtils.getString(jsonObj, "creditloadInit_mac");
                //圈存校验指令和校验码
                creditloadcheck_cmd = FastJsonUtils.getString(jsonObj, "creditloadCheck_cmd");
                creditloadcheck_mac = FastJsonUtils.getString(jsonObj, "creditloadCheck_mac");


                // On success the progress tip moves to 4 and the keys are sent to the reader.
                if (FastJsonUtils.getString(jsonObj, "result").equals("true")) {

                    doNextTransferTips(4);
                    mBluetoothLeService.sendVerifyCmd(197, authKeys);

                } else {
                    if (isQuancunStart) {
                        isQuancunStart = false;
                        String handshakeMessage = FastJsonUtils.getString(jsonObj, "message");
                        if (!TextUtils.isEmpty(handshakeMessage)) {
                            showLongToastCenter("国密认证失败:" + handshakeMessage + "。请拔卡重试");
                        } else {
                            showLongToastCenter("国密认证失败,请拔卡重试");
                        }
                        dismissTransferDialog();
                        doQuancunFail();
                    }
                }
            } else if (PayWS.creaditLoadCheck.equals(tag)) {
                JSONObject jsonObj = JSONObject.parseObject(response);
                if (FastJsonUtils.getString(jsonObj, "result").equals("true")) {


                    // In repair mode the write is done again: success is set in advance, and the
                    // tip goes to 8 and then to 7 after 500 ms on handlerWait.
                    if (isRepair) {
                        isQuancunSuccess = true;
                        doNextTransferTips(8);
                        showLongToastCenter("半条流水修复中,正在重新写卡，请稍后...");
                        handlerWait.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doNextTransferTips(7);
                                LogUtils.LogError("lenita", "等待重新圈存到卡上");
                            }
                        }, 500);

                    } else {
                        doNextTransferTips(7);
                    }

                    //圈存初始化指令和校验码
                    if (!TextUtils.isEmpty(creditloadInit_cmd) && !TextUtils.isEmpty(creditloadInit_mac)) {
                        // A server-accepted check is followed by the load-init command from the
                        // handshake reply.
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
                } else {
                    if (isQuancunStart) {
                        isQuancunStart = false;
                        String checkMessage = FastJsonUtils.getString(jsonObj, "message");
                        LogUtils.LogError("lenita", "PayWS.creaditLoadCheck message =" + checkMessage);
                        if (!TextUtils.isEmpty(checkMessage)) {
                            showLongToastCenter("圈存校验失败:" + checkMessage);
                        } else {
                            showLongToastCenter("圈存校验失败,请拔卡重试");
                        }
                        dismissTransferDialog();
                        doQuancunFail();
                    }
                }
            } else if (tag.equals(PayWS.readFile0015)) {
                // The 0015 read command and MAC come in this reply instead of the handshake's; the
                // card's answer is handled by case 1048580 as before.
                LogUtils.i(PayWS.readFile0015 + ":" + response);
                JSONObject jsonObj = JSONObject.parseObject(response);
                if (FastJsonUtils.getString(jsonObj, "result").equals("true")) {

                    LogUtils.i(PayWS.readFile0015 + ":" + response);
                    etcTradeNo = FastJsonUtils.getString(jsonObj, "etcTradeNo");
                    String cmd = FastJsonUtils.getString(jsonObj, "cmd");
                    String cmd_mac = FastJsonUtils.getString(jsonObj, "cmd_mac");
                    mBluetoothLeService.sendVerifyCmd(1048580, cmd + cmd_mac);

                } else {
                    if (isQuancunStart) {
                        isQuancunStart = false;
                        String readMessage = FastJsonUtils.getString(jsonObj, "message");
                        if (!TextUtils.isEmpty(readMessage)) {
                            showLongToastCenter("获取0015目录指令失败:" + readMessage + "。请拔卡重试");
                        } else {
                            showLongToastCenter("获取0015目录指令失败，请拔卡重试");
                        }
                        dismissTransferDialog();
                        doQuancunFail();

                    }
                }
            } else if (tag.equals(PayWS.checkFile0015)) {
                // Server check of file 0015; success leads straight to the load-init command taken
                // from the handshake.
                LogUtils.i(PayWS.checkFile0015 + ":" + response);
                JSONObject jsonObj = JSONObject.parseObject(response);
                if (FastJsonUtils.getString(jsonObj, "result").equals("true")) {

                    etcTradeNo = FastJsonUtils.getString(jsonObj, "etcTradeNo");
                    String cardNo = FastJsonUtils.getString(jsonObj, "cardNo");
                    LogUtils.i(PayWS.checkFile0015 + ":" + response);
                    // As in case 1048580, an empty amount only schedules finish in 3 s.
                    if (TextUtils.isEmpty(chargeMoney)) {
                        showShortToastCenter("没有选择充值金额，即将退出...");
                        UiThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 3000);

                    }
                    quancunCardFragment.setChargeMoney(chargeMoney);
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
                } else {
                    if (isQuancunStart) {
                        isQuancunStart = false;
                        String checkMessage = FastJsonUtils.getString(jsonObj, "message");
                        if (!TextUtils.isEmpty(checkMessage)) {
                            showLongToastCenter("校验0015指令失败:" + checkMessage + "。请拔卡重试");
                        } else {
                            showLongToastCenter("校验0015指令失败，请拔卡重试");
                        }
                        dismissTransferDialog();
                        doQuancunFail();
                    }
                }
            } else if (tag.equals(PayWS.creaditLoadInit)) {
                // The server issues the init command here; it is sent as 1048581, and the reply
                // joins the chain at that case.
                LogUtils.i(PayWS.creaditLoadInit + ":" + response);
                JSONObject jsonObj = JSONObject.parseObject(response);
                if (FastJsonUtils.getString(jsonObj, "result").equals("true")) {

                    etcTradeNo = FastJsonUtils.getString(jsonObj, "etcTradeNo");
                    String cmd = FastJsonUtils.getString(jsonObj, "cmd");
                    String cmd_mac = FastJsonUtils.getString(jsonObj, "cmd_mac");
                    LogUtils.i("发送圈存初始化指令");
                    mBluetoothLeService.sendVerifyCmd(1048581, cmd + cmd_mac);
                } else {
                    if (isQuancunStart) {
                        isQuancunStart = false;
                        String initMessage = FastJsonUtils.getString(jsonObj, "message");
                        if (!TextUtils.isEmpty(initMessage)) {
                            showLongToastCenter("获取圈存初始化指令失败:" + initMessage + "。请拔卡重试");
                        } else {
                            showLongToastCenter("获取圈存初始化指令失败，请拔卡重试");
                        }
                        dismissTransferDialog();
                        doQuancunFail();
                    }
                }
            } else if (tag.equals(PayWS.creditLoadcmd)) {
                // Load command from the server; the card's answer returns as case 1048582 and goes
                // on to confirmation.
                LogUtils.i(PayWS.creditLoadcmd + ":" + response);
                JSONObject jsonObj = JSONObject.parseObject(response);
                if (FastJsonUtils.getString(jsonObj, "result").equals("true")) {

                    etcTradeNo = FastJsonUtils.getString(jsonObj, "etcTradeNo");
                    String cmd = FastJsonUtils.getString(jsonObj, "cmd");
                    String cmd_mac = FastJsonUtils.getString(jsonObj, "cmd_mac");
                    mBluetoothLeService.sendVerifyCmd(1048582, cmd + cmd_mac);

                } else {
                    if (isQuancunStart) {
                        isQuancunStart = false;
                        String cmdMessage = FastJsonUtils.getString(jsonObj, "message");
                        if (!TextUtils.isEmpty(cmdMessage)) {
                            showLongToastCenter("获取圈存指令失败:" + cmdMessage + "。请拔卡重试");
                        } else {
                            showLongToastCenter("获取圈存指令失败，请拔卡重试");
                        }
                        dismissTransferDialog();
                        doQuancunFail();
                    }
                }
            } else if (tag.equals(PayWS.creaditLoadConfirmSE)) {
                // The confirm reply reports the balances and the load status.
                LogUtils.i(QuancunWS.storeconfirm_url + ":" + response);
                JSONObject obj = JSONObject.parseObject(response);
                if (FastJsonUtils.getString(obj, "result").equals("true")) {
                    etcTradeNo = FastJsonUtils.getString(obj, "etcTradeNo");
                    String beforeLoadBalance = FastJsonUtils.getString(obj, "beforeLoadBalance");
                    String cardNo = FastJsonUtils.getString(obj, "cardNo");
                    String loadAmount = FastJsonUtils.getString(obj, "loadAmount");
                    String afterLoadBalance = FastJsonUtils.getString(obj, "afterLoadBalance");
                    String loadStatus = FastJsonUtils.getString(obj, "loadStatus");
                    // loadStatus 00 means success, 13 leaves the write state unknown, 14 means the
                    // write failed, and any other value is unexpected; only the unexpected branch
                    // calls doQuancunFail, and only 13 checks isQuancunStart first.
                    if (loadStatus.equals("00")) {

                        doNextTransferTips(6);

                        LogUtils.i("圈存确认成功");
                        isQuancunSuccess = true;
                        dismissTransferDialog();

                        // isQuancunStart stays true on success, so the balance reread (1048577)
                        // ends the flow with command 195 and the success fragment.
                        doNextStep(2);
                        mBluetoothLeService.sendDirectCmd(1048577);

                    } else if (loadStatus.equals("13")) {
                        //写卡状态未明
                        if (isQuancunStart) {
                            isQuancunStart = false;
                            showShortToastCenter("写卡状态未明");

                            dismissTransferDialog();
                        }
                    } else if (loadStatus.equals("14")) {
                        //写卡失败
                        isQuancunStart = false;
                        showShortToastCenter("圈存失败：写卡失败。请拔卡重试");

                        dismissTransferDialog();
                    } else {
                        //写卡状态超出预期
                        isQuancunStart = false;
                        showShortToastCenter("圈存失败：写卡状态超出预期。请拔卡重试");
                        dismissTransferDialog();
                        doQuancunFail();
                    }
                } else {
                    if (isQuancunStart) {
                        isQuancunStart = false;
                        String confirmMessage = FastJsonUtils.getString(obj, "message");
                        if (!TextUtils.isEmpty(confirmMessage)) {
                            showShortToastCenter("圈存确认接口返回失败:" + confirmMessage + ",请拔卡重试");
                        } else {
                            showShortToastCenter("圈存确认接口返回失败，请拔卡重试");
                        }
                        dismissTransferDialog();
                        doQuancunFail();
                    }
                }
            }

        } else {
            // When checkX rejects the response, a running top-up ends with an expired-login
            // message.
            if (isQuancunStart) {
                isQuancunStart = false;
                showLongToastCenter("登录账号已失效,请重试");
                dismissTransferDialog();
                doQuancunFail();

            }
        }
    }


    /**
     * Network-level callback: sets the account flag and aborts a running top-up without a toast.
     */
    @Override
    public void OnHttpNetWork(String response) {
        isReconnectBleGetAccountSuccess = true;
        if (isQuancunStart) {
            isQuancunStart = false;
            dismissTransferDialog();

            doQuancunFail();

        }
    }

    /**
     * Aborts a running top-up with a toast. The account flag is then set and a second toast is
     * shown in every case.
     */
    @Override
    public void OnHttpFailure(String msg) {
        LogUtils.e("OnHttpFailure:" + msg);
        if (isQuancunStart) {
            isQuancunStart = false;
            dismissTransferDialog();
            showLongToastCenter("网络异常，请重试");

            doQuancunFail();
        }
        isReconnectBleGetAccountSuccess = true;

        showLongToastCenter("网络异常，请退出重试");
    }

    /**
     * Stops scanning and cancels pending handlerDelay and handlerWait callbacks, so the timed
     * device choice and the repair tip do not run after destruction. The service is unbound only
     * if onServiceConnected ran.
     */
    @Override
    protected void onDestroy() {
        if (mBlueToothUtil != null) {
            mBlueToothUtil.stopScanDevice();
        }
        handlerDelay.removeCallbacksAndMessages(null);
        handlerWait.removeCallbacksAndMessages(null);
        if (isServiceBind) {
            unbindService(mServiceConnection);
        }
        DialogHelper.endLoading();
        unregisterReceiver(mGattUpdateReceiver);
        super.onDestroy();
    }

    /**
     * Returns false so this screen reports that it does not use NFC.
     */
    @Override
    public boolean isOpenNfc() {
        return false;
    }

    public void doQuancunFail(){

    }


    // 捕获返回键
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Back-key events are consumed here, both down and up, and onBackPressed runs only on the up
     * event, so one press gives one call. Other keys go through the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
