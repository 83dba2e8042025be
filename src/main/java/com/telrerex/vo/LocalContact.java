package com.telrerex.vo;

import java.io.Serializable;

/**
 * 本地联系人
 *
 */
public class LocalContact implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Both fields start null, and the getters return null until the setters run. No phone format
	 * is checked.
	 */
	private String mContactName;
	private String mContactPhone;
	
	/**
	 * 获取联系人姓名
	 * @return 联系人姓名
	 */
	public String getName() {
		return mContactName;
	}

	/**
	 * 设置联系人姓名
	 * @param name 姓名
	 */
	public void setName(String name) {
		mContactName = name;
	}

	/**
	 * 获取联系人手机号
	 * @return 联系人手机号码
	 */
	public String getPhoneNo() {
		return mContactPhone;
	}
	
	/**
	 * 设置联系人电话
	 * @param phoneNo 联系人手机号
	 */
	public void setPhoneNo(String phoneNo) {
		mContactPhone = phoneNo;
	}
	
}
