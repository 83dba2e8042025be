/*
 * Serializable news entry with a title, a digest, article and image URLs, a creation time and a
 * haveRead flag.
 */
package com.telrerex.vo;

import java.io.Serializable;

/**
 * 资讯实体类
 *
 */
public class NewsEntity implements Serializable{
	
	private static final long serialVersionUID = 1L;

	public String publicId;
	public String entityId;
	public String createTime;
	public String newUrl;
	public String imageUrl;
	public String newsTitle;
	public String newsDigest;
	public boolean haveRead;
}
