/*
 * Shows notification settings: an anti-disturb switch whose value lives on the server, and shake
 * and voice toggles kept only in local preferences. onCreate starts task 1 to read the server
 * value, and notifyTaskCompleted sets the switch from it. Each switch change stores 0 or 1 in
 * antiDisturb and starts task 2 to send it. The shake and voice rows flip their preference on each
 * tap and update their radio image to match.
 */
package com.telrerex.ui.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrarex.its.R;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.service.UserService;
import com.telrerex.service.impl.UserServiceImpl;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.util.PreferencesUtils;
import com.telrerex.view.SlipBtn;

import java.util.HashMap;
import java.util.Map;

public class NotificationSettingsActivity extends BaseActivity{

	private SlipBtn slipBtn;
	private Button backBtn;
	
	private UserService userService = new UserServiceImpl();
	private ExtJsonForm extJsonForm;
	private String error = "";
	/**
	 * Value last chosen on the switch, 1 for on and 0 for off; task 2 sends it and the task 3
	 * branch restores the switch from it.
	 */
	private int antiDisturb = 0;
	private ImageView image_select,image_select_voice;
	private TextView setting_shake,setting_voice;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_notification_settings);
		super.onCreate(savedInstanceState);
		
		// Uses the widgets assigned in initWidgetProperty, so that method must have run first or
		// backBtn is null here.
		initListeners();
		
		startTask(1, R.string.app_in_process);
	}
	
	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		
		backBtn = (Button)findViewById(R.id.news_back);
		slipBtn = (SlipBtn)findViewById(R.id.slipBtn1);
		setting_shake = (TextView)findViewById(R.id.setting_shake);
		setting_voice = (TextView)findViewById(R.id.setting_voice);
		image_select = (ImageView)findViewById(R.id.image_select);
		image_select_voice = (ImageView)findViewById(R.id.image_select_voice);
		// The switch starts off until task 1 returns the server value.
		slipBtn.setState(false);
	}
	
	private void initListeners(){
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		slipBtn.setOnStateChangeListener(new SlipBtn.OnStateChangeListener() {
        	
            @Override
            public void onStateChange(boolean currentState) {
                // Both states start the same task; only the antiDisturb value differs.
                if(currentState){
                	antiDisturb = 1;
                	startTask(2, R.string.app_in_process);
                } else {
                	antiDisturb = 0;
                	startTask(2, R.string.app_in_process);
                }
            }

        });
		
		
		// Each radio image is first set from the stored preference; every tap then reads the
		// preference again and writes its opposite.
		if (PreferencesUtils.getSettingShake(mContext)) {
			image_select.setImageResource(R.drawable.rad_on_bg);
		} else {
			image_select.setImageResource(R.drawable.rad_bg);
		}
		setting_shake.setPadding(10, 10, 10, 10);
		setting_shake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  
				if (PreferencesUtils.getSettingShake(mContext)) {
					PreferencesUtils.saveSettingShake(mContext, false);
					image_select.setImageResource(R.drawable.rad_bg);
				} else {
					PreferencesUtils.saveSettingShake(mContext, true);
					image_select.setImageResource(R.drawable.rad_on_bg);
				} 
			}
		}); 
		if (PreferencesUtils.getSettingVoice(mContext)) {
			image_select_voice.setImageResource(R.drawable.rad_on_bg);
		} else {
			image_select_voice.setImageResource(R.drawable.rad_bg);
		}
		setting_voice.setPadding(10, 10, 10, 10);
		setting_voice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  
				if (PreferencesUtils.getSettingVoice(mContext)) {
					PreferencesUtils.saveSettingVoice(mContext, false);
					image_select_voice.setImageResource(R.drawable.rad_bg);
				} else {
					PreferencesUtils.saveSettingVoice(mContext, true);
					image_select_voice.setImageResource(R.drawable.rad_on_bg);
				} 
				setting_voice.setPadding(10, 10, 10, 10);
			}
		}); 
	}
	 
	@Override
	protected int runTask(int taskId) {
		int rs = 1;
		if (taskId == 1) {
			try {			
				extJsonForm = this.userService.userDisturb(mContext, null);
			} catch (Exception e) {
				e.printStackTrace();
				rs = 2;
				error = e.getMessage();
			}
		}else if (taskId == 2) {
			try {
				Map<String,String> _map = new HashMap<String, String>();
				_map.put("antiDisturb", String.valueOf(antiDisturb));
				extJsonForm = this.userService.userSetdisturb(mContext, _map);
				
				rs = 3;   
			} catch (Exception e) {
				e.printStackTrace();
				rs = 2;
				error = e.getMessage();
			}
		} else {
			rs = super.runTask(taskId);
		}
		return rs;
	}
	
	@Override
	protected void notifyTaskCompleted(int taskId) {
		if (taskId == 1) { 
			if (extJsonForm.getStatus() == 1) {
				// The data is the value as text: "0" turns the switch off, any other integer turns
				// it on, and non-numeric text makes Integer.valueOf throw.
				if (Integer.valueOf(extJsonForm.getData()) == 0) {
					slipBtn.setState(false);
				} else {
					slipBtn.setState(true);
				} 
			}
		} else if (taskId == 2) {
			// Task 2 only logs error; the user sees no message.
			Log.i("syso", "----->"+error);
		} else if (taskId == 3) { 
			// After a successful send the switch is set from antiDisturb again.
			if (extJsonForm.getStatus() == 1) {
				if (antiDisturb == 1) {
					slipBtn.setState(true);
				} else {
					slipBtn.setState(false);
				}
			}
		}
		super.notifyTaskCompleted(taskId);
	}
	
}
