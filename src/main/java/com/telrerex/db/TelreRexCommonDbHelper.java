/*
 * Persists and reads the chat app's local data (SMS drafts, contacts, contact groups, chat groups,
 * one-to-one and group messages, and the recent-chat list) through the Android ContentResolver,
 * using the table URIs in DataModel. Most add methods are upserts: they first update rows matching
 * a key column and insert only when no row changed. The find methods iterate a cursor and copy
 * each row's columns into a new value object. queryMaxDate alone skips the provider and runs raw
 * SQL on the database from the TelreRexDBHelper singleton. Instances keep no state besides the
 * context and the resolver taken from it.
 */
package com.telrerex.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.telrerex.fusion.ServerInfo;
import com.telrerex.util.LogX;
import com.telrerex.util.StringUtil;
import com.telrerex.vo.AddrBookGroup;
import com.telrerex.vo.AddrBookItem;
import com.telrerex.vo.ChatLogsItem;
import com.telrerex.vo.Group;
import com.telrerex.vo.GroupMessageItem;
import com.telrerex.vo.MessageItem;
import com.telrerex.vo.SMSView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class TelreRexCommonDbHelper {
	/**
	 * Obtained once in the constructor from the supplied context; every provider call in this
	 * class goes through it.
	 */
	private ContentResolver mContentResolver;
	private Context mContext;

	public TelreRexCommonDbHelper(Context context) {
		this.mContext = context;
		mContentResolver = mContext.getContentResolver();
	}

	/*********************************** sms 草稿箱表 **********************************************/
	/**
	 * 根据Entity删除SMS草稿
	 * 
	 * @param entityId
	 * @return
	 */
	public boolean deleteSMS(String entityId) {
		// Returns true when at least one draft row matched entityId and was removed, and false
		// when nothing matched.
		boolean _flag = false;
		String _where = "entityId" + "=?";
		if (mContentResolver.delete(DataModel.TableSms.CONTENT_URI, _where,
				new String[] { String.valueOf(entityId) }) > 0) {
			_flag = true;
		}
		return _flag;
	}

	/**
	 * Returns the latest message_date among group chat messages whose group_id equals jid. It
	 * reads the database directly instead of going through the content provider.
	 */
	public long queryMaxDate(String jid) {
		String sql = "select max(message_date) from table_group_chat_message where group_id = ?";
		SQLiteDatabase db = TelreRexDBHelper.getInstance(mContext).getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(jid) });
		// Stays 0 unless the cursor yields a row; the MAX aggregate gives at most one row, so the
		// loop body runs at most once.
		long maxDate = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			maxDate = cursor.getLong(0);
			cursor.moveToNext();
		}
		cursor.close();
		return maxDate;

	}

	/**
	 * 添加SMS
	 * 
	 * @param sms
	 * @return
	 */
	public boolean addSMS(SMSView sms) {
		// Upsert for a draft keyed on entityId: it queries for an existing row, updates it if
		// found, and inserts otherwise. It returns whether the chosen write affected a row.
		boolean _flag = false;
		String _where = "entityId" + "=?";
		String[] _whereArgs = new String[] { String.valueOf(sms.entityId) };
		ContentValues values = new ContentValues();
		values.put("entityId", sms.entityId);
		values.put("content", sms.content);
		values.put("createTime", sms.createTime);
		values.put("haveSend", sms.haveSend);
		values.put("recipient_ids", sms.recipientIds);
		// The lookup is done before writing so that update or insert can be chosen from the row
		// count rather than from the update's result.
		Cursor _myCursor = mContentResolver.query(
				DataModel.TableSms.CONTENT_URI, null, _where, _whereArgs, null);
		// When the row exists the update replaces all five columns with the values from sms.
		if (_myCursor != null && _myCursor.getCount() > 0) {
			_myCursor.moveToFirst();
			// 该短信已存在
			if (mContentResolver.update(DataModel.TableSms.CONTENT_URI, values,
					_where, _whereArgs) > 0) {
				_flag = true;
			} else
				_flag = false;
		} else {
			// When the insert returns a null Uri, _flag keeps its initial false.
			Uri newUri = mContentResolver.insert(
					DataModel.TableSms.CONTENT_URI, values);
			if (newUri != null) {
				// The row id parsed from the returned Uri must be positive for the insert to count
				// as a success.
				if ((int) ContentUris.parseId(newUri) > 0)
					_flag = true;
				else
					_flag = false;
			}
		}
		// The cursor is closed on both branches, after the write, so it stays open for the whole
		// upsert.
		if (_myCursor != null)
			_myCursor.close();
		return _flag;
	}

	/**
	 * 根据Entity获取SMS草稿对象
	 * 
	 * @param entityId
	 * @return
	 */
	public SMSView getSMSDraftsByEntityId(String entityId) {
		// Stays null when no draft has this entityId, so callers must handle a null result.
		SMSView sms = null;
		String _where = "entityId" + "=?";
		Log.i("syso", "------>" + _where);
		Cursor _myCursor = mContentResolver.query(
				DataModel.TableSms.CONTENT_URI, null, _where,
				new String[] { String.valueOf(entityId) }, null);
		if (_myCursor != null) {
			_myCursor.moveToFirst();
			// If several rows share the entityId, each pass replaces sms and the last row read is
			// the one returned.
			while (!_myCursor.isAfterLast()) {
				sms = new SMSView();
				sms.entityId = _myCursor.getString(_myCursor
						.getColumnIndex("entityId"));
				sms.content = _myCursor.getString(_myCursor
						.getColumnIndex("content"));
				sms.createTime = _myCursor.getString(_myCursor
						.getColumnIndex("createTime"));
				sms.haveSend = _myCursor.getString(_myCursor
						.getColumnIndex("haveSend"));
				sms.recipientIds = _myCursor.getString(_myCursor
						.getColumnIndex("recipient_ids"));
				// Recipients are resolved by splicing the stored recipient_ids text into an SQL IN
				// clause: a stored value of 3,7 gives the selection " addrBookID in (3,7)". The
				// column therefore has to hold a comma-separated list that is valid inside IN
				// (...).
				sms.recipients = this
						.findAddrBook(" addrBookID in ("
								+ _myCursor.getString(_myCursor
										.getColumnIndex("recipient_ids"))
								+ ")");
				_myCursor.moveToNext();
			}
			_myCursor.close();
		}
		return sms;
	}

	/**
	 * 根据状态获取SMS草稿对象
	 * 
	 * @param haveSend
	 * @return
	 */
	public List<SMSView> getSMSDrafts(String haveSend) {

		String _where = "haveSend" + "=?";
		// An empty list is returned when no draft has the given haveSend value or the provider
		// returns a null cursor.
		List<SMSView> _listData = new ArrayList<SMSView>();
		SMSView sms = null;
		Cursor _myCursor = mContentResolver.query(
				DataModel.TableSms.CONTENT_URI, null, _where,
				new String[] { String.valueOf(haveSend) }, null);
		if (_myCursor != null) {
			_myCursor.moveToFirst();
			while (!_myCursor.isAfterLast()) {
				sms = new SMSView();
				sms.entityId = _myCursor.getString(_myCursor
						.getColumnIndex("entityId"));
				sms.content = _myCursor.getString(_myCursor
						.getColumnIndex("content"));
				sms.createTime = _myCursor.getString(_myCursor
						.getColumnIndex("createTime"));
				sms.haveSend = _myCursor.getString(_myCursor
						.getColumnIndex("haveSend"));
				sms.recipientIds = _myCursor.getString(_myCursor
						.getColumnIndex("recipient_ids"));
				// Each draft loads its recipients with a separate findAddrBook query, so N drafts
				// cost N extra queries.
				sms.recipients = this
						.findAddrBook(" addrBookID in ("
								+ _myCursor.getString(_myCursor
										.getColumnIndex("recipient_ids"))
								+ ")");
				_listData.add(sms);
				_myCursor.moveToNext();
			}
			_myCursor.close();
		}
		return _listData;
	}

	/*********************************** 系统通讯录表 **********************************************/
	/**
	 * 插入联系人
	 * 
	 * @param addrBookItem
	 * @return
	 */
	public int addAddressBookItem(AddrBookItem addrBookItem) {
		// Returns -1 when an existing row was updated, when the insert returned null, or when an
		// SQLException was caught. Callers cannot tell an update apart from a failure by the
		// result alone.
		int _returnInt = -1;
		String _where = "addrBookID" + " = ?";
		String[] _whereArgs = new String[] { String
				.valueOf(addrBookItem.addrBookID) };
		// The upsert is keyed on addrBookID. All 25 columns are written, so an update overwrites
		// every stored field with the item's current values, including nulls.
		try {
			ContentValues values = new ContentValues();
			values.put("addrBookID", addrBookItem.addrBookID);
			values.put("avatar", addrBookItem.avatar);
			values.put("branchId", addrBookItem.branchId);
			values.put("cellTelephone", addrBookItem.cellTelephone);
			values.put("createTime", addrBookItem.createTime);
			values.put("defaultLoginName",
					addrBookItem.defaultLoginName);
			values.put("deleted", addrBookItem.deleted);
			values.put("department", addrBookItem.department);
			values.put("displayName", addrBookItem.displayName);
			values.put("duty", addrBookItem.duty);
			values.put("email", addrBookItem.email);
			values.put("gender", addrBookItem.gender);
			values.put("groupID", addrBookItem.groupID);
			// isFriend and isPersonal are put as booleans. findAddrBook reads them back as strings
			// and treats only "1" as true.
			values.put("isFriend", addrBookItem.isFriend);
			values.put("isPersonal", addrBookItem.isPersonal);
			values.put("loginName", addrBookItem.loginName);
			values.put("loginState", addrBookItem.loginState);
			values.put("mobile", addrBookItem.mobile);
			values.put("name", addrBookItem.name);
			values.put("position", addrBookItem.position);
			values.put("remark", addrBookItem.remark);
			values.put("signature", addrBookItem.signature);
			values.put("state", addrBookItem.state);
			values.put("telephone", addrBookItem.telephone);
			values.put("unit", addrBookItem.unit);

			// Insert runs only when the update changed fewer than one row. When rows are updated,
			// the method leaves _returnInt at -1.
			if (mContentResolver.update(DataModel.TableAddrBook.CONTENT_URI,
					values, _where, _whereArgs) < 1) {
				Uri newUri = mContentResolver.insert(
						DataModel.TableAddrBook.CONTENT_URI, values);
				if (newUri != null) {
					// The new row id is cast from long to int, so ids above Integer.MAX_VALUE
					// would wrap.
					_returnInt = (int) ContentUris.parseId(newUri);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return _returnInt;
	}

	/*********************************** 群(组)表 **********************************************/
	/**
	 * 添加群(组)
	 * 
	 * @param group
	 * @return
	 */
	public int addChatGroup(Group group) {
		// Upsert for a chat group keyed on group_id. The return value follows the same rules as
		// addAddressBookItem: the inserted row id, or -1 after an update or a failure.
		int _returnInt = -1;
		String _where = "group_id" + " = ?";
		String[] _whereArgs = new String[] { String.valueOf(group.groupID) };
		try {
			ContentValues values = new ContentValues();
			values.put("group_id", group.groupID);
			values.put("create_time", group.createTime);
			values.put("img_url", group.imgUrl);
			values.put("introduce", group.introduce);
			values.put("modify_time", group.modifyTime);
			values.put("name", group.name);
			values.put("notice", group.notice);
			values.put("section_number", group.sectionNumer);
			// Unlike addGroup, this writes the type column and not remark, so an update here
			// leaves the stored remark untouched.
			values.put("type", group.type);
			values.put("user_count", group.userCount);
			values.put("joined", group.joined);

			if (mContentResolver.update(DataModel.TableGroup.CONTENT_URI,
					values, _where, _whereArgs) < 1) {
				Uri newUri = mContentResolver.insert(
						DataModel.TableGroup.CONTENT_URI, values);
				if (newUri != null) {
					_returnInt = (int) ContentUris.parseId(newUri);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return _returnInt;
	}

	/**
	 * 更新群组表
	 * 
	 * @param group
	 * @return
	 */
	public boolean updateChatGroup(Group group) {
		// Update-only counterpart of addChatGroup: it never inserts and returns false when no row
		// has the group's group_id.
		boolean _flag = false;
		String _where = "group_id" + "=?";
		String[] _whereArgs = new String[] { String.valueOf(group.groupID) };

		ContentValues values = new ContentValues();
		values.put("group_id", group.groupID);
		values.put("create_time", group.createTime);
		values.put("img_url", group.imgUrl);
		values.put("introduce", group.introduce);
		values.put("modify_time", group.modifyTime);
		values.put("name", group.name);
		values.put("notice", group.notice);
		values.put("section_number", group.sectionNumer);
		values.put("type", group.type);
		values.put("user_count", group.userCount);
		values.put("joined", group.joined);

		if (mContentResolver.update(DataModel.TableGroup.CONTENT_URI, values,
				_where, _whereArgs) > 0) {
			_flag = true;
		}
		return _flag;
	}

	/*********************************** sql操作类 **********************************************/
	public boolean updateChatLogItem(ChatLogsItem chatLog) {
		LogX.trace("TelreRex", "update chatlog: " + chatLog.toString());

		// Updates the recent-chat entry keyed on chat_log_jid. chat_log_type and chat_log_avatar
		// are not in the values, so they keep their stored contents, and no row is created when
		// the jid is absent.
		boolean _flag = false;
		String _where = "chat_log_jid" + "=?";
		String[] _whereArgs = new String[] { String
				.valueOf(chatLog.chatlogJid) };
		ContentValues values = new ContentValues();
		values.put("chat_log_name", (String) chatLog.name);
		values.put("chat_log_last_message", (String) chatLog.lastLog);
		values.put("chat_log_last_message_date", chatLog.lastLogDate);
		values.put("chat_log_unread_number",
				chatLog.messageUnreadNumber);
		values.put("chat_log_sort", chatLog.sort);
		if (mContentResolver.update(DataModel.TableChatLog.CONTENT_URI, values,
				_where, _whereArgs) > 0) {
			_flag = true;
		}
		return _flag;
	}

	/**
	 * 查询群(组)表
	 * 
	 * @param where
	 *            查询条件
	 * @return
	 */
	public List<Group> findChatGroup(String where) {
		// where is passed as the raw selection with no arguments, so callers must build a
		// complete, correctly quoted SQL condition. A null where returns every group.
		Group group = null;
		List<Group> _listData = new ArrayList<Group>();
		Cursor _myCursor = mContentResolver.query(
				DataModel.TableGroup.CONTENT_URI, null, where, null, null);
		if (_myCursor != null) {
			_myCursor.moveToFirst();
			while (!_myCursor.isAfterLast()) {
				group = new Group();
				group.groupID = _myCursor.getString(_myCursor
						.getColumnIndex("group_id"));
				group.createTime = _myCursor.getString(_myCursor
						.getColumnIndex("create_time"));
				group.imgUrl = _myCursor.getString(_myCursor
						.getColumnIndex("img_url"));
				group.introduce = _myCursor.getString(_myCursor
						.getColumnIndex("introduce"));
				// joined is stored as an integer; only 1 maps to true, and any other value maps to
				// false.
				group.joined = _myCursor
						.getInt(_myCursor.getColumnIndex("joined")) == 1;
				group.modifyTime = _myCursor.getString(_myCursor
						.getColumnIndex("modify_time"));
				group.name = _myCursor.getString(_myCursor
						.getColumnIndex("name"));
				group.notice = _myCursor.getString(_myCursor
						.getColumnIndex("notice"));
				group.sectionNumer = _myCursor.getString(_myCursor
						.getColumnIndex("section_number"));
				group.type = _myCursor.getString(_myCursor
						.getColumnIndex("type"));
				// The row order is whatever the provider returns by default, because no sort order
				// is passed.
				group.userCount = _myCursor.getInt(_myCursor
						.getColumnIndex("user_count"));
				_listData.add(group);
				_myCursor.moveToNext();
			}
			_myCursor.close();
		}
		return _listData;
	}

	/**
	 * 查询一对一聊天记录表
	 * 
	 * @param where
	 *            查询条件
	 * @return
	 */
	public List<MessageItem> findSingleChatMessage(String where) {
		// Each matching one-to-one message row becomes a MessageItem; with no matches, or a null
		// cursor, the list is empty.
		MessageItem item = null;
		List<MessageItem> _listData = new ArrayList<MessageItem>();
		Cursor _myCursor = mContentResolver.query(
				DataModel.TableSingleChatMessage.CONTENT_URI, null, where,
				null, null);
		if (_myCursor != null) {
			_myCursor.moveToFirst();
			while (!_myCursor.isAfterLast()) {
				item = new MessageItem();
				item.id = _myCursor.getInt(_myCursor
						.getColumnIndex("message_id"));
				// Content is returned exactly as stored. Only the group-message path decodes it,
				// and it does so when saving.
				item.messageContent = _myCursor
						.getString(_myCursor
								.getColumnIndex("message_content"));
				item.messageContentType = _myCursor
						.getInt(_myCursor
								.getColumnIndex("message_content_type"));
				item.messageDate = _myCursor.getLong(_myCursor
						.getColumnIndex("message_date"));
				item.messageType = _myCursor.getInt(_myCursor
						.getColumnIndex("message_type"));
				item.packetId = _myCursor.getString(_myCursor
						.getColumnIndex("packet_id"));
				item.sendMsgStatus = _myCursor
						.getInt(_myCursor
								.getColumnIndex("send_message_status"));
				item.telreRexId = _myCursor.getString(_myCursor
						.getColumnIndex("telrerex_id"));
				_listData.add(item);
				_myCursor.moveToNext();
			}
			_myCursor.close();
		}
		return _listData;
	}

	/**
	 * 查询群聊记录表
	 * 
	 * @param where
	 *            查询条件
	 * @return
	 */
	public List<GroupMessageItem> findGroupChatMessage(String where) {
		// Maps group chat rows to GroupMessageItem, including the sender's login name from
		// group_message_from and the owning group_id.
		GroupMessageItem item = null;
		List<GroupMessageItem> _listData = new ArrayList<GroupMessageItem>();
		Cursor _myCursor = mContentResolver.query(
				DataModel.TableGroupChatMessage.CONTENT_URI, null, where,
				null, null);
		if (_myCursor != null) {
			_myCursor.moveToFirst();
			while (!_myCursor.isAfterLast()) {
				item = new GroupMessageItem();
				item.id = _myCursor.getInt(_myCursor
						.getColumnIndex("message_id"));
				item.messageContent = _myCursor
						.getString(_myCursor
								.getColumnIndex("message_content"));
				item.fromLoginName = _myCursor
						.getString(_myCursor
								.getColumnIndex("group_message_from"));
				item.messageContentType = _myCursor
						.getInt(_myCursor
								.getColumnIndex("message_content_type"));
				item.messageDate = _myCursor
						.getLong(_myCursor
								.getColumnIndex("message_date"));
				item.messageType = _myCursor
						.getInt(_myCursor
								.getColumnIndex("message_type"));
				item.packetId = _myCursor.getString(_myCursor
						.getColumnIndex("packet_id"));
				item.sendMsgStatus = _myCursor
						.getInt(_myCursor
								.getColumnIndex("send_message_status"));
				item.groupId = _myCursor.getString(_myCursor
						.getColumnIndex("group_id"));
				_listData.add(item);
				_myCursor.moveToNext();
			}
			_myCursor.close();
		}
		return _listData;
	}

	/**
	 * 查询系统通讯录表
	 * 
	 * @param where
	 *            查询条件
	 * @return
	 */
	public List<AddrBookItem> findAddrBook(String where) {
		// Also used internally by the SMS draft readers to resolve recipient ids, with a selection
		// such as " addrBookID in (3,7)".
		AddrBookItem addrBookItem = null;
		List<AddrBookItem> _listData = new ArrayList<AddrBookItem>();
		Cursor _myCursor = mContentResolver.query(
				DataModel.TableAddrBook.CONTENT_URI, null, where, null,
				null);
		if (_myCursor != null) {
			_myCursor.moveToFirst();
			while (!_myCursor.isAfterLast()) {
				addrBookItem = new AddrBookItem();
				addrBookItem.addrBookID = _myCursor.getString(_myCursor
						.getColumnIndex("addrBookID"));
				addrBookItem.avatar = _myCursor.getString(_myCursor
						.getColumnIndex("avatar"));
				addrBookItem.branchId = _myCursor.getString(_myCursor
						.getColumnIndex("branchId"));
				addrBookItem.cellTelephone = _myCursor.getString(_myCursor
						.getColumnIndex("cellTelephone"));
				addrBookItem.createTime = _myCursor.getString(_myCursor
						.getColumnIndex("createTime"));
				addrBookItem.defaultLoginName = _myCursor.getString(_myCursor
						.getColumnIndex("defaultLoginName"));
				addrBookItem.deleted = _myCursor.getString(_myCursor
						.getColumnIndex("deleted"));
				addrBookItem.department = _myCursor.getString(_myCursor
						.getColumnIndex("department"));
				addrBookItem.displayName = _myCursor.getString(_myCursor
						.getColumnIndex("displayName"));
				addrBookItem.duty = _myCursor.getString(_myCursor
						.getColumnIndex("duty"));
				addrBookItem.email = _myCursor.getString(_myCursor
						.getColumnIndex("email"));
				addrBookItem.gender = _myCursor.getString(_myCursor
						.getColumnIndex("gender"));
				addrBookItem.groupID = _myCursor.getString(_myCursor
						.getColumnIndex("groupID"));
				// isFriend counts as true only when the stored string is exactly "1".
				if (_myCursor
						.getString(_myCursor.getColumnIndex("isFriend"))
						.equals("1")) {
					addrBookItem.isFriend = true;
				} else {
					addrBookItem.isFriend = false;
				}
				// Written with the constant first, so a null isPersonal reads as false.
				addrBookItem.isPersonal = "1"
						.equals(_myCursor.getString(_myCursor
								.getColumnIndex("isPersonal")));
				addrBookItem.loginName = _myCursor.getString(_myCursor
						.getColumnIndex("loginName"));
				addrBookItem.loginState = _myCursor.getString(_myCursor
						.getColumnIndex("loginState"));
				addrBookItem.mobile = _myCursor.getString(_myCursor
						.getColumnIndex("mobile"));
				addrBookItem.name = _myCursor.getString(_myCursor
						.getColumnIndex("name"));
				addrBookItem.position = _myCursor.getString(_myCursor
						.getColumnIndex("position"));
				addrBookItem.remark = _myCursor.getString(_myCursor
						.getColumnIndex("remark"));
				addrBookItem.signature = _myCursor.getString(_myCursor
						.getColumnIndex("signature"));
				addrBookItem.state = _myCursor.getString(_myCursor
						.getColumnIndex("state"));
				addrBookItem.telephone = _myCursor.getString(_myCursor
						.getColumnIndex("telephone"));
				addrBookItem.unit = _myCursor.getString(_myCursor
						.getColumnIndex("unit"));
				// contactNameEn is not read from a column; it is computed from displayName on
				// every read through StringUtil.converterToFirstSpell.
				addrBookItem.contactNameEn = StringUtil
						.converterToFirstSpell(addrBookItem.displayName);
				_listData.add(addrBookItem);
				_myCursor.moveToNext();
			}
			_myCursor.close();
		}
		return _listData;
	}

	/**
	 * 新添一对一聊天
	 * 
	 * @param messageItem
	 * @return
	 */
	public int addSingleChatMessage(MessageItem messageItem) {
		// Upsert keyed on packet_id. It returns the inserted row id, or -1 after an update or a
		// caught SQLException.
		int _returnInt = -1;
		String _where = "packet_id" + " = ?";
		String[] _whereArgs = new String[] { String
				.valueOf(messageItem.packetId) };
		try {
			ContentValues values = new ContentValues();
			// message_id is written from the item's id, so the caller supplies that value rather
			// than the provider assigning it.
			values.put("message_id", messageItem.id);
			values.put("message_content", messageItem.messageContent);
			values.put("message_content_type",
					messageItem.messageContentType);
			values.put("message_date",
					messageItem.messageDate);
			values.put("message_type",
					messageItem.messageType);
			values.put("packet_id",
					null == messageItem.packetId ? "0" : messageItem.packetId);
			values.put("send_message_status",
					messageItem.sendMsgStatus);
			values.put("telrerex_id", messageItem.telreRexId);

			if (mContentResolver.update(
					DataModel.TableSingleChatMessage.CONTENT_URI, values,
					_where, _whereArgs) < 1) {
				Uri newUri = mContentResolver.insert(
						DataModel.TableSingleChatMessage.CONTENT_URI, values);
				if (newUri != null) {
					_returnInt = (int) ContentUris.parseId(newUri);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return _returnInt;
	}

	/**
	 * 新添群聊
	 * 
	 * @param groupMessageItem
	 * @return
	 */
	public int addGroupChatMessage(GroupMessageItem groupMessageItem) {
		// Same update-then-insert flow as addSingleChatMessage, applied to the group chat table
		// with the extra group_id and sender columns.
		int _returnInt = -1;
		String _where = "packet_id" + " = ?";
		String[] _whereArgs = new String[] { String
				.valueOf(groupMessageItem.packetId) };
		try {
			ContentValues values = new ContentValues();
			values.put("message_id", groupMessageItem.id);
			// The content is URL-decoded before it is stored, so an incoming "a%20b" or "a+b" is
			// saved as "a b". A null messageContent never reaches the provider call, because
			// decoding it throws, and that exception is not an SQLException.
			values.put("message_content",
					URLDecoder.decode(groupMessageItem.messageContent));
			values.put("message_content_type",
					groupMessageItem.messageContentType);
			values.put("message_date",
					groupMessageItem.messageDate);
			values.put("message_type",
					groupMessageItem.messageType);
			values.put(
					"packet_id",
					null == groupMessageItem.packetId ? "-1"
							: groupMessageItem.packetId);
			values.put("send_message_status",
					groupMessageItem.sendMsgStatus);
			values.put("group_id", groupMessageItem.groupId);
			values.put("group_message_from",
					groupMessageItem.fromLoginName);

			if (mContentResolver.update(
					DataModel.TableGroupChatMessage.CONTENT_URI, values,
					_where, _whereArgs) < 1) {
				Uri newUri = mContentResolver.insert(
						DataModel.TableGroupChatMessage.CONTENT_URI, values);
				if (newUri != null) {
					_returnInt = (int) ContentUris.parseId(newUri);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return _returnInt;
	}

	/**
	 * 新添聊天记录
	 * 
	 * @param chatLogs
	 * @return
	 */
	public int addChatLogtMessage(ChatLogsItem chatLogs) {
		// Creates or refreshes a recent-chat entry keyed on chat_log_jid. Unlike
		// updateChatLogItem, it also writes the type and avatar.
		int _returnInt = -1;
		String _where = "chat_log_jid" + " = ?";
		String[] _whereArgs = new String[] { String
				.valueOf(chatLogs.chatlogJid) };
		try {
			ContentValues values = new ContentValues();
			values.put("chat_log_type", chatLogs.chatLogType);
			values.put("chat_log_jid", chatLogs.chatlogJid);
			// name and lastLog are cast to String, so values of another runtime type would fail
			// here with a ClassCastException rather than an SQLException.
			values.put("chat_log_name", (String) chatLogs.name);
			values.put("chat_log_last_message", (String) chatLogs.lastLog);
			values.put("chat_log_last_message_date",
					chatLogs.lastLogDate);
			values.put("chat_log_unread_number",
					chatLogs.messageUnreadNumber);
			values.put("chat_log_sort", chatLogs.sort);
			values.put("chat_log_avatar", chatLogs.avatar);

			// When an entry for the jid already exists, the method returns -1 even though that row
			// was refreshed.
			if (mContentResolver.update(DataModel.TableChatLog.CONTENT_URI,
					values, _where, _whereArgs) < 1) {
				Uri newUri = mContentResolver.insert(
						DataModel.TableChatLog.CONTENT_URI, values);
				if (newUri != null) {
					_returnInt = (int) ContentUris.parseId(newUri);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return _returnInt;
	}

	/**
	 * 查询聊天记录
	 * 
	 * @param where
	 * @return
	 */
	public List<ChatLogsItem> findAllChatLog(String where) {
		ChatLogsItem chatLogsItem = null;
		List<ChatLogsItem> _listData = new ArrayList<ChatLogsItem>();
		// Sorted by chat_log_sort descending, so an entry with sort 5 comes before one with sort
		// 2.
		Cursor _myCursor = mContentResolver.query(
				DataModel.TableChatLog.CONTENT_URI, null, where, null,
				"chat_log_sort" + " DESC");
		if (_myCursor != null) {
			_myCursor.moveToFirst();
			while (!_myCursor.isAfterLast()) {
				chatLogsItem = new ChatLogsItem();
				chatLogsItem.chatlogJid = _myCursor.getString(_myCursor
						.getColumnIndex("chat_log_jid"));
				chatLogsItem.chatLogType = _myCursor.getInt(_myCursor
						.getColumnIndex("chat_log_type"));
				chatLogsItem.name = _myCursor.getString(_myCursor
						.getColumnIndex("chat_log_name"));
				chatLogsItem.lastLog = _myCursor.getString(_myCursor
						.getColumnIndex("chat_log_last_message"));
				// lastLogDate is read back as a string, whatever type was put in when it was
				// written.
				chatLogsItem.lastLogDate = _myCursor
						.getString(_myCursor
								.getColumnIndex("chat_log_last_message_date"));
				chatLogsItem.messageUnreadNumber = _myCursor
						.getInt(_myCursor
								.getColumnIndex("chat_log_unread_number"));
				chatLogsItem.sort = _myCursor.getInt(_myCursor
						.getColumnIndex("chat_log_sort"));
				chatLogsItem.avatar = _myCursor.getString(_myCursor
						.getColumnIndex("chat_log_avatar"));
				_listData.add(chatLogsItem);
				_myCursor.moveToNext();
			}
			_myCursor.close();
		}
		return _listData;
	}

	/**
	 * 删除通讯录组
	 * 
	 * @param userName
	 */
	public void deleteAddrBookGroup(String userName) {
		// The argument named userName is matched against the groupID column, so callers must pass
		// a contact-group id.
		String _where = "groupID" + " = ?";
		mContentResolver.delete(DataModel.TableAddrBookGroup.CONTENT_URI,
				_where, new String[] { String.valueOf(userName) });
	}

	/**
	 * 插入通讯录组
	 * 
	 * @param addrGroup
	 * @return
	 */
	public int addAddrGroup(AddrBookGroup addrGroup) {
		// Upsert for a contact group keyed on groupID, with the same -1 convention for an update
		// or a failure.
		int _returnInt = -1;
		String _where = "groupID" + " = ?";
		String[] _whereArgs = new String[] { String
				.valueOf(addrGroup.groupID) };
		try {
			ContentValues values = new ContentValues();
			values.put("groupID", addrGroup.groupID);
			values.put("parentId", addrGroup.parentId);
			values.put("groupName", addrGroup.groupName);
			values.put("loginName", addrGroup.loginName);
			values.put("state", addrGroup.state);

			if (mContentResolver.update(
					DataModel.TableAddrBookGroup.CONTENT_URI, values, _where,
					_whereArgs) < 1) {
				Uri newUri = mContentResolver.insert(
						DataModel.TableAddrBookGroup.CONTENT_URI, values);
				if (newUri != null) {
					_returnInt = (int) ContentUris.parseId(newUri);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return _returnInt;
	}

	/**
	 * 添加群组表
	 * 
	 * @param group
	 * @return
	 */
	public int addGroup(Group group) {
		// Same group_id upsert as addChatGroup, but it writes remark instead of type. Through the
		// update path it can set the remark that deleteGroup checks.
		int _returnInt = -1;
		String where = "group_id" + " = ?";
		String[] whereArgs = new String[] { String.valueOf(group.groupID) };
		try {
			ContentValues values = new ContentValues();
			values.put("group_id", group.groupID);
			values.put("create_time", group.createTime);
			values.put("img_url", group.imgUrl);
			values.put("introduce", group.introduce);
			values.put("modify_time", group.modifyTime);
			values.put("name", group.name);
			values.put("notice", group.notice);
			values.put("section_number", group.sectionNumer);
			values.put("user_count", group.userCount);
			values.put("joined", group.joined);
			values.put("remark", group.reMark);

			if (mContentResolver.update(DataModel.TableGroup.CONTENT_URI,
					values, where, whereArgs) < 1) {
				Uri newUri = mContentResolver.insert(
						DataModel.TableGroup.CONTENT_URI, values);
				if (newUri != null) {
					_returnInt = (int) ContentUris.parseId(newUri);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return _returnInt;
	}

	/**
	 * 查询通讯录组
	 * 
	 * @param where
	 * @return
	 */
	public List<AddrBookGroup> findAllAddrGroup(String where) {
		// Raw-selection query over contact groups; a null where returns all of them in the
		// provider's default order.
		AddrBookGroup addrGroup = null;
		List<AddrBookGroup> _listData = new ArrayList<AddrBookGroup>();
		Cursor _myCursor = mContentResolver.query(
				DataModel.TableAddrBookGroup.CONTENT_URI, null, where, null,
				null);
		if (_myCursor != null) {
			_myCursor.moveToFirst();
			while (!_myCursor.isAfterLast()) {
				addrGroup = new AddrBookGroup();
				addrGroup.groupID = _myCursor.getString(_myCursor
						.getColumnIndex("groupID"));
				addrGroup.parentId = _myCursor.getString(_myCursor
						.getColumnIndex("parentId"));
				addrGroup.groupName = _myCursor.getString(_myCursor
						.getColumnIndex("groupName"));
				addrGroup.loginName = _myCursor.getString(_myCursor
						.getColumnIndex("loginName"));
				addrGroup.state = _myCursor.getString(_myCursor
						.getColumnIndex("state"));
				_listData.add(addrGroup);
				_myCursor.moveToNext();
			}
			_myCursor.close();
		}
		return _listData;
	}

	/**
	 * 删除该条记录
	 * 
	 * @param userName
	 */
	public void deleteChatlogItem(String userName) {
		// Deletes the recent-chat entry whose jid equals the argument exactly.
		String _where = "chat_log_jid" + " = ?";
		mContentResolver.delete(DataModel.TableChatLog.CONTENT_URI, _where,
				new String[] { String.valueOf(userName) });
	}

	/**
	 * 删除该条记录 根据登录名
	 * 
	 * @param userName
	 */
	public void deleteChatlogItemByLoginName(String userName) {
		// Builds the full jid from a bare login name: with a login name of alice, the selection
		// argument becomes alice@ + ServerInfo.SERVER_DOMAIN + /mobile. Entries stored with any
		// other resource suffix are not removed.
		String _where = "chat_log_jid" + " = ?";
		mContentResolver.delete(DataModel.TableChatLog.CONTENT_URI, _where,
				new String[] { userName + "@" + ServerInfo.SERVER_DOMAIN
						+ "/mobile" });
	}

	/**
	 * 删除非好友
	 * 
	 * @param addrBookID
	 */
	public void deleteAddrBookItem(String addrBookID) {
		// A contact is deleted only when its remark is '101'. Once updateAddrBookItemToFriend
		// clears the remark, this no longer matches that row.
		String _where = "remark" + " = '101' and "
				+ "addrBookID" + " = ?";
		mContentResolver.delete(DataModel.TableAddrBook.CONTENT_URI, _where,
				new String[] { String.valueOf(addrBookID) });
	}

	/**
	 * 删除群组
	 * 
	 * @param groupId
	 */
	public void deleteGroup(String groupId) {
		// Like deleteAddrBookItem, this removes the group only when its remark is '101'.
		// addGroup's update path can set that remark.
		String _where = "remark" + " = '101' and " + "group_id"
				+ " = ?";
		mContentResolver.delete(DataModel.TableGroup.CONTENT_URI, _where,
				new String[] { String.valueOf(groupId) });
	}

	/**
	 * 更新联系人
	 * 
	 * @param addrBookItem
	 * @return
	 */
	public boolean updateAddrBookItem(AddrBookItem addrBookItem) {
		// Update-only counterpart of addAddressBookItem. It overwrites every contact column for
		// the matching addrBookID and returns false when no such row exists.
		boolean _flag = false;
		String _where = "addrBookID" + "=?";
		String[] _whereArgs = new String[] { String
				.valueOf(addrBookItem.addrBookID) };
		ContentValues values = new ContentValues();
		values.put("addrBookID", addrBookItem.addrBookID);
		values.put("avatar", addrBookItem.avatar);
		values.put("branchId", addrBookItem.branchId);
		values.put("cellTelephone", addrBookItem.cellTelephone);
		values.put("createTime", addrBookItem.createTime);
		values.put("defaultLoginName",
				addrBookItem.defaultLoginName);
		values.put("deleted", addrBookItem.deleted);
		values.put("department", addrBookItem.department);
		values.put("displayName", addrBookItem.displayName);
		values.put("duty", addrBookItem.duty);
		values.put("email", addrBookItem.email);
		values.put("gender", addrBookItem.gender);
		values.put("groupID", addrBookItem.groupID);
		values.put("isFriend", addrBookItem.isFriend);
		values.put("isPersonal", addrBookItem.isPersonal);
		values.put("loginName", addrBookItem.loginName);
		values.put("loginState", addrBookItem.loginState);
		values.put("mobile", addrBookItem.mobile);
		values.put("name", addrBookItem.name);
		values.put("position", addrBookItem.position);
		values.put("remark", addrBookItem.remark);
		values.put("signature", addrBookItem.signature);
		values.put("state", addrBookItem.state);
		values.put("telephone", addrBookItem.telephone);
		values.put("unit", addrBookItem.unit);
		if (mContentResolver.update(DataModel.TableAddrBook.CONTENT_URI,
				values, _where, _whereArgs) > 0) {
			_flag = true;
		}
		return _flag;
	}

	/**
	 * updateAddrBookItemToFriend
	 * 
	 * @param addrBookID
	 * @return
	 */
	public boolean updateAddrBookItemToFriend(String addrBookID) {
		// Sets isFriend to 1 and empties remark, which takes the contact out of the '101' set that
		// deleteAddrBookItem removes.
		boolean _flag = false;
		String _where = "addrBookID" + "=?";
		ContentValues values = new ContentValues();
		values.put("isFriend", 1);
		values.put("remark", "");
		if (mContentResolver.update(DataModel.TableAddrBook.CONTENT_URI,
				values, _where, new String[] { String.valueOf(addrBookID) }) > 0) {
			_flag = true;
		}
		return _flag;
	}

	/**
	 * 根据登录名获取联系人
	 * 
	 * @param loginName
	 * @return
	 */
	public AddrBookItem findByLoginName(String loginName) {
		// Fills only the id, display name, login names, avatar, branch and cell-phone fields. All
		// other AddrBookItem fields stay at their defaults, and contactNameEn is not computed
		// here.
		AddrBookItem addrBookItem = null;
		String _where = "loginName" + "=?";
		Log.i("syso", "------>" + _where);
		Cursor _myCursor = mContentResolver.query(
				DataModel.TableAddrBook.CONTENT_URI, null, _where,
				new String[] { String.valueOf(loginName) }, null);
		if (_myCursor != null) {
			_myCursor.moveToFirst();
			// If more than one contact shares the login name, the last row read is returned; null
			// is returned when none match.
			while (!_myCursor.isAfterLast()) {
				addrBookItem = new AddrBookItem();
				addrBookItem.addrBookID = _myCursor.getString(_myCursor
						.getColumnIndex("addrBookID"));
				addrBookItem.displayName = _myCursor.getString(_myCursor
						.getColumnIndex("displayName"));
				addrBookItem.defaultLoginName = _myCursor.getString(_myCursor
						.getColumnIndex("defaultLoginName"));
				addrBookItem.loginName = _myCursor.getString(_myCursor
						.getColumnIndex("loginName"));
				addrBookItem.avatar = _myCursor.getString(_myCursor
						.getColumnIndex("avatar"));
				addrBookItem.branchId = _myCursor.getString(_myCursor
						.getColumnIndex("branchId"));
				addrBookItem.cellTelephone = _myCursor.getString(_myCursor
						.getColumnIndex("cellTelephone"));
				_myCursor.moveToNext();
			}
			_myCursor.close();
		}
		return addrBookItem;
	}

}
