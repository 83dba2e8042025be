/*
 * Posts and cancels status-bar notifications through one NotificationManager held by a lazily
 * created singleton. The show methods with fewer arguments fill in flags, lights and ticker text,
 * then pass everything to the eight-argument showNotification. That method cancels the same id,
 * builds a notification that opens the given activity class, and posts it.
 * showDownloadNotification builds its own notification, which opens a file as a package install
 * when tapped. Posting again under an id replaces what that id showed before.
 */
package com.telrerex.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class NotificationUtils {
    /**
     * Sole instance, created by the first getInstance call and reused by every later one.
     */
    private static NotificationUtils notificationUtils = null;
    
    /**
     * Fetched once in the constructor; every show and cancel method goes through it.
     */
    private NotificationManager mNM = null;
    
    private Context mContext = null;

    private NotificationUtils() {}

    private NotificationUtils(Context context) {
        if (notificationUtils == null) {
            // Only getInstance calls this constructor, and only while the instance is unset, so
            // this test passes and the manager is always fetched.
            mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mContext = context;
    }

    /**
     * The Context from the first call is kept for the life of the process; contexts passed on
     * later calls are ignored.
     */
    public static NotificationUtils getInstance(Context context) {
        if (notificationUtils == null) {
            notificationUtils = new NotificationUtils(context);
        }
        return notificationUtils;
    }

    /**
     * Ticker and body both show text; FLAG_AUTO_CANCEL removes the notification once the user taps
     * it.
     */
    public void showOnceNotification(Integer id, Integer drawableresId,
            String title,String text,Class<?> className) {
        showNotification(id, drawableresId, Notification.FLAG_AUTO_CANCEL, 
                Notification.DEFAULT_LIGHTS, text, title, text, className);
    }
    
    /**
     * FLAG_ONGOING_EVENT keeps the notification until cancelNotification or cancelAllNotifications
     * removes it.
     */
    public void showOnGoingNotification(Integer id, Integer drawableresId,String title,String text,Class<?> className) {
        showNotification(id, drawableresId,Notification.FLAG_ONGOING_EVENT,
               Notification.DEFAULT_LIGHTS, text ,title, text, className);
    }
    public void showNotification(Integer id, Integer drawableresId,String title, String text ,Class<?> className) {
        showNotification(id, drawableresId,
                Notification.FLAG_AUTO_CANCEL,
                Notification.DEFAULT_LIGHTS, text ,title, text, className);
    }
    public void showNotification(Integer id, Integer drawableresId, Integer flags,
            Integer defaults, String tickerText, String notificationTitle,
            String notificationText, Class<?> className) {
        cancelNotification(id);
        Intent intent = new Intent(mContext, className);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        // The request code is always 0, so calls for the same activity class share one
        // PendingIntent, which FLAG_UPDATE_CURRENT refreshes instead of creating another.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification(drawableresId, tickerText, System
                .currentTimeMillis());
        notification.setLatestEventInfo(mContext, notificationTitle,notificationText, contentIntent);
        // Assignment replaces the flags rather than adding to them, so the caller's value is the
        // complete set.
        notification.flags = flags;
        notification.defaults = defaults;
        mNM.notify(id, notification);
    }
    
    public void cancelNotification(Integer id) {
        mNM.cancel(id);
    }
    
    public void cancelAllNotifications() {
        mNM.cancelAll();
    }
    
    
    /**
     * Unlike showNotification, this neither cancels the id first nor takes caller defaults; lights
     * are always the default.
     */
    public void showDownloadNotification(Integer id, Integer drawableresId,Integer flags,
            String tickerText, String notificationTitle, String notificationText,String filename) {
        Notification notification = new Notification(drawableresId, tickerText, System.currentTimeMillis()); 
        notification.flags = flags;
        notification.defaults=Notification.DEFAULT_LIGHTS;
        Intent intent = new Intent(); 
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        // A null filename becomes an empty path; the APK MIME type makes the view intent hand the
        // file to the package installer.
        intent.setDataAndType(Uri.fromFile(new File(filename==null?"":filename)), "application/vnd.android.package-archive"); 
        // A non-clearable notification opens nothing when tapped
        PendingIntent pending = PendingIntent.getActivity(mContext, 0, (flags==Notification.FLAG_NO_CLEAR ? new Intent() : intent), PendingIntent.FLAG_UPDATE_CURRENT);
        // The no-clear test needs flags to equal FLAG_NO_CLEAR exactly; FLAG_NO_CLEAR |
        // FLAG_ONGOING_EVENT, for example, still attaches the install intent.
        notification.setLatestEventInfo(mContext, notificationTitle,notificationText, pending); 
        mNM.notify(id, notification); 
    }
    
}
