/*
 * Builds paths on external storage and creates the app folder when storage is mounted.
 */
package com.telrerex.util;

import android.os.Environment;

import java.io.File;

public class FileManagerUtils {

	/**
	 * 是否存在SD卡
	 */
	public static boolean isSdcard() {
		return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

	}

	public static String getSdcardPath() {
		return isSdcard() ? new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append("/").toString() : "";

	}

	public static String getAppPath() {
		// With storage unmounted this yields the bare relative name "TelreRex", and no folder is
		// created.
		String path = new StringBuilder(getSdcardPath()).append("TelreRex").toString();
		if (isSdcard()) {
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return path;
	}


}
