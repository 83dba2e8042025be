/*
 * Lazily creates one shared BitmapUtils and hands it to every caller; whichever context arrives
 * first is kept.
 */
package com.telrerex.util;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

/**
 * (图片加载)
 */
public class BitmapHelp {

	private static BitmapUtils bitmapUtils;

	private BitmapHelp() {
	}

	public static BitmapUtils getBitmapUtils(Context appContext) {

		if (bitmapUtils == null) {
			bitmapUtils = new BitmapUtils(appContext);
		}
		return bitmapUtils;
	}
}
