/*
 * Shows a group's members, passed in through the intent extra "persons", and lets the user open a
 * member's detail screen or add members through a contact chooser. When the back button is
 * pressed, it returns the current list to the caller. onCreate wires the title bar and buttons and
 * copies the incoming members into the inner adapter's _listData. The chooser's reply replaces
 * that list in onActivityResult. The back button then hands whatever list the adapter holds back
 * to the caller as the result.
 */
package com.telrerex.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.telrerex.json.ExtJsonForm;
import com.telrerex.json.Jackson;
import com.telrerex.model.GroupUserView;
import com.telrerex.service.ContactsService;
import com.telrerex.service.impl.ContactsServiceImpl;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.vo.AddrBookItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GroupUsersActivity extends BaseActivity{
	private Button b_back,b_right;
	private TextView t_service;
	private ContactsService contactsService = new ContactsServiceImpl();
	private ExtJsonForm extJsonForm;
	private ListView listview;
	/**
	 * Stays the empty string when the launching intent carries no "groupId" extra.
	 */
	private String groupId="";
	private String error="";
	private ListDataAdapter listDataAdapter;
	private static final int REQUEST_CODE_CHOOSE_CONTACT = 1;
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_userlist);
		listview = (ListView)findViewById(R.id.listview);
		b_back =(Button)findViewById(R.id.b_back);
		t_service = (TextView)findViewById(R.id.t_service);
		b_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reuses the launching intent as the result, so the caller gets back its own
				// extras plus the current "persons" list.
				getIntent().putExtra("persons",listDataAdapter._listData);
				setResult(RESULT_OK,getIntent());
				finish();
			}
		});
		
		//标题、添加群成员按钮，查看群成员信息，更新列表数据
		t_service.setText("群成员");
		b_right = (Button)findViewById(R.id.b_func);
		b_right.setText("加人");
		b_right.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("persons", listDataAdapter._listData);
				// Sends the current members to the chooser; its reply arrives in onActivityResult
				// under REQUEST_CODE_CHOOSE_CONTACT.
				jumpToPage(ChooseContactsActivity.class,bundle,true,REQUEST_CODE_CHOOSE_CONTACT,false);
			}
			
		});
		// The adapter has to exist before the list is filled below and before any of the three
		// click handlers run, since each reads its _listData.
		listDataAdapter = new ListDataAdapter(mContext);
		listview.setAdapter(listDataAdapter);
		
		//读取传入的群组Id和群成员列表
		if(getIntent().hasExtra("groupId")){
			groupId = getIntent().getStringExtra("groupId");
		}
		// Requires both extras and a "persons" entry; without them addAll receives null and
		// throws. The elements are copied into the adapter's own list rather than sharing the
		// intent's list object.
		ArrayList<AddrBookItem> persons = (ArrayList<AddrBookItem>)getIntent().getExtras().getSerializable("persons");
		listDataAdapter._listData.addAll(persons);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Intent intent = new Intent(GroupUsersActivity.this,ContactDetailActivity.class);
				Bundle bundle = new Bundle();
				// position indexes _listData directly, which matches because no header rows are
				// added to this ListView.
				AddrBookItem addrBookItem = listDataAdapter._listData.get(position);
				bundle.putSerializable("contact", addrBookItem);
				intent.putExtras(bundle);
				startActivity(intent);
				
			}
		});

	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_CHOOSE_CONTACT && data != null && data.getExtras() != null
				&& data.getExtras().containsKey("persons")) {
			// The returned list replaces the old one outright instead of being merged, so it must
			// hold the full membership.
			listDataAdapter._listData = (ArrayList<AddrBookItem>)data.getExtras().getSerializable("persons");
			listDataAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Turns a JSON array string into GroupUserView objects; on any parse failure it prints the
	 * stack trace and returns an empty list instead of throwing.
	 */
	private List<GroupUserView>  parseJson(String json){
		
		List<GroupUserView> users = new ArrayList<GroupUserView>();
		try {
			users = Jackson.getList(new JSONArray(json),GroupUserView.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return users;
		
	}
	/**
	 * The activity reads and reassigns _listData directly, so the counts and rows always follow
	 * whichever list was last assigned.
	 */
	public class ListDataAdapter extends BaseAdapter {

		private LayoutInflater inflater;// 动态布局映射
		private ArrayList<AddrBookItem> _listData;// 业务实体

		public ListDataAdapter(Context context) {
			inflater = LayoutInflater.from(mContext);
			_listData = new ArrayList<AddrBookItem>();
		}

		@Override
		public int getCount() {
			// _listData为null时返回0，防止出现异常
			return _listData == null ? 0 : _listData.size();
		}

		@Override
		public Object getItem(int position) {
			return _listData == null ? null : _listData
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change whenever the list is replaced or reordered.
			return _listData == null ? 0 : position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A null convertView means no recycled row is available, so a new one is inflated and
			// its holder stored in the tag for reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				// 根据自定义的Item布局加载布局
				convertView = inflater.inflate(R.layout.common_group_user_item,
						null);
				// 初始化组件
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.user_images);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				// 将设置好的布局保存到缓存中，并将其设置在Tag里，以便后面方便取出Tag
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A fresh BitmapUtils is built on every call; default_group is shown while an avatar
			// loads, and entries with no avatar get default_portrait instead.
			BitmapUtils bitmapUtils = new BitmapUtils(GroupUsersActivity.this);
			bitmapUtils.configDefaultLoadingImage(R.drawable.default_group);
			if (_listData.get(position).avatar != null) {
				bitmapUtils.display(holder.imageView,
						_listData.get(position).avatar);
			} else
				holder.imageView.setImageResource(R.drawable.default_portrait);
			holder.tv_name.setText(_listData.get(position).displayName);
			return convertView;
		}

		/**
		 * Caches a row's two child views so recycled rows skip findViewById.
		 */
		private final class ViewHolder {
			private ImageView imageView; // 用户头像
			private TextView tv_name; // 用户名

		}

	}

}
