package com.telrerex.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * 朋友圈评论
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommentsView {

	/**
	 * Holds only a user id, as a long; no name is carried here.
	 */
	private long shareUser; // 评论人
	private String content;

	public long getShareUser() {
		return shareUser;
	}

	public void setShareUser(long shareUser) {
		this.shareUser = shareUser;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
