/*
 * Composes a group text message: the user types content, picks recipients through
 * ContactListActivity, then sends it or saves it locally. Recipients are held as three parallel
 * comma-joined strings of numbers, names and ids, which initData, onActivityResult and
 * initViewData keep in step. Sending runs as task 1 through runTask, and notifyTaskCompleted then
 * records the message as sent through addDrafts. Opening with an entityId extra reloads a stored
 * record, and a record already marked sent is shown read-only.
 */
package com.telrerex.ui.function;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrarex.its.R;
import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.service.FriendService;
import com.telrerex.service.impl.FriendServiceImpl;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.util.TimeUtils;
import com.telrerex.view.LineBreakLayout;
import com.telrerex.vo.SMSView;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * @description 写短信群发界面
 * 
 */
public class GroupSendMessageActivity extends BaseActivity {
	private static final int REQUEST_CODE_CHOOSE_CONTACT = 1;
	private ImageView mAddRecipient;
	private Button btn_send;
	private LineBreakLayout linBreakLayout;
	private FriendService friendService = new FriendServiceImpl();
	private ExtJsonForm extJsonForm;
	// 联系人号码、名称、id
	private String values = "";
	private String texts = "";
	private String ids = "";
	// 唯一标识
	private String entityId = TimeUtils.getDataTime();
	private String error = "";
	private EditText e_message_contents;

