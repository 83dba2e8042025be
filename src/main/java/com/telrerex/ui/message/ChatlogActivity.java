/*
 * Shows the conversation list and routes taps on each entry to the matching chat, mail, request or
 * public-account screen. ChatLogHandler, created on the main thread, does the list work in order:
 * onCreate queues the init message, and onResume queues a refresh plus four server requests spaced
 * one second apart. Server replies reach handleEvent by event code, and each one is turned into
 * chat log entries through the shared ChatLogManger. Manager changes and receiver pushes in turn
 * post refresh or fetch messages while the screen is resumed. Rows without a known contact fetch
 * user info, either through a ViewHolder callback or through background task 1, and save it to the
 * local address book before redrawing.
 */
package com.telrerex.ui.message;

import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.SimpleBitmapLoadCallBack;
import com.alrarex.its.R;
import com.telrerex.config.MyReceiver;
import com.telrerex.contacts.FriendRequestListActivity;
import com.telrerex.contacts.GroupInviteListActivity;
import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.db.TelreRexContentProvider;
import com.telrerex.fusion.FusionField;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.model.UserInfoVeiw;
import com.telrerex.server.TelreRexListener;
import com.telrerex.server.TelreRexManager;
import com.telrerex.server.response.AlaResponse;
import com.telrerex.service.impl.UserServiceImpl;
import com.telrerex.ui.function.EmailListActivity;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.ui.main.MainActivity;
import com.telrerex.ui.news.PublicAccountPushActivity;
import com.telrerex.util.BitmapHelp;
import com.telrerex.util.FaceUtil;
import com.telrerex.util.LogX;
import com.telrerex.util.PreferencesUtils;
import com.telrerex.util.StringUtil;
import com.telrerex.view.SlideView;
import com.telrerex.view.TelreRexAlertDialog;
import com.telrerex.view.pulltorefresh.library.PullToRefreshBase;
import com.telrerex.view.pulltorefresh.library.PullToRefreshListView;
import com.telrerex.vo.AddrBookItem;
import com.telrerex.vo.ChatLogsItem;
import com.telrerex.vo.Group;
import com.telrerex.vo.JsonResponse;
import com.telrerex.vo.MailBox;
import com.telrerex.vo.MailItem;
import com.telrerex.vo.NewsEntity;
import com.telrerex.vo.PublicAccount;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, slide, chat-log-change and receiver listener, so onResume, getView and
 * onCreate all register this same instance.
 */
public class ChatlogActivity extends BaseActivity implements View.OnClickListener, SlideView.OnSlideListener, ChatLogChangeListener,MyReceiver.MyReceiverResponse{

	private PullToRefreshListView mChatLogListView;
	private ListView mRawListView;
	private Handler mChatLogHandler;
	/**
	 * Each what-code below maps to exactly one case in ChatLogHandler.handleMessage.
	 */
	private static final int MSG_INIT_CHATLOG_LIST = 1;
	private static final int MSG_RECEIVE_NEW_MESSAGE = 2;
	private static final int MSG_REFRESH_CHAT_LIST = 3;
	private static final int MSG_GET_FRIEND_REQUEST = 4;
	private static final int MSG_GET_MAIL_BOX_LIST = 5;  
	private static final int MSG_GET_PUBLIC_ACCOUNT = 6;
	private static final int MSG_GET_Invite_GROUP = 7;
	
	 /**
	  * Filled in onClick from the hosting MainActivity and used only to toggle the side menu.
	  */
	 private OnToggleMenu mListener;

	/**
	 * Null until init() runs on the handler, then replaced wholesale by each refresh with the
	 * manager's list; the adapter, click handlers and search all read this field at the time they
	 * run.
	 */
	private List<ChatLogsItem> mChatLogs = null;
	private ChatLogAdapter mAdapter;
	/**
	 * Remembers the one row whose slide menu is open, so onSlide can close it when another row
	 * opens.
	 */
	private SlideView mLastSlideViewWithStatusOn;
	private EditText mSearchCondition;
	private ListView mSearchListView;

	private ChatLogManger mChatLogManger;

	protected TelreRexCommonDbHelper mdbHelp;
	private ExtJsonForm extJsonForm;
	/**
	 * Holds the jid last passed to findAvatar; runTask reads it when task 1 runs in the
	 * background.
	 */
	private String loginName = "";
	/**
	 * Every ViewHolder adds itself here in its constructor so onDestroy can unregister each one
	 * from the server manager.
	 */
	private List<ViewHolder> mHolders = new ArrayList<ViewHolder>();

	public interface OnToggleMenu {
		public void onToggleMenu();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_message);
		
		// Init is queued rather than called, so init() runs after onCreate returns and ahead of
		// the refresh that onResume queues later; mAdapter therefore exists before any refresh
		// calls notifyDataSetChanged.
		mChatLogHandler = new ChatLogHandler();
		mChatLogHandler.sendEmptyMessage(MSG_INIT_CHATLOG_LIST);
		mChatLogManger = ChatLogManger.getInstance();
		mdbHelp = new TelreRexCommonDbHelper(this);

