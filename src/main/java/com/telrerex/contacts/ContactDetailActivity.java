/*
 * Shows one contact's profile, starting from the AddrBookItem passed in the "contact" extra and
 * then replacing it with the server copy. The passed item fills the text views and decides which
 * buttons and call or mail icons are shown. initWidgetProperty requests the user's info, and
 * handleEvent sends event 11 to handleMyFriend, which parses the data, refreshes the views, saves
 * the merged item locally and builds the chat jid. The add/remove friend button asks for
 * confirmation and then runs task 1 or 2 through runTask; notifyTaskCompleted reads the result
 * from the shared extJsonForm field.
 */
package com.telrerex.contacts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.alrarex.its.R;
import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.fusion.ServerInfo;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.model.UserInfoVeiw;
import com.telrerex.server.response.AlaResponse;
import com.telrerex.service.UserService;
import com.telrerex.service.impl.UserServiceImpl;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.ui.message.ChatLogManger;
import com.telrerex.ui.message.SingleChatActivity;
import com.telrerex.util.DialogUtils;
import com.telrerex.util.LogX;
import com.telrerex.util.PreferencesUtils;
import com.telrerex.vo.AddrBookItem;
import com.telrerex.vo.ChatLogsItem;
import com.telrerex.vo.JsonResponse;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * @Description:个人信息界面
 * 
 */
public class ContactDetailActivity extends BaseActivity{
	
	private UserService userService = new UserServiceImpl();
	
	private TextView mUserNameTV;
	
	private TextView mUserTitleTV;
	
	private TextView mUserCompanyTV;
	
	private TextView mUserDepartmentTV;
	
	private TextView mUserPhoneTV;
	
	private TextView mUserMobileTV;
	
	private TextView mUserEmailTV;
	
	private Button mDeleteUserBT;
	
	private Button mSendMessageBT;
	
	private String userId;
	
	private String loginName;
	
	/**
	 * Chat address built in handleMyFriend from the login name; it stays null until a profile has
	 * been parsed and is passed as "memberID" to the chat screen.
	 */
	private String jid;

	//加载图片管理工具
	private BitmapUtils bitmapUtils;
	
	/**
	 * Server profile; null until handleMyFriend parses one, so the call and mail icons do nothing
	 * before the profile response is handled.
	 */
	private UserInfoVeiw infoVeiw;
    
	private ImageView send_mobile;
	
	private ImageView send_phone;
	
	private ImageView send_message;
	
	/**
	 * The contact being shown; handleMyFriend and notifyTaskCompleted update it in place and write
	 * it back to the local database.
	 */
	AddrBookItem  bookItem;
	
	/**
	 * Result of the last friend task; runTask writes it and notifyTaskCompleted reads it for the
	 * same task id.
	 */
	private ExtJsonForm extJsonForm;
	/**
	 * Created in onCreate and used by handleMyFriend to save the refreshed contact; mdbHelp is a
	 * second instance that notifyTaskCompleted uses.
	 */
	private TelreRexCommonDbHelper telreRexCommonDbHelper;
	private ImageView user_info_images;
	private boolean isPersonal=false;
	
	protected TelreRexCommonDbHelper mdbHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate because the widget fields read below are looked
		// up by findViewById in initWidgetProperty and must already exist here.
		setContentView(R.layout.activity_contact_detail);
		super.onCreate(savedInstanceState);
		mdbHelp = new TelreRexCommonDbHelper(this);
		mServiceTitle.setText("详细信息");
		// The caller must put an AddrBookItem under "contact"; every later step dereferences it,
		// so a missing extra fails at once.
		bookItem = (AddrBookItem) getIntent().getExtras().getSerializable("contact");
		telreRexCommonDbHelper=new TelreRexCommonDbHelper(this);
		// On the user's own entry both buttons are hidden; for anyone else only the add/remove
		// friend button is shown.
		if(bookItem.addrBookID.equals(PreferencesUtils.getUserId(mContext))){
			mDeleteUserBT.setVisibility(View.GONE);
			mSendMessageBT.setVisibility(View.GONE);
		}else{
			mDeleteUserBT.setVisibility(View.VISIBLE);
			mSendMessageBT.setVisibility(View.GONE);
		}
		// An "isPersonal" extra set to true overrides the choice above and hides both buttons.
		if(getIntent().hasExtra("isPersonal")){
			if(getIntent().getExtras().getBoolean("isPersonal")){
				mDeleteUserBT.setVisibility(View.GONE);
				mSendMessageBT.setVisibility(View.GONE);
			}
		}
		// The label follows isFriend, and onClick uses the same flag to choose between the delete
		// task (1) and the add-request task (2).
		if(bookItem.isFriend){
			mDeleteUserBT.setText("删除好友");
		}else{
			mDeleteUserBT.setText("添加好友");
		}
		mUserNameTV.setText(bookItem.displayName==null?"":bookItem.displayName);
		mUserTitleTV.setText(bookItem.signature==null?"":bookItem.signature);
		mUserCompanyTV.setText(bookItem.department==null?"":bookItem.department);
		mUserDepartmentTV.setText(bookItem.department==null?"":bookItem.department);
		// The literal string "null" counts as empty, so a telephone of "null" shows blank here and
		// also hides its icon further down.
		mUserPhoneTV.setText((bookItem.telephone==null||"".equals(bookItem.telephone)||"null".equals(bookItem.telephone))?"":bookItem.telephone);
		mUserMobileTV.setText((bookItem.cellTelephone==null||"".equals(bookItem.cellTelephone)||"null".equals(bookItem.cellTelephone))?"":bookItem.cellTelephone);
		mUserEmailTV.setText((bookItem.email==null||"".equals(bookItem.email)||"null".equals(bookItem.email))?"":bookItem.email);
		
