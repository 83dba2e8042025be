package com.telrerex.server.response;

import com.telrerex.vo.JsonResponse;

/**
 * 异步请求的返回：事件(action 编号)、报文内容和消息
 */
public class AlaResponse {
	/**
	 * There is no setter for the event, so only subclasses or classes in this package can assign
	 * it.
	 */
	protected int responseEvent;
	protected JsonResponse responseContent;
	protected String responseMessage;

	public int getResponseEvent() {
		return responseEvent;
	}

	public JsonResponse getResponseContent() {
		return responseContent;
	}

	public void setResponseContent(JsonResponse content) {
		responseContent = content;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String message) {
		responseMessage = message;
	}
}
