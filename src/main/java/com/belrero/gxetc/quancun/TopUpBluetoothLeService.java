/*
 * Runs one BLE GATT link to the reader and carries commands out and replies back. Callers go in
 * order: initializeBle, connect, wait for the services-discovered broadcast, setNotificationWay,
 * wait for the init-success broadcast, then use the send methods. Each send stores the command
 * type and its message list, and the main-thread handler turns one message at a time into frames.
 * Each frame is written only after the previous write's success callback. Indications go through
 * ProtobufManager, and any non-null result is broadcast tagged with the stored command type.
 */
package com.belrero.gxetc.quancun;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.lidroid.xutils.util.LogUtils;
import com.belrero.gxetc.model.GattAttributes;
import com.belrero.nfc.tools.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 与蓝牙读卡设备通讯的绑定服务: 一个 GATT 连接, 把 CmdHelper 生成的报文分帧逐帧写出,
 * 把设备的指示 (indication) 拼成完整应答后广播给页面:
 * <ul>
 * <li>ACTION_GATT_SERVICES_DISCOVERED: 发现服务, 页面随后调用 setNotificationWay()</li>
 * <li>ACTION_ACTIVITY_RESP_INIT_SUCCESS: 指示已打开, 页面开始发 A2</li>
 * <li>ACTION_ACTIVITY_RECEIVCE_DATA_COMPLETE: 收到完整应答, EXTRA_CMD_RECEIVCE_DATA 为 CmdReceiveData</li>
 * <li>ACTION_ACTIVITY_STATE_DISCONNECTED: 连接断开</li>
 * <li>ACTION_ACTIVITY_TRANSFER_EXCEPTIONS: 收到的帧错误</li>
 * </ul>
 */
public class TopUpBluetoothLeService extends Service implements GattAttributes, Cmd {
    /**
     * Only STATE_DISCONNECTED blocks sending, so a command may be given while the link is still
     * connecting.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * The what codes for mHandler: start the next message of batchDatas, or write the head frame
     * of dataList.
     */
    private static final int MSG_WRITE_BATCH_DATA = 1;//批量写数据
    private static final int MSG_WRITE_A_FRAME_DATA = 2;//写一帧数据

    private final IBinder mBinder = new LocalBinder();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Set by setNotificationWay; until then writeDataOfAFrame writes nothing.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;

    /**
     * 待发送的报文和当前报文未发出的帧
     */
    private List<byte[]> batchDatas;
    /**
     * Replaced by each writeBatchData; it starts empty so the write callback has no frames to send
     * before the first command.
     */
    private List<byte[]> dataList = new ArrayList<byte[]>();
    /**
     * 最近一次发出的指令类型, 设备的应答归到它名下 (读余额和圈存后读余额的应答相同)
     */
    private int mCmdType;

    /**
     * Returned by onBind so a client in the same process gets the service object directly.
     */
    public class LocalBinder extends Binder {
        public TopUpBluetoothLeService getService() {
            return TopUpBluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding drops the GATT link, so a client must connect again after it binds again.
        close();
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any client can bind, so framing is set up before the first send.
        ProtobufManager.init(this);
    }

