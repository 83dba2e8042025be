/*
 * Serializable chat-group record with counts, notice text and a joined flag. Lists of groups sort
 * by their type string.
 */
package com.telrerex.vo;

import java.io.Serializable;

public class Group implements Serializable, Comparable<Group> {
	
	private static final long serialVersionUID = 1L;
	
	public String groupID;
	public String createTime;
	public String imgUrl;
	public String introduce;
	public String modifyTime;
	public String name;
	public String notice;
	public String sectionNumer;
	public String type;
	public int count;
	public int userCount;
	public String reMark;
	public boolean joined;

	@Override
	public String toString() {
		return "Group [groupID=" + groupID + ", createTime=" + createTime
				+ ", imgUrl=" + imgUrl + ", introduce=" + introduce
				+ ", modifyTime=" + modifyTime + ", name=" + name + ", notice="
				+ notice + ", sectionNumer=" + sectionNumer + ", type=" + type
				+ ", userCount=" + userCount + ", joined=" + joined + "]";
	}

	@Override
	public int compareTo(Group another) {
		return this.type.compareTo(another.type);
	}
}
