/*
 * Logs each Smack connection event through LogX under a single tag. Only a normal close acts on
 * the event: it asks the XMPPConnManager singleton to reconnect.
 */
package com.telrerex.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telrerex.util.LogX;

import org.jivesoftware.smack.ConnectionListener;

public class XMPPConnectionListener implements ConnectionListener {
    private static final String TAG = "TelreRex-XMPPConnectionListener";
	public Context context = null;

	@Override
	public void connectionClosed() {
		LogX.trace(TAG, "connectionClosed");
		// A normal close starts reconnection through the shared manager. An error close, handled
		// in connectionClosedOnError, is only logged here.
		XMPPConnManager.getInstance().reconnect();
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		LogX.trace(TAG, "connectionClosedOnError");
	}

	@Override
	public void reconnectingIn(int seconds) {
		LogX.trace(TAG, "reconnectingIn");
	}

	@Override
	public void reconnectionFailed(Exception e) {
		LogX.trace(TAG, "reconnectionFailed");
	}

	@Override
	public void reconnectionSuccessful() {
		LogX.trace(TAG, "reconnectionSuccessful");
	}

	private void reconnect() {
		Looper.prepare();
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					XMPPConnManager.getInstance().lightCloseConnection();
				} catch (Exception ex) {
					LogX.e(TAG, ex.getMessage());
				}

				try {
					XMPPConnManager.getInstance().connectToServer();
				} catch (Exception ex) {
					LogX.e(TAG, ex.getMessage());
				}
			}
		}, 2 * 1000);
		Looper.loop();
	}
}
