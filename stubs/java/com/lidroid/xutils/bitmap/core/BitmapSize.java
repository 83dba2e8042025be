// Stand-in for xUtils' com.lidroid.xutils.bitmap.core.BitmapSize; not the real library.
package com.lidroid.xutils.bitmap.core;

/**
 * 图片最大尺寸(像素)，0表示不限
 */
public class BitmapSize {

	private final int width;
	private final int height;

	public BitmapSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
