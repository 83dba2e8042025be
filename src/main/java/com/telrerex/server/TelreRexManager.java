package com.telrerex.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.telrerex.config.PreferenceFactory;
import com.telrerex.config.TelreRexDefaultPreference;
import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.db.TelreRexDBHelper;
import com.telrerex.fusion.FusionField;
import com.telrerex.fusion.ServerInfo;
import com.telrerex.util.LogX;
import com.telrerex.util.ShortCutUtil;
import com.telrerex.util.TelreRexHttpUtil;
import com.telrerex.vo.AddrBookItem;
import com.telrerex.vo.Group;
import com.telrerex.vo.HttpRequestParam;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

/*
 * This class is responsible for wrapping all the APIs of TelreRex.
 * This class is singleton
 */
public class TelreRexManager {
	private static final String TAG = "TelreRex-TelreRexManager";
	private static TelreRexManager sInstance = null;
	/**
	 * Kept as the application context, so the singleton never holds on to an Activity; it is set
	 * once and never replaced.
	 */
	private static Context mContext = null;

	private TelreRexWorkerHandler mTelreRexHandler = null;
	private static final int MSG_JOIN_GROUP = 0;

	private TelreRexHttpUtil mTelreRexHttpUtil = null;
	private TelreRexDefaultPreference mDefaultPreference = null;
	
	private HashMap<TelreRexListener, ListenerTransport> mListeners = new HashMap<TelreRexListener, ListenerTransport>();

	public static HashMap<String,String> provinceHash = new HashMap<String,String>();
	
	/**
	 * Needs mContext already set; getInstance sets it before constructing. Field initializers,
	 * including mTelreRexCommonDbHelper further down, run before this body.
	 */
	private TelreRexManager() {
		mTelreRexHttpUtil = TelreRexHttpUtil.getInstance(mContext);
		mDefaultPreference = (TelreRexDefaultPreference) PreferenceFactory
				.get(PreferenceFactory.TELREREX_PROPERTY);
		// Creates and starts the shared "TelreRexThread" if needed, so its looper is available
		// here; the handler then runs on that thread, not the caller's.
		mTelreRexHandler = new TelreRexWorkerHandler(TelreRexService
				.getTelreRexHandlerThread().getLooper());
	}

	public static synchronized TelreRexManager getInstance(Context context) {
		// The context is captured only on the first call. Later calls ignore the argument and may
		// pass null.
		if (mContext == null) {
			if (context == null) {
				throw new IllegalArgumentException("context can't be null!");
			} else {
				mContext = context.getApplicationContext();
			}
		}

		if (sInstance == null) {
			sInstance = new TelreRexManager();
		}
		return sInstance;
	}

	/**
	 * Add some default things at the initialization stage. As we need to add a
	 * shortcut on the desktop after we launch the app the first time, the
	 * method can help us assure that this is done only once.
	 */
	void initialize() {
		LogX.trace(TAG, "TelreRexManager initialize begin...");
		// Add the shortcut on the desktop
		if (!mDefaultPreference.getShortCutCreated()) {
			ShortCutUtil.addShortcut(mContext);
			mDefaultPreference.setShortCutCreated();
		}
	}

	/**
	 * Every request carries the same extras: the progress flags, the request's own action, and
	 * module 0.
	 */
	private void sendHttpRequest(HttpRequestParam param, boolean showProgress,
			boolean closeProgress) {
		Bundle extra = new Bundle();
		extra.putBoolean("showProgress", showProgress);
		extra.putBoolean("closeProgress", closeProgress);
		extra.putInt("action", param.getAction());
		extra.putInt("module", 0);
		
		mTelreRexHttpUtil.sendHttpRequest(param, extra);
	}

	/*
	 * This function is used to get the Root branch info. The result is
	 * returned via the callback.
	 */
	public int getTopBranch() {
		HttpRequestParam param = new HttpRequestParam(0);
		sendHttpRequest(param, true, true);
		return 0;
	}

	/*
	 * This function is used to get the all the group invites
	 */
	public int getGroupInvites() {
		HttpRequestParam param = new HttpRequestParam(22);
		sendHttpRequest(param, false, false);
		return 0;
	}

	/*
	 * This function is used to get the sub branches of a specific branch
	 */
	public int getSubBranch(String branchId) {
		HttpRequestParam param = new HttpRequestParam(1);
		param.addParam("parentId", branchId);
		sendHttpRequest(param, true, true);
		return 0;
	}