		// The static bitmapUtils shows the default portrait while an image loads and when it
		// fails; RGB_565 stores two bytes per pixel instead of the four used by ARGB_8888.
		bitmapUtils = BitmapHelp.getBitmapUtils(getApplicationContext());  
		bitmapUtils.configDefaultLoadingImage(R.drawable.default_portrait);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.default_portrait);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		super.onCreate(savedInstanceState);
		// The receiver delivers pushes to receiverMessage through this reference; onPause clears
		// it and onResume sets it again.
		MyReceiver.getInstance().response = this;   
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		// While registered, each manager change calls onChatLogChange, which queues a refresh.
		mChatLogManger.registerChatLogChangeListener(this);
		
		mChatLogHandler.sendEmptyMessage(MSG_REFRESH_CHAT_LIST);
		
		// Delays of 1 to 4 seconds space the four server requests one second apart; their replies
		// come back through handleEvent as events 12, 13, 4 and 22.
		mChatLogHandler.sendEmptyMessageDelayed(MSG_GET_FRIEND_REQUEST,1000); 
		mChatLogHandler.sendEmptyMessageDelayed(MSG_GET_MAIL_BOX_LIST,2000);  
		mChatLogHandler.sendEmptyMessageDelayed(MSG_GET_PUBLIC_ACCOUNT,3000);
		mChatLogHandler.sendEmptyMessageDelayed(MSG_GET_Invite_GROUP,4000); 
		
		MyReceiver.getInstance().response = this;
		
	}
	
	@Override
	protected void onPause() {																																								
		// Unregistering here stops onChatLogChange from posting refreshes while the screen is not
		// in front.
		mChatLogManger.unRegisterChatLogChangeListener(this);
		super.onPause();
		MyReceiver.getInstance().response = null;
	}

	@Override
	protected void onDestroy() {
		// Each holder registered itself as a manager callback in its constructor, so all of them
		// are removed before the activity goes away.
		for (ViewHolder holder : mHolders) {
			mTelreRexManager.unregisterCallback(holder);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.b_menu:
			// With no parent activity the cast gives null, so the else branch throws.
			MainActivity mainActivity = (MainActivity)getParent();
			mListener = mainActivity ;
			if(mListener != null) {
				mListener.onToggleMenu();
			} else {
				throw new IllegalArgumentException("MainActivity not implement OnToggleMenu");
				
			}
			break;
		case R.id.t_top:
			// The row buttons wired in getView only show a toast here; the actual pin and delete
			// actions run through the long-press dialog.
			showToast("置頂");
			break;
		case R.id.t_delete:
			showToast("刪除");
			break;

		case R.id.b_func:
			jumpToPage(CreateConversationActivity.class);
			break;
		}
		// Every click also reaches the base class, including the ids already handled above.
		super.onClick(v);
	}
	
	@Override
	protected void initWidgetEvent() {
		super.initWidgetEvent();
		// Chooses the target screen from chatLogType: 1 and 8 open a single chat, with 8 also
		// flagged from_pc and its title suffixed; 2 opens a group chat; 3 the mail list; 5 the
		// public-account pushes; 6 friend requests; 7 group invites. Any other type does nothing.
		mChatLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the pull-to-refresh header takes position 0
				ChatLogsItem item = mChatLogs.get(position - 1);
				item.messageUnreadNumber = 0;
				// The cleared unread count is saved before leaving, so the badge stays gone when
				// the list is reloaded from the manager.
				mdbHelp.addChatLogtMessage(item);

				switch(item.chatLogType) {
				case 1:{
					Log.i("syso", "CHAT_TYPE_SINGLE" + (String)item.name);
					Bundle budleBundle = new Bundle();
					budleBundle.putString("memberID", item.chatlogJid);
					budleBundle.putString("name", (String)item.name);
					budleBundle.putBoolean("isUserinfo", true);
					jumpToPage(SingleChatActivity.class,budleBundle);
					break;
				}
				case 8: {
					Bundle budle2 = new Bundle();
					budle2.putString("memberID", item.chatlogJid);
					budle2.putString("name", (String)item.name + " - 来自PC");
					budle2.putBoolean("isUserinfo", true);
					budle2.putBoolean("from_pc", true);
					jumpToPage(SingleChatActivity.class,budle2);
					break;
				}
				case 2:
					Bundle newbundle = new Bundle();
					newbundle.putString("groupID", item.chatlogJid);
					newbundle.putString("name", (String)item.name);
					jumpToPage(GroupChatActivity.class,newbundle);
					break;
				case 7:
					jumpToPage(GroupInviteListActivity.class);
					break;
				case 3: {					
					Bundle bundle = new Bundle();
					bundle.putString("name",(String)item.name);
					bundle.putString("infoId",item.chatlogJid);						
					jumpToPage(EmailListActivity.class,bundle);
				}
				break;
				case 6:					
					jumpToPage(FriendRequestListActivity.class);
					break;
				case 5: {					
					Bundle bundle = new Bundle();
					bundle.putString("public_acount",item.chatlogJid);		
					jumpToPage(PublicAccountPushActivity.class,bundle);
				}
				break;// 跳转到公众帐号推送
				default:
					break;
				}
			}
		});

	
		
		// Long press offers delete and a pin toggle; the toggle label depends on whether item.sort
		// is above zero.
		mRawListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

				final ChatLogsItem item = mChatLogs.get(position - 1);

				String operation;
				if(item.sort > 0) {
					operation = "取消置顶";
				} else {
					operation = "置顶";
				}

				// Order matters: the dialog's onClick treats index 0 as delete and index 1 as the
				// pin toggle.
				String[] sequence = { "删除", operation};

				TelreRexAlertDialog.Builder builder = new TelreRexAlertDialog.Builder(ChatlogActivity.this);
				TelreRexAlertDialog dialog = builder
						.setTitle("提示")
						.setAdapter(getAlertDialogListAdapter(sequence),
								new AlertDialog.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int index) {

										switch (index) {
										case 0:
											// Delete removes the stored record, lowers the global
											// unread total by this entry's count (for example 10 -
											// 3 = 7), and then drops the row locally so it
											// disappears without waiting for a refresh.
											ChatLogsItem item1 = mChatLogs.get(position - 1);
											mChatLogManger.deleteChatlogItem(item1.chatlogJid);
											MainActivity.setUnReadcount(MainActivity.unReadCount - item1.messageUnreadNumber);
											mChatLogs.remove(position - 1);
											mAdapter.notifyDataSetChanged();
											break;
										case 1:
											// Pinning sets sort to one above the sort of the entry
											// now at index 0, for example 4 -> 5; unpinning resets
											// it to 0. The value is saved, then the list is
											// re-sorted with ChatLogsItem's ordering and a refresh
											// is queued.
											if(item.sort == 0) {
												ChatLogsItem itemTop = mChatLogs.get(0);
												item.sort = itemTop.sort + 1;
											} else {
												item.sort = 0;
											}
											mdbHelp.updateChatLogItem(item);
											Collections.sort(mChatLogs);
											LogX.trace(TAG, "all logs: " + mChatLogs.toString());
											mChatLogHandler.sendEmptyMessage(MSG_REFRESH_CHAT_LIST);
											break;
										}
									}
								}).create();
				dialog.show();
				return true;
			}
		});
		
		// Only afterTextChanged does any work. Empty input hides the result list, and any other
		// input rebuilds the matches from the current mChatLogs.
		mSearchCondition.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			public void afterTextChanged(Editable s) {
				String condition = mSearchCondition.getText().toString();
				if(condition == null || condition.equals("")) {
					mSearchListView.setVisibility(View.GONE);
					return;
				}

				List<Map<String, String>> list = new ArrayList<Map<String,String>>();
				// Built in step with list, so a row position in the search results indexes
				// straight into matchedLogs; unlike the main list, there is no header offset here.
				final List<ChatLogsItem> matchedLogs = new ArrayList<ChatLogsItem>();
				for (ChatLogsItem chatLog : mChatLogs) {
					// String.contains is case-sensitive, so "ab" matches "Cabin" but not "ABC".
					if (chatLog.name.toString().contains(condition) || chatLog.lastLog.toString().contains(condition)) {
						Map<String, String> m = new HashMap<String, String>();
						m.put("log_name", chatLog.name.toString());
						m.put("last_log", chatLog.lastLog.toString());
						m.put("last_log_date", chatLog.lastLogDate);
						list.add(m);
						matchedLogs.add(chatLog);
					}
				}

				// SimpleAdapter binds the three map keys, in order, to the name, message and time
				// views of each result row.
				if(list.size() > 0) {
					String[] from = {"log_name", "last_log", "last_log_date"};
					SimpleAdapter adapter = new SimpleAdapter(ChatlogActivity.this, list,
							R.layout.chat_log_item2, from, new int[]{R.id.t_chat_name, R.id.t_last_message, R.id.t_last_message_time});
					mSearchListView.setAdapter(adapter);
					mSearchListView.setVisibility(View.VISIBLE);
					mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							
							// Here the cleared count stays in memory only, since this handler does
							// not write it to the database. Types 7 and 8 have no case in this
							// switch, so tapping them does nothing.
							ChatLogsItem item = matchedLogs.get(position);
							item.messageUnreadNumber = 0;
							switch(item.chatLogType) {
							case 1:{
								Bundle budleBundle = new Bundle();
								budleBundle.putString("memberID", item.chatlogJid);
								budleBundle.putString("name", (String)item.name);
								budleBundle.putBoolean("isUserinfo", true);
								jumpToPage(SingleChatActivity.class,budleBundle);
								break;
							}
							case 2:
								Bundle newbundle = new Bundle();
								newbundle.putString("groupID", item.chatlogJid);
								newbundle.putString("name", (String)item.name);
								jumpToPage(GroupChatActivity.class,newbundle);
								break;
							case 3:{
								Bundle bundle = new Bundle();
								bundle.putString("name",(String)item.name);
								bundle.putString("infoId",item.chatlogJid);						
								jumpToPage(EmailListActivity.class,bundle);	
								break;
							}
							
							case 5:{					
								Bundle bundle = new Bundle();
								bundle.putString("public_acount",item.chatlogJid);		
								jumpToPage(PublicAccountPushActivity.class,bundle);
							}
							break;// 跳转到公众帐号推送
							case 6:
								jumpToPage(FriendRequestListActivity.class);
								break;
							}					
						}
					});
				} else {
					mSearchListView.setVisibility(View.GONE);
				}
			}
		});

		addWidgetEventListener(mLeftFunc);
	}

	/**
	 * Builds one map per label, each with the same empty icon, so each dialog row index equals the
	 * label's index in sequence.
	 */
	public ListAdapter getAlertDialogListAdapter(String[] sequence) {

		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < sequence.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemManager", sequence[i]);
			map.put("ImageManager", R.drawable.empty);
			listItem.add(map);
		}
		return new SimpleAdapter(this, listItem,
				R.layout.alertdialog_list_item, new String[] { "ItemManager",
						"ImageManager" }, new int[] { R.id.ItemManager,
								R.id.ImageManager });
	}

	protected void initWidgetProperty() {
		super.initWidgetProperty();

		// Pull-to-refresh is turned off by both overscroll and mode. mRawListView is the inner
		// ListView that receives the long-click listener.
		mChatLogListView = (PullToRefreshListView) findViewById(R.id.l_chatlogs);
		
		mChatLogListView.setPullToRefreshOverScrollEnabled(false);
		mRawListView = mChatLogListView.getRefreshableView();

		mChatLogListView.setMode(PullToRefreshBase.Mode.DISABLED);
		
		mServiceTitle.setText("消息");

		mSearchListView = (ListView) findViewById(R.id.l_city_list);
		mSearchCondition = (EditText) findViewById(R.id.e_search_condition);

		mXFunc.setVisibility(View.GONE);
	}

	/**
	 * Must run before any refresh message, because refresh calls mAdapter.notifyDataSetChanged.
	 */
	private void init() {
		mChatLogs = new ArrayList<ChatLogsItem>();
		mAdapter = new ChatLogAdapter();
		mChatLogListView.setAdapter(mAdapter);
	}

	/**
	 * Set up in onCreate and used by getView to show item.avatar.
	 */
	public static BitmapUtils bitmapUtils;
	/**
	 * Looks the login name up in the local address book. On a miss it stores the jid and starts
	 * background task 1, whose result notifyTaskCompleted saves before redrawing. Meanwhile the
	 * method returns null, so the caller falls back to the item's own name. Each miss during
	 * getView starts another task.
	 */
	public AddrBookItem findAvatar(String jid) {   

		AddrBookItem item = mdbHelp.findByLoginName(jid);

		if(item == null) {     
		
			loginName = jid;
			startTask(1);
		} 
		
		return item;
	}

	/**
	 * Holds one row's views and also acts as a server callback: when a row has neither a cached
	 * contact nor a name, it asks for user info and stores the reply in the address book.
	 */
	private class ViewHolder implements TelreRexListener {
		public String defaultLoginName;
		public String avator;
		public TextView chatLogTitle;
		public ImageView userPortrait;
		public TextView lastMessageSnippet;
		public TextView lastMessageTime;
		public TextView unreadMessageNumber;
		public TextView deleteTV;
		public TextView topTV;
		public Context ctx;

		/**
		 * First layer of the fade-in transition used by fadeInDisplay.
		 */
		private ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(android.R.color.transparent);
		/**
		 * Field initializers run before the constructor body, so registerCallback in the
		 * constructor already has a manager.
		 */
		private TelreRexManager mTelreRexManager = TelreRexManager.getInstance(ctx);
		public BitmapUtils bitmapUtils;   
		
		/**
		 * Empty or null URLs are skipped and leave whatever portrait is already set; otherwise the
		 * loaded bitmap is shown through the fade-in callback.
		 */
		public void setAvator(String avatarUrl) {
			avator = avatarUrl;
			
			if(avator != null && avator.length() > 0) {   
				bitmapUtils.display(userPortrait, avatarUrl, new CustomBitmapLoadCallBack(this));
			}
		}

		/**
		 * The server reply arrives in handleEvent as event 21 and is handled by handleGetUserInfo.
		 */
		public void setDefaultLoginName(String defaultLoginName) {
			this.defaultLoginName = defaultLoginName;
			if(defaultLoginName != null && defaultLoginName.length() > 0) {
				mTelreRexManager.getUserInfoByLoginName(defaultLoginName); 
			}
		}

		public TelreRexManager getTelreRexManager() {
			return mTelreRexManager;
		}

		public void setTelreRexManager(TelreRexManager mTelreRexManager) {
			this.mTelreRexManager = mTelreRexManager;
		}
		/**
		 * Each holder registers with the manager and is tracked in mHolders; its bitmapUtils is
		 * configured the same way as the activity's.
		 */
		ViewHolder() {
			mTelreRexManager.registerCallback(this);
			mHolders.add(this);
			bitmapUtils = BitmapHelp.getBitmapUtils(getApplicationContext());  
			bitmapUtils.configDefaultLoadingImage(R.drawable.default_portrait);
			bitmapUtils.configDefaultLoadFailedImage(R.drawable.default_portrait);
			bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);

		}


		/**
		 * Reads the "data" object, parses it with Jackson, and copies the contact fields into a
		 * new address book entry. The save is followed by a redraw, so the next getView finds the
		 * contact through findAvatar. If parsing fails the method returns without saving.
		 */
		public void handleGetUserInfo(JsonResponse jr) {

			if(jr != null) {
				LogX.trace(TAG, jr.toString());
			}

			if(jr!=null) {
				JSONObject object;
				try {
					object = jr.getJSONObject("data");
					UserInfoVeiw infoVeiw = parseUserInfo(object.toString());
					if(infoVeiw == null) {
						return;
					}
					AddrBookItem bookItem = new AddrBookItem();
					bookItem.displayName = infoVeiw.getDisplayName();
					bookItem.signature = infoVeiw.getSignature();
					bookItem.telephone = infoVeiw.getTelephone();
					bookItem.cellTelephone = infoVeiw.getCellphone();
					bookItem.email = infoVeiw.getEmail();
					bookItem.loginName = infoVeiw.getDefaultLoginName();
					bookItem.addrBookID = infoVeiw.getId()+"";
					bookItem.avatar = infoVeiw.getAvatar();
					bookItem.defaultLoginName=infoVeiw.getDefaultLoginName();
					mdbHelp.addAddressBookItem(bookItem);
					mAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Replaces the default display step so a loaded portrait fades in; onLoading is left
		 * empty, so no progress is shown.
		 */
		public class CustomBitmapLoadCallBack extends SimpleBitmapLoadCallBack<ImageView> {

			private final ViewHolder holder;

			public CustomBitmapLoadCallBack(ViewHolder holder) {
				this.holder = holder;
			}

			@Override
			public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
					BitmapDisplayConfig config, BitmapLoadFrom from) {
				fadeInDisplay(container, bitmap);
			}

			@Override
			public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total, long current) {
			}
		}

		/**
		 * Layers a transparent drawable under the bitmap; with a duration of 0 the transition
		 * jumps straight to the bitmap.
		 */
		private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {

			final TransitionDrawable transitionDrawable =
					new TransitionDrawable(new Drawable[]{
							TRANSPARENT_DRAWABLE,
							new BitmapDrawable(imageView.getResources(), bitmap)
					});

			imageView.setImageDrawable(transitionDrawable);
			transitionDrawable.startTransition(0);
		}

		/**
		 * Returns null whenever Jackson throws, for example on malformed JSON.
		 */
		private UserInfoVeiw parseUserInfo(String json) {
			ObjectMapper objectMapper;
			UserInfoVeiw infoVeiw = null;

			try {
				objectMapper = new ObjectMapper();
				infoVeiw = objectMapper.readValue(json,
						UserInfoVeiw.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return infoVeiw;
		}


		/**
		 * Only event 21 is handled, and only when analyzeAsyncResultCode accepts the result.
		 */
		@Override
		public void handleEvent(int resultCode, AlaResponse response) {
			if(analyzeAsyncResultCode(resultCode, response)) {
				int action = response.getResponseEvent();
				JsonResponse jr = response.getResponseContent();
				switch(action) {
				case 21:
					handleGetUserInfo(jr); 
					break;
				}
			}
		}
	}
	/**
	 * Reads mChatLogs on every call, so reassigning the field and then calling
	 * notifyDataSetChanged is enough to show a new list.
	 */
	private class ChatLogAdapter extends BaseAdapter {

		public int getCount() {
			return mChatLogs.size();
		}

		public Object getItem(int position) {
			return mChatLogs.get(position);
		}

		public long getItemId(int position) {
			return 0;
		} 
		
		
		/**
		 * Recycles SlideView rows and takes their holder from the tag; new holders are created
		 * only for new rows. The title and portrait are then chosen by chatLogType.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			SlideView slideView = (SlideView)convertView;
			ViewHolder holder;

			if(slideView == null) {
				View itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.chat_log_item, null);
				slideView = new SlideView(ChatlogActivity.this);
				slideView.setContentView(itemView);
				slideView.setOnSlideListener(ChatlogActivity.this);

				holder = new ViewHolder();
				holder.ctx = ChatlogActivity.this;
				holder.chatLogTitle = (TextView)slideView.findViewById(R.id.t_chat_name);
				holder.userPortrait = (ImageView)slideView.findViewById(R.id.i_store_logo);
				holder.lastMessageSnippet = (TextView)slideView.findViewById(R.id.t_last_message);
				holder.lastMessageTime = (TextView)slideView.findViewById(R.id.t_last_message_time);
				holder.unreadMessageNumber = (TextView)slideView.findViewById(R.id.t_unread_number);
				holder.deleteTV = (TextView)slideView.findViewById(R.id.t_delete);
				holder.topTV = (TextView)slideView.findViewById(R.id.t_top);
				slideView.setTag(holder);
			} else {
				holder = (ViewHolder)slideView.getTag();
			}

			ChatLogsItem item = mChatLogs.get(position);
			item.slideView = slideView;
			// A recycled row may have been left open, so every bound row starts closed.
			item.slideView.shrink();
			
			if(item.chatLogType == 2) {
				holder.chatLogTitle.setText(item.name);
				holder.userPortrait.setImageResource(R.drawable.default_group);
			} else if (item.chatLogType == 3){				
				holder.chatLogTitle.setText("邮件");
				holder.chatLogTitle.setText(item.name);
				holder.userPortrait.setImageResource(R.drawable.office_mail);
			} else if (item.chatLogType == 4){				
				holder.chatLogTitle.setText("消息");
				holder.chatLogTitle.setText(item.name);
				holder.userPortrait.setImageResource(R.drawable.default_portrait);
			}else if (item.chatLogType == 5){					
				holder.chatLogTitle.setText(item.name);
				holder.userPortrait.setImageResource(R.drawable.default_portrait);
			}else if (item.chatLogType == 6){					
				holder.chatLogTitle.setText("好友请求");
				holder.userPortrait.setImageResource(R.drawable.default_portrait);
			}else if (item.chatLogType == 7){					
				holder.chatLogTitle.setText("群组请求");
				holder.userPortrait.setImageResource(R.drawable.default_group);
			}else {

				// Only the part before '@' is looked up, for example "u123@host" -> "u123".
				if(item.chatlogJid != null && item.chatlogJid.contains("@")) {
					String jid = item.chatlogJid.split("@")[0];
					AddrBookItem book = findAvatar(jid);
					if(book != null) {
						holder.chatLogTitle.setText(book.displayName);  
						holder.setAvator(book.avatar);
					} else {
						// Neither a cached contact nor a name: show the default portrait and ask
						// the server, whose reply is saved and triggers a redraw.
						if(StringUtil.isEmpty(item.name.toString())) {
							holder.userPortrait.setImageResource(R.drawable.default_portrait);
							holder.setDefaultLoginName(jid);
						} else {
							holder.chatLogTitle.setText(item.name.toString());
						}
					}
				}
				// Runs after the address-book branch, so a non-empty item.avatar replaces a
				// portrait set by setAvator.
				if(!StringUtil.isEmpty(item.avatar)) {
					bitmapUtils.display(holder.userPortrait, item.avatar);  
				} else {
					holder.userPortrait.setImageResource(R.drawable.default_portrait);  
				}

				// Appended to whichever title was set above, whether the contact's display name or
				// the item name.
				if(item.chatLogType == 8) {
					String title = holder.chatLogTitle.getText().toString();
					holder.chatLogTitle.setText(title + " - 办公助手");
				}
			}
			String lastLog = item.lastLog.toString();

			try {

				// Converts face codes in the last message to image spans. Any failure is logged
				// and the snippet view keeps its earlier text.
				FaceUtil faceUtil = FaceUtil.getInstance(mContext);
				SpannableStringBuilder s = (SpannableStringBuilder) faceUtil.formatTextToFace(lastLog,FaceUtil.FACE_TYPE.CHAT_TEXTVIEW);
				holder.lastMessageSnippet.setText(s);

			}catch(Exception e) {
				e.printStackTrace();
			}
			holder.lastMessageTime.setText(item.lastLogDate);

			// The badge is shown only for a positive count; zero or negative hides it.
			if(item.messageUnreadNumber > 0) {
				holder.unreadMessageNumber.setVisibility(View.VISIBLE);
				holder.unreadMessageNumber.setText(item.messageUnreadNumber + "");
			} else {
				holder.unreadMessageNumber.setVisibility(View.GONE);
			}

			holder.deleteTV.setOnClickListener(ChatlogActivity.this);
			holder.topTV.setOnClickListener(ChatlogActivity.this);
			return slideView;

		}
	}

	/**
	 * Keeps at most one row open: the previously open row closes when a different row slides, and
	 * an open status records the new row.
	 */
	public void onSlide(View view, int status) {

		if(mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}

		// status 2: the slide menu is open
		if(status == SlideView.SLIDE_STATUS_ON) {
			mLastSlideViewWithStatusOn = (SlideView)view;
		}
	}

	/**
	 * Any key closes visible search results and is consumed. Otherwise a first, non-repeated back
	 * press calls the base dialog(). The method returns true only when it closed the search list,
	 * and never calls super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if(mSearchListView.getVisibility() == View.VISIBLE) {
			mSearchListView.setVisibility(View.GONE);
			result = true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			dialog();
		}
		return result;
	}

	/**
	 * Built with the no-argument Handler constructor on the main thread, so every case runs on the
	 * UI thread where adapter updates are allowed.
	 */
	private class ChatLogHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_INIT_CHATLOG_LIST:
				init();
				break;
			case MSG_REFRESH_CHAT_LIST:
				LogX.trace(ChatlogActivity.this.TAG, "MSG_REFRESH_CHAT_LIST");
				// Swaps in the manager's current list before notifying the adapter that reads this
				// field.
				mChatLogs = ChatLogManger.getInstance().getChatLogList();
				mAdapter.notifyDataSetChanged();
				break;
			case MSG_GET_FRIEND_REQUEST:
				mTelreRexManager.getFriendRequestList(false);
				break;
			case MSG_GET_MAIL_BOX_LIST:
				mTelreRexManager.getMailBoxList();
				break;
			case MSG_GET_PUBLIC_ACCOUNT:
				mTelreRexManager.getPublicAccount();
				break;
			case MSG_GET_Invite_GROUP:
				mTelreRexManager.getGroupInvites();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}		
	}

	/**
	 * Each array element is parsed inside its own try, so an element missing a required key (id,
	 * sex, isFriend or createTime) is skipped without stopping the rest. addrBookID is assigned
	 * twice, and the value from userId is the one kept; createTime is read as epoch milliseconds.
	 */
	private void handleFriendRequest(JsonResponse jr) {
		LogX.trace(TAG, "handleFriendRequest");
		if(jr != null) {
			JSONArray array = jr.getBodyArray("data");
			if(array != null) {
				for (int i = 0; i < array.length(); i++) {					
					JSONObject object;
					try {
						object = (JSONObject)array.get(i);						
						AddrBookItem item = new AddrBookItem();
						item.addrBookID = object.getString("id");
						item.loginName = object.optString("loginName");
						item.gender = object.getString("sex");
						item.displayName = object.optString("displayName");
						item.avatar = object.optString("avatar");
						item.branchId = object.optString("branchID");
						item.isFriend = object.getInt("isFriend") == 1;
						item.cellTelephone = object.optString("celltelephone");
						item.userId = object.optString("userId");
						item.addrBookID = object.optString("userId");	
						// Specific handle type for friend request						
						item.remark = "101";
						mChatLogManger.addFriendRequestItem(item,new Date(object.getLong("createTime")));
					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}
			}
		}
	}
	/**
	 * For each mail box it requests that box's mail list; the reply comes back as event 14 and is
	 * handled by handleMailList.
	 */
	private void handleMailBoxList(JsonResponse jr) {
		LogX.trace(TAG, "handleMailBoxList");
		if(jr != null) {
			JSONArray array = jr.getBodyArray("data");
			if(array != null) {
				for (int i = 0; i < array.length(); i++) {					
					JSONObject object;
					try {
						object = (JSONObject)array.get(i);						
						MailBox mailBox = new MailBox();
						mailBox.id = object.getInt("id");
						mailBox.name = object.optString("name");
						mailBox.type = object.optString("type");
						mailBox.sendServer = object.optString("sendServer");
						mailBox.sendUseSSL = object.getInt("sendUseSSL") == 1;
						mailBox.sendPort = object.getInt("sendPort");
						mailBox.receiveServer = object.optString("receiveServer");
						mailBox.receiveUseSSL = object.getInt("receiveUseSSL") == 1;						
						mailBox.receivePort = object.getInt("receivePort");
						mailBox.email = object.optString("email");
						mailBox.password = object.optString("password");
						mailBox.createTime = object.optString("createTime");
						mTelreRexManager.getMailList(mailBox.id,1); 
					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}	
				mAdapter.notifyDataSetChanged();
			}

		}
	}
	/**
	 * The has/isNull guards leave an absent or null field at its default instead of throwing, so
	 * one partial mail entry does not abort the loop.
	 */
	private void handleMailList(JsonResponse jr) {
		LogX.trace(TAG, "handleMailList");
		if(jr != null) {
			JSONArray array = jr.getBodyArray("data");
			if(array != null) {
				for (int i = 0; i < array.length(); i++) {					
					JSONObject object;
					try {
						object = (JSONObject)array.get(i);						
						MailItem item = new MailItem();
						if(object.has("id") && !object.isNull("id"))
							item.mailMessageId = object.getInt("id");
						if(object.has("userId") && !object.isNull("userId"))
							item.userId = object.getInt("userId");
						if(object.has("mailInfoId") && !object.isNull("mailInfoId"))
							item.mailInfoId = object.getInt("mailInfoId");
						if(object.has("subject") && !object.isNull("subject"))
							item.mailSubject = object.optString("subject");
						if(object.has("content") && !object.isNull("content"))
							item.mailContent = object.optString("content");
						mChatLogManger.addMailLogItem(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}				
			}
		}
	}
	/**
	 * The delay for each joined account is its index in the whole array times 1000 ms, so joined
	 * accounts at indexes 0 and 3 are requested at 0 ms and 3000 ms; each push reply arrives as
	 * event 5.
	 */
	private void handlePublicAccount(JsonResponse jr) {
		LogX.trace(TAG, "handlePublicAccount");
		if(jr != null) {
			JSONArray array = jr.getBodyArray("data");
			if(array != null) {

				for (int i = 0; i < array.length(); i++) {					
					JSONObject object;
					try {
						object = (JSONObject)array.get(i);						
						final PublicAccount account = new PublicAccount();						
						account.accountID = object.getString("id");
						account.name = object.optString("name");
						account.introduct = object.optString("introduct");
						account.imgUrl = object.optString("imgUrl");
						account.createaTime = object.optString("createTime");
						account.joined = object.getBoolean("joined");
						if(account.joined) {
							Handler handler = new Handler(); 
							// request the pushes of joined accounts one second apart
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {	

									mTelreRexManager.getPublicAccountPush(account.accountID);
								}
							}, i*1000);							
						}																		
					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}			
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * createTime is epoch milliseconds formatted with a 12-hour hh, so 13:05 on March 2 prints as
	 * "03月02号 01:05".
	 */
	private void handleAccountPushList(JsonResponse jr){
		LogX.trace(TAG, "handleAccountPushList");	

		if(jr != null) {
			LogX.trace(TAG, jr.toString());
		}
		if(jr != null) {
			JSONArray array = jr.getBodyArray("data");
			if(array != null) {

				for (int i = 0; i < array.length(); i++) {					
					JSONObject object;
					try {
						object = (JSONObject)array.get(i);						
						NewsEntity news = new NewsEntity();
						news.entityId = object.getString("id");
						news.publicId = object.optString("publicId");
						news.newsTitle = object.optString("title");
						news.newsDigest = object.optString("content");
						Date date = new Date(object.getLong("createTime"));
						SimpleDateFormat sdf = new SimpleDateFormat("MM月dd号 hh:mm", Locale.CHINESE);
						news.createTime = sdf.format(date);
						mChatLogManger.addPublicPushItem(news);
					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}			

				mAdapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Same parsing as the holder's copy: returns null when Jackson throws.
	 */
	private UserInfoVeiw parseUserInfo(String json) {
		ObjectMapper objectMapper;
		UserInfoVeiw infoVeiw = null;

		try {
			objectMapper = new ObjectMapper();
			infoVeiw = objectMapper.readValue(json,
					UserInfoVeiw.class);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return infoVeiw;
	}

	/**
	 * The base class sees every event first; events 12, 13, 14, 4, 5 and 22 are then dispatched to
	 * their handlers.
	 */
	@Override
	public void handleEvent(int resultCode, AlaResponse response) {
		super.handleEvent(resultCode, response);
		if(analyzeAsyncResultCode(resultCode, response)) {
			int action = response.getResponseEvent();
			JsonResponse jr = response.getResponseContent();
			switch(action) {
			case 12:
				handleFriendRequest(jr); 
				break;
			case 13:
				handleMailBoxList(jr);
				break;
			case 14:
				handleMailList(jr);
				break;
			case 4:
				handlePublicAccount(jr);
				break; 
			case 5:
				handleAccountPushList(jr);
				break;
			case 22:
				handleGroupInvites(jr);
				break;
			}			
		}
	}
	
	/**
	 * The invite's "id" comes from the outer object and the details from its "group" object. Each
	 * invite is saved through the manager and added as a chat log entry.
	 */
	public void handleGroupInvites(JsonResponse jr) {
		LogX.trace(TAG,"handlegroupInviteRequest");
		if(jr != null) {	
			JSONArray array = jr.getBodyArray("data");
			if(array != null) {
				for (int i = 0; i < array.length(); i++) {					
					JSONObject object;
					try {
						object = (JSONObject)array.get(i);						
						Group item = new Group();
						item.groupID = object.getString("id");
						if (object.has("createTime") && !object.isNull("createTime")) {
							item.createTime = object.getString("createTime");
						}
						JSONObject groupObject = object.getJSONObject("group");
						if (groupObject != null) {
							if(groupObject.has("imgUrl") && !groupObject.isNull("imgUrl"))
								item.imgUrl = groupObject.optString("imgUrl");
							if(groupObject.has("introduce") && !groupObject.isNull("introduce"))
								item.introduce = groupObject.optString("introduce");
							if(groupObject.has("modifyTime") && !groupObject.isNull("modifyTime"))
								item.modifyTime = groupObject.optString("modifyTime");
							if(groupObject.has("name") && !groupObject.isNull("name"))
								item.name = groupObject.optString("name");
							if(groupObject.has("notice") && !groupObject.isNull("notice"))
								item.notice = groupObject.optString("notice");
							if(groupObject.has("type") && !groupObject.isNull("type"))
								item.type = groupObject.optString("type");
							if(groupObject.has("userCount") && !groupObject.isNull("userCount"))
								item.userCount = groupObject.optInt("userCount");
						}
						//	Specific handle type for group request						
						item.reMark = "101";
						//store Group request info to db
						mTelreRexManager.addGroupToDb(item);
						mChatLogManger.addGroupInventItem(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}
			}
		}
	}

	/**
	 * Task 1 fetches user info for loginName on the background thread and returns 1 on success. An
	 * exception falls through to super.runTask, and other task ids go straight there.
	 */
	@Override
	protected int runTask(int taskId) {
		int result = 1;
		if(taskId==1) {
			try {
				Map<String, String> _map = new HashMap<String, String>();
				_map.put("loginName", loginName);
				extJsonForm = new UserServiceImpl().getUserInfo(mContext, _map);
				return result;
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
		result = super.runTask(taskId);
		return result;
	}

	@Override  
	protected void notifyTaskCompleted(int taskId) {
		if(taskId == 1) {
			// A status other than 1 is treated as no data, so nothing is saved.
			UserInfoVeiw infoVeiw = extJsonForm.getStatus() == 1 ? parseUserInfo(extJsonForm.getData()) : null;
			if(infoVeiw != null) { 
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
				if(infoVeiw.getIsFriend() == 1) {
					bookItem.isFriend = true;
				} else {
					bookItem.isFriend = false;
				}
				mdbHelp.addAddressBookItem(bookItem);
				mAdapter.notifyDataSetChanged();				
			}
		}
		super.notifyTaskCompleted(taskId);
	}

	/**
	 * Queues a refresh instead of refreshing directly, so the list swap runs on the handler's
	 * thread.
	 */
	@Override    
	public void onChatLogChange() {
		mChatLogHandler.sendEmptyMessage(MSG_REFRESH_CHAT_LIST);
	}

	/**
	 * Type 1 asks only for friend requests after one second. Any other type asks for friend
	 * requests immediately and the remaining three at 2, 3 and 4 seconds.
	 */
	@Override
	public void receiverMessage(int type) {
		if(type == 1){
			mChatLogHandler.sendEmptyMessageDelayed(MSG_GET_FRIEND_REQUEST,1000); 
		}else{
			mChatLogHandler.sendEmptyMessageDelayed(MSG_GET_MAIL_BOX_LIST,2000);  
			mChatLogHandler.sendEmptyMessageDelayed(MSG_GET_PUBLIC_ACCOUNT,3000);
			mChatLogHandler.sendEmptyMessageDelayed(MSG_GET_Invite_GROUP,4000); 
			mChatLogHandler.sendEmptyMessage(MSG_GET_FRIEND_REQUEST);
		}		
	}
	/**
	 * Clears the saved cookie and in-memory user, resets the database through the local content
	 * provider for authority "com.telrerex", releases the client, and relaunches the app's launch
	 * activity with CLEAR_TOP.
	 */
	@Override
	public void restart() {
		PreferencesUtils.saveCookie(this,"");
		FusionField.user.clear();		

		ContentProviderClient client = getContentResolver().acquireContentProviderClient("com.telrerex");
		TelreRexContentProvider provider = (TelreRexContentProvider) client.getLocalContentProvider();
		try {
			provider.resetDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		client.release();

		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent); // Re-launch app
	}
	
	/**
	 * Safe to call from any thread because the dialog is built in runOnUiThread. Its only button
	 * dismisses the dialog and calls restart().
	 */
	public void showMessage(final String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(ChatlogActivity.this);
                builder.setMessage(message);
                builder.setTitle(getString(R.string.app_prompt));
                builder.setPositiveButton(getString(R.string.app_confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {              
                                dialog.dismiss();                                           
                                restart();                                          
                            }
                        });
                builder.create().show();

            }
        });

    }
		
}
