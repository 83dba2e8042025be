package com.telrerex.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * 部门(branch/topBranch)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BranchView {

	/**
	 * Reads as 0 when the server omits id, since the field is primitive.
	 */
	private long id;
	private String name; // 部门名称

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
