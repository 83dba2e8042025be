/*
 * Serializable mail message record with subject, digest, sender, times and folder.
 */
package com.telrerex.vo;

import java.io.Serializable;

/**
 * 邮件信息实体类
 */
public class MailItem implements Serializable{
	private static final long serialVersionUID = 1L;
	public static int MAIL_VIEW_STATUS_READ = 0;
	public static int MAIL_VIEW_STATUS_UNREAD = 1;
	
	public int mailMessageId;
	public String mailSubject;
	public String mailDigest;
	public String mailContent;
	public String mailFrom;
	public String mailFromName;
	public String receiveTime;
	public String pubTime;
	public int userId;
	public int mailType;
	public String mailInFolder;
	public int mailInfoId;
	/**
	 * New items start unread; readState uses the MAIL_VIEW_STATUS codes, where 0 is read and 1 is
	 * unread.
	 */
	public int readState = MAIL_VIEW_STATUS_UNREAD;
	
	public String mailBoxName = "网易邮箱";
	public boolean haveRead;
}
