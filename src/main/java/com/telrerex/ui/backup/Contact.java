package com.telrerex.ui.backup;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 一张名片(vCard 2.1)：解析、写入手机通讯录、从手机通讯录读取、生成vCard
 */
public class Contact {

	private static final String TAG = "Contact";
	static final String NL = "\r\n";

	/** 姓名 */
	public static class PeopleData {
		public String displayName;

		public PeopleData() {
		}
	}

	/** 电话、邮箱或地址的一行 */
	public static class RowData {
		int type;
		String data;
		boolean preferred;

		public RowData(int type, String data, boolean preferred) {
			this.type = type;
			this.data = data;
			this.preferred = preferred;
		}
	}

	private PeopleData people = new PeopleData();
	private List<RowData> phones = new ArrayList<RowData>();
	private List<RowData> emails = new ArrayList<RowData>();
	private List<RowData> addresses = new ArrayList<RowData>();
	/**
	 * Bytes consumed by the last parseVCard call, including lines skipped before BEGIN:VCARD.
	 */
	private long parseLen;

	public Contact() {
	}

	/**
	 * Runs before every parse or phone read, so one Contact can be reused for several cards
	 * without mixing their rows.
	 */
	private void reset() {
		people = new PeopleData();
		phones.clear();
		emails.clear();
		addresses.clear();
		parseLen = 0;
	}

	/**
	 * 上一次parseVCard读取的字节数
	 */
	public long getParseLen() {
		return parseLen;
	}

	/**
	 * 从流中读取下一张名片
	 * @return 本张名片读取的字节数，没有更多名片时返回-1
	 */
	public long parseVCard(BufferedReader vCard) throws IOException {
		reset();
		String line;
		boolean begin = false;
		// Lines before BEGIN:VCARD are skipped but still counted in parseLen.
		while ((line = vCard.readLine()) != null) {
			parseLen += lineLen(line);
			if ("BEGIN:VCARD".equalsIgnoreCase(line.trim())) {
				begin = true;
				break;
			}
		}
		if (!begin) {
			// No further card in the stream; parseLen still holds the bytes of the skipped lines.
			return -1;
		}
		// A property is held until the next unfolded line, so all its continuation lines are
		// joined before handleProperty sees it.
		String prop = null;
		while ((line = vCard.readLine()) != null) {
			parseLen += lineLen(line);
			// 以空格或tab开头的是上一行的折行
			if (line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
				if (prop != null) {
					// Only the leading space or tab is dropped; a continuation line before any
					// property is ignored.
					prop += line.substring(1);
				}
				continue;
			}
			if (prop != null) {
				handleProperty(prop);
				prop = null;
			}
			if ("END:VCARD".equalsIgnoreCase(line.trim())) {
				break;
			}
			prop = line;
		}
		// Reached when the stream ends without END:VCARD; the pending property is still kept.
		if (prop != null) {
			handleProperty(prop);
		}
		return parseLen;
	}

	/**
	 * Counts UTF-8 bytes plus 2 for a CRLF line end, e.g. "TEL:123" gives 7 + 2 = 9.
	 */
	private static long lineLen(String line) {
		try {
			return line.getBytes("UTF-8").length + 2;
		} catch (java.io.UnsupportedEncodingException e) {
			return line.length() + 2;
		}
	}

