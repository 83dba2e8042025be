/*
 * Shows one address-book contact, fetched by the id passed as the "userId" extra, and lets the
 * user call, email, edit or delete it. The work runs through the task pair: startTask(1) loads the
 * contact in runTask, and notifyTaskCompleted fills the views from the parsed AddrbookView.
 * startTask(2) deletes the contact. The loaded AddrbookView is shared state, and the call and
 * email handlers do nothing while it is null. An edit opened with request code 10 that returns
 * RESULT_OK reloads the contact and makes the back button report RESULT_OK as well.
 */
package com.telrerex.contacts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrarex.its.R;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.model.AddrbookView;
import com.telrerex.service.UserService;
import com.telrerex.service.impl.UserServiceImpl;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.util.DialogUtils;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class PersonalContactDetailActivity extends BaseActivity {
	/**
	 * Stays empty when the launching intent has no "userId" extra, and task 1 then sends an empty
	 * id.
	 */
	private String userId = "";
	private UserService userService = new UserServiceImpl();
	private ExtJsonForm extJsonForm;
	private String error = "";
	private AddrbookView addrbookView;
	/**
	 * Set once an edit comes back with RESULT_OK; the back button then passes RESULT_OK on to this
	 * activity's caller.
	 */
	private boolean isUpdate = false;

	private ImageView user_info_images;
	private TextView t_friend_name;
	private TextView t_friend_desc;
	private TextView t_depart;
	private TextView t_phone;
	private ImageView send_mobile;
	private TextView t_mobile;
	private ImageView send_phone;
	private TextView t_email;
	private ImageView send_message;
	private Button b_delete_user;
	private Button b_send_message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_contact_detail);
		initView();
		if (getIntent().hasExtra("userId")) {
			userId = getIntent().getStringExtra("userId");
		}
		// Loads the contact; the listeners below read addrbookView, which stays null until a
		// load's response has been parsed.
		startTask(1, R.string.app_in_process);

		send_mobile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping send_mobile dials the tel field with ACTION_CALL, which places the call
				// directly instead of opening the dialer.
				if (addrbookView != null && addrbookView.getTel() != null) {

					Intent phoneIntent = new Intent(
							"android.intent.action.CALL", Uri
									.parse("tel:" + addrbookView.getTel()));
					startActivity(phoneIntent);
				}

			}
		});

		send_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// send_phone dials the mobile field; notifyTaskCompleted hides each icon when its
				// number is null.
				if (addrbookView != null && addrbookView.getMobile() != null) {
					Intent phoneIntent = new Intent(
							"android.intent.action.CALL", Uri
									.parse("tel:" + addrbookView.getMobile()));
					startActivity(phoneIntent);
				}
			}
		});

		send_message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (addrbookView != null && addrbookView.getEmail() != null) {
					// EXTRA_EMAIL takes an array of recipients, so the single address is wrapped
					// in a one-element array; subject and body are empty, and the chooser lets the
					// user pick a mail app.
					String[] reciver = { addrbookView.getEmail() };
					String[] mySbuject = { "" };
					String myCc = "";
					String mybody = "";
					Intent myIntent = new Intent(Intent.ACTION_SEND);
					myIntent.setType("plain/text");
					myIntent.putExtra(Intent.EXTRA_EMAIL, reciver);
					myIntent.putExtra(Intent.EXTRA_CC, myCc);
					myIntent.putExtra(Intent.EXTRA_SUBJECT, mySbuject);
					myIntent.putExtra(Intent.EXTRA_TEXT, mybody);
					startActivity(Intent.createChooser(myIntent, "mail test"));
				}
			}
		});
		b_delete_user.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The left button only closes the dialog; the right one starts task 2, which
				// deletes using the id and group id of the loaded addrbookView.
				DialogUtils.showDialog(PersonalContactDetailActivity.this,
						"删除联系人", "您确认要删除该联系人吗", "取消", "确定", false,
						new DialogUtils.OnClickLeftListener() {
							@Override
							public void onClick() {
							}

						}, new DialogUtils.OnClickRightListener() {
							@Override
							public void onClick() {
								startTask(2, R.string.app_in_process);
							}

						});
			}
		});

		b_send_message.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonalContactDetailActivity.this,
						CreatePersonalContactActivity.class);
				// Forwards the "group_id" extra this activity was started with, plus the loaded
				// contact as a Serializable, to the edit screen; onActivityResult matches request
				// code 10.
				intent.putExtra("group_id",
						getIntent().getStringExtra("group_id"));
				Bundle extras = new Bundle();
				extras.putSerializable("addrbookView", addrbookView);
				intent.putExtras(extras);
				startActivityForResult(intent, 10);
			}
		});
	}

	@Override
	protected int runTask(int taskId) {
		// Returns 1 after a load, 3 after a delete and 2 when either throws, keeping the exception
		// message in error; other ids go to the base class.
		int result = 1;
		if (taskId == 1) {
			try {
				Map<String, String> _map = new HashMap<String, String>();
				_map.put("id", userId);
				extJsonForm = userService.addrbook(mContext, _map);
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				result = 2;
			}
		} else if (taskId == 2) {
			try {
				Map<String, String> _map = new HashMap<String, String>();
				_map.put("id", String.valueOf(addrbookView.getId()));
				_map.put("groupId", String.valueOf(addrbookView.getGroupId()));
				extJsonForm = userService.addrbookDelete(mContext, _map);
				result = 3;
			} catch (Exception e) {
				e.printStackTrace();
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
		// Handles the same numbers runTask returns: 1 fills the views, 2 only logs the kept error,
		// and 3 closes with RESULT_OK when the delete response has status 1.
		if (taskId == 1) {
			// The assignment inside the condition runs only when status is 1, so a failed reload
			// keeps the contact shown before; a parse failure sets addrbookView to null.
			if (extJsonForm.getStatus() == 1
					&& (addrbookView = parseJson(extJsonForm.getData())) != null) {
				t_friend_name.setText(addrbookView.getDisplayName() == null ? ""
						: addrbookView.getDisplayName());
				// Nickname and remark treat the literal text "null" like a null value and show an
				// empty string; the display name is only null-checked.
				t_friend_desc
						.setText(addrbookView.getNickname() == null
								|| "null".equals(addrbookView.getNickname()) ? ""
								: addrbookView.getNickname());
				t_depart.setText(addrbookView.getRemark() == null
						|| "null".equals(addrbookView.getRemark()) ? ""
						: addrbookView.getRemark());
				// Each contact method shows its action icon only when the value is present, so a
				// null number or address hides the button that would use it.
				if (addrbookView.getTel() != null) {
					t_phone.setText(addrbookView.getTel());
					send_mobile.setVisibility(View.VISIBLE);
				} else {
					send_mobile.setVisibility(View.GONE);
				}
				if (addrbookView.getMobile() != null) {
					t_mobile.setText(addrbookView.getMobile());
					send_phone.setVisibility(View.VISIBLE);
				} else {
					send_phone.setVisibility(View.GONE);
				}
				if (addrbookView.getEmail() != null) {
					t_email.setText(addrbookView.getEmail());
					send_message.setVisibility(View.VISIBLE);
				} else {
					send_message.setVisibility(View.GONE);
				}
			}
		} else if (taskId == 2) {
			Log.i("syso", "------>" + error);
		} else if (taskId == 3) {
			if (extJsonForm.getStatus() == 1) {
				setResult(RESULT_OK);
				finish();
			}
		}
		super.notifyTaskCompleted(taskId);
	}

	private void initView() {
		user_info_images = (ImageView) findViewById(R.id.user_info_images);
		t_friend_name = (TextView) findViewById(R.id.t_friend_name);
		t_friend_desc = (TextView) findViewById(R.id.t_friend_desc);
		t_depart = (TextView) findViewById(R.id.t_depart);
		t_phone = (TextView) findViewById(R.id.t_phone);
		send_mobile = (ImageView) findViewById(R.id.send_mobile);
		t_mobile = (TextView) findViewById(R.id.t_mobile);
		send_phone = (ImageView) findViewById(R.id.send_phone);
		t_email = (TextView) findViewById(R.id.t_email);
		send_message = (ImageView) findViewById(R.id.send_message);
		b_delete_user = (Button) findViewById(R.id.b_delete_user);
		b_send_message = (Button) findViewById(R.id.b_send_message);

		mBack = (Button) findViewById(R.id.b_back);
		mServiceTitle = (TextView) findViewById(R.id.t_service);
		mServiceTitle.setText("联系人信息");
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isUpdate) {
					setResult(RESULT_OK);
				}
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the edit screen (request code 10) reloads the contact, so
		// the views show the edited data.
		if (requestCode == 10 && resultCode == RESULT_OK) {
			isUpdate = true;
			startTask(1, R.string.app_in_process);
		}
	}

	/**
	 * Maps the response's data string onto AddrbookView with a new Jackson ObjectMapper; any parse
	 * error is printed and yields null, which the caller treats as a failed load.
	 */
	private AddrbookView parseJson(String json) {
		AddrbookView addrbookView = null;
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			addrbookView = objectMapper.readValue(json, AddrbookView.class);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return addrbookView;
	}
}