    /**
     * Every batch step and frame retry runs on the main looper in post order, even though GATT
     * callbacks arrive on other threads.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WRITE_BATCH_DATA:
                    writeBatchData();
                    break;
                case MSG_WRITE_A_FRAME_DATA:
                    writeDataOfAFrame();
                    break;
            }
        }
    };

    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        // After this, connect opens a new link even for the same address, because its reconnect
        // branch needs mBluetoothGatt.
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mConnectionState = STATE_DISCONNECTED;
    }

    /**
     * 获取蓝牙适配器
     */
    public boolean initializeBle() {
        // The manager is fetched once and kept; the adapter is read again on each call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                LogUtils.e("Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            LogUtils.e("Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * 连接设备; 同一设备断开后再调用则重连。结果由广播报告。
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            LogUtils.w("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Same address with a client object still held: ask that client to reconnect instead of
        // opening a second one.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            }
            return false;
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtils.w("Device not found.  Unable to connect.");
            return false;
        }
        // Any earlier client is closed first so only one link exists at a time.
        close();
        // autoConnect false connects directly now rather than waiting for the device to show up.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * 发现服务后调用: 取写特征和指示特征, 打开指示。描述符写成功后广播 ACTION_ACTIVITY_RESP_INIT_SUCCESS。
     */
    public boolean setNotificationWay() {
        if (mBluetoothGatt == null) {
            return false;
        }
        BluetoothGattService service = mBluetoothGatt.getService(UUID_SERVICE);
        if (service == null) {
            LogUtils.e("setNotificationWay() service == null");
            return false;
        }
        BluetoothGattCharacteristic indicateCharacteristic = service.getCharacteristic(UUID_INDICATE_CHARACTERISTICS);
        // Kept for writeDataOfAFrame; both characteristics must exist or indications are not
        // enabled.
        mWriteCharacteristic = service.getCharacteristic(UUID_WRITE_CHARACTERISTICS);
        if (indicateCharacteristic == null || mWriteCharacteristic == null) {
            LogUtils.e("setNotificationWay() characteristic == null");
            return false;
        }
        // This enables the local callback only; the device starts indicating once the descriptor
        // write below lands.
        mBluetoothGatt.setCharacteristicNotification(indicateCharacteristic, true);
        BluetoothGattDescriptor descriptor = indicateCharacteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            LogUtils.e("setNotificationWay() descriptor == null");
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        // True only means the write was queued; success is reported through onDescriptorWrite.
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * 设备指令: 162 (A2), 192 (C0), 194 (C2), 195 (C3), 196 (C4)
     */
    public synchronized void sendCmd(int cmdType) {
        // A type not listed here sends nothing and leaves mCmdType unchanged.
        switch (cmdType) {
            case CMD_A2:
                send(cmdType, CmdHelper.getCmdA2());
                break;
            case CMD_C0:
                send(cmdType, CmdHelper.getVerify1C0());
                break;
            case CMD_C2:
                send(cmdType, CmdHelper.GetCmdC2());
                break;
            case CMD_C3:
                send(cmdType, CmdHelper.GetCmdC3());
                break;
            case CMD_C4:
                send(cmdType, CmdHelper.getVerify1C4());
                break;
        }
    }

    /**
     * 无参数的卡片指令: 读余额、读卡号、圈存后读余额
     */
    public synchronized void sendDirectCmd(int cmdType) {
        switch (cmdType) {
            case CMD_CARD_BALANCE:
            // Both balance reads send the same frame, so only the stored type tells their replies
            // apart.
            case CMD_CARD_BALANCE_AFTER:
                send(cmdType, CmdHelper.getCardBalanceFrame());
                break;
            case CMD_CARD_NUMBER:
                send(cmdType, CmdHelper.getCardNumber());
                break;
        }
    }

    /**
     * 带数据的指令: 圈存过程的 TLV 指令列表或安全模块数据
     */
    public synchronized void sendVerifyCmd(int cmdType, String... params) {
        // params must hold as many values as the case reads: two for CMD_C1, six for CMD_C5, one
        // for the rest; fewer throws ArrayIndexOutOfBoundsException.
        switch (cmdType) {
            case CMD_C1:
                send(cmdType, CmdHelper.getVerify2(params[0], params[1]));
                break;
            case CMD_C5:
                send(cmdType, CmdHelper.getVerify5(params[0], params[1], params[2], params[3], params[4], params[5]));
                break;
            case CMD_VERIFY3:
                send(cmdType, CmdHelper.getVerify3(params[0]));
                break;
            case CMD_DEPOSIT_INIT:
                send(cmdType, CmdHelper.doDepositInit(params[0]));
                break;
            case CMD_DEPOSIT_WRITE:
                send(cmdType, CmdHelper.doDepositWrite(params[0]));
                break;
            case CMD_DEPOSIT_WRITE2:
                send(cmdType, CmdHelper.doDepositWrite2(params[0]));
                break;
            case CMD_DEPOSIT_HALF:
                send(cmdType, CmdHelper.doDepositHalf(params[0]));
                break;
            case CMD_DEPOSIT_CHECK:
                send(cmdType, CmdHelper.doDepositCheck(params[0]));
                break;
        }
    }

    private void send(int cmdType, List<byte[]> messages) {
        // Only a fully disconnected link drops the command; a link that is still connecting does
        // not.
        if (mConnectionState == STATE_DISCONNECTED) {
            LogUtils.e("蓝牙未连接，无法发送");
            return;
        }
        // Replies that arrive later are tagged with this type, so the next command should be sent
        // only after the reply to this one.
        mCmdType = cmdType;
        // Replaces the list of any earlier command; writeBatchData, posted next, also replaces any
        // frames still pending in dataList.
        batchDatas = messages;
        mHandler.sendEmptyMessage(MSG_WRITE_BATCH_DATA);
    }

    private synchronized void writeBatchData() {
        if (batchDatas != null && batchDatas.size() > 0) {
            // Takes the head of the list from CmdHelper, so that list shrinks as messages go out;
            // the write callback posts this again once dataList is empty.
            byte[] message = batchDatas.remove(0);
            CmdHelper.log("send 0x" + Integer.toHexString(mCmdType) + ": " + Util.ByteArrayToHexString(message));
            // One message becomes one or more frames, each sent after the previous write succeeds.
            dataList = ProtobufManager.buildDataFrame(message);
            writeDataOfAFrame();
        }
    }

    /**
     * 写出一帧; 下一帧在写成功的回调里再发。帧先出队再写, 写被拒时放回队首, 连接还在就稍后再写。
     */
    private synchronized void writeDataOfAFrame() {
        // Does nothing without frames, a write characteristic or a client, which also stops
        // retries after close.
        if (dataList.size() > 0 && mWriteCharacteristic != null && mBluetoothGatt != null) {
            byte[] frame = dataList.remove(0);
            mWriteCharacteristic.setValue(frame);
            if (!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {
                LogUtils.e("writeCharacteristic failed: " + Util.ByteArrayToHexString(frame));
                dataList.add(0, frame);
                if (mConnectionState == STATE_CONNECTED) {
                    // The 100 ms retry repeats for as long as the stack refuses the write and the
                    // link stays connected.
                    mHandler.sendEmptyMessageDelayed(MSG_WRITE_A_FRAME_DATA, 100);
                }
            }
        }
    }

    private void broadcast(Intent intent) {
        // Limits delivery to receivers in this app's package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only connected and disconnected change the state; other states are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                // Service discovery starts at once, and its result arrives in
                // onServicesDiscovered.
                LogUtils.i("Connected to GATT server, discoverServices:" + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The client object is kept here, so connect with the same address takes the
                // reconnect branch.
                mConnectionState = STATE_DISCONNECTED;
                LogUtils.e("设备断开了连接");
                broadcast(new Intent("ACTION_ACTIVITY_STATE_DISCONNECTED"));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(new Intent("ACTION_GATT_SERVICES_DISCOVERED"));
            } else {
                LogUtils.w("onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(new Intent("ACTION_ACTIVITY_RESP_INIT_SUCCESS"));
            } else {
                LogUtils.w("onDescriptorWrite received: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed write posts nothing more, so the rest of that command is not sent.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Frames left of the current message go first; the next message starts only when
                // none remain.
                if (dataList.size() > 0) {
                    mHandler.sendEmptyMessage(MSG_WRITE_A_FRAME_DATA);
                } else if (batchDatas != null && batchDatas.size() > 0) {
                    mHandler.sendEmptyMessage(MSG_WRITE_BATCH_DATA);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] message;
            try {
                // Nothing is broadcast while this returns null.
                message = ProtobufManager.receiveDataFrame(characteristic.getValue());
            } catch (IllegalArgumentException e) {
                LogUtils.e("receive frame error: " + Util.ByteArrayToHexString(characteristic.getValue()));
                broadcast(new Intent("ACTION_ACTIVITY_TRANSFER_EXCEPTIONS"));
                return;
            }
            if (message != null) {
                CmdHelper.log("receive 0x" + Integer.toHexString(mCmdType) + ": " + Util.ByteArrayToHexString(message));
                Intent intent = new Intent("ACTION_ACTIVITY_RECEIVCE_DATA_COMPLETE");
                // The reply carries mCmdType as it stands when the reply arrives, which is the
                // most recent command sent.
                intent.putExtra("EXTRA_CMD_RECEIVCE_DATA", new CmdReceiveData(mCmdType, message));
                broadcast(intent);
            }
        }
    };
}
