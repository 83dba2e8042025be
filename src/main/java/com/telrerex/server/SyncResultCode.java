/*
 * Holds the integer result codes exchanged between the front end and the back end, and maps them
 * to English labels. Any code not matched by a case, including UNDEFINED, yields an empty string.
 */
package com.telrerex.server;

/**
 * 前后台交互的错误信息
 */
public class SyncResultCode {
	public static final int SUCCESS = 0;
	public static final int NONETWORK = -1;
	public static final int BAD_REQUEST = -2;
	public static final int NOT_REGISTER = -3;
	
	public static final int UNDEFINED = -404;
	
	public static String getCodeString(int code) {
		String codeString = "";
		switch (code) {
		case SUCCESS:
			codeString = "success";
			break;
		case NONETWORK:
			codeString = "no network";
			break;
		case BAD_REQUEST:
			codeString = "bad request";
			break;
		case NOT_REGISTER:
			codeString = "not register";
			break;
		}
		return codeString;
	}
}
