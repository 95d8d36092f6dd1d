/*
 * Runs a bound Android service that keeps one Bluetooth LE GATT connection and sends command
 * payloads to the peer one frame at a time. A client binds through LocalBinder and calls
 * initializeBle, then connect. Once connected, the callback starts service discovery, and
 * setNotificationWay enables indications and picks the write characteristic. The send methods fill
 * batchDatas with payloads and post a handler message. writeBatchData splits the head payload into
 * frames in dataList, and writeDataOfAFrame writes the head frame; each successful write or
 * incoming indication posts the next frame, and an empty frame list moves on to the next payload.
 * batchDatas and dataList are shared between binder callers, the handler and GATT callbacks under
 * the service's own monitor.
 */
package com.belrero.gxetc.service;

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
import android.os.Message;

import com.lidroid.xutils.util.LogUtils;
import com.belrero.gxetc.model.GattAttributes;
import com.belrero.gxetc.quancun.Cmd;
import com.belrero.gxetc.quancun.CmdHelper;
import com.belrero.gxetc.quancun.Protobuf;
import com.belrero.gxetc.quancun.ProtobufManager;
import com.belrero.gxetc.utils.TopUpUtil;
import com.belrero.nfc.tools.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The UUID_ constants used unqualified in setNotificationWay are inherited from the implemented
 * interfaces, as no field here declares them.
 */
public class BlueToothService extends Service implements GattAttributes, Protobuf, Cmd {
    /**
     * Kept in mConnectionState. Only DISCONNECTED blocks the send methods, so a send made while
     * CONNECTING is still queued.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private static final int MSG_WRITE_BATCH_DATA = 1;//批量写数据
    private static final int MSG_WRITE_A_FRAME_DATA = 2;//写一帧数据

    /**
     * Handed to every binding client; getService returns this instance, so callers use its methods
     * directly in-process.
     */
    private final IBinder mBinder = new LocalBinder();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by connect and cleared only by close; connect reuses it when asked for the same address
     * again.
     */
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Counts finished payload runs in onCharacteristicWrite. It starts at 20001, moves to 20003
     * after the first run, and to 20002 after the second, which also queues the command of
     * sendCmd(162); after that it stays unchanged.
     */
    private int STATE_ECI = 20001;
    /**
     * Found by setNotificationWay; until then writeDataOfAFrame writes nothing.
     */
    BluetoothGattCharacteristic mWriteCharacteristic;

    /**
     * Pending command payloads, head first. writeBatchData turns each into frames and then removes
     * it, and each send method replaces the whole list.
     */
    private List<byte[]> batchDatas;

    /**
     * Frames of the payload being sent; the head is the frame in flight and is removed once its
     * write is accepted.
     */
    List<byte[]> dataList = new ArrayList<byte[]>();

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.i("BlueToothService onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.i("BlueToothService onUnbind");
        // Closing on unbind drops the GATT link, so a client that binds again must call connect
        // anew.
        close();
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ProtobufManager.init(this);
    }

