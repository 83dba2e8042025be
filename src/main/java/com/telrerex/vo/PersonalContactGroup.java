/*
 * Serializable holder for the name of a personal contact group.
 */
package com.telrerex.vo;

import java.io.Serializable;

public class PersonalContactGroup implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String groupName;

}
