package com.telrerex.ui.settings;

import android.os.Bundle;
import android.widget.TextView;

import com.alrarex.its.R;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.util.VersionUtils;

/**
 * 
 * @description 关于
 * 
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_about);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		mServiceTitle.setText("关于");
		TextView version = (TextView) findViewById(R.id.tv_content);
		String name = VersionUtils.getVersionName(mContext);
		version.setText("TelreRex 版本 " + (name == null ? "" : name));
	}
}