	private void handleProperty(String line) {
		int idx = line.indexOf(':');
		// Lines with no colon, or with the colon first, have no property name and are ignored.
		if (idx <= 0) {
			return;
		}
		String[] head = line.substring(0, idx).split(";");
		// Only the first colon splits, so the value may itself contain colons.
		String value = line.substring(idx + 1);
		String name = head[0].toUpperCase();
		if (name.indexOf('.') >= 0) { // item1.TEL
			name = name.substring(name.lastIndexOf('.') + 1);
		}
		List<String> params = new ArrayList<String>();
		// Both "TYPE=WORK,VOICE" and a bare ";WORK;VOICE" give the params WORK and VOICE.
		for (int i = 1; i < head.length; i++) {
			String p = head[i].toUpperCase();
			if (p.startsWith("TYPE=")) {
				p = p.substring(5);
			}
			for (String t : p.split(",")) {
				params.add(t.trim());
			}
		}
		boolean pref = params.contains("PREF");

		if ("FN".equals(name)) {
			people.displayName = unescape(value);
		} else if ("N".equals(name)) {
			// N only fills the name while no FN has been seen; an FN that comes later still
			// overwrites it.
			if (people.displayName == null || people.displayName.length() == 0) {
				// Family and given names are joined without a space, e.g. "Zhang;San;;;" gives
				// "ZhangSan".
				String[] parts = value.split(";");
				StringBuilder sb = new StringBuilder();
				if (parts.length > 0) {
					sb.append(unescape(parts[0])); // 姓
				}
				if (parts.length > 1) {
					sb.append(unescape(parts[1])); // 名
				}
				people.displayName = sb.toString();
			}
		} else if ("TEL".equals(name)) {
			if (value.trim().length() == 0) {
				return;
			}
			int type;
			// Checked in this order, so CELL wins over FAX or WORK; a number with no known param,
			// such as only VOICE, is stored as mobile.
			if (params.contains("CELL")) {
				type = Phone.TYPE_MOBILE;
			} else if (params.contains("FAX")) {
				// FAX without WORK is stored as a home fax.
				type = params.contains("WORK") ? Phone.TYPE_FAX_WORK : Phone.TYPE_FAX_HOME;
			} else if (params.contains("PAGER")) {
				type = Phone.TYPE_PAGER;
			} else if (params.contains("WORK")) {
				type = Phone.TYPE_WORK;
			} else if (params.contains("HOME")) {
				type = Phone.TYPE_HOME;
			} else {
				type = Phone.TYPE_MOBILE;
			}
			phones.add(new RowData(type, value.trim(), pref));
		} else if ("EMAIL".equals(name)) {
			if (value.trim().length() == 0) {
				return;
			}
			int type;
			if (params.contains("HOME")) {
				type = Email.TYPE_HOME;
			} else if (params.contains("WORK")) {
				type = Email.TYPE_WORK;
			} else {
				type = Email.TYPE_OTHER;
			}
			emails.add(new RowData(type, value.trim(), pref));
		} else if ("ADR".equals(name)) {
			StringBuilder sb = new StringBuilder();
			// Splits only on semicolons not preceded by a backslash and drops empty parts, e.g.
			// ";;1 Main St;Town;;123;" gives "1 Main St Town 123".
			for (String part : value.split("(?<!\\\\);")) { // 各部分以空格连成一行
				if (part.trim().length() > 0) {
					sb.append(sb.length() > 0 ? " " : "").append(unescape(part.trim()));
				}
			}
			if (sb.length() > 0) {
				addresses.add(new RowData(params.contains("HOME") ? StructuredPostal.TYPE_HOME
						: params.contains("WORK") ? StructuredPostal.TYPE_WORK : StructuredPostal.TYPE_OTHER, sb.toString(), pref));
			}
		}
	}

