/*
 * Account, profile, settings, friend, group and address-book calls. Nearly every method posts to a
 * short server path with HttpHelper.sendPost and lets ExtJsonFormBuilder turn the JSON reply into
 * an ExtJsonForm. The exceptions: one login overload goes through the GHttpClient singleton with a
 * NameValuePair list; initUserInfo builds its own map from the push registration ID; uploadImage
 * and getServiceURL use full URLs read from PreferencesUtils; uploadImage reads its reply by hand;
 * and upAddBook sends through sendFile. No fields are held, so each call is independent and
 * failures surface as exceptions.
 */
package com.telrerex.service.impl;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.telrerex.http.GHttpClient;
import com.telrerex.http.HttpHelper;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.json.ExtJsonFormBuilder;
import com.telrerex.service.UserService;
import com.telrerex.util.PreferencesUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class UserServiceImpl implements UserService {

    @Override
    public ExtJsonForm login(Context _context,Map<String, String> _map) throws Exception {
        // This is the map-based login. The overload below sends to the same login/login path
        // through GHttpClient with a NameValuePair list, and both replies are parsed the same way.
        String result = HttpHelper.sendPost("login/login", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    // 登录方法
    @Override
    public ExtJsonForm login(Context _context,List<NameValuePair> _parame)throws Exception{
        // Uses the GHttpClient singleton and its httpPost instead of HttpHelper's static helpers.
        // The reply still goes through ExtJsonFormBuilder.
        String result = GHttpClient.getInstance().httpPost("login/login", _parame,_context);
        ExtJsonFormBuilder builder =  new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm initUserInfo(Context _context) throws Exception {
        // The map is created here with a single entry: the "imei" key, set to the push
        // registration ID read through the application context.
        Map<String,String>  param = new HashMap<String,String>();
        param.put("imei",JPushInterface.getRegistrationID(_context.getApplicationContext()));
        String result = HttpHelper.sendPost("init/init", param,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm getUserInfo(Context _context) throws Exception {
        // Takes no parameters. The map overload at the end of the class posts to
        // user/infobyloginname instead.
        String result = HttpHelper.sendPost("user/info", null,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm uploadImage(Context _context, Map<String, String> _map,String userId)
            throws Exception {
        // The URL is absolute: the upload base from PreferencesUtils, then the head-image path,
        // with userId appended as a query value. _map is handed to uploadImages.
        String result = HttpHelper.uploadImages(PreferencesUtils.getUploadUrl(_context)+"api/Structure/UpdateUserHeadImage?userID="+userId, _map,_context);
        JSONObject jsonObject = new JSONObject(result);
        // The reply is read by hand, not through ExtJsonFormBuilder, so any field the reply lacks
        // leaves the form at its default.
        ExtJsonForm extJsonForm = new ExtJsonForm();
        
        if(jsonObject.has("success") && !jsonObject.isNull("success")){
            // A true success becomes status 1 and false becomes 0. A value that getBoolean cannot
            // read makes it throw.
            extJsonForm.setStatus(jsonObject.getBoolean("success")?1:0);
        }
        // Data is set only when the key exists with a non-null value; otherwise it keeps its
        // default.
        if(jsonObject.has("data") && !jsonObject.isNull("data")){
            extJsonForm.setData(jsonObject.getString("data")==null ?"" : jsonObject.getString("data"));
        }
        return extJsonForm;
    }

    @Override
    public ExtJsonForm updatUserInfo(Context _context, Map<String, String> _map)
            throws Exception {
        // updatUserInfo and updateloginname post the caller's map to separate paths, user/update
        // and user/updateloginname.
        String result = HttpHelper.sendPost("user/update", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm updateloginname(Context _context,Map<String, String> _map) throws Exception {
        String result = HttpHelper.sendPost("user/updateloginname", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm userType(Context _context) throws Exception {
        // Reads with a null map. updatetype below posts a map to the neighbouring path
        // user/updatetype.
        String result = HttpHelper.sendPost("user/type", null,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm updatetype(Context _context, Map<String, String> _map)
            throws Exception {
        String result = HttpHelper.sendPost("user/updatetype", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm userFeedback(Context _context, Map<String, String> _map)
            throws Exception {
        String result = HttpHelper.sendPost("user/feedback", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm userVersion(Context _context, Map<String, String> _map)
            throws Exception {
        String result = HttpHelper.sendPost("user/version", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm userDisturb(Context _context, Map<String, String> _map)
            throws Exception {
        // userDisturb and userSetdisturb post to neighbouring paths, user/disturb and
        // user/setdisturb, each with the caller's map.
        String result = HttpHelper.sendPost("user/disturb", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm userSetdisturb(Context _context, Map<String, String> _map)
            throws Exception {
        String result = HttpHelper.sendPost("user/setdisturb", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm logout(Context _context) throws Exception {
        // Posts with a null map, so only the path and the context reach HttpHelper.
        String result = HttpHelper.sendPost("login/logout", null,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm upAddBook(Context _context, Map<String, String> _map)
            throws Exception {
        // This is the only sendFile call in this class; the reply goes through the same builder as
        // the others.
        String result = HttpHelper.sendFile("user/upAddBook", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm userBackup(Context _context) throws Exception {
        String result = HttpHelper.sendPost("user/backup", null,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm getServiceURL(Context _context, Map<String, String> _map)
            throws Exception {
        // Unlike the short paths elsewhere, this builds a full URL from the center URL stored in
        // PreferencesUtils and sends _map by GET through sendGetURL.
        String result = HttpHelper.sendGetURL(PreferencesUtils.getCenterUrl(_context)+"zhuxuncenter/active/geturl", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm getserverid(Context _context) throws Exception {
        // Also under init/, like initUserInfo, but posts a null map instead of the registration
        // ID.
        String result = HttpHelper.sendPost("init/getserverid", null,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm myfriendsDelete(Context _context, Map<String, String> _map)
            throws Exception {
        // Friend removal, friend requests and user queries each post the caller's map to their own
        // user/ path. The map must already hold the keys each path reads.
        String result = HttpHelper.sendPost("user/myfriends/delete", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm addfriendreq(Context _context, Map<String, String> _map)
            throws Exception {
        String result = HttpHelper.sendPost("user/addfriendreq", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm addrbook(Context _context, Map<String, String> _map)
            throws Exception {
        // The four address-book calls share the addrbook/ prefix (addrbook, add, update and
        // delete), and each posts the caller's map.
        String result = HttpHelper.sendPost("addrbook/addrbook", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm addrbookDelete(Context _context, Map<String, String> _map)
            throws Exception {
        String result = HttpHelper.sendPost("addrbook/delete", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm addrbookAdd(Context _context, Map<String, String> _map)
            throws Exception {
        String result = HttpHelper.sendPost("addrbook/add", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm addrbookUpdate(Context _context, Map<String, String> _map)
            throws Exception {
        String result = HttpHelper.sendPost("addrbook/update", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm userQueryuser(Context _context, Map<String, String> _map)
            throws Exception {
        // Posts to user/queryunfriends, not user/queryuser; queryUsers below is the method that
        // uses user/queryuser.
        String result = HttpHelper.sendPost("user/queryunfriends", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm addfriendreqs(Context _context, Map<String, String> _map)
            throws Exception {
        // The plural addfriendreqs path is separate from the user/addfriendreq path used by
        // addfriendreq.
        String result = HttpHelper.sendPost("user/addfriendreqs", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm inviteaddgroup(Context _context, Map<String, String> _map)
            throws Exception {
        // This is the only group/ path in this class; queryungroupers below still posts under
        // user/.
        String result = HttpHelper.sendPost("group/inviteaddgroup", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm queryungroupers(Context _context, Map<String, String> _map)
            throws Exception {
        String result = HttpHelper.sendPost("user/queryungroupers", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm queryUsers(Context _context, Map<String, String> _map)
            throws Exception {
        String result = HttpHelper.sendPost("user/queryuser", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm getUserInfo(Context _context, Map<String, String> _map) throws Exception {
        // This getUserInfo overload looks a user up through user/infobyloginname with the caller's
        // map, while the no-argument overload posts to user/info.
        String result = HttpHelper.sendPost("user/infobyloginname", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }
}
