/*
 * Asks ConnectivityManager for the active network to tell whether the device is online and whether
 * that network is Wi-Fi.
 */
package com.belrero.lib.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtil {
	/**
	 * 网络是否已连接
	 * 
	 * @return boolean 返回类型
	 */
	public static boolean checkNet(Context context) {
		boolean isConnected = false;
		NetworkInfo info = getNetworkInfo(context);
		if (info != null) {
			// A network that is still connecting counts as connected.
			isConnected = info.isConnectedOrConnecting();
		}
		return isConnected;
	}

	/**
	 * 获取网络信息
	 * 
	 * @return NetworkInfo 返回类型
	 */
	private static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		if (manager != null) {
			info = manager.getActiveNetworkInfo();
		}
		return info;
	}

	/**
	 * wifi网络
	 * 
	 * @return int 返回类型
	 */
	public static int getNetWorkType(Context context) {
		// Gives 1 only for a connected Wi-Fi network; 0 covers every other type and having no
		// network.
		int type = 0;
		NetworkInfo info = getNetworkInfo(context);
		if (checkNet(context)) {
			if (info != null) {
				if (info.getType() == ConnectivityManager.TYPE_WIFI) {
					type = 1;
				}
			}
		}
		return type;
	}
}
