/*
 * Creates one BluetoothClient on first use with the application object, then returns that same
 * instance.
 */
package com.belrero.gxetc.utils;

import com.inuker.bluetooth.library.BluetoothClient;
import com.belrero.gxetc.common.CurrApplication;

/**
 * 全局唯一的 BluetoothClient (蓝牙搜索)
 */
public class ClientManager {

	private static BluetoothClient mClient;

	public static BluetoothClient getClient() {
		if (mClient == null) {
			mClient = new BluetoothClient(CurrApplication.getInstance());
		}
		return mClient;
	}
}
