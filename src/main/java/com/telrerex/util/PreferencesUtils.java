/*
 * Reads and writes the app's login, server and setting values, each as one key in a single private
 * SharedPreferences file named by SP_SETTING. Every value has a save method and a get method, and
 * the two must use the same key string. Each save commits synchronously. For keys never saved,
 * string getters return an empty string, except the two server URLs, which fall back to built-in
 * addresses. Boolean getters return false for unsaved keys, except the remember-password flag,
 * which returns true.
 */
package com.telrerex.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {

    /**
     * Name of the preferences file that every method here opens.
     */
    public static final String SP_SETTING = "setting";

    public static void saveRememberPassword(Context context, boolean isCheck) {
        SharedPreferences sp = context.getSharedPreferences(SP_SETTING,
                Activity.MODE_PRIVATE);
        // commit blocks until the change is stored; its boolean success result is dropped here and
        // in every other save method.
        sp.edit().putBoolean("isCheck", isCheck).commit();
    }

    public static boolean getRememberPassword(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_SETTING,
                Activity.MODE_PRIVATE);
        // Defaults to true when nothing has been saved, unlike the other boolean settings.
        return sp.getBoolean("isCheck", true);
    }

    public static void saveServiceURL(Context context, String url) {
        SharedPreferences sp = context.getSharedPreferences(SP_SETTING,
                Activity.MODE_PRIVATE);
        sp.edit().putString("url", url).commit();
    }

    public static String getURL(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_SETTING,
                Activity.MODE_PRIVATE);
        // Empty string when no URL has been saved, so callers test for emptiness rather than null.
        return sp.getString("url", "");
    }

    public static void saveCookie(Context context, String cookie) {
        SharedPreferences sp = context.getSharedPreferences(SP_SETTING,
                Activity.MODE_PRIVATE);
        sp.edit().putString("UserCookie", cookie).commit();
    }

    public static String getCookie(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_SETTING,
                Activity.MODE_PRIVATE);
        // Empty when no cookie has been saved.
        return sp.getString("UserCookie", "");
    }

    public static void saveUsername(Context context, String username) {
        SharedPreferences sp = context.getSharedPreferences(SP_SETTING,
                Activity.MODE_PRIVATE);
        sp.edit().putString("username", username).commit();
    }

    public static String getUsername(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_SETTING,
                Activity.MODE_PRIVATE);
        return sp.getString("username", "");
    }

    public static void savePassword(Context context, String password) {
        SharedPreferences sp = context.getSharedPreferences(SP_SETTING,
                Activity.MODE_PRIVATE);
        sp.edit().putString("password", password).commit();
    }

    public static String getPassword(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_SETTING,
                Activity.MODE_PRIVATE);
        // Returned exactly as it was saved; empty when none has been saved.
        return sp.getString("password", "");
    }

    public static void saveUserId(Context context, String userId) {
        SharedPreferences sp = context.getSharedPreferences(SP_SETTING,
                Activity.MODE_PRIVATE);
        sp.edit().putString("userId", userId).commit();
    }

    public static String getUserId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_SETTING,
                Activity.MODE_PRIVATE);
        return sp.getString("userId", "");
    }
    
    public static void saveSettingShake(Context context, boolean isShake) {
        SharedPreferences sp = context.getSharedPreferences(SP_SETTING,
                Activity.MODE_PRIVATE);
        sp.edit().putBoolean("isShake", isShake).commit();
    }
    public static boolean getSettingShake(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_SETTING,
                Activity.MODE_PRIVATE);
        // False until saved, the same default the voice and splash flags use.
        return sp.getBoolean("isShake", false);
    }
    
    public static void saveSettingVoice(Context context, boolean isVoice) {
        SharedPreferences sp = context.getSharedPreferences(SP_SETTING,
                Activity.MODE_PRIVATE);
        sp.edit().putBoolean("isVoice", isVoice).commit();
    }
    public static boolean getSettingVoice(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_SETTING,
                Activity.MODE_PRIVATE);
        return sp.getBoolean("isVoice", false);
    }
    
    public static void saveIsSplash(Context context, boolean isSpash) {
        SharedPreferences sp = context.getSharedPreferences(SP_SETTING,
                Activity.MODE_PRIVATE);
        // The key isSpash is shared with getIsSplash; changing it in only one place would leave
        // the getter always reading its false default.
        sp.edit().putBoolean("isSpash", isSpash).commit();
    }
    public static boolean getIsSplash(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_SETTING,
                Activity.MODE_PRIVATE);
        return sp.getBoolean("isSpash", false);
    }

	public static void saveServerid(Context mContext, String serverid) {
        SharedPreferences sp = mContext.getSharedPreferences(SP_SETTING, Activity.MODE_PRIVATE);
		sp.edit().putString("serverid", serverid).commit();
	}

	public static String getServerid(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences(SP_SETTING, Activity.MODE_PRIVATE);
        // Empty when no server id has been saved, like the branch value below.
        return sp.getString("serverid", "");
	}

	public static void saveBranch(Context mContext, String branch) {
        SharedPreferences sp = mContext.getSharedPreferences(SP_SETTING, Activity.MODE_PRIVATE);
		sp.edit().putString("branch", branch).commit();
		
	}

	public static String getBranch(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences(SP_SETTING, Activity.MODE_PRIVATE);
        return sp.getString("branch", "");
	}

	public static void saveCenterUrl(Context mContext, String centerUrl) {
        SharedPreferences sp = mContext.getSharedPreferences(SP_SETTING, Activity.MODE_PRIVATE);
		sp.edit().putString("centerUrl", centerUrl).commit();
	}

	public static String getCenterUrl(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences(SP_SETTING, Activity.MODE_PRIVATE);
        // Unlike the other string getters, this falls back to a fixed center server URL when
        // nothing has been saved.
        return sp.getString("centerUrl", "http://203.0.113.20:7008/");
	}

	public static void saveUploadUrl(Context mContext, String uploadUrl) {
        SharedPreferences sp = mContext.getSharedPreferences(SP_SETTING, Activity.MODE_PRIVATE);
		sp.edit().putString("uploadUrl", uploadUrl).commit();
	}

	public static String getUploadUrl(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences(SP_SETTING, Activity.MODE_PRIVATE);
        // Falls back to a fixed upload server URL, separate from the center URL, when nothing has
        // been saved.
        return sp.getString("uploadUrl", "http://203.0.113.10:9602/");
	}
}
