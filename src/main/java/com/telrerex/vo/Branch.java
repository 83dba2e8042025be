package com.telrerex.vo;

/**
 * 组织机构实体类
 */
public class Branch {
	public String branchID;			// 组织机构Id
	public String name;				// 组织机构名称
	public String parentID;			// 组织机构父级Id
	/**
	 * Both flags start false on a new instance until they are set.
	 */
	public boolean haveDownload;				// 是否下载
	public boolean isSecrecy;				// 是否保密
	public String serverId;
}
