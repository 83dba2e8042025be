package com.telrerex.iflayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telrerex.server.TelreRexService;

import java.util.ArrayList;
import java.util.List;

/**
 * register service.
 * The callback class should implement IfHiMListener.
 * Java callback to app through registerCallback.
 * app to java through java imported method in this class.
 * communicate with xmpp through handleResponse in the implements interface part.
 *
 */
public class RegisterManager implements IXmppResponse
{

	private static Context context = null;
	private static RegisterWorkerHandler mRegisterWorkerHandler = null;  // 此Handler处理调用此层接口后由业务层传递下的消息
	private static RegisterManager mInstance = null;
	private static List<IfHiMListener> mListeners = new ArrayList<IfHiMListener>();
	
	
	public static synchronized RegisterManager getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new RegisterManager();
		}
		return mInstance;
	}
	
	/**
	 * The context comes from the running TelreRexService, if there is one. The handler is bound to
	 * the XMPP handler thread's looper, so that thread must already be started.
	 */
	private RegisterManager()
	{
		if (context == null)
		{
			TelreRexService serviceInstance = TelreRexService.getInstance();
			if (null != serviceInstance)
			{
				context = serviceInstance.getContext();
			}
		}
		mRegisterWorkerHandler = new RegisterWorkerHandler(TelreRexService.getXmppHandlerThread().getLooper());
	}

	/**
	 * Register responses are accepted but not acted on.
	 */
	@Override
	public void handleResponse(PacketResponse response){
		
	}

	/**
	 * 注册事件回调接口的客户端
	 * ret=
		0, 表示初始化成功


	 * @param cb
	 * @return 
	 */
	public int registerCallback(IfHiMListener cb)
	{

		// The list is static and shared, and all access locks on it. Adding the same listener
		// twice registers it twice.
		synchronized (mListeners) 
		{
			mListeners.add(cb);
		}
		
		return 0;
	}
	
	/**
	 * 业务层处理结束之后，进行反注册
	 * @param cb
	 */
	public void unRegisterCallback(IfHiMListener cb)
	{
		
		synchronized (mListeners) 
		{
			mListeners.remove(cb);
		}
		
	}
	
	
	
	private class RegisterWorkerHandler extends Handler 
	{

		public static final int MSP_LOGIN = 1;

		RegisterWorkerHandler(Looper looper) {
			super(looper);
		}


		/**
		 * Every message falls through to the base Handler.
		 */
		public void handleMessage(Message msg) {
			
			switch (msg.what) 
			{
				
			default:
				super.handleMessage(msg);
				break;

			}
		}
		
	}
}
