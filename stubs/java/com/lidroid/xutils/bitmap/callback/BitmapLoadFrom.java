// Stand-in for xUtils' com.lidroid.xutils.bitmap.callback.BitmapLoadFrom; not the real library.
package com.lidroid.xutils.bitmap.callback;

/**
 * 图片来源：内存缓存或从地址加载
 */
public enum BitmapLoadFrom {
	MEMORY_CACHE, URI
}
