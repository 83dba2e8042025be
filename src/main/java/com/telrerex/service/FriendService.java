/*
 * Declares the social-feed operations: sending SMS, creating, listing, updating and removing
 * shares, managing share privileges, adding and removing likes and comments, and loading a
 * friend's home page. Each call takes the Android Context and usually a string map of request
 * parameters, returning an ExtJsonForm or throwing any Exception.
 */
package com.telrerex.service;

import android.content.Context;

import com.telrerex.json.ExtJsonForm;

import java.util.Map;

public interface FriendService {
	public ExtJsonForm sendSMS(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm shareNew(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm shareIndex(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm shareRemove(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm shareUpdate(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm shareAddPrivilege(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm shareRemovePrivilege(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm shareListPrivilege(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm setPrivileges(Context context,Map<String, String> _map)throws Exception;
	/**
	 * Takes only the Context, with no parameter map.
	 */
	public ExtJsonForm getListPrivilege(Context context)throws Exception;
	public ExtJsonForm AddLike(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm likeRemove(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm addComment(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm commentRemove(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm addShare(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm getFriendHome(Context context,Map<String, String> _map)throws Exception;
	/**
	 * Overload of likeRemove that takes a single like id string instead of a parameter map.
	 */
	public ExtJsonForm likeRemove(Context context,String likeID)throws Exception;
	/**
	 * Takes a location string and a key string rather than a parameter map.
	 */
	public ExtJsonForm getLocation(Context context,String location,String key)throws Exception;
}
