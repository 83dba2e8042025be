/*
 * Android service that, on creation, publishes itself as a static instance, sets up the
 * TelreRexManager singleton, starts watching external storage and starts its own background looper
 * thread, then marks the service state as loading complete. It also hands out two shared, lazily
 * started HandlerThreads; the manager's constructor takes its worker looper from
 * getTelreRexHandlerThread, so initSystemManager also starts that thread.
 */
package com.telrerex.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.telrerex.fusion.FusionField;
import com.telrerex.util.LogX;
import com.telrerex.util.StorageUtil;

public class TelreRexService extends Service {
	private final static String TAG = "TelreRex-Service";
	private Context mContext = null;
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	private static TelreRexService mTelreRexServiceInstance = null;
	private static HandlerThread xmppHandlerThread = null;
	private static HandlerThread telrerexHandlerThread = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	/**
	 * Returns null, after logging, if onCreate has not run yet, so callers must handle null.
	 */
	public static TelreRexService getInstance() {
		if (mTelreRexServiceInstance == null)
			LogX.trace(TAG, "TelreRex service not created!");
		return mTelreRexServiceInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogX.trace(TAG, "TelreRex service on create.");

		mContext = getApplicationContext();

		mTelreRexServiceInstance = this;

		initSystemManager();

		StorageUtil.startWatchingExternalStorage();

		HandlerThread localThread = new HandlerThread("TelreRexService",
				Process.THREAD_PRIORITY_BACKGROUND);
		localThread.start();
		mServiceLooper = localThread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		FusionField.state = FusionField.SvcState.LOADING_COMPLETE;
	}

	public Context getContext() {
		return mContext;
	}

	public static HandlerThread getXmppHandlerThread() {
		createAndStartXmppHandlerThread();
		return xmppHandlerThread;
	}
	
	public static HandlerThread getTelreRexHandlerThread() {
		createAndStartTelreRexHandlerThread();
		return telrerexHandlerThread;
	}

	private void initSystemManager() {
		// The first getInstance call builds the manager with the application context; initialize
		// adds the desktop shortcut only while the preference says it has not been created.
		TelreRexManager sysManager = TelreRexManager.getInstance(mContext);
		sysManager.initialize();
	}

	/**
	 * Synchronized so concurrent callers cannot create two threads. A TERMINATED thread cannot be
	 * started again, so it is replaced; a thread that was never started is started in place.
	 */
	private static synchronized void createAndStartXmppHandlerThread() {
		if (xmppHandlerThread == null
				|| xmppHandlerThread.getState() == Thread.State.TERMINATED) {
			xmppHandlerThread = new HandlerThread("XmppThread");
			xmppHandlerThread.start();
		} else if (!xmppHandlerThread.isAlive()) {
			xmppHandlerThread.start();
		}
	}

	private static synchronized void createAndStartTelreRexHandlerThread() {
		if (telrerexHandlerThread == null
				|| telrerexHandlerThread.getState() == Thread.State.TERMINATED) {
			telrerexHandlerThread = new HandlerThread("TelreRexThread");
			telrerexHandlerThread.start();
		} else if (!telrerexHandlerThread.isAlive()) {
			telrerexHandlerThread.start();
		}
	}

	@Override
	public void onDestroy() {
		StorageUtil.stopWatchingExternalStorage();
		// Stops only this service's own thread; the two static handler threads keep running.
		mServiceLooper.quit();
		super.onDestroy();
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
			super.handleMessage(msg);
		}
	}
}
