/*
 * Groups the widgets and the date of a single chat row into package-visible fields that carry no
 * behaviour of their own.
 */
package com.telrerex.view.chatview;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

public class ChatViewHolder {
	ImageView headPic;
	TextView chatName, lastTimeText;
	Date date;
	TextView chatTimeView, msgStatusView;
	ProgressBar progressBar;
	ImageView resendBtn;
	ImageView avatar_mask;
}
