/*
 * Wraps the default adapter for LE scans and remembers the running callback, so stopping needs no
 * argument.
 */
package com.belrero.gxetc.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * 扫描蓝牙低功耗设备; mDevice 为页面选中的设备
 */
public class BlueToothUtil {

	public BluetoothDevice mDevice;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothAdapter.LeScanCallback mScanCallback;

	public BlueToothUtil(Context context) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = manager.getAdapter();
	}

	/**
	 * 本机蓝牙名称
	 */
	public String getMyDeviceName() {
		return mBluetoothAdapter.getName();
	}

	public void scanDevice(BluetoothAdapter.LeScanCallback callback) {
		// Only the latest callback is kept, so after two scans stopScanDevice stops only the
		// second.
		mScanCallback = callback;
		mBluetoothAdapter.startLeScan(callback);
	}

	public void stopScanDevice() {
		// Does nothing when no scan was started or it was already stopped.
		if (mScanCallback != null) {
			mBluetoothAdapter.stopLeScan(mScanCallback);
			mScanCallback = null;
		}
	}
}
