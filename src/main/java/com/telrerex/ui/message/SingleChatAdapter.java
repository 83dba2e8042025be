/*
 * Backs the list of one conversation: it holds the MessageItem list, maps each item's content type
 * and direction (received or sent) to a view type, and builds each row through per-type view
 * helpers inherited from ChatAdapter and created on first use. Avatar and name come from the
 * contact in chater for received messages and from TelreRexApp.infoVeiw otherwise. Each row's
 * timestamp first goes through dealTime, whose times list is kept for the adapter's whole life and
 * shared by all rows, so the set of time labels depends on the order rows are drawn. The class
 * also keeps batch-delete flags and maps, and builds file paths for voice recordings.
 */
package com.telrerex.ui.message;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telrerex.TelreRexApp;
import com.telrerex.fusion.ServerInfo;
import com.telrerex.view.chatview.ChatAdapter;
import com.telrerex.view.chatview.ChatPicView;
import com.telrerex.view.chatview.ChatPosView;
import com.telrerex.view.chatview.ChatRecordView;
import com.telrerex.view.chatview.ChatTextView;
import com.telrerex.vo.AddrBookItem;
import com.telrerex.vo.MessageItem;
import com.telrerex.vo.MsgItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/*
 * 类名：单个聊天的消息记录容器 
 * */
public class SingleChatAdapter extends ChatAdapter {
	
	private Context mContext = null;

	/**
	 * Never null after construction or setList; the caller's list is stored by reference, so
	 * outside changes to it show up here.
	 */
	private List<MessageItem> mMessageList = null;

	// 该标识主要是给Adapter看，当标识为true,Adapter此时会按需去设置该Item
	private boolean isBatchDeleteMode = false;

	// 被勾选需要删除的Item
	private HashMap<String, MessageItem> deleteMessageList ;

	// 没有被勾选即被选中的Item
	private HashMap<String, MessageItem> mUnselectedMessageList;
	
	/**
	 * Set only by addItem when a received message is appended; items passed to the constructor or
	 * setList do not update it.
	 */
	private MessageItem mLastReceivedMessage = null;

	public AddrBookItem chater;
	// 暂时通过该方法获取当前联系人的资料

	public ArrayList<Long> times = new ArrayList<Long>();

	public Date date;

	public SingleChatAdapter(Context context, List<MessageItem> items) {
		super();
		deleteMessageList = new HashMap<String, MessageItem>();
		mContext = context;
		// A null list becomes an empty one, so getCount returns 0 rather than failing.
		if (items != null) {
			mMessageList = items;
		} else {
			mMessageList = new ArrayList<MessageItem>();
		}
	}

	public boolean isInBatchDeleteMode() {
		return this.isBatchDeleteMode;
	}

	public void setInBatchDeleteItem(boolean value) {
		isBatchDeleteMode = value;
	}

	public HashMap<String, MessageItem> getDeleteMessageList() {
		return deleteMessageList;
	}

	/**
	 * Passing null empties the current map in place instead of replacing it.
	 */
	public void setDeleteMessageList(HashMap<String, MessageItem> items) {
		if (items != null) {
			deleteMessageList = items;
		} else {
			deleteMessageList.clear();
		}
	}

	/**
	 * Passing null empties the current map in place instead of replacing it.
	 */
	public void setUnSelectedMessageList(HashMap<String, MessageItem> items) {
		if (items != null) {
			mUnselectedMessageList = items;
		} else {
			mUnselectedMessageList.clear();
		}
	}

	public void setList(ArrayList<MessageItem> item) {
		if (item != null) {
			mMessageList = item;
		} else {
			mMessageList = new ArrayList<MessageItem>();
		}
	}

	@Override
	public int getCount() {
		return mMessageList != null ? mMessageList.size() : 0;
	}

	@Override
	public MessageItem getItem(int postion) {
		return mMessageList != null ? mMessageList.get(postion) : null;
	}

	@Override
	public long getItemId(int postion) {
		// The row position serves as the id; it is not MessageItem.id.
		return postion;
	}

	@Override
	public boolean addItem(Object item) {
		boolean isSuccess = false;
		if (mMessageList != null && item != null) {
			MessageItem mi = (MessageItem) item;
			// Only received messages update mLastReceivedMessage; sent ones are appended without
			// touching it.
			if(mi.messageType == MsgItem.MESSAGE_TYPE_RECEIVED){
				
				mLastReceivedMessage = mi;
			}
			mMessageList.add(mi);
			isSuccess = true;

		}
		return isSuccess;
	}

	@Override
	public boolean removeItem(int id) {
		boolean ret = false;
		if (mMessageList != null) {
			for (MessageItem mi : mMessageList) {
				if (mi != null) {
					// Matches on MessageItem.id, not on list position, and removes only the first
					// match.
					if (mi.id == id) {
						ret = mMessageList.remove(mi);
						// Leaving right after the removal keeps the for-each iterator from
						// advancing over a list that has just changed.
						break;
					}
				}
			}

		}

		return ret;
	}