    /**
     * Created with the looper of the thread that builds the service, so both write steps run there
     * one message at a time, apart from the binder and GATT callback threads.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case MSG_WRITE_BATCH_DATA: //发送数据包
                    writeBatchData();
                    break;
                case MSG_WRITE_A_FRAME_DATA://发送一帧数据，若接收到服务端数据，则递归
                    writeDataOfAFrame();
                    break;
            }
        }
    };

    /**
     * 关闭连接
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        // Pending frame messages are dropped first so that none runs against the closed GATT.
        mHandler.removeMessages(MSG_WRITE_A_FRAME_DATA);
        mBluetoothGatt.close();
        // Nulling it makes a later connect open a new GATT instead of reusing this one.
        mBluetoothGatt = null;
    }

    /**
     * 检测当前手机是否支持蓝牙从设备，以及是否可以获取到蓝牙的适配器，用来通信
     */
    public boolean initializeBle() {
        // The manager is fetched once and cached; the adapter is fetched again on each call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(
                    Context.BLUETOOTH_SERVICE);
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
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The actual
     * connection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(final String address) {
        BluetoothDevice device;
        // A missing adapter or address falls through to the device == null check below and returns
        // false.
        if (mBluetoothAdapter == null || address == null) {
            LogUtils.w("BluetoothAdapter not initialized or unspecified address.");
            device = null;
        } else {
            // Previously connected device.  Try to reconnect.
            if (mBluetoothDeviceAddress != null
                    && address.equals(mBluetoothDeviceAddress)
                    && mBluetoothGatt != null) {
                LogUtils.i("Trying to use an existing mBluetoothGatt for connection.");
                // BluetoothGatt.connect() reuses the existing object, and its false result is
                // returned without trying a new connectGatt.
                if (mBluetoothGatt.connect()) {
                    mConnectionState = STATE_CONNECTING;
                    return true;
                } else {
                    return false;
                }

            }

            device = mBluetoothAdapter.getRemoteDevice(address);
        }
        if (device == null) {
            LogUtils.w("Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.

        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;

        return true;
    }

    public boolean setNotificationWay() {
        // Needs mBluetoothGatt to be non-null; here it is called from onServicesDiscovered, after
        // connect created it.
        BluetoothGattService service = mBluetoothGatt.getService(UUID_SERVICE);
        if (service == null) {
            LogUtils.e("setNotificationWay() service == null");
            return false;
        }

        BluetoothGattCharacteristic indicateCharacteristic = service.getCharacteristic(UUID_INDICATE_CHARACTERISTICS);

        // The write characteristic is stored before the null checks, so a failed check on the
        // indicate side can still leave it set.
        mWriteCharacteristic = service.getCharacteristic(UUID_WRITE_CHARACTERISTICS);

        if (indicateCharacteristic == null) {
            LogUtils.e("setNotificationWay() indicateCharacteristic == null");
            return false;
        }
        if (mWriteCharacteristic == null) {
            LogUtils.e("setNotificationWay() writeCharacteristic == null");
            return false;

        }
        // Enabling this locally only routes incoming values to onCharacteristicChanged; the peer
        // starts indicating only after the descriptor write below.
        mBluetoothGatt.setCharacteristicNotification(indicateCharacteristic, true);

        BluetoothGattDescriptor descriptor = indicateCharacteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);

        if (descriptor == null) {
            LogUtils.e("setNotificationWay() descriptor == null");
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

        // The result only says whether the descriptor write was started; completion is reported
        // asynchronously.
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * 发送
     */
    public synchronized void writeDataOfAFrame() {
        byte[] b;
        // Does nothing when there are no frames or before setNotificationWay has found the write
        // characteristic; the frames stay queued in that case.
        if (dataList != null && dataList.size() > 0 && mWriteCharacteristic != null) {
            LogUtils.e("onReceive mWriteCharacteristic != null");
            b = dataList.get(0);
            LogUtils.i("b in writeDataOfAFrame():" + Util.ByteArrayToHexString(b));
            // The frame is removed only when the write was accepted. A refused frame stays at the
            // head and is written again a moment later while the link is up, as no callback
            // follows a refused write.
            if (mWriteCharacteristic(b)) {
                try {
                    // Removing the head is what lets the next callback-triggered call send the
                    // following frame.
                    dataList.remove(0);
                } catch (Exception e) {
                    LogUtils.e("WriteCharacteristic:" + e.getMessage());
                    e.printStackTrace();
                }

            } else if (mConnectionState == STATE_CONNECTED) {
                mHandler.sendEmptyMessageDelayed(MSG_WRITE_A_FRAME_DATA, 100);
            }
        }
    }

    public synchronized void writeBatchData() {
        LogUtils.e("writeBatchData");
        if (batchDatas != null && batchDatas.size() > 0) {
            // Replaces dataList with the frames of the head payload, dropping any frames of an
            // earlier payload that were still unsent.
            dataList = ProtobufManager.buildDataFrame(batchDatas.get(0));
            for (byte[] data : dataList) {
                LogUtils.i("1data:" + Util.ByteArrayToHexString(data));
            }
            batchDatas.remove(0);
            // Only the first frame is posted here; later frames are driven by
            // onCharacteristicWrite and onCharacteristicChanged.
            mHandler.sendEmptyMessage(MSG_WRITE_A_FRAME_DATA);
        }
    }

    private synchronized boolean mWriteCharacteristic(byte[] b) {
        LogUtils.i("data:" + Util.ByteArrayToHexString(b));
        // The logged value is the boolean returned by setValue, not the data.
        LogUtils.i("mWriteCharacteristic.setValue(bytes):" + mWriteCharacteristic.setValue(b));
        // Returns false when the stack cannot start the write, for instance while another GATT
        // operation is still pending; writeDataOfAFrame then keeps the frame and retries.
        return mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtils.i("onConnectionStateChange");
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                LogUtils.i("onConnectionStateChange --> Connected to GATT server.");
                // discoverServices is called on the stored GATT rather than the gatt argument; its
                // result arrives in onServicesDiscovered.
                LogUtils.i("onConnectionStateChange --> Attempting to start service discovery:" +
                        mBluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect makes all send methods return early and stops the retry in
                // writeDataOfAFrame; frames already queued are kept.
                mConnectionState = STATE_DISCONNECTED;
                LogUtils.i("Disconnected from GATT server.");

                LogUtils.e("设备断开了连接");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtils.i("onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtils.i("onServicesDiscovered BluetoothGatt.GATT_SUCCESS");
                // Indications and the write characteristic are set up only after discovery
                // succeeds; a failed status leaves writing disabled.
                boolean b = setNotificationWay();
                LogUtils.i("onServicesDiscovered setNotificationWay:" + b);
            } else {
                LogUtils.w("onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            LogUtils.i("onCharacteristicRead");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            // A non-success status posts nothing, so only a later indication can trigger the next
            // frame.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtils.i("onCharacteristicWrite : BluetoothGatt.GATT_SUCCESS");
                // Example: batchDatas holds payloads P and Q, and P splits into three frames.
                // Successful writes of frames one and two each post the next frame. After frame
                // three, dataList is empty, so Q is loaded and STATE_ECI goes from 20001 to 20003.
                // After Q's frames, STATE_ECI goes to 20002 and sendCmd(162) queues the A2
                // command.
                synchronized (BlueToothService.this) {
                if (dataList != null && dataList.size() > 0) {
                    mHandler.sendEmptyMessage(MSG_WRITE_A_FRAME_DATA);
                } else {
                    LogUtils.i("ACTION_SEND_SUCCESSS-----------------OK---" + STATE_ECI);
                    if (batchDatas != null && batchDatas.size() > 0) {
                        mHandler.sendEmptyMessage(MSG_WRITE_BATCH_DATA);
                    }
                    // Checked on every finished payload, even when more payloads are still queued.
                    if (STATE_ECI == 20001) {
                        STATE_ECI = 20003;
                    } else if (STATE_ECI == 20003) {
                        STATE_ECI = 20002;
                        sendCmd(162);
                    }

                }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // The received value is only logged; it is not stored or passed on.
            LogUtils.i("onCharacteristicChanged data:" + TopUpUtil.bytes2HexString(characteristic.getValue()));

            synchronized (BlueToothService.this) {
                // An incoming indication also posts the next frame, alongside the post from
                // onCharacteristicWrite.
                if (dataList != null && dataList.size() > 0) {
                    mHandler.sendEmptyMessage(MSG_WRITE_A_FRAME_DATA);
                }
            }
        }

    };

    public class LocalBinder extends Binder {
        public BlueToothService getService() {
            return BlueToothService.this;
        }
    }

    /**
     * 读卡片信息的指令
     */
    public synchronized void sendCmd(int cmdType) {
        // Shared guard of all three send methods; the CONNECTING state still passes.
        if (mConnectionState == STATE_DISCONNECTED) {
            LogUtils.e("蓝牙未连接，无法发送");
            return;
        }
        switch (cmdType) {
            case 192:
                batchDatas = CmdHelper.getVerify1C0();
                break;
            case 194:
                batchDatas = CmdHelper.GetCmdC2();
                break;
            case 196:
                batchDatas = CmdHelper.getVerify1C4();
                break;
            case 195:
                batchDatas = CmdHelper.GetCmdC3();
                break;
            case 162:
                batchDatas = CmdHelper.getCmdA2();
                break;
            default:
                // An unknown code sets batchDatas to null, so the posted batch message does
                // nothing.
                batchDatas = null;
                break;
        }
        // Posting instead of calling writeBatchData keeps frame building on the handler's thread.
        mHandler.sendEmptyMessage(MSG_WRITE_BATCH_DATA);
    }

    /**
     * 直接发送的指令
     */
    public synchronized void sendDirectCmd(int cmdType) {
        if (mConnectionState == STATE_DISCONNECTED) {
            LogUtils.e("蓝牙未连接，无法发送");
            return;
        }
        switch (cmdType) {
            case 1048577:
                batchDatas = CmdHelper.getCardBalanceFrame();
                break;
            case 1048578:
                batchDatas = CmdHelper.getCardNumber();
                break;
            default:
                batchDatas = null;
                break;
        }
        // 文件指令
        if (1048592 == cmdType || 1048593 == cmdType
                || 1048584 == cmdType || 1048585 == cmdType
                || 1048594 == cmdType || 1048595 == cmdType
                || 1048596 == cmdType || 1048597 == cmdType
                || 1048598 == cmdType || 1048599 == cmdType) {
            LogUtils.i("sendDirectCmd cmdType:" + cmdType);
            batchDatas = CmdHelper.getFileCmd(cmdType);
        }

        LogUtils.i("sendDirectCmd:");
        mHandler.sendEmptyMessage(MSG_WRITE_BATCH_DATA);
    }

    /**
     * 写卡过程中的发送数据通道
     *
     * @param cmdType 指令类型
     * @param params  动态数据的参数
     */
    public synchronized void sendVerifyCmd(int cmdType, String... params) {
        if (mConnectionState == STATE_DISCONNECTED) {
            LogUtils.e("蓝牙未连接，无法发送");
            return;
        }
        // Each code reads a fixed number of params: 193 reads two, 197 reads six, and the rest
        // read one, so fewer throws ArrayIndexOutOfBoundsException. A code that matches no case
        // leaves batchDatas as it was before the batch message is posted.
        switch (cmdType) {
            case 193:
                batchDatas = CmdHelper.getVerify2(params[0], params[1]);//权限认证2
                break;
            case 197:
                batchDatas = CmdHelper.getVerify5(params[0], params[1], params[2],
                        params[3], params[4], params[5]);//权限认证5
                break;
            case 1048580:
                batchDatas = CmdHelper.doDepositInit(params[0]);
                break;
            case 1048581:// 开始充值写卡
                batchDatas = CmdHelper.doDepositWrite(params[0]);
                break;
            case 1048582:// 开始充值写卡
                batchDatas = CmdHelper.doDepositWrite2(params[0]);
                break;
            case 1048583:// 写密文
                batchDatas = CmdHelper.doDepositHalf(params[0]);
                break;
            case 1048579:
                batchDatas = CmdHelper.getVerify3(params[0]);
                break;
        }
        mHandler.sendEmptyMessage(MSG_WRITE_BATCH_DATA);
    }
}
