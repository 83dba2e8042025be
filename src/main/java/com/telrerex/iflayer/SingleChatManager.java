/*
 * Handles one-to-one chat in both directions for the app layer. Incoming messages come through
 * handleResponse and become MessageItem records, with name and avatar taken from the contact
 * database. Each record is appended to a shared list and the chat log, then passed to every
 * registered IfHiMListener. Outgoing items go through sendMessage, which queues them on a Handler
 * running on the XMPP handler thread. That Handler builds a Smack Message with a ZXMessageType
 * extension and sends it through XMPPConnManager.
 */
package com.telrerex.iflayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.fusion.FusionField;
import com.telrerex.server.XMPPConnManager;
import com.telrerex.server.TelreRexManager;
import com.telrerex.server.TelreRexService;
import com.telrerex.ui.message.ChatLogManger;
import com.telrerex.util.LogX;
import com.telrerex.util.StringUtil;
import com.telrerex.vo.AddrBookItem;
import com.telrerex.vo.MessageItem;
import com.telrerex.vo.MsgItem;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * singlechat service.
 * The callback class should implement IfHiMListener.
 * Java callback to app through registerCallback.
 * app to java through java imported method in this class.
 * communicate with xmpp through handleResponse in the implements interface part.
 *
 */
public class SingleChatManager implements IXmppResponse
{

	private static final String TAG = "TelreRex-SingleChatManager";
	private static Context context = null;
	public static SingleChatWorkerHandler mSingleChatWorkerHandler = null;  // 此Handler处理调用此层接口后由业务层传递下的消息
	private static SingleChatManager mInstance = null;
	private static List<IfHiMListener> mListeners = new ArrayList<IfHiMListener>();
	/**
	 * Grows with every received message. getMessageItems returns this same list, so callers see
	 * later additions.
	 */
	private static List<MessageItem> mMessageList = new ArrayList<MessageItem>();
	private ChatLogManger mChatManager;
	private boolean isFired;//是否阅后即焚
	private TelreRexCommonDbHelper mDbHelper ;
	
