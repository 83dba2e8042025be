/*
 * Wraps one received MessageItem for delivery to IfHiMListener callbacks.
 */
package com.telrerex.iflayer;

import com.telrerex.vo.MessageItem;

public class SingleChatResponse extends HiMResponse
{
	private MessageItem mMessageItem;

	public void setResponseMessage(MessageItem mi)
	{
		mMessageItem = mi;
	}
	
	public MessageItem getResponseMessage()
	{
		return mMessageItem;
	}
}
