/*
 * Serializable pair of a group's jid and its display name.
 */
package com.telrerex.vo;

import java.io.Serializable;

public class GroupInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String groupJid;
	public String groupName;
}
