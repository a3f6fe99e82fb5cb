/*
 * Prepares resources and hands off to the splash screen, and holds the notification tag constants
 * shared by the other classes. onCreate relaxes StrictMode, calls Updater.exportResource on the
 * main thread, then starts SplashActivity. login is the static way into GameActivity.
 */
package com.zennobex.android.gttxcn.uc;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;

import org.cocos2dx.lib.Cocos2dxBaseActivity;

public class TanKeShiJie extends Cocos2dxBaseActivity {
	
	public static final int APP_DEV = 0 ;
	public static final int APP_TEST = 1 ;
	public static final int APP_ROADSHOW = 2 ;
	public static final int APP_ALPHA = 3 ;

	/**
	 * GameService uses each tag as an alarm request code, so each value owns one alarm. An intent
	 * that carries no tag also reads as 0.
	 */
	public static final int NOTIFY_GAME_UPDATE = 0 ;
	public static final int NOTIFY_USER_RECALL_MORNING = 1 ;
	public static final int NOTIFY_USER_RECALL_NOON = 2 ;
	public static final int NOTIFY_USER_RECALL_NIGHT = 3 ;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The relaxed policy has to be in place before exportResource runs synchronously on this
		// thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		Updater updater = new Updater(this) ;
		updater.exportResource() ;

		startActivity(new Intent(this, SplashActivity.class)) ;
	}

	@Override
	public boolean isRoot() {
		return true;
	}
    
	public static void login(Context context) {
		context.startActivity(new Intent(context, GameActivity.class)) ;
	}
	
}
