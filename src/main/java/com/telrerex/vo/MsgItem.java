/*
 * Base chat-message record extended by MessageItem and GroupMessageItem, with the code constants
 * that its int fields take.
 */
package com.telrerex.vo;

public class MsgItem {
	/**
	 * Values for messageType, the direction of the message.
	 */
	public static final int MESSAGE_TYPE_RECEIVED = 0;
	public static final int MESSAGE_TYPE_SENT = 1;
	
	/**
	 * Values for messageContentType.
	 */
	public static final int MESSAGE_CONTENT_TEXT = 1;
	public static final int MESSAGE_CONTENT_IMAGE = 2;
	public static final int MESSAGE_CONTENT_POSITION = 3;
	public static final int MESSAGE_CONTENT_VCARD = 4;
	public static final int MESSAGE_CONTENT_VOICE = 5;
	
	/**
	 * The send codes 2 to 6 do not overlap the receive codes 0 and 1 below.
	 */
	public static final int SEND_STATUS_SENDING = 2;
	public static final int SEND_STATUS_SENDED = 3;
	public static final int SEND_STATUS_DELIVERED = 4;
	public static final int SEND_STATUS_READED = 5;
	public static final int SEND_STATUS_FAILED = 6;
	
	public static final int RECEIVE_STATUS_UNREAD = 0;
	public static final int RECEIVE_STATUS_READED = 1;
	
	public int id;
	public int messageContentType;
	/**
	 * Long timestamp; GroupMessageItem sorts on it, larger values first.
	 */
	public long messageDate;
	public int messageType;
	public int sendMsgStatus;
	public String messageContent;
	public String packetId;
	public String image;
	public boolean isSystem = false;
	public boolean fromPc;
	public boolean isfired;
	
	public String fromLoginName;
}
