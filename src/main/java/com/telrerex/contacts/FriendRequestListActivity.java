/*
 * Shows the friend requests stored in the local address book and lets the user accept or reject
 * each one. Requests are fetched from the server on resume and on every pull. handleEvent passes
 * the reply to handleFriendRequest, which saves each entry with remark 101. Each rebuild of the
 * list goes through a queued MSG_INIT_REQUEST_LIST message that makes init() reload those rows.
 * Agree and reject taps store the row's id and login name in fields that handleResponse reads when
 * the server answers, and accepting also sends a system chat message to the requester.
 */
package com.telrerex.contacts;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.alrarex.its.R;
import com.telrerex.TelreRexApp;
import com.telrerex.config.PreferenceFactory;
import com.telrerex.config.UserPreference;
import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.fusion.FusionField;
import com.telrerex.fusion.ServerInfo;
import com.telrerex.iflayer.SingleChatManager;
import com.telrerex.server.response.AlaResponse;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.ui.message.ChatLogManger;
import com.telrerex.util.LogX;
import com.telrerex.view.pulltorefresh.library.PullToRefreshBase;
import com.telrerex.view.pulltorefresh.library.PullToRefreshListView;
import com.telrerex.vo.AddrBookItem;
import com.telrerex.vo.JsonResponse;
import com.telrerex.vo.MessageItem;
import com.telrerex.vo.MsgItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendRequestListActivity extends BaseActivity implements
		PullToRefreshBase.OnPullEventListener<ListView> {

	public BitmapUtils bitmapUtils;
	
	/**
	 * Holds the rows with remark 101 from the last init(). It is replaced by a new list on each
	 * reload and read directly by the adapter, which is only created inside init(), after this
	 * list has been filled.
	 */
	private List<AddrBookItem> addrList;

	private PullToRefreshListView mGroupListView;

	private ListView mRawListView;

	private FriendRequestListAdapter mAdapter;

	private TelreRexCommonDbHelper mDbHelper;

	private Handler mGroupHandler;
	private static final int MSG_INIT_REQUEST_LIST = 1;

	/**
	 * Id and login name of the row whose agree or reject button was tapped last. handleResponse
	 * reads them when the reply arrives, so a second tap before that reply makes the result apply
	 * to the later row.
	 */
	private String mAddrBookId;
	private String mLoginName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_friend_request_list);
		mGroupHandler = new MailsHandler();
		super.onCreate(savedInstanceState);
		mDbHelper = new TelreRexCommonDbHelper(this);
		// Loading goes through the handler instead of a direct init() call, so it runs on a later
		// pass of the main looper, after onCreate has finished.
		mGroupHandler.sendEmptyMessage(MSG_INIT_REQUEST_LIST);

		bitmapUtils = new BitmapUtils(mContext);
		bitmapUtils.configDefaultLoadingImage(R.drawable.default_portrait);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Asks the server for the list each time the screen comes back to the front; the answer
		// arrives through handleEvent.
		mTelreRexManager.getFriendRequestList(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
		super.onClick(v);
	}

	@Override
	protected void initWidgetEvent() {
		super.initWidgetEvent();
		initWidgetProperty();
	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		mGroupListView = (PullToRefreshListView) findViewById(R.id.p_mail_list_view);
		mRawListView = mGroupListView.getRefreshableView();
		// The divider is 10 units scaled by screen density, so a density of 2.0 gives a gap of 20
		// pixels.
		mRawListView
				.setDividerHeight((int) (10 * FusionField.deviceDensity));
		mGroupListView.setPullToRefreshOverScrollEnabled(true);
		mGroupListView.setOnPullEventListener(this);
		findViewById(R.id.b_func).setVisibility(View.GONE);
		mServiceTitle.setText("好友请求");
	}

	private void init() {
		// Matches the remark value that handleFriendRequest writes, so only stored requests are
		// listed.
		final String where = "remark = 101";
		
		addrList = mDbHelper.findAddrBook(where);
                //相应的删除聊天列表
                if(addrList.size()==0)
                {
                  ChatLogManger.getInstance().removeFriendRequestItem();	
                }
          
		// The first load creates and attaches the adapter. Later loads only notify it, because it
		// reads the freshly replaced addrList field.
		if (mAdapter == null) {
			mAdapter = new FriendRequestListAdapter();
			mGroupListView.setAdapter(mAdapter);

		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void handleEvent(int resultCode, AlaResponse response) {
		super.handleEvent(resultCode, response);
		// Only results that analyzeAsyncResultCode accepts are dispatched.
		if (analyzeAsyncResultCode(resultCode, response)) {
			int action = response.getResponseEvent();
			JsonResponse jr = response.getResponseContent();
			switch (action) {
			case 12:
				handleFriendRequest(jr);
				break;
			// Events 19 and 20 share handleResponse. The type argument, 1 or 2, decides whether
			// the row becomes a friend or is deleted.
			case 19:
				handleResponse(jr, 1);
				break;
			case 20:
				handleResponse(jr, 2);
				break;
			}
		}
	}

	private void handleFriendRequest(JsonResponse jr) {
		LogX.trace(TAG, "handleFriendRequest");
		if (jr != null) {
			JSONArray array = jr.getBodyArray("data");
			// When no array is returned, nothing is stored and the list is not reloaded.
			if (array != null) {
				AddrBookItem item = null;
				for (int i = 0; i < array.length(); i++) {
					// Each element is parsed on its own. A missing key makes getString or getInt
					// throw JSONException, which skips only that element.
					try {
						JSONObject data = (JSONObject) array.get(i);
						item = new AddrBookItem();
						item.addrBookID = data.getString("id");
						item.loginName = data.getString("loginName");
						item.gender = data.getString("sex");
						item.displayName = data.getString("displayName");
						item.avatar = data.getString("avatar");
						item.branchId = data.getString("branchID");
						// Only the value 1 counts as a friend; any other number gives false.
						item.isFriend = data.getInt("isFriend") == 1;
						item.cellTelephone = data.getString("celltelephone");
						item.userId = data.getString("userId");
						// This replaces the id read above, so the stored address-book id is the
						// userId value, which the agree and reject buttons later send.
						item.addrBookID = data.getString("userId");
						// Marks the row as a pending request so the query in init() finds it.
						item.remark = "101";
						mDbHelper.addAddressBookItem(item);
                  
						// Queued once for each stored item, and each handled message reloads the
						// whole list; three requests therefore cause three reloads.
						mGroupHandler.sendEmptyMessage(MSG_INIT_REQUEST_LIST);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}

		}

	}
    
	private void handleResponse(JsonResponse jr, final int type) {
		final String status = jr.getBodyField("status");
		// Any status other than "1" leaves the database and the list unchanged.
		if (status.equals("1")) {
			// 返回成功，改变好友的状态
			this.showToast("操作成功！");
			// A rejection removes the row. An acceptance keeps the row and marks it as a friend.
			if (type == 2) {
				mDbHelper.deleteAddrBookItem(mAddrBookId);
			} else if (type == 1) {
				mDbHelper.updateAddrBookItemToFriend(mAddrBookId);
			}

			UserPreference userPreference = (UserPreference) PreferenceFactory
					.get(PreferenceFactory.USER_PROPERTY);

			mGroupHandler.sendEmptyMessage(MSG_INIT_REQUEST_LIST);
			if (type != 1) {
				return; // 拒绝时不通知对方
			}
			MessageItem item = new MessageItem();
			item.id = 0;
			
			// 自己的资料在登录时取得(user/info)
			item.messageContent = TelreRexApp.infoVeiw.getDisplayName() + "同意加您为好友";
			// Addresses the requester by login name; for example, the login user1 becomes user1@
			// followed by SERVER_DOMAIN and /mobile.
			item.telreRexId= mLoginName+ "@" + ServerInfo.SERVER_DOMAIN + "/mobile";
			item.messageType = MsgItem.MESSAGE_TYPE_SENT;
			item.messageContentType = MsgItem.MESSAGE_CONTENT_TEXT;
			item.messageSender = userPreference.getXMPPLoginName();
			item.isfired = false;
			item.isSystem=true;
			SingleChatManager.getInstance().sendMessage(item);

		}
	}

	@Override
	public void onPullEvent(PullToRefreshBase<ListView> refreshView,
			PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
		// Sends a refresh request for every pull event the view reports, whatever its state or
		// direction.
		mTelreRexManager.getFriendRequestList(true);
	}

	private class FriendRequestListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// getItem and getItemId below return null and 0, so rows are looked up in addrList by
			// position.
			return addrList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches the child views only for new rows; recycled rows take their
			// holder from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.friend_request_item, null);
				holder = new ViewHolder();
				holder.userName = (TextView) convertView
						.findViewById(R.id.t_user_name);
				holder.portrait = (ImageView) convertView
						.findViewById(R.id.t_user_portrait);
				holder.agree = (Button) convertView.findViewById(R.id.b_agree);
				holder.reject = (Button) convertView
						.findViewById(R.id.b_reject);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final AddrBookItem item = addrList.get(position);
			// A null or empty avatar falls back to the default picture, so a recycled row does not
			// keep the previous user's image.
			if (item.avatar != null && item.avatar.length() > 0) {
				bitmapUtils.display(holder.portrait,
						item.avatar);
			} else {
				holder.portrait
						.setImageResource(R.drawable.default_portrait);
			}
			holder.userName.setText(item.displayName);
			// Listeners are set again on every bind, so a recycled row acts on the item it now
			// shows.
			holder.agree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Recorded before the request is sent so that handleResponse knows which row
					// the reply refers to.
					mAddrBookId = item.addrBookID;
					mLoginName = item.loginName;
					mTelreRexManager.agreeFriendRequest(item.addrBookID);
				}
			});
			holder.reject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mAddrBookId = item.addrBookID;
					mLoginName = item.loginName;
					mTelreRexManager.rejectFriendRequest(item.addrBookID);
				}
			});
			return convertView;
		}

	}

	private class ViewHolder {
		public TextView userName;
		public ImageView portrait;
		public Button agree;
		public Button reject;
	}

	/**
	 * Created with no looper argument in onCreate, so it runs on the main thread, and init()
	 * always touches the views on the UI thread.
	 */
	private class MailsHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			int eventCode = msg.what;
			switch (eventCode) {

			case MSG_INIT_REQUEST_LIST:
				init();
				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}
	}
}
