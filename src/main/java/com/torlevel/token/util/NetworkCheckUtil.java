/*
 * Reports whether the device has a connected network by asking the connectivity service. A missing
 * service counts as offline, and so does having no active network.
 */
package com.torlevel.token.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 检查网络状态
 */
public class NetworkCheckUtil {

	/**
	 * True when the phone has a connected network.
	 */
	public static boolean checkNetworkState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
