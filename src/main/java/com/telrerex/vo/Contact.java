package com.telrerex.vo;

/**
 * 本地通信录联系人实体
 */
public class Contact {
	/**
	 * contactId is an int here, unlike the String ids in the other entities.
	 */
	public int contactId;
	public String contactName;		//名字
	public String contactMobile;	//联系电话
	public String departmentName;	//类型存储
	public String roleName;			//职称
	public boolean isFunctionAccount;
	public String contactNameEn;	//英文拼写
}
