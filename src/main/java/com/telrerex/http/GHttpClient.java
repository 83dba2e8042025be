package com.telrerex.http;

import android.content.Context;

import com.telrerex.config.PreferenceFactory;
import com.telrerex.config.UserPreference;
import com.telrerex.util.LogX;
import com.telrerex.util.PreferencesUtils;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 基于 HttpClient 的表单 POST，地址与 HttpHelper 相同：URL + "zhuxinserver/" + action
 */
public class GHttpClient {
	private static final String TAG = "TelreRex-GHttpClient";
	private static GHttpClient sInstance = null;

	private GHttpClient() {
	}

	public static synchronized GHttpClient getInstance() {
		if (sInstance == null) {
			sInstance = new GHttpClient();
		}
		return sInstance;
	}

	public String httpPost(String action, List<NameValuePair> params, Context context) throws Exception {
		String url = PreferencesUtils.getURL(context) + "zhuxinserver/" + action;
		LogX.trace(TAG, "post " + url);
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);
		try {
			if (params != null) {
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
			boolean isLogin = "login/login".equals(action);
			if (!isLogin) {
				post.setHeader("Cookie", PreferencesUtils.getCookie(context));
			}
			HttpResponse response = client.execute(post);
			int code = response.getStatusLine().getStatusCode();
			if (code != 200) {
				throw new Exception("HTTP " + code);
			}
			if (isLogin) {
				String cookie = getCookie(response);
				PreferencesUtils.saveCookie(context, cookie);
				UserPreference up = (UserPreference) PreferenceFactory.get("user_property");
				up.setUserCookie(cookie);
			}
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			LogX.trace(TAG, "server return=" + result);
			return result;
		} catch (Exception e) {
			throw new Exception("连接服务器错误：" + e.getLocalizedMessage());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	// 只保留 Set-Cookie 中的 name=value
	private static String getCookie(HttpResponse response) {
		StringBuilder sb = new StringBuilder();
		Header[] headers = response.getHeaders("Set-Cookie");
		if (headers != null) {
			for (Header header : headers) {
				String value = header.getValue();
				if (value == null) {
					continue;
				}
				int end = value.indexOf(';');
				String pair = (end >= 0 ? value.substring(0, end) : value).trim();
				if (pair.length() == 0) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(pair);
			}
		}
		return sb.toString();
	}
}
