/*
 * Wraps the mail-related server calls. Each method sends one HTTP request through HttpHelper's
 * static helpers, reads the response body as a JSON object and turns it into an ExtJsonForm with a
 * new ExtJsonFormBuilder. The class holds no fields, so calls share no state and the class itself
 * imposes no call order. Any network or JSON parse failure reaches the caller as a checked
 * Exception.
 */
package com.telrerex.service.impl;

import android.content.Context;

import com.telrerex.http.HttpHelper;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.json.ExtJsonFormBuilder;
import com.telrerex.service.EmailService;

import java.util.Map;

import org.json.JSONObject;

public class EmailServiceImpl implements EmailService {

    @Override
    public ExtJsonForm mailinfo(Context _context,Map<String, String> _map) throws Exception {
        // Request parameters come straight from _map. A response body that is not a JSON object
        // makes the JSONObject constructor throw before the builder runs.
        String result = HttpHelper.sendPost("mailinfo", _map, _context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm getMailinfo(Context _context,Map<String, String> _map) throws Exception {
        String result = HttpHelper.sendPost("mailinfo/info", _map, _context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm removemMailinfo(Context _context, String _id)
            throws Exception {
        // The record id travels in the URL path rather than in the body, so the parameter map is
        // null. A null _id is concatenated as the text null.
        String result = HttpHelper.sendPost("mailinfo/remove/" + _id, null, _context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm listMailinfo(Context _context) throws Exception {
        // Sends a null parameter map, so only the path selects what the server lists.
        String result = HttpHelper.sendPost("mailinfo/list", null, _context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm updateMailinfo(Context _context,Map<String, String> _map) throws Exception {
        String result = HttpHelper.sendPost("mailinfo/update", _map, _context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm listMail(Context _context,Map<String, String> _map) throws Exception {
        String result = HttpHelper.sendPost("mailinfo/listMail", _map, _context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm removeMail(Context _context, String _id)
            throws Exception {
        // removemMailinfo posts to its path, but this removal and readMail below issue GET
        // requests with the id appended to the path.
        String result = HttpHelper.sendGet("mailinfo/removeMail/" + _id, null, _context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm readMail(Context _context, String _id) throws Exception {
        String result = HttpHelper.sendGet("mailinfo/readMail/" + _id, null, _context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

}
