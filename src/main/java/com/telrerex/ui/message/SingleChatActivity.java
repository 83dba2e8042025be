/*
 * Runs a one-to-one chat screen. It restores the stored conversation for the peer passed in the
 * intent, shows it through SingleChatAdapter, and sends text, image, voice, location and other
 * messages either through the shared SingleChatManager or, for PC targets, through
 * mTelreRexManager. Incoming messages arrive through handleEvent while the screen is resumed and
 * are posted to SingleChatHandler, which also builds the adapter and keeps the list scrolled to
 * the end. Messages flagged isfired are scheduled on the shared Timer to be removed from the log
 * and the list ten seconds after being listed. Background task 1 sends a text summary of the
 * latest sent message to contactsService, and task 2 fetches the profile of a peer missing from
 * the local database so it can be stored in the address book.
 */
package com.telrerex.ui.message;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alrarex.its.R;
import com.telrerex.TelreRexApp;
import com.telrerex.contacts.ContactDetailActivity;
import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.iflayer.HiMResponse;
import com.telrerex.iflayer.IfHiMListener;
import com.telrerex.iflayer.MessageFileTranslate;
import com.telrerex.iflayer.SingleChatManager;
import com.telrerex.iflayer.SingleChatResponse;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.model.UserInfoVeiw;
import com.telrerex.service.ContactsService;
import com.telrerex.service.impl.ContactsServiceImpl;
import com.telrerex.service.impl.UserServiceImpl;
import com.telrerex.ui.mail.NewMailActivity;
import com.telrerex.util.LogX;
import com.telrerex.util.StringUtil;
import com.telrerex.view.TelreRexAlertDialog;
import com.telrerex.vo.AddrBookItem;
import com.telrerex.vo.ChatLogsItem;
import com.telrerex.vo.MessageItem;
import com.telrerex.vo.MsgItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jackson.map.ObjectMapper;
import org.jivesoftware.smack.packet.Packet;

/**
 * 单人聊天页面
 */
public class SingleChatActivity extends ChatCommonActivity implements View.OnTouchListener, IfHiMListener {
	
	/**
	 * What codes handled by SingleChatHandler: build the adapter, show a received MessageItem, and
	 * scroll to the last row.
	 */
	private static final int MSG_INIT_CHAT_LIST = 1;
	private static final int MSG_RECEIVE_NEW_MESSAGE = 2;
	private static final int MSG_SCROLL_TO_BOTTOM = 3;
	private TextView mViewHistory;
	private ImageView mCall, mMessage;
	private TelreRexCommonDbHelper mDbHelper;
	
	// 聊天框适配器
	private SingleChatAdapter mSingleChatAdapter;
	// 单聊管理类
	private SingleChatManager mChatManager;
	// handler
	private Handler mSingleChatHandler;

	// 当前聊天人的id
	private String memberJID;
    private String name;
	private String userId = "";

	/**
	 * Backing list handed to the adapter in init; loadData fills it from the chat log before init
	 * runs.
	 */
	private ArrayList<MessageItem> messageList = new ArrayList<MessageItem>();

	/**
	 * Request code for the contact detail page opened from b_func2; onActivityResult matches it to
	 * set isUpdate.
	 */
	private int REQUEST_CODE_SELECT_PERSONAL = 1;
	private AddrBookItem person;
	private boolean isUpdate = false;
	/**
	 * Copied into text and image items, and decides in sendMessage whether delivery goes through
	 * the PC path.
	 */
	private boolean fromPc = false; //是否是发送的消息给PC.

