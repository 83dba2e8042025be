/*
 * One comment on a friend post, by user id and name; commentType is COMMENT_TYPE_FAVOUR or
 * COMMENT_TYPE_TEXT.
 */
package com.telrerex.vo;

public class FriendComment {
	
	public static final int COMMENT_TYPE_FAVOUR = 1;
	public static final int COMMENT_TYPE_TEXT = 2;
	
	public String userName;
	public String userId;
	public String commentContent;
	public int commentType;
}
