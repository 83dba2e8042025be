package com.telrerex.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * 联系人电话
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Phone {

	/**
	 * Both stay null when absent; type is kept as sent.
	 */
	private String type; // 类型
	private String phone; // 号码

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
