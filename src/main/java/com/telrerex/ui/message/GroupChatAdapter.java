/*
 * Backs a chat list of group messages. getView(int, View, ViewGroup) wraps each row in a vertical
 * LinearLayout and hands it to getView(GroupMessageItem, View). That method looks up the sender's
 * avatar and display name in the local address-book database and picks a text, image, position or
 * voice renderer, creating each renderer once. When a sender is not stored locally, a background
 * thread fetches the profile from the server, saves it, and posts a refresh to the main thread so
 * the row is redrawn with the stored data. dealTime keeps the times list across all rows to decide
 * which messages show a timestamp.
 */
package com.telrerex.ui.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.http.HttpHelper;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.json.ExtJsonFormBuilder;
import com.telrerex.model.UserInfoVeiw;
import com.telrerex.util.LogX;
import com.telrerex.view.chatview.ChatAdapter;
import com.telrerex.view.chatview.ChatPicView;
import com.telrerex.view.chatview.ChatPosView;
import com.telrerex.view.chatview.ChatRecordView;
import com.telrerex.view.chatview.ChatTextView;
import com.telrerex.vo.AddrBookItem;
import com.telrerex.vo.GroupMessageItem;
import com.telrerex.vo.MsgItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class GroupChatAdapter extends ChatAdapter {
	private static final String TAG = "TelreRex-GroupChatAdapter";
	//整个页面的Context  
	private Context mContext = null;
	//列表
	private List<GroupMessageItem> mMessageList = null;	
	//批量删除模式 
	private boolean isBulkDeleteMode = false;
	//需要删除的消息队列 
	private HashMap<Integer, GroupMessageItem> deleteMessageList = new HashMap<Integer, GroupMessageItem>();
	//最后接收到的消息
	private GroupMessageItem mLastReceivedMessage = null;
	public AddrBookItem person;
	public TelreRexCommonDbHelper mDbHelper;
	/**
	 * Timestamps already chosen for display. Rows add to it in the order they are rendered, and
	 * nothing in this class clears it, so which rows show a time depends on rendering history as
	 * well as message dates.
	 */
	public ArrayList<Long> times = new ArrayList<Long>();
	
    //构造函数
    public GroupChatAdapter(Context context, List<GroupMessageItem> list) {
    	mContext = context;
    	// A null list becomes an empty one, so getCount and getLastMsg can read it without a null
    	// check.
    	if (list != null)
    		mMessageList = list;
    	else 
    		mMessageList = new ArrayList<GroupMessageItem>();
    	mDbHelper = new TelreRexCommonDbHelper(context);
	}
    
    public GroupMessageItem getLastMsg() {
    	GroupMessageItem lastMsg = null;
    	// An empty or missing list gives null, so callers must check the result.
    	if (mMessageList == null || mMessageList.size() == 0)
    		return lastMsg;
    	return mMessageList.get(mMessageList.size() - 1);
    }
	public void setList(ArrayList<GroupMessageItem> list) {
		// The caller's list is kept by reference, so later changes the caller makes to it show on
		// the next refresh.
		mMessageList = list;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return mMessageList != null ? mMessageList.size() : 0;
	}

	@Override
	public GroupMessageItem getItem(int position) {
		return mMessageList != null && position < mMessageList.size() ? mMessageList.get(position) : null;
	}
	@Override
	public long getItemId(int position) {
		// The id is the position, so an item's id changes when items are inserted before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupMessageItem mi = getItem(position);
		LinearLayout returnView;
		View messageItemView = null;
		
		// A new wrapper has no child yet, so the message view is built without a view to reuse.
		if (convertView == null) {
			returnView = new LinearLayout(mContext);
			returnView.setOrientation(LinearLayout.VERTICAL);
			messageItemView = getView(mi, null);
		} else {
			returnView = (LinearLayout) convertView;
			// A recycled wrapper normally holds one child. With two children, the second is taken
			// as the message view to reuse.
			switch (returnView.getChildCount()) {
			case 1:
				messageItemView = getView(mi, returnView.getChildAt(0));
				break;
			case 2:
				messageItemView = getView(mi, returnView.getChildAt(1));
				break;
			}
		}
		// The reused child may still belong to this wrapper, and a View can have only one parent,
		// so it is removed before being added again.
		returnView.removeAllViews();
		returnView.addView(messageItemView);
		return returnView;
	}
	@Override
	public int getItemViewType(int position){
		// -1 is returned for a missing item or for a content type not listed below.
		int type = -1;
		GroupMessageItem item = getItem(position);
		if (item != null) {
			switch (item.messageContentType) {
			case MsgItem.MESSAGE_CONTENT_TEXT:
				type = (item.messageType == MsgItem.MESSAGE_TYPE_RECEIVED) ? VIEW_TYPE_TEXT_LEFT : VIEW_TYPE_TEXT_RIGHT;
				break;
			case MsgItem.MESSAGE_CONTENT_VOICE:
				type = (item.messageType == MsgItem.MESSAGE_TYPE_RECEIVED) ? VIEW_TYPE_AUDIO_LEFT : VIEW_TYPE_AUDIO_RIGHT;
				break;
			case MsgItem.MESSAGE_CONTENT_IMAGE:
				type = (item.messageType == MsgItem.MESSAGE_TYPE_RECEIVED) ? VIEW_TYPE_IMAGE_LEFT : VIEW_TYPE_IMAGE_RIGHT;
				break;
			case MsgItem.MESSAGE_CONTENT_VCARD:
				type = (item.messageType == MsgItem.MESSAGE_TYPE_RECEIVED) ? VIEW_TYPE_CARD_LEFT : VIEW_TYPE_CARD_RIGHT;
				break;
			case MsgItem.MESSAGE_CONTENT_POSITION:
				type = (item.messageType == MsgItem.MESSAGE_TYPE_RECEIVED) ? VIEW_TYPE_POSITION_LEFT : VIEW_TYPE_POSITION_RIGHT;
				break;
			default:break;
			}
		}
		
		return type;
	}
	
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}
	
	//1、返回的View是直接显示的View，位于最外层。
	//2、convertItemView参数是重用的ItemView，位于View内部，一个部分。内部的其他View创建方法需要仿照这个GetView方法构建。
	public View getView(GroupMessageItem gmi, View convertItemView) {
		View view = null;
		if (gmi != null) {
			String url = null;
			String username = "";
			AddrBookItem book = null;
			// For a login name such as "abc@server", only "abc" is used for the database lookup.
			if (gmi.fromLoginName != null && gmi.fromLoginName.length() > 0) {
				String loginName = "";
				if (gmi.fromLoginName.contains("@"))
					loginName = gmi.fromLoginName.split("@")[0];
				else
					loginName = gmi.fromLoginName;
				book = mDbHelper.findByLoginName(loginName);
				// An unknown sender is fetched off the main thread, because the request is network
				// I/O. This row is drawn without avatar and name until the save completes.
				if (book == null) {
					final String findLoginName = loginName;
					// 本地没有该用户时，从服务器获取资料并存入通讯录
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Map<String, String> _map = new HashMap<String, String>();
								_map.put("loginName", findLoginName);
								String jsonString = HttpHelper.sendPost("user/infobyloginname", _map, mContext);
								ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
								ExtJsonForm extJsonForm = builder.build(new JSONObject(jsonString));
								// Only a status of 1 leads to a saved entry. Any other status
								// leaves the address book unchanged.
								if (extJsonForm.getStatus() == 1) {
									UserInfoVeiw infoVeiw = parseUserInfo(extJsonForm.getData());
									AddrBookItem bookItem = new AddrBookItem();
									bookItem.displayName = infoVeiw.getDisplayName();
									bookItem.addrBookID = String.valueOf(infoVeiw.getId());
									bookItem.avatar = infoVeiw.getAvatar();
									bookItem.signature = infoVeiw.getSignature();
									bookItem.department = infoVeiw.getDepartment();
									bookItem.telephone = infoVeiw.getTelephone();
									bookItem.cellTelephone = infoVeiw.getCellphone();
									bookItem.email = infoVeiw.getEmail();
									bookItem.loginName = infoVeiw.getDefaultLoginName();
									if (infoVeiw.getIsFriend() == 1)
										bookItem.isFriend = true;
									else 
										bookItem.isFriend = false;
									mDbHelper.addAddressBookItem(bookItem);
									// notifyDataSetChanged has to run on the main thread. On the
									// redraw, findByLoginName returns the new entry.
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										public void run() {
											notifyDataSetChanged();
										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					t.start();
				}
			} 
			// With no stored entry, url stays null and username stays empty for this render.
			if (book != null) {
				url = book.avatar;
				username = book.displayName;
			}
			// Each renderer is created on first use and then shared by every row of its type.
			switch (gmi.messageContentType) {
			case MsgItem.MESSAGE_CONTENT_TEXT:
				if (chatTextView == null) {
					chatTextView = new ChatTextView(mContext, this);
				}
				
				view = chatTextView.getTextView(gmi, convertItemView, url, username, dealTime(gmi.messageDate));
				break;
			case MsgItem.MESSAGE_CONTENT_IMAGE:
				if (chatPicView == null) {
					chatPicView = new ChatPicView(mContext, this);
				}
				view = chatPicView.getImageView(gmi, convertItemView, url, username, dealTime(gmi.messageDate));
				break;
			case MsgItem.MESSAGE_CONTENT_POSITION:
				if(chatPosView==null){
					chatPosView = new ChatPosView(mContext,this);
				}
				view = chatPosView.getLocationView(gmi, convertItemView, url, username, dealTime(gmi.messageDate));
				break;
				
			case MsgItem.MESSAGE_CONTENT_VOICE:
				if(chatRecordView==null){
					chatRecordView = new ChatRecordView(mContext,this);
				}
				view = chatRecordView.getRecordView(gmi, convertItemView, url, username, dealTime(gmi.messageDate));
				break;
				
			default:
				break;
			}
		}
		return view;
	}
	//处理时间
	public long dealTime(long time) {
		// -1 means that no stored time lies within 300000 of this one.
		long timeSeconds = -1;
		for (Long msgTime : times) {
			if (Math.abs(msgTime - time) < 300000) {
				timeSeconds = msgTime;
				break;
			}
		}
		// Example with times = [1000]: dealTime(1000) matches itself and returns 1000.
		// dealTime(200000) is within 300000 of 1000, so it returns -1 (no timestamp).
		// dealTime(400000) matches nothing, so it is added and returned.
		if( timeSeconds > 0 && timeSeconds != time)
			time = -1;
		else if (timeSeconds != time) 
			times.add(time);
		return time;
	}
	private UserInfoVeiw parseUserInfo(String json) {
		UserInfoVeiw infoVeiw = null;
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			// A parse failure returns null. The caller's field reads then throw, the thread's
			// catch handles it, and nothing is saved.
			infoVeiw = objectMapper.readValue(json, UserInfoVeiw.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infoVeiw;
	}
    @Override
    public boolean addItem(Object item) {
    	// A null item is rejected. Any other item is cast to GroupMessageItem and must be one.
    	if (item == null)
    		return false;
    	GroupMessageItem gmi = (GroupMessageItem)item;
    	if (mMessageList == null) {
    		mMessageList = new ArrayList<GroupMessageItem>();
    	}
    	if (gmi.messageType == MsgItem.MESSAGE_TYPE_RECEIVED)
    		mLastReceivedMessage = gmi;
		LogX.trace(TAG, "gmi: " + gmi.toString());
		mMessageList.add(gmi);
		notifyDataSetChanged();
		return true;
    }

    @Override
    public boolean removeItem(Object item){
    	// The item is removed without a refresh, and false is returned whether or not anything was
    	// removed.
    	mMessageList.remove(item);
    	return false;
    }

	/**
	 * The position-based remove and the update and clear overrides below do not touch the list and
	 * return false or 0.
	 */
	@Override
	public boolean removeItem(int position) {
		return false;
	}
	@Override
	public void removeAllItems() {
	}
	@Override
	public int updateItem(Object item) {
		return 0;
	}
	@Override
	public boolean updateItem(int postion, Object item) {
		return false;
	}
}
