package com.telrerex.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * 朋友圈权限(share/listPrivilege)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrivilegeView {

	/**
	 * An int, unlike the long ids of the other views, so ids beyond int range do not fit.
	 */
	private int id;
	/**
	 * An absent privilege reads as 0, the public setting.
	 */
	private int privilege; // 0:公开 1:查看
	private String avatar;
	private String email;
	private String cellphone;
	private String displayName;
	private String loginName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPrivilege() {
		return privilege;
	}

	public void setPrivilege(int privilege) {
		this.privilege = privilege;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCellphone() {
		return cellphone;
	}

	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
}
