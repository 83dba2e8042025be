/*
 * Message posted in a group, adding the group id and name to MsgItem. Lists of these sort newest
 * first by messageDate.
 */
package com.telrerex.vo;

/**
 * 群消息
 */
public class GroupMessageItem extends MsgItem implements Comparable<GroupMessageItem> {
	/**
	 * Hides MsgItem.id; the toString below prints this field.
	 */
	public int id;
	public String groupId;
	public String groupName;		// 群名

	@Override
	public int compareTo(GroupMessageItem another) {
		return this.messageDate>another.messageDate?-1:(this.messageDate==another.messageDate?0:1);
	}

	@Override
	public String toString() {
		return "GroupMessageItem [id=" + id + ", groupName=" + groupName
				+ ", messageContentType=" + messageContentType
				+ ", messageDate=" + messageDate + ", messageType="
				+ messageType + "]";
	}	
}
