/*
 * Lists locally stored SMS records whose state equals getSmsState, here 已发送, and lets the user
 * open or delete them. initWidgetProperty loads the list from TelreRexCommonDbHelper into
 * ListDataAdapter, and onRestart reloads it whenever the screen comes back. A tap opens
 * GroupSendMessageActivity with the record's entityId. A long press offers a one-item delete
 * dialog, and each row can also be slid open to show a delete button. Both delete paths go through
 * delete, and onSlide closes the previously open row when another one slides.
 */
package com.telrerex.ui.function;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrarex.its.R;
import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.view.ListViewDtlete;
import com.telrerex.view.SlideViewDelete;
import com.telrerex.vo.SMSView;

import java.util.ArrayList;
import java.util.List;

public class SentSmsActivity extends BaseActivity implements
		SlideViewDelete.OnSlideListener {
	private int REQUEST_CODE_CHOOSE_CONTACT = 1;
	private ListViewDtlete listView;
	private ListDataAdapter listDataAdapter;
	private TelreRexCommonDbHelper commonDbHelper;
	private SlideViewDelete mLastSlideViewWithStatusOn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_draft_box);
		super.onCreate(savedInstanceState);
	}

	/**
	 * 列表显示的短信状态(草稿箱子类改为"草稿")
	 */
	protected String getSmsState() {
		return "已发送";
	}

	@Override
	protected void initWidgetEvent() {
		super.initWidgetEvent();
	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		listView = (ListViewDtlete) findViewById(R.id.listView);
		listDataAdapter = new ListDataAdapter(mContext);
		mServiceTitle.setText("已发送");
		commonDbHelper = new TelreRexCommonDbHelper(mContext);
		listDataAdapter._listData.addAll(commonDbHelper
				.getSMSDrafts(getSmsState()));
		listView.setAdapter(listDataAdapter);

		// 点击已发送短信
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(SentSmsActivity.this,
						GroupSendMessageActivity.class);
				// 传递entityId主键id
				intent.putExtra("entityId",
						listDataAdapter._listData.get(position).entityId);
				startActivityForResult(intent, REQUEST_CODE_CHOOSE_CONTACT);
			}
		});

		// 长按删除
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				List<String> list = new ArrayList<String>();
				list.add("删除");
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SentSmsActivity.this);
				builder.setTitle("操作");
				builder.setItems(list.toArray(new String[list.size()]),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Index 0 is the only entry, 删除.
								if (which == 0) {
									delete(
											listDataAdapter._listData
													.get(position).entityId, position);
								}

							}

						});
				builder.show();

				return true;
			}
		});

	}

	/**
	 * 
	 * @description 删除短信
	 */
	private void delete(String entityId, int position) {
		// The row is dropped from the adapter only after the database delete succeeds, so the list
		// and storage stay in step; position must still match the list at that moment.
		boolean isDelete = commonDbHelper.deleteSMS(entityId);
		if (isDelete) {
			listDataAdapter._listData.remove(position);
			listDataAdapter.notifyDataSetChanged();
			showToast("删除成功");
		} else {
			showToast("删除失败");
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Cleared and refilled from the database, so edits or sends made on the opened compose
		// screen show up on return.
		listDataAdapter._listData.clear();
		TelreRexCommonDbHelper commonDbHelper = new TelreRexCommonDbHelper(
				mContext);
		listDataAdapter._listData.addAll(commonDbHelper
				.getSMSDrafts(getSmsState()));
		listDataAdapter.notifyDataSetChanged();
	}

	public class ListDataAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<SMSView> _listData = new ArrayList<SMSView>();

		public ListDataAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return _listData == null ? 0 : _listData.size();
		}

		@Override
		public Object getItem(int position) {
			return _listData == null ? null : _listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return _listData == null ? 0 : position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			SlideViewDelete slideView = (SlideViewDelete) convertView;
			ViewHolder holder = null;
			// A new row wraps the inflated item in a SlideViewDelete and caches its child views in
			// a ViewHolder tag; a recycled row reuses that tag.
			if (slideView == null) {
				View itemView = inflater.inflate(R.layout.common_sms_item,
						null);
				slideView = new SlideViewDelete(SentSmsActivity.this);
				slideView.setContentView(itemView);
				holder = new ViewHolder();
				holder.deleteHolder = (ViewGroup) slideView
						.findViewById(R.id.holder);
				holder.tv_name = (TextView) slideView
						.findViewById(R.id.tv_name);
				holder.tv_time = (TextView) slideView
						.findViewById(R.id.tv_time);
				holder.tv_content = (TextView) slideView
						.findViewById(R.id.tv_content);
				slideView.setOnSlideListener(SentSmsActivity.this);
				slideView.setTag(holder);
			} else {
				holder = (ViewHolder) slideView.getTag();
			}
			final SMSView item = _listData.get(position);
			item.slideViewDelete = slideView;
			// Recycled rows may still be slid open, so every bound row is shrunk back before it
			// shows new data.
			item.slideViewDelete.shrink();
			holder.tv_content.setText(item.content);
			String name = "";
			// Names are comma-joined and the trailing comma is dropped: A and B give "A,B," and
			// then "A,B"; no recipients give an empty name.
			for (int i = 0; i < item.recipients.size(); i++) {
				name += item.recipients.get(i).displayName + ",";
			}			
			holder.tv_name.setText(name.length()>0?name.substring(0, name.length()-1):"");
			holder.tv_content.setText(item.content);
			holder.tv_time.setText(item.createTime);
			holder.deleteHolder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The captured position and entityId are those of this binding, which getView
					// refreshes on each reuse.
					delete(item.entityId, position);
				}
			});
			return slideView;
		}

		public final class ViewHolder {
			public ViewGroup deleteHolder;
			private TextView tv_name;
			private TextView tv_time;
			private TextView tv_content;
		}
	}

	@Override
	public void onSlide(View view, int status) {
		// Any row other than the one now sliding is closed, and the row that reports status 2
		// becomes the one to close next time.
		if (mLastSlideViewWithStatusOn != null
				&& mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}

		// 2：滑开状态
		if (status == 2) {
			mLastSlideViewWithStatusOn = (SlideViewDelete) view;
		}
	}
}
