/*
 * Four calls for public content and following. Each posts the caller's parameter map to a path
 * under public/ through HttpHelper.sendPost and converts the JSON reply to an ExtJsonForm with a
 * new ExtJsonFormBuilder, letting request and parse errors propagate unchanged.
 */
package com.telrerex.service.impl;

import android.content.Context;

import com.telrerex.http.HttpHelper;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.json.ExtJsonFormBuilder;
import com.telrerex.service.PublicService;

import java.util.Map;

import org.json.JSONObject;

public class PublicServiceImpl implements PublicService {

    @Override
    public ExtJsonForm publiccontent(Context _context,Map<String, String> _map) throws Exception {
        // A reply that is not a JSON object makes the JSONObject constructor throw before the
        // builder runs.
        String result = HttpHelper.sendPost("public/publiccontent", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm getPublic(Context _context,Map<String, String> _map) throws Exception {
        String result = HttpHelper.sendPost("public/public", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm publicAttention(Context _context,Map<String, String> _map) throws Exception {
        // publicAttention and publicUnattention post the caller's map to sibling paths and differ
        // only in that path.
        String result = HttpHelper.sendPost("public/attention", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

    @Override
    public ExtJsonForm publicUnattention(Context _context,Map<String, String> _map) throws Exception {
        String result = HttpHelper.sendPost("public/unattention", _map,_context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        ExtJsonForm extJsonForm = builder.build(new JSONObject(result));
        return extJsonForm;
    }

}
