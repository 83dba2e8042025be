/*
 * One post in a friend feed, holding author details, text, a long postTime, image strings in
 * imagePost and its FriendComment list.
 */
package com.telrerex.vo;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class FriendNews {
	
	public String userId;
	public String userName;
	public String postPosition;
	public Bitmap userPhoto;
	public String content;
	public long postTime;
	public ArrayList<String> imagePost;
	public ArrayList<FriendComment> commentList;
	
	/**
	 * Six fixed slots for decoded post images, kept apart from the imagePost strings.
	 */
	public Bitmap userPostImage1;
	public Bitmap userPostImage2;
	public Bitmap userPostImage3;
	public Bitmap userPostImage4;
	public Bitmap userPostImage5;
	public Bitmap userPostImage6;

}
