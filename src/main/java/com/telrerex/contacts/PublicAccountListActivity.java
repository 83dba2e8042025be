/*
 * Keeps two lists built from the server's public-account response: every account, and only the
 * accounts marked joined. The adapter shows a copy of one list or the other, depending on manage
 * mode. mTelreRexManager.getPublicAccount() requests the data at start, on pull-to-refresh, on
 * restart and after a successful follow change. The reply arrives in handleEvent as event 4 and
 * rebuilds both lists. The manage button toggles the mode and swaps the shown list, the search box
 * filters whichever list the mode selects, and follow or unfollow requests go through attention,
 * which starts task 2 or task 1.
 */
package com.telrerex.contacts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrarex.its.R;
import com.telrerex.fusion.FusionField;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.server.response.AlaResponse;
import com.telrerex.service.ContactsService;
import com.telrerex.service.impl.ContactsServiceImpl;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.ui.news.PublicAccountPushActivity;
import com.telrerex.view.pulltorefresh.library.PullToRefreshBase;
import com.telrerex.view.pulltorefresh.library.PullToRefreshListView;
import com.telrerex.vo.JsonResponse;
import com.telrerex.vo.PublicAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the public accounts; in manage mode they can be followed or unfollowed.
 */
public class PublicAccountListActivity extends BaseActivity {
	/**
	 * The only message the handler acts on; it triggers init.
	 */
	private static final int MSG_INIT_GROUP_LIST = 1;
	private Handler mGroupHandler;
	/**
	 * Every account from the last response; shown in manage mode.
	 */
	private List<PublicAccount> groupList = new ArrayList<PublicAccount>();
	/**
	 * Only accounts whose joined flag was true, shown outside manage mode; its items are the same
	 * objects held in groupList.
	 */
	private List<PublicAccount> isjoined = new ArrayList<PublicAccount>();
	private GroupListAdapter mAdapter;
	private PullToRefreshListView mGroupListView;
	private ListView mRawListView;
	private EditText editText;
	private boolean mInManageMode = false;
	/**
	 * Set by attention before a task starts, so runTask sends the id of the row tapped most
	 * recently.
	 */
	private String publicId = "";
	private ContactsService contactsService = new ContactsServiceImpl();
	private ExtJsonForm extJsonForm;
	private String error = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_concern_account_list);
		// A Handler built here is bound to the main thread's looper, so init runs on a later pass
		// after onCreate has returned, once super.onCreate has run; init uses mGroupListView.
		mGroupHandler = new MailsHandler();
		mGroupHandler.sendEmptyMessage(MSG_INIT_GROUP_LIST);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.b_func:
			// Toggling replaces the adapter's rows with the whole list for the new mode.
			mInManageMode = !mInManageMode;
			if (mInManageMode) {
				mAdapter._listdata.clear();
				mAdapter._listdata.addAll(groupList);
			} else {
				mAdapter._listdata.clear();
				mAdapter._listdata.addAll(isjoined);
			}
			mAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
		super.onClick(v);
	}

	@Override
	protected void initWidgetEvent() {
		super.initWidgetEvent();
		mGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions reported here are one ahead of _listdata indices, so position 1 opens
				// _listdata.get(0).
				PublicAccount groupInfo = mAdapter._listdata.get(position - 1);
				Bundle bundle = new Bundle();
				bundle.putString("public_acount", groupInfo.accountID);
				bundle.putString("public_name", groupInfo.name);
				jumpToPage(PublicAccountPushActivity.class, bundle);
			}
		});
		// set refresh listview
		mGroupListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-to-refresh only sends the request; handlePublicAccount ends the
						// refresh animation when the reply arrives.
						mTelreRexManager.getPublicAccount();
					}
				});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mTelreRexManager.getPublicAccount();

	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		mGroupListView = (PullToRefreshListView) findViewById(R.id.p_mail_list_view);
		mRawListView = mGroupListView.getRefreshableView();
		// Divider height scales with screen density: on a device with density 2.0, 10 * 2.0 gives
		// 20 px.
		mRawListView.setDividerHeight((int) (10 * FusionField.deviceDensity));
		mGroupListView.setPullToRefreshOverScrollEnabled(false);
		editText = (EditText) findViewById(R.id.et_seek);
		mXFunc.setText("管理");
		mXFunc.setVisibility(View.VISIBLE);
		mServiceTitle.setText("公众号");
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Re-filters after every edit of the search text.
				searchDate(s.toString());
			}
		});

	}

	/**
	 * Matches by case-sensitive substring of the name, against the list for the current mode; an
	 * empty string matches every name, so clearing the box restores the full list.
	 */
	private void searchDate(String seek) {
		List<PublicAccount> listData = new ArrayList<PublicAccount>();
		if (mInManageMode) {
			for (int i = 0; i < groupList.size(); i++) {
				if (groupList.get(i).name.contains(seek)) {
					listData.add(groupList.get(i));
				}
			}
		} else {
			for (int i = 0; i < isjoined.size(); i++) {
				if (isjoined.get(i).name.contains(seek)) {
					listData.add(isjoined.get(i));
				}
			}

		}

		mAdapter._listdata.clear();
		mAdapter._listdata.addAll(listData);
		mAdapter.notifyDataSetChanged();
		mGroupListView.invalidate();
	}

	private void init() {
		mTelreRexManager.getPublicAccount();
		// handlePublicAccount writes into mAdapter, so the adapter must be in place before the
		// reply to this request is handled.
		mAdapter = new GroupListAdapter(mContext);
		mGroupListView.setAdapter(mAdapter);
	}

	private void handlePublicAccount(JsonResponse jr) {
		// All three lists are cleared first; if the response or its data array is null, they stay
		// empty.
		groupList.clear();
		mAdapter._listdata.clear();
		isjoined.clear();
		if (jr != null) {
			JSONArray array = jr.getBodyArray("data");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					try {
						// A JSONException, such as a missing field, skips only that entry, and the
						// rest of the array is still read.
						JSONObject object = (JSONObject) array.get(i);
						Log.i("syso", "----->" + object.toString());
						PublicAccount account = new PublicAccount();
						account.accountID = object.getString("id");
						account.name = object.getString("name");
						account.introduct = object.getString("introduct");
						account.imgUrl = object.getString("imgUrl");
						account.createaTime = object.getString("createTime");
						account.joined = object.getBoolean("joined");
						if (object.getBoolean("joined")) {
							mAdapter._listdata.add(account);
							isjoined.add(account);
						}
						groupList.add(account);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The adapter gets the full list for the mode in effect when the reply arrives.
				if (mInManageMode) {
					mAdapter._listdata.clear();
					mAdapter._listdata.addAll(groupList);
					mAdapter.notifyDataSetChanged();
				} else {
					mAdapter._listdata.clear();
					mAdapter._listdata.addAll(isjoined);
					mAdapter.notifyDataSetChanged();
				}

				mGroupListView.onRefreshComplete();
			}
		}
	}

	@Override
	public void handleEvent(int resultCode, AlaResponse response) {
		super.handleEvent(resultCode, response);
		// Only event 4, the public-account list, is handled here; other event codes are ignored by
		// this override.
		if (analyzeAsyncResultCode(resultCode, response)) {
			int action = response.getResponseEvent();
			JsonResponse jr = response.getResponseContent();
			switch (action) {
			case 4:
				handlePublicAccount(jr);
				break;
			}
		}
	}

	private class MailsHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INIT_GROUP_LIST:
				init();
				break;
			}
			super.handleMessage(msg);
		}
	}

	private class GroupListAdapter extends BaseAdapter {
		/**
		 * Holds copies of groupList or isjoined; the activity clears and refills it directly and
		 * then calls notifyDataSetChanged.
		 */
		private List<PublicAccount> _listdata = new ArrayList<PublicAccount>();
		private LayoutInflater inflater;

		public GroupListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return _listdata == null ? 0 : _listdata.size();
		}

		@Override
		public Object getItem(int position) {
			return _listdata == null ? null : _listdata
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return _listdata == null ? 0 : position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.concern_account_item,
						null);
				holder = new ViewHolder();
				holder.groupName = (TextView) convertView
						.findViewById(R.id.t_group_name);
				holder.manageButton = (TextView) convertView
						.findViewById(R.id.b_manage_concern);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PublicAccount item = _listdata.get(position);
			holder.groupName.setText(item.name);
			// A fresh listener is set on every bind, so a recycled row's button acts on the
			// position it now shows; it passes the row's joined flag, so a joined account is
			// unfollowed and any other account is followed.
			holder.manageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					attention(_listdata.get(position).accountID,
							_listdata.get(position).joined);
				}
			});
			// The follow button is visible only in manage mode; its label reads unfollow for
			// joined accounts and follow otherwise.
			if (mInManageMode) {
				holder.manageButton.setVisibility(View.VISIBLE);
				if (item.joined) {
					holder.manageButton.setText("取消关注");
				} else {
					holder.manageButton.setText("关注");

				}
			} else {
				holder.manageButton.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * 关注或取消关注公众号
	 * 
	 * @param publicId
	 * @param isAddAttention 为 true 时取消关注,否则添加关注
	 */
	public void attention(String publicId, boolean isAddAttention) {
		// Task 1 calls publicUnattention and task 2 calls publicAttention; both read the publicId
		// stored here.
		this.publicId = publicId;
		if (isAddAttention) {
			startTask(1, R.string.app_in_process);
		} else {
			startTask(2, R.string.app_in_process);
		}
	}

	@Override
	protected int runTask(int taskId) {
		// Returns 1 after an unfollow call, 3 after a follow call and 2 when either throws,
		// keeping the exception message in error.
		int result = 1;
		if (taskId == 1) {
			try {
				Map<String, String> _map = new HashMap<String, String>();
				_map.put("publicId", publicId);
				extJsonForm = contactsService.publicUnattention(mContext, _map);
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				result = 2;
			}
		} else if (taskId == 2) {
			try {
				Map<String, String> _map = new HashMap<String, String>();
				_map.put("publicId", publicId);
				extJsonForm = contactsService.publicAttention(mContext, _map);
				result = 3;
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				result = 2;
			}
		} else {
			result = super.runTask(taskId);
		}
		return result;
	}

	@Override
	protected void notifyTaskCompleted(int taskId) {
		// Handles the numbers runTask returns: for 1 and 3, a response with status 1 gives a
		// success toast and re-requests the list, and any other status gives a failure toast; 2
		// shows nothing.
		if (taskId == 1) {
			if (extJsonForm.getStatus() == 1) {
				showToast("取消成功");
				mTelreRexManager.getPublicAccount();
			} else {
				showToast("取消失败");
			}
		} else if (taskId == 2) {

		} else if (taskId == 3) {
			if (extJsonForm.getStatus() == 1) {
				showToast("添加关注成功");
				mTelreRexManager.getPublicAccount();
			} else {
				showToast("添加关注失败");
			}
		}
		super.notifyTaskCompleted(taskId);
	}

	private class ViewHolder {
		public TextView groupName;
		public TextView manageButton;
	}

}
