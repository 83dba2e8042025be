package com.telrerex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * 支持列表项左滑（SlideView / SlideViewDelete）的ListView：把触摸事件转交给手指下的列表项
 */
public class ListViewDtlete extends ListView {

	private SlideView mFocusedItemView;
	private boolean mSliding;

	public ListViewDtlete(Context context) {
		super(context);
	}

	public ListViewDtlete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mSliding = false;
			mFocusedItemView = null;
			int position = pointToPosition((int) event.getX(), (int) event.getY());
			if (position != INVALID_POSITION) {
				View child = getChildAt(position - getFirstVisiblePosition());
				if (child instanceof SlideView) {
					mFocusedItemView = (SlideView) child;
				}
			}
		}
		if (mFocusedItemView != null && mFocusedItemView.onRequireTouchEvent(event)) {
			if (!mSliding) {
				// 横向滑动开始，取消列表自身的点击和滚动
				mSliding = true;
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			return true;
		}
		if (mSliding) {
			return true;
		}
		return super.onTouchEvent(event);
	}
}
