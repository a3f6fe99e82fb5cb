/*
 * Stand-in for the store's game SDK: it keeps the activity it is handed and lets it go on exit.
 * It shows no float button and talks to no store.
 */
package cn.uc.gamesdk.jni;

import android.app.Activity;

public final class UCGameSdk {

	private static Activity currentActivity;

	private UCGameSdk() {
	}

	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	public static void destroyFloatButton() {
	}

	public static void exitSDK() {
		currentActivity = null;
	}
}
