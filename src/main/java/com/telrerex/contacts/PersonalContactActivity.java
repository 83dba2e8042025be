/*
 * Shows a personal address book as a pull-to-refresh expandable list and lets the user add, import
 * and delete entries. The server's group list is split into top-level groups (parentId "0") and
 * sub-groups. The direct sub-groups of the first top-level group become list headers, and each
 * gets its own member request whose reply fills the child map keyed by group ID. Replies arrive
 * through handleEvent and are routed by response code. Both parsers rebuild lists the adapter
 * holds by reference, so every change ends with notifyDataSetChanged. Imported local contacts wait
 * in mSelectedContact until a sub-group is picked in a second popup.
 */
package com.telrerex.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrarex.its.R;
import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.fusion.FusionField;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.pulltorefresh.library.PullToRefreshBase;
import com.telrerex.pulltorefresh.library.PullToRefreshExpandableListView;
import com.telrerex.server.response.AlaResponse;
import com.telrerex.service.ContactsService;
import com.telrerex.service.impl.ContactsServiceImpl;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.util.DialogUtils;
import com.telrerex.util.LogX;
import com.telrerex.vo.AddrBookGroup;
import com.telrerex.vo.AddrBookItem;
import com.telrerex.vo.JsonResponse;
import com.telrerex.vo.LocalContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the item-click listener for the sub-group popup list, so onItemClick below only
 * serves BranchListView.
 */
public class PersonalContactActivity extends BaseActivity implements OnItemClickListener {
	
	private PullToRefreshExpandableListView mPullRefreshListView;
	private ExpandableListView mListByDepartment;
	
	/**
	 * Holds only the direct sub-groups of the first top-level group; the adapter reads this same
	 * list instance.
	 */
	private List<AddrBookGroup> listDataHeader;// header groups
	private Map<String, List<AddrBookItem>> listDataChild;// child data keyed by group id
	/**
	 * Rebuilt from each group-list reply: top groups have parentId "0", every other group goes to
	 * subAddrBookGroups, which also backs the sub-group popup.
	 */
	private List<AddrBookGroup> topAddrBookGroups;
	private List<AddrBookGroup> subAddrBookGroups;
	
	private  ExpandableContactsListAdapter mAdapter;
	
	private static final int REQUEST_CODE_SELECT_CONTACT = 0;
	private static final int REQUEST_CODE_SELECT_PERSONAL = 1;
	/**
	 * Set by a long press on a group header and read later by runTask and notifyTaskCompleted for
	 * task 1, so it must stay unchanged until the deletion completes.
	 */
	private String groupID = "";
	/**
	 * ID of the first top-level group, passed as "group_id" to the create and detail pages; it
	 * stays null until a group-list reply containing a top-level group is handled.
	 */
	private String mGroupId;
	/**
	 * Result of the last group deletion, read in notifyTaskCompleted.
	 */
	private ExtJsonForm extJsonForm;
	private ContactsService contactsService=new ContactsServiceImpl();
	private String  error = "";
	/**
	 * Contacts picked from the device, held without a group until a sub-group is chosen in
	 * onItemClick.
	 */
	private List<AddrBookItem> mSelectedContact = new ArrayList<AddrBookItem>();
	private AddNewContactView mAddContactView;
	private TelreRexCommonDbHelper mDbHelper;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout and the database helper are set up before super.onCreate, so both exist while
		// the base class runs its setup; the title view is only touched after it returns.
		setContentView(R.layout.activity_personal_contact);
		mDbHelper = new TelreRexCommonDbHelper(this);
		super.onCreate(savedInstanceState);
		
