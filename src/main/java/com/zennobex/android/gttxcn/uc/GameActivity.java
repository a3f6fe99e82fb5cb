/*
 * Hosts the cocos2d-x game, which runs in the native cocos2dcpp library, and ties the UCGameSdk
 * and local reminders to the activity lifecycle. While the activity is in the foreground, the
 * update tag and all three recall tags are cleared through GameService. When it pauses or is
 * destroyed, recall reminders are scheduled for the next 12:00, 18:00 and 21:00 local times.
 */
package com.zennobex.android.gttxcn.uc;

import android.os.Bundle;
import android.text.format.Time;

import cn.uc.gamesdk.jni.UCGameSdk;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GameActivity extends Cocos2dxActivity {

	// Load the .so
    static {
    	System.loadLibrary("cocos2dcpp");
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.deleteNotify() ;
        
        UCGameSdk.setCurrentActivity(this) ;
	}
	
	@Override
	protected void onDestroy() {
		
		UCGameSdk.destroyFloatButton() ;
		UCGameSdk.exitSDK() ;
		
		this.postNotify() ;
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		this.deleteNotify() ;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		this.postNotify() ;
	}
	
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        
        // Requests RGB565 colour with no alpha channel, a 16-bit depth buffer and an 8-bit stencil
        // buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }
    
	public void postNotify() {

		long currentTimeMillis = System.currentTimeMillis() ;

		// Set the NOTIFY_USER_RECALL_MORNING
		Time time = new Time() ;
		time.setToNow() ;
		// Keeps today's date and sets the clock to 12:00:00. If that moment has already passed,
		// one day (86,400,000 ms) is added, so at 14:30 the morning reminder goes to tomorrow's
		// 12:00; the two blocks below do the same for 18:00 and 21:00.
		time.set(0, 0, 12, time.monthDay, time.month, time.year) ;
		long triggerAtTime = time.toMillis(true) ;
		if (triggerAtTime < currentTimeMillis) {
			triggerAtTime += 1000*60*60*24 ;
		}		
		GameService.postNotify(this, TanKeShiJie.NOTIFY_USER_RECALL_MORNING, triggerAtTime, getString(R.string.user_recall_morning)) ;
		
		// Set the NOTIFY_USER_RECALL_NOON
		time.set(0, 0, 18, time.monthDay, time.month, time.year) ;
		triggerAtTime = time.toMillis(true) ;
		if (triggerAtTime < currentTimeMillis) {
			triggerAtTime += 1000*60*60*24 ;
		}		
		GameService.postNotify(this, TanKeShiJie.NOTIFY_USER_RECALL_NOON, triggerAtTime, getString(R.string.user_recall_noon)) ;
		
		// Set the NOTIFY_USER_RECALL_NIGHT
		time.set(0, 0, 21, time.monthDay, time.month, time.year) ;
		triggerAtTime = time.toMillis(true) ;
		if (triggerAtTime < currentTimeMillis) {
			triggerAtTime += 1000*60*60*24 ;
		}		
		GameService.postNotify(this, TanKeShiJie.NOTIFY_USER_RECALL_NIGHT, triggerAtTime, getString(R.string.user_recall_night)) ;

	}

	public void deleteNotify() {

		// Each call asks GameService to cancel the pending alarm held under that tag. It does not
		// remove a notification that is already on screen.
		GameService.deleteNotify(this, TanKeShiJie.NOTIFY_GAME_UPDATE) ;
		GameService.deleteNotify(this, TanKeShiJie.NOTIFY_USER_RECALL_MORNING) ;
		GameService.deleteNotify(this, TanKeShiJie.NOTIFY_USER_RECALL_NOON) ;
		GameService.deleteNotify(this, TanKeShiJie.NOTIFY_USER_RECALL_NIGHT) ;
	}

}
