/*
 * Shows the update screen. It scales the bundled artwork from a 1280x720 design to the real
 * screen, places the views by pixel offsets in an AbsoluteLayout, then posts a message to its own
 * handler. The handler's default branch starts a background thread that runs Updater.update.
 * Updater reports back through the same handler with status codes and download progress, which the
 * handler turns into label text and progress bar values. On NO_ERROR it passes the activity to
 * TanKeShiJie.login. mTextView, mProgressBar and mUpdater are set in onCreate before that first
 * message can be handled.
 */
package com.zennobex.android.gttxcn.uc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxBaseActivity;

public class UpdateActivity extends Cocos2dxBaseActivity 
{
	private TextView mTextView = null;
	private ProgressBar mProgressBar = null;
	
	private Updater mUpdater = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_update);
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		DisplayMetrics metric = new DisplayMetrics();  
	    getWindowManager().getDefaultDisplay().getMetrics(metric);
	    int SCREEN_WIDTH = metric.widthPixels;     // 屏幕宽度（像素）  
	    int SCREEN_HEIGHT = metric.heightPixels;   // 屏幕高度（像素）  
	    // The scale factors map the 1280x720 design onto the screen. For example, 1920x1080 gives
	    // 1.5 on both axes, so a 400x200 logo becomes 600x300; on a screen of another aspect ratio
	    // the two axes scale differently.
	    float scaleX = SCREEN_WIDTH / 1280.0f;
	    float scaleY = SCREEN_HEIGHT / 720.0f;
	    Bitmap bmLogo = null;
	    Bitmap bmBkgnd = null;
	    Bitmap bmFire = null;
	    Bitmap bmProgressLeft = null;
	    Bitmap bmProgressRight = null;
	    try
	    {
	    	bmLogo = BitmapFactory.decodeStream(getAssets().open("splash_logo.png"));
			bmLogo = Bitmap.createScaledBitmap(bmLogo, (int)(bmLogo.getWidth() * scaleX), (int)(bmLogo.getHeight() * scaleY), false);
			
			bmBkgnd = BitmapFactory.decodeStream(getAssets().open("splash_bg.png"));
			bmBkgnd = Bitmap.createScaledBitmap(bmBkgnd, (int)(bmBkgnd.getWidth() * scaleX), (int)(bmBkgnd.getHeight() * scaleY), false);
			
			bmFire = BitmapFactory.decodeStream(getAssets().open("splash_fire.png"));
			// The width expression works out to about SCREEN_WIDTH, so the fire strip spans the
			// screen width no matter how wide the source image is, while its height follows scaleY
			// only.
			bmFire = Bitmap.createScaledBitmap(bmFire, (int)((SCREEN_WIDTH / (float)bmFire.getWidth()) * bmFire.getWidth()), (int)(bmFire.getHeight() * scaleY), false);
			
			bmProgressLeft = BitmapFactory.decodeStream(getAssets().open("img_side.png"));
			Matrix matrix = new Matrix();
			// Turning the image 180 degrees about its centre gives the right-hand ornament as the
			// left one flipped both ways, so only one asset is needed.
			matrix.setRotate(180, bmProgressLeft.getWidth() / 2.0f, bmProgressLeft.getHeight() / 2.0f);
			bmProgressRight = Bitmap.createBitmap(bmProgressLeft, 0, 0, bmProgressLeft.getWidth(), bmProgressLeft.getHeight(), matrix, true);
	    }
	    catch (IOException e) 
		{
			e.printStackTrace();
		}
	    
	    ImageView image = (ImageView)findViewById(R.id.img_bkgnd);
	    image.setImageBitmap(bmBkgnd);
	    AbsoluteLayout.LayoutParams pram = (AbsoluteLayout.LayoutParams)image.getLayoutParams();
	    // The background is centred and then raised 60 unscaled pixels. For a 1280x720 screen and
	    // an 800x400 image, x=240 and y=360-200-60=100.
	    pram.x = (SCREEN_WIDTH / 2) - (bmBkgnd.getWidth() / 2);
	    pram.y = (SCREEN_HEIGHT / 2) - (bmBkgnd.getHeight() / 2) - 60;
	    image.setLayoutParams(pram);
	    
	    image = (ImageView)findViewById(R.id.img_logo);
	    image.setImageBitmap(bmLogo);
	    pram = (AbsoluteLayout.LayoutParams)image.getLayoutParams(); 
	    pram.x = (SCREEN_WIDTH / 2) - (bmLogo.getWidth() / 2);
	    pram.y = (SCREEN_HEIGHT / 2) - (bmLogo.getHeight() / 2) - 60;
	    image.setLayoutParams(pram);
	    // logoRect keeps where the logo lands, so the progress bar can be placed 10 pixels below
	    // its bottom edge.
	    Rect logoRect = new Rect(pram.x, pram.y, pram.x + bmLogo.getWidth(), pram.y + bmLogo.getHeight());
	    
	    image = (ImageView)findViewById(R.id.img_fire);
	    image.setImageBitmap(bmFire);
	    pram = (AbsoluteLayout.LayoutParams)image.getLayoutParams();
	    pram.x = 0;
	    pram.y = SCREEN_HEIGHT - bmFire.getHeight();
	    image.setLayoutParams(pram);
	    
        //进度条
		mProgressBar = (ProgressBar)findViewById(R.id.pro_update);
	    AbsoluteLayout.LayoutParams progressParam = (AbsoluteLayout.LayoutParams)mProgressBar.getLayoutParams();
	    // The bar is 70% of the screen width and centred, with a fixed height of 18 pixels. On a
	    // 1280-wide screen it is 896 wide at x=192.
	    progressParam.width = (int)(SCREEN_WIDTH * 0.7f);
	    progressParam.height = 18;
	    progressParam.x = SCREEN_WIDTH / 2 - progressParam.width / 2;
	    progressParam.y = logoRect.bottom + 10;
	    mProgressBar.setLayoutParams(progressParam);
	    mProgressBar.setProgress(0);
	    Rect progressRect = new Rect(progressParam.x, progressParam.y, progressParam.x + progressParam.width, progressParam.y + progressParam.height);
	    
	    //左右两边的图
	    image = (ImageView)findViewById(R.id.img_progress_left);
	    image.setImageBitmap(bmProgressLeft);
	    AbsoluteLayout.LayoutParams picParam = (AbsoluteLayout.LayoutParams)image.getLayoutParams();
	    // The side images sit at fixed unscaled offsets from the bar's ends and 10 pixels above
	    // its top, so they line up with the bar only at sizes close to the design.
	    picParam.x = progressRect.left - 58;
	    picParam.y = progressRect.top - 10;
	    image.setLayoutParams(picParam);
	    
	    image = (ImageView)findViewById(R.id.img_progress_right);
	    image.setImageBitmap(bmProgressRight);
	    picParam = (AbsoluteLayout.LayoutParams)image.getLayoutParams();
	    picParam.x = progressRect.right - 90;
	    picParam.y = progressRect.top - 10;
	    image.setLayoutParams(picParam);
	    
	    //文字描述
	    LinearLayout layout = (LinearLayout)findViewById(R.id.lay_update);
	    AbsoluteLayout.LayoutParams textParam = (AbsoluteLayout.LayoutParams)layout.getLayoutParams();
	    // The text row spans the full width and starts 10 pixels below the bar.
	    textParam.width = SCREEN_WIDTH;
	    textParam.x = 0;
	    textParam.y = progressRect.bottom + 10;
	    layout.setLayoutParams(textParam);	    

		// A maximum of 100 holds only until the first progress message replaces it with the file's
		// byte count.
		mProgressBar.setMax(100);
		mTextView = (TextView)findViewById(R.id.txt_update);
		mTextView.setText("");
		
		mUpdater = new Updater(this);
		// -1 matches none of Updater's status codes, so this message reaches the default branch,
		// which starts the background update.
		mHandler.sendEmptyMessageDelayed(-1, 100);
	}
	
	/**
	 * The handler is built on the main thread as the activity is created, so handleMessage runs on
	 * the UI thread. This lets Updater's worker thread change views only through messages.
	 */
	private final Handler mHandler = new Handler()
    {  
        @Override  
        public void handleMessage(Message msg)  
        {  
            switch (msg.what)  
            {   
            case Updater.NO_ERROR:
            	mTextView.setText(R.string.update_no_error);
            	TanKeShiJie.login(UpdateActivity.this);
            	break;
            case Updater.DOWNLOAD_PROGRESS:
            	Bundle data = msg.getData();
            	// Updater sends the file tag and total size only in the first message for each
            	// file. Later messages carry only the running byte count, so the label and maximum
            	// stay as set by that first message.
            	if (data.containsKey(Updater.DOWNLOAD_FILE))
            	{
            		String filename = data.getString(Updater.DOWNLOAD_FILE);
            		// The tags match the keys Updater parses from version.xml. An unknown tag
            		// leaves the label unchanged.
            		if (filename.compareTo("data_cn") == 0)
            		{
            			mTextView.setText(R.string.update_file_data);
            		}
            		else if (filename.compareTo("assert1") == 0)
            		{
            			mTextView.setText(R.string.update_file_assert1);
            		}
            		else if (filename.compareTo("assert2") == 0)
            		{
            			mTextView.setText(R.string.update_file_assert2);
            		}
            		else if (filename.compareTo("assert3") == 0)
            		{
            			mTextView.setText(R.string.update_file_assert3);
            		}
            		else if (filename.compareTo("assert4") == 0)
            		{
            			mTextView.setText(R.string.update_file_assert4);
            		}
            	}
            	if (data.containsKey(Updater.DOWNLOAD_TOTAL_SIZE))
            	{
            		// The maximum becomes the file's size in bytes, so progress values are raw
            		// byte counts.
            		mProgressBar.setMax((int)data.getLong(Updater.DOWNLOAD_TOTAL_SIZE));
            	}
            	if (data.containsKey(Updater.DOWNLOAD_SIZE))
            	{
            		mProgressBar.setProgress((int)data.getLong(Updater.DOWNLOAD_SIZE));
            	}
            	break;
            // Error codes only change the label. Nothing here retries the update or calls login.
            case Updater.ERROR_NETWORK:
            	mTextView.setText(R.string.update_network);
            	break;
            case Updater.ERROR_NO_COMPATIBLE:
            	mTextView.setText(R.string.update_no_compatible);
            	break;
            case Updater.ERROR_PARSE_LOCAL_DATA:
            	mTextView.setText(R.string.update_parse_local_data);
            	break;
            case Updater.ERROR_PARSE_REMOTE_DATA:
            	mTextView.setText(R.string.update_parse_remote_data);
            	break;
            case Updater.ERROR_DOWNLOAD_FILE:
            	mTextView.setText(R.string.update_download_file);
            	break;
            // This branch handles any code not listed above, including the -1 sent from onCreate.
            default:
            	Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
			            try
			            {
			            	// update does blocking network and file work, so it runs off the main
			            	// thread. An exception thrown here ends the thread without any status
			            	// message.
			            	mUpdater.update(mHandler);
			            }
			            catch (Exception e)
			            {
			            	;
			            }
					}
            	});
            	thread.start();
            	break;
            }
            super.handleMessage(msg);  
        }  
    };
}
