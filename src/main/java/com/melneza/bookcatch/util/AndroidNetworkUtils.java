package com.melneza.bookcatch.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态检查
 */
public class AndroidNetworkUtils {

	/**
	 * True when the device has a connected network. Without a context nothing can be checked, so
	 * the answer is false.
	 */
	@SuppressWarnings("deprecation")
	public static boolean check(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
