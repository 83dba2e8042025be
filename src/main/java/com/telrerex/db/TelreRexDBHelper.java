/*
 * Creates and opens the per-account SQLite database behind the content provider, one file per
 * login name. getInstance builds the file name from ServerInfo.SERVER_LOGIN_NAME on first call and
 * caches a single helper in a static field until resetDbHelper clears both. When the file is new,
 * onCreate runs one private method per DataModel table. Each method executes a create statement
 * whose first column is a VARCHAR primary key, while rows keep SQLite's implicit rowid, which the
 * provider uses for table/# URIs.
 */
package com.telrerex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telrerex.fusion.ServerInfo;
import com.telrerex.util.LogX;

public class TelreRexDBHelper extends SQLiteOpenHelper{

	private static final String TAG = "TelreRex-TelreRexDBHelper";
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, whose body is empty, so no schema
	 * changes are applied on existing files.
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Set by getInstance before construction, because the constructor passes it to
	 * SQLiteOpenHelper; a null name there gives an in-memory database.
	 */
	private static String DATABASE_NAME = null;
	
	/**
	 * The cached helper shared by all callers, returned unchanged until resetDbHelper clears it.
	 */
	private static TelreRexDBHelper mDbHelper = null;
	
	/**
	 * Synchronized so concurrent first calls build only one helper. With login name u1 the file is
	 * u1.db, and the name is fixed until resetDbHelper, even if SERVER_LOGIN_NAME changes later.
	 */
	public static synchronized TelreRexDBHelper getInstance(Context context) {
		if (null == mDbHelper) {
			DATABASE_NAME = ServerInfo.SERVER_LOGIN_NAME + ".db";
			LogX.trace(TAG, "DATABASE_NAME: " + DATABASE_NAME);
			// The application context is stored instead of the caller's, so a short-lived activity
			// context is not held by the static field.
			mDbHelper = new TelreRexDBHelper(context.getApplicationContext());
		}
		return mDbHelper;
	}

	/**
	 * Reads the static DATABASE_NAME at construction, so a direct call only gets the intended file
	 * if getInstance has set the name.
	 */
	public TelreRexDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Clears the cached helper and name so the next getInstance reads the current login name; it
	 * does not close the old helper itself.
	 */
	public void resetDbHelper() {
		mDbHelper = null;
		DATABASE_NAME = null;
	}

	/**
	 * Runs once, when the database file is first created; all eleven tables are created here, and
	 * if not exists makes a repeat run leave existing tables unchanged.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		createChatLogTable(db);
		createAddrBookTable(db);
		createNewsTable(db);
		createSmsTable(db);
		createMailTable(db);
		createPublicAccountTable(db);
		createBranchTable(db);
		createAddrBookGroupTable(db);
		createGroupTable(db);
		createSingleChatTable(db);
		createGroupChatTable(db);
		
	}

	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	/**
	 * Conversation list table keyed by jid; the unread count, sort and system columns are INTEGER,
	 * the rest VARCHAR with TEXT affinity.
	 */
	private void createChatLogTable(SQLiteDatabase db) {
		
		final String cmdCreateTable = "create table if not exists " + DataModel.TableChatLog.TABLE_NAME
				+ "("
				+ DataModel.TableChatLog.CHAT_LOG_JID + " VARCHAR PRIMARY KEY  NOT NULL,"
				+ DataModel.TableChatLog.CHAT_LOG_ID + " VARCHAR, "
				+ DataModel.TableChatLog.CHAT_LOG_LAST_MESSAGE + " VARCHAR, "
				+ DataModel.TableChatLog.CHAT_LOG_LAST_MESSAGE_DATE + " VARCHAR, "
				+ DataModel.TableChatLog.CHAT_LOG_NAME + " VARCHAR, "
				+ DataModel.TableChatLog.CHAT_LOG_UNREAD_NUMBER + " INTEGER, "
				+ DataModel.TableChatLog.CHAT_LOG_SORT + " INTEGER, "
				+ DataModel.TableChatLog.CHAT_LOG_ISSYSTEM + " INTEGER, "
				+ DataModel.TableChatLog.CHAT_LOG_AVATAR + " VARCHAR, "
				+ DataModel.TableChatLog.CHAT_LOG_TYPE + " VARCHAR"	
				+ ")";
		
		db.execSQL(cmdCreateTable);
	}
	
