/*
 * Loads a chosen amount onto a card through a Bluetooth LE reader, with a server supplying each
 * secured command. After the location permission is granted, it scans for named devices; the
 * device the user picks has its address saved in shared preferences and is connected through
 * TopUpBluetoothLeService. The work passes back and forth between two callbacks:
 * mGattUpdateReceiver handles each reader reply the service broadcasts, and OnHttpTaskComplete
 * handles each server reply, with most steps issuing the next reader command or server request.
 * Commands and MACs from the handshake reply wait in fields until a later reader reply uses them.
 * The isQuancunStart flag marks a load in progress; failure paths clear it so they report only
 * once, and the balance reply uses it to tell a reread after a load from the first read.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.PopCommonAdapter;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.quancun.Cmd;
import com.belrero.gxetc.quancun.CmdHelper;
import com.belrero.gxetc.quancun.CmdReceiveData;
import com.belrero.gxetc.quancun.Code;
import com.belrero.gxetc.quancun.TopUpBluetoothLeService;
import com.belrero.gxetc.utils.BlueToothUtil;
import com.belrero.gxetc.utils.TopUpUtil;
import com.belrero.gxetc.webservice.PayWS;
import com.belrero.gxetc.webservice.QuancunWS;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.nfc.tools.Util;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙圈存卡充值
 */
public class QuanCunCardChargeByBleActivity extends QuanCunCardChargeActivity implements Cmd, Code {

    /**蓝牙service,负责数据通讯*/
    private TopUpBluetoothLeService mBluetoothLeService;
    private RelativeLayout mRlBleList;
    /**
     * Created once the permission is granted; besides scanning, its mDevice field holds the device
     * the user tapped, and goneConnectingView reads that device's name.
     */
    private BlueToothUtil mBlueToothUtil;

    private ListView mListView;
    /**
     * devicelist and msgs are parallel lists: msgs[i] is the name of devicelist[i], so a list
     * position from the adapter (built on msgs) indexes straight into devicelist.
     */
    List<BluetoothDevice> devicelist = new ArrayList<>();
    List<String> msgs = new ArrayList<>();
    private PopCommonAdapter mAdapter;
    private Context mContext = this;
    /**
     * Set from bindService's return value and again on connection; onDestroy unbinds only when it
     * is true.
     */
    private boolean isServiceBind = false;
    /**
     * Used to post delayed work: the one-second delay before binding and the three-second finish()
     * calls on fatal errors.
     */
    private Handler UiThreadHandler;

    /**
     * Address of the tapped device; onServiceConnected and the reconnect branch of the receiver
     * both connect to it.
     */
    private String mDeviceMacAddress;
    String mSessionId;
    private final boolean isDebug = false;
    private final int LEN = 92;

    /**
     * Overwritten by each successful server reply that carries etcTradeNo, and sent with the load,
     * check and confirm requests that follow.
     */
    private String etcTradeNo;
    /**
     * This field and the other command/MAC pairs below stay null until the handshake reply fills
     * them; each later step checks its pair for emptiness and ends the load if the server sent
     * none.
     */
    private String read0015file_cmd;
    private String read0015file_mac;
    private String creditloadInit_cmd;
    private String creditloadInit_mac;

    /**
     * Body and trailing MAC of the reply to the command sent with 1048580; both go to the check
     * and load requests, and the 1048581 step ends the load if either is empty.
     */
    private String file0015;
    /**
     * True from onNextStep(1) until a failure path or the balance reread after a confirmed load
     * clears it; failure handlers only toast, dismiss the dialog and call doQuancunFail while it
     * is true.
     */
    private boolean isQuancunStart = false;
    Handler handlerWait = new Handler();

    private String file0015_mac;
    private String creditloadcheck_cmd;
    private String creditloadcheck_mac;
    /**
     * Reply to the command sent with 1048582, split into body and 8-character MAC, then passed to
     * the confirm request.
     */
    private String creditloadResp;
    private String creditloadResp_mac;
    private String mLastConnectedDevice;
    /**
     * key and secret come from the logged-in user in onCreate and go into every server request;
     * they stay null when no user is set.
     */
    private String secret;
    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the last saved device address (written in the list click handler), defaulting to
        // an empty string when none was saved.
        mLastConnectedDevice = getSharedPreferences(GlobalData.File_Ble_Device_Name, MODE_PRIVATE).getString(GlobalData.Ble_Device_Mac, "");
        UiThreadHandler = new Handler();
        showConnectingView();
        initBleSacnView();

        // Sets 92 as the frame length until the reader's 0xa2 reply gives the real one.
        CmdHelper.initFrameLen(92, mContext);
        // With no user, key and secret stay null and the requests built later carry nulls.
        if (CurrApplication.user != null) {
            key = CurrApplication.user.getKey();
            secret = CurrApplication.user.getToken();
            LogUtils.i("key:" + key);
        }


