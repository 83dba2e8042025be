/*
 * Shows the company directory as an expandable department tree, with a name search that pages
 * through matching users. Numbered background tasks do the loading: runTask does the network work
 * and returns a result code, and notifyTaskCompleted updates the views for that code. On start,
 * task 1 fetches the top department, and its result starts task 10, which loads that department's
 * members into the tree. Department children are fetched lazily by task 11 the first time a row is
 * opened. Search results go into ListDataAdapter through task 12. Tapping a person in either list
 * opens SingleChatActivity.
 */
package com.telrerex.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.SimpleBitmapLoadCallBack;
import com.alrarex.its.R;
import com.telrerex.fusion.ServerInfo;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.json.Jackson;
import com.telrerex.model.BranchView;
import com.telrerex.model.UsersView;
import com.telrerex.pulltorefresh.library.PullToRefreshBase;
import com.telrerex.pulltorefresh.library.PullToRefreshListView;
import com.telrerex.service.ContactsService;
import com.telrerex.service.UserService;
import com.telrerex.service.impl.ContactsServiceImpl;
import com.telrerex.service.impl.UserServiceImpl;
import com.telrerex.tree.TreeElement;
import com.telrerex.tree.TreeView;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.ui.message.SingleChatActivity;
import com.telrerex.util.LogX;
import com.telrerex.vo.AddrBookItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;

/**
 * 企业通讯录Activity
 */
public class EnterpriseArchitectureActivity extends BaseActivity {
	private TreeView listView;
	/**
	 * Root-level rows for the tree; task 10 replaces this list, and a tree pull-to-refresh clears
	 * it.
	 */
	private List<TreeElement> _listData = new ArrayList<TreeElement>();
	/**
	 * Children fetched by task 11 for the row being opened; they are added to the tree's full
	 * element pool.
	 */
	private List<TreeElement> _tempData = new ArrayList<TreeElement>();
	private BranchView branchView; // 顶级部门
	/**
	 * Shared by tasks 1 and 12, so each result branch reads whichever response was stored last.
	 */
	private ExtJsonForm extJsonForm;
	private ContactsService contactsService = new ContactsServiceImpl();
	private UserService userService = new UserServiceImpl();
	/**
	 * Message of the last failed task; it is logged when result 2 arrives.
	 */
	private String error = "";

	private ListView mRawListView;
	/**
	 * mParentId, mPosition and mElement record the clicked department between starting task 11 and
	 * handling its result.
	 */
	private String mParentId; // 查询父级
	private int mPosition;
	private TreeElement mElement;

