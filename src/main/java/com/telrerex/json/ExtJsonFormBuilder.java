package com.telrerex.json;

import org.json.JSONObject;

/**
 * 由服务器返回的JSON生成 ExtJsonForm
 */
public class ExtJsonFormBuilder {

	public ExtJsonForm build(JSONObject json) {
		ExtJsonForm form = new ExtJsonForm();
		if (json == null) {
			return form;
		}
		// A missing or unconvertible status becomes 0.
		form.setStatus(json.optInt("status", 0));
		// For a non-null input, msg is never null: an absent or null msg becomes an empty string.
		if (json.has("msg") && !json.isNull("msg")) {
			form.setMsg(json.optString("msg"));
		} else {
			form.setMsg("");
		}
		if (json.has("data") && !json.isNull("data")) {
			// Objects and arrays keep their JSON text; numbers and booleans keep their string
			// form.
			form.setData(json.opt("data").toString());
		}
		return form;
	}
}
