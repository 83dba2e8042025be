/*
 * Declares public-account calls for fetching accounts and their content and following or
 * unfollowing them; each takes Context and a parameter map.
 */
package com.telrerex.service;

import android.content.Context;

import com.telrerex.json.ExtJsonForm;

import java.util.Map;

public interface PublicService {

	public ExtJsonForm getPublic(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm publicAttention(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm publiccontent(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm	publicUnattention(Context context,Map<String, String> _map)throws Exception;
}
