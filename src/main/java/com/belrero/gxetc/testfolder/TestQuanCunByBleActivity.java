/*
 * Finds a Bluetooth LE device by name, connects to it through a bound TopUpBluetoothLeService, and
 * forwards commands from server replies to that service for a card load. onCreate registers the
 * broadcast receiver and then picks one of two scan paths. If it was started with isFromQuanCun
 * and a deviceName, it auto-connects to the first scanned device with that name after 4 s.
 * Otherwise it asks for location permission and lets the user pick from the scanned list. Either
 * pick saves the device MAC in shared preferences and binds the service 1 s later;
 * onServiceConnected then connects to mDeviceMacAddress. OnHttpTaskComplete dispatches each reply
 * by URL, and isQuancunStart limits each attempt to at most one failure toast.
 */
package com.belrero.gxetc.testfolder;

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
import com.belrero.gxetc.common.BaseNfcActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.quancun.Cmd;
import com.belrero.gxetc.quancun.CmdHelper;
import com.belrero.gxetc.quancun.Code;
import com.belrero.gxetc.quancun.TopUpBluetoothLeService;
import com.belrero.gxetc.utils.BlueToothUtil;
import com.belrero.gxetc.webservice.CardWS;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.gxetc.webservice.QuancunWS;
import com.belrero.lib.net.FastJsonUtils;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements Cmd and Code, whose members are available here unqualified.
 */
public class TestQuanCunByBleActivity extends BaseNfcActivity implements Cmd, Code {
    private Handler UiThreadHandler;
    /**
     * Overwritten by every reply that carries it (handshake, readFile0015, creaditLoadInit,
     * creditLoadcmd and a successful creaditLoadConfirmSE), so it holds the trade number from the
     * latest of them.
     */
    private String etcTradeNo;
    /**
     * Copied together with secret from CurrApplication.user in onCreate; both stay null when no
     * user is set.
     */
    private String key;
    private String secret;
    String mSessionId;

    private BlueToothUtil mBlueToothUtil;
    private RelativeLayout mRlBleList;
    private ListView mListView;
    private PopCommonAdapter mAdapter;
    private String mLastConnectedDevice;//SharedPrefer保存上次连接对象，作为提示
    /**
     * Set before the delayed bind is posted, so onServiceConnected always passes the chosen
     * device's address to connect.
     */
    private String mDeviceMacAddress;//设备标识：mac
    private TopUpBluetoothLeService mBluetoothLeService;

    private final boolean isDebug = false;//true：debug模式
    /**
     * Frame length handed to CmdHelper.initFrameLen in onCreate, before any command can be sent.
     */
    private final int LEN = 92;

    /**
     * Parallel to msgs: each scan hit appends the device here and its name to msgs in the same
     * UI-thread step, so a list position indexes both.
     */
    List<BluetoothDevice> devicelist= new ArrayList<>();
    /**
     * Backing list of mAdapter; the ListView shows these names, and a tapped position is looked up
     * in devicelist.
     */
    List<String> msgs = new ArrayList<>();

    private Context mContext;
    /**
     * Holds the return value of bindService and is set again in onServiceConnected; onDestroy
     * checks it before unbinding.
     */
    private boolean isServiceBind = false;
    /**
     * Cleared at the first failing step, so later failing replies in the same attempt show no
     * further toast.
     */
    private boolean isQuancunStart = false;
    //接收数据超时时间
    private static final long TIME_LIMIT_RECEIVE = 3000;

