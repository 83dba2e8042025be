/*
 * Settings for one mail account: the address, a login password, and separate receive and send
 * servers, each with its own port and SSL flag.
 */
package com.telrerex.vo;

/**
 * 邮箱实体类
 *
 */
public class MailBox {
	
	public String email;
	public int id;
	public String name;
	public String password;
	public int receivePort;
	public String receiveServer;
	public boolean receiveUseSSL;
	public int sendPort;
	public String sendServer;
	public boolean sendUseSSL;
	public String type;
	
	public String createTime;

}
