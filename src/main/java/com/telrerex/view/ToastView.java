/*
 * Shows a message in a fixed-width popup that closes itself two seconds after construction, or
 * when a touch is released outside the message layout's vertical bounds. The countdown is posted
 * in the constructor, so it runs from creation, not from when the popup is shown.
 */
package com.telrerex.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrarex.its.R;
import com.telrerex.fusion.FusionField;

public class ToastView extends PopupWindow {

	private View mToastView;
	private TextView mMessageView;
	/**
	 * Handler() binds to the constructing thread's looper, so this must be created on a looper
	 * thread such as the UI thread.
	 */
	private Handler mHideHandler = new Handler();
	private Runnable mHideRunnable = new Runnable() {
		public void run() {
			try {
				// This can run after the popup already closed; any exception is only printed.
				dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@SuppressWarnings("deprecation")
	public ToastView(Context context) {
		super(context);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mToastView = layoutInflater.inflate(R.layout.toast_view, null);
		setContentView(mToastView);
		// 240 scaled by density, e.g. 480 px at density 2.0.
		setWidth((int) (240 * FusionField.deviceDensity));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.toast_dialog_bg));

		mMessageView = (TextView) mToastView.findViewById(R.id.t_message);
		mToastView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Despite its name this is the layout's top edge; a release above it or below
				// bottom counts as an outside tap.
				int height = mToastView.findViewById(R.id.l_toast_view).getTop();
				int bottom = mToastView.findViewById(R.id.l_toast_view).getBottom();

				int y = (int) event.getY();

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height || y > bottom) {
						dismiss();
					}
				}
				return true;
			}
		});
		mHideHandler.postDelayed(mHideRunnable, 2000);
	}

	public ToastView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToastView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setText(String string) {
		mMessageView.setText(string);
	}
}
