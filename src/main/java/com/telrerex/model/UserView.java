package com.telrerex.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * 朋友圈用户信息(share/home users)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserView {

	private String displayName;
	/**
	 * Starts empty so an omitted avatar is "" rather than null; an explicit JSON null still sets
	 * null.
	 */
	private String avatar = "";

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
}
