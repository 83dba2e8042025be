// Stand-in for xUtils' com.lidroid.xutils.bitmap.callback.SimpleBitmapLoadCallBack; not the real library.
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

/**
 * 默认回调：ImageView设置图片，其他View设置背景
 */
public class SimpleBitmapLoadCallBack<T extends View> extends BitmapLoadCallBack<T> {

	@Override
	public void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
			BitmapLoadFrom from) {
		if (container instanceof ImageView) {
			((ImageView) container).setImageBitmap(bitmap);
		} else {
			setBackground(container, new BitmapDrawable(container.getResources(), bitmap));
		}
	}

	@Override
	public void onLoadFailed(T container, String uri, Drawable drawable) {
		if (drawable == null) {
			return;
		}
		if (container instanceof ImageView) {
			((ImageView) container).setImageDrawable(drawable);
		} else {
			setBackground(container, drawable);
		}
	}

	@SuppressWarnings("deprecation")
	static void setBackground(View view, Drawable drawable) {
		view.setBackgroundDrawable(drawable);
	}
}