	/**
	 * Address book table; ADDR_BOOK_ID is the key, and every other column is nullable VARCHAR.
	 */
	private void createAddrBookTable(SQLiteDatabase db) {
		
		final String cmdCreateTable = "create table if not exists " + DataModel.TableAddrBook.TABLE_NAME 
				+ "("
				+ DataModel.TableAddrBook.ADDR_BOOK_ID + " VARCHAR PRIMARY KEY  NOT NULL,"
				+ DataModel.TableAddrBook.AVATAR + " VARCHAR, "
				+ DataModel.TableAddrBook.BRANCH_ID + " VARCHAR, "
				+ DataModel.TableAddrBook.CELL_TELEPHONE + " VARCHAR, "
				+ DataModel.TableAddrBook.CREATE_TIME + " VARCHAR, "
				+ DataModel.TableAddrBook.DEFAULT_LOGIN_NAME + " VARCHAR, "
				+ DataModel.TableAddrBook.DELETED + " VARCHAR, "
				+ DataModel.TableAddrBook.DEPARTMENT + " VARCHAR, "
				+ DataModel.TableAddrBook.DISPLAY_NAME + " VARCHAR, "
				+ DataModel.TableAddrBook.DUTY + " VARCHAR, "
				+ DataModel.TableAddrBook.EMAIL + " VARCHAR, "
				+ DataModel.TableAddrBook.GENDER + " VARCHAR, "
				+ DataModel.TableAddrBook.GROUP_ID + " VARCHAR, "
				+ DataModel.TableAddrBook.IS_FRIEND + " VARCHAR, "
				+ DataModel.TableAddrBook.IS_PERSONAL + " VARCHAR, "
				+ DataModel.TableAddrBook.LOGIN_NAME + " VARCHAR, "
				+ DataModel.TableAddrBook.LOGIN_STATE + " VARCHAR, "
				+ DataModel.TableAddrBook.MOBILE + " VARCHAR, "
				+ DataModel.TableAddrBook.NAME + " VARCHAR, "
				+ DataModel.TableAddrBook.POSITION + " VARCHAR, "
				+ DataModel.TableAddrBook.REMARK + " VARCHAR, "
				+ DataModel.TableAddrBook.SIGNATURE + " VARCHAR, "
				+ DataModel.TableAddrBook.STATE + " VARCHAR, "
				+ DataModel.TableAddrBook.TELEPHONE + " VARCHAR, "
				+ DataModel.TableAddrBook.UNIT + " VARCHAR"
				+ ")";
		
		db.execSQL(cmdCreateTable);
	}
	
	/**
	 * News table keyed by ENTITY_ID.
	 */
	private void createNewsTable(SQLiteDatabase db) {
		
		final String cmdCreateTable = "create table if not exists " + DataModel.TableNews.TABLE_NAME 
				+ "("
				+ DataModel.TableNews.ENTITY_ID + " VARCHAR PRIMARY KEY  NOT NULL,"
				+ DataModel.TableNews.CONTENT + " VARCHAR, "
				+ DataModel.TableNews.CREATE_TIME + " VARCHAR, "
				+ DataModel.TableNews.HAVE_READ + " VARCHAR, "
				+ DataModel.TableNews.PICTURE + " VARCHAR, "
				+ DataModel.TableNews.PUBLIC_ID + " VARCHAR, "
				+ DataModel.TableNews.TITLE + " VARCHAR"
				+ ")";
		
		db.execSQL(cmdCreateTable);
	}
	
	/**
	 * SMS table keyed by ENTITY_ID; the column order here differs from DataModel, which does not
	 * matter because access goes by name.
	 */
	private void createSmsTable(SQLiteDatabase db) {
		
		final String cmdCreateTable = "create table if not exists " + DataModel.TableSms.TABLE_NAME 
				+ "("
				+ DataModel.TableSms.ENTITY_ID + " VARCHAR PRIMARY KEY  NOT NULL,"
				+ DataModel.TableSms.CONTENT + " VARCHAR, "
				+ DataModel.TableSms.RECIPIENT_IDS + " VARCHAR, "
				+ DataModel.TableSms.CREATE + " VARCHAR, "
				+ DataModel.TableSms.HAVE_SEND + " VARCHAR"
				+ ")";
		
		db.execSQL(cmdCreateTable);
	}
	
