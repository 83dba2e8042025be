/*
 * Draws a slide switch from a track bitmap and a draggable cursor bitmap, and reports on/off
 * changes to an optional listener. Touch events only record the finger's x and whether a drag is
 * in progress, then redraw. onDraw does the rest: it follows the finger while dragging, then on
 * release snaps to the half holding nowX, commits state and notifies the listener if it changed.
 */
package com.telrerex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alrarex.its.R;

public class SlipBtn extends View {

	public interface OnStateChangeListener {
		void onStateChange(boolean switchOn);
	}

	private OnStateChangeListener onStateChangeListener;

	public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
		this.onStateChangeListener = onStateChangeListener;
	}

	/** 当前的状态 **/
	private boolean state = false;
	/**
	 * State seen at the previous settled draw; the listener fires only when the new state differs
	 * from it.
	 */
	private boolean lastState = false;
	/** 是否正在滑动 **/
	private boolean onSliping = false;
	/** 用于触屏的x点 **/
	private float nowX;
	/** 滑动到On的位置 **/
	private Rect btnOn;
	/** 滑动到Off的位置 **/
	private Rect btnOff;
	/** 滑动的背景框 **/
	private Rect btnBg;
	/** 背景图片 **/
	private Bitmap slipBg;
	/** 滑动图片 **/
	private Bitmap slipCursor;
	/** 画笔 **/
	private Paint mPaint;
	/** 控件的宽度 **/
	private int width;

	public SlipBtn(Context context) {
		super(context);
		init();
	}

	public SlipBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlipBtn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint = new Paint();
		slipBg = BitmapFactory.decodeResource(getResources(), R.drawable.news_btn_bg);
		slipCursor = BitmapFactory.decodeResource(getResources(), R.drawable.news_btn_cursor);
		// The control is wider than the track by two thirds of a cursor, e.g. track 60 and cursor
		// 30 give width 80, so the off slot spans 0–30 and the on slot 50–80.
		width = (int) (slipBg.getWidth() + slipCursor.getWidth() * 2 / (float) 3);
		btnOff = new Rect(0, 0, slipCursor.getWidth(), slipCursor.getHeight());
		btnOn = new Rect(width - slipCursor.getWidth(), 0, width, slipCursor.getHeight());
		// The track is inset by a third of the cursor width and 2 px down, so the cursor overhangs
		// both ends.
		btnBg = new Rect(slipCursor.getWidth() / 3, 2, slipBg.getWidth(), slipBg.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(slipBg, btnBg.left, btnBg.top, mPaint);
		if (onSliping) {
			// With cursor 30, x below 15 pins the cursor to the off end.
			if (nowX < btnOff.right / 2) {
				canvas.drawBitmap(slipCursor, btnOff.left, btnOff.top, mPaint);
			} else {
				if (nowX > btnOn.left + slipCursor.getWidth() / 2) {
					canvas.drawBitmap(slipCursor, btnOn.left, btnOn.top, mPaint);
				} else {
					// Between the ends the cursor is centred under the finger.
					canvas.drawBitmap(slipCursor, nowX - slipCursor.getWidth() / 2, 0, mPaint);
				}
			}
		} else {
			// State is decided here, on a non-dragging redraw, by which half of width nowX falls
			// in (e.g. above 40 means on).
			if (nowX > width / 2) {
				state = true;
				if (null != onStateChangeListener && lastState != state) {
					onStateChangeListener.onStateChange(state);
				}
				lastState = state;
				canvas.drawBitmap(slipCursor, btnOn.left, btnOn.top, mPaint);
			} else {
				state = false;
				if (null != onStateChangeListener && lastState != state) {
					onStateChangeListener.onStateChange(state);
				}
				lastState = state;
				canvas.drawBitmap(slipCursor, btnOff.left, btnOff.top, mPaint);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width and track height are offered as preferred sizes that the parent's specs may
		// override.
		int resloveWidth = resolveSize(width, widthMeasureSpec);
		int resloveHeight = resolveSize(slipBg.getHeight(), heightMeasureSpec);
		setMeasuredDimension(resloveWidth, resloveHeight);
	}

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
		// Syncing lastState keeps a programmatic change from triggering the listener.
		lastState = state;
		if (state) {
			// Moving nowX to an end makes the next draw settle on the requested side.
			nowX = width;
		} else {
			nowX = 0;
		}
		invalidate();
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			onSliping = false;
			break;
		case MotionEvent.ACTION_DOWN:
			onSliping = true;
			break;
		case MotionEvent.ACTION_MOVE:
			onSliping = true;
			break;
		case MotionEvent.ACTION_CANCEL:
			onSliping = false;
			break;
		default: {
			break;
		}
		}
		nowX = event.getX();
		this.invalidate();
		// Consuming ACTION_DOWN is what makes the view receive the later MOVE and UP events.
		return true;
	}
}
