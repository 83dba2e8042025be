/*
 * Stand-in for the company's server (not the real server): the part that lists the chat rooms
 * of the XMPP conference service, so that group/search also knows rooms the app created itself.
 */
package com.telrerex.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;

class MucRooms {

	static class Room {
		String name;			// 房间名(JID 的本地部分)
		String description = "";	// 创建时写入 "ownerId,type"
		List<String> owners = new ArrayList<String>();	// 群主登录名(只有群主自己能查到)
		int maxusers;			// 房间配置里的人数上限, 没有时为 0
	}

	/** 以 user 的身份登录(不发出在线状态), 列出 conference.<domain> 上的房间; 连不上时返回空表 */
	static List<Room> list(String host, int port, String domain, String user, String password) {
		List<Room> rooms = new ArrayList<Room>();
		XMPPConnection conn = null;
		try {
			ConnectionConfiguration cfg = new ConnectionConfiguration(host, port, domain);
			cfg.setSendPresence(false);
			cfg.setRosterLoadedAtLogin(false);
			cfg.setReconnectionAllowed(false);
			conn = new XMPPConnection(cfg);
			conn.connect();
			conn.login(user, password, "stub" + Thread.currentThread().getId()); // 同一用户可能同时有几个请求
			if (ServiceDiscoveryManager.getInstanceFor(conn) == null) {
				new ServiceDiscoveryManager(conn);
			}
			Collection<HostedRoom> hosted = MultiUserChat.getHostedRooms(conn, "conference." + domain);
			for (HostedRoom h : hosted) {
				Room r = new Room();
				String jid = h.getJid();
				r.name = jid.indexOf('@') > 0 ? jid.substring(0, jid.indexOf('@')) : jid;
				try {
					Form info = Form.getFormFrom(ServiceDiscoveryManager.getInstanceFor(conn).discoverInfo(jid));
					r.description = value(info, "muc#roominfo_description", "");
					r.maxusers = Integer.parseInt(value(info, "muc#roomconfig_maxusers", "0"));
				} catch (Exception e) {
					// 没有房间信息
				}
				try {
					for (Affiliate a : new MultiUserChat(conn, jid).getOwners()) {
						String o = a.getJid();
						r.owners.add(o.indexOf('@') > 0 ? o.substring(0, o.indexOf('@')) : o);
					}
				} catch (Exception e) {
					// 不是群主, 查不到
				}
				rooms.add(r);
			}
		} catch (Exception e) {
			System.err.println("stub: conference rooms not read: " + e);
		} finally {
			if (conn != null && conn.isConnected()) {
				conn.disconnect();
			}
		}
		return rooms;
	}

	private static String value(Form form, String var, String none) {
		FormField f = form == null ? null : form.getField(var);
		if (f == null || !f.getValues().hasNext()) {
			return none;
		}
		return f.getValues().next();
	}
}
