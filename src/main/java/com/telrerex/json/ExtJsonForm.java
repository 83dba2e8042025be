package com.telrerex.json;

/**
 * 服务器返回的统一格式 {"status":1,"msg":"...","data":...}
 * status 为 1 表示成功；data 以字符串保存(对象或数组为其JSON文本)
 */
public class ExtJsonForm {
	/**
	 * Stays 0 when the reply has no usable status, so a missing status reads as not successful.
	 */
	private int status;
	private String msg;
	/**
	 * Null when the reply had no data or data was JSON null; the text is never parsed here.
	 */
	private String data;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
