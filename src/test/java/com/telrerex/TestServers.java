package com.telrerex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alrarex.its.R;
import com.telrerex.db.TelreRexContentProvider;
import com.telrerex.db.TelreRexDBHelper;
import com.telrerex.fusion.ServerInfo;
import com.telrerex.iflayer.GroupChatManager;
import com.telrerex.iflayer.SingleChatManager;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.server.TelreRexManager;
import com.telrerex.server.TelreRexService;
import com.telrerex.server.XMPPConnManager;
import com.telrerex.stub.StubServer;
import com.telrerex.tree.TreeView;
import com.telrerex.service.impl.UserServiceImpl;
import com.telrerex.ui.main.LoginActivity;
import com.telrerex.ui.message.ChatLogManger;
import com.telrerex.util.PreferencesUtils;
import com.telrerex.util.TelreRexHttpUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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

	/** Logs in through LoginActivity until XMPP is up. */
	public static void loginScreen(String name) throws Exception {
		activate();
		startService();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.e_user_name)).setText(name);
		((EditText) login.findViewById(R.id.e_user_password)).setText("123456");
		login.findViewById(R.id.b_login).performClick();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return XMPPConnManager.getInstance().isConnected() && ServerInfo.SERVER_LOGIN_NAME != null;
			}
		}, 20000));
	}

	/** As the settings screen's logout: XMPP closed, the user's database let go. */
	public static void logout() throws Exception {
		waitHttpIdle(); // 进行中的请求的结果还写这个用户的库
		XMPPConnManager.getInstance().closeConnection();
		TelreRexManager.getInstance(RuntimeEnvironment.getApplication()).resetDb();
		ContentProviderClient c = RuntimeEnvironment.getApplication().getContentResolver()
				.acquireContentProviderClient("com.telrerex");
		((TelreRexContentProvider) c.getLocalContentProvider()).resetDatabase();
		c.release();
	}

	/** Until the manager's HTTP requests and the screens' background tasks (a thread each) have answered. */
	public static void waitHttpIdle() throws Exception {
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					if (t.getName().startsWith("TelreRex-Http-") || t.getName().startsWith("task-")) {
						return false;
					}
				}
				return true;
			}
		}, 10000));
	}

	/** As LoginActivity's login/login: the app's own call, answering the envelope. */
	public static ExtJsonForm login(String name, String password) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Map<String, String> params = new HashMap<String, String>();
		params.put("loginName", name);
		params.put("password", password);
		params.put("serverId", PreferencesUtils.getServerid(ctx));
		params.put("clientType", "2");
		return new UserServiceImpl().login(ctx, params);
	}

	/**
	 * As in a new process: drops the app's singletons that hold the Context, database or listeners of an earlier
	 * test's application (each test gets a new application; in the app there is only one).
	 */
	public static void newProcess() throws Exception {
		waitHttpIdle(); // 上个进程还在路上的回答先交给它的单例
		shadowOf(Looper.getMainLooper()).idle();
		if (TelreRexService.getInstance() != null) {
			XMPPConnManager.getInstance().closeConnection();
		}
		Object[][] statics = { { TelreRexManager.class, "sInstance", "mContext" }, { TelreRexHttpUtil.class, "sInstance" },
				{ XMPPConnManager.class, "mInstance" }, { ChatLogManger.class, "mInstance", "context" },
				{ SingleChatManager.class, "mInstance", "context" }, { GroupChatManager.class, "mInstance", "context" },
				{ TelreRexDBHelper.class, "mDbHelper" }, { TelreRexService.class, "mTelreRexServiceInstance" },
				{ TreeView.class, "adapter" } };
		for (Object[] s : statics) {
			for (int i = 1; i < s.length; i++) {
				ReflectionHelpers.setStaticField((Class<?>) s[0], (String) s[i], null);
			}
		}
		((List<?>) ReflectionHelpers.getStaticField(SingleChatManager.class, "mListeners")).clear();
		((List<?>) ReflectionHelpers.getStaticField(GroupChatManager.class, "mListeners")).clear();
	}
}
