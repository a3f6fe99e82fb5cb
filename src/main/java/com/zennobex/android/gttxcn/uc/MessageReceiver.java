/*
 * Shows the reminder and update notifications that GameService broadcasts, and reschedules recall
 * reminders so they repeat daily. Every notification uses the id R.string.app_name, so a new one
 * replaces the one on screen and onDelete removes whichever is showing. Tapping a notification
 * opens TanKeShiJie.
 */
package com.zennobex.android.gttxcn.uc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessageReceiver extends BroadcastReceiver {
	
    public final static String MESSAGE_ADD = "com.kongzhong.tankeshijie.MessageReceiver.Add" ;
    public final static String MESSAGE_DELETE = "com.kongzhong.tankeshijie.MessageReceiver.Delete" ;
	
    @Override 
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction() ;
    	if (MESSAGE_ADD.equals(action)) {
    		onAdd(context, intent) ;
    	}
    	else if (MESSAGE_DELETE.equals(action)) {
    		onDelete(context, intent) ;
    	}
    }
    
    public void onAdd(Context context, Intent intent) {
    	String text = intent.getStringExtra("text") ;
		Intent launchIntent = new Intent(context, TanKeShiJie.class) ;
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP) ;
        // Request code R.string.app_name with FLAG_UPDATE_CURRENT makes every notification reuse a
        // single launch PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, R.string.app_name, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis()) ;
		notification.flags = Notification.FLAG_ONGOING_EVENT ;
		notification.flags = Notification.FLAG_AUTO_CANCEL ;
		notification.defaults= Notification.DEFAULT_ALL ;
		notification.setLatestEventInfo(context, context.getString(R.string.app_name), text, contentIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE) ;
        notificationManager.notify(R.string.app_name, notification) ;
        
        // RECALL	
        int tag = intent.getIntExtra("tag", -1) ;
        if (tag==TanKeShiJie.NOTIFY_USER_RECALL_MORNING
     		|| tag==TanKeShiJie.NOTIFY_USER_RECALL_NOON
     		|| tag==TanKeShiJie.NOTIFY_USER_RECALL_NIGHT) {
        	long triggerAtTime = intent.getLongExtra("triggerAtTime", 0) ;
        	if (triggerAtTime > 0) {
	        	triggerAtTime += 1000*60*60*24 ;
				GameService.postNotify(context, tag, triggerAtTime, text) ;
        	}
        }
    }
    
    public void onDelete(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE) ;
        notificationManager.cancel(R.string.app_name) ;
    }
}
