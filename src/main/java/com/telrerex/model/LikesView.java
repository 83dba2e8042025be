package com.telrerex.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * 朋友圈点赞
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LikesView {

	private long id;
	/**
	 * A string here, while user ids elsewhere in these models are longs.
	 */
	private String likeUserId; // 点赞人

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLikeUserId() {
		return likeUserId;
	}

	public void setLikeUserId(String likeUserId) {
		this.likeUserId = likeUserId;
	}
}
