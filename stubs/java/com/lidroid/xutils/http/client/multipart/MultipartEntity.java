// Stand-in for xUtils' com.lidroid.xutils.http.client.multipart.MultipartEntity; not the real library.
// Hands on to org.apache.http.entity.mime.MultipartEntity (httpmime): new MultipartEntity(), addPart(String, ContentBody).
package com.lidroid.xutils.http.client.multipart;

@SuppressWarnings("deprecation")
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

	public MultipartEntity() {
		super();
	}
}
