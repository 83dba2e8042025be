/*
 * Routes each packet from the XMPP connection to the manager for its interface. getInterfaceType
 * picks the interface from the packet kind and message type. dispatchXmppResponse drops packets
 * without the ZXMessageType extension and rebuilds chat messages through MessageFileTranslate, so
 * media bodies become file paths. It then wraps the result in a PacketResponse for the chosen
 * manager.
 */
package com.telrerex.iflayer;

import com.telrerex.util.LogX;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.sasl.SASLMechanism;

public class XMPPPacketDispatch {

	private static final String TAG = "TelreRex-XMPPPacketDispatch";
	
	/**
	 * getInterfaceType yields only IF_NONE, IF_SINGLECHAT or IF_GROUPCHAT.
	 */
	public static final int IF_NONE = 0;
	public static final int IF_REGISTER = 1;
	public static final int IF_CONTACT = 2;
	public static final int IF_SINGLECHAT = 3;
	public static final int IF_GROUPCHAT = 4;
	public static final int IF_SETTING = 5;
	
	
	
	public XMPPPacketDispatch(){
		
	}
	
	public static void dispatchXmppResponse(Packet packet, int resCode){
		
		
		LogX.trace(TAG, "dispatch packet:" + packet.toXML());
		
		int responseType = getInterfaceType(packet);
		
		Packet newpacket = packet;
		IXmppResponse xmppResponse = null;
		// Chat messages without this extension reach no manager.
		ZXMessageType type = (ZXMessageType) packet.getExtension(ZXMessageType.NAME_SPACE);
		if(type != null){
			switch (responseType) {
				case IF_REGISTER:
					xmppResponse = RegisterManager.getInstance();
					break;
					
				case IF_SINGLECHAT:
					newpacket = MessageFileTranslate.getInstance().dealMessage((Message)packet);
					xmppResponse = SingleChatManager.getInstance();
					break;
					
				case IF_GROUPCHAT:
					newpacket = MessageFileTranslate.getInstance().dealMessage((Message)packet);
					xmppResponse = GroupChatManager.getInstance();
					break;
					
				default:
					break;
			}
			
			if (xmppResponse != null)
			{
				PacketResponse res = new PacketResponse(0, resCode, newpacket);
				xmppResponse.handleResponse(res);
			}
		}

		
		
	}
	


	private static int getInterfaceType(Packet packet) {
		
		
		int interfaceType = IF_NONE;
		
		if (packet instanceof Message)
		{
			Message msg = (Message) packet;
			// Chat and normal messages count as single chat and groupchat as group chat. Error
			// messages and non-message packets stay IF_NONE.
			if (msg.getType() == Message.Type.chat || msg.getType() == Message.Type.normal)
			{
				interfaceType = IF_SINGLECHAT;
			}
			else if (msg.getType() == Message.Type.groupchat)
			{
				interfaceType = IF_GROUPCHAT;
			}
			else if (msg.getType() == Message.Type.error)
			{
				//暂不处理错误消息
			}

		}
		else if (packet instanceof Presence)
		{

			

		}
		else if (packet instanceof IQ)
		{
			

		}
		else
		{
			if (packet instanceof SASLMechanism.Success)
			{
				

			}
			else if (packet instanceof SASLMechanism.Failure)
			{
				

			}
		}
		return interfaceType;
	}
}
