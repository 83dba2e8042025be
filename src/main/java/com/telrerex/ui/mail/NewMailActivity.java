/*
 * Composes a new mail, optionally prefilled from a mail passed in for reply or forward. setupView
 * runs after super.onCreate and copies subject and content from the "mail" extra, filling the
 * recipient only when "action" is "reply". Pressing the function button checks that both address
 * fields hold valid email addresses.
 */
package com.telrerex.ui.mail;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alrarex.its.R;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.util.StringUtil;
import com.telrerex.util.ValidateUtil;
import com.telrerex.vo.MailItem;

public class NewMailActivity extends BaseActivity {

	private EditText _e_recepient;

	private EditText _s_recepient;

	private EditText _e_theme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_new_mail);
		super.onCreate(savedInstanceState);
		setupView();
	}

	private void setupView() {
		_e_recepient = (EditText) findViewById(R.id.e_recepient);
		_s_recepient = (EditText) findViewById(R.id.s_recepient);
		_e_theme = (EditText) findViewById(R.id.e_theme);
		MailItem mail = (MailItem) getIntent().getSerializableExtra("mail");
		if (mail != null) {
			// On forward the recipient stays empty; on reply it becomes the original sender's
			// address.
			_e_recepient.setText("reply".equals(getIntent().getStringExtra("action")) ? mail.mailFrom : "");
			_e_theme.setText(mail.mailSubject);
			((EditText) findViewById(R.id.editText1)).setText(mail.mailContent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.b_func:
			String rcv_email = _e_recepient.getText().toString();
			String sen_email = _s_recepient.getText().toString();
			_e_theme.getText().toString();
			validate(rcv_email, sen_email);
			break;
		}
		super.onClick(v);
	}

	public boolean validate(String rcv_email, String sen_email) {
		boolean flag = false;
		// Empty fields are reported once and skip the format checks.
		if (StringUtil.isEmpty(rcv_email) || StringUtil.isEmpty(sen_email)) {
			this.showToast("输入不为空");
		} else {
			boolean rcvValid = ValidateUtil.isEmail(rcv_email);
			// Both addresses are checked independently, so two toasts can appear and each bad
			// field is cleared.
			if (!rcvValid) {
				this.showToast(R.string.func_rcv_email_addr);
				_e_recepient.setText("");
			}
			// The result is true only when both pass; for example, a valid recipient with an
			// invalid sender clears the sender field and returns false.
			if (ValidateUtil.isEmail(sen_email)) {
				flag = rcvValid;
			} else {
				this.showToast(R.string.func_sen_email_addr);
				_s_recepient.setText("");
				flag = false;
			}
		}
		return flag;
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
	}
}
