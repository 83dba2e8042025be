/*
 * One-to-one chat message that adds a sender and an extra id to MsgItem. Its toString covers the
 * inherited fields too, but leaves out image, isSystem, fromPc and isfired.
 */
package com.telrerex.vo;

public class MessageItem extends MsgItem {
	public String messageSender;
	public String telreRexId;

	@Override
	public String toString() {
		return "MessageItem [messageSender=" + messageSender + ", telreRexId="
				+ telreRexId + ", fromLoginName=" + fromLoginName + ", id=" + id
				+ ", messageContentType=" + messageContentType
				+ ", messageDate=" + messageDate + ", messageType="
				+ messageType + ", sendMsgStatus=" + sendMsgStatus
				+ ", messageContent=" + messageContent + ", packetId="
				+ packetId + "]";
	}
}
