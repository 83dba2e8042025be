/*
 * Lists the members of one group and lets the group owner invite more people. onCreate reads
 * groupId and owerid from the launching intent, then starts task 1, which runs the member request
 * in runTask. notifyTaskCompleted turns the reply into GroupUserView rows for the adapter. Tapping
 * a member opens their contact details, and the invite button opens user selection for this group.
 */
package com.telrerex.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.alrarex.its.R;
import com.telrerex.config.PreferenceFactory;
import com.telrerex.config.UserPreference;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.json.Jackson;
import com.telrerex.model.GroupUserView;
import com.telrerex.server.response.AlaResponse;
import com.telrerex.service.ContactsService;
import com.telrerex.service.impl.ContactsServiceImpl;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.ui.main.SelectUserActivity;
import com.telrerex.vo.AddrBookItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 群成员信息列表界面
 */
public class GroupUserListInfoActivity extends BaseActivity {
	private ListView listview;
	//返回按钮
	private Button b_back;
	// 服务标题
	private TextView t_service;
	private ContactsService contactsService = new ContactsServiceImpl();
	/**
	 * Set by runTask for task 1 and read by notifyTaskCompleted once the task ends.
	 */
	private ExtJsonForm extJsonForm;
	// 群组ID
	private String groupId = "";
	/**
	 * Holds the message of the exception caught in runTask.
	 */
	private String error = "";
	private ListDataAdapter adapter;
	private Button invitePerson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_userlist);
		listview = (ListView) this.findViewById(R.id.listview);
		b_back = (Button) this.findViewById(R.id.b_back);
		t_service = (TextView) this.findViewById(R.id.t_service);
		b_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		t_service.setText("群成员");
		Bundle extras = getIntent().getExtras();
		
		// The launching intent must carry extras with "owerid"; a null id makes the owner check
		// below throw.
		String ower = extras.getString("owerid");

		adapter = new ListDataAdapter(mContext);
		listview.setAdapter(adapter);
		// groupId has to be read before startTask, because runTask sends it as the request's
		// "groupId".
		if (this.getIntent().hasExtra("groupId")) {
			groupId = this.getIntent().getStringExtra("groupId");
		}
		startTask(1, R.string.app_in_process);
		invitePerson = (Button)findViewById(R.id.b_func);
		// The invite button is shown only when the owner id equals the signed-in member id,
		// ignoring case; otherwise it stays hidden but keeps its place in the layout.
		UserPreference prefernce = (UserPreference) PreferenceFactory
				.get(PreferenceFactory.USER_PROPERTY);
		
		//用ower来判断是否是群主
		if (ower.equalsIgnoreCase(prefernce.getMemberID())) {
			invitePerson.setVisibility(View.VISIBLE);
		}else {
			invitePerson.setVisibility(View.INVISIBLE);
		}
		invitePerson.setText("邀请");
		// Passes this group's id with the action "groupinvitation" so the selection screen knows
		// it is inviting into this group.
		invitePerson.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent  = new Intent(GroupUserListInfoActivity.this,SelectUserActivity.class);
				intent.putExtra("groupId", groupId);
				intent.setAction("groupinvitation");
				startActivity(intent);
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(GroupUserListInfoActivity.this,ContactDetailActivity.class);
				Bundle bundle = new Bundle();
				AddrBookItem item = new AddrBookItem();
				item.addrBookID=String.valueOf(adapter._listData.get(position).getId());
				item.displayName=adapter._listData.get(position).getDisplayName();
				item.avatar=adapter._listData.get(position).getAvatar();
				// isFriend 0 maps to false and any other value to true.
				if (adapter._listData.get(position).getIsFriend() == 0) {
					item.isFriend = false;
				}else {
					item.isFriend = true;
				}
				bundle.putSerializable("contact", item);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	@Override
	public void handleEvent(int returnCode, AlaResponse event) {
		super.handleEvent(returnCode, event);
		// For result code 23 the response message is only logged.
		if (returnCode == 23) {
			Log.i("add 2 group", event.getResponseMessage());
		}

	}

	@Override
	protected int runTask(int taskId) {
		int state = 1;

		// Returns 1 on success and 2 when the request throws, keeping the exception text in error.
		if (taskId == 1) {
			try {
				Map<String, String> _map = new HashMap<String, String>();
				_map.put("groupId", groupId);
				extJsonForm = contactsService.groupUserlist(mContext, _map);
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				state = 2;
			}
		} else {
			state = super.runTask(taskId);
		}
		return state;
	}

	@Override
	protected void notifyTaskCompleted(int taskId) {
		if (taskId == 1) {
			// Rows are appended, not replaced; task 1 is started only from onCreate, so the list
			// is filled once per screen.
			if (extJsonForm.getStatus() == 1) {
				adapter._listData.addAll(parseJson(extJsonForm
						.getData()));
				adapter.notifyDataSetChanged();

			}
		}
		super.notifyTaskCompleted(taskId);
	}
	/**
	 * Any parse failure is printed and an empty list is returned, so a bad reply shows no members
	 * instead of ending the screen.
	 */
	private List<GroupUserView> parseJson(String data) {
		List<GroupUserView> users= new ArrayList<GroupUserView>();
		try {
			users = Jackson.getList(new JSONArray(data), GroupUserView.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return users;
	}
	public class ListDataAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<GroupUserView> _listData = new ArrayList<GroupUserView>();
		public ListDataAdapter(Context context) {
			inflater = LayoutInflater.from(mContext);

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
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.common_group_user_item, null);

				holder.imageView = (ImageView) convertView.findViewById(R.id.user_images);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			// A loader is built on each row bind; it shows default_group while an avatar loads.
			BitmapUtils bitmapUtils = new BitmapUtils(GroupUserListInfoActivity.this);
			bitmapUtils.configDefaultLoadingImage(R.drawable.default_group);

			// Only a null avatar uses default_portrait; any other value, even an empty string, is
			// handed to the loader.
			if (_listData.get(position).getAvatar() != null) {
				bitmapUtils.display(holder.imageView, _listData.get(position).getAvatar());
			} else {
				holder.imageView.setImageResource(R.drawable.default_portrait);
			}

			holder.tv_name.setText(_listData.get(position).getDisplayName());

			return convertView;
		}

		private final class ViewHolder {
			private ImageView imageView;
			private TextView tv_name;
		}
	}
}
