/*
 * Client-side calls for shared posts, likes, comments, sharing privileges and SMS, plus one
 * reverse-geocoding lookup. Most methods POST the caller's parameter map through HttpHelper and
 * convert the JSON reply with ExtJsonFormBuilder. addShare uses HttpHelper.sendFile instead, and
 * the String-argument likeRemove uses a GET with the id in the path. getLocation differs: it
 * queries an external geocoder by absolute URL and builds the ExtJsonForm by hand. No fields are
 * kept, so each call stands alone.
 */
package com.telrerex.service.impl;

import android.content.Context;

import com.telrerex.http.HttpHelper;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.json.ExtJsonFormBuilder;
import com.telrerex.service.FriendService;

import java.util.Map;

import org.json.JSONObject;

public class FriendServiceImpl implements FriendService {

    @Override
    public ExtJsonForm getFriendHome(Context _context,Map<String, String> _map) throws Exception {
        // The map is passed through unchanged, so whatever keys this path expects must already be
        // in it.
        String result = HttpHelper.sendPost("share/home", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm AddLike(Context _context,Map<String, String> _map) throws Exception {
        // Adding and removing a like use separate paths. Removal has two overloads further down:
        // one posts a map like this one, and one sends only an id by GET.
        String result = HttpHelper.sendPost("like", _map, _context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm addComment(Context _context,Map<String, String> _map) throws Exception {
        String result = HttpHelper.sendPost("comment", _map, _context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm commentRemove(Context _context,Map<String, String> _map) throws Exception {
        String result = HttpHelper.sendPost("comment/remove", _map, _context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm likeRemove(Context _context,Map<String, String> _map) throws Exception {
        String result = HttpHelper.sendPost("like/remove", _map, _context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm addShare(Context _context,Map<String, String> _map) throws Exception {
        // This is the only sendFile call in this class; every other share call uses sendPost. The
        // reply is parsed the same way as the others.
        String result = HttpHelper.sendFile("share", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm shareRemove(Context _context, Map<String, String> _map)
            throws Exception {
        String result = HttpHelper.sendPost("share/remove", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm shareUpdate(Context _context, Map<String, String> _map)
            throws Exception {
        String result = HttpHelper.sendPost("share/update", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm shareNew(Context _context, Map<String, String> _map)
            throws Exception {
        String result = HttpHelper.sendPost("share/new", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm shareIndex(Context _context, Map<String, String> _map)
            throws Exception {
        String result = HttpHelper.sendPost("share/index", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm shareAddPrivilege(Context _context,
            Map<String, String> _map) throws Exception {
        // Adding, removing and listing privileges are three sibling paths under share/, and each
        // takes a map built by the caller.
        String result = HttpHelper.sendPost("share/addPrivilege", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm shareRemovePrivilege(Context _context,
            Map<String, String> _map) throws Exception {
        String result = HttpHelper.sendPost("share/removePrivilege", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm shareListPrivilege(Context _context,
            Map<String, String> _map) throws Exception {
        // getListPrivilege posts to this same path with a null map, so the two methods differ only
        // in whether parameters are sent.
        String result = HttpHelper.sendPost("share/listPrivilege", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm getLocation(Context _context,String location, String key)
            throws Exception {
        // Uses an absolute URL instead of a short server path. It asks for JSON output and inserts
        // the caller's location and key strings into the query.
        String result = HttpHelper.sendGetURL("http://api.map.baidu.com/geocoder?output=json&location=+" + location + "&key=+" + key, null,_context);
        JSONObject jsonObject = new JSONObject(result);
        // The form is built directly rather than through ExtJsonFormBuilder, so any field not set
        // below keeps the form's default value.
        ExtJsonForm extJsonForm = new ExtJsonForm();
        // Both has and isNull are checked because has is also true for a key mapped to JSON null.
        // Without a usable result object, the empty form is returned.
        if(jsonObject.has("result") && !jsonObject.isNull("result")){
            // The nested object is read back as a string and then parsed again into its own
            // JSONObject.
            JSONObject obj =new JSONObject( jsonObject.getString("result"));
            if(obj.has("addressComponent") && !obj.isNull("addressComponent")){
                JSONObject addressComponent = new JSONObject(obj.getString("addressComponent"));
                // City and district are joined with no separator: for city X and district Y the
                // data is XY. A missing key adds nothing, so with neither key present the data is
                // an empty string.
                StringBuffer sb = new StringBuffer();
                if(addressComponent.has("city")){
                     sb.append(addressComponent.getString("city"));
                }
                if(addressComponent.has("district")){
                    sb.append(addressComponent.getString("district"));
               }
                // Status 1 is set as soon as a non-null addressComponent exists, even if neither
                // city nor district was found.
                extJsonForm.setStatus(1);
                extJsonForm.setData(sb.toString());
            }
        }
        return extJsonForm;
    }

    @Override
    public ExtJsonForm getListPrivilege(Context _context) throws Exception {
        String result = HttpHelper.sendPost("share/listPrivilege", null,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm setPrivileges(Context _context, Map<String, String> map)
            throws Exception {
        // Posts to share/setPrivilege, a different path from the add and remove privilege calls
        // above.
        String result = HttpHelper.sendPost("share/setPrivilege", map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm sendSMS(Context _context, Map<String, String> map)
            throws Exception {
        // SMS sending follows the same post-and-parse flow as the sharing calls. The map must hold
        // whatever sms/send reads.
        String result = HttpHelper.sendPost("sms/send", map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm likeRemove(Context _context, String likeId)throws Exception {
        // This overload issues a GET with likeId in the path and no parameters, whereas the Map
        // overload posts to like/remove.
        String result = HttpHelper.sendGet("like/remove/"+likeId, null,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

}
