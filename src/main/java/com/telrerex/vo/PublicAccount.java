/*
 * Public account record with an id, a name, an image URL, an introduction and a joined flag.
 */
package com.telrerex.vo;

public class PublicAccount {
	
	public String accountID;
	public String createaTime;
	public String imgUrl;
	public String introduct;
	public String name;
	
	public boolean joined;
	
}
