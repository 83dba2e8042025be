/*
 * Declares the contacts operations of the client: group search, edit, leave, delete and member
 * listing, public-account follow and unfollow, branch-tree loading, and sending single and group
 * chat messages. Most calls take the Android Context plus a string map of request parameters and
 * return a parsed ExtJsonForm. The branch loaders instead return a flat list of TreeElement rows.
 * Every method may throw any Exception, so callers must handle failures.
 */
package com.telrerex.service;

import android.content.Context;

import com.telrerex.json.ExtJsonForm;
import com.telrerex.tree.TreeElement;

import java.util.List;
import java.util.Map;

public interface ContactsService {
    /**
     * ContactsServiceImpl stamps the given level on every row it returns from this call.
     */
    public List<TreeElement> getBranchMembers(Context context, Map<String, String> _map, int level) throws Exception;

    public ExtJsonForm groupSearch(Context context, Map<String, String> _map) throws Exception;

    public ExtJsonForm groupEdit(Context context, Map<String, String> _map) throws Exception;

    public ExtJsonForm groupLeave(Context context, Map<String, String> _map) throws Exception;

    public ExtJsonForm deleteGroup(Context context, Map<String, String> _map) throws Exception;

    public ExtJsonForm groupUserlist(Context context, Map<String, String> _map) throws Exception;

    public ExtJsonForm publicAttention(Context context, Map<String, String> _map) throws Exception;

    public ExtJsonForm publicUnattention(Context context, Map<String, String> _map) throws Exception;

    /**
     * Differs from deleteGroup only in letter case; in ContactsServiceImpl the two post to
     * different endpoints, addrbook/deletegroup and group/deletegroup.
     */
    public ExtJsonForm deletegroup(Context context, Map<String, String> _map) throws Exception;

    public ExtJsonForm userrRequest(Context context, Map<String, String> _map) throws Exception;

    public ExtJsonForm branchTopBranch(Context context) throws Exception;

    public List<TreeElement> branchAll(Context context, Map<String, String> _map) throws Exception;

    /**
     * The no-map overload carries no parameters; ContactsServiceImpl resolves the top branch first
     * and then calls the map overload with its id as parentId.
     */
    public List<TreeElement> branchAll(Context context) throws Exception;

    public ExtJsonForm branchAllData(Context context, Map<String, String> _map) throws Exception;

    public ExtJsonForm sendMessage(Context context, Map<String, String> _map) throws Exception;

    //群聊发送消息
    public ExtJsonForm sendGroupMessage(Context context, Map<String, String> _map) throws Exception;

}
