package com.telrerex.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * A container only: the private constructor stops instantiation, and everything useful is in the
 * static nested classes.
 */
public class DataModel {

	private DataModel() {
		
	}

	/**
	 * 
	 * 聊天记录信息表
	 * 
	 *
	 */
	public static final class TableChatLog implements BaseColumns{

		private TableChatLog(){}
		
		/**
		 * Chat log table with one row per conversation, keyed by CHAT_LOG_JID, its VARCHAR primary
		 * key, so a second insert with the same jid fails instead of adding a row.
		 */
		public static final String TABLE_NAME = "table_chat_log";
		/**
		 * The provider matches this as the whole table; ContentUris.withAppendedId(CONTENT_URI, 5)
		 * gives .../table_chat_log/5, which the provider turns into the selection rowid = 5.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.telrerex/" + TABLE_NAME);
		public static final String CHAT_LOG_JID = "chat_log_jid";
		public static final String CHAT_LOG_ID = "chat_log_id";
		public static final String CHAT_LOG_LAST_MESSAGE = "chat_log_last_message";
		public static final String CHAT_LOG_LAST_MESSAGE_DATE = "chat_log_last_message_date";
		public static final String CHAT_LOG_NAME = "chat_log_name";
		/**
		 * This column and CHAT_LOG_SORT are created as INTEGER, so SQL arithmetic and ORDER BY
		 * compare them as numbers, unlike the VARCHAR columns here.
		 */
		public static final String CHAT_LOG_UNREAD_NUMBER = "chat_log_unread_number";
		public static final String CHAT_LOG_SORT = "chat_log_sort";
		public static final String CHAT_LOG_ISSYSTEM = "chat_log_issystem";
		public static final String CHAT_LOG_AVATAR = "chat_log_avatar";
		public static final String CHAT_LOG_TYPE = "chat_log_type";
	}
	
	/**
	 * 
	 * 通讯录表
	 * 
	 *
	 */
	public static final class TableAddrBook implements BaseColumns{

		private TableAddrBook() {

		}

		/**
		 * Address book table keyed by ADDR_BOOK_ID; every column is VARCHAR, including flags such
		 * as IS_FRIEND and DELETED, so filters on them compare text.
		 */
		public static final String TABLE_NAME = "table_addr_book";
		public static final Uri CONTENT_URI = Uri.parse("content://com.telrerex/" + TABLE_NAME);
		public static final String ADDR_BOOK_ID = "addrBookID";
		public static final String AVATAR = "avatar";
		/**
		 * SQLite compares column names case-insensitively, so branchId here and TableBranch's
		 * branchID name the same identifier in SQL.
		 */
		public static final String BRANCH_ID = "branchId";
		public static final String CELL_TELEPHONE = "cellTelephone";
		public static final String CREATE_TIME = "createTime";
		public static final String DISPLAY_NAME = "displayName";
		public static final String DEFAULT_LOGIN_NAME = "defaultLoginName";
		public static final String DELETED = "deleted";
		public static final String DEPARTMENT = "department";
		public static final String DUTY = "duty";
		public static final String EMAIL = "email";
		public static final String GENDER = "gender";
		/**
		 * Same column name as TableAddrBookGroup.GROUP_ID, which is that table's primary key.
		 */
		public static final String GROUP_ID = "groupID";
		public static final String IS_FRIEND = "isFriend";
		public static final String IS_PERSONAL = "isPersonal";
		public static final String LOGIN_NAME = "loginName";
		public static final String LOGIN_STATE = "loginState";
		public static final String MOBILE = "mobile";
		public static final String NAME = "name";
		public static final String POSITION = "position";
		public static final String REMARK = "remark";
		public static final String SIGNATURE = "signature";
		public static final String STATE = "state";
		public static final String TELEPHONE = "telephone";
		public static final String UNIT = "unit";
	}
	
	/**
	 * 
	 * 公共信息表
	 * 
	 *
	 */
	public static final class TableNews implements BaseColumns {
		
		private TableNews() {}
		
