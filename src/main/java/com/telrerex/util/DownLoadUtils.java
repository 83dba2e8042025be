package com.telrerex.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载：在后台线程下载，进度回调在主线程执行
 */
public class DownLoadUtils {
	private static final String TAG = "TelreRex-DownLoadUtils";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	// 两次进度回调的最小间隔(毫秒)
	private static final long UPDATE_INTERVAL = 200;

	private OnDownloadListener mListener;
	private Handler mHandler;

	public DownLoadUtils() {
		mHandler = new Handler(Looper.getMainLooper());
	}

	public void setOnDownloadListener(OnDownloadListener listener) {
		mListener = listener;
	}

	public void download(final String url, final String savePath) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				doDownload(url, savePath);
			}
		}, "TelreRex-Download").start();
	}

	private void doDownload(String url, String savePath) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			LogX.trace(TAG, "download " + url + " -> " + savePath);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			final int total = conn.getContentLength();
			postConnect(total);

			File file = new File(savePath);
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			int current = 0;
			long lastPost = 0;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				current += len;
				long now = System.currentTimeMillis();
				if (now - lastPost >= UPDATE_INTERVAL) {
					lastPost = now;
					postUpdate(current);
				}
			}
			out.close();
			out = null;
			postUpdate(current);
			postComplete(file);
		} catch (Exception e) {
			e.printStackTrace();
			postError(e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void postConnect(final int total) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onDownloadConnect(total);
				}
			}
		});
	}

	private void postUpdate(final int current) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onDownloadUpdate(current);
				}
			}
		});
	}

	private void postComplete(final Object data) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onDownloadComplete(data);
				}
			}
		});
	}

	private void postError(final Exception e) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onDownloadError(e);
				}
			}
		});
	}
}
