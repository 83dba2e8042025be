/*
 * Shows one mail read-only and offers reply, forward, delete and cancel actions from a bottom
 * popup. The mail arrives as the serializable "mail" intent extra and is copied into four disabled
 * text fields. Pressing the function button builds a fresh HandleMailView whose buttons report
 * back to this activity's onClick, so popup clicks and activity clicks go through one switch.
 * Reply and forward hand the same mail, plus an "action" string, to NewMailActivity and then close
 * the popup.
 */
package com.telrerex.ui.mail;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.alrarex.its.R;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.vo.MailItem;

public class DisplayMailActivity extends BaseActivity {

	private EditText mSenderET;
	private EditText mTimeET;
	private EditText mSubjectET;
	private EditText mContentET;
	private MailItem mMailItem;
	private HandleMailView mHandleMailView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so any view lookup done during the base class's
		// creation finds this screen's views.
		setContentView(R.layout.activity_display_mail);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Popup buttons share this listener, so their ids are handled here alongside the
		// activity's own function button.
		switch (v.getId()) {
		case R.id.b_cancel: {
			mHandleMailView.dismiss();
			break;
		}
		case R.id.b_reply_mail: {
			// NewMailActivity reads "action" to decide whether to prefill the recipient; "mail"
			// carries the item shown here.
			Bundle bundle = new Bundle();
			bundle.putString("action", "reply");
			bundle.putSerializable("mail", mMailItem);
			this.jumpToPage(NewMailActivity.class, bundle);
			mHandleMailView.dismiss();
			break;
		}
		case R.id.b_foward_mail: {
			Bundle bundle = new Bundle();
			bundle.putString("action", "foward");
			bundle.putSerializable("mail", mMailItem);
			this.jumpToPage(NewMailActivity.class, bundle);
			mHandleMailView.dismiss();
			break;
		}
		case R.id.b_func: {
			// A new popup is built on each press and anchored to the bottom centre of the root
			// view with zero offset.
			mHandleMailView = new HandleMailView(this, this);
			mHandleMailView.showAtLocation((View) findViewById(R.id.r_root),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		}
		default:
			break;
		}
		// Every click, handled here or not, is passed on to the base activity afterwards.
		super.onClick(v);
	}

	@Override
	protected void initWidgetEvent() {
		super.initWidgetEvent();
	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		mServiceTitle.setText("新邮件");
		mXFunc.setText("发送");
		mXFunc.setVisibility(View.VISIBLE);

		mSenderET = (EditText) findViewById(R.id.e_sender);
		mTimeET = (EditText) findViewById(R.id.e_time);
		mSubjectET = (EditText) findViewById(R.id.e_subjet);
		mContentET = (EditText) findViewById(R.id.e_mail_content);
		// All four fields are disabled, which makes the screen display-only.
		mSenderET.setEnabled(false);
		mTimeET.setEnabled(false);
		mSubjectET.setEnabled(false);
		mContentET.setEnabled(false);

		mXFunc.setVisibility(View.VISIBLE);
		// This label replaces the earlier "发送" text because it is set later in the same method.
		mXFunc.setText("编辑");
		mMailItem = (MailItem) this.getIntent().getSerializableExtra("mail");
		// Without a mail extra the fields stay blank and reply or forward pass a null mail.
		if (mMailItem != null) {
			mSenderET.setText(mMailItem.mailFromName);
			mTimeET.setText(mMailItem.pubTime);
			mSubjectET.setText(mMailItem.mailSubject);
			mContentET.setText(mMailItem.mailContent);
		}
	}

	/**
	 * Bottom sheet of mail actions; all four buttons report to the listener passed in, which here
	 * is the activity.
	 */
	private class HandleMailView extends PopupWindow {

		private View mPickPhotoView;
		private Button mFowardMail;
		private Button mReplyMail;
		private Button mDeleteMail;
		private Button mCancel;

		public HandleMailView(Context context,
				View.OnClickListener itemsOnClick) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mPickPhotoView = inflater.inflate(R.layout.handle_mail_view, null);

			this.setContentView(mPickPhotoView);
			this.setWidth(LayoutParams.MATCH_PARENT);
			this.setHeight(LayoutParams.WRAP_CONTENT);
			// Focusable lets the popup take touch and key input while it is open.
			this.setFocusable(true);
			this.setAnimationStyle(R.style.AnimBottom);

			// Partly transparent black background behind the inflated view.
			ColorDrawable dw = new ColorDrawable(0xB0000000);
			this.setBackgroundDrawable(dw);

			mFowardMail = (Button) mPickPhotoView
					.findViewById(R.id.b_foward_mail);
			mReplyMail = (Button) mPickPhotoView.findViewById(R.id.b_reply_mail);
			mDeleteMail = (Button) mPickPhotoView
					.findViewById(R.id.b_delete_mail);
			mCancel = (Button) mPickPhotoView.findViewById(R.id.b_cancel);
			mFowardMail.setOnClickListener(itemsOnClick);
			mReplyMail.setOnClickListener(itemsOnClick);
			mDeleteMail.setOnClickListener(itemsOnClick);
			mCancel.setOnClickListener(itemsOnClick);

		}
	}
}
