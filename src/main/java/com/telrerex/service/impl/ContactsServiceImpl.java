/*
 * Implements ContactsService by posting each request through HttpHelper to a relative endpoint
 * path and parsing the JSON reply into an ExtJsonForm. branchAll without a map first fetches the
 * top branch, reads its id with Jackson, then requests all branches under it. That reply's data
 * array is flattened depth-first into TreeElement rows by parseJsonData, parseChildrenJson and
 * parseUserJson, and every user row is also written to the local address book, so loading the tree
 * changes the database. getBranchMembers uses a separate parser that builds one level of users and
 * branches.
 */
package com.telrerex.service.impl;

import android.content.Context;

import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.http.HttpHelper;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.json.ExtJsonFormBuilder;
import com.telrerex.model.BranchView;
import com.telrerex.service.ContactsService;
import com.telrerex.tree.TreeElement;
import com.telrerex.vo.AddrBookItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsServiceImpl implements ContactsService {

    /**
     * Posts the map to group/search and builds the form from the reply; a reply that is not a JSON
     * object makes the JSONObject constructor throw JSONException, which reaches the caller, as in
     * every wrapper here.
     */
    @Override
    public ExtJsonForm groupSearch(Context context, Map<String, String> _map) throws Exception {
        String jsonString = HttpHelper.sendPost("group/search", _map, context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        return builder.build(new JSONObject(jsonString));
    }

    /**
     * Unlike the other group calls, this one goes through HttpHelper.sendFileGroup rather than
     * sendPost, to group/edit2.
     */
    @Override
    public ExtJsonForm groupEdit(Context context, Map<String, String> _map) throws Exception {
        String jsonString = HttpHelper.sendFileGroup("group/edit2", _map, context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        return builder.build(new JSONObject(jsonString));
    }

    /**
     * Same post-and-parse pattern as groupSearch, against group/leave.
     */
    @Override
    public ExtJsonForm groupLeave(Context context, Map<String, String> _map) throws Exception {
        String jsonString = HttpHelper.sendPost("group/leave", _map, context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        return builder.build(new JSONObject(jsonString));
    }

    /**
     * Posts to group/deletegroup; deletegroup further down, differing only in case, posts to
     * addrbook/deletegroup instead.
     */
    @Override
    public ExtJsonForm deleteGroup(Context context, Map<String, String> _map) throws Exception {
        String jsonString = HttpHelper.sendPost("group/deletegroup", _map, context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        return builder.build(new JSONObject(jsonString));
    }

    /**
     * Same post-and-parse pattern, returning the group member list form.
     */
    @Override
    public ExtJsonForm groupUserlist(Context context, Map<String, String> _map) throws Exception {
        String jsonString = HttpHelper.sendPost("group/userlist", _map, context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        return builder.build(new JSONObject(jsonString));
    }

    /**
     * Follows a public account; the paired publicUnattention below posts to public/unattention.
     */
    @Override
    public ExtJsonForm publicAttention(Context context, Map<String, String> _map) throws Exception {
        String jsonString = HttpHelper.sendPost("public/attention", _map, context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        return builder.build(new JSONObject(jsonString));
    }

    @Override
    public ExtJsonForm publicUnattention(Context context, Map<String, String> _map) throws Exception {
        String jsonString = HttpHelper.sendPost("public/unattention", _map, context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        return builder.build(new JSONObject(jsonString));
    }

    @Override
    public ExtJsonForm deletegroup(Context context, Map<String, String> _map) throws Exception {
        String jsonString = HttpHelper.sendPost("addrbook/deletegroup", _map, context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        return builder.build(new JSONObject(jsonString));
    }

    /**
     * Same post-and-parse pattern against user/request.
     */
    @Override
    public ExtJsonForm userrRequest(Context context, Map<String, String> _map) throws Exception {
        String jsonString = HttpHelper.sendPost("user/request", _map, context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        return builder.build(new JSONObject(jsonString));
    }

    /**
     * Passes null as the parameter map, so no caller parameters are added to the request.
     */
    @Override
    public ExtJsonForm branchTopBranch(Context context) throws Exception {
        String jsonString = HttpHelper.sendPost("branch/topBranch", null, context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();

        return builder.build(new JSONObject(jsonString));
    }

    /**
     * Parses the reply's data field, not the whole reply, as a JSON array of top-level branches; a
     * data value that is not an array makes parseJsonData throw.
     */
    @Override
    public List<TreeElement> branchAll(Context context, Map<String, String> _map) throws Exception {
        String jsonString = HttpHelper.sendPost("branch/allbranchs", _map, context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();

        ExtJsonForm extJsonForm = builder.build(new JSONObject(jsonString));
        return parseJsonData(context, extJsonForm.getData());
    }

    /**
     * Flattens the branch array depth-first: each branch row is followed by its users, then by its
     * child branches with their contents, so the list is a pre-order walk of the tree. Example:
     * one branch with two users and one child branch holding one user yields five rows, levels 1,
     * 2, 2, 2, 3.
     */
    public List<TreeElement> parseJsonData(Context context, String jsonData)
            throws Exception {
        List<TreeElement> _listData = new ArrayList<TreeElement>();
        JSONArray jsonArray = new JSONArray(jsonData);
        // Stays 1 for every top-level row; the helpers add one per nesting step.
        int level = 1;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            TreeElement element = new TreeElement();
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                element.setId(jsonObject.getString("id"));
            }

            if (jsonObject.has("name") && !jsonObject.isNull("name")) {
                element.setDisplayName(jsonObject.getString("name"));
            }

            // A missing or null parentId is stored as branch id "0".
            if (jsonObject.has("parentId") && !jsonObject.isNull("parentId")) {
                element.setBranchID(jsonObject.getString("parentId"));
            } else {
                element.setBranchID("0");
            }

            // hasChild is true whenever a non-null children value exists, even if it is an empty
            // array.
            if (jsonObject.has("children") && !jsonObject.isNull("children")) {
                element.setHasChild(true);
            } else {
                element.setHasChild(false);
            }
            if (jsonObject.has("loginName") && !jsonObject.isNull("loginName")) {
                element.setLoginName(jsonObject.getString("loginName"));
            }
            // Branch rows are marked as parents with no parent flag; user rows are set the other
            // way round.
            element.setHasParent(false);
            element.setParent(true);
            element.setLevel(level);

            _listData.add(element);

            // isNull is true for both a missing key and JSON null, so either case is parsed as an
            // empty array. Users are appended before child branches.
            _listData.addAll(parseUserJson(context,
                    jsonObject.isNull("userlist") ? "[]" : jsonObject.getString("userlist"), level));
            _listData.addAll(parseChildrenJson(context,
                    jsonObject.isNull("children") ? "[]" : jsonObject.getString("children"), level));

        }
        return _listData;
    }

    /**
     * Same mapping as parseJsonData for nested branches one level deeper than the caller,
     * recursing into their own children; unlike the top level it does not read loginName.
     */
    private List<TreeElement> parseChildrenJson(Context context,
                                                String userInfo, int level) throws Exception {
        List<TreeElement> _listData = new ArrayList<TreeElement>();
        JSONArray jsonArray = new JSONArray(userInfo);
        // level is a local copy, so the increment does not change the caller's value for its later
        // siblings.
        level = level + 1;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            TreeElement element = new TreeElement();
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                element.setId(jsonObject.getString("id"));
            }

            if (jsonObject.has("name") && !jsonObject.isNull("name")) {
                element.setDisplayName(jsonObject.getString("name"));
            }

            if (jsonObject.has("parentId") && !jsonObject.isNull("parentId")) {
                element.setBranchID(jsonObject.getString("parentId"));
            } else {
                element.setBranchID("0");
            }

            if (jsonObject.has("children") && !jsonObject.isNull("children")) {
                element.setHasChild(true);
            } else {
                element.setHasChild(false);
            }
            element.setHasParent(false);
            element.setParent(true);
            element.setLevel(level);

            _listData.add(element);
            _listData.addAll(parseUserJson(context,
                    jsonObject.isNull("userlist") ? "[]" : jsonObject.getString("userlist"), level));
            _listData.addAll(parseChildrenJson(context,
                    jsonObject.isNull("children") ? "[]" : jsonObject.getString("children"), level));
        }
        return _listData;
    }

    // Parses branch users into tree elements and stores each one in the local address book.
    private List<TreeElement> parseUserJson(Context context, String userInfo,
                                            int level) throws Exception {
        List<TreeElement> _listData = new ArrayList<TreeElement>();
        JSONArray jsonArray = new JSONArray(userInfo);
        // Users sit one level below the branch whose level was passed in.
        level = level + 1;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            TreeElement element = new TreeElement();
            AddrBookItem addrBookItem = new AddrBookItem();
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                element.setId(jsonObject.getString("id"));
                addrBookItem.addrBookID = jsonObject.getString("id");
            }
            if (jsonObject.has("displayName") && !jsonObject.isNull("displayName")) {
                element.setDisplayName(jsonObject.getString("displayName"));
                addrBookItem.displayName = jsonObject.getString("displayName");

            }
            if (jsonObject.has("loginName") && !jsonObject.isNull("loginName")) {
                element.setLoginName(jsonObject.getString("loginName"));
                addrBookItem.loginName = jsonObject.getString("loginName");
            }
            if (jsonObject.has("avatar") && !jsonObject.isNull("avatar")) {
                element.setAvatar(jsonObject.getString("avatar"));
                addrBookItem.avatar = jsonObject.getString("avatar");
            }
            // isFriend is read as an integer; any non-zero value counts as a friend, and a value
            // getInt cannot convert throws JSONException.
            if (jsonObject.has("isFriend") && !jsonObject.isNull("isFriend")) {
                element.setFriend(jsonObject.getInt("isFriend") != 0 ? true
                        : false);
                addrBookItem.isFriend = jsonObject.getInt("isFriend") != 0 ? true
                        : false;
            }
            // User rows take their branch id from branchID, not parentId as branch rows do; absent
            // or null becomes "0".
            if (jsonObject.has("branchID") && !jsonObject.isNull("branchID")) {
                element.setBranchID(jsonObject.getString("branchID"));
            } else {
                element.setBranchID("0");
            }
            if (jsonObject.has("celltelephone")
                    && !jsonObject.isNull("celltelephone")) {
                addrBookItem.cellTelephone = jsonObject
                        .getString("celltelephone");
            }
            if (jsonObject.has("email") && !jsonObject.isNull("email")) {
                addrBookItem.email = jsonObject.getString("email");
            }
            // Runs only when the loginName key exists and celltelephone is non-null; it then also
            // sets defaultLoginName to the login name.
            if (jsonObject.has("loginName")
                    && !jsonObject.isNull("celltelephone")) {
                addrBookItem.loginName = jsonObject.getString("loginName");
                addrBookItem.defaultLoginName = jsonObject.getString("loginName");
            }
            // User rows are leaves: no children, the parent flag set, and not parents themselves.
            element.setHasChild(false);
            element.setHasParent(true);
            element.setParent(false);
            element.setLevel(level);

            _listData.add(element);
            // A new helper is created per user and the item is written before the next row is
            // parsed; this method does not undo earlier writes if a later row throws.
            TelreRexCommonDbHelper helper = new TelreRexCommonDbHelper(context);
            helper.addAddressBookItem(addrBookItem);
        }
        return _listData;
    }

    /**
     * Hits the same branch/allbranchs endpoint as branchAll but returns the parsed form as is,
     * without flattening or address-book writes.
     */
    @Override
    public ExtJsonForm branchAllData(Context context, Map<String, String> _map)
            throws Exception {
        String jsonString = HttpHelper.sendPost("branch/allbranchs", _map,
                context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        return builder.build(new JSONObject(jsonString));
    }

    /**
     * Posts a one-to-one chat message to push/chat.
     */
    @Override
    public ExtJsonForm sendMessage(Context context, Map<String, String> _map)
            throws Exception {
        String jsonString = HttpHelper.sendPost("push/chat", _map, context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        return builder.build(new JSONObject(jsonString));
    }

    /**
     * Group-chat counterpart of sendMessage, posting to push/gchat.
     */
    @Override
    public ExtJsonForm sendGroupMessage(Context context,
                                        Map<String, String> _map) throws Exception {
        String jsonString = HttpHelper.sendPost("push/gchat", _map, context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();
        return builder.build(new JSONObject(jsonString));
    }

    /**
     * Makes two requests in order: the top branch is fetched, its data field deserialised with
     * Jackson into BranchView, and its id sent as parentId to the map overload. If data does not
     * fit BranchView, readValue throws and no second request is made.
     */
    @Override
    public List<TreeElement> branchAll(Context context) throws Exception {
        String jsonString = HttpHelper.sendPost("branch/topBranch", null,
                context);
        ExtJsonFormBuilder builder = new ExtJsonFormBuilder();

        ExtJsonForm extJsonForm = builder.build(new JSONObject(jsonString));

        ObjectMapper objectMapper = new ObjectMapper();
        BranchView infoVeiw = objectMapper.readValue(extJsonForm.getData(),
                BranchView.class);
        Map<String, String> _map = new HashMap<String, String>();
        // String.valueOf turns the id into text whatever its type; an id of 12 is sent as "12".
        _map.put("parentId", String.valueOf(infoVeiw.getId()));

        return branchAll(context, _map);
    }

    /**
     * Parses a branch/bandu reply into one flat level: every entry of data.user as a leaf row,
     * then every entry of data.branch as a parent row, all with the caller's level. A null reply
     * gives an empty list. A JSONException, such as a missing data, user or branch key, is caught
     * and printed, and the rows built so far are returned; a reply without a user array therefore
     * yields an empty list even if it has branches.
     */
    private List<TreeElement> handleBranchMembers(String object, int level) {
        List<TreeElement> list = new ArrayList<TreeElement>();
        if (object != null) {
            try {
                JSONObject json = new JSONObject(object);
                JSONObject jsonObject = json.getJSONObject("data");
                if (jsonObject != null) {
                    JSONArray user = jsonObject.getJSONArray("user");
                    if (user != null) {

                        for (int i = 0; i < user.length(); i++) {
                            JSONObject _object = user.getJSONObject(i);

                            TreeElement element = new TreeElement();
                            if (_object.has("id") && !_object.isNull("id")) {
                                element.setId(_object.getString("id"));
                            }

                            if (_object.has("displayName")
                                    && !_object.isNull("displayName")) {
                                element.setDisplayName(_object
                                        .getString("displayName"));
                            }

                            if (_object.has("branchID")
                                    && !_object.isNull("branchID")) {
                                element.setBranchID(_object
                                        .getString("branchID"));
                            } else {
                                element.setBranchID("0");
                            }

                            // Here hasChild needs a non-empty children array; a children value
                            // that is not an array throws JSONException and ends parsing.
                            if (_object.has("children")
                                    && _object.getJSONArray("children").length() != 0) {
                                element.setHasChild(true);
                            } else {
                                element.setHasChild(false);
                            }
                            if (_object.has("loginName")
                                    && !_object.isNull("loginName")) {
                                element.setLoginName(_object
                                        .getString("loginName"));
                            }

                            if (_object.has("avatar") && !_object.isNull("avatar")) {
                                element.setAvatar(_object.getString("avatar"));
                            }
                            element.setHasParent(true);
                            element.setParent(false);
                            element.setLevel(level);

                            list.add(element);

                        }

                    }
                    // Branch rows read name and parentId, whereas user rows read displayName and
                    // branchID.
                    JSONArray branch = jsonObject.getJSONArray("branch");
                    if (branch != null) {
                        for (int i = 0; i < branch.length(); i++) {
                            JSONObject _object = branch.getJSONObject(i);

                            TreeElement element = new TreeElement();
                            if (_object.has("id") && !_object.isNull("id")) {
                                element.setId(_object.getString("id"));
                            }

                            if (_object.has("name") && !_object.isNull("name")) {
                                element.setDisplayName(_object.getString("name"));
                            }

                            if (_object.has("parentId")
                                    && !_object.isNull("parentId")) {
                                element.setBranchID(_object
                                        .getString("parentId"));
                            } else {
                                element.setBranchID("0");
                            }

                            // Same non-empty rule for children as in the user loop above.
                            if (_object.has("children")
                                    && _object.getJSONArray("children").length() != 0) {
                                element.setHasChild(true);
                            } else {
                                element.setHasChild(false);
                            }
                            if (_object.has("loginName")
                                    && !_object.isNull("loginName")) {
                                element.setLoginName(_object
                                        .getString("loginName"));
                            }

                            element.setHasParent(false);
                            element.setParent(true);
                            element.setLevel(level);

                            list.add(element);

                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return list;
    }

    /**
     * JSON errors in the reply are swallowed by handleBranchMembers, so they appear as a short or
     * empty list rather than an exception; exceptions from HttpHelper.sendPost still reach the
     * caller.
     */
    @Override
    public List<TreeElement> getBranchMembers(Context context,
                                              Map<String, String> _map, int level) throws Exception {
        String jsonString = HttpHelper.sendPost("branch/bandu", _map, context);

        return handleBranchMembers(jsonString, level);
    }

}
