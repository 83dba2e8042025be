/*
 * Carries a received packet, an event code and a result code to an IXmppResponse handler.
 */
package com.telrerex.iflayer;

import org.jivesoftware.smack.packet.Packet;

public class PacketResponse extends HiMResponse{

	private Packet packet = null;
	
	/**
	 * XMPPPacketDispatch passes event 0 and its own resCode here.
	 */
	public PacketResponse(int event, int resCode, Packet packet){
		this.rsp_event = event;
		this.errorCode = resCode;
		this.packet = packet;
	}
	
	public Packet getPacket() {
		return packet;
	}

	public void setPacket(Packet packet) {
		this.packet = packet;
	}

	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer("PacketResponse: ");
		buff.append("event: " + rsp_event);
		buff.append(", errorCode: " + errorCode);
		buff.append(", packet: " + packet.getClass());
		return buff.toString();
	}
	
}
