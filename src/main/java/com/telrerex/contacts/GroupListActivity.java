/*
 * Shows the chat groups the current user has joined as a pull-to-refresh list, and opens a group's
 * chat room when one is tapped. On create, and again after a group is created, a handler message
 * calls init, which asks mTelreRexManager for the group list. The reply comes back through
 * handleEvent as event 9 and is parsed by handleChatGroup. That method writes every group to the
 * local database, but only joined groups reach the adapter, sorted and split into type sections. A
 * tapped group is joined over XMPP on a worker thread, and only a successful join leads on to
 * GroupChatActivity.
 */
package com.telrerex.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.alrarex.its.R;
import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.fusion.ServerInfo;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.server.XMPPConnManager;
import com.telrerex.server.response.AlaResponse;
import com.telrerex.service.ContactsService;
import com.telrerex.service.impl.ContactsServiceImpl;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.ui.message.GroupChatActivity;
import com.telrerex.util.BitmapHelp;
import com.telrerex.util.LogX;
import com.telrerex.util.StringUtil;
import com.telrerex.view.pulltorefresh.library.PullToRefreshBase;
import com.telrerex.view.pulltorefresh.library.PullToRefreshListView;
import com.telrerex.vo.Group;
import com.telrerex.vo.JsonResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组列表
 */
