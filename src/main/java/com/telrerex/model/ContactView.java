package com.telrerex.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.List;

/**
 * 手机联系人(备份/恢复通讯录)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactView {

	private String name; // 姓名
	/**
	 * These lists stay null when the JSON lacks them, unlike FriendView's pre-filled lists, so
	 * check before iterating.
	 */
	private List<Phone> phone;
	private List<Email> email;
	private List<Address> address;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Phone> getPhone() {
		return phone;
	}

	public void setPhone(List<Phone> phone) {
		this.phone = phone;
	}

	public List<Email> getEmail() {
		return email;
	}

	public void setEmail(List<Email> email) {
		this.email = email;
	}

	public List<Address> getAddress() {
		return address;
	}

	public void setAddress(List<Address> address) {
		this.address = address;
	}
}
