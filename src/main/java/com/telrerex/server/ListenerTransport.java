package com.telrerex.server;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telrerex.server.response.AlaResponse;

/**
 * 包装一个 TelreRexListener，把事件投递到指定 Looper(为 null 时用调用线程的 Looper，没有则用主线程)
 * 上再回调，以便界面可以直接在 handleEvent 中更新
 */
public class ListenerTransport implements TelreRexListener {
	private static final int MSG_EVENT = 1;

	private TelreRexListener mListener;
	private final Handler mListenerHandler;

	public ListenerTransport(TelreRexListener listener, Looper looper) {
		mListener = listener;
		if (looper == null) {
			looper = Looper.myLooper();
			if (looper == null) {
				looper = Looper.getMainLooper();
			}
		}
		mListenerHandler = new Handler(looper) {
			@Override
			public void handleMessage(Message msg) {
				// A null listener drops the event instead of throwing.
				if (msg.what == MSG_EVENT && mListener != null) {
					mListener.handleEvent(msg.arg1, (AlaResponse) msg.obj);
				}
			}
		};
	}

	@Override
	public void handleEvent(int eventId, AlaResponse response) {
		// eventId goes in arg1 and the response in obj; arg2 is unused.
		Message msg = mListenerHandler.obtainMessage(MSG_EVENT, eventId, 0, response);
		// Returns at once; the callback runs later on the handler's looper, in the order posted.
		mListenerHandler.sendMessage(msg);
	}
}
