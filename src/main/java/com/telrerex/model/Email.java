package com.telrerex.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * 联系人邮箱
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Email {

	/**
	 * type is kept as sent; this class does not limit its values.
	 */
	private String type; // 类型
	private String email; // 邮箱

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
