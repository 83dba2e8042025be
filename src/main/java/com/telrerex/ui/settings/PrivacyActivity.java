/*
 * Shows and changes the user's privacy level with three radio buttons. Creation starts task 1,
 * which fetches the current level through userType and checks the matching button. Tapping a
 * button stores its code in type and starts task 2, which sends that code to updatetype under the
 * key "type". Both tasks share extJsonForm for replies and error for failures.
 */
package com.telrerex.ui.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.alrarex.its.R;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.service.UserService;
import com.telrerex.service.impl.UserServiceImpl;
import com.telrerex.ui.main.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class PrivacyActivity extends BaseActivity{
	
	private Button backBtn;
	
	private RadioButton open;//开放
	
	private RadioButton onlyFriend;//仅好友
	
	private RadioButton secrecy;//保密
	
	private UserService userService = new UserServiceImpl();
	private String error = "";
	private int type = 0;//0:开放 1:仅好友 2:保密
	
	private ExtJsonForm extJsonForm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set first and listeners are bound after super.onCreate, because the button
		// fields that bindListener uses are only assigned in initWidgetProperty.
		setContentView(R.layout.activity_privacy);

		super.onCreate(savedInstanceState);
		bindListener();
		startTask(1, R.string.app_in_process);
	}

	@Override
	protected void initWidgetProperty() {
		backBtn = (Button)findViewById(R.id.privacy_title_back_btn);
		open = (RadioButton)findViewById(R.id.privacy_open);
		onlyFriend = (RadioButton)findViewById(R.id.privacy_only_friend);
		secrecy = (RadioButton)findViewById(R.id.privacy_secrecy);
	}
	
	private void bindListener(){
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PrivacyActivity.this.finish();
			}
		});
		// Each listener sets type before starting task 2, so the request carries the level that
		// was just tapped.
		open.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				type = 0;
				startTask(2, R.string.app_in_process);
			}
		});
		onlyFriend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				type = 1;
				startTask(2, R.string.app_in_process);
			}
		});
		secrecy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				type = 2;
				startTask(2, R.string.app_in_process);
			}
		});
	}
	
	@Override
	protected int runTask(int taskId) {
		// Returns 1 when the level was fetched, 3 when an update was sent, and 2 with error set on
		// any exception; notifyTaskCompleted branches on these same codes.
		if (taskId == 1) {
			try {
				extJsonForm = userService.userType(mContext);
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				return 2;
			}
			return 1;
		}else if (taskId == 2) {
			try {
				Map<String, String> _map = new HashMap<String, String>();
				 _map.put("type", String.valueOf(type));
				extJsonForm = userService.updatetype(mContext,_map);
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				return 2;
			}
			return 3;
		}
		return super.runTask(taskId);
	}
	
	@Override
	protected void notifyTaskCompleted(int taskId) {
		if (taskId == 1) {
			if (extJsonForm.getStatus() == 1) {
				if (extJsonForm.getData() != null) {
					// Data holds the level as a number string, e.g. "1" checks onlyFriend; a value
					// outside 0 to 2 leaves the buttons as they were.
					if (Integer.valueOf(extJsonForm.getData()) == 0) {
						open.setChecked(true);
					}else if (Integer.valueOf(extJsonForm.getData()) == 1) {
						onlyFriend.setChecked(true);
					}else if (Integer.valueOf(extJsonForm.getData()) == 2) {
						secrecy.setChecked(true);
					}
				}
			}
		}else if (taskId == 2) {
			// Code 2 is the failure result, so only the saved exception message is logged.
			Log.i("syso", "----->" + error);
		}
		else if (taskId == 3) {
			if (extJsonForm.getStatus() == 1) {
				
			}
		}
		super.notifyTaskCompleted(taskId);
	}

}
