/*
 * Shows the user's contacts: four fixed entry rows followed by friends sorted by their natural
 * order and headed by first-letter index headers, plus a search box that filters friends into a
 * second list. Friend data arrives as a JSON response. ContactsDataLoader parses it and saves it
 * to the local database on a background thread, reads the friends back, puts the fixed rows in
 * front, and swaps the result into mList on the UI thread. onResume runs the loader without a
 * response, so it only rereads the database. handleEvent runs it with the event 6 response.
 * ContactAdapter and the click handlers index straight into mList, so they rely on the fixed rows
 * coming first.
 */
package com.telrerex.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.SimpleBitmapLoadCallBack;
import com.alrarex.its.R;
import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.fusion.ServerInfo;
import com.telrerex.server.response.AlaResponse;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.ui.main.MainActivity;
import com.telrerex.ui.main.SelectUserActivity;
import com.telrerex.ui.message.ChatlogActivity;
import com.telrerex.ui.message.SingleChatActivity;
import com.telrerex.util.BitmapHelp;
import com.telrerex.util.LogX;
import com.telrerex.util.PingYinUtil;
import com.telrerex.util.StringUtil;
import com.telrerex.view.pulltorefresh.library.PullToRefreshBase;
import com.telrerex.view.pulltorefresh.library.PullToRefreshListView;
import com.telrerex.vo.AddrBookItem;
import com.telrerex.vo.JsonResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own pull-to-refresh listener. A pull only requests the friend list again through
 * mTelreRexManager; the list is redrawn later, when a response reaches handleEvent.
 */
public class ContactsActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView>{

	private EditText mSearchCondition;
	private PullToRefreshListView mListView;
	private ListView mSearchListView;
	/**
	 * Rows the main list shows: the four mFixList entries first, then the sorted friends. It is
	 * replaced only in ContactsDataLoader.onPostExecute, on the UI thread, and read by
	 * ContactAdapter and both click handlers.
	 */
	private List<AddrBookItem> mList = new ArrayList<AddrBookItem>();
	/**
	 * Built once in the constructor. Its order (IDs 1 to 4) must match the position checks in the
	 * main list's click handler and the name checks in ContactAdapter.getView.
	 */
	private List<AddrBookItem> mFixList = new ArrayList<AddrBookItem>();
	private ContactAdapter mAdapter = null;
	private TelreRexCommonDbHelper mDbHelper;
    /**
     * Passed as the request code on every jump to the chat and contact detail screens from either
     * list.
     */
    private int REQUEST_CODE_SELECT_PERSONAL = 1;
    private ChatlogActivity.OnToggleMenu mListener;
    /**
     * Static, and shared by both adapters. onCreate assigns and configures it, so no row can be
     * drawn before that runs.
     */
    public static  BitmapUtils bitmapUtils;
    
