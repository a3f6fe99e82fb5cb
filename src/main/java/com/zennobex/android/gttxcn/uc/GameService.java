/*
 * Service that turns start intents into alarms and notification broadcasts, keeping no state
 * between starts. The static postNotify and deleteNotify helpers pack a tag, text and trigger time
 * into a start intent. onStart dispatches on the action to do one of three things: set an RTC
 * wakeup alarm that later broadcasts MessageReceiver.MESSAGE_ADD, cancel that alarm, or run
 * Updater.checkUpdate and broadcast an update notice at once when it returns true. Alarms are
 * keyed only by tag.
 */
package com.zennobex.android.gttxcn.uc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;

public class GameService extends Service {
	
	/**
	 * onStart matches these actions with equals, and a null intent or an intent with any other
	 * action is ignored.
	 */
	public static final String SERVICE_UPDATE = "com.kongzhong.tankeshijie.GameService.Update" ;
	public static final String SERVICE_MESSAGE_ADD = "com.kongzhong.tankeshijie.GameService.Message.Add" ;
	public static final String SERVICE_MESSAGE_DELETE = "com.kongzhong.tankeshijie.GameService.Message.Delete" ;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered, so the service is driven only through startService.
		return null;
	}
	
	@Override
	public void onCreate() {
		// Above Gingerbread (API level 9), this permits disk and network access on the main thread,
		// where onStart and the updater check run.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
	}
	
	@Override
	public void onDestroy() {

	}
	
	@Override
	public void onStart(Intent intent, int startid) {
		
		if (null != intent) {
			if (SERVICE_UPDATE.equals(intent.getAction())) {
				onUpdate(intent) ;
			}
			else if (SERVICE_MESSAGE_ADD.equals(intent.getAction())) {
				onMessageAdd(intent) ;
			}
			else if (SERVICE_MESSAGE_DELETE.equals(intent.getAction())) {
				onMessageDelete(intent) ;
			}				
		}
	}
	
	private void onUpdate(Intent intent) {
		Updater updater = new Updater(this) ;
		if (updater.checkUpdate()) {
			Intent messageIntent = new Intent(this, MessageReceiver.class) ;
			messageIntent.setAction(MessageReceiver.MESSAGE_ADD) ;
			// The update notice is broadcast immediately under tag NOTIFY_GAME_UPDATE, with no
			// alarm and no triggerAtTime extra.
			messageIntent.putExtra("tag", TanKeShiJie.NOTIFY_GAME_UPDATE) ;
			messageIntent.putExtra("text", getString(R.string.app_new_release)) ;
	        this.sendBroadcast(messageIntent) ;
		}
	}
	
	private void onMessageAdd(Intent intent) {
		long triggerAtTime = intent.getLongExtra("triggerAtTime", 0) ;
		// Times already in the past are dropped and no alarm is set. An intent without
		// triggerAtTime defaults to 0 and is therefore dropped as well.
		if (System.currentTimeMillis() <= triggerAtTime) {
			int tag = intent.getIntExtra("tag", 0) ;
			String text = intent.getStringExtra("text") ;
			StringBuffer textBuffer = new StringBuffer(text) ;

			Intent messageIntent = new Intent(this, MessageReceiver.class) ;
			messageIntent.setAction(MessageReceiver.MESSAGE_ADD) ;
			messageIntent.putExtra("tag", tag) ;
			messageIntent.putExtra("text", textBuffer.toString()) ;
			messageIntent.putExtra("triggerAtTime", triggerAtTime) ;

	        // The tag is the request code, so each tag owns one alarm. FLAG_UPDATE_CURRENT gives an
	        // existing PendingIntent for the tag this call's extras, and alarm.set replaces its
	        // trigger time.
	        PendingIntent sender = PendingIntent.getBroadcast(this, tag, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
	        alarm.set(AlarmManager.RTC_WAKEUP, triggerAtTime, sender);
		}
	}
	
	private void onMessageDelete(Intent intent) {
		int tag = intent.getIntExtra("tag", 0) ;
		
		Intent messageIntent = new Intent(this, MessageReceiver.class) ;
		messageIntent.setAction(MessageReceiver.MESSAGE_ADD) ;
        // Rebuilds the component, action and request code used by onMessageAdd. PendingIntent
        // matching ignores extras, so this matches the alarm registered for the tag, and cancel
        // removes it.
        PendingIntent sender = PendingIntent.getBroadcast(this, tag, messageIntent, 0);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarm.cancel(sender) ;
	}
	
	public static void postNotify(Context context, int tag, long triggerAtTime, String text) {
		Intent intent = new Intent(context, GameService.class) ;
		intent.setAction(SERVICE_MESSAGE_ADD) ;
		intent.putExtra("tag", tag) ;
		intent.putExtra("text", text) ;
		intent.putExtra("triggerAtTime", triggerAtTime) ;
		context.startService(intent) ;
	}
	
	public static void deleteNotify(Context context, int tag) {		
		Intent intent = new Intent(context, GameService.class) ;
		intent.setAction(SERVICE_MESSAGE_DELETE) ;
		intent.putExtra("tag", tag) ;
		context.startService(intent) ;
	}
}