	public boolean contains(MessageItem item) {
		boolean ret = false;
		if (item != null && mMessageList != null) {

		}

		return ret;
	}

	public void updateSmsMmsStatus(MessageItem item) {

	}

	@Override
	public boolean removeItem(Object item) {
		boolean ret = false;
		if (mMessageList != null) {
			ret = mMessageList.remove(item);
		}
		return ret;
	}

	@Override
	public void removeAllItems() {
		if (mMessageList != null) {
			mMessageList.clear();
		}

	}

	@Override
	public int updateItem(Object object) {
		if (object != null && mMessageList != null) {
			
		}
		return -1;
	}

	@Override
	public boolean updateItem(int postion, Object obj) {
		boolean ret = false;
		if (mMessageList != null) {
			// An out-of-range position is caught and reported as false rather than thrown.
			try {
				mMessageList.set(postion, (MessageItem) obj);
				ret = true;
			} catch (IndexOutOfBoundsException ioobe) {
				ioobe.printStackTrace();
			}
		}

		return ret;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageItem mi = getItem(position);

		LinearLayout returnView;
		View messageItemView = null;
		if (convertView == null) {
			returnView = new LinearLayout(mContext);
			returnView.setOrientation(LinearLayout.VERTICAL);
			messageItemView = getView(mi, null);
		} else {
			// On reuse, the old message view is handed back as the recycled view: child 0 when the
			// wrapper has one child, child 1 when it has two.
			returnView = (LinearLayout) convertView;
			int childCount = returnView.getChildCount();

			switch (childCount) {
			case 1:// when there is only one child
				messageItemView = getView(mi, returnView.getChildAt(0));
				break;
			case 2:// when there are two, the message view is the second child
				messageItemView = getView(mi, returnView.getChildAt(1));
				break;
			default:
				break;
			}
		}
		// The wrapper is emptied before the new message view is added, so it ends up with a single
		// child.
		returnView.removeAllViews();
		returnView.addView(messageItemView);

		return returnView;
	}

	public boolean setMessageStatus(int status, int id) {
		boolean ret = false;
		if (mMessageList != null) {
			for (int i = 0; i < mMessageList.size(); i++) {
				MessageItem myItem = mMessageList.get(i);
				int messageId = myItem.id;
			}
		}
		return ret;
	}

	/* 帮助方法 */
	public boolean isDisplayView(MessageItem item) {
		boolean isDisplay = false;
		MessageItem messageItem = getLastMessage();
		if (item != null && messageItem != null) {

		}

		return isDisplay;
	}

	
	/**
	 * 说明：获取不同的视图.
	 */
	@Override
	public int getItemViewType(int position) {
		// Stays -1 when the item is null or its content type matches no case below.
		int chatType = -1;
		MessageItem messageItem = getItem(position);

		if (messageItem != null) {
			switch (messageItem.messageContentType) {
			case MsgItem.MESSAGE_CONTENT_TEXT: // 文字
				if (messageItem.messageType == MsgItem.MESSAGE_TYPE_RECEIVED) {// 收
					chatType = VIEW_TYPE_TEXT_LEFT;
				} else {// 发
					chatType = VIEW_TYPE_TEXT_RIGHT;
				}
				break;
			case MsgItem.MESSAGE_CONTENT_IMAGE:// 图片
				if (messageItem.messageType == MsgItem.MESSAGE_TYPE_RECEIVED) {// 收
					chatType = VIEW_TYPE_IMAGE_LEFT;
				} else {// 发
					chatType = VIEW_TYPE_IMAGE_RIGHT;
				}
				break;
			case MsgItem.MESSAGE_CONTENT_POSITION:// 位置
				if (messageItem.messageType == MsgItem.MESSAGE_TYPE_RECEIVED) {// 收
					chatType = VIEW_TYPE_POSITION_LEFT;
				} else {// 发
					chatType = VIEW_TYPE_POSITION_RIGHT;
				}
				break;
			case MsgItem.MESSAGE_CONTENT_VCARD: // 搜索
				if (messageItem.messageType == MsgItem.MESSAGE_TYPE_RECEIVED) {// 收
					chatType = VIEW_TYPE_CARD_LEFT;
				} else {// 发
					chatType = VIEW_TYPE_CARD_RIGHT;
				}
				break;
			case MsgItem.MESSAGE_CONTENT_VOICE: // 语音
				if (messageItem.messageType == MsgItem.MESSAGE_TYPE_RECEIVED) {// 收
					chatType = VIEW_TYPE_AUDIO_LEFT;
				} else {// 发
					chatType = VIEW_TYPE_AUDIO_RIGHT;
				}
				break;
			}

		}
		return chatType;
	}

