/*
 * Serializable text-message record with its content, a send time, a haveSend string and its
 * recipients.
 */
package com.telrerex.vo;

import com.telrerex.view.SlideViewDelete;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 短信信息实体
 */
public class SMSView implements Serializable{

	private static final long serialVersionUID = 1L;
	public String entityId;
	public String recipientIds;
	/**
	 * Starts as an empty list rather than null, so recipients can be added right away.
	 */
	public List<AddrBookItem> recipients = new ArrayList<AddrBookItem>();		// 短信对象
	public String createTime;			// 发送时间
	public String content;				// 发送内容
	public String haveSend;
	public SlideViewDelete slideViewDelete;
}