	public static synchronized SingleChatManager getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new SingleChatManager();
		}
		return mInstance;
	}
	
	private SingleChatManager()
	{
		if (context == null)
		{
			TelreRexService serviceInstance = TelreRexService.getInstance();
			if (null != serviceInstance)
			{
				context = serviceInstance.getContext();
			}
		}
		// The XMPP handler thread must already be running, because its Looper runs every queued
		// send.
		mSingleChatWorkerHandler = new SingleChatWorkerHandler(TelreRexService.getXmppHandlerThread().getLooper());
		mChatManager = ChatLogManger.getInstance();
		mDbHelper = new TelreRexCommonDbHelper(context);
	}

	@Override
	public void handleResponse(PacketResponse response)
	{
		// Null responses and packets other than Message are ignored.
		if (response != null)
		{
			LogX.trace(TAG, "receive packet response.");
			Packet packet = response.getPacket();
			if (packet instanceof Message)
			{
				Message message = (Message) packet;
				handleMessage(message);
			}
		}

	}
	
	private void handleMessage(Message message)
	{
		// MessageFileTranslate leaves a null body when a voice file can't be saved or the type is
		// unknown, so such messages stop here.
		if (message.getBody() != null)
		{
			handleTextMessage(message);
		}
	}
	
	private void handleTextMessage(Message message)
	{
		LogX.trace(TAG, "handleTextMessage");
		MessageItem mi = new MessageItem();
		mi.messageType = MsgItem.MESSAGE_TYPE_RECEIVED; //default single chat
		mi.messageContent = message.getBody();
		mi.packetId = message.getPacketID();
		mi.telreRexId = message.getFrom();
		ZXMessageType type = (ZXMessageType) message.getExtension(ZXMessageType.NAME_SPACE);
		// For a type that matches no case, messageContentType keeps the value MessageItem starts
		// with.
		switch (type.getType()) {
		case Message_Text:
			mi.messageContentType = MsgItem.MESSAGE_CONTENT_TEXT;
			break;
			
		case Message_Voice:
			mi.messageContentType = MsgItem.MESSAGE_CONTENT_VOICE;
			break;
			
		case Message_Image:
			mi.messageContentType = MsgItem.MESSAGE_CONTENT_IMAGE;
			break;
			
		case Message_Location:
			mi.messageContentType = MsgItem.MESSAGE_CONTENT_POSITION;
			break;
		}

		mi.isfired = type.isIsFired();
		mi.isSystem = type.isSystemMessage();
		mi.fromPc = type.isFromPc();
		if(mi.fromPc){
			mi.messageDate = (null == type.getSendTime()? System.currentTimeMillis() : type.getSendTime()); //获取消息原始发送的时间
			// Builds the id from the real sender plus the original domain part: "acct@host/pc"
			// with real sender "peer" becomes "peer@host/pc".
			mi.telreRexId = type.getRealSender() + mi.telreRexId.substring(mi.telreRexId.indexOf("@"));			
			mi.messageSender = type.getRealSender();
			mi.fromLoginName = mi.messageSender;
		}
		else{
			mi.messageDate = System.currentTimeMillis();
			// parseName keeps the part before '@', so "acct@host/res" gives "acct".
			mi.fromLoginName = StringUtils.parseName(mi.telreRexId);
		}
		//设置头像路径字段
		AddrBookItem item = mDbHelper.findByLoginName(mi.fromLoginName);
		// A known contact with an avatar supplies the image and display name. An unknown login
		// name triggers a server lookup whose result isn't awaited here.
		if(item != null){
			if(!StringUtil.isEmpty(item.avatar)){
				mi.image = item.avatar;
				mi.messageSender = item.displayName;
			}
		}
		else{
			TelreRexManager.getInstance(context).getUserInfoByLoginName(mi.fromLoginName);
		}
		
		//设置显示名
		if(!mi.fromPc){
			AddrBookItem addrBookItem = mDbHelper.findByLoginName(mi.fromLoginName);
			if(addrBookItem == null){ 
				mi.messageSender = "载入中...";
			}
			else{
				mi.messageSender = addrBookItem.displayName;
			}
		}
		// The item is stored in memory, then written to the chat log, then sent to listeners with
		// event 0.
		addMessageItem(mi);
		mChatManager.addChatLogItem(mi,false);
		
		SingleChatResponse response = new SingleChatResponse();
		response.setResponseMessage(mi);
		showOrNotify(response);
		
	}
	
	private void addMessageItem(MessageItem item)
	{
		mMessageList.add(item);
	}
	
	public List<MessageItem> getMessageItems()
	{
		return mMessageList;
	}
	
	private void showOrNotify(SingleChatResponse response)
	{
		// Callbacks run while the list is being iterated, so a listener must not register or
		// unregister from inside handleEvent.
		synchronized (mListeners)
		{
			for (IfHiMListener cb : mListeners)
			{
				if (cb != null)
				{   
					cb.handleEvent(0, response);
				}
			}
		}
	}

	/**
	 * singlechat service.
	 * @param cb implements of IfHiMListener
	 * @return 
	 */
	public int registerCallback(IfHiMListener cb)
	{

		synchronized (mListeners) 
		{
			mListeners.add(cb);
		}
		
		return 0;
	}
	
	public void unRegisterCallback(IfHiMListener cb)
	{	
		synchronized (mListeners) 
		{
			mListeners.remove(cb);
		}
	}
	
	
	/**
	 * The network check comes first, so a null item while offline returns NONETWORK. SUCCESS only
	 * means the item was queued.
	 */
	public int sendMessage(MessageItem message)
	{
		int retCode = ReturnCodeOfIf.SUCCESS;
		
		if (!FusionField.networkConntected)
		{
			retCode = ReturnCodeOfIf.NONETWORK;
		}
		else if (message == null)
		{
			retCode = ReturnCodeOfIf.BAD_REQUEST;
		}
		else
		{
			android.os.Message msg= mSingleChatWorkerHandler.obtainMessage();
			msg.what = SingleChatWorkerHandler.MSG_SEND_MESSAGE;
			msg.obj = message;
			mSingleChatWorkerHandler.sendMessage(msg);
		}
		
		return retCode;
	}

	private void _sendMessage(MessageItem message)
	{
		sendTextMessage(message);
	}
	private void sendTextMessage(MessageItem mi)
	{
		Message message = new Message();
		// An item that already has a packet id keeps it. Otherwise the Message's own id is written
		// back into the item.
		if (StringUtil.isEmpty(mi.packetId))
		{
			mi.packetId = message.getPacketID();
		}
		else
		{
			message.setPacketID(mi.packetId);
		}
		message.setType(Message.Type.chat);
		message.setTo(mi.telreRexId);
		message.setFrom(FusionField.telrerexJid);
		message.setBody(mi.messageContent);
		ZXMessageType type = new ZXMessageType();
		// A content type outside these four leaves the type string unset.
		switch (mi.messageContentType) {
		case MsgItem.MESSAGE_CONTENT_TEXT:
			type.setTypeString("messageTxt");
			break;
			
		case MsgItem.MESSAGE_CONTENT_VOICE:
			type.setTypeString("messageVoice");
			break;
			
		case MsgItem.MESSAGE_CONTENT_IMAGE:
			type.setTypeString("messageImage");
			break;
			
		case MsgItem.MESSAGE_CONTENT_POSITION:
			type.setTypeString("location");
			break;
		}
		
		type.setIsFired(mi.isfired);
		type.setSystemMessage(mi.isSystem);
		message.addExtension(type);
		sendPacket(message);
	}
	


	/**
	 * The result code is only logged, and exceptions are printed and swallowed, so the caller of
	 * sendMessage never learns of a failed send.
	 */
	private void sendPacket(Message message) {
		int result;
		try {
			result = XMPPConnManager.getInstance().sendPacket(message);
			LogX.trace(TAG, "sendPacket result code: " + result);	
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public class SingleChatWorkerHandler extends Handler 
	{
		public static final int MSG_SEND_MESSAGE = 1;
		public static final int MSG_ISFIRED_CHANGE = 2;

		SingleChatWorkerHandler(Looper looper) {
			super(looper);
		}


		public void handleMessage(android.os.Message msg)
		{
			
			switch (msg.what) 
			{
				case MSG_SEND_MESSAGE:
					if (msg.obj != null)
					{
						MessageItem mi = (MessageItem) msg.obj;
						_sendMessage(mi);
					}
					break;
				
				case MSG_ISFIRED_CHANGE:
					// obj must be a String; any text other than "true", ignoring case, sets false.
					isFired = Boolean.parseBoolean((String)msg.obj);
					break;

			}
			
			super.handleMessage(msg);
		}
	}
	
}
