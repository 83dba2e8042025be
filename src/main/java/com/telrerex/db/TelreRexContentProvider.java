package com.telrerex.db;

import java.util.List;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class TelreRexContentProvider extends ContentProvider {
	
	/**
	 * Null until the first CRUD call, and null again after resetDatabase; each method fetches it
	 * before opening a database.
	 */
	private SQLiteOpenHelper mOpenHelper;
	
	/**
	 * Offset separating whole-table codes (0 to 10) from single-row codes (40 to 50), and the
	 * modulus that maps either back to a TABLE_NAMES index; it must stay larger than the table
	 * count.
	 */
	private static final int MAX_TABLES_COUNT = 40;
	
	/**
	 * Closes the current helper and drops it, so the next CRUD call calls
	 * TelreRexDBHelper.getInstance again.
	 */
	public void resetDatabase() {
		mOpenHelper.close();
		mOpenHelper = null;
	}
	/**
	 * These codes double as TABLE_NAMES indexes, so their values must follow the array's order.
	 */
	private static final int URI_MATCH_TABLE_ADDR_BOOK = 0;
	private static final int URI_MATCH_TABLE_NEWS = 1;
	private static final int URI_MATCH_TABLE_SMS = 2;
	private static final int URI_MATCH_TABLE_MAIL = 3;
	private static final int URI_MATCH_TABLE_PUBLIC_ACCOUNT = 4;
	private static final int URI_MATCH_TABLE_BRANCH = 5;
	private static final int URI_MATCH_TABLE_ADDR_BOOK_GROUP = 6;
	private static final int URI_MATCH_TABLE_GROUP = 7;
	private static final int URI_MATCH_TABLE_CHAT_LOG = 8;
	private static final int URI_MATCH_TABLE_SINGLE_CHAT_MESSAGE = 9;
	private static final int URI_MATCH_TABLE_GROUP_CHAT_MESSAGE = 10;
	
	/**
	 * Single-row codes: table_sms/7 matches 2 + 40 = 42, and 42 % 40 = 2 selects table_sms again.
	 */
	private static final int URI_MATCH_TABLE_ADDR_BOOK_ID = URI_MATCH_TABLE_ADDR_BOOK + MAX_TABLES_COUNT;
	private static final int URI_MATCH_TABLE_NEWS_ID = URI_MATCH_TABLE_NEWS + MAX_TABLES_COUNT;
	private static final int URI_MATCH_TABLE_SMS_ID = URI_MATCH_TABLE_SMS + MAX_TABLES_COUNT;
	private static final int URI_MATCH_TABLE_MAIL_ID = URI_MATCH_TABLE_MAIL + MAX_TABLES_COUNT;
	private static final int URI_MATCH_TABLE_PUBLIC_ACCOUNT_ID = URI_MATCH_TABLE_PUBLIC_ACCOUNT + MAX_TABLES_COUNT;
	private static final int URI_MATCH_TABLE_BRANCH_ID = URI_MATCH_TABLE_BRANCH + MAX_TABLES_COUNT;
	private static final int URI_MATCH_TABLE_ADDR_BOOK_GROUP_ID = URI_MATCH_TABLE_ADDR_BOOK_GROUP + MAX_TABLES_COUNT;
	private static final int URI_MATCH_TABLE_GROUP_ID = URI_MATCH_TABLE_GROUP + MAX_TABLES_COUNT;
	private static final int URI_MATCH_TABLE_CHAT_LOG_ID = URI_MATCH_TABLE_CHAT_LOG + MAX_TABLES_COUNT;
	private static final int URI_MATCH_TABLE_SINGLE_CHAT_MESSAGE_ID = URI_MATCH_TABLE_SINGLE_CHAT_MESSAGE + MAX_TABLES_COUNT;
	private static final int URI_MATCH_TABLE_GROUP_CHAT_MESSAGE_ID = URI_MATCH_TABLE_GROUP_CHAT_MESSAGE + MAX_TABLES_COUNT;		

	private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	/**
	 * Order must match the URI_MATCH_TABLE_* values, since entries are looked up by those codes.
	 */
	private static final String[] TABLE_NAMES = 
			new String[] { 
			DataModel.TableAddrBook.TABLE_NAME, 
			DataModel.TableNews.TABLE_NAME, 
			DataModel.TableSms.TABLE_NAME,  
			DataModel.TableMail.TABLE_NAME,
			DataModel.TablePublicAccount.TABLE_NAME,
			DataModel.TableBranch.TABLE_NAME,
			DataModel.TableAddrBookGroup.TABLE_NAME,
			DataModel.TableGroup.TABLE_NAME,
			DataModel.TableChatLog.TABLE_NAME,
			DataModel.TableSingleChatMessage.TABLE_NAME,
			DataModel.TableGroupChatMessage.TABLE_NAME
			};
	
	static {
		// The # wildcard matches one numeric path segment, so table_addr_book/12 matches but
		// table_addr_book/abc yields NO_MATCH.
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_ADDR_BOOK], URI_MATCH_TABLE_ADDR_BOOK);
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_ADDR_BOOK]+"/#", URI_MATCH_TABLE_ADDR_BOOK_ID);
		
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_NEWS], URI_MATCH_TABLE_NEWS);
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_NEWS]+"/#", URI_MATCH_TABLE_NEWS_ID);
		
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_SMS], URI_MATCH_TABLE_SMS);
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_SMS]+"/#", URI_MATCH_TABLE_SMS_ID);
		
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_MAIL], URI_MATCH_TABLE_MAIL);
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_MAIL]+"/#", URI_MATCH_TABLE_MAIL_ID);
		
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_PUBLIC_ACCOUNT], URI_MATCH_TABLE_PUBLIC_ACCOUNT);
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_PUBLIC_ACCOUNT]+"/#", URI_MATCH_TABLE_PUBLIC_ACCOUNT_ID);
		
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_BRANCH], URI_MATCH_TABLE_BRANCH);
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_BRANCH]+"/#", URI_MATCH_TABLE_BRANCH_ID);
		
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_ADDR_BOOK_GROUP], URI_MATCH_TABLE_ADDR_BOOK_GROUP);
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_ADDR_BOOK_GROUP]+"/#", URI_MATCH_TABLE_ADDR_BOOK_GROUP_ID);
		
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_GROUP], URI_MATCH_TABLE_GROUP);
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_GROUP]+"/#", URI_MATCH_TABLE_GROUP_ID);
		
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_CHAT_LOG], URI_MATCH_TABLE_CHAT_LOG);
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_CHAT_LOG]+"/#", URI_MATCH_TABLE_CHAT_LOG_ID);
		
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_SINGLE_CHAT_MESSAGE], URI_MATCH_TABLE_SINGLE_CHAT_MESSAGE);
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_SINGLE_CHAT_MESSAGE]+"/#", URI_MATCH_TABLE_SINGLE_CHAT_MESSAGE_ID);
		
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_GROUP_CHAT_MESSAGE], URI_MATCH_TABLE_GROUP_CHAT_MESSAGE);
		mUriMatcher.addURI("com.telrerex", TABLE_NAMES[URI_MATCH_TABLE_GROUP_CHAT_MESSAGE]+"/#", URI_MATCH_TABLE_GROUP_CHAT_MESSAGE_ID);
	}

	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		
		// NO_MATCH is -1, so an unknown URI has to be rejected before the modulus and array
		// lookup.
		int matchRt = mUriMatcher.match(uri);
		RuntimeException e = null;
		switch (matchRt) {
		case UriMatcher.NO_MATCH:
			e = new IllegalArgumentException("Unknown URL");
			break;
		}
		if (e != null) {
			throw e;
		}

		if (mOpenHelper == null) {
			mOpenHelper = TelreRexDBHelper.getInstance(getContext());
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		
		ContentResolver cr = getContext().getContentResolver();
		
		// For table/7 with where "a = ?" the statement becomes "rowid = 7 AND (a = ?)"; the
		// parentheses keep an OR in the caller's clause from escaping the rowid test.
		if (matchRt >= MAX_TABLES_COUNT) {
			where = "rowid = " + uri.getPathSegments().get(1) + (where != null && where.length() > 0 ? " AND (" + where + ")" : "");
		}
		// Returns the number of rows removed; a null where removes every row of the table.
		int count = db.delete(TABLE_NAMES[matchRt % MAX_TABLES_COUNT],where,selectionArgs);
		// Observers are notified even when nothing was deleted.
		cr.notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Returns no MIME type for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		if (mOpenHelper == null) {
			mOpenHelper = TelreRexDBHelper.getInstance(getContext());
		}

		// The database is opened before the URI is checked, so an unknown URI still opens it
		// before throwing.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		int matchRt = mUriMatcher.match(uri);
        RuntimeException e = null;
        switch (matchRt) {
            case UriMatcher.NO_MATCH:
                e = new IllegalArgumentException("Unknown URL");
                break;
        }

        if (e != null) {
            throw e;
        }
        
        Uri rtUri = null;
        
        long rowid = 0;
        
        // SQLiteDatabase.insert returns -1 on failure, for example on a duplicate primary key,
        // since every table has a VARCHAR primary key.
        rowid = db.insert(TABLE_NAMES[matchRt % MAX_TABLES_COUNT], null, values);
        // Only a positive rowid counts as success; otherwise the method returns null and notifies
        // nobody.
        if (rowid > 0) {
        	rtUri = ContentUris.withAppendedId(uri, rowid);
        }
        
        if (rtUri != null) {
        	getContext().getContentResolver().notifyChange(rtUri, null);
		}
        
        return rtUri;
	}

	@Override
	public boolean onCreate() {
		// No database work happens here; the helper is fetched on first use, when TelreRexDBHelper
		// builds the file name from the login name.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		
		int matchRt =  mUriMatcher.match(uri);
		
		// Remains false, so the database query below runs for every matched URI.
		boolean isVtable = false;
		
		String table = UriMatcher.NO_MATCH == matchRt ? null : TABLE_NAMES[matchRt%MAX_TABLES_COUNT];
        
        RuntimeException e = null;
        switch (matchRt) {
            case UriMatcher.NO_MATCH:
                e = new IllegalArgumentException("Unknown URL");
                break;
        }

        if (e != null) {
            throw e;
        }
        
        Cursor cs = null;
        
	    if(!isVtable){
	    	
	    	 if (mOpenHelper == null) {
				 mOpenHelper = TelreRexDBHelper.getInstance(getContext());
			 }
	    	 
	    	 SQLiteDatabase db = mOpenHelper.getReadableDatabase();
	    	    
	    	 StringBuilder s = new StringBuilder();
	 		
	    	// Path segment 0 is the table name and segment 1 is the numeric id that the # pattern
	    	// guaranteed.
	    	if (matchRt >= MAX_TABLES_COUNT) {
				List<String> list = uri.getPathSegments();
				String id = list.get(1);
				s.append("rowid");
				s.append(" = ");
				s.append(id);
			}
	    	
	    	// The caller's selection is wrapped in parentheses and joined with AND after any rowid
	    	// condition.
	    	if(selection != null && selection.length() > 0){
				if(s.length() > 0){
					s.append(" AND ");
				}
				s.append('(');
				s.append(selection);
				s.append(')');
			}
	    	
	    	// When neither a row id nor a selection is given, the empty where string adds no WHERE
	    	// clause and every row is returned.
	    	cs = db.query(table, projection, s.toString(), selectionArgs,null, null, sortOrder,null);
	    	
	    	// Ties the cursor to this URI so that notifyChange calls from the write methods can
	    	// signal it to reload.
	    	cs.setNotificationUri(getContext().getContentResolver(), uri);
	    }

	    return cs;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
		
		if (mOpenHelper == null) {
			mOpenHelper = TelreRexDBHelper.getInstance(getContext());
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        
		int matchRt = mUriMatcher.match(uri);
        RuntimeException e = null;
        switch(matchRt) {
            case UriMatcher.NO_MATCH:
                e = new IllegalArgumentException("Unknown URL");
                break;
        }

        if (e != null) {
            throw e;
        }
        
        String selection = where;
        
        // Here the caller's clause comes first: "( a = ? ) AND rowid = 7"; selectionArgs still
        // bind to the placeholders in that clause.
        if (matchRt >= MAX_TABLES_COUNT) {
			StringBuilder s = new StringBuilder();
			if (selection != null && selection.length() > 0) {
				s.append("( ");
				s.append(selection);
				s.append(" ) AND ");
			}
			List<String> list = uri.getPathSegments();
			String id = list.get(1);
			s.append("rowid");
			s.append(" = ");
			s.append(id);
			selection = s.toString();
		}
        
        ContentResolver cr = getContext().getContentResolver();
        
        // Returns the number of rows changed; a null selection updates every row.
        int rt = db.update(TABLE_NAMES[matchRt % MAX_TABLES_COUNT], values, selection, selectionArgs);
        
        // Observers are notified even when the update changed no rows.
        cr.notifyChange(uri, null);
        
        return rt;
	}

}