	/*
	 * This function is used to get the branch detail according to the BRANCH
	 * ID.
	 */
	public int getBranchDetail(String branchId) {
		HttpRequestParam param = new HttpRequestParam(2);
		param.addParam("branchId", branchId);
		sendHttpRequest(param, true, true);
		return 0;
	}

	/*
	 * This function is used to get the branch related department user info
	 * according to the BRANCH ID.
	 */
	public int getBranchMembers(String branchId) {
		HttpRequestParam param = new HttpRequestParam(3);
		param.addParam("branchId", branchId);
		sendHttpRequest(param, true, true);
		return 0;
	}

	/*
	 * This function is used to get the user info by login name.
	 */
	public int getUserInfoByLoginName(String loginName) {
		HttpRequestParam param = new HttpRequestParam(21);
		param.addParam("loginName", loginName);
		sendHttpRequest(param, false, false);
		return 0;
	}

	/*
	 * This function is used to get the public account info
	 */
	public int getPublicAccount() {
		HttpRequestParam param = new HttpRequestParam(4);
		sendHttpRequest(param, false, true);
		return 0;
	}

	/*
	 * This function is used to get the public account push message by public ID
	 */
	public int getPublicAccountPush(String publicId) {
		HttpRequestParam param = new HttpRequestParam(5);
		param.addParam("publicId", publicId);
		TelreRexDefaultPreference defaultPreference = (TelreRexDefaultPreference) PreferenceFactory.get(PreferenceFactory.TELREREX_PROPERTY);
		String publicAccountPullTime = defaultPreference.getPublicAccountPullTime(publicId);
		// An empty stored pull time is sent as "0".
		if(publicAccountPullTime.equals("")){
			publicAccountPullTime = "0";
		}
		param.addParam("updateTime", publicAccountPullTime);
		sendHttpRequest(param, false, true);
		return 0;
	}
	

	/*
	 * This function is used to get my friend info by current UserInfo
	 */
	public int getMyFriend() {
		HttpRequestParam param = new HttpRequestParam(6);
		param.addParam("pageNum", 500);
		sendHttpRequest(param, false, true);
		return 0;
	}

	/*
	 * This function is used to get all users
	 */
	public int getAllUser() {
		HttpRequestParam param = new HttpRequestParam(15);
		sendHttpRequest(param, true, true);
		return 0;
	}
	
	/*
	 * This function is used to add the given users as friends
	 */
	public int add2Friend(ArrayList<String> friendsIds) {
		// Each id is followed by a comma, so ["a","b"] gives "a,b," and an empty list gives "".
		String ids = "";
		for(String s : friendsIds){
			ids += s + ",";
		}
		HttpRequestParam param = new HttpRequestParam(16);
		param.addParam("friendIds", ids);
		sendHttpRequest(param, true, true);
		return 0;
	}

	/*
	 * This function is used to add the given users to a group
	 */
	public int add2Group(ArrayList<String> friendsIds, String groupID) {
		// Same joining as add2Friend: ["a","b"] gives "a,b,".
		String ids = "";
		for(String s : friendsIds){
			ids += s + ",";
		}
		HttpRequestParam param = new HttpRequestParam(23);
		param.addParam("userIds", ids);
		param.addParam("groupId", groupID);
		sendHttpRequest(param, true, true);
		return 0;
	}

	/*
	 * This function is used to get address group (main page of address book)
	 */
	public int getAddrGroupList() {
		HttpRequestParam param = new HttpRequestParam(7);
		sendHttpRequest(param, true, true);
		return 0;
	}

	/*
	 * This function is used to get address group members (the second page of
	 * address book) according to groupID
	 */
	public int getAddrGroupMembers(String groupId) {
		HttpRequestParam param = new HttpRequestParam(8);
		param.addParam("groupId", groupId);
		sendHttpRequest(param, true, true);
		return 0;
	}

	/*
	 * this function is called to request the initial user data for this device
	 */
	public int initUserData(String imei, String deviceToken) {
		HttpRequestParam param = new HttpRequestParam(10);
		param.addParam("imei", imei);
		sendHttpRequest(param, true, true);
		return 0;
	}

