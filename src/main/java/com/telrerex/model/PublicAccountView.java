package com.telrerex.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * 公众号(public/public)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PublicAccountView {

	private long id;
	private String name;
	private String imgUrl;
	private String introduct; // 介绍
	/**
	 * False both when not joined and when the server omits the field.
	 */
	private boolean joined; // 是否已关注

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

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getIntroduct() {
		return introduct;
	}

	public void setIntroduct(String introduct) {
		this.introduct = introduct;
	}

	public boolean isJoined() {
		return joined;
	}

	public void setJoined(boolean joined) {
		this.joined = joined;
	}
}
