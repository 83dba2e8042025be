package com.telrerex.fusion;

/**
 * 全局常量
 */
public class FusionCode {
	// 用户图片目录(SD卡根目录下)
	public static final String USER_PIC_PATH = "/TelreRex/pic";
}
