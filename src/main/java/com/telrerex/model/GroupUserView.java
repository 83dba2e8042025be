package com.telrerex.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * 群成员(group/userlist)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupUserView {

	private long id;
	private String displayName;
	private String avatar;
	/**
	 * An int 0/1 as the server sends it; a missing field also reads as 0, not a friend.
	 */
	private int isFriend; // 1:好友 0:非好友

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getIsFriend() {
		return isFriend;
	}

	public void setIsFriend(int isFriend) {
		this.isFriend = isFriend;
	}
}