	private ExtJsonForm extJsonForm;
	/**
	 * Assigned at the start of sendMessage so runTask(1) can build its summary from it.
	 */
	private MessageItem messageItem; //最近发送的消息
	/**
	 * Set to the exception message when task 1 fails, and logged in the taskId 2 branch of
	 * notifyTaskCompleted.
	 */
	private String error = "";
	private ContactsService contactsService = new ContactsServiceImpl();
	private AddrBookItem userid = null;
	/**
	 * Peer login name taken from memberJID when the contact is not in the local database; task 2
	 * sends it to the user service.
	 */
	private String loginName = "";
	// 阅后即焚消息的定时删除
	public Timer timer = new Timer();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSingleChatHandler = new SingleChatHandler();
		// The handler is created on the main thread, so init runs only after onCreate returns; by
		// then loadData has filled messageList and person is set, both of which init passes to the
		// adapter.
		mSingleChatHandler.sendEmptyMessage(MSG_INIT_CHAT_LIST);
		// 单聊管理类
		mChatManager = SingleChatManager.getInstance();
		// 获得传递过来的会话标识
		Bundle bundle = getIntent().getExtras();
		// memberID is the full peer JID; the part before '@' is used as the login name, e.g.
		// user01@server gives user01.
		memberJID = (String) bundle.get("memberID");

		name = (String) bundle.get("name");
		if (getIntent().hasExtra("userId")) {
			userId = (String) bundle.get("userId");
		}
		loadData();
		// 访问数据库
		mDbHelper = new TelreRexCommonDbHelper(this);
		String dn = "";
		if (memberJID != null) {
			dn = (memberJID.split("@"))[0];
		}
		// A null result means the peer is unknown locally: task 2 then fetches the profile, and
		// notifyTaskCompleted stores it and updates the title.
		person = mDbHelper.findByLoginName(dn);
		if (null == person) {
			// 联系人不存在，请求联系人信息
			loginName = dn;
			startTask(2, R.string.app_in_process);
		} else {
			this.mServiceTitle.setText("办公助手-" + person.displayName);
			name = person.displayName;
		}

		// The contact info button is shown only when the intent carries isUserinfo.
		if (!getIntent().hasExtra("isUserinfo")) {
			this.mXFunc2.setVisibility(View.GONE);
		} else {
			this.mXFunc2.setVisibility(View.VISIBLE);
			this.mXFunc2.setImageResource(R.drawable.common_user_info_btn);
		}

		if (bundle.containsKey("from_pc")) {
			fromPc = bundle.getBoolean("from_pc");
		}

