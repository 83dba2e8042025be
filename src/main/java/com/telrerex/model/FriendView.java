package com.telrerex.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * 朋友圈动态(share/home)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FriendView {

	private long id;
	private long userId; // 发布人
	private String content;
	private String location; // 位置
	private long createTime; // 发布时间(毫秒)
	/**
	 * Up to nine images, one per field; slots absent from the JSON stay null.
	 */
	private String image0;
	private String image1;
	private String image2;
	private String image3;
	private String image4;
	private String image5;
	private String image6;
	private String image7;
	private String image8;
	/**
	 * Start empty so getters return a list when the JSON omits them; an explicit JSON null still
	 * replaces them with null.
	 */
	private List<LikesView> likes = new ArrayList<LikesView>();
	private List<CommentsView> comments = new ArrayList<CommentsView>();
	private UserView userView; // 发布人信息(仅客户端)

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getImage0() {
		return image0;
	}

	public void setImage0(String image0) {
		this.image0 = image0;
	}

	public String getImage1() {
		return image1;
	}

	public void setImage1(String image1) {
		this.image1 = image1;
	}

	public String getImage2() {
		return image2;
	}

	public void setImage2(String image2) {
		this.image2 = image2;
	}

	public String getImage3() {
		return image3;
	}

	public void setImage3(String image3) {
		this.image3 = image3;
	}

	public String getImage4() {
		return image4;
	}

	public void setImage4(String image4) {
		this.image4 = image4;
	}

	public String getImage5() {
		return image5;
	}

	public void setImage5(String image5) {
		this.image5 = image5;
	}

	public String getImage6() {
		return image6;
	}

	public void setImage6(String image6) {
		this.image6 = image6;
	}

	public String getImage7() {
		return image7;
	}

	public void setImage7(String image7) {
		this.image7 = image7;
	}

	public String getImage8() {
		return image8;
	}

	public void setImage8(String image8) {
		this.image8 = image8;
	}

	public List<LikesView> getLikes() {
		return likes;
	}

	public void setLikes(List<LikesView> likes) {
		this.likes = likes;
	}

	public List<CommentsView> getComments() {
		return comments;
	}

	public void setComments(List<CommentsView> comments) {
		this.comments = comments;
	}

	public UserView getUserView() {
		return userView;
	}

	public void setUserView(UserView userView) {
		this.userView = userView;
	}
}
