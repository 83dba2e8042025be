/*
 * Reads the installed app's own version name and version code from the PackageManager, returning
 * "0" or 0 when the package lookup throws NameNotFoundException.
 */
package com.telrerex.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

public class VersionUtils {
	
	public static String getVersionName(Context context) {
		String appName = "0";
		PackageManager packagemanager = context.getPackageManager();
		try {
			String packageName = context.getPackageName();
			PackageInfo packageInfo = packagemanager.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
			// versionName is null when the manifest declares none, so callers can get null rather
			// than "0".
			appName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
		}
		return appName;
	}
	
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		PackageManager packagemanager = context.getPackageManager();
		try {
			String packageName = context.getPackageName();
			PackageInfo packageInfo = packagemanager.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
			versionCode = packageInfo.versionCode;
		} catch (NameNotFoundException e) {
		}
		return versionCode;
	}
}