	private EditText mSearchCondition;
	private PullToRefreshListView mSearchListView;
	private ListView mRawSearchListView;
	private ImageView mSearchButton;
	/**
	 * Next search page to request; it starts at 1 and only advances after a page that returned
	 * users.
	 */
	private int page = 1;
	private ListDataAdapter listDataAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_department_architecture);
		listView = (TreeView) findViewById(R.id.listView);
		mRawListView = listView.getRefreshableView();

		// mBack and mServiceTitle are not declared here, so they are inherited fields.
		mBack = (Button) findViewById(R.id.b_back);
		mServiceTitle = (TextView) findViewById(R.id.t_service);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				_listData.clear();
				startTask(1);
			}
		});
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EnterpriseArchitectureActivity.this.finish();
			}
		});
		mRawListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position is shifted down by one before the lookup, so list position 1
				// maps to tree element 0.
				TreeElement element = listView.getTreeElement(position - 1);
				if (element.isParent()) {
					if (element.isHasChild()) {
						// For a row with loaded children, isFold() true means the children are
						// currently shown, which matches result 11 setting it to true after
						// inserting them.
						if (!element.isFold()) {
							listView.addElements(position, TreeView.getChildElementsFromAllById(element.getId()));
						} else {
							if (element.fold) {
								boolean success = TreeView.delAllChildElementsByParentId(element.getId());
								// If the children could not be removed, the row keeps its state
								// and the fold flag is left unchanged.
								if (!success)
									return;
							}
						}
						element.setFold(!element.isFold());
						listView.notifyDataChange();
					} else {
						// 子节点尚未加载，先从服务器获取
						mParentId = element.getId();
						mPosition = position;
						mElement = element;
						startTask(11, R.string.app_in_process);
					}
				} else {
					Intent intent = new Intent(EnterpriseArchitectureActivity.this, SingleChatActivity.class);
					Bundle budleBundle = new Bundle();
					// The chat member ID is built as loginName@SERVER_DOMAIN/mobile.
					budleBundle.putString("memberID", element.getLoginName() + "@" + ServerInfo.SERVER_DOMAIN
							+ "/mobile");
					budleBundle.putString("name", element.getDisplayName());
					budleBundle.putString("userId", element.getId());
					budleBundle.putBoolean("isUserinfo", true);
					AddrBookItem addrBookItem = new AddrBookItem();
					addrBookItem.addrBookID = element.getId();
					budleBundle.putSerializable("contact", addrBookItem);
					intent.putExtras(budleBundle);
					startActivity(intent);
				}
			}
		});
		super.onCreate(savedInstanceState);
		startTask(1, R.string.app_in_process);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected int runTask(int code) {
		// The codes returned here match the result branches in notifyTaskCompleted; any task whose
		// fetch fails returns 2.
		if (code == 1) {
			try {
				// On success, code 1 falls through to the final return code, so it reports result
				// 1.
				extJsonForm = contactsService.branchTopBranch(EnterpriseArchitectureActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				return 2;
			}
		} else if (code == 2) {
			try {
				// Loads all departments, then restarts task 1; the returned 3 has no branch of its
				// own in notifyTaskCompleted.
				_listData = contactsService.branchAll(this);
				startTask(1, R.string.app_in_process);
				return 3;
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				return 2;
			}
		} else if (code == 10) {
			try {
				Map<String, String> _map = new HashMap<String, String>();
				// Requests the members of the top department found by task 1, at tree level 1.
				_map.put("parentId", String.valueOf(branchView.getId()));
				_listData = contactsService.getBranchMembers(this, _map, 1);
				return 10;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A failed member fetch is not reported as 2; it falls back to the base class handling
			// for code 10.
			return super.runTask(code);
		} else if (code == 11) {
			Map<String, String> _map = new HashMap<String, String>();
			_map.put("parentId", mParentId);
			try {
				// Children are one level deeper than the clicked row, for example level 2 under a
				// level 1 department. Result 11 is returned even if the fetch fails.
				_tempData = contactsService.getBranchMembers(this, _map, mElement.getLevel() + 1);
				listView.addElementsToAll(_tempData);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 11;
		} else if (code == 12) {
			try {
				Map<String, String> _map = new HashMap<String, String>();
				// Searches by the typed name and the current page number.
				_map.put("name", mSearchCondition.getText().toString());
				_map.put("page", String.valueOf(page));
				extJsonForm = userService.queryUsers(getApplicationContext(), _map);
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				return 2;
			}
			return 12;
		} else {
			return super.runTask(code);
		}
		return code;
	}

	@Override
	protected void notifyTaskCompleted(int result) {
		if (result == 1) {
			listView.onRefreshComplete();
			// Only a response with status 1 is parsed; if ParseJson returns null, the title and
			// task 10 are skipped.
			if (extJsonForm.getStatus() == 1) {
				branchView = ParseJson(extJsonForm.getData());
				if (branchView != null) {
					mServiceTitle.setText(branchView.getName());
					startTask(10);
				}
			}
		} else if (result == 2) {
			Log.i("syso", "----->" + error);
			listView.onRefreshComplete();
			// Either list may be refreshing when a task fails, so both refresh indicators are
			// stopped.
			mSearchListView.onRefreshComplete();
		} else if (result == 10) {
			listView.initData(this, _listData);
		} else if (result == 11) {
			// Inserts the freshly pooled children directly below the clicked row, then marks the
			// row as expanded and loaded so later clicks take the fold/unfold path.
			listView.addElements(mPosition, TreeView.getChildElementsFromAllById(mElement.getId()));
			mElement.setFold(true);
			mElement.setHasChild(true);
			listView.notifyDataChange();
		} else if (result == 12) {
			if (extJsonForm.getStatus() == 1) {
				try {
					// This local list hides the _listData field and holds only the users of this
					// page.
					List<UsersView> _listData = new ArrayList<UsersView>();
					_listData.addAll(Jackson.getList(new JSONArray(extJsonForm.getData()), UsersView.class));
					// Page 1 replaces the old results; later pages append.
					if (page == 1) {
						listDataAdapter._searchListData.clear();
					}
					if (_listData.size() > 0) {
						mSearchListView.setVisibility(View.VISIBLE);
						// page only advances when users came back. For example, if page 1 returns
						// 20 users, page becomes 2 and a pull-up asks for page 2; if page 2 is
						// empty, page stays 2 and the next pull-up asks for it again.
						page++;
						listDataAdapter._searchListData.addAll(_listData);
					}
					listDataAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mSearchListView.onRefreshComplete();
		}
		super.notifyTaskCompleted(result);
	}

	/**
	 * Maps the JSON text onto a BranchView with Jackson; any parse error is printed and null is
	 * returned.
	 */
	private BranchView ParseJson(String json) {
		BranchView infoVeiw = null;
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			infoVeiw = (objectMapper.readValue(json, BranchView.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infoVeiw;

	}

	@Override
	protected void initWidgetEvent() {
		super.initWidgetEvent();
		addWidgetEventListener(mSearchButton);
		mSearchListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// 1: 下拉, 2: 上拉加载下一页
				int mode = mSearchListView.getCurrentMode();
				// Mode 1 (pull down) only logs. Mode 2 (pull up) requests the page number that the
				// last non-empty result left in page.
				if (mode == 1) {
					LogX.trace(TAG, "pull down");
				} else if (mode == 2) {
					LogX.trace(TAG, "pull up");
					startTask(12);
				}
			}
		});

		this.mRawSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The search list is offset by one like the tree, so position 1 maps to
				// _searchListData index 0.
				UsersView user = listDataAdapter._searchListData.get(position - 1);
				Intent intent = new Intent(EnterpriseArchitectureActivity.this, SingleChatActivity.class);
				Bundle budleBundle = new Bundle();
				budleBundle.putString("memberID", user.getLoginName() + "@" + ServerInfo.SERVER_DOMAIN + "/mobile");
				budleBundle.putString("name", user.getDisplayName());
				// The user id is converted to text for both the userId extra and the AddrBookItem.
				budleBundle.putString("userId", user.getId() + "");
				budleBundle.putBoolean("isUserinfo", true);
				AddrBookItem addrBookItem = new AddrBookItem();
				addrBookItem.addrBookID = user.getId() + "";
				budleBundle.putSerializable("contact", addrBookItem);
				intent.putExtras(budleBundle);
				EnterpriseArchitectureActivity.this.startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.i_search:
			// Blank or whitespace-only input shows a toast and starts no search.
			if (mSearchCondition.getText().toString() == null || mSearchCondition.getText().toString().trim().length() <= 0) {
				showToast("请输入查询条件");
			} else {
				mSearchListView.setVisibility(View.VISIBLE);
				// A new search clears the old results and restarts from page 1.
				listDataAdapter._searchListData.clear();
				page = 1;
				startTask(12, R.string.app_in_process);
			}

			break;
		default:
			break;
		}
		super.onClick(v);
	}

	@Override
	protected void initWidgetProperty() {
		mSearchCondition = (EditText) findViewById(R.id.e_search_condition);
		mSearchListView = (PullToRefreshListView) findViewById(R.id.l_city_list);
		mRawSearchListView = mSearchListView.getRefreshableView();
		mSearchButton = (ImageView) findViewById(R.id.i_search);

		// The adapter starts empty, and the search list stays hidden until a search is started.
		listDataAdapter = new ListDataAdapter(this);
		mRawSearchListView.setAdapter(listDataAdapter);

		mSearchListView.setVisibility(View.GONE);

		super.initWidgetProperty();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back while search results are visible hides them instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && mSearchListView.getVisibility() == View.VISIBLE) {
			mSearchListView.setVisibility(View.GONE);
			mSearchCondition.clearFocus();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	public class ListDataAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * Filled and cleared by the activity in notifyTaskCompleted and onClick; this is the only
		 * data source for the rows.
		 */
		private List<UsersView> _searchListData;
		private BitmapUtils bitmapUtils;

		public ListDataAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			_searchListData = new ArrayList<UsersView>();
			bitmapUtils = new BitmapUtils(context);
			// BitmapUtils shows the default portrait while an avatar is loading.
			bitmapUtils.configDefaultLoadingImage(R.drawable.default_portrait);
		}

		@Override
		public int getCount() {
			LogX.trace(TAG, "_searchListData: " + _searchListData.size());
			return _searchListData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LogX.trace(TAG, "position: " + position);
			ViewHolder holder = null;
			// Rows are inflated once and then reused; ViewHolder keeps the looked-up child views
			// in the row's tag.
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.enterprise_contact_item, null);
				holder.i_user_portrait = (ImageView) convertView.findViewById(R.id.i_user_portrait);
				holder.t_contact_name = (TextView) convertView.findViewById(R.id.t_contact_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.t_contact_name.setText(_searchListData.get(position).getDisplayName());

			// Only http(s) avatar URLs are downloaded. Any other row gets the default portrait set
			// directly, so a reused row does not keep the previous user's picture.
			if (_searchListData.get(position).getAvatar() != null && URLUtil.isNetworkUrl(_searchListData.get(position).getAvatar())) {
				bitmapUtils.display(holder.i_user_portrait, _searchListData.get(position).getAvatar(), new CustomBitmapLoadCallBack(holder));
			} else {
				holder.i_user_portrait.setImageResource(R.drawable.default_portrait);
			}
			return convertView;
		}
	}

	public final class ViewHolder {
		private ImageView i_user_portrait;
		private TextView t_contact_name;
	}

	public class CustomBitmapLoadCallBack extends SimpleBitmapLoadCallBack<ImageView> {

		public CustomBitmapLoadCallBack(ViewHolder holder) {
		}

		@Override
		public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total, long current) {
		}

		@Override
		public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			// A completed load with no bitmap falls back to the default portrait.
			if (bitmap != null) {
				container.setImageDrawable(new BitmapDrawable(container.getResources(), bitmap));
			} else {
				container.setImageResource(R.drawable.default_portrait);
			}
		}

		@Override
		public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
			// A failed download also shows the default portrait.
			BitmapDrawable loadBitmap = (BitmapDrawable) container.getResources().getDrawable(R.drawable.default_portrait);
			container.setImageDrawable(loadBitmap);
		}
	}
}
