package com.telrerex.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * 版本信息(user/version)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionView {

	/**
	 * Kept as a string; comparing versions is left to the caller.
	 */
	private String versionNum; // 版本号
	private String uri; // 安装包地址

	public String getVersionNum() {
		return versionNum;
	}

	public void setVersionNum(String versionNum) {
		this.versionNum = versionNum;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}
