// Stand-in for xUtils' com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack; not the real library.
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

/**
 * 图片加载回调，都在UI线程调用
 */
public abstract class BitmapLoadCallBack<T extends View> {

	/** 加载进度(total为-1表示长度未知) */
	public void onLoading(T container, String uri, BitmapDisplayConfig config, long total, long current) {
	}

	/** 加载成功 */
	public abstract void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
			BitmapLoadFrom from);

	/** 加载失败，drawable为配置的失败图片(可能为null) */
	public abstract void onLoadFailed(T container, String uri, Drawable drawable);
}
