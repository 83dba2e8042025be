package com.telrerex.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * 联系人地址
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Address {

	/**
	 * Both fields stay null when the JSON lacks them.
	 */
	private String addressType; // 类型
	private String address; // 地址

	public String getAddressType() {
		return addressType;
	}

	public void setAddressType(String addressType) {
		this.addressType = addressType;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
