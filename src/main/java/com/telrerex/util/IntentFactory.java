/*
 * Builds explicit intents for settings screens, one factory method per activity; each returns a
 * new Intent that the caller still has to start.
 */
package com.telrerex.util;

import android.content.Context;
import android.content.Intent;

import com.telrerex.ui.settings.BackupAddressBookActivity;
import com.telrerex.ui.settings.FeedBackActivity;
import com.telrerex.ui.settings.FriendPermissionActivity;
import com.telrerex.ui.settings.NotificationSettingsActivity;
import com.telrerex.ui.settings.PersonalActivity;
import com.telrerex.ui.settings.PrivacyActivity;

/**
 * (Intent实例的生成的工厂)
 */
public class IntentFactory {
	/**
	 * The context supplies the package for the explicit component, so any Context works, not only
	 * an Activity.
	 */
	public static Intent createPersonalActivity(Context thisActivity){
		return new Intent(thisActivity, PersonalActivity.class);
	}
	
	/**
	 * No extras or flags are set on any of these intents, so each target receives only its
	 * component.
	 */
	public static Intent createNewsActivity(Context thisActivity){
		return new Intent(thisActivity, NotificationSettingsActivity.class);
	}
	
	public static Intent createPrivacyActivity(Context thisActivity){
		return new Intent(thisActivity, PrivacyActivity.class);
	}
	
	public static Intent createFriendPermissionActivity(Context thisActivity){
		return new Intent(thisActivity, FriendPermissionActivity.class);
	}
	
	public static Intent createBackupAddressBookActivity(Context thisActivity){
		return new Intent(thisActivity, BackupAddressBookActivity.class);
	}
	
	public static Intent createFeedBackActivity(Context thisActivity){
		return new Intent(thisActivity, FeedBackActivity.class);
	}
}
