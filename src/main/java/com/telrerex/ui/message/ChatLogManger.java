/*
 * Keeps the in-memory conversation list for the message screen, pairing each conversation entry
 * with its loaded messages and writing entry changes through the database helper.
 * loadChatLogFromDB rebuilds the list and the per-entry message map from stored rows. The add
 * methods then create or update entries for chat messages, mail, public pushes, friend requests
 * and group invites, re-sort the list newest first and notify up to two registered listeners.
 * Entries are found by linear scans of mChatLogList on chatlogJid and chatLogType, and
 * allChatDataMap is keyed by the entry objects held in that list. A single shared instance is
 * built lazily from the service's context and XMPP handler thread.
 */
package com.telrerex.ui.message;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alrarex.its.R;
import com.telrerex.TelreRexApp;
import com.telrerex.config.MyReceiver;
import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.server.TelreRexManager;
import com.telrerex.server.TelreRexService;
import com.telrerex.util.StringUtil;
import com.telrerex.vo.AddrBookItem;
import com.telrerex.vo.ChatLogsItem;
import com.telrerex.vo.Group;
import com.telrerex.vo.GroupMessageItem;
import com.telrerex.vo.MailItem;
import com.telrerex.vo.MessageItem;
import com.telrerex.vo.MsgItem;
import com.telrerex.vo.NewsEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ChatLogManger {

	/**
	 * Shared instance; reset clears it so the next getInstance builds a fresh manager with empty
	 * collections.
	 */
	private static ChatLogManger mInstance = null;

	/**
	 * Static, so a context taken from the service once is reused by every later instance.
	 */
	private static Context context = null;

	/**
	 * Stays null when no context was available at construction.
	 */
	private TelreRexCommonDbHelper mDbHelper;

	private ChatLogChangeListener mChatLogChangeListener;

	private ChatLogChangeListener mChatLogChangeListener_2;

	/**
	 * Conversation entries in display order; most add methods re-sort it newest first by
	 * lastLogDate.
	 */
	private List<ChatLogsItem> mChatLogList = new ArrayList<ChatLogsItem>();

	/**
	 * Messages per entry, keyed by the same entry objects stored in mChatLogList; an entry needs a
	 * list here before messages can be appended to it.
	 */
	public HashMap<ChatLogsItem, List<MsgItem>> allChatDataMap = new HashMap<ChatLogsItem, List<MsgItem>>();

	/**
	 * Mail items passed to addMailLogItem, at most one per mailInfoId; cleared on reload.
	 */
	public List<MailItem> mailList = new ArrayList<MailItem>();

	private static ChatLogWorkerHandler mChatLogWorkerHandler;

	/**
	 * Requires the service's XMPP handler thread to exist, because its looper is taken
	 * unconditionally.
	 */
	private ChatLogManger() {
		if (context == null) {
			TelreRexService service = TelreRexService.getInstance();
			if (service != null) {
				context = service.getContext();
			}
		}
		if (context != null) {
			mDbHelper = new TelreRexCommonDbHelper(context);
		}
		mChatLogWorkerHandler = new ChatLogWorkerHandler(TelreRexService.getXmppHandlerThread().getLooper());
	}

	public static synchronized ChatLogManger getInstance() {
		if (mInstance == null) {
			mInstance = new ChatLogManger();
		}
		return mInstance;
	}

	// Escapes single quotes so a value can be embedded in a quoted SQL literal.
	private static String escapeSql(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Receives messages on the XMPP handler thread's looper rather than the UI thread.
	 */
	private class ChatLogWorkerHandler extends Handler {

		public static final int MSG_SEND_MESSAGE = 1;

		ChatLogWorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_SEND_MESSAGE:
				if (msg.obj == null) {
					break;
				}
				break;
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Rebuilds all in-memory state from the database and notifies listeners once at the end. Only
	 * single-chat entries (types 1 and 8) and group entries (type 2) get their messages loaded;
	 * every other entry keeps an empty list.
	 */
	public void loadChatLogFromDB() {

		mChatLogList.clear();
		allChatDataMap.clear();
		mailList.clear();

		ArrayList<ChatLogsItem> chatLogs = (ArrayList<ChatLogsItem>) mDbHelper.findAllChatLog(null);

		mChatLogList.addAll(chatLogs);

		// Every entry gets its empty list before the message pass, because addChatLogItemWithoutDB
		// appends to the list it looks up and has no create path.
		for (final ChatLogsItem item : chatLogs) {
			final ArrayList<MsgItem> list = new ArrayList<MsgItem>();
			allChatDataMap.put(item, list);
		}

		for (final ChatLogsItem item : chatLogs) {
			if (item.chatLogType == 1 || item.chatLogType == 8) {
				// Quotes are doubled by escapeSql, so a jid like a'b becomes the literal 'a''b'.
				final String query = "telrerex_id='" + escapeSql(item.chatlogJid) + "'";
				List<MessageItem> array = mDbHelper.findSingleChatMessage(query);
				for (final MessageItem msg : array) {
					addChatLogItemWithoutDB(msg);
				}
			} else if (item.chatLogType == 2) {
				final String query = "group_id='" + escapeSql(item.chatlogJid) + "'";
				final List<GroupMessageItem> array = mDbHelper.findGroupChatMessage(query);
				for (int i = 0; i < array.size(); i++) {
					addChatLogItemWithoutDB(array.get(i));
				}
			}

		}

		notifyChatLogsChange();

	}

	public List<ChatLogsItem> getChatLogList() {
		return mChatLogList;
	}

	/**
	 * Returns a new list in which a message is skipped when its messageDate equals that of the
	 * previous kept message. Dates 100, 100, 200, 100 yield 100, 200, 100; a leading message with
	 * date 0 is also skipped because the tracker starts at 0. An unknown id gives an empty list.
	 */
	public ArrayList<MsgItem> getAllMessageByID(String id) {
		ChatLogsItem item = getChatLogItemById(id);
		ArrayList<MsgItem> all = (ArrayList<MsgItem>) allChatDataMap.get(item);
		long messageDate = 0;
		ArrayList<MsgItem> allList = new ArrayList<MsgItem>();
		if (all != null) {
			for (int i = 0; i < all.size(); i++) {
				if (messageDate != all.get(i).messageDate) {
					allList.add(all.get(i));
					messageDate = all.get(i).messageDate;
				}
			}
			return allList;
		}
		return allList;
	}

	/**
	 * Finds or creates the type-3 entry whose chatlogJid is the mail's mailInfoId as text,
	 * overwrites its preview fields from the mail, persists it, then records the mail in mailList
	 * unless one with the same mailInfoId is already there. A newly created entry is not given a
	 * list in allChatDataMap.
	 */
	public void addMailLogItem(MailItem item) {
		ChatLogsItem chatLogsItem = getMailItem(item);
		if (chatLogsItem == null) {
			chatLogsItem = new ChatLogsItem();
			chatLogsItem.chatlogJid = item.mailInfoId + "";
			chatLogsItem.chatLogType = 3;
			chatLogsItem.lastLog = item.mailSubject;
			chatLogsItem.lastLogDate = item.receiveTime;
			chatLogsItem.name = item.mailBoxName;
			mChatLogList.add(chatLogsItem);

		} else {
			chatLogsItem.chatlogJid = item.mailInfoId + "";
			chatLogsItem.chatLogType = 3;
			chatLogsItem.lastLog = item.mailSubject;
			chatLogsItem.lastLogDate = item.receiveTime;
			chatLogsItem.name = item.mailBoxName;
		}

		mDbHelper.addChatLogtMessage(chatLogsItem);
		boolean isExist = false;
		for (MailItem mail : mailList) {
			if (mail.mailInfoId == item.mailInfoId) {
				isExist = true;
			}
		}
		if (!isExist) {
			mailList.add(item);
		}

		if (comparator != null) {
			Collections.sort(mChatLogList, comparator);
		}

		notifyChatLogsChange();
	}

	/**
	 * Same flow as addMailLogItem for type-5 entries keyed by publicId; on update only the
	 * preview, date and name change.
	 */
	public void addPublicPushItem(NewsEntity item) {
		ChatLogsItem chatLogsItem = getPublicPushItem(item);
		if (chatLogsItem == null) {
			chatLogsItem = new ChatLogsItem();
			chatLogsItem.chatlogJid = item.publicId + "";
			chatLogsItem.chatLogType = 5;
			chatLogsItem.lastLog = item.newsDigest;
			chatLogsItem.lastLogDate = item.createTime;
			chatLogsItem.name = item.newsTitle;
			mChatLogList.add(chatLogsItem);

		} else {
			chatLogsItem.lastLog = item.newsDigest;
			chatLogsItem.lastLogDate = item.createTime;
			chatLogsItem.name = item.newsTitle;
		}

		mDbHelper.addChatLogtMessage(chatLogsItem);

		Collections.sort(mChatLogList, comparator);

		notifyChatLogsChange();
	}

	/**
	 * All group invites share one entry with the fixed jid "group_invite". A new entry starts at
	 * one unread; an existing one has its unread count recomputed as the number of chat-group rows
	 * with remark=101, and its date set to the current time rather than the group's createTime.
	 */
	public void addGroupInventItem(Group item) {
		ChatLogsItem chatLogsItem = getGroupInviteItem(item);
		if (chatLogsItem == null) {
			chatLogsItem = new ChatLogsItem();
			chatLogsItem.chatlogJid = "group_invite";
			chatLogsItem.chatLogType = 7;
			chatLogsItem.lastLog = item.name;
			chatLogsItem.lastLogDate = item.createTime;
			chatLogsItem.messageUnreadNumber = 1;
			chatLogsItem.name = "群组邀请";
			mChatLogList.add(chatLogsItem);
		} else {
			String query = "group_id = '" + item.groupID + "' and remark=101";
			chatLogsItem.messageUnreadNumber = mDbHelper.findChatGroup("remark=101").size();

			chatLogsItem.lastLog = item.name;
			chatLogsItem.lastLogDate = StringUtil.getCurrentTime();
		}

		mDbHelper.addChatLogtMessage(chatLogsItem);

		Collections.sort(mChatLogList, comparator);

		notifyChatLogsChange();
	}

	/**
	 * All friend requests share one entry with the fixed jid "friendrequest". The date uses a
	 * 12-hour hh pattern, so 14:05 and 02:05 format the same. On create the contact is stored and
	 * unread starts at one; on update the contact is stored only when no row with its addrBookID
	 * and remark=101 exists, and unread becomes the count of all remark=101 rows.
	 */
	public void addFriendRequestItem(AddrBookItem item, Date date) {
		ChatLogsItem chatLogsItem = getFriendRequestItem(item);
		SimpleDateFormat format = new SimpleDateFormat("MM月dd日 hh:mm");

		if (chatLogsItem == null) {
			chatLogsItem = new ChatLogsItem();
			chatLogsItem.chatlogJid = "friendrequest";
			chatLogsItem.chatLogType = 6;
			chatLogsItem.lastLog = item.displayName;
			chatLogsItem.lastLogDate = format.format(date);
			chatLogsItem.messageUnreadNumber = 1;
			chatLogsItem.name = "好友请求";
			TelreRexManager.getInstance(context).addAddrBookItemToDb(item);
			mChatLogList.add(chatLogsItem);
		} else {
			String query = "addrBookID = '" + escapeSql(item.addrBookID) + "' and remark=101";
			List<AddrBookItem> addrBookItemFromDb = mDbHelper.findAddrBook(query);

			if (addrBookItemFromDb == null || addrBookItemFromDb.size() <= 0) {

				TelreRexManager.getInstance(context).addAddrBookItemToDb(item);

			}
			chatLogsItem.messageUnreadNumber = mDbHelper.findAddrBook("remark=101").size();
			chatLogsItem.lastLog = item.displayName;
			chatLogsItem.lastLogDate = format.format(date);

		}

		Collections.sort(mChatLogList, comparator);

		mDbHelper.addChatLogtMessage(chatLogsItem);

		notifyChatLogsChange();

	}

	/**
	 * Removes the last type-6 entry found from the list, the message map and the database. It does
	 * not call notifyChatLogsChange, so listeners see the removal only at their next change
	 * notification.
	 */
	public void removeFriendRequestItem() {
		ChatLogsItem chatLogsItem = null;
		for (final ChatLogsItem i : mChatLogList) {
			if (i.chatLogType == 6) {
				chatLogsItem = i;
			}
		}

		if (chatLogsItem != null) {
			mChatLogList.remove(chatLogsItem);
			allChatDataMap.remove(chatLogsItem);
			mDbHelper.deleteChatlogItem(chatLogsItem.chatlogJid);
		}
	}

	/**
	 * Same as removeFriendRequestItem for the type-7 group-invite entry.
	 */
	public void removeGroupInviteItem() {
		ChatLogsItem chatLogsItem = null;
		for (final ChatLogsItem i : mChatLogList) {
			if (i.chatLogType == 7) {
				chatLogsItem = i;
			}
		}

		if (chatLogsItem != null) {
			mChatLogList.remove(chatLogsItem);
			allChatDataMap.remove(chatLogsItem);
			mDbHelper.deleteChatlogItem(chatLogsItem.chatlogJid);
		}
	}

	/**
	 * Returns the first type-3 entry whose jid equals the mail id as text; the match is exact,
	 * unlike the case-insensitive getChatLogItemById.
	 */
	public ChatLogsItem getMailItem(MailItem im) {
		Iterator<ChatLogsItem> iterator = mChatLogList.iterator();
		while (iterator.hasNext()) {
			ChatLogsItem item = iterator.next();
			if (item.chatLogType == 3) {
				if (item.chatlogJid.equals(im.mailInfoId + "")) {
					return item;
				}
			}
		}
		return null;
	}

	public ChatLogsItem getPublicPushItem(NewsEntity im) {
		Iterator<ChatLogsItem> iterator = mChatLogList.iterator();
		while (iterator.hasNext()) {
			ChatLogsItem item = iterator.next();
			if (item.chatLogType == 5) {
				if (item.chatlogJid.equals(im.publicId + "")) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Ignores its argument and returns the first type-6 entry, since there is only the one shared
	 * friend-request entry.
	 */
	public ChatLogsItem getFriendRequestItem(AddrBookItem im) {
		Iterator<ChatLogsItem> iterator = mChatLogList.iterator();
		while (iterator.hasNext()) {
			ChatLogsItem item = iterator.next();
			if (item.chatLogType == 6) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Ignores its argument and returns the first type-7 entry.
	 */
	public ChatLogsItem getGroupInviteItem(Group im) {
		Iterator<ChatLogsItem> iterator = mChatLogList.iterator();
		while (iterator.hasNext()) {
			ChatLogsItem item = iterator.next();
			if (item.chatLogType == 7) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Removes the message from its entry's in-memory list only; the entry, its preview text and
	 * the database are left as they are. An entry for the message's id must exist, since its list
	 * is used without a null check.
	 */
	public void removeChatLogItem(MsgItem item) {
		ChatLogsItem chatLogsItem = null;
		String id = "";
		if (item instanceof MessageItem) {
			MessageItem mi = (MessageItem) item;
			if (mi.messageType == MsgItem.MESSAGE_TYPE_SENT) {
				id = mi.telreRexId;
			} else {
				id = mi.telreRexId;
			}

			chatLogsItem = getChatLogItemById(id);
			ArrayList<MsgItem> list = (ArrayList<MsgItem>) allChatDataMap.get(chatLogsItem);
			list.remove(item);
			list.remove(item);
			list.remove(item);
		} else if (item instanceof GroupMessageItem) {
			GroupMessageItem gmi = (GroupMessageItem) item;
			id = gmi.groupId;
			chatLogsItem = getChatLogItemById(id);
			ArrayList<MsgItem> list = (ArrayList<MsgItem>) allChatDataMap.get(chatLogsItem);
			list.remove(item);
			list.remove(item);
			list.remove(item);
		}

		notifyChatLogsChange();
	}

	/**
	 * Main path for a new chat message. It plays an alert, stores the message and updates or
	 * creates the entry, then re-sorts and notifies. Messages with isfired set skip every database
	 * write and live only in memory. For group messages only the entry is written here, not the
	 * message row.
	 */
	public void addChatLogItem(MsgItem item, boolean isThisChatting) {

		if (isThisChatting == false) {
			// The sound plays only for a received message when this conversation is not open and
			// the app is in the foreground.
			if (!MyReceiver.isApplicationBroughtToBackground(TelreRexApp.getContext())) {
				if (item.messageType == MsgItem.MESSAGE_TYPE_RECEIVED) {
					final MediaPlayer mp = MediaPlayer.create(TelreRexApp.getContext(), R.raw.shake_match);
					mp.start();
				}
			}
		}

		ChatLogsItem chatLogsItem = null;
		String id = "";
		if (item instanceof MessageItem) {
			MessageItem mi = (MessageItem) item;

			if (!mi.isfired) {
				mDbHelper.addSingleChatMessage(mi);
			}

			if (mi.messageType == MsgItem.MESSAGE_TYPE_SENT) {
				id = mi.telreRexId;
			} else {
				id = mi.telreRexId;
			}

			chatLogsItem = getChatLogItemById(id);

			if (chatLogsItem == null) {
				chatLogsItem = new ChatLogsItem();
				chatLogsItem.chatlogJid = mi.telreRexId;
				if (item.fromPc == true) {
					// A new single-chat entry is type 8 when the message came from a PC client,
					// otherwise type 1; loadChatLogFromDB loads messages for both.
					chatLogsItem.chatLogType = 8;
				} else {
					chatLogsItem.chatLogType = 1;
				}
				chatLogsItem.lastLogDate = StringUtil.getCurrentTime();
				// One unread only for a received message in a conversation not currently open; a
				// sent message, or one arriving while viewing, starts at 0.
				chatLogsItem.messageUnreadNumber = (item.messageType == MsgItem.MESSAGE_TYPE_RECEIVED && isThisChatting == false) ? 1 : 0;
				chatLogsItem.lastLog = getChatTextByMsg(item);
				chatLogsItem.name = mi.messageSender;
				if (!StringUtil.isEmpty(item.image)) {
					chatLogsItem.avatar = item.image;
				}
				mChatLogList.add(chatLogsItem);

				ArrayList<MsgItem> list = new ArrayList<MsgItem>();
				list.add(item);
				allChatDataMap.put(chatLogsItem, list);

				if (!mi.isfired) {
					mDbHelper.addChatLogtMessage(chatLogsItem);
				}

			} else {

				chatLogsItem.lastLogDate = StringUtil.getCurrentTime();
				if (item.messageType == MsgItem.MESSAGE_TYPE_RECEIVED && isThisChatting == false) {
					chatLogsItem.messageUnreadNumber = chatLogsItem.messageUnreadNumber + 1;
				}

				chatLogsItem.lastLog = getChatTextByMsg(item);

				if (!StringUtil.isEmpty(item.image)) {
					chatLogsItem.avatar = item.image;
				}

				ArrayList<MsgItem> list = (ArrayList<MsgItem>) allChatDataMap.get(chatLogsItem);
				list.add(item);

				if (!mi.isfired) {
					mDbHelper.addChatLogtMessage(chatLogsItem);
				}
			}
		} else if (item instanceof GroupMessageItem) {
			GroupMessageItem gmi = (GroupMessageItem) item;
			id = gmi.groupId;
			chatLogsItem = getChatLogItemById(id);
			if (chatLogsItem == null) {
				chatLogsItem = new ChatLogsItem();
				chatLogsItem.chatlogJid = gmi.groupId;
				chatLogsItem.chatLogType = 2;
				chatLogsItem.lastLogDate = StringUtil.getCurrentTime();
				chatLogsItem.messageUnreadNumber = (item.messageType == MsgItem.MESSAGE_TYPE_RECEIVED && isThisChatting == false) ? 1 : 0;
				chatLogsItem.lastLog = getChatTextByMsg(item);
				chatLogsItem.name = gmi.groupName;
				if (!StringUtil.isEmpty(item.image)) {
					chatLogsItem.avatar = item.image;
				}
				mChatLogList.add(chatLogsItem);

				ArrayList<MsgItem> list = new ArrayList<MsgItem>();
				list.add(item);
				allChatDataMap.put(chatLogsItem, list);

				if (!gmi.isfired) {
					mDbHelper.addChatLogtMessage(chatLogsItem);
				}

			} else {

				chatLogsItem.lastLogDate = StringUtil.getCurrentTime();
				// Unlike the single-chat branch, an existing group entry counts every received
				// message as unread, even while that group is open.
				if (item.messageType == MsgItem.MESSAGE_TYPE_RECEIVED) {
					chatLogsItem.messageUnreadNumber = chatLogsItem.messageUnreadNumber + 1;
				}

				chatLogsItem.lastLog = getChatTextByMsg(item);

				chatLogsItem.name = gmi.groupName;

				if (!StringUtil.isEmpty(item.image)) {
					chatLogsItem.avatar = item.image;
				}

				ArrayList<MsgItem> list = (ArrayList<MsgItem>) allChatDataMap.get(chatLogsItem);
				if (item != null) {

					list.add(item);
				}

				if (!gmi.isfired) {
					mDbHelper.addChatLogtMessage(chatLogsItem);
				}
			}
		}

		Collections.sort(mChatLogList, comparator);

		notifyChatLogsChange();

	}

	public void getGroup(String id) {
	}

	/**
	 * Appends a stored message to its entry's list during loading, with no database write, unread
	 * change or preview update. The entry and its list must already exist, which loadChatLogFromDB
	 * ensures before calling.
	 */
	public void addChatLogItemWithoutDB(MsgItem item) {
		ChatLogsItem chatLogsItem = null;
		String id = "";
		if (item instanceof MessageItem) {
			MessageItem mi = (MessageItem) item;
			if (mi.messageType == MsgItem.MESSAGE_TYPE_SENT) {
				id = mi.telreRexId;
			} else {
				id = mi.telreRexId;
			}

			chatLogsItem = getChatLogItemById(id);

			ArrayList<MsgItem> list = (ArrayList<MsgItem>) allChatDataMap.get(chatLogsItem);
			list.add(item);

		} else if (item instanceof GroupMessageItem) {
			GroupMessageItem gmi = (GroupMessageItem) item;
			id = gmi.groupId;
			chatLogsItem = getChatLogItemById(id);

			ArrayList<MsgItem> list = (ArrayList<MsgItem>) allChatDataMap.get(chatLogsItem);
			list.add(item);
		}
		if (comparator != null) {
			Collections.sort(mChatLogList, comparator);
		}

	}

	/**
	 * Orders entries by descending lastLogDate string, so ordering is by characters and matches
	 * time only when both strings share one zero-padded layout. Entries with a null date compare
	 * equal to everything.
	 */
	Comparator<ChatLogsItem> comparator = new Comparator<ChatLogsItem>() {
		@Override
		public int compare(ChatLogsItem s1, ChatLogsItem s2) {
			if (s1.lastLogDate != null && s2.lastLogDate != null) {
				return s2.lastLogDate.compareTo(s1.lastLogDate);
			}
			return 0;
		}
	};

	/**
	 * Builds preview text: text messages show their content, while voice, image and position
	 * messages show a fixed label. Any other content type gives an empty string.
	 */
	public String getChatTextByMsg(MsgItem item) {
		if (item.messageContentType == MsgItem.MESSAGE_CONTENT_TEXT) {
			return item.messageContent;
		} else if (item.messageContentType == MsgItem.MESSAGE_CONTENT_VOICE) {
			return "语音";
		} else if (item.messageContentType == MsgItem.MESSAGE_CONTENT_IMAGE) {
			return "图片";
		} else if (item.messageContentType == MsgItem.MESSAGE_CONTENT_POSITION) {
			return "位置";
		}
		return "";
	}

	/**
	 * Deletes only the database row; the in-memory list and map are left unchanged.
	 */
	public void deleteChatlogItem(String id) {
		mDbHelper.deleteChatlogItem(id);
	}

	public void notifyChatLogsChange() {
		if (mChatLogChangeListener != null) {
			mChatLogChangeListener.onChatLogChange();
		}
		if (mChatLogChangeListener_2 != null) {
			mChatLogChangeListener_2.onChatLogChange();
		}
	}

	/**
	 * Matches jids case-insensitively and scans the whole list, keeping the last match. With
	 * entries "Abc" and "abc", the id "ABC" returns "abc". A null id or no match returns null.
	 */
	public ChatLogsItem getChatLogItemById(String id) {
		ChatLogsItem item = null;
		for (int i = 0; i < mChatLogList.size(); i++) {
			if (id != null && mChatLogList.get(i).chatlogJid.equalsIgnoreCase(id)) {
				item = mChatLogList.get(i);
			}
		}
		return item;
	}

	/**
	 * Unlike registerChatLogChangeListener, this does not notify the new listener straight away.
	 */
	public void registerChatLog2ChangeListener(ChatLogChangeListener listener) {
		mChatLogChangeListener_2 = listener;
	}

	/**
	 * Notifies at once so the new listener can draw the current list.
	 */
	public void registerChatLogChangeListener(ChatLogChangeListener listener) {
		mChatLogChangeListener = listener;
		notifyChatLogsChange();
	}

	/**
	 * Clears the primary listener whatever is passed; the second listener stays registered.
	 */
	public void unRegisterChatLogChangeListener(ChatLogChangeListener listener) {
		mChatLogChangeListener = null;
	}

	/**
	 * Drops only the instance reference; the static context and handler remain for the next
	 * instance.
	 */
	public void reset() {
		mInstance = null;
	}
}
