/*
 * Runs a group chat screen: it loads the stored messages of one conference room, shows them
 * through a GroupChatAdapter, sends text, image, voice and location messages through
 * GroupChatManager, and shows incoming ones. The room comes either from a Group in the intent or
 * from a raw group ID, and getJID derives the room address from whichever is set. Each outgoing
 * item goes through sendMessage, which shows and stores a local copy, hands a copy to the chat
 * manager, and starts task 1 to post a summary text through the contacts service. Incoming
 * messages reach handleEvent only while the screen is resumed and are passed to a Handler, so list
 * changes run on the main thread. Messages flagged as fired are removed from the list and the chat
 * log five seconds after they are added.
 */
package com.telrerex.ui.message;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.alrarex.its.R;
import com.telrerex.config.PreferenceFactory;
import com.telrerex.config.UserPreference;
import com.telrerex.contacts.GroupInfoActivity;
import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.fusion.FusionField;
import com.telrerex.fusion.ServerInfo;
import com.telrerex.iflayer.GroupChatManager;
import com.telrerex.iflayer.GroupChatResponse;
import com.telrerex.iflayer.HiMResponse;
import com.telrerex.iflayer.IfHiMListener;
import com.telrerex.iflayer.MessageFileTranslate;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.server.XMPPConnManager;
import com.telrerex.service.ContactsService;
import com.telrerex.service.impl.ContactsServiceImpl;
import com.telrerex.util.LogX;
import com.telrerex.util.StringUtil;
import com.telrerex.vo.ChatLogsItem;
import com.telrerex.vo.Group;
import com.telrerex.vo.GroupMessageItem;
import com.telrerex.vo.MsgItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class GroupChatActivity extends ChatCommonActivity implements
        IfHiMListener {

    /**
     * What codes for GroupChatHandler; only the first three are sent anywhere in this class.
     */
    private static final int MSG_INIT_CHAT_LIST = 1;
    private static final int MSG_RECEIVE_NEW_MESSAGE = 2;
    private static final int MSG_SCROLL_TO_BOTTOM = 3;
    private static final int MSG_JOIN_GROUP_CHAT = 4;
    /**
     * Created in onCreate with the default constructor, so it is bound to the main thread's looper
     * and every case in handleMessage runs on the UI thread.
     */
    private Handler mGroupChatHandler;

    private GroupChatAdapter mGroupChatAdapter;
    private String groupChatName;
    /**
     * The last item given to sendMessage; runTask(1) reads it to build the summary text, so it
     * must be set before startTask(1).
     */
    private GroupMessageItem messageItem;
    private TelreRexCommonDbHelper mDbHelper;

    private GroupChatManager mChatManager;

    /**
     * Set only when the intent carries "groupID" instead of a Group; getJID then returns it
     * unchanged as the room address.
     */
    private String groupChatID;

    private ExtJsonForm extJsonForm;

    /**
     * Holds the message of the last exception in runTask(1) so that notifyTaskCompleted can log
     * it.
     */
    private String error = "";
    private ContactsService contactsService = new ContactsServiceImpl();

    private Group groupInfo;
    /**
     * One timer shared by every fired-message removal task that addItem and the receive handler
     * schedule.
     */
    public Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_group_chat);

        mGroupChatHandler = new GroupChatHandler();
        mGroupChatAdapter = null;

        mChatManager = GroupChatManager.getInstance();
        mDbHelper = new TelreRexCommonDbHelper(this);

        // The handler, chat manager and database helper are created before the base onCreate runs.
        super.onCreate(savedInstanceState);

        // A Group extra takes priority over "groupID"; if neither key is present, both groupInfo
        // and groupChatID stay null and getJID returns an empty string.
        if (getIntent().getExtras().containsKey("group") == true) {
            groupInfo = (Group) getIntent().getExtras().get("group");
            groupChatName = groupInfo.name;
        } else if (getIntent().getExtras().containsKey("groupID") == true) {
            groupChatID = getIntent().getExtras().getString("groupID");
            groupChatName = getIntent().getExtras().getString("name");
        }
        mServiceTitle.setText(groupChatName);
        // init is only queued here and runs after onCreate returns, so loadData below fills the
        // current list first and init then replaces that list with a fresh one bound to the
        // adapter.
        mGroupChatHandler.sendEmptyMessage(MSG_INIT_CHAT_LIST);
        loadData();
    }

    public void loadData() {

        // Passing the list to its own removeAll empties it before the stored messages are copied
        // in.
        mChatList.removeAll(mChatList);
        ArrayList<MsgItem> list = ChatLogManger.getInstance()
                .getAllMessageByID(getJID());
        // With no stored log for this room the list stays empty and no sort happens.
        if (list == null) {
            return;
        } else {
            for (int i = 0; i < list.size(); i++) {
                // Every stored MsgItem for a group room is cast to GroupMessageItem; any other
                // subtype would throw ClassCastException here.
                mChatList.add((GroupMessageItem) list.get(i));
            }
            // Sorting relies on GroupMessageItem's own natural ordering.
            Collections.sort(mChatList);
        }
    }

    private ArrayList<GroupMessageItem> mChatList = new ArrayList<GroupMessageItem>();

    public String getJID() {
        if (groupInfo != null) {
            // For a group named team this yields team followed by "@conference." and the server
            // domain.
            return groupInfo.name + "@conference." + ServerInfo.SERVER_DOMAIN;
        } else if (groupChatID != null) {
            return groupChatID;
        } else {
            return "";
        }
    }

    @Override
    protected void onResume() {
        // Scrolls to the newest message on every return to the screen.
        mGroupChatHandler.sendEmptyMessage(MSG_SCROLL_TO_BOTTOM);
        // Registration lasts only between onResume and onPause, so handleEvent gets no messages
        // while the screen is paused.
        mChatManager.registerCallback(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        mChatManager.unRegisterCallback(this);
        super.onPause();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.b_send:
                GroupMessageItem item = new GroupMessageItem();
                item.id = 0;
                item.messageContent = mChatBody.getText().toString();
                // Blank input is dropped before any item is shown, stored or sent.
                if (item.messageContent.length() == 0
                        || item.messageContent.isEmpty()) {
                    return;
                }
                item.messageType = MsgItem.MESSAGE_TYPE_SENT;
                item.messageContentType = MsgItem.MESSAGE_CONTENT_TEXT;
                item.groupName = groupChatName;
                item.groupId = getJID();
                sendMessage(item);
                // The input box is cleared only after sendMessage returns.
                mChatBody.setText("");
                break;

            /* 群组信息 */
            case R.id.b_func2:
                Intent i = new Intent(this, GroupInfoActivity.class);
                i.putExtra("name", groupChatName);
                startActivity(i);
                break;
            default:
                break;
        }
        // The base class also sees every click, including after a send.
        super.onClick(v);
    }

    private void sendMessage(GroupMessageItem item) {
        messageItem = item;
        // This login name is overwritten a few lines below by the XMPP login name from the user
        // preferences.
        item.fromLoginName = ServerInfo.SERVER_LOGIN_NAME;
        item.messageDate = System.currentTimeMillis();
        // Task 1 reads messageItem, assigned just above; isfired is copied onto the item only
        // after the task is started.
        startTask(1);
        item.isfired = isFired;

        UserPreference up = (UserPreference) PreferenceFactory
                .get(PreferenceFactory.USER_PROPERTY);
        item.fromLoginName = up.getXMPPLoginName();
        if (item.messageContentType == MsgItem.MESSAGE_CONTENT_TEXT) {
            // For text, the same object is shown, sent and stored, so all three share one packet
            // ID and date.
            addItem(item);
            item.messageDate = System.currentTimeMillis();

            mChatManager.sendMessage(item);

            mDbHelper.addGroupChatMessage(item);
            setIsFired(false);

        } else if (item.messageContentType == MsgItem.MESSAGE_CONTENT_IMAGE) {
            Date nowDate = new Date();
            // The saved image name is the room address, an underscore, the current milliseconds
            // and ".jpg".
            String fileNameString = getJID() + "_" + nowDate.getTime() + ".jpg";
            // The item content here is the encoded image data; it is written to a file, and the
            // returned path goes into a separate local copy.
            String pathString = MessageFileTranslate.getInstance()
                    .storeMessageImage(item.messageContent, fileNameString);
            GroupMessageItem newItem = new GroupMessageItem();
            newItem.id = 0;
            newItem.messageContent = pathString;
            newItem.groupId = getJID();
            newItem.messageType = item.messageType;
            newItem.fromLoginName = item.fromLoginName;
            newItem.isfired = item.isfired;
            item.messageDate = System.currentTimeMillis();
            newItem.messageContentType = item.messageContentType;
            newItem.groupName = item.groupName;
            newItem.messageDate = item.messageDate;
            // The local copy holding the file path is shown and stored, while the original item
            // with the encoded data is what gets sent.
            addItem(newItem);
            mChatManager.sendMessage(item);
            mDbHelper.addGroupChatMessage(newItem);
            setIsFired(false);

        } else if (item.messageContentType == MsgItem.MESSAGE_CONTENT_VOICE) {
            GroupMessageItem newItem = new GroupMessageItem();
            // For voice the content is a file path; if the file is missing or cannot be encoded,
            // nothing is shown, sent or stored.
            File file = new File(item.messageContent);
            newItem.id = 0;
            if (file.exists()) {
                String dataString = MessageFileTranslate
                        .getVoiceString(item.messageContent);
                if (dataString != null && dataString.length() > 0) {
                    newItem.messageContent = dataString;
                    newItem.groupId = getJID();
                    newItem.messageType = item.messageType;
                    newItem.messageContentType = item.messageContentType;
                    newItem.groupName = item.groupName;
                    newItem.isfired = item.isfired;
                    newItem.fromLoginName = item.fromLoginName;
                    item.messageDate = System.currentTimeMillis();
                    newItem.messageDate = item.messageDate;
                    // The reverse of the image case: the item holding the path is shown and stored
                    // locally, and the copy holding the encoded audio is sent.
                    addItem(item);
                    mChatManager.sendMessage(newItem);

                    mDbHelper.addGroupChatMessage(item);
                    setIsFired(false);

                }
            }
        } else if (item.messageContentType == MsgItem.MESSAGE_CONTENT_POSITION) {
            GroupMessageItem newItem = new GroupMessageItem();
            newItem.id = 0;
            // Location content has the form prefix=imagePath; only the part after the first "=" is
            // read as the file, and a body without "=" throws ArrayIndexOutOfBoundsException.
            String[] strs = item.messageContent.split("=");
            File file = new File(strs[1]);
            if (file.exists()) {
                String dataString = MessageFileTranslate
                        .getImageString(strs[1]);
                if (dataString != null && dataString.length() > 0) {
                    // The outgoing copy keeps the prefix and replaces the path with the encoded
                    // image, while the local item keeps the path.
                    newItem.messageContent = strs[0] + "=" + dataString;
                    newItem.groupId = getJID();
                    newItem.messageType = item.messageType;
                    newItem.messageContentType = item.messageContentType;
                    newItem.fromLoginName = item.fromLoginName;
                    newItem.groupName = item.groupName;
                    newItem.isfired = item.isfired;
                    item.messageDate = System.currentTimeMillis();
                    newItem.messageDate = item.messageDate;
                    addItem(item);
                    mChatManager.sendMessage(newItem);
                    mDbHelper.addGroupChatMessage(item);
                    setIsFired(false);

                }
            }
        }
    }

    @Override
    public void sendLocation(String body) {
        String[] strs = body.split("=");
        File file = new File(strs[1]);
        // A location is only sent when its image file exists; otherwise the call does nothing.
        if (file.exists()) {
            GroupMessageItem item = new GroupMessageItem();
            item.messageContent = body;
            item.id = 0;
            item.groupId = getJID();
            item.messageType = MsgItem.MESSAGE_TYPE_SENT;
            item.messageContentType = MsgItem.MESSAGE_CONTENT_POSITION;
            item.groupName = groupChatName;
            sendMessage(item);
        }

    }

    @Override
    public void sendImage(Bitmap bitmap) {
        GroupMessageItem item = new GroupMessageItem();
        item.id = 0;
        String bodyString = MessageFileTranslate.getImageString(bitmap);
        // If the bitmap cannot be encoded, no message is created.
        if (bodyString != null) {
            item.messageContent = bodyString;
            item.groupId = getJID();
            item.messageType = MsgItem.MESSAGE_TYPE_SENT;
            item.messageContentType = MsgItem.MESSAGE_CONTENT_IMAGE;
            item.groupName = groupChatName;

            sendMessage(item);
        }
    }

    @Override
    public void sendVoiceMessage() {
        File file = new File(voiceName);
        if (file.exists()) {
            GroupMessageItem item = new GroupMessageItem();
            item.messageContent = voiceName;
            item.id = 0;
            item.groupId = getJID();
            item.messageType = MsgItem.MESSAGE_TYPE_SENT;
            item.messageContentType = MsgItem.MESSAGE_CONTENT_VOICE;
            item.groupName = groupChatName;
            sendMessage(item);
            // Cleared only after a send, so the same recording cannot be sent twice.
            voiceName = null;
        }

    }

    @Override
    public String getRecodeFilePath() {
        // The directory is created on first use, so the returned path can be written to directly.
        File pathFile = new File(Environment.getExternalStorageDirectory()
                + "/zhuxun/voice/");
        if (pathFile.exists() == false) {
            pathFile.mkdirs();
        }
        return Environment.getExternalStorageDirectory()
                + "/zhuxun/voice/" + getRecodeFileName();
    }

    @Override
    public String getRecodeFileName() {
        Date nowDate = new Date();
        // Both '/' and '@' become '_', so login u1, domain host and time 1000 give
        // u1_host_1000.amr.
        return (ServerInfo.SERVER_LOGIN_NAME + "@" + ServerInfo.SERVER_DOMAIN
                + "_" + nowDate.getTime() + ".amr").replace('/', '_').replace(
                '@', '_');
    }

    private void init() {
        // Replaces the list instead of clearing it, and unlike loadData it does not sort.
        mChatList = new ArrayList<GroupMessageItem>();
        ArrayList<MsgItem> list = ChatLogManger.getInstance()
                .getAllMessageByID(getJID());
        MsgItem msgItem;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                msgItem = list.get(i);
                mChatList.add((GroupMessageItem) msgItem);
            }
        }
        mGroupChatAdapter = new GroupChatAdapter(this, mChatList);
        mChatListView.setAdapter(mGroupChatAdapter);
    }

    private boolean addItem(final GroupMessageItem gmi) {
        // Gives each item a packet ID if it has none, using Smack's packet ID generator.
        if (StringUtil.isEmpty(gmi.packetId)) {
            gmi.packetId = Packet.nextID();
        }
        if (groupInfo != null) {
            // With a Group in the intent, every added item shows the group's image URL.
            gmi.image = groupInfo.imgUrl;
        }
        boolean isAddSuccess = mGroupChatAdapter.addItem(gmi);
        mGroupChatAdapter.notifyDataSetChanged();

        // Adds the item to the chat log as well as to the adapter, whether or not the adapter
        // accepted it.
        ChatLogManger.getInstance().addChatLogItem(gmi, true);

        mGroupChatHandler.sendEmptyMessage(MSG_SCROLL_TO_BOTTOM);
        // fired messages are removed again after five seconds
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (gmi != null && gmi.isfired) {
                    // TimerTask runs on the timer's background thread, so the adapter and chat log
                    // changes are posted back to the UI thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mGroupChatAdapter.removeItem(gmi);
                            ChatLogManger.getInstance().removeChatLogItem(gmi);
                            mGroupChatAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        };
        // The removal check happens five seconds after adding, so an item whose isfired flag is
        // set only after this call is still removed.
        timer.schedule(task, 5000);
        return isAddSuccess;
    }

    @Override
    public void handleEvent(int resultCode, HiMResponse response) {
        // Only GroupChatResponse carries a group message; other response types and null messages
        // are ignored.
        if (response instanceof GroupChatResponse) {
            GroupChatResponse groupChatResponse = (GroupChatResponse) response;
            GroupMessageItem mi = groupChatResponse.getResponseMessage();
            if (mi != null) {
                LogX.trace(TAG, "receive message: " + mi.messageContent);
                // The message is passed to the handler so that it is added on the main thread
                // instead of the calling thread.
                Message message = Message.obtain(mGroupChatHandler,
                        MSG_RECEIVE_NEW_MESSAGE, mi);
                mGroupChatHandler.sendMessage(message);
            }
        }
    }

    private class GroupChatHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT_CHAT_LIST:
                    init();
                    break;
                case MSG_RECEIVE_NEW_MESSAGE: {
                    GroupMessageItem mi = (GroupMessageItem) msg.obj;
                    // Messages for other rooms are dropped; the room address is compared ignoring
                    // case.
                    if (msg.obj != null
                            && msg.obj instanceof GroupMessageItem
                            && mi.groupId
                            .equalsIgnoreCase(getJID())) {
                        // addItem already schedules a removal for fired messages, so a received
                        // fired message gets a second identical removal task here.
                        addItem(mi);
                        final MsgItem item = mi;
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                if (item != null && item.isfired) {
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            mGroupChatAdapter.removeItem(item);
                                            ChatLogManger.getInstance()
                                                    .removeChatLogItem(item);
                                            mGroupChatAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        };
                        timer.schedule(task, 5000);

                        ChatLogsItem chatLog = ChatLogManger.getInstance()
                                .getChatLogItemById(getJID());
                        // Because the message is shown while the screen is open, the room's unread
                        // count is reset to zero and saved.
                        chatLog.messageUnreadNumber = 0;
                        mdbHelp.addChatLogtMessage(chatLog);
                    }
                }
                break;
                case MSG_SCROLL_TO_BOTTOM:
                    // Dropping queued scroll requests collapses bursts of them into this one.
                    mGroupChatHandler.removeMessages(MSG_SCROLL_TO_BOTTOM);
                    // Selecting the position equal to the item count moves the list to its end.
                    mChatListView.setSelection(mGroupChatAdapter.getCount());
                    break;
                case MSG_JOIN_GROUP_CHAT:
                    try {
                        MultiUserChat muc = new MultiUserChat(XMPPConnManager
                                .getInstance().getConnection(), getJID());
                        DiscussionHistory history = new DiscussionHistory();
                        // When a message date for this room is stored, history is requested from
                        // that date on; if none is stored, the time is zero or less and only the
                        // last five stanzas are requested.
                        long time = mdbHelp.queryMaxDate(getJID());
                        if (time > 0) {
                            history.setSince(new Date(time));
                        } else {
                            history.setMaxStanzas(5);
                        }
                        // The join uses the user's nickname and no password and waits up to
                        // Smack's reply timeout; any failure is only printed.
                        muc.join(FusionField.user.getNickName(), null, history,
                                SmackConfiguration.getPacketReplyTimeout());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    @Override
    protected void initWidgetEvent() {
        super.initWidgetEvent();
        // Registers the second function button so that its clicks reach onClick and open the group
        // info screen.
        addWidgetEventListener(mXFunc2);
    }

    @Override
    protected void initWidgetProperty() {
        // The top function bar is hidden before the base class sets up its widgets.
        findViewById(R.id.r_top_function).setVisibility(View.GONE);
        super.initWidgetProperty();
    }

    @Override
    protected int runTask(int taskId) {
        int result = 1;
        if (taskId == 1) {
            try {
                Map<String, String> param = new HashMap<String, String>();
                param.put("groupName", groupChatName);
                // The summary is the group name, a colon and either the text itself or a fixed tag
                // for the content type; any other type sends only the group name.
                if (messageItem.messageContentType == MsgItem.MESSAGE_CONTENT_TEXT) {
                    param.put("message", groupChatName + ":"
                            + messageItem.messageContent);
                } else if (messageItem.messageContentType == MsgItem.MESSAGE_CONTENT_IMAGE) {
                    param.put("message", groupChatName + ":" + "[图片]");
                } else if (messageItem.messageContentType == MsgItem.MESSAGE_CONTENT_POSITION) {
                    param.put("message", groupChatName + ":" + "[位置]");
                } else if (messageItem.messageContentType == MsgItem.MESSAGE_CONTENT_VCARD) {
                    param.put("message", groupChatName + ":" + "[名片]");
                } else if (messageItem.messageContentType == MsgItem.MESSAGE_CONTENT_VOICE) {
                    param.put("message", groupChatName + ":" + "[语音]");
                }
                extJsonForm = contactsService.sendGroupMessage(mContext, param);

            } catch (Exception e) {
                e.printStackTrace();
                error = e.getMessage();
                // A failure is reported as result 2 and its message is kept in error.
                result = 2;
            }
        } else {
            result = super.runTask(taskId);
        }
        return result;
    };

    @Override
    protected void notifyTaskCompleted(int taskId) {
        if (taskId == 1) {
            // Task 1 checks the JSON status of the last response; a status of 1 only writes a log
            // line.
            if (extJsonForm.getStatus() == 1) {

                Log.i("syso", "------>");
            }
        } else if (taskId == 2) {
            // Logs the error text stored by the failing runTask call.
            Log.i("syso", "------>" + error);
        }
        super.notifyTaskCompleted(taskId);
    }
}
