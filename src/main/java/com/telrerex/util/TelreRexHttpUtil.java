package com.telrerex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.telrerex.http.HttpHelper;
import com.telrerex.server.ListenerTransport;
import com.telrerex.server.SyncResultCode;
import com.telrerex.server.response.TelreRexCommonResponse;
import com.telrerex.vo.HttpRequestParam;
import com.telrerex.vo.JsonResponse;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

/**
 * TelreRexManager 的异步HTTP请求：按 action 编号找到接口地址，在后台线程 POST，
 * 把完整报文包装成 TelreRexCommonResponse 后分发给所有已注册的 ListenerTransport
 */
public class TelreRexHttpUtil {
	private static final String TAG = "TelreRex-HttpUtil";
	private static TelreRexHttpUtil sInstance = null;

	// action 编号 -> 接口地址
	private static final String[] ACTION_PATHS = {
		"branch/topBranch",        // 0
		"branch/allbranchs",       // 1
		"branch/detail",           // 2
		"branch/bandu",            // 3
		"public/public",           // 4
		"public/publiccontent",    // 5
		"user/myfriends",          // 6
		"addrbook/grouplist",      // 7
		"addrbook/addrbook",       // 8
		"group/search",            // 9
		"init/init",               // 10
		"user/info",               // 11
		"user/friendrequests",     // 12
		"mailinfo/list",           // 13
		"mailinfo/listMail",       // 14
		"user/queryuser",          // 15
		"user/addfriendreqs",      // 16
		"addrbook/addgroup",       // 17
		"addrbook/add",            // 18
		"user/agreefriend",        // 19
		"user/rejectfriend",       // 20
		"user/infobyloginname",    // 21
		"group/invites",           // 22
		"group/inviteaddgroup",    // 23
		"group/handleinvite",      // 24
		"push/pc"                  // 25
	};

	private Context mContext;
	private CopyOnWriteArrayList<ListenerTransport> mTransports = new CopyOnWriteArrayList<ListenerTransport>();

	private TelreRexHttpUtil(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized TelreRexHttpUtil getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new TelreRexHttpUtil(context);
		}
		return sInstance;
	}

	public void addListenerTransport(ListenerTransport transport) {
		if (transport != null) {
			mTransports.addIfAbsent(transport);
		}
	}

	public void removeListenerTransport(ListenerTransport transport) {
		if (transport != null) {
			mTransports.remove(transport);
		}
	}

	public void sendHttpRequest(final HttpRequestParam param, final Bundle extra) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				doRequest(param, extra);
			}
		}, "TelreRex-Http-" + param.getAction()).start();
	}

	private void doRequest(HttpRequestParam param, Bundle extra) {
		int action = param.getAction();
		TelreRexCommonResponse response = new TelreRexCommonResponse();
		response.setRequestType(action);
		int resultCode;
		if (action < 0 || action >= ACTION_PATHS.length) {
			LogX.e(TAG, "unknown action " + action);
			resultCode = SyncResultCode.UNDEFINED;
			response.setResponseMessage(SyncResultCode.getCodeString(resultCode));
		} else {
			String path = ACTION_PATHS[action];
			LogX.trace(TAG, "action " + action + " -> " + path + " " + extra);
			try {
				String body = HttpHelper.sendPost(path, param.getParams(), mContext);
				JsonResponse jr = new JsonResponse(body);
				response.setResponseContent(jr);
				response.setResponseMessage(jr.getBodyField("msg"));
				resultCode = SyncResultCode.SUCCESS;
			} catch (JSONException e) {
				LogX.e(TAG, "action " + action + " bad response: " + e.getMessage());
				resultCode = SyncResultCode.BAD_REQUEST;
				response.setResponseMessage(e.getMessage());
			} catch (Exception e) {
				LogX.e(TAG, "action " + action + " failed: " + e.getMessage());
				resultCode = isNetworkAvailable() ? SyncResultCode.BAD_REQUEST : SyncResultCode.NONETWORK;
				response.setResponseMessage(e.getMessage());
			}
		}
		for (ListenerTransport transport : mTransports) {
			transport.handleEvent(resultCode, response);
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
