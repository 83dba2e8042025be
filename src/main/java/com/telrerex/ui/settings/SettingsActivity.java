/*
 * Settings screen hosted inside a MainActivity parent: it fills a header from the cached profile
 * in TelreRexApp.infoVeiw, opens a separate screen for each row, and logs the user out. The header
 * is refreshed on creation, on restart, and when the personal-info screen returns RESULT_OK under
 * personalRequestCode. Logout runs as task 1 through userService.logout; only a reply with status
 * 1 triggers the local teardown, which closes the XMPP connection, blanks stored session data,
 * resets the database, relaunches the app and finishes the parent.
 */
package com.telrerex.ui.settings;

import android.content.ContentProviderClient;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.alrarex.its.R;
import com.telrerex.TelreRexApp;
import com.telrerex.db.TelreRexContentProvider;
import com.telrerex.fusion.FusionField;
import com.telrerex.fusion.ServerInfo;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.server.XMPPConnManager;
import com.telrerex.service.UserService;
import com.telrerex.service.impl.UserServiceImpl;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.ui.main.MainActivity;
import com.telrerex.ui.message.ChatlogActivity;
import com.telrerex.util.IntentFactory;
import com.telrerex.util.PreferencesUtils;

public class SettingsActivity extends BaseActivity {

	private View viewPersonalInfo;
	private View viewNews;
	private View viewPrivacy;
	private View viewFriendPermission;
	private View viewBackupAddressBook;
	private View viewFeedback;
	private View viewVersionUpdate;
	private View viewAbout;
	private Button btnLogout;
	private ImageView settings_portrait;
	private TextView setting_nickname;
	private TextView setting_signature;
	/**
	 * Request code that ties the personal-info launch to the header refresh in onActivityResult.
	 */
	private int personalRequestCode = 10;
	private Button b_menu;
	public BitmapUtils bitmapUtils;

	private ChatlogActivity.OnToggleMenu mListener;

	private UserService userService = new UserServiceImpl();
	private String error = "";

	private ExtJsonForm extJsonForm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The layout is set first and listeners are bound after super.onCreate, because the views
		// initListeners touches are looked up in initWidgetProperty, which also fills the header
		// through initViewData.
		setContentView(R.layout.activity_settings);

		super.onCreate(savedInstanceState);

