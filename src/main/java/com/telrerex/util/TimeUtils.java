package com.telrerex.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具
 */
public class TimeUtils {
	private static long lastTime = 0;

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getToday() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return format.format(new Date());
	}

	/**
	 * 时间戳 yyyyMMddHHmmssSSS，每次调用都不相同，可作为唯一ID
	 */
	public static synchronized String getDataTime() {
		long now = System.currentTimeMillis();
		if (now <= lastTime) {
			now = lastTime + 1;
		}
		lastTime = now;
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
		return format.format(new Date(now));
	}
}