		mServiceTitle.setText("私人通讯录");
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.b_new_group:
		{
			Bundle bundle = new Bundle();
			bundle.putString("group_id",mGroupId);
			jumpToPage(CreateAddrGroupActivity.class, bundle, true, REQUEST_CODE_SELECT_PERSONAL, false);
			mAddContactView.dismiss();
		}
			break;
		case R.id.b_new_contact:
		{			
			Bundle bundle = new Bundle();
			bundle.putString("group_id",mGroupId);
			jumpToPage(CreatePersonalContactActivity.class, bundle, true, REQUEST_CODE_SELECT_PERSONAL, false);	
			mAddContactView.dismiss();
		}
			break;
		case R.id.b_import_contact:
		{
			jumpToPage(LocalContactListActivity.class, null, true, REQUEST_CODE_SELECT_CONTACT, false);	
			mAddContactView.dismiss();
		}
			break;
		case R.id.b_cancel:
			mAddContactView.dismiss();
			break;
		case R.id.b_func:			
			// A new popup is built on each press and shown at the bottom of r_root; the popup
			// buttons dismiss whichever instance was created last.
			mAddContactView = new AddNewContactView(this, this);
			mAddContactView.showAtLocation((View) findViewById(R.id.r_root), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		}
		super.onClick(v);
	}
	
	@Override
	protected void initWidgetEvent() {
		super.initWidgetEvent();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are processed, and super.onActivityResult is only reached on that
		// path.
		if(resultCode==RESULT_OK){
			switch(requestCode) {
			case REQUEST_CODE_SELECT_CONTACT:
				mSelectedContact.clear(); // 上次未选分组的不再导入
				// Each device contact becomes an AddrBookItem with just a display name and mobile
				// number; its group ID is filled in by onItemClick.
				ArrayList<LocalContact> mContactList = (ArrayList<LocalContact>) data.getSerializableExtra("contact_list");
			if(mContactList!=null&&mContactList.size()>0) {
				for (int i = 0; i < mContactList.size(); i++) {
					LocalContact contact = mContactList.get(i);
					AddrBookItem item = new AddrBookItem();
					item.displayName = contact.getName();
					item.mobile = contact.getPhoneNo();
					mSelectedContact.add(item);
				}
			} 
			 // Lists all sub-groups; tapping one calls onItemClick, which uploads the pending
			 // contacts into that group.
			 mBranchListView = new BranchListView(this, this, this);
			 mBranchListView.showAtLocation((View) findViewById(R.id.r_root), Gravity.CENTER, 0, 0);
			 LogX.trace(TAG, mContactList.toString());
			break;
			case REQUEST_CODE_SELECT_PERSONAL:
				// A page that changed the address book returned, so all four lists are emptied and
				// the group list is requested again; the reply (event 7) rebuilds them.
				listDataHeader.clear();
				listDataChild.clear();
				topAddrBookGroups.clear();
				subAddrBookGroups.clear();
				mTelreRexManager.getAddrGroupList();
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	BranchListView mBranchListView;
	/**
	 * Popup 200 dp wide, converted to pixels with the device density (density 2.0 gives 400 px),
	 * with a fully transparent background. Its row clicks go to the passed item listener.
	 */
	private class BranchListView extends PopupWindow {
		private ListView mBranchListLV;
		private View mPickPhotoView;

		public BranchListView (Context context, OnClickListener onClickListener, OnItemClickListener onItemClickListener) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mPickPhotoView = inflater.inflate(R.layout.group_list_view, null);
			// 设置弹出窗体的View
			this.setContentView(mPickPhotoView);
			// 设置弹出窗体的宽
			this.setWidth((int) (200 * FusionField.deviceDensity));
			// 设置弹出窗体的高
			this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			// 设置弹出窗体可点击
			this.setFocusable(true);
			// 实例化一个ColorDrawable颜色为全透明
			ColorDrawable dw = new ColorDrawable(0x00000000);
			// 设置弹出窗体的背景
			this.setBackgroundDrawable(dw);
			mBranchListLV = (ListView) mPickPhotoView.findViewById(R.id.l_branch_list);
			mBranchListLV.setAdapter(new BranchListAdapter());
			mBranchListLV.setOnItemClickListener(onItemClickListener);
		}
	}
	
	/**
	 * Full-width bottom popup with a semi-transparent background and a slide animation; its four
	 * buttons all use the single listener passed in, which tells them apart by view ID.
	 */
	private class AddNewContactView extends PopupWindow {
		private Button mNewContact;
		private Button mNewContactGroup;
		private Button mImportContact;
		private Button mCancel;
		private View mPickPhotoView;

		@SuppressWarnings("deprecation")
		public AddNewContactView(Context context, OnClickListener onClickListener) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mPickPhotoView = inflater.inflate(R.layout.add_contact_view, null);
			// 设置弹出窗体的View
			this.setContentView(mPickPhotoView);
			// 设置弹出窗体的宽
			this.setWidth(LayoutParams.FILL_PARENT);
			// 设置弹出窗体的高
			this.setHeight(LayoutParams.WRAP_CONTENT);
			// 设置弹出窗体可点击
			this.setFocusable(true);
			// 设置弹出窗体动画效果
			this.setAnimationStyle(R.style.AnimBottom);
			// 实例化一个ColorDrawable颜色为半透明
			ColorDrawable dw = new ColorDrawable(0xB0000000);
			// 设置弹出窗体的背景
			this.setBackgroundDrawable(dw);
			mNewContact = (Button) mPickPhotoView.findViewById(R.id.b_new_contact);
			mNewContactGroup = (Button) mPickPhotoView.findViewById(R.id.b_new_group);
			mImportContact = (Button) mPickPhotoView.findViewById(R.id.b_import_contact);	
			mCancel = (Button) mPickPhotoView.findViewById(R.id.b_cancel);	
			mNewContact.setOnClickListener(onClickListener);
			mNewContactGroup.setOnClickListener(onClickListener);
			mImportContact.setOnClickListener(onClickListener);
			mCancel.setOnClickListener(onClickListener);
		}
	}
	
	/**
	 * Row positions index subAddrBookGroups directly, which is how onItemClick maps a tapped row
	 * back to a group; getItem and getItemId carry no data.
	 */
	private class BranchListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return subAddrBookGroups.size();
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
			// A fresh white TextView is created for every row and convertView is not reused.
			TextView contact_name = new TextView(PersonalContactActivity.this);
			AddrBookGroup addrBookGroup = subAddrBookGroups.get(position);
			contact_name.setText(addrBookGroup.groupName);
			contact_name.setTextColor(getResources().getColor(R.color.white));
			return contact_name;
		}
		
	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		
		mPullRefreshListView = (PullToRefreshExpandableListView) this.findViewById(R.id.e_personal_contact);
		mListByDepartment = mPullRefreshListView.getRefreshableView();
		// The lists are created before the adapter because the adapter keeps these exact instances
		// and never copies them.
		listDataHeader = new ArrayList<AddrBookGroup>();
		listDataChild = new HashMap<String, List<AddrBookItem>>();
		topAddrBookGroups = new ArrayList<AddrBookGroup>();
		subAddrBookGroups = new ArrayList<AddrBookGroup>();
		mAdapter = new ExpandableContactsListAdapter(getApplicationContext(), listDataHeader, listDataChild);		
		mListByDepartment.setAdapter(mAdapter);
		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The pull gesture empties the lists and re-requests groups; onRefreshComplete is
				// called when the reply is parsed.
				listDataHeader.clear();
				listDataChild.clear();
				topAddrBookGroups.clear();
				subAddrBookGroups.clear();
				mTelreRexManager.getAddrGroupList();	
			}
		});
		
		mXFunc.setVisibility(View.VISIBLE);
		mXFunc.setText("新建");	
		
		// Initial load: the group-list reply then triggers one member request per header group.
		mTelreRexManager.getAddrGroupList();
		

		mListByDepartment.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter tags group views with -1 and child views with 10 under R.id.rl_item,
				// so only a long press on a group header opens the delete dialog.
				int tag = (Integer) view.getTag(R.id.rl_item);
				if (tag == -1) { // long click group item
					// The flat list position is turned into a packed expandable position to find
					// the header's index, and that group's ID is kept for the delete task.
					groupID = listDataHeader.get(ExpandableListView.getPackedPositionGroup(mListByDepartment.getExpandableListPosition(position))).groupID;
					 
					DialogUtils.showDialog(PersonalContactActivity.this, "删除群组", "你确认要删除该联系人组吗？", "取消", "确定", false,
							new DialogUtils.OnClickLeftListener() {
								@Override
								public void onClick() {
								}
							}, new DialogUtils.OnClickRightListener() {
								@Override
								public void onClick() {
									// Task 1 is the id that runTask and notifyTaskCompleted handle
									// as group deletion.
									startTask(1,R.string.app_in_process);
								}
							}
							);
				}
				return false;
			}

		});
		
		mListByDepartment.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				Intent intent = new Intent(PersonalContactActivity.this, PersonalContactDetailActivity.class);				
				// The member is found through the header's group ID in the child map; the detail
				// page is opened with REQUEST_CODE_SELECT_PERSONAL so the list reloads when it
				// returns with RESULT_OK.
				intent.putExtra("userId", listDataChild.get(listDataHeader.get(groupPosition).groupID).get(childPosition).addrBookID);
				intent.putExtra("group_id", mGroupId);
				startActivityForResult(intent, REQUEST_CODE_SELECT_PERSONAL);
				return false;
			}
		});
	}
	
	@Override
	protected boolean checkForm() {
		return super.checkForm();
	}

	/**
	 * Rebuilds the group lists from a reply whose "data" is an array of groups, saves each group
	 * locally, then requests members for each header group. A null reply or missing array leaves
	 * the current lists untouched.
	 */
	private void handleGroupList(JsonResponse jr) {
		LogX.trace(TAG, "handleGroupList");
		if (jr != null) {
			JSONArray arr = jr.getBodyArray("data");
			if (arr != null) {
				// 每次都按服务器返回重建
				listDataHeader.clear();
				listDataChild.clear();
				topAddrBookGroups.clear();
				subAddrBookGroups.clear();
				for (int i = 0; i < arr.length(); i++) {
					try {
						JSONObject jo = (JSONObject) arr.get(i);
						AddrBookGroup group = new AddrBookGroup();
						// getString throws if a key is missing; that element is then skipped and
						// the loop moves on to the next one.
						group.groupID = jo.getString("groupId");
						group.parentId = jo.getString("parentId");
						group.groupName = jo.getString("groupName");
						group.loginName = jo.getString("loginName");
						if(group.parentId.equals("0")) {
							topAddrBookGroups.add(group);
						} else {
							subAddrBookGroups.add(group);
						}
						// Each parsed group is also written to the local database, including
						// sub-groups that are never shown as headers.
						mDbHelper.addAddrGroup(group);
					} catch (JSONException e) {
						e.printStackTrace();
					}					
				}
			
				// Only the first top-level group is used. Example: A(parent 0), B(parent A),
				// C(parent A), D(parent B) gives headers B and C with two member requests, while D
				// appears only in the sub-group popup.
				if(topAddrBookGroups.size()>0) {
					AddrBookGroup original = topAddrBookGroups.get(0);
					mGroupId=original.groupID;
					for (int i = 0; i < subAddrBookGroups.size(); i++) {
						if(subAddrBookGroups.get(i).parentId.equals(original.groupID)) {
							listDataHeader.add(subAddrBookGroups.get(i));
							mTelreRexManager.getAddrGroupMembers(subAddrBookGroups.get(i).groupID);
						}
					}
				}
				mAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
			}
			
		}
	}
	/**
	 * Parses one group's member list. The reply carries no group key of its own, so the first
	 * item's groupID is used as the map key. An empty array stores nothing, and that header then
	 * shows 0 members and no children.
	 */
	private void handleAddrGroupMembers(JsonResponse jr) {
		LogX.trace(TAG, "handleAddrGroupMembers");
		if (jr != null) {
			JSONArray arr = jr.getBodyArray("data");
			if (arr != null) {
				List<AddrBookItem> addrs = new ArrayList<AddrBookItem>();
				for (int i = 0; i < arr.length(); i++) {
					try {
						JSONObject jo = (JSONObject) arr.get(i);
						AddrBookItem item = new AddrBookItem();
						item.addrBookID = jo.getString("id");
						item.groupID = jo.getString("groupId");
						item.loginName = jo.getString("loginName");
						item.displayName = jo.getString("displayName");
						item.mobile = jo.getString("mobile");
						item.telephone = jo.getString("tel");
						item.email = jo.getString("email");
						item.remark = jo.getString("remark");
						item.position = jo.getString("position");
						addrs.add(item);
						// Each member is also saved locally as it is parsed, before the list is
						// handed to the adapter.
						mTelreRexManager.addAddrBookItemToDb(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}					
				}
				if(addrs.size()>0) {
					listDataChild.put(addrs.get(0).groupID, addrs);
				}
				mPullRefreshListView.onRefreshComplete();
				mAdapter.notifyDataSetChanged();
			}
			
		}
	}
	@Override
	public void handleEvent(int eventCode, AlaResponse res) {
		super.handleEvent(eventCode, res);
		if (analyzeAsyncResultCode(eventCode, res)) {
			int action = res.getResponseEvent();
			JsonResponse jr = res.getResponseContent();
			
			switch(action) {
				case 7:
					handleGroupList(jr);
					break;
				case 8:
					handleAddrGroupMembers(jr);
					break;
				case 18:
					LogX.trace(TAG, ".................");					
					mTelreRexManager.getAddrGroupList();
					break;
			}
		}
	}
	
	/**
	 * Reads the activity's header list and child map through shared references, so any clear or
	 * put in the activity changes what it shows once notifyDataSetChanged is called. Group and
	 * child IDs are simply their positions.
	 */
	public class ExpandableContactsListAdapter extends BaseExpandableListAdapter {

		private Context mContext;
		private List<AddrBookGroup> mGroupHeaderList;
		private Map<String, List<AddrBookItem>> mChildList;

		public ExpandableContactsListAdapter(Context context, List<AddrBookGroup> listDataHeader, Map<String, List<AddrBookItem>> listDataChild) {
			this.mContext = context;
			this.mGroupHeaderList = listDataHeader;
			this.mChildList = listDataChild;
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Assumes the group has a member entry; the list only asks for children up to
			// getChildrenCount, which returns 0 when the entry is missing.
			return this.mChildList.get(this.mGroupHeaderList.get(groupPosition).groupID).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			final AddrBookItem childText = (AddrBookItem) getChild(groupPosition, childPosition);
			GroupChildViewHolder viewHolder;

			if (convertView == null) {
				viewHolder = new GroupChildViewHolder();
				LayoutInflater infalInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = infalInflater.inflate(R.layout.contact_item, null);

				viewHolder.mName = (TextView) convertView.findViewById(R.id.t_contact_name);				
				viewHolder.mPortrait = (ImageView) convertView.findViewById(R.id.i_user_photo);

				// Tag 10 marks a child row so the long-click handler ignores it.
				convertView.setTag(R.id.rl_item, 10);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (GroupChildViewHolder) convertView.getTag();
			}

			viewHolder.mName.setText(childText.displayName);

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			List<AddrBookItem> list = this.mChildList.get(this.mGroupHeaderList.get(groupPosition).groupID);
			// Groups whose member reply has not arrived yet, or came back empty, have no map entry
			// and count as 0 children.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return this.mGroupHeaderList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return this.mGroupHeaderList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			final String groupText = this.mGroupHeaderList.get(groupPosition).groupName;
			final String groupId = this.mGroupHeaderList.get(groupPosition).groupID;
			GroupViewHolder groupViewHolder;
			if (convertView == null) {
				groupViewHolder = new GroupViewHolder();
				LayoutInflater infalInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.personal_contact_group_item, null);

				groupViewHolder.mName = (TextView) convertView.findViewById(R.id.t_contact_group_name);
				groupViewHolder.mGroupNumber = (TextView) convertView.findViewById(R.id.t_contact_group_number);
				groupViewHolder.rl_item = (RelativeLayout) convertView.findViewById(R.id.rl_item);

				// Tag -1 marks a group header, the only row kind the long-click handler offers to
				// delete.
				convertView.setTag(R.id.rl_item, -1);
				convertView.setTag(groupViewHolder);
			} else {
				groupViewHolder = (GroupViewHolder) convertView.getTag();
			}

			groupViewHolder.mName.setText(groupText);		
			// The member count comes from the activity's child map, which is the same instance as
			// mChildList.
			List<AddrBookItem> list = listDataChild.get(groupId);
			int mGroupNumberValue=0;
			if(list!=null)
				mGroupNumberValue=list.size();
			groupViewHolder.mGroupNumber.setText(String.valueOf(mGroupNumberValue));

			if (isExpanded) {
				convertView.setBackgroundResource(R.drawable.bg_level_2_expand);
			} else {
				convertView.setBackgroundResource(R.drawable.bg_level_2_collapsed);
			}

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	private static class GroupChildViewHolder {
		public TextView mName;		
		public ImageView mPortrait;
	}

	private static class GroupViewHolder {
		public TextView mName;
		public TextView mGroupNumber;
		public RelativeLayout rl_item;
	}
	@Override
	protected int runTask(int taskId) {
		if (taskId == 1) {
			try {
				Map<String,String> _map = new HashMap<String, String>();					
				_map.put("groupId", groupID);
				extJsonForm = contactsService.deletegroup(mContext,_map);
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				return 2;
			}
			return 1;
		} else return super.runTask(taskId);
	}

	@Override
	protected void notifyTaskCompleted(int taskId) {
		if (taskId == 1) {
			// Only a reply status of 1 removes the group from the local database and reloads every
			// list from the server.
			if (extJsonForm.getStatus() == 1) {
				mDbHelper.deleteAddrBookGroup(groupID);
				listDataHeader.clear();
				listDataChild.clear();
				topAddrBookGroups.clear();
				subAddrBookGroups.clear();
				mTelreRexManager.getAddrGroupList();
			}	
		}
		super.notifyTaskCompleted(taskId);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String groupId = subAddrBookGroups.get(position).groupID;
		for (int i = 0; i < mSelectedContact.size(); i++) {
			AddrBookItem item = mSelectedContact.get(i);
			item.groupID = groupId;
			mTelreRexManager.addAddrItem(item);
		}
		mSelectedContact.clear();
		mBranchListView.dismiss();
	}
}
