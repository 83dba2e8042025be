// Stand-in for xUtils' com.lidroid.xutils.util.LogUtils; not the real library. Only i(String).
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

	private static final String TAG = "LogUtils";

	public static void i(String content) {
		Log.i(TAG, content == null ? "null" : content);
	}
}
