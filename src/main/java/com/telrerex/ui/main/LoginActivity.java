/*
 * Drives the login screen through the base class's task cycle: startTask hands a task code to
 * runTask, which does the blocking service call and returns a notify code, and notifyTaskCompleted
 * acts on that code and may start the next task. Creation fetches the server id. A valid login
 * click chains login, then user info; user info configures XMPP from the server data, stores
 * groups and opens MainActivity. Results pass from runTask to notifyTaskCompleted through fields,
 * with extJsonForm overwritten by every task except branch data. Top branch then branch data form
 * a second chain linked by branchView.
 */
package com.telrerex.ui.main;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alrarex.its.R;
import com.telrerex.TelreRexApp;
import com.telrerex.config.PreferenceFactory;
import com.telrerex.config.UserPreference;
import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.fusion.FusionField;
import com.telrerex.fusion.ServerInfo;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.model.BranchView;
import com.telrerex.model.UserInfoVeiw;
import com.telrerex.server.XMPPConnManager;
import com.telrerex.server.response.AlaResponse;
import com.telrerex.service.ContactsService;
import com.telrerex.service.UserService;
import com.telrerex.service.impl.ContactsServiceImpl;
import com.telrerex.service.impl.UserServiceImpl;
import com.telrerex.util.PreferencesUtils;
import com.telrerex.util.StringUtil;
import com.telrerex.vo.Group;
import com.telrerex.vo.JsonResponse;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {
	/**
	 * Task codes for runTask; they share values with the notify codes below (both start at 1), so
	 * the two sets must never be mixed up.
	 */
	public static final int TASK_USER_LOGIN = 1;
	public static final int TASK_INIT_USER_INFO = 2;
	public static final int TASK_GET_SERVER_ID = 3;
	public static final int TASK_GET_BRANCH_DATA = 4;
	public static final int TASK_GET_TOP_BRANCH = 5;
	/**
	 * Notify codes that runTask returns and notifyTaskCompleted dispatches on; TASK_NOTIFY_ERROR
	 * is returned by any failing task.
	 */
	public static final int TASK_NOTIFY_USER_LOGIN = 1;
	public static final int TASK_NOTIFY_ERROR = 2;
	public static final int TASK_NOTIFY_USER_INFO = 3;
	public static final int TASK_NOTIFY_SERVER_ID = 4;
	public static final int TASK_NOTIFY_BRANCH_DATA = 5;
	public static final int TASK_NOTIFY_TOP_BRANCH = 6;

	/**
	 * Result of the login, user-info, server-id and top-branch tasks, read back in
	 * notifyTaskCompleted for the matching notify code.
	 */
	private ExtJsonForm extJsonForm;
	private ExtJsonForm userInfo;
	private ExtJsonForm branchData;
	/**
	 * Set from the top-branch result; TASK_GET_BRANCH_DATA sends its id as parentId.
	 */
	private BranchView branchView;
	private EditText mUserName;
	private EditText mUserPassword;
	private CheckBox mRememberPassword;
	/**
	 * Snapshot of the form taken by checkForm; the login task sends it and a successful login
	 * saves it.
	 */
	private String userName = "";
	private String userPassword = "";
	private Button mLogin;
	private TextView mServerConfig;
	private UserPreference mUserPreference;

	private UserService userService = new UserServiceImpl();
	/**
	 * Set to the exception message whenever a task fails.
	 */
	private String error = "";
	private ContactsService contactsService = new ContactsServiceImpl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Layout and user preference are set before super.onCreate so both already exist during
		// base-class creation.
		setContentView(R.layout.activity_login);
		mUserPreference = (UserPreference) PreferenceFactory.get(PreferenceFactory.USER_PROPERTY);
		super.onCreate(savedInstanceState);
		// The server id fetched here is stored in preferences, and the login request reads it from
		// there.
		startTask(TASK_GET_SERVER_ID);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.b_login:
			// Only the login button starts work here; other clicks, including server config, go
			// only to super.onClick.
			if (checkForm()) {
				startTask(TASK_USER_LOGIN, R.string.app_in_process);
			}
			break;
		default:
			break;
		}
		super.onClick(v);
	}

	@Override
	protected void initWidgetEvent() {
		super.initWidgetEvent();
		addWidgetEventListener(mLogin);
		addWidgetEventListener(mServerConfig);
	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		mUserName = (EditText) findViewById(R.id.e_user_name);
		mLogin = (Button) findViewById(R.id.b_login);
		mUserPassword = (EditText) findViewById(R.id.e_user_password);
		mServerConfig = (TextView) findViewById(R.id.t_server_config);
		mRememberPassword = (CheckBox) findViewById(R.id.c_remember_pasword);
		// Prefills the form from stored preferences; the stored password is shown only when the
		// remember flag was saved as true.
		if (PreferencesUtils.getUsername(mContext) != null || !"".equals(PreferencesUtils.getUsername(mContext))) {
			mUserName.setText(PreferencesUtils.getUsername(mContext));
		}
		if (PreferencesUtils.getRememberPassword(mContext)) {
			mRememberPassword.setChecked(true);
		} else {
			mRememberPassword.setChecked(false);
		}
		if (mRememberPassword.isChecked()) {
			if (PreferencesUtils.getPassword(mContext) != null || !"".equals(PreferencesUtils.getPassword(mContext))) {
				mUserPassword.setText(PreferencesUtils.getPassword(mContext));
			}
		} else {
			mUserPassword.setText("");
		}
		// Added after the prefill, so setting the stored name above does not clear the restored
		// password.
		mUserName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit of the user name empties the password, so a remembered password is not
				// sent with a different name.
				mUserPassword.setText("");
			}
		});

	}

	@Override
	protected boolean checkForm() {
		// Empty name or password stops here with a toast; otherwise the base class's checkForm
		// decides.
		userName = mUserName.getText().toString();
		userPassword = mUserPassword.getText().toString();
		if (StringUtil.isEmpty(userName) || StringUtil.isEmpty(userPassword)) {
			showToast("用户名和密码不能为空！");
			return false;
		}
		return super.checkForm();
	}

	/**
	 * Each branch catches any exception, stores its message and returns TASK_NOTIFY_ERROR; on
	 * success it returns the notify code for its task, and unknown codes go to the base class.
	 */
	@Override
	protected int runTask(int what) {
		int _nextAction;
		if (what == TASK_USER_LOGIN) {
			try {
				Map<String, String> _map = new HashMap<String, String>();
				_map.put("loginName", userName);
				_map.put("password", userPassword);
				// Server id comes from the value saved by TASK_NOTIFY_SERVER_ID; the imei field
				// carries the JPush registration id.
				_map.put("serverId", PreferencesUtils.getServerid(mContext));
				_map.put("clientType", "2");
				_map.put("allowPush", "1");
				_map.put("deviceToken", "test_device_token");
				_map.put("imei", JPushInterface.getRegistrationID(mContext));
				_map.put("type", "1");
				extJsonForm = userService.login(mContext, _map);

			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				return TASK_NOTIFY_ERROR;
			}
			_nextAction = TASK_NOTIFY_USER_LOGIN;
		} else if (what == TASK_INIT_USER_INFO) {
			try {
				// extJsonForm gets server and group data, while userInfo gets the user record;
				// notifyTaskCompleted checks the two statuses separately.
				extJsonForm = userService.initUserInfo(mContext);
				userInfo = userService.getUserInfo(mContext);
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				return TASK_NOTIFY_ERROR;
			}
			_nextAction = TASK_NOTIFY_USER_INFO;
		} else if (what == TASK_GET_SERVER_ID) {
			try {
				extJsonForm = userService.getserverid(mContext);
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				return TASK_NOTIFY_ERROR;
			}
			_nextAction = TASK_NOTIFY_SERVER_ID;
		} else if (what == TASK_GET_BRANCH_DATA) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				// branchView is set by the top-branch step; if it is null, getId throws, and the
				// catch reports it as an error.
				params.put("parentId", String.valueOf(branchView.getId()));
				branchData = contactsService.branchAllData(mContext, params);
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				return TASK_NOTIFY_ERROR;
			}
			_nextAction = TASK_NOTIFY_BRANCH_DATA;
		} else if (what == TASK_GET_TOP_BRANCH) {
			try {
				extJsonForm = contactsService.branchTopBranch(mContext);
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				return TASK_NOTIFY_ERROR;
			}
			_nextAction = TASK_NOTIFY_TOP_BRANCH;
		} else {
			_nextAction = super.runTask(what);
		}
		return _nextAction;
	}

	@Override
	protected void notifyTaskCompleted(int what) {
		super.notifyTaskCompleted(what);
		if (what == TASK_NOTIFY_USER_LOGIN) {
			// Status 1 is success; the name is saved even when no user id comes back.
			if (extJsonForm.getStatus() == 1) {
				PreferencesUtils.saveUsername(mContext, userName);
				ServerInfo.SERVER_LOGIN_NAME = userName;
				// getUserId returns "" for a missing, null or unparsable userId, so such a reply
				// counts as wrong credentials.
				if (getUserId(extJsonForm.getData()) == null || "".equals(getUserId(extJsonForm.getData()))) {
					showToast("用户名密码输入错误");
				} else {
					// The user id is saved before the database is initialized and before the
					// user-info task starts.
					PreferencesUtils.saveUserId(mContext, getUserId(extJsonForm.getData()));
					mTelreRexManager.initializeDb();
					// The password is saved either way; the remember flag only decides whether
					// initWidgetProperty restores it next time.
					PreferencesUtils.savePassword(mContext, userPassword);
					if (mRememberPassword.isChecked()) {
						PreferencesUtils.saveRememberPassword(mContext, true);
					} else {
						PreferencesUtils.saveRememberPassword(mContext, false);
					}
					startTask(TASK_INIT_USER_INFO, R.string.app_in_process);
				}
			} else {
				showToast("用户名密码输入错误");
			}
		} else if (what == TASK_NOTIFY_USER_INFO) {
			// A failed userInfo only skips user and server parsing; navigation below depends on
			// extJsonForm's status alone.
			if (userInfo.getStatus() == 1) {
				TelreRexApp.infoVeiw = parseUserInfo(userInfo.getData());
				parseServerInfo(extJsonForm.getData());
				// parseUserInfo returns null on bad JSON, so the member id is then left unchanged.
				if (TelreRexApp.infoVeiw != null) {
					FusionField.user.setMemberID(String.valueOf(TelreRexApp.infoVeiw.getId()));
				}
			}
			if (extJsonForm.getStatus() == 1) {
				String data = extJsonForm.getData();
				parseGroupInfo(data);
				// XMPP starts after parseServerInfo has filled host, port and domain; jumpToPage
				// is passed true.
				XMPPConnManager.getInstance().getConnState();
				XMPPConnManager.getInstance().startXmppServer();
				FusionField.user.setNickName(ServerInfo.SERVER_LOGIN_NAME);
				jumpToPage(MainActivity.class, true);
			} else {
				showToast(extJsonForm.getMsg());
			}
		} else if (what == TASK_NOTIFY_SERVER_ID) {
			// On a failed status nothing is saved, so login uses the last stored server id.
			if (extJsonForm.getStatus() == 1) {
				PreferencesUtils.saveServerid(mContext, extJsonForm.getData());
				ServerInfo.SERVER_ID = extJsonForm.getData();
				mUserPreference.setServerID(ServerInfo.SERVER_ID);
			}
		} else if (what == TASK_NOTIFY_BRANCH_DATA) {
			if (branchData.getStatus() == 1) {
				try {
					// Raw branch data is saved before parsing; a parse failure is only logged and
					// the saved copy stays.
					PreferencesUtils.saveBranch(mContext, branchData.getData());
					new ContactsServiceImpl().parseJsonData(mContext, branchData.getData());
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} else if (what == TASK_NOTIFY_TOP_BRANCH) {
			// ParseJson returns null on bad JSON, and the branch-data task started next then ends
			// in TASK_NOTIFY_ERROR.
			branchView = ParseJson(extJsonForm.getData());
			startTask(TASK_GET_BRANCH_DATA);
		}
	}

	/**
	 * 解析user info
	 */
	private UserInfoVeiw parseUserInfo(String json) {
		// Jackson maps the JSON onto UserInfoVeiw; any failure yields null.
		UserInfoVeiw infoVeiw = null;
		ObjectMapper objectMapper;
		try {
			objectMapper = new ObjectMapper();
			infoVeiw = objectMapper.readValue(json, UserInfoVeiw.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infoVeiw;
	}

	private void parseServerInfo(String json) {
		try {
			JSONObject object = new JSONObject(json);
			String[] hostAndPort = object.getString("xmpphost").split(":");
			ServerInfo.SERVERADDRESS = hostAndPort[0];
			ServerInfo.SERVERPORT = Integer.valueOf(hostAndPort[1]);
			ServerInfo.SERVER_DOMAIN = object.getString("xmppdomain");
			ServerInfo.SERVER_ID = object.getString("serverId");
			ServerInfo.SERVER_LOGIN_NAME = object.getString("loginName");
			mUserPreference.setXMPPHost(ServerInfo.SERVERADDRESS);
			mUserPreference.setXMPPPort(ServerInfo.SERVERPORT);
			mUserPreference.setXMPPLoginName(ServerInfo.SERVER_LOGIN_NAME);
			mUserPreference.setXMPPDomain(ServerInfo.SERVER_DOMAIN);
			mUserPreference.setServerID(ServerInfo.SERVER_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseGroupInfo(String json) {
		try {
			// Each entry of "groups" is stored as joined; any exception ends the loop, and groups
			// already added stay in the database.
			JSONObject jsonObject = new JSONObject(json);
			JSONArray groups = jsonObject.getJSONArray("groups");
			TelreRexCommonDbHelper db = new TelreRexCommonDbHelper(this);
			for (int i = 0; i < groups.length(); i++) {
				JSONObject obj = groups.getJSONObject(i);
				Group group = new Group();
				group.groupID = obj.optString("id");
				// createTime is read as an int and turned into a string (0 if not numeric), while
				// modifyTime takes the raw createTime string; id fills both groupID and
				// sectionNumer.
				group.createTime = "" + obj.optInt("createTime");
				group.imgUrl = obj.optString("imgUrl");
				group.introduce = obj.optString("introduce");
				group.modifyTime = obj.optString("createTime");
				group.name = obj.optString("name");
				group.notice = obj.optString("notice");
				group.sectionNumer = obj.optString("id");
				group.type = obj.optString("type");
				group.userCount = obj.optInt("userCount");
				group.joined = true;
				group.count = obj.optInt("count");
				db.addGroup(group);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same server setup as parseServerInfo, but from an async response, followed by XMPP start and
	 * navigation; a null response is ignored.
	 */
	private void handleUserData(JsonResponse jr) {
		if (jr != null) {
			JSONObject object;
			try {
				object = jr.getJSONObject("data");
				// A JSONException anywhere skips XMPP start and navigation, but fields written
				// before it keep their values.
				String[] hostAndPort = object.getString("xmpphost").split(":");
				ServerInfo.SERVERADDRESS = hostAndPort[0];
				ServerInfo.SERVERPORT = Integer.valueOf(hostAndPort[1]);
				ServerInfo.SERVER_DOMAIN = object.getString("xmppdomain");
				ServerInfo.SERVER_ID = object.getString("serverId");
				ServerInfo.SERVER_LOGIN_NAME = object.getString("loginName");
				mUserPreference.setXMPPHost(ServerInfo.SERVERADDRESS);
				mUserPreference.setXMPPPort(ServerInfo.SERVERPORT);
				mUserPreference.setXMPPLoginName(ServerInfo.SERVER_LOGIN_NAME);
				mUserPreference.setXMPPDomain(ServerInfo.SERVER_DOMAIN);
				mUserPreference.setServerID(ServerInfo.SERVER_ID);
				XMPPConnManager.getInstance().getConnState();
				XMPPConnManager.getInstance().startXmppServer();
				FusionField.user.setNickName(ServerInfo.SERVER_LOGIN_NAME);
				jumpToPage(MainActivity.class, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void handleEvent(int resultCode, AlaResponse response) {
		super.handleEvent(resultCode, response);
		// Responses rejected by analyzeAsyncResultCode stop here; of the accepted ones, only event
		// 10 is handled.
		if (!analyzeAsyncResultCode(resultCode, response)) {
			return;
		}
		int action = response.getResponseEvent();
		JsonResponse jr = response.getResponseContent();
		switch (action) {
		// user data received
		case 10:
			handleUserData(jr);
			break;
		}

	}

	/**
	 * 得到userId
	 */
	private String getUserId(String jsonString) {
		// Returns "" when userId is absent, JSON null or the text is not a JSON object.
		String userId = "";
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			if (jsonObject.has("userId") && !jsonObject.isNull("userId")) {
				userId = jsonObject.getString("userId");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userId;
	}

	/**
	 * 解析组织
	 */
	private BranchView ParseJson(String json) {
		// Maps the top-branch JSON onto BranchView; any failure yields null.
		BranchView branch = null;
		ObjectMapper objectMapper;
		try {
			objectMapper = new ObjectMapper();
			branch = objectMapper.readValue(json, BranchView.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return branch;
	}

}
