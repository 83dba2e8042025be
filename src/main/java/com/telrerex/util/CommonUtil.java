/*
 * hasSidAndToken takes no input, reads no state and returns true unconditionally.
 */
package com.telrerex.util;

/**
 * (通用工具类)
 */
public class CommonUtil {
	
	public static boolean hasSidAndToken(){
		return true;
	}
	
	
}
