/*
 * Shows a centred logo on a white background, then decides where the app goes next. A Handler
 * drives a numbered message sequence. Step 0 sets the logo and fades it in, and the end of the
 * fade-in sends 1, which waits one second and sends 2 to fade out. The end of the fade-out sends
 * 3, which releases the view, bitmap and animations and runs Updater.checkUpdate on a worker
 * thread. That thread posts 4 to open UpdateActivity or 5 to log in through TanKeShiJie.login.
 */
package com.zennobex.android.gttxcn.uc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxBaseActivity;

public class SplashActivity extends Cocos2dxBaseActivity {
		
	private ImageView mImageView ;
	private Bitmap mBmpKongZhong ;
	private Animation mAnimFadeIn , mAnimFadeOut ;
	
	/**
	 * The Handler is created with the activity on the main thread, so every step runs on the UI
	 * thread, including 4 and 5 posted from the worker thread.
	 */
	private final Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					mImageView.setImageBitmap(mBmpKongZhong) ;
					mImageView.startAnimation(mAnimFadeIn) ;
					break ;
				case 1:
					mHandler.sendEmptyMessageDelayed(2, 1000) ;
					break ;
				case 2:
					mImageView.startAnimation(mAnimFadeOut) ;
					break ;
				case 3:
					mImageView.setVisibility(View.GONE) ;
					mImageView.setImageBitmap(null) ;
					mImageView.setTag(null) ;
					// These fields are nulled so the logo bitmap and animations can be released.
					// Because mImageView is null afterwards, steps 0 to 2 must not run once this
					// step has.
					mImageView = null ;		
					mAnimFadeIn = null ;
					mAnimFadeOut = null ;
					mBmpKongZhong = null ;
					
				    // The update check fetches from the server, so it runs on a worker thread.
				    new Thread(new Runnable() {
				    	@Override
				    	public void run() {
				    		Updater updater = new Updater(SplashActivity.this) ;
				    		if (updater.checkUpdate()) {
				    			mHandler.sendEmptyMessage(4) ;    	
				    		}
				    		else {
				    			mHandler.sendEmptyMessage(5) ;
				    		}
				    	}
				    }).start() ;
					break ;
				case 4:
					startActivity(new Intent(SplashActivity.this, UpdateActivity.class)) ;
					break ;
				case 5:
					TanKeShiJie.login(SplashActivity.this) ;
					break ;
			}
			super.handleMessage(msg);
		}
	} ;
	
	private final AnimationListener mAnimFadeInListener = new AnimationListener(){

		@Override
		public void onAnimationStart(Animation animation) {}
		
		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation) {
			mHandler.sendEmptyMessage(1) ;
		}} ;
		
	private final AnimationListener mAnimFadeOutListener = new AnimationListener(){

		@Override
		public void onAnimationStart(Animation animation) {}
		
		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation) {
			mHandler.sendEmptyMessage(3) ;
		}} ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().getDecorView().setBackgroundColor(Color.WHITE);
		
		try {
			// If the asset cannot be read, the exception is printed and mBmpKongZhong stays null.
			// Step 0 then shows an empty image, but the animation sequence still runs to the end.
			InputStream input = this.getAssets().open("logo_kongzhong.png") ;
			mBmpKongZhong = BitmapFactory.decodeStream(input) ;
			input.close() ;
		} catch (IOException e) {
			e.printStackTrace();
		}
		mAnimFadeIn = AnimationUtils.loadAnimation(this, R.anim.logo_fadein) ;
		mAnimFadeIn.setAnimationListener(mAnimFadeInListener) ;
		
		mAnimFadeOut = AnimationUtils.loadAnimation(this, R.anim.logo_fadeout) ;
		mAnimFadeOut.setAnimationListener(mAnimFadeOutListener) ;
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = 0;
		params.gravity = Gravity.CENTER ;
        
        mImageView = new ImageView(this);
		addContentView(mImageView, params);
        
        // Step 0 is posted 100 ms later rather than run here, after the image view has been added
        // to the window.
        mHandler.sendEmptyMessageDelayed(0, 100) ;
	}
	
}