	/**
	 * 把解析出的名片写入手机通讯录
	 * @param rawContactId 追加到已有联系人，0为新建联系人
	 * @return 联系人的rawContactId，失败返回-1
	 */
	public long addContact(Context context, long rawContactId) {
		// Returns -1 without touching the provider when the card has no name and no rows.
		boolean hasName = people.displayName != null && people.displayName.length() > 0;
		if (!hasName && phones.isEmpty() && emails.isEmpty() && addresses.isEmpty()) {
			return -1;
		}
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Any id of 0 or below creates a new raw contact.
		boolean create = rawContactId <= 0;
		if (create) {
			// This insert must stay the first operation: dataInsert refers back to index 0, and
			// the new id is read from results[0].
			ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, null)
					.withValue(RawContacts.ACCOUNT_NAME, null)
					.build());
		}
		if (hasName) {
			ops.add(dataInsert(create, rawContactId)
					.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.DISPLAY_NAME, people.displayName)
					.build());
		}
		for (RowData row : phones) {
			ops.add(dataInsert(create, rawContactId)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, row.data)
					.withValue(Phone.TYPE, row.type)
					.withValue(Data.IS_PRIMARY, row.preferred ? 1 : 0)
					.build());
		}
		for (RowData row : emails) {
			ops.add(dataInsert(create, rawContactId)
					.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
					.withValue(Email.DATA, row.data)
					.withValue(Email.TYPE, row.type)
					.withValue(Data.IS_PRIMARY, row.preferred ? 1 : 0)
					.build());
		}
		for (RowData row : addresses) {
			ops.add(dataInsert(create, rawContactId)
					.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(StructuredPostal.FORMATTED_ADDRESS, row.data)
					.withValue(StructuredPostal.TYPE, row.type)
					.withValue(Data.IS_PRIMARY, row.preferred ? 1 : 0)
					.build());
		}
		try {
			ContentProviderResult[] results = context.getContentResolver()
					.applyBatch(ContactsContract.AUTHORITY, ops);
			if (create) {
				return ContentUris.parseId(results[0].uri);
			}
			return rawContactId;
		} catch (Exception e) {
			// Any failure of the batch is logged and reported as -1.
			Log.e(TAG, "addContact failed: " + e.getMessage());
			return -1;
		}
	}

	private static ContentProviderOperation.Builder dataInsert(boolean create, long rawContactId) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
		if (create) {
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
		} else {
			builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
		}
		return builder;
	}

	/**
	 * 从手机通讯录读取一个联系人
	 * @param id ContactsContract.Contacts._ID
	 */
	public void getContactInfoFromPhone(String id, ContentResolver cResolver) {
		reset();
		Cursor c = cResolver.query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts.DISPLAY_NAME },
				ContactsContract.Contacts._ID + "=?", new String[] { id }, null);
		// A null cursor leaves that part empty instead of failing.
		if (c != null) {
			if (c.moveToFirst()) {
				people.displayName = c.getString(0);
			}
			c.close();
		}
		c = cResolver.query(Phone.CONTENT_URI,
				new String[] { Phone.NUMBER, Phone.TYPE, Data.IS_PRIMARY },
				Phone.CONTACT_ID + "=?", new String[] { id }, null);
		if (c != null) {
			while (c.moveToNext()) {
				phones.add(new RowData(c.getInt(1), c.getString(0), c.getInt(2) != 0));
			}
			c.close();
		}
		c = cResolver.query(Email.CONTENT_URI,
				new String[] { Email.DATA, Email.TYPE, Data.IS_PRIMARY },
				Email.CONTACT_ID + "=?", new String[] { id }, null);
		if (c != null) {
			while (c.moveToNext()) {
				emails.add(new RowData(c.getInt(1), c.getString(0), c.getInt(2) != 0));
			}
			c.close();
		}
	}

	/**
	 * 生成一张vCard
	 */
	public void writeVCard(Appendable vCardBuff) throws IOException {
		vCardBuff.append("BEGIN:VCARD").append(NL);
		vCardBuff.append("VERSION:2.1").append(NL);
		formatPeople(vCardBuff, people);
		for (RowData row : emails) {
			formatEmail(vCardBuff, row);
		}
		for (RowData row : phones) {
			formatPhone(vCardBuff, row);
		}
		vCardBuff.append("END:VCARD").append(NL);
	}

	/** N 和 FN 行 */
	public static void formatPeople(Appendable vCardBuff, PeopleData people) throws IOException {
		if (people == null || people.displayName == null || people.displayName.length() == 0) {
			return;
		}
		String name = escape(people.displayName);
		// The whole name goes into the family field of N; FN follows with the same name, so
		// parsing it back takes the name from FN.
		vCardBuff.append("N;CHARSET=UTF-8:").append(name).append(";;;;").append(NL);
		vCardBuff.append("FN;CHARSET=UTF-8:").append(name).append(NL);
	}

	/** EMAIL 行 */
	public static void formatEmail(Appendable vCardBuff, RowData email) throws IOException {
		if (email.data == null || email.data.length() == 0) {
			return;
		}
		// The address is written as stored, without escape.
		vCardBuff.append("EMAIL;INTERNET");
		if (email.type == Email.TYPE_HOME) {
			vCardBuff.append(";HOME");
		} else if (email.type == Email.TYPE_WORK) {
			vCardBuff.append(";WORK");
		}
		if (email.preferred) {
			vCardBuff.append(";PREF");
		}
		vCardBuff.append(':').append(email.data).append(NL);
	}

	/** TEL 行 */
	public static void formatPhone(Appendable vCardBuff, RowData phone) throws IOException {
		if (phone.data == null || phone.data.length() == 0) {
			return;
		}
		vCardBuff.append("TEL");
		switch (phone.type) {
		case Phone.TYPE_HOME:
			vCardBuff.append(";HOME;VOICE");
			break;
		case Phone.TYPE_MOBILE:
			vCardBuff.append(";CELL");
			break;
		case Phone.TYPE_WORK:
			vCardBuff.append(";WORK;VOICE");
			break;
		case Phone.TYPE_FAX_WORK:
			vCardBuff.append(";WORK;FAX");
			break;
		case Phone.TYPE_FAX_HOME:
			vCardBuff.append(";HOME;FAX");
			break;
		case Phone.TYPE_PAGER:
			vCardBuff.append(";PAGER");
			break;
		// Types not listed are written as VOICE, which parseVCard reads back as TYPE_MOBILE.
		default:
			vCardBuff.append(";VOICE");
			break;
		}
		if (phone.preferred) {
			vCardBuff.append(";PREF");
		}
		vCardBuff.append(':').append(phone.data).append(NL);
	}

	/** ADR 行，地址写在街道一栏 */
	public static void formatAddress(Appendable vCardBuff, RowData address) throws IOException {
		if (address.data == null || address.data.length() == 0) {
			return;
		}
		vCardBuff.append("ADR");
		if (address.type == StructuredPostal.TYPE_HOME) {
			vCardBuff.append(";HOME");
		} else if (address.type == StructuredPostal.TYPE_WORK) {
			vCardBuff.append(";WORK");
		}
		// The empty PO box and extended fields come first, so the text lands in the street field;
		// parsing joins non-empty fields and gets it back.
		vCardBuff.append(";CHARSET=UTF-8:;;").append(escape(address.data)).append(";;;;").append(NL);
	}

	private static String escape(String s) {
		// Backslashes are doubled first so those added for ";" and "," are not doubled again; CR
		// is dropped and LF becomes "\n".
		return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
				.replace("\r", "").replace("\n", "\\n");
	}

	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// A backslash takes the next character literally, with n or N giving a newline; a
			// trailing lone backslash is kept, e.g. "a\;b" gives "a;b".
			if (ch == '\\' && i + 1 < s.length()) {
				char next = s.charAt(++i);
				sb.append(next == 'n' || next == 'N' ? '\n' : next);
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