@SuppressWarnings({ "deprecation", "unused" })
public class GroupListActivity extends BaseActivity
{
    private TelreRexCommonDbHelper   mDbHelper;
    private PullToRefreshListView  mPullRefreshListView;
    private ListView               mListByDepartment;
    private Handler                mGroupHandler;
    private static final int       MSG_INIT_GROUP_LIST  = 1;
    // Static and public, so every instance of this activity and any other class share this one
    // configured loader; onCreate reconfigures it each time it runs.
    public static BitmapUtils      bitmapUtils;
    private EditText               et_seek;
    private ContactsService        contactsService      = new ContactsServiceImpl();
    private ExtJsonForm            extJsonForm;
    // Holds the group most recently tapped; runTask and notifyTaskCompleted read it for task 1, so
    // it must be set before that task starts.
    private Group                  child;
    // Holds the message of the last exception caught in runTask; it stays empty until a request
    // fails.
    private String                 error                = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        setContentView(R.layout.activity_group_list);
        // The handler is created on the main thread, so it is bound to the main looper and the
        // message is handled only after onCreate, including super.onCreate, has returned.
        mGroupHandler = new MailsHandler();
        // 初始化我的群组数据
        mGroupHandler.sendEmptyMessage(MSG_INIT_GROUP_LIST);
        mDbHelper = new TelreRexCommonDbHelper(this);
        // 用于加载网络图片
        bitmapUtils = BitmapHelp.getBitmapUtils(getApplicationContext());
        //设置默认加载图片
        bitmapUtils.configDefaultLoadingImage(R.drawable.default_portrait);
        //设置加载失败图片
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.default_portrait);
        //设置默认显示图片质量
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        super.onCreate(savedInstanceState);
        mServiceTitle.setText("群组");
    }

    @Override
    public void onClick(View v)
	{
        switch (v.getId())
		{
        // Opens the create-group page with request code 100, which onActivityResult matches to
        // reload the list.
        case R.id.b_func:
            // 创建群
            this.jumpToPage(CreateChatGroupActivity.class, null, true,
                    100,
                    false);
            break;
        default:
            break;
        }
        super.onClick(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
		{
            switch (requestCode)
			{
            // Only a RESULT_OK return under code 100 reloads; cancelling the create page leaves
            // the list as it is.
            case 100:
            {
                // 新建 返回以后初始化 群组列表
                mGroupHandler.sendEmptyMessage(MSG_INIT_GROUP_LIST);
            }
                break;
            }
        }
    }

    @Override
    protected void initWidgetEvent()
	{
        super.initWidgetEvent();
        // Widget setup runs from the event-init hook, so initWidgetProperty is reached through the
        // base class lifecycle rather than from onCreate.
        initWidgetProperty();
    }
    // Network work runs off the main thread: it reconnects if needed, joins the room unless
    // already joined, then calls jump2Room from this worker thread.
    public void join2Room(final Group groupInfo) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (!XMPPConnManager.getInstance().isConnected()) {
					XMPPConnManager.getInstance().connectToServer();
				}
				MultiUserChat muc = null;
				try {
					// The room address is the group name plus "@conference." plus the server
					// domain; jump2Room builds the same string, so the two must stay in step.
					muc = new MultiUserChat(XMPPConnManager.getInstance().getConnection(), groupInfo.name+"@conference."+ServerInfo.SERVER_DOMAIN);

					DiscussionHistory history = new DiscussionHistory();
					// On join, the server is asked to replay at most the 5 most recent messages of
					// the room.
					history.setMaxStanzas(5);
					if (!muc.isJoined()) {
						muc.join(ServerInfo.SERVER_LOGIN_NAME,null,
								history, SmackConfiguration.getPacketReplyTimeout());
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure to connect or join ends here without navigating, so the user
					// stays on the list.
					return;
				}
				jump2Room(groupInfo);
			}
		}).start();
	}
    // Passes the full room address as "groupID" and the plain group name as "name" to the chat
    // screen.
    public void jump2Room(Group groupInfo){
    	Bundle bundle = new Bundle();
        bundle.putString("groupID", groupInfo.name+"@conference."+ServerInfo.SERVER_DOMAIN);
        bundle.putString("name", groupInfo.name);
        jumpToPage(GroupChatActivity.class, bundle);
    }
    @Override
    protected void initWidgetProperty()
	{
        super.initWidgetProperty();
        et_seek = (EditText) findViewById(R.id.et_seek);
        mXFunc.setText("新建");
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.p_mail_list_view);
        mListByDepartment = mPullRefreshListView.getRefreshableView();
        mAdapter = new ListDataAdapter(mContext);
        mListByDepartment.setAdapter(mAdapter);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) 
			{
                // A pull refreshes with the flag false, while init and onRestart pass true; the
                // reply again comes back through handleEvent.
                mTelreRexManager.getChatGroupList(false);
            }
        });
        mListByDepartment.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
			{
                // 点击item进入群聊（列表头部占一个位置）
                child = mAdapter._listData.get(position - 1);
                // Example: tapping the first group row gives position 1, so _listData index 0 is
                // joined; the group is also kept in child.
                join2Room(child);
            }
        });
    }

    @Override
    protected int runTask(int taskId)
	{
        // State 1 means success and state 2 means the request threw; other task ids are left to
        // the base class.
        int state = 1;
        if (taskId == 1)
		{
            try
			{
                Map<String, String> _map = new HashMap<String, String>();
                _map.put("groupId", child.groupID);
                extJsonForm = contactsService.userrRequest(mContext, _map);
            } 
			catch (Exception e) 
			{
                e.printStackTrace();
                error = e.getMessage();
                state = 2;
            }
        }
		else
		{
            state = super.runTask(taskId);
        }
        return state;
    }

    @Override
    protected void notifyTaskCompleted(int taskId)
	{
        if (taskId == 1)
		{
            // Only a response status of 1 leads on to joining the room of child.
            if (extJsonForm.getStatus() == 1)
			{
            	join2Room(child);
            }
        }
		else if (taskId == 2)
		{
            // Logs the text saved in error by runTask.
            Log.i("syso", "------>" + error);
        } 
        super.notifyTaskCompleted(taskId);
    }

    @Override
    protected void onRestart()
	{
        super.onRestart();
        // Coming back to the screen clears the search box and reloads the groups.
        et_seek.setText("");
        mTelreRexManager.getChatGroupList(true);
    }

    public class ListDataAdapter extends BaseAdapter
	{

        /**
         * Filled only by handleChatGroup, which clears it first and adds the sorted joined groups,
         * so it mirrors the latest reply.
         */
        private List<Group> _listData = new ArrayList<Group>();

        private LayoutInflater inflater;

        public ListDataAdapter(Context context)
		{
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
		{
            return _listData == null ? 0 : _listData.size();
        }

        @Override
        public Object getItem(int position)
		{
            return _listData == null ? null : _listData.get(position);
        }

        @Override
        public long getItemId(int position)
		{
            return _listData == null ? 0 : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {              
            ViewHolder holder = null;
            final Group child = _listData.get(position);
            if (convertView == null) {
                holder=new ViewHolder();
                convertView = inflater.inflate(R.layout.chat_group_item, null);
                holder.mName = (TextView)convertView.findViewById(R.id.t_contact_name);
                holder.mPortrait = (ImageView)convertView.findViewById(R.id.i_user_photo);
                holder.mNumber = (TextView) convertView.findViewById(R.id.t_number);
                holder.mGroupName = (TextView) convertView.findViewById(R.id.t_group_name);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.mName.setText(child.name);
            holder.mNumber.setText(child.count+"/"+child.userCount);
            // Maps type codes 0, 1 and 2 to section labels; a type outside these sets no text
            // here.
            if (child.type.equals("0")) {
            	holder.mGroupName.setText("同事");
			}else if (child.type.equals("1")) {
				holder.mGroupName.setText("同学");
			}else if (child.type.equals("2")) {
				holder.mGroupName.setText("朋友");
			}
            // A section header shows on the first row and wherever the type differs from the row
            // above. Example: types 0, 0, 1 show headers on rows 0 and 2 and hide row 1's, so each
            // type forms one section only when its groups sit next to each other.
            if (position == 0) {
            	holder.mGroupName.setVisibility(View.VISIBLE);
			}else {
				if (!child.type.equals(_listData.get(position-1).type)) {
					holder.mGroupName.setVisibility(View.VISIBLE);
				}else {
					holder.mGroupName.setVisibility(View.GONE);
				}
			}
            // 加载群组头像
            if (!StringUtil.isEmpty(child.imgUrl)) {
                // Non-empty URLs load through the shared loader, which shows default_portrait
                // while loading and on failure; groups without a URL get default_group.
                bitmapUtils.display(holder.mPortrait, child.imgUrl); 
            }else {
                holder.mPortrait.setImageResource(R.drawable.default_group);
			}
            return convertView;
        }

        private final class ViewHolder
		{
            public TextView   mName;
            public TextView   mNumber;
            public ImageView  mPortrait;
            public TextView   mGroupName;
        }
    }

    private ListDataAdapter mAdapter;

    // Called only from MailsHandler, so the first load happens after onCreate has finished.
    private void init()
	{
        // 群组列表
        mTelreRexManager.getChatGroupList(true);
    }

    // 解析json数据并根据分类添加显示
    private void handleChatGroup(JsonResponse jr)
	{
        LogX.trace(TAG, "handleChatGroup");
        if (jr != null)
        {
            // When the response is null or has no "data" array, nothing changes, including the
            // refresh spinner.
            JSONArray array = jr.getBodyArray("data");
            if (array != null)
            {
                // The old rows are cleared before parsing, so each reply replaces the list rather
                // than adding to it.
                mAdapter._listData.clear();
                List<Group> list = new ArrayList<Group>();
                for (int i = 0; i < array.length(); i++)
                {
                    try
                    {
                        JSONObject jo = (JSONObject) array.get(i);
                        Group cg = new Group();
                        // id, name, introduce, createTime, joined, userCount, count and type are
                        // required; a missing one throws JSONException, and the catch below skips
                        // just that group while the loop goes on.
                        cg.groupID = jo.getString("id");
                        cg.name = jo.getString("name");
                        cg.introduce = jo.getString("introduce");
                        cg.notice = jo.optString("notice");
                        
                        Log.i("syso", "----->>>>"+jo.optString("imgUrl"));
                        // A missing or JSON-null imgUrl becomes an empty string, which getView
                        // treats as having no picture.
                        if (jo.has("imgUrl") && !jo.isNull("imgUrl")) {
                        	cg.imgUrl = jo.getString("imgUrl");
                        }else {
							cg.imgUrl = "";
						}
                        
                        cg.createTime = jo.getString("createTime");
                        cg.joined = jo.getBoolean("joined");
                        cg.userCount = jo.getInt("userCount");
                        cg.count = jo.getInt("count");
                        cg.type = String.valueOf(jo.getInt("type"));
                        // Groups not joined are kept out of the list but are still written to the
                        // database on the next line.
                        if(cg.joined){
                        	list.add(cg);
                        }
                        // 群组 插入数据库
                        mDbHelper.addChatGroup(cg);
                    } 
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                Collections.sort(list);
                mAdapter._listData.addAll(list);
                mAdapter.notifyDataSetChanged();
                // Ends the pull-to-refresh animation once the rows are in place.
                mPullRefreshListView.onRefreshComplete();
            }
        }
    }

    @Override
    public void handleEvent(int resultCode, AlaResponse response)
    {
        super.handleEvent(resultCode, response);
        // Only replies that pass the base class result check are handled; event 9 carries the
        // group list.
        if (analyzeAsyncResultCode(resultCode, response))
        {
            int messageID = response.getResponseEvent();
            JsonResponse jr = response.getResponseContent();
            switch (messageID)
            {
            case 9:
                this.handleChatGroup(jr);
                break;
            }
        }
    }

    // Handles MSG_INIT_GROUP_LIST by calling init; other messages go to the base Handler.
    private class MailsHandler extends Handler
	{

        @Override
        public void handleMessage(Message msg)
		{
            switch (msg.what)
			{
            case MSG_INIT_GROUP_LIST:
            {
                init();
            }
                break;
            }
            super.handleMessage(msg);
        }
    }
}