		bitmapUtils = new BitmapUtils(this);
		bitmapUtils.configDefaultLoadingImage(R.drawable.default_portrait);
		user_info_images=(ImageView)findViewById(R.id.user_info_images);
		// BitmapUtils loads the avatar URL in the background and shows default_portrait until it
		// arrives; a null or empty avatar sets the default image directly.
		if(bookItem.avatar!=null&&!"".equals(bookItem.avatar)){
			bitmapUtils.display(user_info_images,bookItem.avatar);
		}else{
			user_info_images.setImageResource(R.drawable.default_portrait);
		}
		send_mobile = (ImageView) findViewById(R.id.send_mobile);
		// Dials infoVeiw's telephone with ACTION_CALL, which places the call directly and needs
		// the CALL_PHONE permission; send_phone below does the same with the cellphone number.
		send_mobile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(infoVeiw!=null&&infoVeiw.getTelephone()!=null){
					Intent phoneIntent = new Intent("android.intent.action.CALL",
							Uri.parse("tel:"+infoVeiw.getTelephone()));
					startActivity(phoneIntent);
				}
			}
		});
		send_phone = (ImageView) findViewById(R.id.send_phone);
		send_phone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(infoVeiw!=null&&infoVeiw.getCellphone()!=null){
					Intent phoneIntent = new Intent("android.intent.action.CALL",
							Uri.parse("tel:"+infoVeiw.getCellphone()));
					startActivity(phoneIntent);
				}
			}
		});
		send_message = (ImageView) findViewById(R.id.send_message);
		// Opens a chooser for a send intent that fills in only the recipient; subject, CC and body
		// are left empty.
		send_message.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(infoVeiw!=null&&infoVeiw.getEmail()!=null){
					String reciver[] = { infoVeiw.getEmail() };
			        String mySbuject[] = { "" };
			        String myCc = "";
			        String mybody = "";
			        Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);
			        myIntent.setType("plain/text");
			        myIntent.putExtra(android.content.Intent.EXTRA_EMAIL, reciver);
			        myIntent.putExtra(android.content.Intent.EXTRA_CC, myCc);
			        myIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mySbuject);
			        myIntent.putExtra(android.content.Intent.EXTRA_TEXT, mybody);
			        startActivity(Intent. createChooser(myIntent ,"mail test"));
				}
			}
		});
		// Icon visibility uses the same empty rule as the text views: null, "" or "null" hides the
		// icon.
		if(bookItem.telephone==null||"".equals(bookItem.telephone)||"null".equals(bookItem.telephone)){
			send_mobile.setVisibility(View.GONE);
		}else{
			send_mobile.setVisibility(View.VISIBLE);
		}
		if(bookItem.cellTelephone==null||"".equals(bookItem.cellTelephone)||"null".equals(bookItem.cellTelephone)){
			send_phone.setVisibility(View.GONE);
		}else{
			send_phone.setVisibility(View.VISIBLE);
		}
		if(bookItem.email==null||"".equals(bookItem.email)||"null".equals(bookItem.email)){
			send_message.setVisibility(View.GONE);
		}else{
			send_message.setVisibility(View.VISIBLE);
		}
		
	}
	
	
	/**
	 * Both confirmation dialogs do nothing on the left button and start the matching friend task
	 * on the right one; super.onClick runs after the switch for any handling in the base class.
	 */
	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		case R.id.b_delete_user:
			if(bookItem.isFriend){
				DialogUtils.showDialog(ContactDetailActivity.this, "删除好友", "确认要删除"+bookItem.displayName+"该好友吗？", "取消", "确定",false, new DialogUtils.OnClickLeftListener() {
					
					@Override
					public void onClick() {
						
					}
				}, new DialogUtils.OnClickRightListener() {
					
					@Override
					public void onClick() {
						startTask(1,R.string.app_in_process);
					}
				});
			}else{
				DialogUtils.showDialog(ContactDetailActivity.this, "添加好友", "确认要添加"+bookItem.displayName+"该好友吗？", "取消", "确定",false, new DialogUtils.OnClickLeftListener() {
					
					@Override
					public void onClick() {
					}
				}, new DialogUtils.OnClickRightListener() {
					
					@Override
					public void onClick() {
						startTask(2,R.string.app_in_process);
					}
				});
			}
			
			break;
		// Opens the one-to-one chat; jid is still null here if no profile has been handled yet.
		case R.id.b_send_message:
			Bundle budleBundle = new Bundle();
			budleBundle.putString("memberID", jid);
			budleBundle.putString("name", bookItem.displayName);
			budleBundle.putString("userId",bookItem.addrBookID);
			budleBundle.putBoolean("isUserinfo", true);
			budleBundle.putSerializable("contact", bookItem);
			jumpToPage(SingleChatActivity.class, budleBundle);
			break;
		}
		
		super.onClick(v);
	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		
		mUserNameTV = (TextView) findViewById(R.id.t_friend_name);
		mUserTitleTV = (TextView) findViewById(R.id.t_friend_desc);
		mUserCompanyTV=(TextView) findViewById(R.id.t_company);
		mUserDepartmentTV =(TextView) findViewById(R.id.t_depart);
		mUserPhoneTV=(TextView) findViewById(R.id.t_phone);
		mUserMobileTV=(TextView) findViewById(R.id.t_mobile);
		mUserEmailTV=(TextView) findViewById(R.id.t_email);
		mDeleteUserBT =(Button) findViewById(R.id.b_delete_user);
		mSendMessageBT = (Button) findViewById(R.id.b_send_message);
		// Reads the contact again from mIntent to request its profile; handleEvent treats event 11
		// as that profile.
		AddrBookItem item = (AddrBookItem) mIntent.getSerializableExtra("contact");
		mTelreRexManager.getUserInfo(item.addrBookID);
	}


	@Override
	protected void initWidgetEvent() {
		super.initWidgetEvent();
		addWidgetEventListener(mDeleteUserBT);
		addWidgetEventListener(mSendMessageBT);
	}
	
	/**
	 * Merges the server profile into the views and bookItem field by field, sets icon visibility
	 * and the friend label again, and saves the result, so the local address book matches the
	 * latest response.
	 */
	private void handleMyFriend(JsonResponse jr) {
		LogX.trace(TAG, "handleMyFriend");
		if (jr!=null){
			JSONObject object = jr.getBodyObject("data");
			if (object!=null){
				infoVeiw = parseUserInfo(object.toString());
				if(infoVeiw!=null){
					mUserNameTV.setText(infoVeiw.getDisplayName()==null?"":infoVeiw.getDisplayName());
					bookItem.displayName=infoVeiw.getDisplayName();
					mUserTitleTV.setText(infoVeiw.getSignature()==null?"":infoVeiw.getSignature());
					bookItem.signature=infoVeiw.getSignature();
					mUserCompanyTV.setText(infoVeiw.getDepartment()==null?"":infoVeiw.getDepartment());
					bookItem.department=infoVeiw.getDepartment();
					mUserDepartmentTV.setText(infoVeiw.getDepartment()==null?"":infoVeiw.getDepartment());
					// The text treats null and "null" as blank, while the visibility check also
					// treats "" as empty; an empty number shows blank either way.
					mUserPhoneTV.setText((infoVeiw.getTelephone()==null||"null".equals(infoVeiw.getTelephone()))?"":infoVeiw.getTelephone());
					if(infoVeiw.getTelephone()==null||"".equals(infoVeiw.getTelephone())||"null".equals(infoVeiw.getTelephone())){
						send_mobile.setVisibility(View.GONE);
					}else{
						send_mobile.setVisibility(View.VISIBLE);
					}
					bookItem.telephone=infoVeiw.getTelephone();
					mUserMobileTV.setText((infoVeiw.getCellphone()==null||"null".equals(infoVeiw.getCellphone()))?"":infoVeiw.getCellphone());
					bookItem.cellTelephone=infoVeiw.getCellphone();
					if(infoVeiw.getCellphone()==null||"".equals(infoVeiw.getCellphone())||"null".equals(infoVeiw.getCellphone())){
						send_phone.setVisibility(View.GONE);
					}else{
						send_phone.setVisibility(View.VISIBLE);
					}
					mUserEmailTV.setText((infoVeiw.getEmail()==null||"null".equals(infoVeiw.getEmail()))?"":infoVeiw.getEmail());
					bookItem.email=infoVeiw.getEmail();
					if(infoVeiw.getEmail()==null||"".equals(infoVeiw.getEmail())||"null".equals(infoVeiw.getEmail())){
						send_message.setVisibility(View.GONE);
					}else{
						send_message.setVisibility(View.VISIBLE);
					}
					
					loginName = infoVeiw.getDefaultLoginName()==null?"":infoVeiw.getDefaultLoginName();
					bookItem.loginName=infoVeiw.getDefaultLoginName();
					// Only an isFriend value of 1 counts as a friend; any other value shows "添加好友"
					// and clears the flag.
					if(infoVeiw.getIsFriend()==1){
						mDeleteUserBT.setText("删除好友");
						bookItem.isFriend=true;
					}else{
						mDeleteUserBT.setText("添加好友");
						bookItem.isFriend=false;
					}
					telreRexCommonDbHelper.addAddressBookItem(bookItem);
				}
				
				// loginName was set to "" when the profile had none, so it is null only if no
				// profile was ever parsed; for login "bob" the jid is "bob@" + SERVER_DOMAIN +
				// "/mobile".
				if (loginName!=null){
					jid = loginName+"@"+ServerInfo.SERVER_DOMAIN+"/mobile";
				}
			}
		}
		
	}

	@Override
	public void handleEvent(int resultCode, AlaResponse response) {
		super.handleEvent(resultCode, response);
		// Only results that analyzeAsyncResultCode accepts are dispatched; event 11 is the profile
		// response.
		if (analyzeAsyncResultCode(resultCode, response)) {
			int action = response.getResponseEvent();
			JsonResponse jr = response.getResponseContent();
			switch(action) {
			case 11:
				handleMyFriend(jr);
				break;
			}
		}
	}
	
	@Override
	protected int runTask(final int taskId) {
		// Task 1 sends a friend delete and task 2 sends a friend request, each keyed by
		// addrBookID; the task id is returned on success, and an exception falls through to
		// super.runTask.
		if(taskId==1){
			try{
				Map<String, String> params = new HashMap<String, String>();
				params.put("friendId", bookItem.addrBookID);
				extJsonForm = userService.myfriendsDelete(mContext, params);
				return 1;
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if(taskId==2){
			try{
				Map<String, String> params = new HashMap<String, String>();
				params.put("friendId", bookItem.addrBookID);
				extJsonForm = userService.addfriendreq(mContext, params);
				return 2;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
        return super.runTask(taskId);
	}

	@Override
	protected void notifyTaskCompleted(final int taskId) {
		if (taskId==1){
			// On status 1 the profile is fetched again, the contact's chat logs are deleted and it
			// is saved as a non-friend. The jid uses the same format as handleMyFriend so it
			// matches the cached chat-log entry that is removed.
			if(extJsonForm.getStatus()==1){
				mTelreRexManager.getUserInfo(bookItem.addrBookID);
				mdbHelp.deleteChatlogItemByLoginName(bookItem.loginName);
				String jid = bookItem.loginName+"@"+ServerInfo.SERVER_DOMAIN+"/mobile";
				ChatLogsItem item = ChatLogManger.getInstance().getChatLogItemById(jid);
				bookItem.isFriend=false;
				mdbHelp.addAddressBookItem(bookItem);
				if(item!=null){
					ChatLogManger.getInstance().getChatLogList().remove(item);
				}
			}
		}else if(taskId==2){
			// A friend request only shows a toast; the friend flag is not changed here.
			if(extJsonForm.getStatus()==1){
				showToast("您的请求已经发送");
			}
		}
		super.notifyTaskCompleted(taskId);
	}
	
	/**
	 * Jackson maps the JSON to UserInfoVeiw; any parse error is printed and null is returned,
	 * which handleMyFriend treats as nothing to update.
	 */
	private UserInfoVeiw parseUserInfo(String json) {
		UserInfoVeiw infoVeiw = null;
		try {
			ObjectMapper objectMapper = new ObjectMapper(); 
			infoVeiw = objectMapper.readValue(json, UserInfoVeiw.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return infoVeiw;
	}
}
