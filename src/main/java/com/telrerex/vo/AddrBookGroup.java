/*
 * Plain record for one address-book group, with its owner login name, name, parent id and state.
 */
package com.telrerex.vo;

/**
 * 通讯录分组表实体类
 *
 */
public class AddrBookGroup {
	public String groupID;		// 分组Id
	public String loginName;
	public String groupName;	// 分组名
	public String parentId;
	public String state;		// 状态
}
