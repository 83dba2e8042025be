/*
 * Runs URL downloads as a started Android service, with one worker thread per URL, and saves each
 * file under FileManagerUtils.getAppPath(). onStartCommand records a TaskDownload in
 * map_downloadtask, keyed by URL, and starts a DownloadRunnable. That runnable's listener logs
 * progress, removes the entry on error or completion, and stops the service once the map is empty.
 * On completion it also sends a broadcast and opens the saved file as an Android package.
 */
package com.telrerex.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.telrerex.util.DownLoadUtils;
import com.telrerex.util.FileManagerUtils;
import com.telrerex.util.OnDownloadListener;
import com.telrerex.util.TaskDownload;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class DownloadFileService extends Service {
	private Context mContext = this;
	protected Timer mTimer;
	/**
	 * Holds active downloads keyed by URL. An entry lives from the start of a download until its
	 * error or completion callback, and while it exists a second download of the same URL is
	 * refused.
	 */
	protected Map<String, TaskDownload> map_downloadtask;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mTimer = new Timer();
		map_downloadtask = new HashMap<String, TaskDownload>();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents without a "url" extra are ignored, including a null intent. The "fileName" extra
		// is read without a check.
		if (intent != null && intent.getExtras() != null && intent.getExtras().getString("url") != null) {
			String mUrl = intent.getExtras().getString("url");
			String fileName = intent.getExtras().getString("fileName");
			if (map_downloadtask.containsKey(mUrl)) {
				Toast.makeText(mContext, "已存在此下载任务", Toast.LENGTH_SHORT).show();
			} else {
				TaskDownload mDownloadTask = new TaskDownload();
				mDownloadTask.setUrl(mUrl);
				mDownloadTask.setFileName(fileName);
				map_downloadtask.put(mUrl, mDownloadTask);
				DownloadRunnable downloadRunnable = new DownloadRunnable(mDownloadTask);
				new Thread(downloadRunnable).start();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	class DownloadRunnable implements Runnable {
		private DownLoadUtils mDownUtil = new DownLoadUtils();
		private TaskDownload mDownTask;

		public DownloadRunnable(TaskDownload downTask) {
			this.mDownTask = downTask;
		}

		@Override
		public void run() {
			mDownUtil.setOnDownloadListener(onDownloadListener);
			// This target path must match the one rebuilt in onDownloadComplete, so that the
			// opened file is the one written.
			mDownUtil.download(mDownTask.getUrl(), FileManagerUtils.getAppPath()
					+ "/" + mDownTask.getFileName());
		}

		OnDownloadListener onDownloadListener = new OnDownloadListener() {
			// Stays zero until onDownloadConnect reports the file size, so progress is skipped
			// instead of dividing by zero.
			int totalSize = 0;

			@Override
			public void onDownloadUpdate(int size) {
				if (totalSize > 0) {
					float f_tempSize = (float) size * 100f;
					float f_speed = f_tempSize / (float) totalSize;

					// For example, size 512 of totalSize 1024 gives f_speed 50.0 and the string
					// "50.00", which matches j = 50 and logs 50%. Size 513 gives "50.10" and logs
					// nothing.
					DecimalFormat df = new DecimalFormat("0.00");
					String speed = df.format(f_speed);
					// log only when the progress hits a whole percent
					for (int j = 0; j <= 100; j++) {
						if (speed.equals(String.valueOf(j) + ".00")) {
							Log.i("syso", "----->" + (int) f_speed + "%");
						}
					}
				}
			}

			@Override
			public void onDownloadError(Exception e) {
				map_downloadtask.remove(mDownTask.getUrl());
				Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
				stopService();
			}

			@Override
			public void onDownloadConnect(int fileSize) {
				totalSize = fileSize;
			}

			@Override
			public void onDownloadComplete(Object obj) {
				Intent startIntent = new Intent();
				startIntent.setAction("com.telrerex.download");
				startIntent.putExtra("author", "Carol");
				sendBroadcast(startIntent);
				// The entry is removed before stopService, so the service can stop when this was
				// the last task.
				map_downloadtask.remove(mDownTask.getUrl());
				stopService();
				openFile(new File(FileManagerUtils.getAppPath() + "/"
						+ mDownTask.getFileName()));
			}
		};

		private void stopService() {
			// The service stops only when no other download is still registered, so one finished
			// task does not end the others.
			if (map_downloadtask.isEmpty()) {
				DownloadFileService.this.stopSelf(-1);
			}
		}

	}

	public void openFile(File f) {
		Intent intent = new Intent();
		// Needed because the activity is started from a Service context rather than an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// The fixed MIME type has the system treat the file as an installable Android package.
		intent.setDataAndType(Uri.fromFile(f),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
}
