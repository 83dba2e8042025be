/*
 * Lets the user create address-book groups under the parent id from the "group_id" extra and lists
 * that parent's existing subgroups. init loads the list from the local database when a handler
 * message posted in onCreate is handled. The create button asks mTelreRexManager to add the group
 * and keeps the screen open; the title-bar function button does the same, then returns RESULT_OK
 * and finishes. When handleEvent receives event 17, it appends the name currently in the edit box
 * to the list.
 */
package com.telrerex.contacts;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrarex.its.R;
import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.fusion.FusionField;
import com.telrerex.server.response.AlaResponse;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.view.pulltorefresh.library.PullToRefreshListView;
import com.telrerex.vo.AddrBookGroup;

import java.util.List;

public class CreateAddrGroupActivity extends BaseActivity{
	private static final int MSG_INIT_GROUP_LIST = 1;
	
	private PullToRefreshListView mGroupListView;
	
	private ListView mRawListView;
	
	private EditText mGroupName;
	
	private Button mCreateBT;
	
	private List<AddrBookGroup> groupList;
	
	private TelreRexCommonDbHelper mDbHelper;
	
	private GroupListAdapter mAdapter;
	
	private String parentId;
	
	private Handler mGroupHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//分组列表异步初始化
		setContentView(R.layout.activity_new_contact_group);
		// The Handler runs on the main looper, so this message is handled only after onCreate
		// returns, when mDbHelper and the list view are already assigned.
		mGroupHandler = new MailsHandler();
		mGroupHandler.sendEmptyMessage(MSG_INIT_GROUP_LIST);
		
		mDbHelper = new TelreRexCommonDbHelper(this);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Returns RESULT_OK right after sending the request, without waiting for the event 17
		// response.
		case R.id.b_func:
			final String groupName = mGroupName.getText().toString();
			mTelreRexManager.addAddrGroup(parentId, groupName);
			setResult(RESULT_OK);
			finish();
			break;
		// Keeps the screen open; the new row appears when handleEvent receives event 17.
		case R.id.b_create:
			final String groupName2 = mGroupName.getText().toString();
			mTelreRexManager.addAddrGroup(parentId, groupName2);
			break;
		}
		super.onClick(v);
	}
	

	@Override
	protected void initWidgetEvent() {
		super.initWidgetEvent();

		mGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
			}	
		});
		
		addWidgetEventListener(mCreateBT);
	}
	
	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		
		// parentId is null when the extra is absent and is passed to addAddrGroup unchanged.
		parentId = mIntent.getStringExtra("group_id");
		
		
		mGroupListView = (PullToRefreshListView) findViewById(R.id.p_mail_list_view);
		mRawListView = mGroupListView.getRefreshableView();
		// Converts a 10-unit divider by device density, for example 10 × 2.0 = 20 pixels.
		mRawListView.setDividerHeight((int)(10 * FusionField.deviceDensity));
		mGroupListView.setPullToRefreshOverScrollEnabled(false);
		
		mGroupName = (EditText) findViewById(R.id.e_group_name);
		
		mCreateBT = (Button) findViewById(R.id.b_create);
		
		mXFunc.setText("完成");
		mXFunc.setVisibility(View.VISIBLE);
	}
	
	private void init() {
		final String groupId = getIntent().getStringExtra("group_id");
		// 转义单引号，避免拼接进查询条件时破坏语句
		String safeGroupId = groupId == null ? null : groupId.replace("'", "''");
		// A group id of a'b becomes "parentId = 'a''b'", while a null id produces "parentId =
		// 'null'".
		String where="parentId = '"+safeGroupId +"'";
		groupList = mDbHelper.findAllAddrGroup(where);
		
		mAdapter = new GroupListAdapter();
		mGroupListView.setAdapter(mAdapter);
	}
	
	private class ViewHolder {
		public TextView groupName;
	}
	
	private class MailsHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch(what) {
			case MSG_INIT_GROUP_LIST:
				CreateAddrGroupActivity.this.init();
				break;
			}
			super.handleMessage(msg);
		}
		
	}
	
	/**
	 * Backs rows directly with groupList, which init assigns before it creates this adapter.
	 */
	private class GroupListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return groupList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder = null;
			// New rows are inflated and tagged with a ViewHolder; recycled rows reuse the holder
			// so the lookup runs once per view.
			if (convertView== null){
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.personal_contact_group_item2, null);
				
				holder = new ViewHolder();
				
				holder.groupName = (TextView) convertView.findViewById(R.id.t_contact_group_name);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			AddrBookGroup it = groupList.get(position);
			holder.groupName.setText(it.groupName);
			return convertView;
		}
	}
	
	@Override
	public void handleEvent(int resultCode, AlaResponse response) {
		super.handleEvent(resultCode, response);
		
		if (analyzeAsyncResultCode(resultCode, response)) {
			final int action = response.getResponseEvent();
			response.getResponseContent();
			switch(action) {
			// The name is read from the edit box when the response arrives, so text edited since
			// the request is what gets listed.
			case 17:
				AddrBookGroup grp = new AddrBookGroup();
				grp.groupName =  mGroupName.getText().toString();
				groupList.add(grp);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
}
