/*
 * Serializable record of a group name and an isConcern flag saying whether it is followed.
 */
package com.telrerex.vo;

import java.io.Serializable;

/**
 * 关注公众组实体
 *
 */
public class ConcernAccountInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public boolean isConcern;
	public String groupName;
}
