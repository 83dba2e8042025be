// Stand-in for xUtils' com.lidroid.xutils.http.client.multipart.content.FileBody; not the real library.
// A file part with the given mime type, backed by httpmime's FileBody.
package com.lidroid.xutils.http.client.multipart.content;

import org.apache.http.entity.ContentType;

import java.io.File;

public class FileBody extends org.apache.http.entity.mime.content.FileBody {

	public FileBody(File file, String mimeType) {
		super(file, ContentType.create(mimeType), file.getName());
	}
}
