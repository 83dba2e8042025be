package com.telrerex.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrarex.its.R;

/**
 * 下载进度框；setDMax/setDProgress 可在下载线程中调用
 */
public class ProgressBarDialog extends Dialog {

	private ProgressBar mProgress;
	private TextView mProgressPercent;
	private TextView mProgressNumber;
	private int mMax = 0;
	private int mValue = 0;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public ProgressBarDialog(Context context) {
		super(context);
		setTitle("正在下载");
		setContentView(R.layout.common_progressbar);
		setCancelable(false);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mProgressPercent = (TextView) findViewById(R.id.progress_percent);
		mProgressNumber = (TextView) findViewById(R.id.progress_number);
	}

	/**
	 * @param max 文件总大小（字节）
	 */
	public void setDMax(final int max) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mMax = max;
				mProgress.setMax(max);
				refresh();
			}
		});
	}

	/**
	 * @param progress 已下载大小（字节）
	 */
	public void setDProgress(final int progress) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mValue = progress;
				mProgress.setProgress(progress);
				refresh();
			}
		});
	}

	private void refresh() {
		int percent = mMax > 0 ? (int) (mValue * 100L / mMax) : 0;
		mProgressPercent.setText(percent + "%");
		mProgressNumber.setText(mValue / 1024 + "K/" + mMax / 1024 + "K");
	}
}
