package com.telrerex.util;

import android.util.Log;

/**
 * 日志输出
 */
public class LogX {
	private static final String DEFAULT_TAG = "TelreRex";

	public static void trace(String tag, String msg) {
		Log.d(tag == null ? DEFAULT_TAG : tag, msg == null ? "null" : msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag == null ? DEFAULT_TAG : tag, msg == null ? "null" : msg);
	}
}
