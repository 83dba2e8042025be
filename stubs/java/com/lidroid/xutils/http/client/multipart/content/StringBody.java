// Stand-in for xUtils' com.lidroid.xutils.http.client.multipart.content.StringBody; not the real library.
// A text/plain UTF-8 part, backed by httpmime's StringBody.
package com.lidroid.xutils.http.client.multipart.content;

import org.apache.http.entity.ContentType;

public class StringBody extends org.apache.http.entity.mime.content.StringBody {

	public StringBody(String text) {
		super(text, ContentType.create("text/plain", "UTF-8"));
	}
}
