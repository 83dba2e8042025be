/*
 * Lists the group invitations stored locally with remark 101 and lets the user accept or decline
 * each one. init() rebuilds the list from the database whenever a MSG_INIT_GROUP_LIST message is
 * handled. A tap stores the group id in mGroupId and sends the decision to the server. The
 * server's reply, through handleEvent, deletes that group row and triggers a reload. Accepting
 * also joins the XMPP multi-user chat room straight away, without waiting for any reply, and posts
 * a join notice to the room.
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
import com.telrerex.iflayer.GroupChatManager;
import com.telrerex.server.XMPPConnManager;
import com.telrerex.server.response.AlaResponse;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.ui.message.ChatLogManger;
import com.telrerex.view.pulltorefresh.library.PullToRefreshListView;
import com.telrerex.vo.AddrBookItem;
import com.telrerex.vo.Group;
import com.telrerex.vo.GroupMessageItem;
import com.telrerex.vo.JsonResponse;
import com.telrerex.vo.MsgItem;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class GroupInviteListActivity extends BaseActivity {

	public BitmapUtils bitmapUtils;
	
	/**
	 * The same list object is kept for the activity's whole life and is only cleared and refilled,
	 * so the adapter never sees null.
	 */
	private List<Group> addrList = new ArrayList<Group>();

	private PullToRefreshListView mGroupListView;

	private ListView mRawListView;

	private GroupInviteListAdapter mAdapter;

	private TelreRexCommonDbHelper mDbHelper;

	private Handler mGroupHandler;
	private static final int MSG_INIT_GROUP_LIST = 1;

	private String mGroupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_group_invite_list);
		mGroupHandler = new MailsHandler();
		// Queued before mDbHelper is assigned. This works because the message is handled only
		// after onCreate returns, by which time mDbHelper has been set.
		mGroupHandler.sendEmptyMessage(MSG_INIT_GROUP_LIST);
		mDbHelper = new TelreRexCommonDbHelper(this);
		super.onCreate(savedInstanceState);
		bitmapUtils = new BitmapUtils(mContext);
		bitmapUtils.configDefaultLoadingImage(R.drawable.default_group);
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
		mRawListView
				.setDividerHeight((int) (10 * FusionField.deviceDensity));
		// No pull listener is set either, so the list changes only when the database is reloaded.
		mGroupListView.setPullToRefreshOverScrollEnabled(false);
		findViewById(R.id.b_func).setVisibility(View.GONE);
		mServiceTitle.setText("群组邀请");
	}

	private void init() {
		final String where = "remark = 101";
		addrList.clear();
		addrList.addAll(mDbHelper.findChatGroup(where));
                 //相应的删除聊天列表
                if(addrList.size()==0)
                {
                  ChatLogManger.getInstance().removeGroupInviteItem();	
                }
         
		// A new adapter is attached on every reload, so the list view binds all rows again from
		// scratch.
		mAdapter = new GroupInviteListAdapter();
		mGroupListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		
	}

	@Override
	public void handleEvent(int resultCode, AlaResponse response) {
		super.handleEvent(resultCode, response);
		if (analyzeAsyncResultCode(resultCode, response)) {
			int action = response.getResponseEvent();
			JsonResponse jr = response.getResponseContent();
			switch (action) {
			// Only event 24 is handled. It answers both accept and decline, so the same deletion
			// runs for either choice.
			case 24:
				handleResponse(jr);
				break;
			}
		}
	}

	private void handleResponse(JsonResponse jr) {
		final String status = jr.getBodyField("status");
		if (status.equals("1")) {
			// 返回成功，删除该群组邀请并刷新列表
			this.showToast("操作成功！");
			// Removes the group tapped last, whichever decision was sent, since both buttons set
			// mGroupId.
			mDbHelper.deleteGroup(mGroupId);
			mGroupHandler.sendEmptyMessage(MSG_INIT_GROUP_LIST);
		}
	}

private void addGroup(String groupName, String groupID) {
		try {

			// The room address is built from the group name, not its id; for example, the name
			// team becomes team@conference. followed by SERVER_DOMAIN.
			MultiUserChat muc = new MultiUserChat(XMPPConnManager.getInstance()
					.getConnection(), groupName + "@conference."
					+ ServerInfo.SERVER_DOMAIN);
                       

			DiscussionHistory history = new DiscussionHistory();
			// Asks the room for at most 5 earlier messages when joining.
			history.setMaxStanzas(5);
			
			// Joins with the user's nickname, no password and Smack's default reply timeout. It
			// throws if the join fails or times out.
			muc.join(
					FusionField.user.getNickName(),
					null,
					history,
					SmackConfiguration.getPacketReplyTimeout());
                  
             //send the join info
                   sendJoinSystemInfo(groupName + "@conference."
						+ ServerInfo.SERVER_DOMAIN, groupName);
                    
		} catch (Exception e) {
			// Any failure in creating or joining the room is only logged. In that case the join
			// notice is skipped, because it comes after join in the same try block.
			e.printStackTrace();
		}
	}

	// 向群组发送一条【xx加入了群组】的系统消息
	private void sendJoinSystemInfo(String roomJid, String groupName) {
		GroupMessageItem item = new GroupMessageItem();
		item.id = 0;
		UserPreference userPreference = (UserPreference) PreferenceFactory
				.get(PreferenceFactory.USER_PROPERTY);
		item.messageContent = TelreRexApp.infoVeiw.getDisplayName() + "加入了群组";
		item.messageType = MsgItem.MESSAGE_TYPE_SENT;
		item.messageContentType = MsgItem.MESSAGE_CONTENT_TEXT;
		// Both the name and the id carry the full room address, as the group chat manager expects
		// to route by it.
		item.groupName = roomJid;
		item.groupId = roomJid;
		item.fromLoginName = userPreference.getXMPPLoginName();
		item.isSystem=true;
		GroupChatManager.getInstance().sendMessage(item);
	}





	/**
	 * Reuses the friend request row layout, so the name goes into the user-name text view.
	 */
	private class GroupInviteListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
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
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.friend_request_item, null);
				holder = new ViewHolder();
				holder.groupName = (TextView) convertView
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
			final Group item = addrList.get(position);
			// A null or empty image URL shows the default group picture, so a recycled row does
			// not keep an old image.
			if (item.imgUrl != null && item.imgUrl.length() > 0) {
				bitmapUtils.display(holder.portrait,
						item.imgUrl);
			} else {
				holder.portrait
						.setImageResource(R.drawable.default_group);
			}
			holder.groupName.setText(item.name);
			holder.agree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The accept decision (1) is sent, and then addGroup joins the room in the
					// same tap, before the server has answered.
					mGroupId = item.groupID;
					mTelreRexManager.handleGroupInvite(mGroupId, 1);
					//群组同意加入
					addGroup(item.name, item.groupID);
				}
			});
			holder.reject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mGroupId = item.groupID;
					// Declining sends 0 and joins nothing. The row disappears once handleResponse
					// receives the reply.
					mTelreRexManager.handleGroupInvite(mGroupId, 0);
				}
			});
			return convertView;
		}

	}

	private class ViewHolder {
		public TextView groupName;
		public ImageView portrait;
		public Button agree;
		public Button reject;
	}

	/**
	 * Created on the main thread in onCreate, so init() always rebuilds the adapter on the UI
	 * thread.
	 */
	private class MailsHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			int eventCode = msg.what;
			switch (eventCode) {

			case MSG_INIT_GROUP_LIST:
				init();
				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}
	}
}