	/**
	 * Sends the same request as initUserData, but without showing a progress dialog.
	 */
	public int initUserData2(String imei, String deviceToken) {
		HttpRequestParam param = new HttpRequestParam(10);
		param.addParam("imei", imei);
		sendHttpRequest(param, false, true);
		return 0;
	}

	/*
	 * this function is used to get the chat group list by UserID
	 */
	public int getChatGroupList(boolean showDialog) {
		// The progress dialog is shown only when showDialog is true, but it is always closed.
		HttpRequestParam param = new HttpRequestParam(9);
		sendHttpRequest(param, showDialog, true);
		return 0;
	}

	/*
	 * this function is used to get the UserInfo by UserID
	 */
	public int getUserInfo(String userID) {
		HttpRequestParam param = new HttpRequestParam(11);
		param.addParam("userId", userID);
		sendHttpRequest(param, true, true);
		return 0;
	}

	/*
	 * this function is used to get the Friend request list by UserID
	 */
	public int getFriendRequestList(boolean showDialog) {
		HttpRequestParam param = new HttpRequestParam(12);
		sendHttpRequest(param, showDialog, true);
		return 0;
	}

	/*
	 * this function is used to get the mail box
	 */
	public int getMailBoxList() {
		HttpRequestParam param = new HttpRequestParam(13);
		sendHttpRequest(param, false, true);
		return 0;
	}

	/*
	 * this function is used to add address group by parentID
	 */
	public int addAddrGroup(String parentID, String groupName) {
		HttpRequestParam param = new HttpRequestParam(17);
		param.addParam("parentId", parentID);
		param.addParam("groupName", groupName);
		sendHttpRequest(param, false, true);
		return 0;
	}

	/*
	 * this function is used to agree with the friend request
	 */
	public int agreeFriendRequest(String friendID) {
		HttpRequestParam param = new HttpRequestParam(19);
		param.addParam("friendId", friendID);
		sendHttpRequest(param, true, true);
		return 0;
	}

	public int handleGroupInvite(String inviteId, int isAgree) {
		HttpRequestParam param = new HttpRequestParam(24);
		param.addParam("inviteId", inviteId);
		param.addParam("agree", isAgree);
		sendHttpRequest(param, true, true);
		return 0;
	}
	/*
	 * this function is used to reject the friend request
	 */
	public int rejectFriendRequest(String friendID) {
		HttpRequestParam param = new HttpRequestParam(20);
		param.addParam("friendId", friendID);
		sendHttpRequest(param, true, true);
		return 0;
	}

	/*
	 * this function is used to get the mail by MailID
	 */
	public int getMailList(int mailID, int page) {
		HttpRequestParam param = new HttpRequestParam(14);
		param.addParam("infoId", mailID);
		param.addParam("page", page);
		sendHttpRequest(param, false, true);
		return 0;
	}
	
	/*
	 * this function is used to add an address book item
	 */
	public int addAddrItem(AddrBookItem item) {
		HttpRequestParam param = new HttpRequestParam(18);
		param.addParam("groupId", item.groupID);
		param.addParam("displayName", item.displayName);
		param.addParam("mobile", item.mobile);
		param.addParam("tel", item.telephone);
		param.addParam("email", item.email);
		param.addParam("remark", item.remark);
		param.addParam("nickname", item.name);
		param.addParam("position", item.position);
		sendHttpRequest(param, false, true);
		return 0;
	}
	
