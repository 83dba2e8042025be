package com.telrerex.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读取手机通讯录，生成JSON数组：
 * [{"name":..,"phone":[{"type":..,"phone":..}],"email":[{"type":..,"email":..}],
 *   "address":[{"addressType":..,"address":..}]}]
 */
public class ContactCollector {
	private static final String TAG = "TelreRex-ContactCollector";
	private Context mContext;

	public ContactCollector(Context context) {
		mContext = context;
	}

	public String getContacts() {
		Map<Long, JSONObject> contacts = new LinkedHashMap<Long, JSONObject>();
		ContentResolver resolver = mContext.getContentResolver();
		String[] projection = new String[] { Data.CONTACT_ID, Data.MIMETYPE,
				Data.DISPLAY_NAME, Data.DATA1, Data.DATA2 };
		String selection = Data.MIMETYPE + " IN (?,?,?,?)";
		String[] args = new String[] { StructuredName.CONTENT_ITEM_TYPE,
				Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE,
				StructuredPostal.CONTENT_ITEM_TYPE };
		Cursor cursor = null;
		try {
			cursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection,
					selection, args, Data.CONTACT_ID + " ASC");
			if (cursor != null) {
				int idIndex = cursor.getColumnIndex(Data.CONTACT_ID);
				int mimeIndex = cursor.getColumnIndex(Data.MIMETYPE);
				int nameIndex = cursor.getColumnIndex(Data.DISPLAY_NAME);
				int data1Index = cursor.getColumnIndex(Data.DATA1);
				int data2Index = cursor.getColumnIndex(Data.DATA2);
				while (cursor.moveToNext()) {
					long id = cursor.getLong(idIndex);
					String mime = cursor.getString(mimeIndex);
					String data1 = notNull(cursor.getString(data1Index));
					String data2 = notNull(cursor.getString(data2Index));

					JSONObject contact = contacts.get(id);
					if (contact == null) {
						contact = new JSONObject();
						contact.put("name", notNull(cursor.getString(nameIndex)));
						contact.put("phone", new JSONArray());
						contact.put("email", new JSONArray());
						contact.put("address", new JSONArray());
						contacts.put(id, contact);
					}

					if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
						if (contact.optString("name").length() == 0) {
							contact.put("name", data1);
						}
					} else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
						JSONObject phone = new JSONObject();
						phone.put("type", data2);
						phone.put("phone", data1);
						contact.getJSONArray("phone").put(phone);
					} else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
						JSONObject email = new JSONObject();
						email.put("type", data2);
						email.put("email", data1);
						contact.getJSONArray("email").put(email);
					} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
						JSONObject address = new JSONObject();
						address.put("addressType", data2);
						address.put("address", data1);
						contact.getJSONArray("address").put(address);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		JSONArray array = new JSONArray();
		for (JSONObject contact : contacts.values()) {
			array.put(contact);
		}
		LogX.trace(TAG, "contacts: " + array.length());
		return array.toString();
	}

	private static String notNull(String s) {
		return s == null ? "" : s;
	}
}
