/*
 * Lets the user pick people from a paged, searchable, pull-to-refresh list, then either send them
 * friend requests or invite them into a group, depending on the launching intent's action. Queries
 * and sends go through startTask and runTask, and notifyTaskCompleted handles the integer each run
 * returns. A checked user is marked by a flag on its UsersView and also kept in returnValues. The
 * confirm button joins their ids into friendIds before the send task reads that field. The page
 * counter, the selection and the adapter's list are reset together whenever a fresh search starts.
 */
package com.telrerex.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.alrarex.its.R;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.json.Jackson;
import com.telrerex.model.UsersView;
import com.telrerex.pulltorefresh.library.PullToRefreshBase;
import com.telrerex.pulltorefresh.library.PullToRefreshListView;
import com.telrerex.service.UserService;
import com.telrerex.service.impl.UserServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 选择好友 添加群成员
 *
 */
public class SelectUserActivity extends BaseActivity {
	/**
	 * Intent actions that pick the mode: ADDFRIEND queries users with task 1 and sends requests
	 * with task 2, while GROUPINVITATION queries non-members with task 4 and invites them with
	 * task 3.
	 */
	public final static String ADDFRIEND = "addfriend";
	public final static String GROUPINVITATION = "groupinvitation";
	private PullToRefreshListView listView1;
	private Button b_back, b_func;
	private TextView t_service;
	private ImageView iv_seek;
	private EditText e_search_condition;
	private ListDataAdapter listDataAdapter;
	/**
	 * Users currently ticked, in selection order; cleared on every fresh search so it never holds
	 * users that are no longer listed.
	 */
	private List<UsersView> returnValues = new ArrayList<UsersView>();
	/**
	 * Next page to request; starts at 1 and only advances after a query returns at least one user.
	 */
	private int page = 1;
	private UserService userService = new UserServiceImpl();
	private ExtJsonForm extJsonForm;
	private String error = "";
	/**
	 * Comma-separated ids built by the confirm button and read by send tasks 2 and 3.
	 */
	private String friendIds = "";
	/**
	 * Stays empty unless the intent carries a groupId extra; sent with tasks 3 and 4.
	 */
	private String groupId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_user);
		initView();

		listDataAdapter = new ListDataAdapter(this);
		listView1.getRefreshableView().setAdapter(listDataAdapter);
		listView1.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position is reduced by one before indexing the adapter's list, so
						// the row at position 1 maps to the first loaded user.
						UsersView usersView = listDataAdapter._listData
								.get(position - 1);
						// A row click toggles the flag and keeps returnValues in step with it.
						if (!usersView.isCheck()) {
							usersView.setCheck(true);
							returnValues.add(usersView);
						} else {
							usersView.setCheck(false);
							returnValues.remove(usersView);
						}
						listDataAdapter.notifyDataSetChanged();
					}
				});
		// getAction() is compared directly, so the activity needs an action to be set; an action
		// other than the two constants starts no query.
		if (getIntent().getAction().equals(ADDFRIEND)) {
			startTask(1, R.string.app_in_process);
		} else if (getIntent().getAction().equals(GROUPINVITATION)) {
			if (getIntent().hasExtra("groupId")) {
				groupId = getIntent().getStringExtra("groupId");
			}
			startTask(4, R.string.app_in_process);
		}
		listView1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// 下拉刷新时从第一页重新加载
				if (listView1.getCurrentMode() == PullToRefreshBase.MODE_PULL_DOWN_TO_REFRESH) {
					page = 1;
					returnValues.clear();
					listDataAdapter._listData.clear();
					listDataAdapter.notifyDataSetChanged();
				}
				if (getIntent().getAction().equals(ADDFRIEND)) {
					startTask(1);
				} else if (getIntent().getAction().equals(GROUPINVITATION)) {
					startTask(4);
				}
			}
		});

		b_func.setText("确定");
		b_func.setVisibility(View.VISIBLE);
		b_func.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (returnValues.size() > 0) {
					friendIds = "";
					// Example: selected ids 7 and 9 give "7,9,", and the trailing comma is then
					// cut to leave "7,9".
					for (int i = 0; i < returnValues.size(); i++) {
						friendIds += returnValues.get(i).getId() + ",";
					}
					if (friendIds.length() > 0) {
						friendIds = friendIds.substring(0,
								(friendIds.length() - 1));
					}
					if (getIntent().getAction().equals(ADDFRIEND)) {// 发送添加好友请求
						startTask(2,
								R.string.app_in_process);
					} else if (getIntent().getAction().equals(GROUPINVITATION)) {// 邀请进群
						startTask(3,
								R.string.app_in_process);
					}
				}else {
					showToast("请选择人员");
				}
			}
		});

		iv_seek.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Whitespace-only input is refused, although the query sends the untrimmed text.
				if (e_search_condition.getText().toString() == null
						|| e_search_condition.getText().toString().trim()
								.length() <= 0) {
					showToast("请输入查询条件");
				} else {
					returnValues.clear();
					listDataAdapter._listData.clear();
					listDataAdapter.notifyDataSetChanged();
					page = 1;
					if (getIntent().getAction().equals(ADDFRIEND)) {
						startTask(1, R.string.app_in_process);
					} else if (getIntent().getAction().equals(GROUPINVITATION)) {
						startTask(4,
								R.string.app_in_process);
					}
				}
			}
		});
	}

	// 任务：1 查询人员，2 发送好友请求，3 邀请进群，4 查询群外人员
	// 返回：1 成功，2 失败，3 好友请求已发送，4 群邀请已发送
	@Override
	protected int runTask(int task) {
		// Both query tasks fall through to the final return of 1, so notifyTaskCompleted parses
		// their responses in the same branch.
		if (task == 1) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("name", e_search_condition.getText().toString());
				params.put("page", String.valueOf(page));
				extJsonForm = userService.userQueryuser(
						getApplicationContext(), params);
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				return 2;
			}
		} else if (task == 2) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("friendIds", friendIds);
				extJsonForm = userService.addfriendreqs(
						getApplicationContext(), params);
				// Returns 3 whatever the server status is; the status is checked later, in branch
				// 3 of notifyTaskCompleted.
				return 3;
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				return 2;
			}
		} else if (task == 3) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("userIds", friendIds);
				params.put("groupId", groupId);
				extJsonForm = userService.inviteaddgroup(mContext, params);
				// Like task 2, this returns a fixed code and leaves the status check to
				// notifyTaskCompleted.
				return 4;
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				return 2;
			}
		} else if (task == 4) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("groupId", groupId);
				params.put("name", e_search_condition.getText().toString());
				params.put("page", String.valueOf(page));
				extJsonForm = userService.queryungroupers(
						getApplicationContext(), params);
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				return 2;
			}
		} else {
			return super.runTask(task);
		}
		return 1;
	}

	@Override
	protected void notifyTaskCompleted(int task) {
		// The branches test the value runTask returned: 1 for a finished query, 2 for a caught
		// exception, 3 and 4 for the two sends.
		if (task == 1) {
			if (extJsonForm.getStatus() == 1) {
				try {
					List<UsersView> _listData = new ArrayList<UsersView>();
					_listData.addAll(Jackson.getList(
							new JSONArray(extJsonForm.getData()),
							UsersView.class));
					// An empty page leaves page unchanged, so the next pull-up asks for the same
					// page again.
					if (_listData.size() > 0) {
						page++;
						listDataAdapter._listData.addAll(_listData);
						listDataAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Ends the refresh indicator whether or not the status was 1 or parsing succeeded.
			listView1.onRefreshComplete();
		} else if (task == 2) {
			// A failure is only logged; no toast is shown.
			LogUtils.i(error);
			listView1.onRefreshComplete();
		} else if (task == 3) {
			// Only a status of 1 closes the screen; otherwise the server's message is shown and
			// the selection stays for a retry.
			if (extJsonForm.getStatus() == 1) {
				showToast("好友请求已发送");
				finish();
			} else {
				showToast(extJsonForm.getMsg());
			}

		} else if (task == 4) {

			if (extJsonForm.getStatus() == 1) {

				showToast("群邀请请求已发送");
				finish();

			} else {
				showToast(extJsonForm.getMsg());
			}
		}
		super.notifyTaskCompleted(task);
	}

	private void initView() {
		b_back = (Button) findViewById(R.id.b_back);
		t_service = (TextView) findViewById(R.id.t_service);
		b_func = (Button) findViewById(R.id.b_func);
		listView1 = (PullToRefreshListView) findViewById(R.id.listView1);
		e_search_condition = (EditText) findViewById(R.id.e_search_condition);
		iv_seek = (ImageView) findViewById(R.id.iv_seek);
		t_service.setText("选择人员");
		b_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		e_search_condition.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Emptying the search box reloads the unfiltered first page; unlike onCreate, any
				// action other than GROUPINVITATION runs query 1 here.
				if (arg0.length() == 0) {
					returnValues.clear();
					listDataAdapter._listData.clear();
					listDataAdapter.notifyDataSetChanged();
					page = 1;
					startTask(getIntent().getAction().equals(GROUPINVITATION) ? 4 : 1, R.string.app_in_process);
				}
			}
		});
	}

	/**
	 * The activity fills and clears this adapter's list directly. The constructor ignores its
	 * context; the inflater uses the activity's mContext.
	 */
	public class ListDataAdapter extends BaseAdapter {

		@SuppressWarnings("unused")
		public ListDataAdapter(Context context) {

		}

		private List<UsersView> _listData = new ArrayList<UsersView>();
		private LayoutInflater inflater = LayoutInflater.from(mContext);

		public final class ViewHolder {
			private TextView tv_username;
			private TextView tv_phone;
			private CheckBox check_username;
			private ImageView userImage;
		}

		@Override
		public int getCount() {
			return _listData == null ? 0 : _listData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return _listData == null ? null : _listData.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return _listData == null ? 0 : arg0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup arg2) {
			ViewHolder holder = null;
			// Rows are recycled: a new row caches its child views in a ViewHolder tag, and a
			// reused row reads them back.
			if (view == null) {
				holder = new ViewHolder();
				view = inflater
						.inflate(R.layout.common_contact_list_item, null);
				holder.tv_username = (TextView) view
						.findViewById(R.id.tv_username);
				holder.tv_phone = (TextView) view.findViewById(R.id.tv_phone);
				holder.check_username = (CheckBox) view
						.findViewById(R.id.check_username);
				holder.userImage = (ImageView) view
						.findViewById(R.id.userImage);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// The checkbox is set from the item's flag on every bind, because a recycled row may
			// still show another user's state.
			if (_listData.get(position).isCheck()) {
				holder.check_username.setChecked(true);
			} else {
				holder.check_username.setChecked(false);
			}
			holder.tv_username
					.setText(_listData.get(position).getDisplayName() == null ? ""
							: _listData.get(position).getDisplayName());
			holder.tv_phone
					.setText(_listData.get(position).getCelltelephone() == null ? ""
							: _listData.get(position).getCelltelephone());
			// The listener is replaced on each bind, so it captures the current position rather
			// than the one the row was first built for.
			holder.check_username.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					CheckBox check = (CheckBox) arg0;
					if (check.isChecked()) {
						_listData.get(position).setCheck(true);
						returnValues.add(_listData.get(position));
					} else {
						_listData.get(position).setCheck(false);
						returnValues.remove(_listData.get(position));
					}
					notifyDataSetChanged();
				}
			});

			return view;
		}

	}

}
