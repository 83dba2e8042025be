package com.telrerex.view;

import android.content.Context;

import com.alrarex.its.R;

/**
 * 列表项左滑露出右侧的删除按钮（R.id.holder）
 */
public class SlideViewDelete extends SlideView {

	public interface OnSlideListener extends SlideView.OnSlideListener {
	}

	public SlideViewDelete(Context context) {
		super(context, R.layout.common_slide_view, R.id.holder);
	}
}