	/*
	 * this function is used to send a message to the PC client. If the message
	 * is the path of an image file, the image is sent as Base64-encoded JPEG.
	 */
	public int sendMessageToPC(String to, String message, int type) {
		HttpRequestParam param = new HttpRequestParam(25);
		param.addParam("to", to);
		Log.i("syso","------>>>>>message="+message);
		// decodeFile yields null when the path is not a decodable image; the message is then sent
		// unchanged as text.
		Bitmap bitmap = BitmapFactory.decodeFile(message);
		if(null != bitmap){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 100 is the highest JPEG quality the compressor accepts.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] bytes = baos.toByteArray();
			message = Base64.encodeToString(bytes, Base64.DEFAULT);
		}
		Log.i("syso","------>>>>>" + message);
		param.addParam("message", message);
		param.addParam("type", type);
		sendHttpRequest(param, false, false);
		return 0;
	}
	
	public void addAddrBookItemToDb(AddrBookItem item) {
		mTelreRexCommonDbHelper.addAddressBookItem(item);
	}

	public void addGroupToDb(Group item) {
		mTelreRexCommonDbHelper.addGroup(item);
	}

	public void joinAllGroups() {
		// Runs on the worker thread after 2000 ms. Each call queues its own message, so two calls
		// join every group twice.
		mTelreRexHandler.sendEmptyMessageDelayed(MSG_JOIN_GROUP, 2000);
	}
	
	/**
	 * Only XMPPException is caught per group. Any other exception ends the loop and reaches the
	 * handler's catch, so the remaining groups are not joined.
	 */
	private void _joinAllGroups() throws Exception {
		LogX.trace(TAG, "gonna join all groups");
		// 群组邀请(remark 101)也存在群组表里, 接受之前不加入
		List<Group> groups = mTelreRexCommonDbHelper.findChatGroup("remark is null or remark <> '101'");
		LogX.trace(TAG, "groups: " + groups.toString());
		if (groups != null && groups.size() > 0) {
			for (int i = 0; i < groups.size(); i++) {
				Group grp = groups.get(i);
				MultiUserChat muc;
				try {
					// The room address is the group name plus "@conference." and the server
					// domain; a group "dev" becomes "dev@conference." followed by the domain.
					muc = new MultiUserChat(XMPPConnManager.getInstance()
							.getConnection(), grp.name + "@conference."
							+ ServerInfo.SERVER_DOMAIN);
					DiscussionHistory dh = new DiscussionHistory();
					// Keyed by the same room address as the join, so both must be built the same
					// way.
					long maxDate = mTelreRexCommonDbHelper.queryMaxDate(grp.name
							+ "@conference." + ServerInfo.SERVER_DOMAIN);
					// Only fetch history newer than the last stored message
					if (maxDate > 0) {
						dh.setSince(new Date(maxDate));
					} else {
						// With no stored message, zero stanzas are requested, so joining fetches
						// no history.
						dh.setMaxStanzas(0);
					}
					// Blocks this worker thread until the join is answered or the packet reply
					// timeout passes.
					muc.join(FusionField.user.getNickName(), null, dh,
							SmackConfiguration.getPacketReplyTimeout());
				} catch (XMPPException e) {
					e.printStackTrace();
				}

			}
		}
	}

	public void resetDb() {
		TelreRexDBHelper.getInstance(mContext).resetDbHelper();
	}
	
	public void initializeDb() {
		TelreRexDBHelper.getInstance(mContext);
	}

	public int registerCallback(TelreRexListener callback) {
		return registerCallback(callback, null);
	}
	
	/**
	 * A null callback returns -2 and registers nothing; otherwise returns 0.
	 */
	public int registerCallback(TelreRexListener callback, Looper looper) {
		if (callback == null) {
			LogX.trace(TAG, "listener == null.");
			return -2;
		}

		ListenerTransport transport = mListeners.get(callback);
		// A callback that is already registered keeps its first transport, and the looper passed
		// now is ignored.
		if (transport == null) {
			transport = new ListenerTransport(callback, looper);
		}
		mListeners.put(callback, transport);
		// This runs on every call, including repeat registrations of the same callback.
		mTelreRexHttpUtil.addListenerTransport(transport);
		return 0;
	}

	public void unregisterCallback(TelreRexListener callback) {
		// Ensure that the arguments are checked.
		if (callback == null)
			throw new IllegalArgumentException("listener==null");

		// mListeners maps a TelreRexListener to its ListenerTransport. We want to
		// remove any references to the ListenerTransport that the
		// TelreRexListener is associated with so that the ListenerTransport can
		// be garbage collected.
		ListenerTransport transport = mListeners.remove(callback);
		mTelreRexHttpUtil.removeListenerTransport(transport);
	}

	/**
	 * Initialized during construction, after getInstance has set mContext, so the helper gets the
	 * application context.
	 */
	private TelreRexCommonDbHelper mTelreRexCommonDbHelper = new TelreRexCommonDbHelper(
			mContext);

	
	
	/**
	 * Bound to the looper given in the constructor, so _joinAllGroups runs off the caller's
	 * thread.
	 */
	private class TelreRexWorkerHandler extends Handler {
		TelreRexWorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_JOIN_GROUP:
				try {
					_joinAllGroups();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}
	

}