    private boolean isFromQuanCun = false;
    /**
     * Starts as the name passed in the intent and is replaced by the name the user taps.
     */
    private String deviceName = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_quancun_car_charge);
        // getString may return null, which the TextUtils.isEmpty check in onCreate treats as empty
        // and routes to the permission path.
        if (getIntent().getExtras() != null) {
            isFromQuanCun = getIntent().getExtras().getBoolean("isFromQuanCun", false);
            deviceName = getIntent().getExtras().getString("deviceName");
        }

        mContext = this;
        // Mode 0 is MODE_PRIVATE; the default is "" when no device has been saved yet.
        mLastConnectedDevice = getSharedPreferences(GlobalData.File_Ble_Device_Name, 0)
                .getString(GlobalData.Ble_Device_Mac, "");
        UiThreadHandler = new Handler();
        // Must run before either scan path, since both use mListView and mAdapter.
        initBleSacnView();

        CmdHelper.initFrameLen(LEN, mContext);

        if (CurrApplication.user != null) {
            key = CurrApplication.user.getKey();
            secret = CurrApplication.user.getToken();
        }

        //进入activity就开始搜索蓝牙
        if (isFromQuanCun && !TextUtils.isEmpty(deviceName)){
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            devicelist.clear();
            getDeviceInfo();
        }else {
            //进入activity就开始搜索蓝牙
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            devicelist.clear();
            beginPermissionRequest();
        }
    }

    /**
     * Shows a loading dialog and stops and drops any earlier scanner, so only one scan feeds the
     * lists. It then starts a fresh scan and hands the decision to waitConnentBle with a 4000 ms
     * delay.
     */
    private void getDeviceInfo() {
        LogUtils.LogError("lenita", "isFromQuanCun = "+isFromQuanCun + ",deviceName = "+deviceName);
        DialogHelper.showLoading(this, "连接中...");
        if (mBlueToothUtil != null){
            mBlueToothUtil.stopScanDevice();
            mBlueToothUtil = null;
        }
        mBlueToothUtil = new BlueToothUtil(mContext);
        mBlueToothUtil.scanDevice(new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Nameless devices are skipped because the list shows names and auto-connect
                // matches by name.
                if (TextUtils.isEmpty(device.getName())) {
                    return;
                }
                // The scan callback fires once per advertisement, so a device already in the list
                // by address is ignored; without this the list would fill with duplicates.
                for (BluetoothDevice d : devicelist) {
                    if (device.getAddress().equals(d.getAddress()))
                        return;
                }
                LogUtils.LogError("lenita","onLeScan:"+device.getAddress());
                // The list and adapter are changed on the UI thread, where the ListView reads
                // them.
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

        //4秒后检查搜索结果，找到同名设备则自动连接
        waitConnentBle(4000);
    }

    /**
     * Two separate handlers hold the delayed decision and the delayed bind; onDestroy clears both
     * so neither fires after the activity is gone.
     */
    Handler handlerDelay = new Handler();
    Handler handlerWait = new Handler();
    /**
     * Installs a click handler for manual choice, then after timeInMillis ends the loading dialog
     * and picks the first scanned name equal to deviceName. Example: msgs is ["A","B"] and
     * deviceName is "B"; at i = 1 the MAC comes from devicelist[1], the bind is posted and the
     * loop returns. With no devices, or no name match, it shows a timeout toast; the scan keeps
     * running and the list stays usable for a manual tap.
     */
    private void waitConnentBle(int timeInMillis){
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showSacnList(false);
                // The tapped name replaces deviceName so later code sees the device actually
                // chosen.
                deviceName = msgs.get(position);
                mDeviceMacAddress = devicelist.get(position).getAddress();
                mBlueToothUtil.mDevice = devicelist.get(position);
                // The bind is delayed by 1000 ms while the scan is stopped right away;
                // mDeviceMacAddress is already set when onServiceConnected reads it.
                handlerWait.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        bindServiceConnAddress();
                    }
                }, 1000);
                mBlueToothUtil.stopScanDevice();

                // commit writes synchronously; this saved MAC is what onCreate reads into
                // mLastConnectedDevice next time.
                SharedPreferences.Editor editor = getSharedPreferences(GlobalData.File_Ble_Device_Name, 0).edit();
                editor.putString(GlobalData.Ble_Device_Mac, mDeviceMacAddress);
                editor.commit();
            }
        });

        handlerDelay.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtils.LogError("lenita", "如果搜索到设备 - 不显示蓝牙列表 devicelist.size() ="+devicelist.size());
                DialogHelper.endLoading();
                // Nothing named was seen within the delay.
                if (devicelist.size() == 0){
                    showLongToastCenter("链接超时，请重新选择设备进行手动连接");
                } else {
                    for (int i = 0; i<devicelist.size(); i++){
                        if (msgs.get(i).equals(deviceName)){
                            showSacnList(false);
                            mDeviceMacAddress = devicelist.get(i).getAddress();
                            mBlueToothUtil.mDevice = devicelist.get(i);
                            handlerWait.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    bindServiceConnAddress();
                                }
                            }, 1000);
                            mBlueToothUtil.stopScanDevice();

                            SharedPreferences.Editor editor = getSharedPreferences(GlobalData.File_Ble_Device_Name, 0).edit();
                            editor.putString(GlobalData.Ble_Device_Mac, mDeviceMacAddress);
                            editor.commit();
                            // Returning after the first match keeps the trailing timeout toast for
                            // the no-match case only.
                            return;
                        }
                    }
                    showLongToastCenter("链接超时，请重新选择设备进行手动连接");
                }
            }
        }, timeInMillis);
    }

    /**
     * Scanning needs location permission on newer Android versions; RxPermissions emits true only
     * when every requested permission is granted, and only then does the scan start.
     */
    private void beginPermissionRequest(){
        LogUtils.LogError("lenita", "圈存通过蓝牙");
        final RxPermissions rxPermissions = new RxPermissions(this);
        //申请定位权限
        rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            initBleSearch();
                            devicelist.clear();
                            // With GlobalData.Is_Device_Debug set, a right title button is added;
                            // onRightClick is empty.
                            if (GlobalData.Is_Device_Debug){
                                setRightBtn("aa", R.drawable.rightarrow);
                            }
                        } else {
                            // On denial no scan starts and the list stays empty until the activity
                            // is reopened.
                            showShortToastCenter("请到设置开启应用权限");
                        }
                    }
                });
    }


    private void initBleSacnView(){
        mRlBleList = (RelativeLayout) findViewById(R.id.rl_ble_scan_list);
        mListView = (ListView) findViewById(R.id.lv_ble_scan);
        // The adapter wraps msgs itself, so adding to msgs and calling notifyDataSetChanged
        // updates the list.
        mAdapter = new PopCommonAdapter(mContext,msgs);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Toggles the whole list container; a scan hit shows it, and choosing a device hides it.
     */
    public void showSacnList(boolean show){
        if (show){
            mRlBleList.setVisibility(View.VISIBLE);
        }else {
            mRlBleList.setVisibility(View.GONE);
        }
    }

    //绑定服务
    private void bindServiceConnAddress() {
        Intent gattServiceIntent = new Intent(this, TopUpBluetoothLeService.class);
        isServiceBind = bindService(gattServiceIntent, mServiceConnection,
                BIND_AUTO_CREATE);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // isServiceBind is set when the bind succeeds and again here, and onDestroy checks it
            // before unbinding.
            isServiceBind = true;
            // Relies on the service returning its LocalBinder, which gives direct access to the
            // service object in this process.
            mBluetoothLeService = ((TopUpBluetoothLeService.LocalBinder) service)
                    .getService();
            // A failed initializeBle is only logged; connect is still tried afterwards.
            if (!mBluetoothLeService.initializeBle()) {
                LogUtils.i("Unable to initialize Bluetooth");
            }
            // Automatically connects to the device upon successful start-up
            // initialization.
            boolean flag = mBluetoothLeService.connect(mDeviceMacAddress);//连接服务的connect -来自于connect service
            LogUtils.i("mServiceConnection:"+flag);

            // flag is the result of the connect call, so the toast reflects whether connect
            // accepted the request.
            if (flag) {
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
        public void onServiceDisconnected(ComponentName name) {

            // Cleared when the service connection is lost, so the dead service object is not
            // reused.
            mBluetoothLeService = null;
        }
    };

    /**
     * Plain action strings; they take effect only when broadcasts use exactly these names.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");//发现ble多个services
        intentFilter.addAction("ACTION_ACTIVITY_RESP_INIT_SUCCESS");//相应初始化状态
        intentFilter.addAction("ACTION_ACTIVITY_RECEIVCE_DATA_COMPLETE");//数据传输状态
        intentFilter.addAction("ACTION_ACTIVITY_STATE_DISCONNECTED");//蓝牙连接状态
        intentFilter.addAction("ACTION_ACTIVITY_TRANSFER_EXCEPTIONS");//传输状态
        intentFilter.addAction("ACTION_ACTIVITY_STATE_LOG");//状态日志打印
        return intentFilter;
    }

    /**
     * Reads the action of each matching broadcast; it is registered in onCreate and unregistered
     * in onDestroy.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
        }
    };

    /**
     * Manual path: creates a scanner, installs the same tap handler as waitConnentBle and starts
     * the same name-filtered, address-deduplicated scan, but with no timer, so a connection starts
     * only when the user taps.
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
                handlerWait.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        bindServiceConnAddress();
                    }
                }, 1000);
                mBlueToothUtil.stopScanDevice();

                SharedPreferences.Editor editor = getSharedPreferences(GlobalData.File_Ble_Device_Name, 0).edit();
                editor.putString(GlobalData.Ble_Device_Mac, mDeviceMacAddress);
                editor.commit();
            }
        });

        mBlueToothUtil.scanDevice(new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (TextUtils.isEmpty(device.getName())) {
                    return;
                }
                for (BluetoothDevice d : devicelist) {
                    if (device.getAddress().equals(d.getAddress()))
                        return;
                }
                LogUtils.i("onLeScan:"+device.getAddress());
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

    /**
     * These fields are filled from the handshake reply.
     */
    private String read0015file_cmd;
    private String read0015file_mac;
    private String creditloadInit_cmd;
    private String creditloadInit_mac;
    private String creditloadcheck_cmd;
    private String creditloadcheck_mac;
    private String creditloadResp;//圈存返回指令
    private String creditloadResp_mac;//圈存返回指令mac
    private String file0015;
    private String file0015_mac;
    @Override
    public void OnHttpTaskComplete(String cmd, String url) {
        super.OnHttpTaskComplete(cmd,url);
        // When checkX returns false, the reply is dropped; if a load is in progress, the flag is
        // cleared and a login-expired toast is shown.
        if (!checkX(cmd))
        {
            if(isQuancunStart)
            {
                isQuancunStart = false;
                showLongToastCenter("登录账号已失效,请重试");
            }
            return;
        }

        if(url.equals(CardWS.getCardList))
        {
            LogUtils.i(CardWS.getCardList + ":" + cmd);
            JSONObject json = JSONObject.parseObject(cmd);
            final String success = FastJsonUtils.getString(json, "result");
            if ("true".equals(success)) {
                // Parses the card list and takes its size; nothing else is derived from it here.
                List<CardMDL> temp_list = JSON.parseArray(FastJsonUtils.getString(json, "list"), CardMDL.class);
                if (temp_list != null) {
                    int len = temp_list.size();
                }
            }
        }

        if(url.equals(PayWS.handshake))
        {
            LogUtils.i(PayWS.handshake + ":" + cmd);
            JSONObject json = JSONObject.parseObject(cmd);
            etcTradeNo = FastJsonUtils.getString(json, "etcTradeNo");

            // The six values stay in this order in the array that goes to sendVerifyCmd.
            String[] params = new String[]{
                    FastJsonUtils.getString(json, "workKeyDes"),
                    FastJsonUtils.getString(json, "workKeyMd"),
                    FastJsonUtils.getString(json, "macKeyDes"),
                    FastJsonUtils.getString(json, "macKeyMd"),
                    FastJsonUtils.getString(json, "challenge"),
                    FastJsonUtils.getString(json, "signature")};

            //注册成功后 拿到后续操作指令
            read0015file_cmd=FastJsonUtils.getString(json, "read0015file_cmd");
            read0015file_mac=FastJsonUtils.getString(json, "read0015file_mac");
            creditloadInit_cmd=FastJsonUtils.getString(json, "creditloadInit_cmd");
            creditloadInit_mac=FastJsonUtils.getString(json, "creditloadInit_mac");
            creditloadcheck_cmd=FastJsonUtils.getString(json, "creditloadCheck_cmd");
            creditloadcheck_mac=FastJsonUtils.getString(json, "creditloadCheck_mac");

            final String result = FastJsonUtils.getString(json, "result");
            // result is compared with the string "true"; any other value takes the failure path.
            if (result.equals("true")) {
                // Uses mBluetoothLeService, so the service must already be bound and connected
                // when the handshake reply arrives.
                mBluetoothLeService.sendVerifyCmd(197, params);

            } else {
                if (isQuancunStart) {
                    isQuancunStart = false;
                    final String message = FastJsonUtils.getString(json, "message");
                    if (!TextUtils.isEmpty(message)) {
                        showLongToastCenter("国密认证失败:" + message + "。请拔卡重试");
                    } else {
                        showLongToastCenter("国密认证失败,请拔卡重试");
                    }
                }
            }
        }
        else if(PayWS.creaditLoadCheck.equals(url)){
            JSONObject json = JSONObject.parseObject(cmd);
            final String result = FastJsonUtils.getString(json, "result");
            if (!result.equals("true")) {
                if (isQuancunStart) {
                    isQuancunStart = false;
                    final String message = FastJsonUtils.getString(json, "message");
                    LogUtils.LogError("lenita", "PayWS.creaditLoadCheck message ="+message);
                    if (!TextUtils.isEmpty(message)) {
                        showLongToastCenter("圈存校验失败:" + message);
                    } else {
                        showLongToastCenter("圈存校验失败,请拔卡重试");
                    }
                }
            }
        }
        else if (url.equals(PayWS.readFile0015)) {
            LogUtils.i(PayWS.readFile0015 + ":" + cmd);
            JSONObject json = JSONObject.parseObject(cmd);
            final String result = FastJsonUtils.getString(json, "result");
            if (result.equals("true")) {
                LogUtils.i(PayWS.readFile0015 + ":" + cmd);
                etcTradeNo = FastJsonUtils.getString(json, "etcTradeNo");
                String cmd1 = FastJsonUtils.getString(json, "cmd");
                String cmd_mac = FastJsonUtils.getString(json, "cmd_mac");

                // The command and its MAC are joined into one string before being sent.
                mBluetoothLeService.sendVerifyCmd(1048580, cmd1 + cmd_mac);
            } else {
                if (isQuancunStart) {
                    isQuancunStart = false;
                    final String message = FastJsonUtils.getString(json, "message");
                    if (!TextUtils.isEmpty(message)) {
                        showLongToastCenter("获取0015目录指令失败:" + message + "。请拔卡重试");
                    } else {
                        showLongToastCenter("获取0015目录指令失败，请拔卡重试");
                    }
                }
            }
        }
        else if (url.equals(PayWS.checkFile0015)) {
            LogUtils.i(PayWS.checkFile0015 + ":" + cmd);
            JSONObject json = JSONObject.parseObject(cmd);
            final String result = FastJsonUtils.getString(json, "result");
            // As with creaditLoadCheck, only failure is acted on.
            if (!result.equals("true")) {
                if (isQuancunStart) {
                    isQuancunStart = false;
                    final String message = FastJsonUtils.getString(json, "message");
                    if (!TextUtils.isEmpty(message)) {
                        showLongToastCenter("校验0015指令失败:" + message + "。请拔卡重试");
                    } else {
                        showLongToastCenter("校验0015指令失败，请拔卡重试");
                    }
                }
            }
        }
        else if (url.equals(PayWS.creaditLoadInit)) {
            LogUtils.i(PayWS.creaditLoadInit + ":" + cmd);
            JSONObject json = JSONObject.parseObject(cmd);
            final String result = FastJsonUtils.getString(json, "result");
            if (result.equals("true")) {
                etcTradeNo = FastJsonUtils.getString(json, "etcTradeNo");

                String cmd1 = FastJsonUtils.getString(json, "cmd");
                String cmd_mac = FastJsonUtils.getString(json, "cmd_mac");
                LogUtils.i("发送圈存初始化指令");
                // Sent with 1048581, one above the readFile0015 step.
                mBluetoothLeService.sendVerifyCmd(1048581, cmd1 + cmd_mac);
            } else {
                if (isQuancunStart) {
                    isQuancunStart = false;
                    final String message = FastJsonUtils.getString(json, "message");
                    if (!TextUtils.isEmpty(message)) {
                        showLongToastCenter("获取圈存初始化指令失败:" + message + "。请拔卡重试");
                    } else {
                        showLongToastCenter("获取圈存初始化指令失败，请拔卡重试");
                    }
                }
            }
        }
        else if (url.equals(PayWS.creditLoadcmd)) {
            LogUtils.i(PayWS.creditLoadcmd + ":" + cmd);
            JSONObject json = JSONObject.parseObject(cmd);
            final String result = FastJsonUtils.getString(json, "result");
            if (result.equals("true")) {
                etcTradeNo = FastJsonUtils.getString(json, "etcTradeNo");

                String cmd1 = FastJsonUtils.getString(json, "cmd");
                String cmd_mac = FastJsonUtils.getString(json, "cmd_mac");
                mBluetoothLeService.sendVerifyCmd(1048582, cmd1 + cmd_mac);
            } else {
                if (isQuancunStart) {
                    isQuancunStart = false;
                    final String message = FastJsonUtils.getString(json, "message");
                    if (!TextUtils.isEmpty(message)) {
                        showLongToastCenter("获取圈存指令失败:" + message + "。请拔卡重试");
                    } else {
                        showLongToastCenter("获取圈存指令失败，请拔卡重试");
                    }
                }
            }
        }
        else if (url.equals(PayWS.creaditLoadConfirmSE)) {
            LogUtils.i(QuancunWS.storeconfirm_url + ":" + cmd);
            JSONObject json = JSONObject.parseObject(cmd);
            final String result = FastJsonUtils.getString(json, "result");
            // The reply fields are read here but only etcTradeNo is kept.
            if (result.equals("true")) {
                etcTradeNo = FastJsonUtils.getString(json, "etcTradeNo");
                FastJsonUtils.getString(json, "beforeLoadBalance");
                FastJsonUtils.getString(json, "cardNo");
                FastJsonUtils.getString(json, "loadAmount");
                FastJsonUtils.getString(json, "afterLoadBalance");
                FastJsonUtils.getString(json, "loadStatus");

            } else {
                // The final step's failure uses a short toast, unlike the earlier steps.
                if (isQuancunStart) {
                    isQuancunStart = false;
                    final String message = FastJsonUtils.getString(json, "message");
                    if (!TextUtils.isEmpty(message)) {
                        showShortToastCenter("圈存确认接口返回失败:" + message + ",请拔卡重试");
                    } else {
                        showShortToastCenter("圈存确认接口返回失败，请拔卡重试");
                    }
                }
            }
        }

    }

    @Override
    public void OnHttpFailure(String s) {
        LogUtils.e("OnHttpFailure:"+s);
    }

    @Override
    public void OnHttpNetWork(String s) {

    }

    @Override
    public boolean isOpenNfc() {
        return false;
    }

    @Override
    protected void onRightClick(View v) {
    }

    /**
     * Set to true once a card-number request has been sent.
     */
    private boolean bleNeedCheckCardNo = false;

    /**
     * Only type 2 does anything; it sends direct command 1048578 to the service, so
     * mBluetoothLeService must be connected before this is called.
     */
    public void onGetCardNum(int type) {
        //2：蓝牙连接方式
        if (type == 2)
        {
            LogUtils.LogError("lenita", "ConnectType == QuanCunCardChargeByBleActivityV2.CONNECT_TYPE_BLE");
            mBluetoothLeService.sendDirectCmd(1048578);//发送获取卡号命令
            bleNeedCheckCardNo = true;
        }
    }

    int reConnectTimes = 3;
    String debug_log = "";

    /**
     * Unbinds only if the bind succeeded. The receiver is always unregistered because
     * onCreate always registers it.
     */
    @Override
    protected void onDestroy() {
        // Dropping pending callbacks stops a delayed auto-connect decision or bind from running
        // after destruction.
        handlerDelay.removeCallbacksAndMessages(null);
        handlerWait.removeCallbacksAndMessages(null);
        // The scanner exists only after a scan path has started, so it is checked for null.
        if (mBlueToothUtil != null) {
            mBlueToothUtil.stopScanDevice();
        }
        if (isServiceBind) {
            unbindService(mServiceConnection);
        }
        unregisterReceiver(mGattUpdateReceiver);
        super.onDestroy();
    }

}
