package com.telrerex.ui.message;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alrarex.its.R;
import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.fusion.ServerInfo;
import com.telrerex.server.response.AlaResponse;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.util.StringUtil;
import com.telrerex.vo.AddrBookItem;
import com.telrerex.vo.JsonResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新建会话：从好友中选择联系人，打开单聊
 */
public class CreateConversationActivity extends BaseActivity {

	private ListView mContactListView;
	private TelreRexCommonDbHelper mDbHelper;
	private List<AddrBookItem> mFriends = new ArrayList<AddrBookItem>();
	private List<Map<String, String>> mData = new ArrayList<Map<String, String>>();
	private SimpleAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_create_conversation);
		mDbHelper = new TelreRexCommonDbHelper(this);
		super.onCreate(savedInstanceState);
		mServiceTitle.setText("新建会话");
		if (mXFunc != null) {
			mXFunc.setVisibility(View.GONE);
		}

		mAdapter = new SimpleAdapter(this, mData, android.R.layout.simple_list_item_2,
				new String[] { "name", "loginName" },
				new int[] { android.R.id.text1, android.R.id.text2 });
		mContactListView.setAdapter(mAdapter);
		mContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openChat(mFriends.get(position));
			}
		});

		loadFriends();
		// 刷新好友列表
		mTelreRexManager.getMyFriend();
	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		mContactListView = (ListView) findViewById(R.id.l_contact_listview);
	}

	/**
	 * 从数据库读取好友
	 */
	private void loadFriends() {
		mFriends.clear();
		mData.clear();
		List<AddrBookItem> list = mDbHelper.findAddrBook("isFriend = 1 and (remark is null or remark='')");
		if (list != null) {
			for (AddrBookItem item : list) {
				if (StringUtil.isEmpty(item.loginName)) {
					continue;
				}
				mFriends.add(item);
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", StringUtil.isEmpty(item.displayName) ? item.loginName : item.displayName);
				map.put("loginName", item.loginName);
				mData.add(map);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 打开与该联系人的单聊
	 */
	private void openChat(AddrBookItem item) {
		Bundle bundle = new Bundle();
		bundle.putString("memberID", item.loginName + "@" + ServerInfo.SERVER_DOMAIN + "/mobile");
		bundle.putString("name", item.displayName);
		bundle.putString("userId", item.addrBookID);
		bundle.putBoolean("isUserinfo", true);
		bundle.putSerializable("contact", item);
		jumpToPage(SingleChatActivity.class, bundle, false, 0, true);
	}

	@Override
	public void handleEvent(int resultCode, AlaResponse response) {
		super.handleEvent(resultCode, response);
		if (response == null || response.getResponseEvent() != 6) {
			return;
		}
		if (analyzeAsyncResultCode(resultCode, response)) {
			saveFriends(response.getResponseContent());
			loadFriends();
		}
	}

	/**
	 * 好友数据写入数据库
	 */
	private void saveFriends(JsonResponse jr) {
		if (jr == null) {
			return;
		}
		JSONArray array = jr.getBodyArray("data");
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			if (object == null) {
				continue;
			}
			AddrBookItem item = new AddrBookItem();
			item.addrBookID = object.optString("id");
			item.loginName = object.optString("loginName");
			item.gender = object.optString("sex");
			item.displayName = object.optString("displayName");
			item.avatar = object.optString("avatar");
			item.branchId = object.optString("branchID");
			item.loginState = object.optString("loginState");
			item.mobile = object.optString("celltelephone");
			item.cellTelephone = item.mobile;
			item.email = object.optString("email");
			item.isFriend = true;
			item.contactNameEn = StringUtil.converterToFirstSpell(item.displayName);
			mDbHelper.addAddressBookItem(item);
		}
	}
}