		/**
		 * Keyed by ENTITY_ID, which the helper creates as the VARCHAR primary key.
		 */
		public static final String TABLE_NAME = "table_news";
		public static final Uri CONTENT_URI = Uri.parse("content://com.telrerex/" + TABLE_NAME);
		public static final String CONTENT = "content";
		public static final String CREATE_TIME = "createTime";
		public static final String ENTITY_ID = "entityId";
		public static final String HAVE_READ = "haveRead";
		public static final String PICTURE = "picture";
		public static final String PUBLIC_ID = "publicId";
		public static final String TITLE = "title";
	}

	/**
	 * 
	 * 短信信息表
	 * 
	 *
	 */
	public static final class TableSms implements BaseColumns {

		
		private TableSms() {}
		
		public static final String TABLE_NAME = "table_sms";
		public static final Uri CONTENT_URI = Uri.parse("content://com.telrerex/" + TABLE_NAME);
				
		public static final String CONTENT = "content";
		/**
		 * The constant is named CREATE but its column is createTime, so code must use the constant
		 * and not guess the name from it.
		 */
		public static final String CREATE = "createTime";
		public static final String ENTITY_ID = "entityId";
		public static final String HAVE_SEND = "haveSend";
		/**
		 * All recipient ids share this single VARCHAR column within one row.
		 */
		public static final String RECIPIENT_IDS = "recipient_ids";
	}

	/**
	 * 
	 * 邮件信息表
	 * 
	 *
	 */
	public static final class TableMail implements BaseColumns {
		
		private TableMail() {}
		
		/**
		 * Keyed by MAIL_MESSAGE_ID, a VARCHAR primary key, so re-inserting a mail with the same id
		 * fails.
		 */
		public static final String TABLE_NAME = "table_mail";
		public static final Uri CONTENT_URI = Uri.parse("content://com.telrerex/" + TABLE_NAME);
		
		public static final String MAIL_MESSAGE_ID = "mailMessageID";
		public static final String CONTENT = "content";
		/**
		 * The column is fromMail because a bare from is an SQL keyword and would break the
		 * unquoted create statement.
		 */
		public static final String FROM = "fromMail";
		public static final String FROM_NAME = "fromName";
		public static final String HAVE_READ = "haveRead";
		public static final String MAIL_IN_FOLD = "mailInFold";
		public static final String READ_STATE = "readState";
		public static final String RECEIVE_DATE = "receiveDate";
		public static final String SUBJECT = "subject";
		public static final String TYPE = "type";
	}

	/**
	 * 
	 * 订阅号表
	 * 
	 *
	 */
	public static final class TablePublicAccount implements BaseColumns {
		
		private TablePublicAccount() {}
		
		/**
		 * Keyed by ACCOUNT_ID, a VARCHAR primary key.
		 */
		public static final String TABLE_NAME = "table_public_account";
		public static final Uri CONTENT_URI = Uri.parse("content://com.telrerex/" + TABLE_NAME);
		
		public static final String ACCOUNT_ID = "accountID";
		public static final String CREATE_TIME = "createTime";
		public static final String IMG_URL = "imgUrl";
		public static final String INTRODUCT = "introduct";
		public static final String JOINED = "joined";
		public static final String NAME = "name";
	}
	
	/**
	 * 
	 * 分支机构表
	 * 
	 *
	 */
	public static final class TableBranch implements BaseColumns {

		private TableBranch() {
			
		}
		
		public static final String TABLE_NAME = "table_branch";
		public static final Uri CONTENT_URI = Uri.parse("content://com.telrerex/" + TABLE_NAME);
		
		/**
		 * Primary key of the branch table; PARENT_ID holds another row's branch id as text.
		 */
		public static final String BRANCH_ID = "branchID";
		public static final String HAVE_DOWNLOAD = "haveDownload";
		public static final String IS_SECRECY = "isSecrecy";
		public static final String NAME = "name";
		public static final String PARENT_ID = "parentID";
		public static final String SERVER_ID = "serverId";
	}
	

	/**
	 * 
	 * 分组
	 * 
	 *
	 */
	public static final class TableAddrBookGroup implements BaseColumns {

