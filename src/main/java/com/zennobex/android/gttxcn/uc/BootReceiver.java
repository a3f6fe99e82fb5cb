/*
 * Schedules the periodic update check. Any broadcast delivered here registers an elapsed-time
 * wakeup alarm that starts GameService with SERVICE_UPDATE, and any earlier alarm for the same
 * PendingIntent is removed first. The install-referrer broadcast also runs Updater.cleanup before
 * the alarm is set.
 */
package com.zennobex.android.gttxcn.uc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class BootReceiver extends BroadcastReceiver {
	@Override 
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
			Updater updater = new Updater(context) ;
			updater.cleanup() ;
		}
		long firstTime = SystemClock.elapsedRealtime();
        Intent serviceIntent = new Intent(context, GameService.class);
        serviceIntent.setAction(GameService.SERVICE_UPDATE);
         
        // Request code 0 and flags 0 give the same PendingIntent on every call, which is what lets
        // the cancel below match the alarm from an earlier broadcast.
        PendingIntent sender =
            PendingIntent.getService(context, 0, serviceIntent, 0);
         
        //initialize our alarm manager
        AlarmManager am =
            (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
         
        am.cancel(sender);
         
        // check for updates every 4 hours
        am.setRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP, 
            firstTime, 14400000L, sender);
	}
	
}
