/*
 * Takes an activation code and asks the user service for the matching service address with task 1.
 * On a status of 1 with non-empty data, it stores that address with PreferencesUtils and replaces
 * itself with LoginActivity. A blank code is refused before any request, and a wrong code shows
 * the same retry toast whether the status or the empty data signals it.
 */
package com.telrerex.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alrarex.its.R;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.service.UserService;
import com.telrerex.service.impl.UserServiceImpl;
import com.telrerex.util.PreferencesUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 输入激活码
 *
 */
public class SettingActiveCodeActivity extends BaseActivity {

	private EditText et_activeCode;
	private Button btn_send;
	private UserService userService = new UserServiceImpl();
	private ExtJsonForm extJsonForm;
	private String error = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_activecode);
		et_activeCode = (EditText) findViewById(R.id.et_activeCode);
		btn_send = (Button) findViewById(R.id.btn_send);
		btn_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimmed only for this check; the request sends the untrimmed text.
				if (!et_activeCode.getText().toString().trim().equals("")) {
					startTask(1, R.string.app_in_process);
				}else {
					showToast("请输入激活码");
				}
			}
		});
	}

	// 任务 1：按激活码获取服务地址；返回 1 成功，2 失败
	@Override
	protected int runTask(int task) {
		if (task == 1) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("activeCode", et_activeCode.getText().toString());
				extJsonForm = userService.getServiceURL(mContext, params);
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				return 2;
			}
		} else {
			return super.runTask(task);
		}
		return 1;
	}

	@Override
	protected void notifyTaskCompleted(int task) {
		// Branch 1 means a response arrived and branch 2 means an exception was caught in runTask.
		if (task == 1) {
			if (extJsonForm.getStatus() == 1) {
				if(extJsonForm.getData()!=null&&!extJsonForm.getData().equals("")){
					// The address is saved before LoginActivity starts, and finish() keeps this
					// screen from being returned to.
					PreferencesUtils.saveServiceURL(mContext, extJsonForm.getData());
					Intent intent = new Intent(SettingActiveCodeActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
				}else{
					showToast("激活码输入有误，请重新输入");
				}
			} else {
				showToast("激活码输入有误，请重新输入");
			}
		} else if (task == 2) {
			// A failure is only logged under the tag "syso"; the user sees no message.
			Log.i("syso", "----->" + error);
		}
		super.notifyTaskCompleted(task);
	}

}
