/*
 * Shows a read-only list of the stored messages for the member whose id arrives in the intent
 * extra "memberID". On every resume, init reloads the messages from the database, sets each one's
 * sender label, and attaches a new ChatLogAdapter. ChatLogAdapter reads rows straight from
 * mChatList and uses ViewHolder to cache each row's text views. init depends on
 * mChatHistoryListView having already been bound by initWidgetProperty.
 */
package com.telrerex.ui.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrarex.its.R;
import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.vo.MessageItem;
import com.telrerex.vo.MsgItem;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 聊天室历史记录查看
 */
public class ViewChatHistoryActivity extends BaseActivity{
	private List<MessageItem> mChatList;
	private ListView mChatHistoryListView;
	private ChatLogAdapter mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_view_chat_history);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		// Reloading on every resume picks up messages stored while the screen was in the
		// background.
		init();
		super.onResume();
	}
	private void init(){
		//init chat log list
		String jid = getIntent().getStringExtra("memberID");
		String name = getIntent().getStringExtra("name");
		// Doubling each single quote keeps the id a valid SQL string literal; for example O'Neil
		// becomes 'O''Neil'. A missing extra becomes the text "null" through String.valueOf.
		mChatList = new TelreRexCommonDbHelper(this).findSingleChatMessage(
				"telrerex_id='" + String.valueOf(jid).replace("'", "''") + "'");
		for (MessageItem messageItem : mChatList) {
			// Received messages show the name from the intent; all others show "我" ("me").
			messageItem.messageSender = messageItem.messageType == MsgItem.MESSAGE_TYPE_RECEIVED ? name : "我";
		}
		mAdapter = new ChatLogAdapter();
		mChatHistoryListView.setAdapter(mAdapter);
	}
	@Override
	protected void initWidgetEvent() {
		super.initWidgetEvent();
	}
	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		mChatHistoryListView = (ListView)findViewById(R.id.l_chat_history);
		mServiceTitle.setText("历史记录");
	}
	/**
	 * getItem and getItemId are placeholders; getView reads mChatList directly by position.
	 */
	private class ChatLogAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return mChatList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				// Row views are inflated only when there is none to recycle; the holder stored as
				// the tag lets reused rows skip findViewById.
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.chat_history_item, null);
				holder = new ViewHolder();
				holder.messageContent = (TextView)convertView.findViewById(R.id.t_message_content);
				holder.messageFrom = (TextView)convertView.findViewById(R.id.t_message_sender);
				holder.messageTime = (TextView)convertView.findViewById(R.id.t_message_time);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			MessageItem messageItem = mChatList.get(position);
			holder.messageContent.setText(messageItem.messageContent);
			holder.messageFrom.setText(messageItem.messageSender);
			// Month/day/year with a 24-hour clock; messageDate is formatted as epoch milliseconds.
			SimpleDateFormat  sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.CHINA);
			holder.messageTime.setText(sdf.format(messageItem.messageDate));
			return convertView;
		}
	}
	private class ViewHolder{
		public TextView messageContent;
		public TextView messageFrom;
		public TextView messageTime;
	}

}