	private TelreRexCommonDbHelper telreRexCommonDbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before the base onCreate; initData afterwards uses fields that
		// initWidgetProperty fills from this layout.
		setContentView(R.layout.activity_group_send_message);
		super.onCreate(savedInstanceState);
		telreRexCommonDbHelper = new TelreRexCommonDbHelper(mContext);
		if (getIntent().hasExtra("entityId")) {
			// A missing record leaves a fresh, empty compose screen with the default entityId.
			if (telreRexCommonDbHelper.getSMSDraftsByEntityId(getIntent()
					.getStringExtra("entityId")) != null) {
				SMSView smsView = telreRexCommonDbHelper
						.getSMSDraftsByEntityId(getIntent().getStringExtra(
								"entityId"));
				entityId = smsView.entityId;
				initData(smsView);
			}
		}

	}

	/*
	 * 事件处理
	 * 
	 * @see
	 * com.telrerex.ui.main.BaseActivity#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.b_send_message:
			sendMessage();
			break;
		case R.id.i_add_recipient:
			Intent intent = new Intent(GroupSendMessageActivity.this,
					ContactListActivity.class);
			// The current ids go along with the request; the reply in onActivityResult replaces
			// all three recipient strings.
			intent.putExtra("ids", ids);
			startActivityForResult(intent, REQUEST_CODE_CHOOSE_CONTACT);
			break;
		case R.id.b_func:
			// Saves without sending, as a draft.
			addDrafts("草稿");
			break;
		default:
			break;
		}
		super.onClick(v);
	}

	private void initData(SMSView smsView) {
		e_message_contents.setText(smsView.content);
		// Each recipient adds one entry plus a trailing comma to each string; two recipients named
		// A and B give texts "A,B,", and the checks below trim the last comma to give "A,B".
		for (int i = 0; i < smsView.recipients.size(); i++) {
			values += smsView.recipients.get(i).cellTelephone + ",";
			texts += smsView.recipients.get(i).displayName + ",";
			ids += smsView.recipients.get(i).addrBookID + ",";
		}
		if (!"".equals(texts)) {
			texts = texts.substring(0, texts.length() - 1);
		}
		if (!"".equals(values)) {
			values = values.substring(0, values.length() - 1);
		}
		if (!"".equals(values)) {
			ids = ids.substring(0, ids.length() - 1);
		}
		initViewData();

		// A record whose state contains 已发送 is shown read-only: the send, save and add-recipient
		// controls are hidden and the text cannot be edited.
		if (smsView.haveSend.contains("已发送")) {
			btn_send.setVisibility(View.GONE);
			mXFunc.setVisibility(View.GONE);
			e_message_contents.setEnabled(false);
			mAddRecipient.setVisibility(View.GONE);
		} else {
			btn_send.setVisibility(View.VISIBLE);
			mXFunc.setVisibility(View.VISIBLE);
			e_message_contents.setEnabled(true);
			mAddRecipient.setVisibility(View.VISIBLE);
		}

	}

	/*
	 * 获取联系人ActivityResult
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_CODE_CHOOSE_CONTACT
				&& resultCode == RESULT_OK) {
			// On RESULT_OK the three extras replace, not extend, the earlier selection before the
			// chips are redrawn.
			values = data.getStringExtra("values");
			texts = data.getStringExtra("texts");
			ids = data.getStringExtra("ids");
			initViewData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void initWidgetEvent() {
		super.initWidgetEvent();
		this.addWidgetEventListener(mAddRecipient);
		this.addWidgetEventListener(btn_send);
	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		mAddRecipient = (ImageView) this.findViewById(R.id.i_add_recipient);
		mServiceTitle.setText("短信群发");
		mXFunc.setText("存草稿箱");
		mXFunc.setVisibility(View.VISIBLE);
		linBreakLayout = (LineBreakLayout) this
				.findViewById(R.id.linBreakLayout);
		btn_send = (Button) this.findViewById(R.id.b_send_message);
		e_message_contents = (EditText) findViewById(R.id.e_message_contents);
	}

	@Override
	protected boolean checkForm() {

		return super.checkForm();
	}

	/*
	 * 用于布局联系人
	 */
	private void initViewData() {
		// Redraws the recipient chips from texts: "A,B" inflates two items, and an empty string
		// just clears the layout.
		if (!"".equals(texts)) {
			if (linBreakLayout.getChildCount() > 0) {
				linBreakLayout.removeAllViews();
			}
			for (int i = 0; i < texts.split(",").length; i++) {
				View view = getLayoutInflater().inflate(
						R.layout.common_select_item, null);
				TextView textView = (TextView) view.findViewById(R.id.tv_name);
				textView.setText(texts.split(",")[i]);
				linBreakLayout.addView(view);
			}

		} else {
			linBreakLayout.removeAllViews();
		}

	}

	private void sendMessage() {
		if ("".equals(e_message_contents.getText().toString().trim())) {
			showToast("请输入信息内容");
		} else if ("".equals(values)) {
			showToast("请选择联系人");
		} else {
			// Content is checked first, then recipients; only when both are present does task 1
			// start, with the in-process message.
			startTask(1, R.string.app_in_process);
		}
	}

	@Override
	protected int runTask(int taskId) {
		int result = 1;

		if (taskId == 1) {
			try {
				// The server gets the comma-joined numbers as cellphones and the untrimmed text as
				// message.
				Map<String, String> _map = new HashMap<String, String>();
				_map.put("cellphones", values);
				_map.put("message", e_message_contents.getText().toString());
				extJsonForm = friendService.sendSMS(mContext, _map);
			} catch (Exception e) {
				e.printStackTrace();
				// On any exception the result becomes 2 and the message is kept in error for
				// notifyTaskCompleted to log.
				error = e.getMessage();
				result = 2;
			}
		} else {
			result = super.runTask(taskId);
		}

		return result;
	}

	@Override
	protected void notifyTaskCompleted(int taskId) {
		if (taskId == 1) {
			// Status 1 counts as sent: the message is stored with state 已发送 so that it appears in
			// the sent list; any other status shows the service's message instead.
			if (extJsonForm.getStatus() == 1) {
				addDrafts("已发送");
				showToast("发送成功");
			} else {
				showToast(extJsonForm.getMsg());
			}
		} else if (taskId == 2) {
			Log.i("syso", "------>" + error);
		}
		super.notifyTaskCompleted(taskId);
	}

	/**
	 * 
	 * @description 保存草稿箱/已发送
	 */
	private void addDrafts(String state) {
		// Applies the same two checks as sendMessage, so a record with empty content or no
		// recipients is never stored.
		if (("".equals(e_message_contents.getText().toString().trim()))
				|| ("".equals(values))) {
			if ("".equals(e_message_contents.getText().toString().trim())) {
				showToast("请输入信息内容");
				return;
			} else if ("".equals(values)) {
				showToast("请选择联系人");
				return;
			}

		}
		TelreRexCommonDbHelper commonDbHelper = new TelreRexCommonDbHelper(
				mContext);
		SMSView smsView = new SMSView();
		// Only recipient ids are stored with the record, not names or numbers.
		smsView.entityId = entityId;
		smsView.createTime = TimeUtils.getToday();
		smsView.content = e_message_contents.getText().toString();
		smsView.haveSend = state;
		smsView.recipientIds = ids;
		if (!commonDbHelper.addSMS(smsView)) {
			showToast("保存失败");
		} else {
			showToast("保存成功");
		}

	}
}
