/*
 * Entry menu for the SMS feature, with three text items leading to group composing, the draft list
 * and the sent list. initWidgetProperty finds the items and initWidgetEvent routes their clicks to
 * onClick.
 */
package com.telrerex.ui.function;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alrarex.its.R;
import com.telrerex.ui.main.BaseActivity;

/**
 * 
 * @description 发短信首页
 * 
 */
public class SendSMSActivity extends BaseActivity {
	private TextView tv_write_messages ;//写短信群发
	private TextView tv_draft_box ; //草稿箱
	private TextView tv_have_been_texting; //已发送
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before the base onCreate, matching the other screens of this feature.
		setContentView(R.layout.activity_send_sms);
		super.onCreate(savedInstanceState);
	}

	/* 
	 * 事件处理
	 * 
	 * @see com.telrerex.ui.main.BaseActivity#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Each item only opens its screen with jumpToPage; nothing is passed along, so
			// composing starts empty.
			case R.id.tv_write_messages:
				jumpToPage(GroupSendMessageActivity.class);
				break;
			case R.id.tv_draft_box:
				jumpToPage(DraftBoxActivity.class);
				break;
			case R.id.tv_have_been_texting:
				jumpToPage(SentSmsActivity.class);
				break;

			default:
				break;
		}
		super.onClick(v);
	}
	
	
	@Override
	protected void initWidgetEvent() {
		super.initWidgetEvent();
		this.addWidgetEventListener(tv_write_messages);
		this.addWidgetEventListener(tv_draft_box);
		this.addWidgetEventListener(tv_have_been_texting);
	}
	
	
	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		 tv_write_messages = (TextView)this.findViewById(R.id.tv_write_messages);
		 tv_draft_box = (TextView)this.findViewById(R.id.tv_draft_box);
		 tv_have_been_texting = (TextView)this.findViewById(R.id.tv_have_been_texting);
	}
}