	/**
	 * 说明：返回所有的布局数
	 */
	@Override
	public int getViewTypeCount() {

		return VIEW_TYPE_COUNT;
	}

	public MessageItem getLastMessage() {
		MessageItem messageItem = null;
		if (mMessageList != null && mMessageList.size() > 0) {
			// The last element in list order, which is the most recently added message when items
			// are only appended.
			messageItem = mMessageList.get(mMessageList.size() - 1);
		}
		return messageItem;
	}

	public MessageItem getLastSms() {

		MessageItem messageItem = null;
		if (mMessageList != null && mMessageList.size() > 0) {

		}

		return messageItem;
	}

	public long getLastMsgTime() {
		long time = 0;
		if (mMessageList != null && mMessageList.size() > 0) {

		}
		return time;
	}

	public boolean isLastReceivedMessage(MessageItem item) {
		boolean ret = false;
		return ret;

	}

	public MessageItem getLastReceivedMessage() {
		return mLastReceivedMessage;
	}

	// Returns -1 when a time within five minutes was already shown, so the time label is hidden
	public long dealTime(long time) {
		long existTime = -1;

		for (Long existTime2 : times) {
			// 5 * 60 * 1000 is five minutes in milliseconds; the search stops at the first stored
			// time within that range, in insertion order.
			if (Math.abs(existTime2 - time) < 5 * 60 * 1000) {

				existTime = existTime2;
				break;
			}
		}

		// Matching one's own stored time means this row is the one that first showed it, so its
		// label stays.
		if (existTime > 0 && existTime != time) {

			time = -1;
		} else if (existTime != time) {

			times.add(time);

		}

		return time;

	}

	public View getView(MessageItem item, View convertItemView) {
		View view = null;
		if (item == null) {
			return view;
		}
		String headURL = null;
		String username = "";

		// 0.收, 1.发送
		if (item.messageType == MsgItem.MESSAGE_TYPE_RECEIVED) {

			if (chater != null) {
				headURL = chater.avatar;
				username = chater.displayName;
			}
		} else if (TelreRexApp.infoVeiw != null
				&& TelreRexApp.infoVeiw.getAvatar() != null) {
			headURL = TelreRexApp.infoVeiw.getAvatar();
			username = TelreRexApp.infoVeiw.getDisplayName();
		}

		switch (item.messageContentType) {
		case MsgItem.MESSAGE_CONTENT_TEXT: // 文字
			// Each helper is created on the first row of its type and reused after that.
			if (chatTextView == null) {
				chatTextView = new ChatTextView(mContext, this);
			}
			view = chatTextView.getTextView(item, convertItemView, headURL,
					username, dealTime(item.messageDate));

			break;
		case MsgItem.MESSAGE_CONTENT_IMAGE:// 图片
			if (chatPicView == null) {
				chatPicView = new ChatPicView(mContext, this);
			}
			view = chatPicView.getImageView(item, convertItemView, headURL,
					username, dealTime(item.messageDate));

			break;
		case MsgItem.MESSAGE_CONTENT_POSITION:// 位置
			if (chatPosView == null) {
				chatPosView = new ChatPosView(mContext, this);
			}
			view = chatPosView.getLocationView(item, convertItemView, headURL,
					username, dealTime(item.messageDate));

			break;
		case MsgItem.MESSAGE_CONTENT_VCARD: // 搜索
			// Card messages build no view here, so this method returns null for them.
			break;
		case MsgItem.MESSAGE_CONTENT_VOICE: // 语音
			if (chatRecordView == null) {
				chatRecordView = new ChatRecordView(mContext, this);
			}
			view = chatRecordView.getRecordView(item, convertItemView, headURL,
					username, dealTime(item.messageDate));

			break;

		default:
			break;
		}
		return view;
	}

	/**
	 * 说明：录音路径
	 */
	public String getRecodeFilePath(){
		// Creates the directory under external storage on first use, so a recorder can write the
		// file straight away.
		File recodeDirFile=new File(Environment.getExternalStorageDirectory()+"/zhuxun/voice/");
		if(!recodeDirFile.exists()){
			recodeDirFile.mkdirs();
		}
		// Each call asks getRecodeFileName for a new time-based name, so two calls give different
		// paths unless they fall in the same millisecond.
		return Environment.getExternalStorageDirectory() + "/zhuxun/voice/"
				+ getRecodeFileName();
	}
	
	/**
	 * 说明：录音的文件名，需要对/和@进行替换
	 */
	public String getRecodeFileName() {
		Date nowDate = new Date();

		// Every '/' and '@' becomes '_', including the '@' added here. For example, login "a" and
		// domain "b" give "a_b_<millis>.amr", a single name with no path separators.
		return (ServerInfo.SERVER_LOGIN_NAME + "@" + ServerInfo.SERVER_DOMAIN
				+ "_" + nowDate.getTime() + ".amr").replace('/', '_').replace(
				'@', '_');
	}

}
