/*
 * Collects feedback text and submits it to the server. Tapping the function button reads the field
 * and, if it is not empty, starts task 1. runTask sends the text under the key "feedback" and
 * returns 1 on success or 2 on an exception. notifyTaskCompleted branches on those same codes to
 * toast the outcome or log the error.
 */
package com.telrerex.ui.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alrarex.its.R;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.service.UserService;
import com.telrerex.service.impl.UserServiceImpl;
import com.telrerex.ui.main.BaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 意见反馈
 */
public class FeedBackActivity extends BaseActivity {
	private EditText ed_feedContent;
	/**
	 * feedContent is captured on the button tap and read later by runTask; error keeps the last
	 * exception message.
	 */
	private String feedContent = "",error="";
	private ExtJsonForm extJsonForm;
	private UserService userService = new UserServiceImpl();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_feedback);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initWidgetProperty() {
		ed_feedContent = (EditText) findViewById(R.id.ed_feedContent);
		mServiceTitle = (TextView) findViewById(R.id.t_service);
		mServiceTitle.setText(R.string.feed_back_title);

		mXFunc = (Button) findViewById(R.id.b_func);
		mXFunc.setVisibility(View.VISIBLE);
		mXFunc.setText("提交");

		mBack = (Button) findViewById(R.id.b_back);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.b_back:
			FeedBackActivity.this.finish();
			break;
		case R.id.b_func:
			feedContent = ed_feedContent.getText().toString();
			// Only a truly empty field is rejected; text made only of spaces is still submitted.
			if(!"".equals(feedContent)){
				startTask(1, R.string.app_in_process);
			}else{
				showToast("请输入反馈意见");
			}
			break;
		default:
			break;
		}
		// The base handler still runs after this one for every click, including the ones handled
		// here.
		super.onClick(v);
	}

	@Override
	protected int runTask(int taskId) {
		int taskType = 1;
		if (taskId == 1) {
			try {
				Map<String, String> _map = new HashMap<String, String>();
				_map.put("feedback", feedContent);
				extJsonForm = userService.userFeedback(mContext,_map);
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				taskType = 2;
			}
		} else {
			taskType = super.runTask(taskId);
		}
		return taskType;
	}

	@Override
	protected void notifyTaskCompleted(int taskId) {
		if (taskId == 1) {
			// Any status other than 1 counts as a failed submission.
			if(extJsonForm.getStatus()==1){
				showToast("发布成功");
			}else{
				showToast("发布失败");
			}
		} else if (taskId == 2) {
			Log.i("syso", "----->"+error);
		}
		super.notifyTaskCompleted(taskId);
	}
}