	/**
	 * Fills mFixList with the four function entries. isFunctionAccount keeps them out of search
	 * and stops index headers and call/mail buttons for them. contactNameEn holds their initials.
	 */
	public ContactsActivity(){
		// 装载固定项
		AddrBookItem item = new AddrBookItem();
		item.addrBookID = "1";
		item.displayName = "群组";
		item.isFunctionAccount = true;
		item.contactNameEn = "QZ";
		mFixList.add(item);
		item = new AddrBookItem();
		item.addrBookID = "2";
		item.displayName = "组织结构";
		item.isFunctionAccount = true;
		item.contactNameEn = "ZZJG";
		mFixList.add(item);
		item = new AddrBookItem();
		item.addrBookID = "3";
		item.displayName = "公众号";
		item.isFunctionAccount = true;
		item.contactNameEn = "GZH";
		mFixList.add(item);
		item = new AddrBookItem();
		item.addrBookID = "4";
		item.displayName = "私人通讯录";
		item.isFunctionAccount = true;
		item.contactNameEn = "SRTXL";
		mFixList.add(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_contacts);
		mDbHelper = new TelreRexCommonDbHelper(this);
		bitmapUtils = BitmapHelp.getBitmapUtils(getApplicationContext());
		// The same default portrait serves while an avatar loads and when loading fails. RGB_565
		// decodes avatars at two bytes per pixel instead of four.
		bitmapUtils.configDefaultLoadingImage(R.drawable.default_portrait);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.default_portrait);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		super.onCreate(savedInstanceState);
		mTelreRexManager.getMyFriend();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null array reaches doInBackground as a null params, so nothing is parsed. Each
		// resume only rereads friends already stored and redraws the list.
		new ContactsDataLoader().execute((JsonResponse[])null);
	}
	
	 @Override
	public void onClick(View v) {
		switch(v.getId()){
	    	case R.id.b_menu:
	    		// Needs this activity to be hosted inside MainActivity. With no parent the cast
	    		// yields null, so the explicit throw below fires. A parent of another type fails
	    		// at the cast itself.
	    		MainActivity mainActivity = (MainActivity) getParent();
				mListener = mainActivity;
				if (mListener == null) {
					throw new IllegalArgumentException(
							"MainActivity not implement OnToggleMenu");
				} else {
					mListener.onToggleMenu();
				}
	    		break;
	    	case R.id.b_func: 
	    		// 启动选人节点
	            Intent intent = new Intent(this, SelectUserActivity.class);
	            // The "addfriend" action tells SelectUserActivity it was opened to add a friend
	            // rather than for another selection.
	            intent.setAction("addfriend");
	            startActivity(intent);
	            break;
	    	default:
	            break;
	    }
		super.onClick(v);
	}

	 @Override
	protected void onRestart() {
		super.onRestart();
		 // Requests the friend list again whenever the activity comes back from being stopped. The
		 // response is handled in handleEvent.
		 mTelreRexManager.getMyFriend();
	}

	@Override
	protected void initWidgetEvent() {
		super.initWidgetEvent();
		
		this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions run one ahead of mList indexes, so positions 1 to 4 are the four
				// fixed rows and position N is mList.get(N-1). Changing the order of mFixList
				// breaks this mapping.
				if(position == 1){ // 群组
					jumpToPage(GroupListActivity.class);
				}else if(position == 2){ // 组织结构
					jumpToPage(EnterpriseArchitectureActivity.class);
				}else if(position == 3){ // 公众号
					jumpToPage(PublicAccountListActivity.class);
				}else if(position == 4){ // 私人通讯
					jumpToPage(PersonalContactActivity.class);
				}else{
					// Friends open a chat. The member ID joins the login name to the server domain
					// with a "/mobile" suffix, so loginName "zhang" becomes "zhang@" plus
					// SERVER_DOMAIN plus "/mobile". Other contacts open their detail page.
					if(mList.get(position-1).isFriend==true){
						Bundle budleBundle = new Bundle();
						budleBundle.putString("memberID", mList.get(position-1).loginName+"@"+ServerInfo.SERVER_DOMAIN+"/mobile");
						budleBundle.putString("name", mList.get(position-1).displayName);
						budleBundle.putString("userId", mList.get(position-1).addrBookID);
						budleBundle.putBoolean("isUserinfo", true);
						budleBundle.putSerializable("contact",mList.get(position-1));
						jumpToPage(SingleChatActivity.class,budleBundle,true,REQUEST_CODE_SELECT_PERSONAL,false);
					}else{						
					Bundle bundle = new Bundle();
					bundle.putSerializable("contact", mList.get(position-1));
					ContactsActivity.this.jumpToPage(ContactDetailActivity.class, bundle, true, REQUEST_CODE_SELECT_PERSONAL, false);
					}
				}
			}
		});
		this.mSearchCondition.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// An empty box hides the search list and uncovers the full list beneath it. Any
				// other text rebuilds a fresh adapter from scratch on every edit.
				String condition = mSearchCondition.getText().toString();
				if(condition == null || condition.equals("")){
					mSearchListView.setVisibility(View.GONE);
				}else{
					List<Map<String, String>> list = new ArrayList<Map<String, String>>();
					final List<AddrBookItem> matches = new ArrayList<AddrBookItem>();
					for(AddrBookItem contact : mList){
						// Fixed rows are never searched. A friend matches if the text appears in
						// the display name, or the initials start with the upper-cased text, or
						// the full pinyin contains the text as typed, in lower case or in upper
						// case. For example, typing "z" matches a friend whose initials are "ZS",
						// because "ZS" starts with "Z".
						if(!contact.isFunctionAccount){
							if(contact.displayName.contains(condition)              // 按姓名查找
									||contact.contactNameEn.startsWith(condition.toUpperCase(Locale.CHINA))  // 按简拼查找
									||PingYinUtil.getPingYin(contact.displayName).contains(condition)   // 按照汉字的全拼查找合并在字符串中
									||PingYinUtil.getPingYin(contact.displayName).toLowerCase(Locale.getDefault()).contains(condition)
									||PingYinUtil.getPingYin(contact.displayName).toUpperCase(Locale.getDefault()).contains(condition)
									){
								// The name maps are used only as a count, and that count always
								// equals the size of matches. The adapter and the click handler
								// read matches itself.
								Map<String,String> m = new HashMap<String, String>();
								m.put("cityName", contact.displayName);
								list.add(m);
								matches.add(contact);
							}
						}
					}
					if(list.size() > 0){
						SearchListAdapter searchListAdapter = new SearchListAdapter(ContactsActivity.this);
						searchListAdapter._listData.clear();
						searchListAdapter._listData.addAll(matches);
						mSearchListView.setAdapter(searchListAdapter);
						mSearchListView.setVisibility(View.VISIBLE);
						mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// Search positions map straight onto matches, with no offset. The
								// routing to chat or detail mirrors the main list, except that
								// isUserinfo is not set here.
								AddrBookItem element = matches.get(position);
								if(element.isFriend==true){
									Bundle budleBundle = new Bundle();
									budleBundle.putString("memberID", element.loginName+"@"+ServerInfo.SERVER_DOMAIN+"/mobile");
									budleBundle.putString("name", element.displayName);
									budleBundle.putSerializable("contact",element);
									budleBundle.putString("userId", element.addrBookID);
									jumpToPage(SingleChatActivity.class,budleBundle,true,REQUEST_CODE_SELECT_PERSONAL,false);
								}else{		
									Bundle bundle = new Bundle();
									bundle.putSerializable("contact", element);
									jumpToPage(ContactDetailActivity.class, bundle, true, REQUEST_CODE_SELECT_PERSONAL, false);
								}
							}});
					}else{
						mSearchListView.setVisibility(View.GONE);
					}
				}
				
			}});
	}
	
	/**
	 * Runs on the loader's background thread. It reads the "data" array and stores one database
	 * entry per friend, with isFriend set and the initials derived from the display name.
	 * getString throws when a key is missing, so one absent field skips that whole entry, logs it,
	 * and lets the loop continue. A null response or a missing array stores nothing.
	 */
	private void handleMyFriend(JsonResponse jr){
		LogX.trace(TAG, "handleMyFriend");
		if(jr != null){
			// 解析出返回的JSON数组
			JSONArray array = jr.getBodyArray("data");
			if(array != null){
				HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
				defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
				defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
				List<AddrBookItem> list = new ArrayList<AddrBookItem>();
				for(int i=0; i < array.length(); i++){
					try{
						JSONObject object = (JSONObject) array.get(i);
						AddrBookItem item = new AddrBookItem();
						item.addrBookID = object.getString("id");
						item.loginName = object.getString("loginName");
						item.gender = object.getString("sex");
						item.displayName = object.getString("displayName");
						item.avatar = object.getString("avatar");
						item.branchId = object.getString("branchID");
						item.loginState = object.getString("loginState");
						item.isFriend = true;
						
						item.cellTelephone = object.getString("celltelephone");
						item.email = object.getString("email");
						// These initials drive the index header letters and the initials part of
						// the search.
						item.contactNameEn=StringUtil.converterToFirstSpell(item.displayName);
						list.add(item);
						mDbHelper.addAddressBookItem(item);
					}catch(JSONException ex){
						ex.printStackTrace();
					}
				}
				
			}
		}
	}
	
	 @Override
	public void handleEvent(int resultCode, AlaResponse response) {
		// Stops the pull-to-refresh indicator before any checks, so it ends even when the result
		// is rejected.
		mListView.onRefreshComplete();
		super.handleEvent(resultCode, response);
		if(analyzeAsyncResultCode(resultCode, response)){
			//  如果是具有权限
			int action = response.getResponseEvent();
			JsonResponse jr = response.getResponseContent();
			switch(action){
				// Event 6 carries the friend array. The loader parses and stores it off the UI
				// thread, then reloads the list from the database.
				case 6:
					new ContactsDataLoader().execute(jr);
					break;
			}
		}
	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		mServiceTitle.setText(R.string.contacts_title);
		// The function button on the right of the title bar is labelled "+好友" and opens
		// SelectUserActivity (see onClick).
		mXFunc.setText("+好友");
		this.mSearchCondition = (EditText) this.findViewById(R.id.e_search_condition);
		this.mListView = (PullToRefreshListView) this.findViewById(R.id.i_indexable_listview);
		this.mListView.setPullToRefreshOverScrollEnabled(true);
		this.mListView.setOnRefreshListener(this);
		// The search list and the main list use the same row layout. Search results are shown in
		// this separate view, which the search watcher makes visible or hides.
		this.mSearchListView = (ListView) this.findViewById(R.id.l_city_list);
		mAdapter = new ContactAdapter(ContactsActivity.this);
		this.mListView.setAdapter(mAdapter);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		mTelreRexManager.getMyFriend();
	}

	/**
	 * Does three steps in order: store any new friends, query the database, and build the fixed
	 * rows plus the sorted friends. The query runs after the store, so a single pass shows what it
	 * just saved. A progress dialog covers the whole run.
	 */
	private class ContactsDataLoader extends AsyncTask<JsonResponse, Void, List<AddrBookItem>>{

		@Override
		protected void onPreExecute() {
			//显示进度圈
			showProgressDialog();
			super.onPreExecute();
		}

		@Override
		protected List<AddrBookItem> doInBackground(JsonResponse... params) {
			//  操作数据库(生成好友)数据
			if(params != null){
				JsonResponse jr = params[0];
				handleMyFriend(jr);
			}
			// 列表在界面线程替换
			List<AddrBookItem> list = new ArrayList<AddrBookItem>();
			// 加载所有的好友数据
			String where = "isFriend = 1 and (remark is null or remark='')";
			List<AddrBookItem> mFriendList = mDbHelper.findAddrBook(where);
			if(mFriendList != null && mFriendList.size() > 0){
				// 进行排序
			    Collections.sort(mFriendList);
			}
			list.addAll(mFixList);
			list.addAll(mFriendList);
			return list;
		}

		@Override
		protected void onPostExecute(List<AddrBookItem> result) {
			// Replaces mList on the UI thread, inside onPostExecute, rather than in
			// doInBackground, so the adapter never sees the list change from another thread.
			mList.clear();
			mList.addAll(result);
			mListView.onRefreshComplete();
			// 取消进度圈
			dismissProgressBar();
			// 更新列表
			mAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	static class  ViewHolder{		
		TextView userName;
		ImageView userPortrait;
		LinearLayout userCatalogNode;
		TextView userCatalog;
		ImageButton btn_call;
		ImageButton btn_mail;
	}
	
	/**
	 * 头像加载回调
	 *
	 */
	public class CustomBitmapLoadCallBack extends SimpleBitmapLoadCallBack<ImageView> {
		/**
		 * The holder argument is not stored. Only the ImageView passed in to each callback is
		 * used.
		 */
		public CustomBitmapLoadCallBack( ViewHolder holder) {
		}

		@Override
		public void onLoading(ImageView container, String uri, BitmapDisplayConfig config,
				long total, long current) {
		}

		@Override
		public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
				BitmapDisplayConfig config, BitmapLoadFrom from) {
			// On success the decoded bitmap replaces the default portrait. While loading, and on
			// failure, the defaults set in onCreate stay in place.
			container.setImageDrawable(new BitmapDrawable(container.getResources(), bitmap));
		}
	}
	
	private class ContactAdapter extends BaseAdapter{

		private Context mContext;
		public ContactAdapter(Context context){
			mContext = context;
		}
		
		@Override
		public int getCount() {
			if(mList == null || mList.size() == 0){
				return 0;
			}
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			if(mList == null){
				return null;
			}
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			if(mList == null){
				return 0;
			}
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Holds the lock on the same list object that onPostExecute clears and refills.
			synchronized (mList) {
				ViewHolder viewHolder = null;
				// Rows are recycled. Every visibility below is therefore set explicitly on each
				// pass, because a reused row still carries the state of whatever row it showed
				// before.
				if(convertView == null){
					convertView = LayoutInflater.from(mContext).inflate(R.layout.big_contact_item, null);
					// 初始化控件
					
					viewHolder = new ViewHolder();
					viewHolder.userCatalog = (TextView) convertView.findViewById(R.id.t_contact_catalog);
					viewHolder.userName = (TextView) convertView.findViewById(R.id.t_contact_name);
					viewHolder.userPortrait = (ImageView) convertView.findViewById(R.id.i_user_portrait);
					viewHolder.userCatalogNode = (LinearLayout) convertView.findViewById(R.id.l_contact_catalog);
					viewHolder.btn_call=(ImageButton)convertView.findViewById(R.id.c_btn_call);
					viewHolder.btn_mail=(ImageButton)convertView.findViewById(R.id.c_btn_mail);
					convertView.setTag(viewHolder);
				}else{
					viewHolder = (ViewHolder)convertView.getTag();
				}
				// 填充数据
				if(mList.size() > position){
					AddrBookItem contact = mList.get(position);
					LogX.trace(TAG, "index: " + position + " name:" + contact.displayName);
					if(contact.isFunctionAccount == true){
						// 不显示索引和操作按钮
						viewHolder.userCatalogNode.setVisibility(View.GONE);
						viewHolder.btn_call.setVisibility(View.GONE);
						viewHolder.btn_mail.setVisibility(View.GONE);
					}else{						
						// A friend row is never at position 0, because the four fixed rows come
						// first, so position-1 is always valid here. The first friend after the
						// fixed rows always shows a header. After that a header appears only when
						// the first letter changes: previous "LS" then "WW" shows "W", while
						// previous "WL" then "WW" shows none.
						if(mList.get(position-1).isFunctionAccount == true){// 上一项为固定项，表示为一个新的索引
							// 取出字母
							String firstSpell = mList.get(position).contactNameEn.substring(0, 1);
							// 显示
							viewHolder.userCatalogNode.setVisibility(View.VISIBLE);
							viewHolder.userCatalog.setText(firstSpell);
						
						}else if(mList.get(position-1).contactNameEn != null){
							String previousFisrtSpell = mList.get(position-1).contactNameEn.substring(0, 1);
							String firstSpell = mList.get(position).contactNameEn.substring(0, 1);
							if(!firstSpell.equals(previousFisrtSpell)){
								viewHolder.userCatalogNode.setVisibility(View.VISIBLE);
								viewHolder.userCatalog.setText(firstSpell);
							}else{
								viewHolder.userCatalogNode.setVisibility(View.GONE);
							}
						}else{
							// 不显示
							viewHolder.userCatalogNode.setVisibility(View.GONE);
						}
					}
					
					 			
					// Each button appears only when its field is non-empty. Its listener is
					// replaced on every bind, so a recycled row never keeps the number or address
					// of the row it showed before.
					if(StringUtil.isEmpty(contact.cellTelephone)){
						viewHolder.btn_call.setVisibility(View.GONE);
					}else{
						viewHolder.btn_call.setVisibility(View.VISIBLE);
						final String phone=contact.cellTelephone;
						viewHolder.btn_call.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(phone!=null){
									 // ACTION_CALL places the call directly, without opening the
									 // dialer first. This requires the CALL_PHONE permission.
									 Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" +phone)); 
									      //启动 
									startActivity(phoneIntent); 
								}
								
								
							}
						});
					}
					if(StringUtil.isEmpty(contact.email)){
						viewHolder.btn_mail.setVisibility(View.GONE);
					}else{
						viewHolder.btn_mail.setVisibility(View.VISIBLE);
						final String mail=contact.email;
							viewHolder.btn_mail.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(mail!=null){
									String reciver[] = {mail};
									String mySbuject[] = { "" };
									String myCc = "";
									String mybody = "";
									// Sends a plain-text mail to the single address, with an empty
									// subject, CC and body, through a system chooser.
									Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);
									myIntent.setType("plain/text");
									myIntent.putExtra(android.content.Intent.EXTRA_EMAIL, reciver);
									myIntent.putExtra(android.content.Intent.EXTRA_CC, myCc);
									myIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mySbuject);
									myIntent.putExtra(android.content.Intent.EXTRA_TEXT, mybody);
									startActivity(Intent.createChooser(myIntent, "mail test"));
								}
								
							}
						});
					}
					viewHolder.userName.setText(contact.displayName);
					// Fixed rows are recognised by display name and get built-in icons. Every
					// other row loads its avatar URL through bitmapUtils, using the custom
					// callback.
					if(contact.displayName.equals("群组")){
						viewHolder.userPortrait.setImageResource(R.drawable.contact_icon_3);
					}else if(contact.displayName.equals("组织结构")){
						viewHolder.userPortrait.setImageResource(R.drawable.contact_icon_6);
					}else if(contact.displayName.equals("公众号")){
						viewHolder.userPortrait.setImageResource(R.drawable.contact_icon_8);
					}else if(contact.displayName.equals("私人通讯录")){
						viewHolder.userPortrait.setImageResource(R.drawable.contact_icon_4);
					}else{
						bitmapUtils.display(viewHolder.userPortrait, contact.avatar,new CustomBitmapLoadCallBack(viewHolder));
					}
		
				}
				return convertView;
			}
		}
	}
	public class SearchListAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		/**
		 * Filled by the search watcher right after construction and before the adapter is
		 * attached. It is never changed after that.
		 */
		private List<AddrBookItem> _listData = new ArrayList<AddrBookItem>();
		public SearchListAdapter(Context context){
			inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return _listData == null ? 0 : _listData.size();
		}

		@Override
		public Object getItem(int position) {
			if(_listData == null){
				return null;
			}
			return _listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			if(_listData == null){
				return 0;
			}
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.big_contact_item, null);
				holder.userCatalog = (TextView) convertView.findViewById(R.id.t_contact_catalog);
				holder.userName = (TextView) convertView.findViewById(R.id.t_contact_name);
				holder.userPortrait= (ImageView) convertView.findViewById(R.id.i_user_portrait);
				holder.userCatalogNode = (LinearLayout) convertView.findViewById(R.id.l_contact_catalog);
				holder.btn_call=(ImageButton) convertView.findViewById(R.id.c_btn_call);
				holder.btn_mail=(ImageButton) convertView.findViewById(R.id.c_btn_mail);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			AddrBookItem item =   _listData.get(position);
			if(item.isFunctionAccount == true){
				// 不显示索引和操作按钮
				holder.userCatalogNode.setVisibility(View.GONE);
				holder.btn_call.setVisibility(View.GONE);
				holder.btn_mail.setVisibility(View.GONE);
			}else{
				
				// Rows here come only from search matches, which skip function accounts, so every
				// row reaches the phone, mail and header handling below.
				if(_listData.get(position).isFunctionAccount == true){
					// 取出字母
					String firstSpell =  _listData.get(position).contactNameEn.substring(0, 1);
					// 显示
					holder.userCatalogNode.setVisibility(View.VISIBLE);
					holder.userCatalog.setText(firstSpell);
				
				}else{
					// 无号码或邮箱时不显示操作按钮
					holder.btn_call.setVisibility( item.cellTelephone== null?View.GONE:View.VISIBLE);
					holder.btn_mail.setVisibility( item.email== null?View.GONE:View.VISIBLE);
					final String phone=item.cellTelephone;
					final String mail=item.email;
					holder.btn_call.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(phone!=null){				
								 Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" +phone)); 
								 startActivity(phoneIntent); 
							}
						}
					});
					holder.btn_mail.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(mail!=null){
								String reciver[] = {mail};
								String mySbuject[] = { "" };
								String myCc = "";
								String mybody = "";
								Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);
								myIntent.setType("plain/text");
								myIntent.putExtra(android.content.Intent.EXTRA_EMAIL, reciver);
								myIntent.putExtra(android.content.Intent.EXTRA_CC, myCc);
								myIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mySbuject);
								myIntent.putExtra(android.content.Intent.EXTRA_TEXT, mybody);
								startActivity(Intent.createChooser(myIntent, "mail test"));
							}
							
						}
					});
					// The "previous" letter is read from the same item, so the two letters always
					// match. The header is therefore hidden for every search row.
					if(_listData.get(position).contactNameEn != null){
						String previousFisrtSpell = _listData.get(position).contactNameEn.substring(0, 1);
						String firstSpell = _listData.get(position).contactNameEn.substring(0, 1);
						if(!firstSpell.equals(previousFisrtSpell)){
							holder.userCatalogNode.setVisibility(View.VISIBLE);
							holder.userCatalog.setText(firstSpell);
						}else{
							holder.userCatalogNode.setVisibility(View.GONE);
						}
					}else{
						// 不显示组
						holder.userCatalogNode.setVisibility(View.GONE);
					}
				}
			}
			holder.userName.setText(item.displayName);
			// 头像显示
			if(item.avatar!=null&&!"".equals(item.avatar)){
				 bitmapUtils.display(holder.userPortrait, item.avatar);				
			}else{
				holder.userPortrait.setImageResource(R.drawable.default_portrait);
			}
			return convertView;
		}
		
		/**
		 * Has the same fields as the outer ViewHolder. Rows inflated by this adapter are tagged
		 * only with this type.
		 */
		private final class ViewHolder{
			private ImageView userPortrait;		
			private TextView userCatalog;
			private TextView userName;
			private LinearLayout userCatalogNode;
			private ImageButton btn_call;
			private ImageButton btn_mail;
		}
	}
	
}
