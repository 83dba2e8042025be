/*
 * Lets the user manage two friend privilege groups, each shown as a grid of avatars: privilege 0
 * in gv_open and privilege 1 in gv_check. onCreate starts task 1, which loads the current
 * privileges from FriendService, and notifyTaskCompleted splits them between the two adapters.
 * Each adapter list keeps a blank PrivilegeView at its end, which is drawn as the add tile.
 * Tapping that tile opens ContactListActivity with the current ids, and tapping any other tile
 * removes that friend and saves. Picked ids come back in onActivityResult, are saved through task
 * 2 or 3, and are matched against the local address book to rebuild the grid.
 */
package com.telrerex.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.core.BitmapSize;
import com.alrarex.its.R;
import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.json.Jackson;
import com.telrerex.model.PrivilegeView;
import com.telrerex.service.FriendService;
import com.telrerex.service.impl.FriendServiceImpl;
import com.telrerex.ui.function.ContactListActivity;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.vo.AddrBookItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class FriendPermissionActivity extends BaseActivity {
	private ExtJsonForm extJsonForm;
	private GridView gv_open,gv_check;
	private ListDataAdapter openDataAdapter,checkDataAdapter;
	/**
	 * Request codes that tell onActivityResult which grid the contact picker was opened for, so
	 * the two values must differ.
	 */
	private int requestCodeOpen = 10;
	private int requestCodeCheck = 11;
	/**
	 * Comma-separated ids of the friends in each grid, leaving out the trailing placeholder, e.g.
	 * "5,7".
	 */
	private String openIds = ""; 
	private String checkIds = "";
	private FriendService friendService = new FriendServiceImpl();
	private String error = "";
	/**
	 * Privilege list parsed from the task 1 response; it is separate from each adapter's own
	 * _listData.
	 */
	private List<PrivilegeView> _listData = new ArrayList<PrivilegeView>();
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		setContentView(R.layout.activity_friend_permission);
		super.onCreate(savedInstanceState);  
		initView();
		startTask(1, R.string.app_in_process);
	}

	@Override
	protected int runTask(int taskId) {
		int rs = 1;
		if (taskId == 1) {
			try {
				extJsonForm = this.friendService.getListPrivilege(mContext); 
			} catch (Exception e) {
				e.printStackTrace();
				rs = 2;
				error = e.getMessage();
			}
		}else
		if (taskId == 2) {
			try {
				Map<String, String> _map = new HashMap<String, String>();
				// An empty selection is sent as users "0"; the full id list of this grid is sent
				// each time, not only the changed id.
				_map.put("users", openIds.equals("")?"0":openIds);
				_map.put("privilege", "0");
				extJsonForm = this.friendService.setPrivileges(mContext, _map); 
				rs = 3;
			} catch (Exception e) {
				e.printStackTrace();
				rs = 2;
				error = e.getMessage();
			}
		}else
		if (taskId == 3) {
			try {
				Map<String, String> _map = new HashMap<String, String>();
				_map.put("users", checkIds.equals("")?"0":checkIds);
				_map.put("privilege", "1");
				extJsonForm = this.friendService.setPrivileges(mContext, _map); 
				rs = 3;
			} catch (Exception e) {
				e.printStackTrace();
				rs = 2;
				error = e.getMessage();
			}
		}

		else {
			rs = super.runTask(taskId);
		}
		return rs;
	}

	@Override
	protected void notifyTaskCompleted(int taskId) {
		if (taskId == 1) {
			try {
				// Parses the data array into PrivilegeView objects; a parse error is only printed,
				// and then both grids keep just their add tile.
				_listData.addAll(Jackson.getList(new JSONArray(extJsonForm.getData()), PrivilegeView.class));
				for (int i = 0; i < _listData.size(); i++) {
					if(_listData.get(i).getPrivilege()==0){
						// Inserting at index 0 keeps the placeholder from getData last but
						// reverses server order: [A(0), B(1), C(0)] gives open = C, A, add tile
						// and check = B, add tile.
						openDataAdapter._listData.add(0, _listData.get(i));
					}else{
						checkDataAdapter._listData.add(0, _listData.get(i));
					}
				}
				openDataAdapter.notifyDataSetChanged();
				checkDataAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		} else if (taskId == 2) {
			// For task 2 this only logs error.
			Log.i("syso", "----->"+error);
		} else if (taskId == 3) { 
			// Only status 1 shows the success toast; other statuses show nothing.
			if (extJsonForm.getStatus() == 1) {
				showToast("修改成功");
			}
		}
		super.notifyTaskCompleted(taskId);
	}
	
	
	private void initView(){
		this.mServiceTitle = (TextView) findViewById(R.id.t_service);
		this.mServiceTitle.setText("朋友圈权限设置");

		gv_open = (GridView) findViewById(R.id.gv_open);
		gv_check = (GridView) findViewById(R.id.gv_check);
		// Adapters get their placeholder before being attached, so each grid starts with a single
		// add tile.
		openDataAdapter = new ListDataAdapter(mContext);
		checkDataAdapter = new ListDataAdapter(mContext);
		getData();
		gv_open.setAdapter(openDataAdapter);
		gv_check.setAdapter(checkDataAdapter);
		gv_open.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the placeholder is present, so the tap was on the add tile and openIds goes
				// to the picker unchanged.
				if(openDataAdapter._listData.size()==1){
					Intent intent = new Intent(FriendPermissionActivity.this,ContactListActivity.class);
					intent.putExtra("ids", openIds);
					startActivityForResult(intent, requestCodeOpen);
				}else {
					// The last position is always the add tile; ids are rebuilt from every tile
					// before it so the picker receives the current selection.
					if((openDataAdapter._listData.size()-1)==position){
						openIds = "";
						for (int i = 0; i < openDataAdapter._listData.size()-1; i++) {
							// Tiles with ids 5 and 7 give "5,7,"; the trailing comma is cut below.
							openIds = openIds+openDataAdapter._listData.get(i).getId()+",";
						}
						if(!"".equals(openIds)){
							openIds = openIds.substring(0, openIds.length()-1);
						}
						Intent intent = new Intent(FriendPermissionActivity.this,ContactListActivity.class);
						intent.putExtra("ids", openIds);
						startActivityForResult(intent, requestCodeOpen);
					}else{						
						// Any other tile is removed at once, and the shortened id list is saved as
						// privilege 0 through task 2.
						openDataAdapter._listData.remove(position);
						openIds = "";
						for (int i = 0; i < openDataAdapter._listData.size()-1; i++) {
							openIds = openIds+openDataAdapter._listData.get(i).getId()+",";
						}
						if(!"".equals(openIds)){
							openIds = openIds.substring(0, openIds.length()-1);
						}
						
						startTask(2);
						openDataAdapter.notifyDataSetChanged();
						gv_open.invalidate();
					}
				}
			}
		});
		// Same flow as gv_open, but on checkDataAdapter, checkIds and requestCodeCheck, saving
		// through task 3 as privilege 1.
		gv_check.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(checkDataAdapter._listData.size()==1){
					Intent intent = new Intent(FriendPermissionActivity.this,ContactListActivity.class);
					intent.putExtra("ids", checkIds);
					startActivityForResult(intent, requestCodeCheck);
				}else {
					if((checkDataAdapter._listData.size()-1)==position){
						checkIds = "";
						for (int i = 0; i < checkDataAdapter._listData.size()-1; i++) {
							checkIds = checkIds+checkDataAdapter._listData.get(i).getId()+",";
						}
						if(!"".equals(checkIds)){
							checkIds = checkIds.substring(0, checkIds.length()-1);
						}
						Intent intent = new Intent(FriendPermissionActivity.this,ContactListActivity.class);
						intent.putExtra("ids", checkIds);
						startActivityForResult(intent, requestCodeCheck);
					}else{						
						checkDataAdapter._listData.remove(position);
						checkIds = "";
						for (int i = 0; i < checkDataAdapter._listData.size()-1; i++) {
							checkIds = checkIds+checkDataAdapter._listData.get(i).getId()+",";
						}
						if(!"".equals(checkIds)){
							checkIds = checkIds.substring(0, checkIds.length()-1);
						}
						
						startTask(3);
						checkDataAdapter.notifyDataSetChanged();
						gv_check.invalidate();
					}
				}
			}
		});
	}
	
	
	/**
	 * Seeds each adapter with one blank PrivilegeView, the add tile that every later change keeps
	 * at the end of the list.
	 */
	private void getData(){
		openDataAdapter._listData.add(new PrivilegeView()); 
		checkDataAdapter._listData.add(new PrivilegeView()); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		if(requestCode==requestCodeOpen){
			if (resultCode == RESULT_OK) {
				openIds = data.getStringExtra("ids");
				// The save starts before the grid is rebuilt, and the rebuild reads only the local
				// address book, not the server.
				startTask(2);
				getUserData(data.getStringExtra("ids"),1); 
				//获取ids往下进行数据检索
			}
		}else if(requestCode==requestCodeCheck){
			if (resultCode == RESULT_OK) { 
				checkIds = data.getStringExtra("ids");
				startTask(3);
				getUserData(data.getStringExtra("ids"),2); 
				//获取ids往下进行数据检索
			}
		}
	}
	
	
	/**
	 * Rebuilds one grid from an id string: type 1 targets the open grid with privilege 0, and any
	 * other type targets the check grid with privilege 1. Each id is compared with the addrBookID
	 * of every local address book entry. Each match becomes a PrivilegeView inserted at index 0,
	 * so "5,7" shows as 7, 5, add tile. Ids with no entry in the address book get no tile but stay
	 * in openIds or checkIds.
	 */
	private void getUserData(String ids,int type){
		if(type==1){
			openDataAdapter._listData.clear();
			openDataAdapter._listData.add(new PrivilegeView()); 
		}else{
			checkDataAdapter._listData.clear();
			checkDataAdapter._listData.add(new PrivilegeView()); 
		} 
		TelreRexCommonDbHelper dbHelper = new TelreRexCommonDbHelper(mContext);
		// This local list shadows the activity's _listData field.
		List<AddrBookItem> _listData = dbHelper.findAddrBook(null);
		if(!"".equals(ids)){
			for (int i = 0; i < ids.split(",").length; i++) {
				for (int j = 0; j < _listData.size(); j++) {
					if(ids.split(",")[i].equals(_listData.get(j).addrBookID)){
						PrivilegeView privilegeView = new PrivilegeView();
						// addrBookID must be a decimal integer string here, since Integer.valueOf
						// throws otherwise.
						privilegeView.setId(Integer.valueOf(_listData.get(j).addrBookID));
						privilegeView.setAvatar(_listData.get(j).avatar);
						privilegeView.setEmail(_listData.get(j).email);
						privilegeView.setCellphone(_listData.get(j).cellTelephone);
						privilegeView.setDisplayName(_listData.get(j).displayName);
						privilegeView.setLoginName(_listData.get(j).loginName); 
	
						if(type==1){
							privilegeView.setPrivilege(0); 
							openDataAdapter._listData.add(0, privilegeView);
						}else{
							privilegeView.setPrivilege(1); 
							checkDataAdapter._listData.add(0, privilegeView);
						}
					}
				}
			}
		}
		

		if(type==1){
			openDataAdapter.notifyDataSetChanged();
		}else{
			checkDataAdapter.notifyDataSetChanged();
		}
	}
	
	
	//内嵌类
	public class ListDataAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		/**
		 * Backing list that the activity reads and edits directly; its last element is the
		 * placeholder add tile.
		 */
		private List<PrivilegeView> _listData = new ArrayList<PrivilegeView>();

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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled view brings its holder in its tag, so the item layout is inflated only
			// for new rows.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.common_friend_gv_item,
						null);
				holder.images = (ImageView) convertView
						.findViewById(R.id.images);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			} 
			// The last position, which is also the only one in a one-item list, is the placeholder
			// and shows the add icon instead of an avatar.
			if(_listData.size()==1){
				holder.images.setImageResource(R.drawable.icon_friend_circle_add);
			}else {
				if(position == _listData.size()-1){
					holder.images.setImageResource(R.drawable.icon_friend_circle_add);
				}else{
					// Loads the avatar into the tile, showing the default portrait while it loads
					// and if it fails, decoded at no more than 60 by 60; mContext comes from the
					// enclosing activity.
					BitmapUtils bitmapUtils = new BitmapUtils(mContext);  
					bitmapUtils.configDefaultLoadingImage(R.drawable.default_portrait);  
					bitmapUtils.configDefaultLoadFailedImage(R.drawable.default_portrait);  
					bitmapUtils.configDefaultBitmapMaxSize(new BitmapSize(60, 60));  
	 
					bitmapUtils.display(holder.images, _listData.get(position).getAvatar());
				}
			}
			

			return convertView;
		}

		public final class ViewHolder {
			private ImageView images;
		}

	} 
}
