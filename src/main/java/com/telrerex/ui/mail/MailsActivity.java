/*
 * Lists the cached mails in a pull-to-refresh list and opens DisplayMailActivity for the one
 * tapped. The list is filled by posting a message to a handler during onCreate, so init runs only
 * after the current creation work has finished. init copies the mails held by ChatLogManger into
 * this activity's own list, and the adapter reads only that copy. Each row shows time, subject,
 * sender, digest and a read-state label.
 */
package com.telrerex.ui.mail;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrarex.its.R;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.ui.message.ChatLogManger;
import com.telrerex.view.pulltorefresh.library.PullToRefreshListView;
import com.telrerex.vo.MailItem;

import java.util.ArrayList;
import java.util.List;

public class MailsActivity extends BaseActivity {

	private PullToRefreshListView mMailsListView;
	private ListView mRawListView;
	private List<MailItem> mMailList;
	private Handler mMailsHandler;
	private static final int MSG_INIT_MAIL_LIST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mails);
		// A Handler built with no looper binds to the current (main) thread, so the message is
		// handled after onCreate returns.
		mMailsHandler = new MailsHandler();
		mMailsHandler.sendEmptyMessage(MSG_INIT_MAIL_LIST);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initWidgetEvent() {
		mMailsListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Positions here count one extra row ahead of the mails, so position 1
						// selects mMailList index 0.
						MailItem mail = mMailList.get(position - 1);
						Bundle bundle = new Bundle();
						bundle.putSerializable("mail", mail);
						jumpToPage(DisplayMailActivity.class, bundle);
					}
				});
		super.initWidgetEvent();
	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		mMailsListView = (PullToRefreshListView) findViewById(R.id.p_mail_list_view);
		// Kept alongside the wrapper: the inner ListView that the pull-to-refresh view manages.
		mRawListView = mMailsListView.getRefreshableView();
		mMailsListView.setPullToRefreshOverScrollEnabled(false);
	}

	/**
	 * Copies the shared list, so mails added there later appear only after init runs again.
	 */
	private void init() {
		mMailList = new ArrayList<MailItem>();
		mMailList.addAll(ChatLogManger.getInstance().mailList);
		mMailsListView.setAdapter(new MailsListAdapter());
	}
	
	private class MailsListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mMailList.size();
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
			// Row views are reused; the holder stored in the tag spares repeated findViewById
			// calls.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.mail_item, null);
				holder = new ViewHolder();
				holder.pubTime = (TextView) convertView
						.findViewById(R.id.t_pub_time);
				holder.mailSender = (TextView) convertView
						.findViewById(R.id.t_mail_sender);
				holder.mailSubject = (TextView) convertView
						.findViewById(R.id.t_mail_subject);
				holder.mailDigest = (TextView) convertView
						.findViewById(R.id.t_mail_digest);
				holder.mailViewStatus = (TextView) convertView
						.findViewById(R.id.t_mail_view_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MailItem item = mMailList.get(position);

			holder.pubTime.setText(item.pubTime);
			holder.mailSubject.setText(item.mailSubject);
			holder.mailSender.setText(item.mailFromName);
			holder.mailDigest.setText(item.mailDigest);
			// Mails marked as read show "已查看"; any other readState shows "阅读全文".
			if(item.readState == MailItem.MAIL_VIEW_STATUS_READ){
				holder.mailViewStatus.setText("已查看");
			}else {
				holder.mailViewStatus.setText("阅读全文");
			}
			return convertView;
		}

	}
	private class ViewHolder {

		public TextView mailDigest;
		public TextView mailViewStatus;
		public TextView mailSender;
		public TextView mailSubject;
		public TextView pubTime;
	}
	/**
	 * Runs init when MSG_INIT_MAIL_LIST arrives; other message codes fall through to the base
	 * Handler.
	 */
	private class MailsHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case MSG_INIT_MAIL_LIST: {
				init();
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
}
