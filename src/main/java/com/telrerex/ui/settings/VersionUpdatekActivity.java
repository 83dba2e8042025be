/*
 * Bare activity that sets no layout and only runs BaseActivity's onCreate.
 */
package com.telrerex.ui.settings;

import android.os.Bundle;

import com.telrerex.ui.main.BaseActivity;

public class VersionUpdatekActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
