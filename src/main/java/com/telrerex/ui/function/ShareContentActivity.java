/*
 * Lets the user type text to share and returns it to the caller. The field gets focus and the soft
 * keyboard on open. A non-blank entry is put into the launching intent as share_content and
 * returned with RESULT_OK. A touch that no view takes closes the screen without a result.
 */
package com.telrerex.ui.function;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.alrarex.its.R;
import com.telrerex.ui.main.BaseActivity;

/**
 * 
 * @description 分享吐槽页，输入分享、吐槽的文字
 *
 */
public class ShareContentActivity extends BaseActivity {

	private EditText et_share_content;
	private Button button_send;
	private RelativeLayout rl_send;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_content);

		et_share_content = (EditText) findViewById(R.id.et_share_content);
		button_send = (Button) findViewById(R.id.button_send);
		rl_send = (RelativeLayout) findViewById(R.id.rl_send);

		 et_share_content.setFocusable(true);
		 et_share_content.setFocusableInTouchMode(true);
		 et_share_content.requestFocus();
		 
		 InputMethodManager inputManager = (InputMethodManager)et_share_content.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		 inputManager.showSoftInput(et_share_content,0);
		

		// The empty listener makes this area clickable, so touches on it are consumed and do not
		// reach onTouchEvent, which would close the screen.
		rl_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		button_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank or whitespace-only text is ignored and the screen stays open.
				if (!et_share_content.getText().toString().trim().equals("")) {
					Intent intent = getIntent();
					intent.putExtra("share_content", et_share_content.getText()
							.toString());
					ShareContentActivity.this.setResult(RESULT_OK, intent);
					ShareContentActivity.this.finish();
				}
			}
		});

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.finish();
		return true;
	}
	

}