	/**
	 * Mail table keyed by MAIL_MESSAGE_ID; the sender column is created as fromMail.
	 */
	private void createMailTable(SQLiteDatabase db) {
		
		final String cmdCreateTable = "create table if not exists " + DataModel.TableMail.TABLE_NAME 
				+ "("
				+ DataModel.TableMail.MAIL_MESSAGE_ID + " VARCHAR PRIMARY KEY  NOT NULL,"
				+ DataModel.TableMail.CONTENT + " VARCHAR, "
				+ DataModel.TableMail.FROM + " VARCHAR, "
				+ DataModel.TableMail.FROM_NAME + " VARCHAR, "
				+ DataModel.TableMail.HAVE_READ + " VARCHAR, "
				+ DataModel.TableMail.MAIL_IN_FOLD + " VARCHAR, "
				+ DataModel.TableMail.READ_STATE + " VARCHAR, "
				+ DataModel.TableMail.RECEIVE_DATE + " VARCHAR, "
				+ DataModel.TableMail.SUBJECT + " VARCHAR, "
				+ DataModel.TableMail.TYPE + " VARCHAR"
				+ ")";
		
		db.execSQL(cmdCreateTable);
	}
	
	/**
	 * Public account table keyed by ACCOUNT_ID.
	 */
	private void createPublicAccountTable(SQLiteDatabase db) {
		
		final String cmdCreateTable = "create table if not exists " + DataModel.TablePublicAccount.TABLE_NAME 
				+ "("
				+ DataModel.TablePublicAccount.ACCOUNT_ID + " VARCHAR PRIMARY KEY  NOT NULL,"
				+ DataModel.TablePublicAccount.CREATE_TIME + " VARCHAR, "
				+ DataModel.TablePublicAccount.IMG_URL + " VARCHAR, "
				+ DataModel.TablePublicAccount.INTRODUCT + " VARCHAR, "
				+ DataModel.TablePublicAccount.JOINED + " VARCHAR, "
				+ DataModel.TablePublicAccount.NAME + " VARCHAR"
				+ ")";
		
		db.execSQL(cmdCreateTable);
	}
	
	/**
	 * Branch table keyed by BRANCH_ID, with the parent kept as another branch id in text.
	 */
	private void createBranchTable(SQLiteDatabase db) {
		
		final String cmdCreateTable = "create table if not exists " + DataModel.TableBranch.TABLE_NAME 
				+ "("
				+ DataModel.TableBranch.BRANCH_ID + " VARCHAR PRIMARY KEY  NOT NULL,"
				+ DataModel.TableBranch.HAVE_DOWNLOAD + " VARCHAR, "
				+ DataModel.TableBranch.IS_SECRECY + " VARCHAR, "
				+ DataModel.TableBranch.NAME + " VARCHAR, "
				+ DataModel.TableBranch.PARENT_ID + " VARCHAR, "
				+ DataModel.TableBranch.SERVER_ID + " VARCHAR"
				+ ")";
		
		db.execSQL(cmdCreateTable);
	}
	
	/**
	 * Address book group table keyed by GROUP_ID.
	 */
	private void createAddrBookGroupTable(SQLiteDatabase db) {
		
		final String cmdCreateTable = "create table if not exists " + DataModel.TableAddrBookGroup.TABLE_NAME 
				+ "("
				+ DataModel.TableAddrBookGroup.GROUP_ID + " VARCHAR PRIMARY KEY  NOT NULL,"
				+ DataModel.TableAddrBookGroup.GROUP_NAME + " VARCHAR, "
				+ DataModel.TableAddrBookGroup.LOGIN_NAME + " VARCHAR, "
				+ DataModel.TableAddrBookGroup.PARENT_ID + " VARCHAR, "
				+ DataModel.TableAddrBookGroup.STATE + " VARCHAR"
				+ ")";
		
		db.execSQL(cmdCreateTable);
	}
	