		initListeners();

	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		viewPersonalInfo = findViewById(R.id.settings_personal_info_LL);
		viewNews = findViewById(R.id.settings_news);
		viewPrivacy = findViewById(R.id.settings_privacy);
		viewFriendPermission = findViewById(R.id.settings_friend_circle_permission);
		viewBackupAddressBook = findViewById(R.id.settings_backup_address_book);
		viewFeedback = findViewById(R.id.settings_feedback);
		viewVersionUpdate = findViewById(R.id.settings_version);
		viewAbout = findViewById(R.id.settings_about);
		btnLogout = (Button) findViewById(R.id.settings_logout);
		bitmapUtils = new BitmapUtils(mContext);
		bitmapUtils.configDefaultLoadingImage(R.drawable.default_portrait);
		settings_portrait = (ImageView) findViewById(R.id.settings_portrait);
		setting_nickname = (TextView) findViewById(R.id.setting_nickname);
		setting_signature = (TextView) findViewById(R.id.setting_signature);
		b_menu = (Button) findViewById(R.id.b_menu);
		initViewData();
	}

	private void initViewData() {

		if (TelreRexApp.infoVeiw != null) {
			// A null or empty avatar URL falls back to the bundled default portrait instead of a
			// load through bitmapUtils.
			if (TelreRexApp.infoVeiw.getAvatar() != null
					&& !"".equals(TelreRexApp.infoVeiw.getAvatar())) {
				bitmapUtils.display(settings_portrait,
						TelreRexApp.infoVeiw.getAvatar());
			} else {
				settings_portrait.setImageResource(R.drawable.default_portrait);
			}

			// A placeholder shows until real values exist; nickname treats null and "" as missing,
			// while signature treats null and the literal text "null" as missing, so an empty
			// signature shows blank.
			setting_nickname.setText((TelreRexApp.infoVeiw.getDisplayName() == null)
					|| "".equals(TelreRexApp.infoVeiw.getDisplayName()) ? "载入中..."
					: TelreRexApp.infoVeiw.getDisplayName());
			setting_signature.setText((TelreRexApp.infoVeiw.getSignature() == null)
					|| "null".equals(TelreRexApp.infoVeiw.getSignature()) ? "载入中..."
					: TelreRexApp.infoVeiw.getSignature());
		}
	}

	private void initListeners() {
		b_menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The parent is cast to MainActivity and used as the OnToggleMenu listener; with
				// no parent the listener is null and the click throws, and a parent of another
				// type fails at the cast.
				MainActivity mainActivity = (MainActivity) SettingsActivity.this
						.getParent();
				mListener = mainActivity;
				if (mListener != null) {
					mListener.onToggleMenu();
				} else {
					throw new IllegalArgumentException(
							"MainActivity not implement OnToggleMenu");
				}
			}
		});
		viewPersonalInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(
						IntentFactory.createPersonalActivity(SettingsActivity.this),
						personalRequestCode);

			}
		});
		viewNews.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(IntentFactory
						.createNewsActivity(SettingsActivity.this));

			}
		});
		viewPrivacy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(IntentFactory.createPrivacyActivity(SettingsActivity.this));

			}
		});
		viewFriendPermission.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(IntentFactory
						.createFriendPermissionActivity(SettingsActivity.this));

			}
		});
		viewBackupAddressBook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(IntentFactory
						.createBackupAddressBookActivity(SettingsActivity.this));

			}
		});

		viewFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(IntentFactory.createFeedBackActivity(SettingsActivity.this));

			}
		});
		viewVersionUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this,
						UpdateActivity.class);
				startActivity(intent);
			}
		});
		viewAbout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this,
						AboutActivity.class);
				startActivity(intent);
			}
		});
		btnLogout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logout work runs as task 1; the local teardown happens later in
				// notifyTaskCompleted.
				startTask(1, R.string.app_in_process);
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-reads the cached profile each time the activity restarts, so changes made while it
		// was stopped show up.
		initViewData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == personalRequestCode && resultCode == RESULT_OK) {
			initViewData();
		}
	}

	@Override
	protected int runTask(int taskId) {
		// Returns 1 once a logout reply arrives, even one with a non-1 status, which
		// notifyTaskCompleted filters, or 2 with error set when the call throws.
		if (taskId == 1) {
			try {
				extJsonForm = userService.logout(mContext);
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				return 2;
			}
			return 1;
		}
		return super.runTask(taskId);
	}

	@Override
	protected void notifyTaskCompleted(int taskId) {
		if (taskId == 1) {
			// Teardown runs only for status 1: the connection closes first, then the cookie, user
			// object and login name are blanked and tables recreated, before the relaunch.
			if (extJsonForm.getStatus() == 1) {
				XMPPConnManager.getInstance().closeConnection();
				PreferencesUtils.saveCookie(mContext, "");
				FusionField.user.clear();// 用户信息
				ServerInfo.SERVER_LOGIN_NAME = "";
				mTelreRexManager.resetDb(); // 重新创建表
				restartApplication();
				// The parent is finished after the relaunch intent is sent, closing the screen
				// that hosts this one.
				getParent().finish();
			}
		} else if (taskId == 2) {
			// Code 2 marks a failed call; the error is only logged and no local session state is
			// cleared.
			Log.i("ssyso", "---->" + error);
		}
		super.notifyTaskCompleted(taskId);
	}

	// 重新启用这个app
	private void restartApplication() {
		XMPPConnManager.islogout = true;
		// 删除数据库
		ContentProviderClient providerClient = getContentResolver().acquireContentProviderClient("com.telrerex");
		TelreRexContentProvider provider = (TelreRexContentProvider) providerClient.getLocalContentProvider();
		provider.resetDatabase();
		providerClient.release();

		FusionField.user.setMemberID(null);
		final Intent intent = getPackageManager().getLaunchIntentForPackage(
				getPackageName());
		// FLAG_ACTIVITY_CLEAR_TOP closes activities above the launch activity if it is already in
		// the task, so the app restarts from its entry screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

}
