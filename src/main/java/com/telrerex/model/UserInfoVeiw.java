package com.telrerex.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * 用户详细信息(user/info, user/infobyloginname)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInfoVeiw {

	/**
	 * Reads as 0 when the server omits it.
	 */
	private long id;
	private String displayName; // 显示名
	private String signature; // 签名
	private String department; // 部门
	private String telephone; // 办公电话
	private String cellphone; // 手机
	private String email;
	private String defaultLoginName; // 登录名
	private String avatar; // 头像地址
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

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getCellphone() {
		return cellphone;
	}

	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDefaultLoginName() {
		return defaultLoginName;
	}

	public void setDefaultLoginName(String defaultLoginName) {
		this.defaultLoginName = defaultLoginName;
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
