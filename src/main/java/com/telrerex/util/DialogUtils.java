/*
 * Shows a dialog with up to two buttons from a shared layout, with each button tied to an optional
 * callback. It also offers a blank check for strings that treats whitespace as empty.
 */
package com.telrerex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrarex.its.R;

public class DialogUtils {

	public static void showDialog(Context context, String title, String mContent, String leftButton, String rightButton, boolean cancelable,
								  final OnClickLeftListener listenerLeft, final OnClickRightListener listenerRight) {
		final AlertDialog delDialog = new AlertDialog.Builder(context).create();
		// show() comes first because the dialog installs its own content when shown;
		// setContentView afterwards replaces that content with the custom layout.
		delDialog.show();
		final Window window = delDialog.getWindow();
		window.setContentView(R.layout.common_dialog);
		((TextView) window.findViewById(R.id.title)).setText(title);
		((TextView) window.findViewById(R.id.test_msg)).setText(mContent);
		// A null label hides that button and also the dialog_images view, so passing one label
		// gives a single-button dialog.
		if (leftButton == null) {
			((TextView) window.findViewById(R.id.liftButton)).setVisibility(View.GONE);
			((ImageView) window.findViewById(R.id.dialog_images)).setVisibility(View.GONE);
		} else {
			((TextView) window.findViewById(R.id.liftButton)).setText(leftButton);
		}

		if (rightButton == null) {
			((TextView) window.findViewById(R.id.rightButton)).setVisibility(View.GONE);
			((ImageView) window.findViewById(R.id.dialog_images)).setVisibility(View.GONE);
		} else {
			((TextView) window.findViewById(R.id.rightButton)).setText(rightButton);
		}
		window.findViewById(R.id.liftButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Dismissal happens only after a non-null listener runs; with a null
						// listener the click does nothing and the dialog stays open.
						if (listenerLeft != null) {
							listenerLeft.onClick();
							delDialog.dismiss();
						}
					}
				});
		window.findViewById(R.id.rightButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listenerRight != null) {
							listenerRight.onClick();
							delDialog.dismiss();
						}
					}
				});
		// Decides whether the back key can close the dialog.
		delDialog.setCancelable(cancelable);
	}

	public interface OnClickLeftListener {
		public void onClick();
	}

	public interface OnClickRightListener {
		public void onClick();
	}

	/**
	 * Returns true for null, empty or all-whitespace input; for example " \t" gives true, while "
	 * a " returns false at its first non-whitespace char.
	 */
	public static boolean isBlank(String str) {
		int strLen;
		if (str == null || (strLen = str.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if ((Character.isWhitespace(str.charAt(i)) == false)) {
				return false;
			}
		}
		return true;
	}
}