		private TableAddrBookGroup() {
			
		}
		
		public static final String TABLE_NAME = "table_addr_book_group";
		public static final Uri CONTENT_URI = Uri.parse("content://com.telrerex/" + TABLE_NAME);
		
		/**
		 * Primary key of this table, stored under the same column name as TableAddrBook.GROUP_ID.
		 */
		public static final String GROUP_ID = "groupID";
		public static final String GROUP_NAME = "groupName";
		public static final String LOGIN_NAME = "loginName";
		public static final String PARENT_ID = "parentId";
		public static final String STATE = "state";
	}
	
	/**
	 * 
	 * 群聊表
	 * 
	 *
	 */
	public static final class TableGroup implements BaseColumns{

		private TableGroup() {
			
		}
		
		public static final String TABLE_NAME = "table_group";
		public static final Uri CONTENT_URI = Uri.parse("content://com.telrerex/" + TABLE_NAME);
		
		/**
		 * Primary key of the group table; the group chat message table uses the same column name,
		 * group_id.
		 */
		public static final String GROUP_ID = "group_id";
		public static final String CREATE_TIME = "create_time";
		public static final String IMG_URL = "img_url";
		public static final String INTRODUCE = "introduce";
		public static final String MODIFY_TIME = "modify_time";
		public static final String NAME = "name";
		public static final String NOTICE = "notice";
		public static final String SECTION_NUMBER = "section_number";
		/**
		 * Created as VARCHAR, so ordering on it is textual: "10" sorts before "9".
		 */
		public static final String USER_COUNT = "user_count";
		/**
		 * Declared BOOL, which SQLite gives NUMERIC affinity, so stored true/false values are kept
		 * as numbers.
		 */
		public static final String JOINED = "joined";
		public static final String TYPE = "type";
		public static final String REMARK = "remark";
	}
	
	/**
	 * 单聊消息表
	 *
	 */
	public static final class TableSingleChatMessage implements BaseColumns{

		private TableSingleChatMessage() {
			
		}
		
		public static final String TABLE_NAME = "table_single_chat_message";
		public static final Uri CONTENT_URI = Uri.parse("content://com.telrerex/" + TABLE_NAME);
		
		/**
		 * VARCHAR primary key of the single chat message table; a duplicate packet id makes the
		 * insert fail.
		 */
		public static final String PACKET_ID = "packet_id";
		public static final String MESSAGE_CONTENT = "message_content";
		public static final String MESSAGE_CONTENT_TYPE = "message_content_type";
		public static final String MESSAGE_DATE = "message_date";
		public static final String MESSAGE_TYPE = "message_type";
		public static final String MESSAGE_ID = "message_id";
		public static final String SEND_MESSAGE_STATUS = "send_message_status";
		public static final String IS_SYSTEM = "is_system";
		public static final String TELREREX_ID = "telrerex_id";
	}
	
	/**
	 * 
	 * 群聊消息表
	 * 
	 *
	 */
	public static final class TableGroupChatMessage implements BaseColumns {

		private TableGroupChatMessage() {}
		
		public static final String TABLE_NAME = "table_group_chat_message";
		public static final Uri CONTENT_URI = Uri.parse("content://com.telrerex/" + TABLE_NAME);
		
		/**
		 * VARCHAR primary key of the group chat message table.
		 */
		public static final String PACKET_ID = "packet_id";
		public static final String MESSAGE_CONTENT = "message_content";
		public static final String MESSAGE_CONTENT_TYPE = "message_content_type";
		public static final String MESSAGE_DATE = "message_date";
		public static final String MESSAGE_TYPE = "message_type";
		public static final String MESSAGE_ID = "message_id";
		public static final String SEND_MESSAGE_STATUS = "send_message_status";
		/**
		 * The column is group_message_from, not the message_* pattern the other constants follow.
		 */
		public static final String MESSAGE_FROM = "group_message_from";
		public static final String IS_SYSTEM = "is_system";
		public static final String GROUP_ID = "group_id";
	}
	
	
	
}
