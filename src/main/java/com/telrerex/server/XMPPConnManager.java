package com.telrerex.server;

import android.content.Context;
import android.os.Handler;

import com.telrerex.TelreRexApp;
import com.telrerex.config.PreferenceFactory;
import com.telrerex.config.UserPreference;
import com.telrerex.fusion.FusionField;
import com.telrerex.fusion.ServerInfo;
import com.telrerex.iflayer.HimResultCode;
import com.telrerex.iflayer.XMPPPacketDispatch;
import com.telrerex.iflayer.ZXMessageType;
import com.telrerex.iflayer.ZXMessageTypeProvider;
import com.telrerex.ui.message.ChatLogManger;
import com.telrerex.util.LogX;
import com.telrerex.util.PreferencesUtils;
import com.telrerex.util.StringUtil;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * XMPP连接管理: 连接/登录(资源mobile), 收消息分发, 注销
 */
public class XMPPConnManager {
	private static final String TAG = "TelreRex-XMPPConnManager";
	/**
	 * Resource part used at login; the bare JID built later leaves it out.
	 */
	private static final String RESOURCE = "mobile";

	private static XMPPConnManager mInstance = null;

	/** 已注销, 连接关闭后不再重连 */
	public static boolean islogout = false;

	private XMPPConnection mConnection = null;
	private XMPPConnectionListener mConnectionListener = null;
	private Handler mXmppHandler = null;

	private final PacketListener mPacketListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			// Only Message packets reach this listener, because of the filter used when it is
			// added.
			XMPPPacketDispatch.dispatchXmppResponse(packet, HimResultCode.REC_RESPONSE);
		}
	};

	private XMPPConnManager() {
		// Registered before any connection, so the extension is parsed from the first packet on.
		ProviderManager.getInstance().addExtensionProvider(ZXMessageType.NAME,
				ZXMessageType.NAME_SPACE, new ZXMessageTypeProvider());
		// All posted connect attempts run on this one thread, one after another.
		mXmppHandler = new Handler(TelreRexService.getXmppHandlerThread().getLooper());
	}

	public static synchronized XMPPConnManager getInstance() {
		if (mInstance == null) {
			mInstance = new XMPPConnManager();
		}
		return mInstance;
	}

	private Context getContext() {
		TelreRexService service = TelreRexService.getInstance();
		// Falls back to the application context when the service is not running.
		return service != null ? service.getContext() : TelreRexApp.getContext();
	}

	/** 异步连接并登录(在XMPP线程上) */
	public void startXmppServer() {
		// Clear the flag first; otherwise reconnects after an earlier logout would stay disabled.
		islogout = false;
		mXmppHandler.post(new Runnable() {
			@Override
			public void run() {
				connectToServer();
			}
		});
	}

	/** 同步连接并登录, 已登录时直接返回 */
	public synchronized boolean connectToServer() {
		// Returns without touching the connection when it is already authenticated.
		if (isConnected()) {
			return true;
		}
		// Drops any earlier connection without reaching its connection listener.
		lightCloseConnection();

		// 进程重启后ServerInfo为空, 从保存的用户配置恢复
		UserPreference pref = (UserPreference) PreferenceFactory.get(PreferenceFactory.USER_PROPERTY);
		if (StringUtil.isEmpty(ServerInfo.SERVERADDRESS)) {
			// The port is restored only together with the address.
			ServerInfo.SERVERADDRESS = pref.getXMPPHost();
			ServerInfo.SERVERPORT = pref.getXMPPPort();
		}
		if (StringUtil.isEmpty(ServerInfo.SERVER_DOMAIN)) {
			ServerInfo.SERVER_DOMAIN = pref.getXMPPDomain();
		}
		if (StringUtil.isEmpty(ServerInfo.SERVER_LOGIN_NAME)) {
			ServerInfo.SERVER_LOGIN_NAME = pref.getXMPPLoginName();
		}
		String loginName = ServerInfo.SERVER_LOGIN_NAME;

		ConnectionConfiguration config = new ConnectionConfiguration(ServerInfo.SERVERADDRESS,
				ServerInfo.SERVERPORT, ServerInfo.SERVER_DOMAIN);
		// TLS is disabled for this connection.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection conn = new XMPPConnection(config);
		// Stored before connecting, so isConnected and sendPacket see this attempt.
		mConnection = conn;
		// 登录前加监听, 登录后服务器马上推送离线消息
		conn.addPacketListener(mPacketListener, new PacketTypeFilter(Message.class));
		try {
			conn.connect();
			conn.login(loginName, PreferencesUtils.getPassword(getContext()), RESOURCE);
		} catch (XMPPException e) {
			// After a failure the connection stays in mConnection but reads as not connected.
			LogX.e(TAG, "xmpp login failed: " + e.getMessage());
			conn.disconnect();
			return false;
		}
		// Added only after login succeeds, so a failed attempt has no connection listener.
		mConnectionListener = new XMPPConnectionListener();
		conn.addConnectionListener(mConnectionListener);

		FusionField.networkConntected = true;
		// Bare JID from the login name and domain, without the resource.
		FusionField.telrerexJid = loginName + "@" + ServerInfo.SERVER_DOMAIN;
		LogX.trace(TAG, "xmpp login ok: " + conn.getUser());

		// Group joins and chat log loading run last, after login has succeeded.
		TelreRexManager.getInstance(getContext()).joinAllGroups();
		ChatLogManger.getInstance().loadChatLogFromDB();
		return true;
	}

	public boolean getConnState() {
		return isConnected();
	}

	public boolean isConnected() {
		XMPPConnection conn = mConnection;
		// Read once so a concurrent replacement cannot change it between the checks.
		return conn != null && conn.isConnected() && conn.isAuthenticated();
	}

	public XMPPConnection getConnection() {
		return mConnection;
	}

	public int sendPacket(Packet packet) {
		XMPPConnection conn = mConnection;
		// Checks run in order, so a dropped connection reports NOT_XMPPCONNECT before NOT_AUTH.
		if (conn == null || !conn.isConnected()) {
			return HimResultCode.NOT_XMPPCONNECT;
		}
		if (!conn.isAuthenticated()) {
			return HimResultCode.NOT_AUTH;
		}
		try {
			conn.sendPacket(packet);
		} catch (Exception e) {
			LogX.e(TAG, "send failed: " + e.getMessage());
			return HimResultCode.SEND_FAIL;
		}
		return HimResultCode.SUCCESS;
	}

	/** 断开连接(先移除监听, 不触发重连) */
	public synchronized void lightCloseConnection() {
		// Marked offline before disconnecting.
		FusionField.networkConntected = false;
		if (mConnection != null) {
			if (mConnectionListener != null) {
				// The listener is removed first, so this deliberate disconnect does not reach it.
				mConnection.removeConnectionListener(mConnectionListener);
				mConnectionListener = null;
			}
			mConnection.disconnect();
		}
	}

	/** 注销时关闭连接 */
	public synchronized void closeConnection() {
		// Set before closing, so any queued reconnect sees it and stops.
		islogout = true;
		lightCloseConnection();
	}

	/** 连接被关闭, 2秒后重连(已注销则不重连) */
	public void reconnect() {
		FusionField.networkConntected = false;
		if (islogout) {
			return;
		}
		// Runs on the XMPP thread 2000 ms later.
		mXmppHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Checked again at run time, since logout may happen during the wait.
				if (!islogout) {
					connectToServer();
				}
			}
		}, 2 * 1000);
	}
}
