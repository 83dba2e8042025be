package com.telrerex.ui.message;

import com.telrerex.ui.main.BaseActivity;

/**
 * description:显示大图界面
 */
public class ShowImageActivity extends BaseActivity{
}
