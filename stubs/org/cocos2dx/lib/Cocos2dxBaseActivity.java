/*
 * Stand-in for the game engine's base activity, so that the app's activities build and run
 * without the engine. It is a plain Activity.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxBaseActivity extends Activity {

	/** Whether this activity is the app's entry point; the launcher activity answers true. */
	public boolean isRoot() {
		return false;
	}
}
