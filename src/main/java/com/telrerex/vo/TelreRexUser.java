/*
 * Holds the signed-in user's profile. Nickname and member id are backed by a UserPreference taken
 * from PreferenceFactory. Their setters write through to it, and their getters fall back to it
 * when the cached value is null or empty. All other fields live only in this object. clear resets
 * the two cached values and clears the preference, and isUserLogin goes through getMemberID.
 */
package com.telrerex.vo;

import com.telrerex.config.PreferenceFactory;
import com.telrerex.config.UserPreference;
import com.telrerex.util.LogX;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 用户信息
 *
 */
public class TelreRexUser {
	private UserPreference mPreference;

	private String mUserID;
	private String mLoginName;
	private String mBirthday;
	private String mEmail;
	private String mMobile;
	private String mNickName;
	private String mSex;
	private String mChangableMobile;
	private String mTelephone;
	private String mUdid;
	private String mUserName;
	private String mUserImage;
	private float mMoney;
	
	
	public TelreRexUser () {
	
		// Fetches the user preference store once per instance. The cast assumes the factory
		// returns a UserPreference for USER_PROPERTY.
		mPreference = (UserPreference) PreferenceFactory.get(PreferenceFactory.USER_PROPERTY);
	}
	
	public void clear() {
		// An empty value, like a null one, makes the getters reread the preference after it has
		// been cleared.
		mUserID = "";
		mNickName = "";
		mPreference.clear();
	}
	
	//UserPreference get nick name 
	public String getNickName() {
		// Lazy load: a null or empty cached nickname is replaced by the stored one on first read.
		if(mNickName == null || mNickName.equals("")){
			mNickName = mPreference.getNickName();
		}
		return mNickName;
	}
	//UserPreference modify nick name
	public void setNickName(String nickname) {
		mNickName = nickname;
		mPreference.setNickName(nickname);
	}

	//UserPreference get MemberID
	public String getMemberID() {
		if(mUserID == null || mUserID.equals("")){
			mUserID = mPreference.getMemberID();
		}
		return mUserID;
	}
	
	//UserPreference modify MemberID
	public void setMemberID(String memberID) {
		mUserID = memberID;
		mPreference.setMemberID(memberID);
	}

	public String getMobile() {
		return mMobile;
	}

	public void setMobile(String mobile) {
		mMobile = mobile;
	}

	public String getUdid() {
		return mUdid;
	}

	public void setUdid(String udid) {
		mUdid = udid;
	}

	public String getTelephone() {
		return mTelephone;
	}

	public void setTelephone(String telephone) {
		mTelephone = telephone;
	}

	// Returns the birthday as yyyy-MM-dd, or "" if it cannot be parsed
	public String getBirthday() {
		LogX.trace("TelreRex-User", mBirthday);
		Date birthday = null;
		// Parses and then formats with the same yyyy-MM-dd pattern, which normalises the text.
		// parse reads from the start and ignores trailing text, so "1990-1-5" and "1990-01-05
		// 10:00" both come back as "1990-01-05".
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		try {
			if (mBirthday != null)
				birthday = format.parse(mBirthday);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	
		String bTime="";
		if(birthday!=null) {
			DateFormat formatShow = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			bTime = formatShow.format(birthday);
		}
		return bTime;
	}

	public void setBirthday(String birthday) {
		mBirthday = birthday;
	}	

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public String getSex() {
		return mSex;
	}

	public void setSex(String sex) {
		mSex = sex;
	}
	
	public void setMoney(float money) {
		mMoney = money;
	}
	
	public float getMoney() {
		return mMoney;
	}
	
	public void setLoginName(String number) {
		mLoginName = number;
	}

	public String getLoginName() {
		return mLoginName;
	}
		
	/**
	 *  set User changable number. Typically, a phone number
	 */
	public void setUserChangableMobile(String phoneNum) {
		mChangableMobile = phoneNum;
	}

	public String getUserChangableMobile() {
		return mChangableMobile;
	}
	
	public void setUserRealName(String userName) {
		mUserName = userName;
	}
	
	public String getUserRealName() {
		return mUserName;
	}
	
	public void setUserImage(String pictureUrl) {
		mUserImage = pictureUrl;
	}
	
	public String getUserImage(){
		return mUserImage;
	}
	
	public boolean isUserLogin() {
		// True once getMemberID yields a non-empty id, whether cached or stored.
		return !getMemberID().equals("");
	}
}