        //注册广播接收器，主要是用于接受服务那边发送过来的数据

        registerAppReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        devicelist.clear();
        // Scanning needs a granted location permission, so initBleSearch runs only from the
        // permission callback.
        beginPermissionRequest();

    }

    /**
     * Requests fine and coarse location together; the callback starts scanning only when the
     * result is true, and otherwise asks the user to turn the permission on in settings.
     */
    private void beginPermissionRequest() {
        RxPermissions rxPermission = new RxPermissions(this);
        rxPermission.request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(new Consumer<Boolean>(){

                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            initBleSearch();
                            devicelist.clear();
                            // In debug builds this adds a right-hand button whose click
                            // (onRightClick) shows or hides the log panel.
                            if (GlobalData.Is_Device_Debug) {
                                setRightBtn("aa", R.drawable.rightarrow);
                            }
                        } else {
                            showShortToastCenter("请到设置开启应用权限");
                        }
                    }
                });
    }

    @Override
    protected void onRightClick(View v) {
        // Toggles the debug panel that the log broadcast also writes to.
        if (ll_debug.getVisibility() == View.VISIBLE) {
            ll_debug.setVisibility(View.GONE);
        } else {
            ll_debug.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the device list to msgs; devicelist stays in step with msgs because the scan callback
     * appends to both together.
     */
    private void initBleSacnView() {
        mRlBleList = (RelativeLayout) findViewById(R.id.rl_ble_scan_list);
        mListView = (ListView) findViewById(R.id.lv_ble_scan);
        mAdapter = new PopCommonAdapter(mContext, msgs);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Shows or hides the scan result panel; the scan callback shows it on each new device, and a
     * tap on the list hides it.
     */
    public void showSacnList(boolean show) {
        if (show) {
            mRlBleList.setVisibility(View.VISIBLE);
        } else {
            mRlBleList.setVisibility(View.GONE);
        }
    }

    //service连接
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binding is live here, so the flag is set even if bindService's return value had
            // been lost.
            isServiceBind = true;
            mBluetoothLeService = ((TopUpBluetoothLeService.LocalBinder) service).getService();
            // A failed initialization is only logged; the connect attempt still runs.
            if (!mBluetoothLeService.initializeBle()) {
                LogUtils.i("Unable to initialize Bluetooth");
            }

            // connect's return value decides the toast, and the toast is posted to the UI thread.
            boolean connect = mBluetoothLeService.connect(mDeviceMacAddress);
            LogUtils.i("mServiceConnection:" + connect);
            if (connect) {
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
            // Only the reference is dropped; a later reply or reconnect reaches the service only
            // after a new onServiceConnected sets it again.
            mBluetoothLeService = null;
        }
    };

    /**
     * Called one second after a list tap, so the address it connects to is already in
     * mDeviceMacAddress when the service connects.
     */
    private void bindServiceConnAddress() {
        Intent gattServiceIntent = new Intent(this, TopUpBluetoothLeService.class);
        //            bindService返回值为布尔类型，成功建立则为真；如果系统找到此服务,但不允许客户端访问,也返回flase
        isServiceBind = bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Allows three reconnects after a disconnect, because of the post-decrement: 3, 2 and 1 pass,
     * 0 fails. The 0xa2 reply sets it to 0, so a disconnect after the handshake leads straight to
     * finish().
     */
    int reConnectTimes = 3;
    /**
     * Grows by one line for each log broadcast and is never trimmed; the whole text goes into
     * tv_log each time.
     */
    String debug_log = "";

    //广播接收器
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Dispatches on the action string; the actions handled here are the ones listed in
            // makeGattUpdateIntentFilter.
            final String action = intent.getAction();

            // Once GATT services are found, notifications are enabled through the service; the
            // call runs inside the log statement, so its result is only logged.
            if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                //已发现GATT服务
                LogUtils.i("mBluetoothLeService.setNotificationWay():" + mBluetoothLeService.setNotificationWay());
            } else if ("ACTION_ACTIVITY_TRANSFER_EXCEPTIONS".equals(action)) {
                // A transfer exception ends the activity three seconds after the toast.
                showShortToastCenter("圈存错误，即将退出，请拔卡重试");
                UiThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 3000);

            } else if ("ACTION_ACTIVITY_RESP_INIT_SUCCESS".equals(action)) {
                LogUtils.i("send cmd_a2");
                showShortToastCenter("蓝牙提示：" + "响应数据初始化成功,APP和读卡器建立握手");
                // The reader reports that it is ready, so 0xa2 starts the handshake; its reply is
                // handled below under case 0xa2.
                mBluetoothLeService.sendCmd(0xa2);
                LogUtils.i("ACTION_RESP_INIT_SUCCESS");
            } else if ("ACTION_ACTIVITY_STATE_DISCONNECTED".equals(action)) {
                // Reconnects while attempts remain; after that, it toasts and finishes three
                // seconds later.
                if (reConnectTimes-- > 0) {
                    boolean connect = mBluetoothLeService.connect(mDeviceMacAddress);
                    LogUtils.i("mServiceConnection:" + connect);
                    if (connect) {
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
                    showShortToastCenter("设备已与手机断开连接，即将退出...");
                    UiThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 3000);
                }
            } else if ("ACTION_ACTIVITY_STATE_LOG".equals(action)) {
                // Log text from the service is appended and shown, and the debug panel is made
                // visible if it is hidden.
                String log = intent.getExtras().getString("log");
                debug_log = debug_log + "\n" + log;

                if (View.VISIBLE != ll_debug.getVisibility()) {
                    ll_debug.setVisibility(View.VISIBLE);
                }

                tv_log.setText(debug_log);

            } else if ("ACTION_ACTIVITY_RECEIVCE_DATA_COMPLETE".equals(action)) {
                Bundle extras = intent.getExtras();
                // Each reply carries the command type it answers plus the raw bytes; the switch
                // below uses the type to choose the next step.
                CmdReceiveData receiveData = (CmdReceiveData) extras.getSerializable("EXTRA_CMD_RECEIVCE_DATA");
                LogUtils.i("ACTION_RECEIVCE_DATA_COMPLETE receiveData:" + receiveData.toString());
                int cmdType = receiveData.getCmdType();

                byte[] data = receiveData.getData();
                // A nonzero second byte is taken as a failed reply for any command type; during a
                // load it ends the load, and in all cases the reply is dropped.
                if (data[1] != 0x00) {
                    LogUtils.e("!=0");

                    if (isQuancunStart) {
                        isQuancunStart = false;
                        showShortToastCenter("圈存失败，请拔卡重试");
                        dismissTransferDialog();
                    }
                    return;
                }
                switch (cmdType) {
                    case 0xa2:

                        // The 0xa2 reply must start with 0xb2; otherwise it is ignored and the
                        // flow stalls here.
                        if (data[0] != (byte) 0xb2) {
                            LogUtils.e("!=178");
                            return;
                        }
                        reConnectTimes = 0;
                        // Byte 3 is read as unsigned (& 0xff) and 5 is subtracted; for example,
                        // 0x61 (97) gives a frame length of 92, the same as the default set in
                        // onCreate. Without the mask, a byte such as 0xC8 would come out as -56.
                        int framelen = (data[3] & 0xff) - 5;
                        LogUtils.i("帧长度:" + framelen);
                        CmdHelper.initFrameLen(framelen, mContext);
                        LogUtils.i("下一个步骤，查询余额 ");
                        // After the handshake the first command sent is the one answered under
                        // case 1048577, which reads the balance.
                        mBluetoothLeService.sendDirectCmd(1048577);
                        break;
                    case 0xc4:

                        // The reply to 0xc4 is cut by character position in its hex form: SE is
                        // characters 10–25, R1 is 26–57, A1 is the last two, and S1 is everything
                        // between. For example, a 100-character string gives S1 as characters
                        // 58–97.
                        String dataStr = TopUpUtil.bytes2HexString(data);
                        LogUtils.e("CMD_C4---" + dataStr);
                        //取出SE  R1 S1 A1
                        String SE = dataStr.substring(10, 26);
                        String R1 = dataStr.substring(26, 58);
                        String S1 = dataStr.substring(58, dataStr.length() - 2);
                        String A1 = dataStr.substring(dataStr.length() - 2, dataStr.length());
                        LogUtils.i("SE:" + SE);
                        LogUtils.i("R1:" + R1);
                        LogUtils.i("S1:" + S1);
                        LogUtils.i("A1:" + A1);
                        //接口 参数
                        doNextTransferTips(2);
                        // Sends the four parts, with the amount and card number, as the handshake
                        // request; its reply is handled in OnHttpTaskComplete under
                        // PayWS.handshake.
                        doAllUrlRequest(PayWS.https_url + PayWS.quancun_url, PayWS.handshakeParams(key, secret, R1, SE, S1, A1,
                                chargeMoney, "112233445566", cardNumber), PayWS.handshake);
                        break;

                    case 0xC5:

                        // The 0xc5 reply must start with 0xb6; 0xc5 is sent only after a
                        // successful handshake reply.
                        if (data[0] != (byte) 0xb6) {
                            LogUtils.e("!=182");
                            return;
                        }
                        LogUtils.i("c5指令回复--success");
                        // This step needs the read command from the handshake reply; without it, a
                        // load in progress is ended.
                        if (TextUtils.isEmpty(read0015file_cmd) || TextUtils.isEmpty(read0015file_mac)) {
                            if (isQuancunStart) {
                                isQuancunStart = false;
                                showLongToastCenter("未能获取0015目录指令，请拔卡重试");
                                dismissTransferDialog();
                                doQuancunFail();
                            }
                            return;
                        }
                        // Command and MAC are joined into one string; the reply returns under case
                        // 1048580.
                        mBluetoothLeService.sendVerifyCmd(1048580, read0015file_cmd + read0015file_mac);

                        break;
                    case 1048577:
                        // Shared by the first read after the handshake and the reread after a
                        // confirmed load; isQuancunStart below tells the two apart.
                        if (data[0] != (byte) 0xb3) {
                            LogUtils.e("!=179");
                            return;
                        }
                        String str = TopUpUtil.bytes2HexString(data);
                        // Characters 6–9 form a 16-bit number, with the second pair as the high
                        // byte: "0A","00" gives 10 and goes on, while "05","00" gives 5 and the
                        // reply is ignored. Anything under 8 ends the step.
                        int one = Integer.parseInt(str.substring(6, 8), 16);
                        int two = Integer.parseInt(str.substring(8, 10), 16) * 256;
                        if ((one + two) < 8) {
                            return;
                        }
                        String temp = TopUpUtil.getCardBalance(data);
                        cardMoney = temp;
                        LogUtils.i("card Balance:" + temp);
                        // After a confirmed load isQuancunStart is still set, so this branch
                        // clears it, sends 0xc3 and fills the success fragment with the new
                        // balance. On the first read the card number is requested next instead.
                        if (isQuancunStart) {
                            isQuancunStart = false;

                            mBluetoothLeService.sendCmd(0xc3);
                            quancunSuccessFragment.setCardMoney(cardMoney);
                            quancunSuccessFragment.setCardNumber(cardNumber);
                            quancunSuccessFragment.setChargeMoney(chargeMoney);
                        } else {
                            //读取卡号信息
                            mBluetoothLeService.sendDirectCmd(1048578);
                        }
                        break;
                    case 1048578:
                        // Same first-byte check as the balance reply.
                        if (data[0] != (byte) 0xb3) {
                            LogUtils.e("!=179");
                            return;
                        }
                        // The card number compared is area plus number joined together, which must
                        // match the cardNumber the activity was opened with.
                        String area = TopUpUtil.getCardNumber(data).getCardArea();
                        String num = TopUpUtil.getCardNumber(data).getCardNumber();
                        String card_number = area + num;
                        // A mismatch schedules finish() in three seconds but does not return, so
                        // the card info below is still shown until then.
                        if (!cardNumber.equals(card_number)) {
                            showLongToastCenter("你选择的卡与当前充值卡不一致,即将退出当前界面");
                            UiThreadHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 3000);
                        }
                        LogUtils.i("0015data:" + Util.ByteArrayToHexString(data));
                        LogUtils.i("card number:" + card_number);
                        quancunCardFragment.setCradInfo(cardNumber, cardMoney);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // goneConnectingView reads the tapped device from mBlueToothUtil,
                                // so it relies on a device having been picked from the list.
                                goneConnectingView();
                            }
                        });
                        break;
                    case 1048580:
                        // The reply holds the file body followed by an 8-character MAC, so it must
                        // be at least 8 characters long. For example, a 40-character response
                        // gives a 32-character file0015 and an 8-character file0015_mac.
                        LogUtils.i("获取根目录下0015文件指令发送后的回调---" + TopUpUtil.bytes2HexString(data));
                        String data00155 = TopUpUtil.getInstructionResp(data);
                        file0015 = data00155.substring(0, data00155.length() - 8);
                        file0015_mac = data00155.substring(data00155.length() - 8, data00155.length());
                        LogUtils.i("file0015:" + file0015);
                        LogUtils.i("file0015_mac:" + file0015_mac);
                        // An empty amount schedules finish() but does not return; the check
                        // command is still sent if present.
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
                        // Next comes the check command from the handshake reply; its reply returns
                        // under case 1048584.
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
                        break;
                    case 1048581:
                        // The init reply is split the same way, into body and 8-character MAC, and
                        // is sent with the stored file0015 pair to get the load command.
                        LogUtils.i("圈存初始化指令发送后的回应---" + TopUpUtil.bytes2HexString(data));
                        String data00156 = TopUpUtil.getInstructionResp(data);
                        String creditloadInit_resp = data00156.substring(0, data00156.length() - 8);
                        String creditloadInit_resp_mac = data00156.substring(data00156.length() - 8, data00156.length());
                        LogUtils.i("initResp:" + creditloadInit_resp);
                        LogUtils.i("initResp_mac:" + creditloadInit_resp_mac);
                        LogUtils.i("mSessionId:" + mSessionId);
                        LogUtils.i("key:" + key);
                        LogUtils.i("调用圈存接口");
                        // The load request needs the file contents read earlier; without them a
                        // load in progress is ended here.
                        if (TextUtils.isEmpty(file0015) || TextUtils.isEmpty(file0015_mac)) {
                            if (isQuancunStart) {
                                isQuancunStart = false;
                                showLongToastCenter("未能获取到读取0015文件信息");
                                dismissTransferDialog();
                                doQuancunFail();
                            }
                            return;
                        }
                        doNextTransferTips(5);
                        // The reply to this request returns under PayWS.creditLoadcmd, which sends
                        // the load command to the reader.
                        doAllUrlRequest(PayWS.https_url + PayWS.quancun_url, PayWS.creaditLoadcmdParams(key, secret, etcTradeNo,
                                creditloadInit_resp, creditloadInit_resp_mac, "02", "105", file0015, file0015_mac,
                                creditOrderNo, "", "", cardNumber), PayWS.creditLoadcmd);
                        break;
                    case 1048582:
                        // The load reply, with its MAC, goes to the confirm request; the server's
                        // loadStatus in that reply decides success.
                        LogUtils.i("圈存指令发送后的回应---" + TopUpUtil.bytes2HexString(data));
                        String data00157 = TopUpUtil.getInstructionResp(data);
                        creditloadResp = data00157.substring(0, data00157.length() - 8);
                        creditloadResp_mac = data00157.substring(data00157.length() - 8, data00157.length());
                        LogUtils.i("creditloadResp:" + creditloadResp);
                        LogUtils.i("creditloadResp_mac:" + creditloadResp_mac);
                        LogUtils.i("调用圈存确认接口");
                        doAllUrlRequest(PayWS.https_url + PayWS.quancun_url, PayWS.creaditLoadConfirmSEParams(key, secret,
                                etcTradeNo, creditloadResp, creditloadResp_mac, cardNumber), PayWS.creaditLoadConfirmSE);
                        break;
                    case 1048584:
                        // The check reply is split into command and 8-character MAC and sent for
                        // server checking; that reply comes back under PayWS.creaditLoadCheck.
                        String chargeAskData = TopUpUtil.getInstructionResp(data);
                        String checkCmd = chargeAskData.substring(0, chargeAskData.length() - 8);
                        String checkCmd_mac = chargeAskData.substring(chargeAskData.length() - 8, chargeAskData.length());
                        doNextTransferTips(9);
                        doAllUrlRequest(PayWS.https_url + PayWS.quancun_url, PayWS.creaditLoadCheckParams(key, secret,
                                etcTradeNo, checkCmd, checkCmd_mac, "02", "105", file0015, file0015_mac, cardNumber),
                                PayWS.creaditLoadCheck);
                        break;
                    default:
                        break;
                }

            }
        }
    };

    /**
     * Lists every action that onReceive handles; an action missing here would never reach the
     * receiver.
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
     * Sets up the list tap handler and starts the LE scan; called only after the location
     * permission is granted.
     */
    private void initBleSearch() {

        mBlueToothUtil = new BlueToothUtil(mContext);
        mListView.setOnItemClickListener(new

                                                 AdapterView.OnItemClickListener() {
                                                     @Override
                                                     public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                                     {
                                                         // A tap hides the list, records the device and its
                                                         // address, and stops the scan. Binding is delayed by
                                                         // one second.
                                                         showSacnList(false);
                                                         mDeviceMacAddress = devicelist.get(position).getAddress();
                                                         mBlueToothUtil.mDevice = devicelist.get(position);
                                                         // bindServiceConnAddress runs on UiThreadHandler one
                                                         // second later; onDestroy clears that handler, so a
                                                         // pending bind is dropped if the activity is
                                                         // destroyed first.
                                                         UiThreadHandler.postDelayed(new Runnable() {
                                                             @Override
                                                             public void run() {
                                                                 bindServiceConnAddress();
                                                             }
                                                         }, 1000);
                                                         mBlueToothUtil.stopScanDevice();
                                                         // The address is saved and committed synchronously
                                                         // so the next onCreate can read it back as
                                                         // mLastConnectedDevice.
                                                         SharedPreferences.Editor sharedPreferences = getSharedPreferences(GlobalData.File_Ble_Device_Name, MODE_PRIVATE).edit();//获取编辑器
                                                         sharedPreferences.putString(GlobalData.Ble_Device_Mac, mDeviceMacAddress);
                                                         sharedPreferences.commit();//提交修改
                                                     }
                                                 });

        // Scan results may arrive off the main thread, so list changes are posted with
        // runOnUiThread.
        mBlueToothUtil.scanDevice(new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Devices with no name are skipped, so only named devices are listed.
                if (TextUtils.isEmpty(device.getName()))
                    return;

                LogUtils.i("onLeScan:" + device.getAddress());
                // The duplicate check runs on the UI thread, the same thread that adds to the
                // list, so repeated advertisements of one address add only one entry.
                runOnUiThread(new

                                      Runnable() {
                                          @Override
                                          public void run() {
                                              for (BluetoothDevice d : devicelist) {
                                                  if (device.getAddress().equals(d.getAddress())) {
                                                      return;
                                                  }
                                              }
                                              devicelist.add(device);
                                              msgs.add(device.getName());
                                              mAdapter.notifyDataSetChanged();
                                              showSacnList(true);
                                          }
                                      }

                );
            }
        });
    }

    @Override
    public void showConnectingView() {
        super.showConnectingView();

    }

    /**
     * Besides hiding the connecting view, it shows the names of this phone and of the picked
     * reader.
     */
    @Override
    public void goneConnectingView() {
        super.goneConnectingView();
        String deviceName = mBlueToothUtil.mDevice.getName();
        String myDeviceName = mBlueToothUtil.getMyDeviceName();
        tvMyDevice.setText(myDeviceName);
        tvBleDevice.setText(deviceName);
    }

    /**
     * Step 1 starts a load: it marks the load as running, shows the first progress tip and sends
     * 0xc4, whose reply starts the handshake. Other steps only go to the base class.
     */
    @Override
    public void onNextStep(int i) {
        if (i == 1) {
            doNextStep(i);
            isQuancunStart = true;
            if (isRepair) {
                doNextTransferTips(1);
            } else {
                doNextTransferTips(1);
            }
            mBluetoothLeService.sendCmd(0xc4);
        } else {
            doNextStep(i);
        }
    }

    @Override
    public void OnHttpTaskComplete(String result, String tag) {
        super.OnHttpTaskComplete(result, tag);
        if (!checkX(result)) {
            if (isQuancunStart) {
                isQuancunStart = false;
                showLongToastCenter("登录账号已失效,请重试");
                dismissTransferDialog();
                doQuancunFail();
            }
            return;
        }
        // The handshake reply supplies the trade number, six values for the 0xc5 command, and the
        // command/MAC pairs for the read, init and check steps. The pairs are stored before result
        // is checked.
        if (tag.equals(PayWS.handshake)) {
            LogUtils.i(PayWS.handshake + ":" + result);
            JSONObject json = JSONObject.parseObject(result);
            etcTradeNo = FastJsonUtils.getString(json, "etcTradeNo");
            String data1 = FastJsonUtils.getString(json, "workKeyDes");
            String data2 = FastJsonUtils.getString(json, "workKeyMd");
            String data3 = FastJsonUtils.getString(json, "macKeyDes");
            String data4 = FastJsonUtils.getString(json, "macKeyMd");
            String data5 = FastJsonUtils.getString(json, "challenge");
            String data6 = FastJsonUtils.getString(json, "signature");
            read0015file_cmd = FastJsonUtils.getString(json, "read0015file_cmd");
            read0015file_mac = FastJsonUtils.getString(json, "read0015file_mac");
            creditloadInit_cmd = FastJsonUtils.getString(json, "creditloadInit_cmd");
            creditloadInit_mac = FastJsonUtils.getString(json, "creditloadInit_mac");
            creditloadcheck_cmd = FastJsonUtils.getString(json, "creditloadCheck_cmd");
            creditloadcheck_mac = FastJsonUtils.getString(json, "creditloadCheck_mac");
            if (FastJsonUtils.getString(json, "result").equals("true")) {
                //向读卡器发送数据,C5指令
                doNextTransferTips(4);
                // The six values go in a fixed order as one 0xc5 command; the reply returns under
                // case 0xC5.
                mBluetoothLeService.sendVerifyCmd(0xc5, new String[]{data1, data2, data3, data4, data5, data6});
            } else {
                // A failed handshake shows the server message when it has one.
                if (isQuancunStart) {
                    isQuancunStart = false;
                    String message = FastJsonUtils.getString(json, "message");
                    if (!TextUtils.isEmpty(message)) {
                        showLongToastCenter("国密认证失败:" + message + "。请拔卡重试");
                    } else {
                        showLongToastCenter("国密认证失败,请拔卡重试");
                    }
                    dismissTransferDialog();
                    doQuancunFail();
                }
                return;
            }
        } else if (PayWS.creaditLoadCheck.equals(tag)) {
            // A passed check moves to the init command; a failed one ends the load with the server
            // message when there is one.
            JSONObject json = JSONObject.parseObject(result);
            if (FastJsonUtils.getString(json, "result").equals("true")) {
                // 半条流水修复进度提示
                if (isRepair) {
                    // In the repair case success is recorded at once, before the card is written
                    // again, and the next tip (7) is shown 500 ms later on handlerWait.
                    isQuancunSuccess = true;// 记录已修复成功状态
                    doNextTransferTips(8);
                    showLongToastCenter("半条流水修复中,正在重新写卡，请稍后...");
                    // 重新写卡延时执行
                    handlerWait.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doNextTransferTips(7);
                            LogUtils.LogError("tracer", "等待重新圈存到卡上");
                        }
                    }, 500);
                } else {
                    doNextTransferTips(7);
                }
                // The init command comes from the handshake reply; its reply returns under case
                // 1048581.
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
                    String message = FastJsonUtils.getString(json, "message");
                    LogUtils.LogError("tracer", "PayWS.creaditLoadCheck message =" + message);
                    if (!TextUtils.isEmpty(message)) {
                        showLongToastCenter("圈存校验失败:" + message);
                    } else {
                        showLongToastCenter("圈存校验失败,请拔卡重试");
                    }
                    dismissTransferDialog();
                    doQuancunFail();
                }
            }
        } else if (tag.equals(PayWS.readFile0015)) {
            // Gets a read command from the server and sends it with 1048580, the same type the
            // handshake path uses, so the same reply handler runs.
            LogUtils.i(PayWS.readFile0015 + ":" + result);
            JSONObject json = JSONObject.parseObject(result);
            if (FastJsonUtils.getString(json, "result").equals("true")) {
                LogUtils.i(PayWS.readFile0015 + ":" + result);
                etcTradeNo = FastJsonUtils.getString(json, "etcTradeNo");
                String cmd = FastJsonUtils.getString(json, "cmd");
                String cmd_mac = FastJsonUtils.getString(json, "cmd_mac");
                mBluetoothLeService.sendVerifyCmd(1048580, cmd + cmd_mac);
            } else {
                if (isQuancunStart) {
                    isQuancunStart = false;
                    String message = FastJsonUtils.getString(json, "message");
                    if (!TextUtils.isEmpty(message)) {
                        showLongToastCenter("获取0015目录指令失败:" + message + "。请拔卡重试");
                    } else {
                        showLongToastCenter("获取0015目录指令失败，请拔卡重试");
                    }
                    dismissTransferDialog();
                    doQuancunFail();
                }
            }
        } else if (tag.equals(PayWS.checkFile0015)) {
            // On success it sends the stored init command, like the check path; an empty amount
            // schedules finish() but does not stop the send.
            LogUtils.i(PayWS.checkFile0015 + ":" + result);
            JSONObject json = JSONObject.parseObject(result);
            if (FastJsonUtils.getString(json, "result").equals("true")) {
                LogUtils.i(PayWS.checkFile0015 + ":" + result);
                etcTradeNo = FastJsonUtils.getString(json, "etcTradeNo");
                String card = FastJsonUtils.getString(json, "cardNo");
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
                    String message = FastJsonUtils.getString(json, "message");
                    if (!TextUtils.isEmpty(message)) {
                        showLongToastCenter("校验0015指令失败:" + message + "。请拔卡重试");
                    } else {
                        showLongToastCenter("校验0015指令失败，请拔卡重试");
                    }
                    dismissTransferDialog();
                    doQuancunFail();
                }
            }
        } else if (tag.equals(PayWS.creaditLoadInit)) {
            // Uses an init command from this reply, not the stored one, and sends it with 1048581.
            LogUtils.i(PayWS.creaditLoadInit + ":" + result);
            JSONObject json = JSONObject.parseObject(result);
            if (FastJsonUtils.getString(json, "result").equals("true")) {
                etcTradeNo = FastJsonUtils.getString(json, "etcTradeNo");
                String cmd = FastJsonUtils.getString(json, "cmd");
                String cmd_mac = FastJsonUtils.getString(json, "cmd_mac");
                LogUtils.i("发送圈存初始化指令");
                mBluetoothLeService.sendVerifyCmd(1048581, cmd + cmd_mac);
            } else {
                if (isQuancunStart) {
                    isQuancunStart = false;
                    String message = FastJsonUtils.getString(json, "message");
                    if (!TextUtils.isEmpty(message)) {
                        showLongToastCenter("获取圈存初始化指令失败:" + message + "。请拔卡重试");
                    } else {
                        showLongToastCenter("获取圈存初始化指令失败，请拔卡重试");
                    }
                    dismissTransferDialog();
                    doQuancunFail();
                }
            }
        } else if (tag.equals(PayWS.creditLoadcmd)) {
            // The load command from this reply goes to the reader with 1048582, whose reply leads
            // to the confirm request.
            LogUtils.i(PayWS.creditLoadcmd + ":" + result);
            JSONObject json = JSONObject.parseObject(result);
            if (FastJsonUtils.getString(json, "result").equals("true")) {
                etcTradeNo = FastJsonUtils.getString(json, "etcTradeNo");
                String cmd = FastJsonUtils.getString(json, "cmd");
                String cmd_mac = FastJsonUtils.getString(json, "cmd_mac");
                mBluetoothLeService.sendVerifyCmd(1048582, cmd + cmd_mac);
            } else {
                if (isQuancunStart) {
                    isQuancunStart = false;
                    String message = FastJsonUtils.getString(json, "message");
                    if (!TextUtils.isEmpty(message)) {
                        showLongToastCenter("获取圈存指令失败:" + message + "。请拔卡重试");
                    } else {
                        showLongToastCenter("获取圈存指令失败，请拔卡重试");
                    }
                    dismissTransferDialog();
                    doQuancunFail();
                }
            }
        } else if (tag.equals(PayWS.creaditLoadConfirmSE)) {
            // The log label comes from QuancunWS while the tag is PayWS.creaditLoadConfirmSE; only
            // loadStatus decides what follows.
            LogUtils.i(QuancunWS.storeconfirm_url + ":" + result);
            JSONObject json = JSONObject.parseObject(result);
            if (FastJsonUtils.getString(json, "result").equals("true")) {
                etcTradeNo = FastJsonUtils.getString(json, "etcTradeNo");
                String beforeLoadBalance = FastJsonUtils.getString(json, "beforeLoadBalance");
                String card = FastJsonUtils.getString(json, "cardNo");
                String loadAmount = FastJsonUtils.getString(json, "loadAmount");
                String afterLoadBalance = FastJsonUtils.getString(json, "afterLoadBalance");
                String loadstatus = FastJsonUtils.getString(json, "loadStatus");//00-写卡成功，13-状态未明，14-写卡失败
                if (loadstatus.equals("00")) {
                    //充值成功
                    doNextTransferTips(6);
                    // On "00" the load is confirmed. isQuancunStart stays true here on purpose, so
                    // the balance reread started below takes the post-load branch.
                    LogUtils.i("圈存确认成功");
                    isQuancunSuccess = true;
                    dismissTransferDialog();
                    doNextStep(2);
                    // Rereads the balance; its reply sends 0xc3 and fills the success fragment.
                    mBluetoothLeService.sendDirectCmd(1048577);
                } else if (loadstatus.equals("13")) {
                    // Only for an unclear status does it act conditionally: it clears the flag and
                    // dismisses the dialog only during a load, and it does not call doQuancunFail.
                    if (isQuancunStart) {
                        isQuancunStart = false;
                        showShortToastCenter("写卡状态未明");
                        dismissTransferDialog();
                    }
                } else if (loadstatus.equals("14")) {
                    // Write failure clears the flag and dismisses the dialog whether or not a load
                    // is running; like "13", it does not call doQuancunFail.
                    isQuancunStart = false;
                    showShortToastCenter("圈存失败：写卡失败。请拔卡重试");
                    dismissTransferDialog();
                } else {
                    // Any other status is also treated as a failure, and this is the one status
                    // branch that calls doQuancunFail.
                    isQuancunStart = false;
                    showShortToastCenter("圈存失败：写卡状态超出预期。请拔卡重试");
                    dismissTransferDialog();
                    doQuancunFail();
                }
            } else {
                // A failed confirm reply ends a load in progress and shows the server message when
                // there is one.
                if (isQuancunStart) {
                    isQuancunStart = false;
                    String message = FastJsonUtils.getString(json, "message");
                    if (!TextUtils.isEmpty(message)) {
                        showShortToastCenter("圈存确认接口返回失败:" + message + ",请拔卡重试");
                    } else {
                        showShortToastCenter("圈存确认接口返回失败，请拔卡重试");
                    }
                    dismissTransferDialog();
                    doQuancunFail();
                }
            }
        }
    }

    /**
     * Removes every pending task on UiThreadHandler, so delayed finish() or bind runnables do not
     * fire after destruction, then unbinds when bound and unregisters the receiver before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        // Unbind only after bindService succeeded, since unbinding a connection that was never bound
        // throws.
        UiThreadHandler.removeCallbacksAndMessages(null);
        if (isServiceBind) {
            unbindService(mServiceConnection);
        }
        unregisterReceiver(mGattUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public void OnHttpNetWork(String msg) {
        if (isQuancunStart) {
            isQuancunStart = false;
            dismissTransferDialog();
            doQuancunFail();
        }
    }

    @Override
    public void OnHttpFailure(String result) {
        LogUtils.e("OnHttpFailure:" + result);
        if (isQuancunStart) {
            isQuancunStart = false;
            dismissTransferDialog();
            showLongToastCenter("网络异常，请重试");
            doQuancunFail();
        }
        showLongToastCenter("网络异常，请退出重试");
    }

    @Override
    public boolean isOpenNfc() {
        return false;
    }

    /**
     * Called by failure paths after they clear isQuancunStart and dismiss the dialog; its body is
     * empty here.
     */
    public void doQuancunFail() {
    }
}
