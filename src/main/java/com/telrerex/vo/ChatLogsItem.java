/*
 * Row of the recent-chats list, holding who was chatted with, the last message and its date, an
 * unread count and a kind code from the CHAT_TYPE constants. Lists of these rows sort by the sort
 * field, largest first.
 */
package com.telrerex.vo;

import android.graphics.Bitmap;

import com.telrerex.view.SlideView;

/**
 * 最近聊天信息实体
 */
public class ChatLogsItem implements Comparable<ChatLogsItem>{
	public static final int CHAT_TYPE_SINGLE = 1;
	public static final int CHAT_TYPE_GROUP = 2;
	public static final int CHAT_TYPE_MAIL = 3;
	public static final int CHAT_TYPE_SMS = 4;
	public static final int CHAT_TYPE_PUSH = 5;
	public static final int CHAT_TYPE_FRIEND_REQUEST = 6;
	public static final int CHAT_TYPE_GROUP_REQUEST = 7;
	public static final int CHAT_TYPE_PC = 8;
	
	public String chatlogJid;			// 最近一次聊天人的Id
	public CharSequence name;			// 最近一次聊天人的名称
	public CharSequence lastLog;
	public CharSequence lastLogSpan;
	public String lastLogDate;
	/**
	 * New items default to a one-to-one chat.
	 */
	public int chatLogType = CHAT_TYPE_SINGLE;
	public int messageUnreadNumber;
	public int sendMessageStatus;
	public Bitmap userPortrait = null;
	
	public SlideView slideView;
	public String avatar;
	
	/**
	 * Ordering key read by compareTo. Every item starts at 0, so items compare equal until this is
	 * set.
	 */
	public int sort = 0;

	@Override
	public int compareTo(ChatLogsItem another) {
		return this.sort>another.sort?-1:(this.sort==another.sort?0:1);
	}

	@Override
	public String toString() {
		return "ChatLogsItem [chatlogJid=" + chatlogJid + ", name=" + name
				+ ", lastLog=" + lastLog + ", lastLogSpan=" + lastLogSpan
				+ ", chatLogType=" + chatLogType + ", messageUnreadNumber="
				+ messageUnreadNumber + ", sendMessageStatus="
				+ sendMessageStatus + ", userPortrait=" + userPortrait
				+ ", lastLogDate=" + lastLogDate + ", slideView=" + slideView
				+ ", avatar=" + avatar + ", sort=" + sort + "]";
	}
}
