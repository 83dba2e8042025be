package com.telrerex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telrerex.iflayer.SingleChatManager;
import com.telrerex.server.TelreRexService;
import com.telrerex.server.XMPPConnManager;
import com.telrerex.stub.StubServer;
import com.telrerex.util.PreferencesUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the tests: the HTTP stand-in started once in-process on a free port, the app's settings pointed at it,
 * and waiting for the app's background work while the main looper runs.
 */
public class TestServers {
	private static StubServer server;

	/** Starts the stand-in (once) and points the activation centre and the avatar upload at it. */
	public static synchronized String start() throws Exception {
		if (server == null) {
			server = StubServer.start(0);
		}
		Context ctx = RuntimeEnvironment.getApplication();
		String base = "http://127.0.0.1:" + server.getPort() + "/";
		PreferencesUtils.saveCenterUrl(ctx, base);
		PreferencesUtils.saveUploadUrl(ctx, base);
		return base;
	}

	/** As after activation: the server URL saved. */
	public static String activate() throws Exception {
		String base = start();
		PreferencesUtils.saveServiceURL(RuntimeEnvironment.getApplication(), base);
		return base;
	}

	/** The host creates the service that TelreRexApp asked for. */
	public static void startService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent != null && TelreRexService.getInstance() == null) {
			Robolectric.buildService(TelreRexService.class, intent).create();
		}
	}

	/** Runs the main looper until the condition holds; false after the timeout. */
	public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.call();
	}

	/** The stand-in itself, to look at what it was asked to do. */
	public static StubServer server() {
		return server;
	}

	/**
	 * As in a new process: drops the app's singletons that hold the Context of an earlier test's application
	 * (each test gets a new application; in the app there is only one).
	 */
	public static void newProcess() throws Exception {
		if (TelreRexService.getInstance() != null) {
			XMPPConnManager.getInstance().closeConnection();
		}
		String[][] statics = { { "com.telrerex.server.TelreRexManager", "sInstance", "mContext" },
				{ "com.telrerex.server.XMPPConnManager", "mInstance" },
				{ "com.telrerex.iflayer.SingleChatManager", "mInstance", "context" },
				{ "com.telrerex.util.TelreRexHttpUtil", "sInstance" },
				{ "com.telrerex.ui.message.ChatLogManger", "mInstance", "context" },
				{ "com.telrerex.db.TelreRexDBHelper", "mDbHelper" },
				{ "com.telrerex.server.TelreRexService", "mTelreRexServiceInstance" } };
		for (String[] s : statics) {
			for (int i = 1; i < s.length; i++) {
				Field f = Class.forName(s[0]).getDeclaredField(s[i]);
				f.setAccessible(true);
				f.set(null, null);
			}
		}
		Field listeners = SingleChatManager.class.getDeclaredField("mListeners");
		listeners.setAccessible(true);
		((List<?>) listeners.get(null)).clear();
	}
}
