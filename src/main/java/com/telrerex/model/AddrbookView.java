package com.telrerex.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * 个人通讯录条目(addrbook/addrbook)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddrbookView implements Serializable {

	/**
	 * Kept fixed so serialized entries stay readable after the class changes; change it only to
	 * reject old data.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Primitive ids read as 0 when the server omits them.
	 */
	private long id;
	private long groupId; // 所属分组
	private String displayName;
	private String nickname; // 职位
	private String remark; // 公司
	private String tel; // 电话
	private String mobile; // 手机
	private String email;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
