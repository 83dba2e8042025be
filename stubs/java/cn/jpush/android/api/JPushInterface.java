// Stand-in for the JPush SDK (cn.jpush.android.api.JPushInterface); not the real push library.
// Only the members the app calls: the registration id is a random id made once per install.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {

	private static final String PREFS = "jpush_standin";
	private static final String KEY_REG_ID = "registrationId";

	/**
	 * 本次安装的注册ID，第一次调用时生成并保存
	 */
	public static synchronized String getRegistrationID(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = sp.getString(KEY_REG_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(KEY_REG_ID, id).commit();
		}
		return id;
	}

	/**
	 * 清除本应用的所有通知
	 */
	public static void clearAllNotifications(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancelAll();
		}
	}
}
