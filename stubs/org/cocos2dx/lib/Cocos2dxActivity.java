/*
 * Stand-in for the game engine's activity: it shows the view that the subclass makes in
 * onCreateView() as its content. The engine itself, which would render into that view, is not
 * rebuilt here.
 */
package org.cocos2dx.lib;

import android.os.Bundle;

public abstract class Cocos2dxActivity extends Cocos2dxBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the view as the whole content; the engine's activity wraps it in a FrameLayout with
		// a text field and starts its renderer.
		setContentView(onCreateView());
	}

	public abstract Cocos2dxGLSurfaceView onCreateView();
}