	/**
	 * Group table; JOINED is declared BOOL, which SQLite gives NUMERIC affinity, while USER_COUNT
	 * stays VARCHAR and sorts as text.
	 */
	private void createGroupTable(SQLiteDatabase db) {
		
		final String cmdCreateTable = "create table if not exists " + DataModel.TableGroup.TABLE_NAME 
				+ "("
				+ DataModel.TableGroup.GROUP_ID + " VARCHAR PRIMARY KEY  NOT NULL,"
				+ DataModel.TableGroup.CREATE_TIME + " VARCHAR, "
				+ DataModel.TableGroup.IMG_URL + " VARCHAR, "
				+ DataModel.TableGroup.INTRODUCE + " VARCHAR, "
				+ DataModel.TableGroup.MODIFY_TIME + " VARCHAR, "
				+ DataModel.TableGroup.NAME + " VARCHAR, "
				+ DataModel.TableGroup.NOTICE + " VARCHAR, "
				+ DataModel.TableGroup.SECTION_NUMBER + " VARCHAR, "
				+ DataModel.TableGroup.USER_COUNT + " VARCHAR, "
				+ DataModel.TableGroup.JOINED + " BOOL, "
				+ DataModel.TableGroup.TYPE + " VARCHAR, "
				+ DataModel.TableGroup.REMARK + " VARCHAR"
				+ ")";
		
		db.execSQL(cmdCreateTable);
	}
	
	/**
	 * Single chat message table keyed by packet id; message type, send status and system flag are
	 * INTEGER.
	 */
	private void createSingleChatTable(SQLiteDatabase db) {
		
		final String cmdCreateTable = "create table if not exists " + DataModel.TableSingleChatMessage.TABLE_NAME
				+ "("
				+ DataModel.TableSingleChatMessage.PACKET_ID + " VARCHAR PRIMARY KEY  NOT NULL,"
				+ DataModel.TableSingleChatMessage.MESSAGE_CONTENT + " VARCHAR, "
				+ DataModel.TableSingleChatMessage.MESSAGE_CONTENT_TYPE + " VARCHAR, "
				+ DataModel.TableSingleChatMessage.MESSAGE_DATE + " VARCHAR, "
				+ DataModel.TableSingleChatMessage.MESSAGE_TYPE + " INTEGER, "
				+ DataModel.TableSingleChatMessage.MESSAGE_ID + " VARCHAR, "
				+ DataModel.TableSingleChatMessage.SEND_MESSAGE_STATUS + " INTEGER, "
				+ DataModel.TableSingleChatMessage.IS_SYSTEM + " INTEGER, "
				+ DataModel.TableSingleChatMessage.TELREREX_ID + " VARCHAR"
				+ ")";
		db.execSQL(cmdCreateTable);
	}
	
	/**
	 * Group chat message table keyed by packet id; it adds the sender and group_id columns, and
	 * INTEGER columns match the single chat table.
	 */
	private void createGroupChatTable(SQLiteDatabase db) {
		
		final String cmdCreateTable = "create table if not exists " + DataModel.TableGroupChatMessage.TABLE_NAME
				+ "("
				+ DataModel.TableGroupChatMessage.PACKET_ID + " VARCHAR PRIMARY KEY  NOT NULL,"
				+ DataModel.TableGroupChatMessage.MESSAGE_CONTENT + " VARCHAR, "
				+ DataModel.TableGroupChatMessage.MESSAGE_CONTENT_TYPE + " VARCHAR, "
				+ DataModel.TableGroupChatMessage.MESSAGE_DATE + " VARCHAR, "
				+ DataModel.TableGroupChatMessage.MESSAGE_TYPE + " INTEGER, "
				+ DataModel.TableGroupChatMessage.MESSAGE_ID + " VARCHAR, "
				+ DataModel.TableGroupChatMessage.SEND_MESSAGE_STATUS + " INTEGER, "
				+ DataModel.TableGroupChatMessage.MESSAGE_FROM + " VARCHAR, "
				+ DataModel.TableGroupChatMessage.IS_SYSTEM + " INTEGER, "
				+ DataModel.TableGroupChatMessage.GROUP_ID + " VARCHAR"
				+ ")";
		
		// execSQL throws SQLException on a malformed statement, which aborts onCreate and the
		// database open that triggered it.
		db.execSQL(cmdCreateTable);
	}
	
}
