/*
 * Looks up and caches user details for a chat view and shows their portraits. setDefaultLoginName
 * asks the manager for a user's info. When handleEvent gets response event 21, the JSON "data"
 * object is parsed with Jackson into a UserInfoVeiw, copied into an AddrBookItem, saved through
 * the database helper and then passed to setHeader. mTelreRexManager is assigned only by
 * setTelreRexManager, so that setter has to run before any non-empty login name is set. findAvatar
 * and jump2PersonDetail read only the local address book.
 */
package com.telrerex.view.chatview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.alrarex.its.R;
import com.telrerex.contacts.ContactDetailActivity;
import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.model.UserInfoVeiw;
import com.telrerex.server.TelreRexListener;
import com.telrerex.server.TelreRexManager;
import com.telrerex.server.response.AlaResponse;
import com.telrerex.util.BitmapHelp;
import com.telrerex.util.LogX;
import com.telrerex.vo.AddrBookItem;
import com.telrerex.vo.JsonResponse;

import java.util.ArrayList;
import java.util.Date;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatView implements TelreRexListener {
	public static final String TAG = "TelreRex-ChatView";
	private final int FILE_NOT_EXIST = 1, CANCEL_PROGRESS = 2;
	public Context ctx;
	public Context mContext;
	public ImageView userPortrait;
	public String defaultLoginName;
	public Date date;
	public String avator;
	public static final int LOCKED = 1;
	protected TelreRexCommonDbHelper mdbHelp;
	public ChatAdapter chatAdapter;
	public BitmapUtils bitmapUtils;
	private ProgressDialog progressDialog;
	private TelreRexManager mTelreRexManager;

	public ChatView(Context mContext, ChatAdapter caChatAdapter) {
		this.mContext = mContext;
		this.chatAdapter = caChatAdapter;
		// The shared BitmapUtils instance is built from the application context rather than the
		// activity context, and it is configured before first use.
		this.bitmapUtils = BitmapHelp.getBitmapUtils(mContext
				.getApplicationContext());
		// 默认加载中的图片
		bitmapUtils.configDefaultLoadingImage(R.drawable.default_portrait);
		// 加载失败显示的图片
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.default_portrait);
		// 图片配置
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		mdbHelp = new TelreRexCommonDbHelper(mContext);

	}

	/**
	 * A null or empty avatar is only stored, and the image is left alone; otherwise userPortrait
	 * must already be assigned.
	 */
	public void setAvator(String avator) {
		this.avator = avator;
		if (avator != null && avator.length() > 0)
			bitmapUtils.display(userPortrait, avator);
	}
	/**
	 * Matches on the defaultLoginName column and returns the first row's avatar, or null when
	 * there are no rows. Quotes are doubled to stay inside the SQL literal, so o'neil becomes
	 * o''neil, and a null name becomes the text null.
	 */
	public String findAvatar(String defaultLoginName) {
		ArrayList<AddrBookItem> addrBookItems = (ArrayList<AddrBookItem>) mdbHelp.findAddrBook("defaultLoginName = '"
				+ String.valueOf(defaultLoginName).replace("'", "''") + "'");
		if (addrBookItems.size() > 0) {
			AddrBookItem addrBookItem = addrBookItems.get(0);
			return addrBookItem.avatar;
		}
		return null;
	}
	

	/**
	 * Stores the name and, only when it is non-empty, requests that user's info from the manager.
	 */
	public void setDefaultLoginName(String defaultLoginName) {
		this.defaultLoginName = defaultLoginName;
		if (defaultLoginName != null && defaultLoginName.length() > 0)
			mTelreRexManager.getUserInfoByLoginName(defaultLoginName);

	}

	/**
	 * Unlike findAvatar, this matches on the loginName column. It opens ContactDetailActivity with
	 * the first row under the extra "contact", and does nothing when no row matches.
	 */
	public void jump2PersonDetail(String defaultLoginName) {
		ArrayList<AddrBookItem> addrBookItems = (ArrayList<AddrBookItem>) mdbHelp
				.findAddrBook("loginName = '"
						+ String.valueOf(defaultLoginName).replace("'", "''") + "'");
		if (addrBookItems.size() > 0) {
			AddrBookItem addrBookItem = addrBookItems.get(0);
			Bundle bundle = new Bundle();
			bundle.putSerializable("contact", addrBookItem);
			Intent intent = new Intent();
			intent.setClass(mContext, ContactDetailActivity.class);
			intent.putExtras(bundle);
			mContext.startActivity(intent);
		}

	}

	public TelreRexManager getTelreRexManager() {
		return mTelreRexManager;
	}
	public void setTelreRexManager(TelreRexManager mTelreRexManager) {
		this.mTelreRexManager = mTelreRexManager;
	}
	
	/**
	 * Does nothing for a null response. A missing "data" object raises a JSONException, which is
	 * caught and printed. A parse that yields null stops before anything is saved.
	 */
	public void handleGetUserInfo(JsonResponse jr) {
		if (jr != null)
			LogX.trace(TAG, jr.toString());
		if (jr != null) {
			try {
				JSONObject result = jr.getJSONObject("data");
				UserInfoVeiw uv = parseUserInfo(result.toString());
				if (uv == null) {
					return;
				}
				AddrBookItem addrBookItem = new AddrBookItem();
				addrBookItem.displayName = uv.getDisplayName();
				addrBookItem.signature = uv.getSignature();
				addrBookItem.telephone = uv.getTelephone();
				addrBookItem.cellTelephone = uv.getCellphone();
				addrBookItem.email = uv.getEmail();
				// Both login columns get the default login name, so rows saved here can be found
				// by findAvatar and by jump2PersonDetail.
				addrBookItem.loginName = uv.getDefaultLoginName();
				addrBookItem.defaultLoginName = uv.getDefaultLoginName();
				// Concatenating with an empty string turns the numeric id into the string the item
				// stores.
				addrBookItem.addrBookID = uv.getId() + "";
				addrBookItem.avatar = uv.getAvatar();
				mdbHelp.addAddressBookItem(addrBookItem);
				setHeader(uv.getAvatar());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Empty here; it receives the avatar of each user info that has just been saved.
	 */
	public void setHeader(String avatar) {
		
	}
	/**
	 * Any parse exception is printed and yields null, which callers treat as "nothing to save".
	 */
	private UserInfoVeiw parseUserInfo(String response) {
		UserInfoVeiw userInfo = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			userInfo = mapper.readValue(response, UserInfoVeiw.class);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return userInfo;
	}

	/**
	 * Dispatches on the response's own event code rather than on evt, and alaResponse must be
	 * non-null. Only code 21, the user info reply, is handled; the rest are ignored.
	 */
	@Override
	public void handleEvent(int evt, AlaResponse alaResponse) {
		int responseEvent = alaResponse.getResponseEvent();
		JsonResponse jr = alaResponse.getResponseContent();
		switch (responseEvent) {
		// user info response
		case 21:
			handleGetUserInfo(jr);
			break;

		default:
			break;
		}
	}

}
