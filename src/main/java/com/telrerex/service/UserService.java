/*
 * Declares the account and address-book operations of the client: login and logout, reading and
 * updating user info, friend requests and removal, address-book add, update and delete, user
 * queries, do-not-disturb settings, feedback, image upload, version and backup calls, and group
 * invites. Every call returns an ExtJsonForm and may throw any Exception. Most take the Android
 * Context plus a string map of request parameters; those with only a Context carry no request
 * parameters of their own.
 */
package com.telrerex.service;

import android.content.Context;

import com.telrerex.json.ExtJsonForm;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public interface UserService {
	public ExtJsonForm addrbookUpdate(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm addrbookAdd(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm login(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm getUserInfo(Context context,Map<String,String> _map)throws Exception;
	public ExtJsonForm addfriendreq(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm addfriendreqs(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm myfriendsDelete(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm updateloginname(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm addrbookDelete(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm addrbook(Context context,Map<String, String> _map)throws Exception;
	/**
	 * Second login overload: parameters come as a list of Apache NameValuePair entries instead of
	 * a map, so the same name may appear more than once.
	 */
	public ExtJsonForm login(Context context,List<NameValuePair> params)throws Exception;
	public ExtJsonForm initUserInfo(Context context)throws Exception;
	/**
	 * Context-only overload of getUserInfo, alongside the map-taking one above.
	 */
	public ExtJsonForm getUserInfo(Context context)throws Exception;
	public ExtJsonForm upAddBook(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm updatUserInfo(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm userQueryuser(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm queryungroupers(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm userDisturb(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm queryUsers(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm userSetdisturb(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm userFeedback(Context context,Map<String, String> _map)throws Exception;
	/**
	 * Besides the parameter map, takes the user id as a separate string.
	 */
	public ExtJsonForm uploadImage(Context context,Map<String, String> _map,String userId)throws Exception;
	public ExtJsonForm getServiceURL(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm updatetype(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm getserverid(Context context)throws Exception;
	public ExtJsonForm logout(Context context)throws Exception;
	public ExtJsonForm userType(Context context)throws Exception;
	public ExtJsonForm userBackup(Context context)throws Exception;
	public ExtJsonForm userVersion(Context context,Map<String, String> _map)throws Exception;
	public ExtJsonForm inviteaddgroup(Context context,Map<String, String> _map)throws Exception;
}