		// Replaces the person found by login name; this value is what init gives the adapter and
		// what addItem reads for avatars.
		person = findAvatar(memberJID);
	}
	
	/**
	 * 加载已有数据
	 */
	public void loadData() {
		// Removing the list's own elements empties it, so a repeated call does not duplicate rows.
		messageList.removeAll(messageList);
		ArrayList<MsgItem> all = ChatLogManger.getInstance().getAllMessageByID(
				memberJID);
		if (all != null) {
			for (int i = 0; i < all.size(); i++) {
				// Items from the log are cast to MessageItem, so the log must hold that subclass.
				messageList.add((MessageItem) all.get(i));
				final MsgItem item = (MessageItem) all.get(i);
				// Each restored message flagged isfired is scheduled for deletion 10 * 1000 ms,
				// ten seconds, from now, the same delay addItem uses.
				if (item.isfired) {
					TimerTask task = new TimerTask() {
						@Override
						public void run() {

							// Timer tasks run on the Timer's background thread, so the log removal
							// happens here while the adapter change is posted to the UI thread.
							if (item != null && item.isfired) {
								ChatLogManger.getInstance().removeChatLogItem(
										item);
								SingleChatActivity.this.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mSingleChatAdapter.removeItem(item);
										mSingleChatAdapter
												.notifyDataSetChanged();
									}

								});

							}

						}

					};


					timer.schedule(task, 10 * 1000);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// Scrolls to the newest message whenever the screen returns to the front.
		this.mSingleChatHandler.sendEmptyMessage(MSG_SCROLL_TO_BOTTOM);
		// Registering only between onResume and onPause limits handleEvent deliveries to the time
		// the screen is in front.
		this.mChatManager.registerCallback(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		this.mChatManager.unRegisterCallback(this);
		super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		@SuppressWarnings("rawtypes")
		Class clazz = null;
		switch (v.getId()) {
		case R.id.t_view_history: // 查看历史记录按钮
			clazz = ViewChatHistoryActivity.class;
			Bundle history = new Bundle();
			history.putString("memberID", memberJID);
			history.putString("name", name);
			jumpToPage(clazz, history);
			break;
		case R.id.i_call:   //拨打电话
			handleCallFriend();
			break;
		case R.id.i_message:
			clazz = NewMailActivity.class;
			jumpToPage(clazz);
			break;
		case R.id.b_send: // 消息发送按钮被点击
			// An empty body returns at once, which also skips super.onClick for this click.
			if(mChatBody.getText().toString().length() != 0){
				MessageItem item = new MessageItem();
				item.id = 0;
				item.messageContent = mChatBody.getText().toString();
				item.telreRexId = memberJID;
				item.messageType = MsgItem.MESSAGE_TYPE_SENT;
				item.messageContentType = MsgItem.MESSAGE_CONTENT_TEXT;
				item.messageSender = name;
				// Takes the current burn-after-reading flag; setIsFired(false) below resets it so
				// the next message starts unflagged.
				item.isfired = isFired;
				if (fromPc)
					item.fromPc = true;
				else
					item.fromPc = false;
				sendMessage(item);
				// sendMessage already sets messageDate; this assignment replaces it with the time
				// after the send call returns.
				item.messageDate = System.currentTimeMillis();
				mChatBody.setText("");
				setIsFired(false);
			}
			else
				return;
			break;
		case R.id.b_func2: // 跳转到查看联系人信息的包
			// 转义单引号，防止名称破坏查询条件
			String escapedName = name == null ? null : name.replace("'", "''");
			ArrayList<AddrBookItem> arr = (ArrayList<AddrBookItem>) this.mDbHelper
					.findAddrBook("displayName='" + escapedName + "'");
			// Only the first contact with that display name is opened, for a result with
			// REQUEST_CODE_SELECT_PERSONAL.
			if (arr.size() > 0) {
				Bundle bundle = new Bundle();
				AddrBookItem newitem = arr.get(0);
				bundle.putSerializable("contact", newitem);
				jumpToPage(ContactDetailActivity.class, bundle, true,
						REQUEST_CODE_SELECT_PERSONAL, false);
			}
			break;
		}
		// The base class also sees every click, including ids already handled above.
		super.onClick(v);
	}

	@Override
	protected void initWidgetEvent() {
		super.initWidgetEvent();
		// Registers this activity's click handling for the three views looked up in
		// initWidgetProperty.
		addWidgetEventListener(mViewHistory);
		addWidgetEventListener(mMessage);
		addWidgetEventListener(mCall);
	}
	
	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		mViewHistory = (TextView) findViewById(R.id.t_view_history);
		mCall = (ImageView) findViewById(R.id.i_call);
		mMessage = (ImageView) findViewById(R.id.i_message);
	}

	/**
	 * @brief 拨打电话
	 */
	private void handleCallFriend(){
		// These strings are only shown as dialog rows through getAlertDialogListAdapter.
		String[] sequence={"01000000000", "13000000000" };
        new TelreRexAlertDialog.Builder(SingleChatActivity.this)
                .setTitle("请选择您要拨打的电话")
                .setAdapter(getAlertDialogListAdapter(sequence),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        }).create().show();
	}
	
	@Override
	public void sendImage(Bitmap bitmap) {
		MessageItem item = new MessageItem();
		item.id = 0;
		// If encoding the bitmap yields null, nothing is sent and the burn flag is left as it is.
		String bodyString = MessageFileTranslate.getImageString(bitmap);
		if (bodyString != null) {
			item.messageContent = bodyString;
			item.telreRexId = memberJID;
			item.messageType = MsgItem.MESSAGE_TYPE_SENT;
			item.messageContentType = MsgItem.MESSAGE_CONTENT_IMAGE;
			item.messageSender = name;
			item.messageDate = System.currentTimeMillis();
			item.isfired = isFired;
			sendMessage(item);
			this.setIsFired(false);
		}
	}

	/**
	 * 生成对话框列表的适配器
	 * 
	 * @param sequence
	 *            显示在列表项内容
	 */
	@Override
	public ListAdapter getAlertDialogListAdapter(String[] sequence) {
		// Each string becomes one row map with the text under ItemManager and a blank drawable
		// under ImageManager; SimpleAdapter binds those keys to the matching view ids in
		// alertdialog_list_item.
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < sequence.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemManager", sequence[i]);// 列表项内容
			map.put("ImageManager", R.drawable.empty);// 图标
			listItem.add(map);
		}

		return new SimpleAdapter(this, listItem,// 数据来源
				R.layout.alertdialog_list_item,// ListItem的XML布局实现
				new String[] { "ItemManager", "ImageManager" }, new int[] {

						R.id.ItemManager, R.id.ImageManager });
	}
	
	private void init() {
		// Runs from MSG_INIT_CHAT_LIST, passing the list loadData filled and the peer as chater.
		mSingleChatAdapter = new SingleChatAdapter(this, messageList);
		mSingleChatAdapter.chater = person;
		mChatListView.setAdapter(mSingleChatAdapter);
	}
	
	private void sendMessage(MessageItem item) {
		// Stored before startTask(1) because runTask(1) reads messageItem to build its summary.
		messageItem = item;
		// 为消息赋值
		item.messageDate = System.currentTimeMillis();
		startTask(1);
		// Overwrites any flag the caller set with the activity's current isFired.
		item.isfired = isFired;

		if (item.messageContentType == MsgItem.MESSAGE_CONTENT_TEXT) {
			// For text, the list shows the original item while this copy is sent; fromPc is not
			// copied onto it.
			MessageItem newItem = new MessageItem();
			newItem.id = 0;
			newItem.messageContent = item.messageContent;
			newItem.telreRexId = item.telreRexId;
			newItem.messageType = item.messageType;
			newItem.messageContentType = item.messageContentType;
			newItem.messageSender = item.messageSender;
			newItem.messageDate = item.messageDate;
			addItem(item);
			newItem.isfired = item.isfired;

			if (!item.fromPc) {
				this.mChatManager.sendMessage(newItem);// 发送面板发出的消息
			} else {
				// A PC target needs a non-empty JID; the recipient is its part before '@', and
				// message types 1 and 2 are passed as 0 and 1, while other types are not sent.
				if (StringUtil.isEmpty(item.telreRexId)) {
					throw new IllegalArgumentException("error send message to PC");
				}
				// 如果是发送到PC
				String to = item.telreRexId.substring(0,
						item.telreRexId.indexOf("@"));
				// 文字/图片
				if (newItem.messageType == 1
						|| newItem.messageType == 2) {
					mTelreRexManager.sendMessageToPC(to, newItem.messageContent,
							newItem.messageType - 1);
				}
			}
		} else if (item.messageContentType == MsgItem.MESSAGE_CONTENT_IMAGE) {

			// The encoded image is written to a file named sender_millis.jpg; the list shows the
			// stored path while the chat manager receives the encoded content still held in item.
			Date nowDate = new Date();
			String fileNameString = item.messageSender + "_" + nowDate.getTime() + ".jpg";
			String pathString = MessageFileTranslate.getInstance().storeMessageImage(item.messageContent, fileNameString);

			MessageItem newItem = new MessageItem();
			newItem.id = 0;
			newItem.messageContent = pathString;
			newItem.telreRexId = item.telreRexId;
			newItem.messageType = item.messageType;
			newItem.messageContentType = item.messageContentType;
			newItem.messageSender = item.messageSender;
			newItem.messageDate = item.messageDate;
			newItem.isfired = item.isfired;
			if (fromPc)
				newItem.fromPc = true;
			else
				newItem.fromPc = false;

			addItem(newItem);
			if (!newItem.fromPc) {
				this.mChatManager.sendMessage(item);
			} else {
				if (StringUtil.isEmpty(item.telreRexId)) {
					throw new IllegalArgumentException("error send message to PC");
				}
				// 如果是发送到PC
				String to = item.telreRexId.substring(0,
						newItem.telreRexId.indexOf("@"));
				// For a PC target the stored file path, not the encoded data, is sent with type
				// argument 1.
				mTelreRexManager.sendMessageToPC(to, newItem.messageContent, 1);
				Log.i("syso", "=====>>>>" + pathString + "    \n    " + newItem.messageContent);
			}

		} else if (item.messageContentType == MsgItem.MESSAGE_CONTENT_VOICE) {
	        MessageItem newItem = new MessageItem();
	        newItem.id = 0;
	        // Voice content is a file path; nothing is shown or sent unless the file exists and
	        // encodes to a non-empty string, after which the list keeps the path item and the
	        // encoded copy is sent.
	        File file = new File(item.messageContent);
	        if (file.exists()) {
	          String dataString = MessageFileTranslate
	              .getVoiceString(item.messageContent);
	          if (dataString != null && dataString.length() > 0) {
	            newItem.messageContent = dataString;
	            newItem.telreRexId = item.telreRexId;
	            newItem.messageType = item.messageType;
	            newItem.messageContentType = item.messageContentType;
	            newItem.messageSender = item.messageSender;
	            newItem.isfired = item.isfired;
	            newItem.messageDate = item.messageDate;
	            addItem(item);
	            this.mChatManager.sendMessage(newItem);
	          }
	        }
		} else if (item.messageContentType == MsgItem.MESSAGE_CONTENT_POSITION) {
			MessageItem newItem = new MessageItem();
			newItem.id = 0;
			// Location content has the form label=path, e.g. a=/x/map.jpg; the file at path is
			// encoded and sent as label=encoded, while the list shows the original.
			String[] parts = item.messageContent.split("=");
			File file = new File(parts[1]);
			if (file.exists()) {
				String dataString = MessageFileTranslate.getImageString(parts[1]);
				if (dataString != null && dataString.length() > 0) {
					newItem.messageContent = parts[0] + "=" + dataString;
					newItem.telreRexId = item.telreRexId;
					newItem.messageType = item.messageType;
					newItem.messageContentType = item.messageContentType;
					newItem.messageSender = item.messageSender;
					newItem.isfired = item.isfired;
					newItem.messageDate = item.messageDate;
					addItem(item);
					this.mChatManager.sendMessage(newItem);
				}
			}
		} else {
			//发送名片, 文件
			if (!item.fromPc) {
				// Cards and files are sent unchanged and are not added to the list here; only this
				// branch clears isFired itself.
				this.mChatManager.sendMessage(item);// 发送面板发出的消息
			} else {
				if (StringUtil.isEmpty(item.telreRexId)) {
					throw new IllegalArgumentException("error send message to PC");
				}
				// 如果是发送到PC
				String to = item.telreRexId.substring(0,
						item.telreRexId.indexOf("@"));

				mTelreRexManager.sendMessageToPC(to, item.messageContent, 1);
			}

			isFired = false;
		}
	}

	@Override
	public void setIsFired(boolean isfired) {
		isFired = isfired;
		// Message.obtain names this activity's handler, but sending through the worker handler
		// makes the worker the target, so it receives MSG_ISFIRED_CHANGE with "1" or "0".
		Message message = Message.obtain(this.mSingleChatHandler,
				SingleChatManager.SingleChatWorkerHandler.MSG_ISFIRED_CHANGE, isfired ? "1" : "0");
		SingleChatManager.mSingleChatWorkerHandler.sendMessage(message);

		// Keeps the title text before the first '-' and appends the marker only when flagged, e.g.
		// A-B becomes A-阅后即焚 when true or A when false.
		String title = ((String) mServiceTitle.getText()).split("-")[0];
		mServiceTitle.setText(title + (isfired ? "-阅后即焚" : ""));
	}
	
	/**
	 * 消息处理类
	 */
	private class SingleChatHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INIT_CHAT_LIST: // 初始化聊天记录
				init();
				break;
			case MSG_RECEIVE_NEW_MESSAGE: // 接收到新消息
				MessageItem mi = (MessageItem) msg.obj;
				// addItem posts this code with no object, so the null check turns that into a
				// no-op; a real message is shown only if it belongs to this peer, and its log
				// entry is saved with zero unread.
				if (msg.obj != null && msg.obj instanceof MessageItem
						&& mi.telreRexId.equalsIgnoreCase(memberJID)) {
					addItem(mi);
					ChatLogsItem item = ChatLogManger.getInstance()
							.getChatLogItemById(memberJID);
					// 数据库保存会话记录
					item.messageUnreadNumber = 0;
					mdbHelp.addChatLogtMessage(item);
				}
				break;
			case MSG_SCROLL_TO_BOTTOM:
				// Dropping queued duplicates makes several requests in a row scroll once.
				removeMessages(MSG_SCROLL_TO_BOTTOM);
				// Selecting the position equal to the item count lands on the last row.
				mChatListView.setSelection(mSingleChatAdapter.getCount());
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * 每条消息显示到列表
	 */
	private boolean addItem(final MessageItem mi) {
	    // Items without a packet id get a fresh one from Smack's Packet.nextID.
	    if (StringUtil.isEmpty(mi.packetId)) {
	      mi.packetId = Packet.nextID();
	    }
	    // Every listed item takes the peer's avatar, sent ones included.
	    if(null != person) {
	      mi.image = person.avatar;
	    }
		boolean isAddSuccess = mSingleChatAdapter.addItem(mi);
		mSingleChatAdapter.notifyDataSetChanged();

		// The item is also recorded in the shared chat log, from which loadData restores the
		// conversation.
		ChatLogManger.getInstance().addChatLogItem(mi, true);
		
		this.mSingleChatHandler.sendEmptyMessage(MSG_SCROLL_TO_BOTTOM);
		this.mSingleChatHandler.sendEmptyMessage(MSG_RECEIVE_NEW_MESSAGE);
		// A removal task is scheduled for every item, but it acts only if the item is flagged
		// isfired when it runs ten seconds later.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {

				if (mi != null && mi.isfired) {
					ChatLogManger.getInstance().removeChatLogItem(mi);
					SingleChatActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mSingleChatAdapter.removeItem(mi);
							mSingleChatAdapter.notifyDataSetChanged();
						}

					});

				}

			}

		};

		timer.schedule(task, 10 * 1000);
		return isAddSuccess;
	}
	
	@Override
	public void handleEvent(int resultCode, HiMResponse response) {
		// Other response types are ignored; a message is handed to the handler so the list changes
		// on the handler's thread.
		if(response instanceof SingleChatResponse) {
			SingleChatResponse singleChatResponse = (SingleChatResponse)response;
			MessageItem mi = singleChatResponse.getResponseMessage();
			if(mi != null) {
				LogX.trace(TAG, "receive message: " + mi.messageContent);
				Message message = Message.obtain(this.mSingleChatHandler, MSG_RECEIVE_NEW_MESSAGE, mi);
				mSingleChatHandler.sendMessage(message);
			}
		}
	}

	/**
	 * 发送地址信息
	 */
	@Override
	public void sendLocation(String body) {
		// body must be label=path; nothing is sent if the file at path does not exist.
		String[] parts = body.split("=");
		File file = new File(parts[1]);
		if (file.exists()) {
			MessageItem item = new MessageItem();
			item.messageContent = body;
			item.id = 0;
			item.telreRexId = memberJID;
			item.messageType = MsgItem.MESSAGE_TYPE_SENT;
			item.messageContentType = MsgItem.MESSAGE_CONTENT_POSITION;
			item.messageSender = name;
			item.messageDate = System.currentTimeMillis();
			this.sendMessage(item);
		}
	}

	@Override
	public void sendVoiceMessage() {
		// voiceName is cleared after sending so the same recording is not sent twice; if the file
		// is missing it is kept.
		File file = new File(voiceName);
	    if (file.exists()) {
	      MessageItem item = new MessageItem();
	      item.messageContent = voiceName;
	      item.id = 0;
	      item.telreRexId = memberJID;
	      item.messageType = MsgItem.MESSAGE_TYPE_SENT;
	      item.messageContentType = MsgItem.MESSAGE_CONTENT_VOICE;
	      item.messageSender = name;
	      item.messageDate = System.currentTimeMillis();
	      sendMessage(item);
	      voiceName = null;
	    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { // 处理联系人详情返回
		super.onActivityResult(requestCode, resultCode, data);
		// isUpdate is set only here, recording that the contact detail page returned RESULT_OK.
		if (requestCode == REQUEST_CODE_SELECT_PERSONAL
				&& resultCode == Activity.RESULT_OK) {
			isUpdate = true;
		}
	}

	@Override
	protected int runTask(int taskId) {
		// Return codes: 1 when the summary was sent, 2 when that failed, 3 when the profile was
		// fetched, matching the branch of notifyTaskCompleted that parses it; other ids and a
		// failed fetch defer to the base class.
		int ret = 1;
		if (taskId == 1) {
			try {
				Map<String, String> _map = new HashMap<String, String>();
				// The summary is the user's display name followed by the text, or a fixed phrase
				// for image, location, card and voice; other types add no message key.
				if (messageItem.messageContentType == MsgItem.MESSAGE_CONTENT_TEXT)
					_map.put("message", TelreRexApp.infoVeiw.getDisplayName()
							+ ":" + messageItem.messageContent);
				else if (messageItem.messageContentType == MsgItem.MESSAGE_CONTENT_IMAGE)
					_map.put("message", TelreRexApp.infoVeiw.getDisplayName() + "发来一张图片");
				else if (messageItem.messageContentType == MsgItem.MESSAGE_CONTENT_POSITION)
					_map.put("message", TelreRexApp.infoVeiw.getDisplayName() + "发来一个位置");
				else if (messageItem.messageContentType == MsgItem.MESSAGE_CONTENT_VCARD)
					_map.put("message", TelreRexApp.infoVeiw.getDisplayName() + "发来一张名片");
				else if (messageItem.messageContentType == MsgItem.MESSAGE_CONTENT_VOICE)
					_map.put("message", TelreRexApp.infoVeiw.getDisplayName() + "发来一段语音");
				_map.put("loginName", person.loginName);

				extJsonForm = contactsService.sendMessage(mContext, _map);

			} catch (Exception e) {

				e.printStackTrace();
				error = e.getMessage();
				ret = 2;

			}
		} else if (taskId == 2) {// 获取用户信息
			try {
				Map<String, String> _map = new HashMap<String, String>();
				_map.put("loginName", loginName);
				extJsonForm = new UserServiceImpl().getUserInfo(mContext, _map);
				ret = 3;

			} catch (Exception e) {

				e.printStackTrace();
				ret = super.runTask(taskId);

			}

		} else {

			ret = super.runTask(taskId);

		}
		return ret;
	}

	@Override
	protected void notifyTaskCompleted(int taskId) {
		if(taskId == 1){
			// Status 1 from the send only produces a log line.
			if (extJsonForm.getStatus() == 1) {
				Log.i("syso", "------>");
			}
		}else if (taskId == 2) {
			Log.i("syso","------>"+error);
		}
		else if (taskId == 3) {

			// 解析获取信息(Json-->UserInfoVeiw)
			UserInfoVeiw infoVeiw = extJsonForm.getStatus() == 1 ? parseUserInfo(extJsonForm.getData()) : null;
			if (infoVeiw != null) {
				// 向表中插入数据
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

				// The integer flag 1 maps to true and any other value to false.
				if (infoVeiw.getIsFriend() == 1)
					bookItem.isFriend = true;
				else
					bookItem.isFriend = false;
				// Stores the fetched contact, then shows its display name as the title and uses it
				// as the sender name for later messages.
				mdbHelp.addAddressBookItem(bookItem);
				// 改变标题
				this.mServiceTitle.setText(bookItem.displayName);
				name = bookItem.displayName;
			}
		}
		super.notifyTaskCompleted(taskId);
	}


	/**
	 * 解析用户信息
	 * 
	 * @param json
	 * @return UserInfoVeiw，解析失败时为null
	 */
	private UserInfoVeiw parseUserInfo(String json) {
		UserInfoVeiw infoVeiw = null;
		try {
			// Jackson maps the JSON object onto UserInfoVeiw; any exception is printed and null is
			// returned.
			ObjectMapper objectMapper = new ObjectMapper();
			infoVeiw = objectMapper.readValue(json,
					com.telrerex.model.UserInfoVeiw.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infoVeiw;
	}
}
