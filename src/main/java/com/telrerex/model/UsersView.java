package com.telrerex.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * 用户列表项(user/queryuser 等)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UsersView {

	private long id;
	private String loginName;
	private String displayName;
	private String avatar;
	private String celltelephone; // 手机
	/**
	 * Every object from a fresh load starts unchecked unless the JSON happens to carry a check
	 * field.
	 */
	private boolean check; // 是否选中(仅客户端)

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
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

	public String getCelltelephone() {
		return celltelephone;
	}

	public void setCelltelephone(String celltelephone) {
		this.celltelephone = celltelephone;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
