/*
 * Shows one device's live video full screen in an H264View and stops it on leaving. onCreate reads
 * the device details from the intent, sets up gesture handling, and gives the view its progress
 * bar, name label and the screen size before starting playback by DeviceID. Leaving by double tap
 * or Back first asks the server to stop when the view reports a connection, then releases the
 * view. onDestroy does the same for other exits, sending the stop only when the screen is
 * finishing.
 */
package com.lanrator;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.braderio.UserDeviceList;
import com.braderio.lhBaseUserInfo;
import com.braderio.lhNetClient;

import xm.eye.preview.H264View;

public class frmdvr4video extends BaseActivity implements GestureDetector.OnGestureListener {
	private H264View view; 
	private int miPlayhandle; 
	/**
	 * These defaults are replaced by the intent extras in InitData.
	 */
	String DeviceID="";
	String DeviceName="";
	String VideoID="";	
	String VideoStr ="";
	String DeviceType ="44"; 
	private GestureDetector gestureScanner; // 用于在OnTouchEvent中扩充手势事件
	
	@Override
	public boolean onTouchEvent(MotionEvent me) { 
		// Every touch on the activity goes through the detector, which calls the gesture methods
		// below and the double-tap listener.
		return gestureScanner.onTouchEvent(me);
	}
	
	public boolean onDown(MotionEvent e) { 	 
        // Returning true marks the down event as handled, so the detector goes on to report taps
        // and double taps.
        return true;
     }
     
	public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) { 
	     Log.v("test","onFling "+ e1.getX() +" "+e2.getX());
	     return true;
     }
     
	public void onLongPress(MotionEvent e) {
     	
     }
     
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {  
	     Log.v("test","onScroll "+ e1.getX() +" "+e2.getX());
		 return true;
    }
     
	public void onShowPress(MotionEvent e) { 
     	
    }
     
	public boolean onSingleTapUp(MotionEvent e) { 
    	 Log.v("test","onSingleTapUp");
         return true;
     }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android requires requestWindowFeature to be
		// called before content is set and throws otherwise.
		HideStatusBar();
		setContentView(R.layout.frmdvr4video);
		InitData();

		gestureScanner = new GestureDetector(this);
	    gestureScanner.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) { 
				Log.v("test","onDoubleTap");
	             // The server stop is sent only while the view reports a connection, but the view
	             // is released in every case. finish then leads to onDestroy with isFinishing
	             // true.
	             if (view != null && view.isConnect)
		     		   StopVideo();
		     		if (view != null)
		     			view.OnDestroy(miPlayhandle);
		     		finish();
				return false;
			}
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				System.out.println("onDoubleTapEvent");
				return false;
			}
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Log.v("test","onSingleTapConfirmed");
				return false;
			}
		});
		
		// DeviceType comes from the intent; if the extra is missing it is null and parseInt
		// throws.
		int Dtype = Integer.parseInt(DeviceType);
		view = new H264View(this,Dtype);
	    // The view from the layout replaces the one just built, and all later calls go to the
	    // layout's view.
	    view = (H264View) findViewById(R.id.view);  
	    view.DType = Dtype;
	    DisplayMetrics metric = new DisplayMetrics(); 
	    getWindowManager().getDefaultDisplay().getMetrics(metric);   
		    
		// Static sizes, shared by every H264View, set to the full screen in pixels.
		H264View.WndWidth = metric.widthPixels;
		H264View.WndHeight = metric.heightPixels; 
		 
		view.waitPic = (ProgressBar)this.findViewById(R.id.waitProgressPicMain);
		view.tv = (TextView)this.findViewById(R.id.textViewDvrName);
		initFrm();
		
		Play();
	}

	//隐藏系统状态栏
    private void HideStatusBar(){
    	//动作条、状态栏都没有了
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		Window myWindow = this.getWindow();
		myWindow.setFlags(flag, flag);
	}
    
    private void InitData(){
    	Intent intent = getIntent(); 
    	DeviceID = intent.getStringExtra("DeviceID" );
    	DeviceName = intent.getStringExtra("DeviceName" );
    	// The channel number is trimmed and lowered by one: for example " 3 " becomes "2". A
    	// missing VideoID extra makes trim throw.
    	int TempVideoID   = Integer.parseInt(intent.getStringExtra("VideoID" ).trim().toString())-1;
    	VideoID  = String.format("%d",TempVideoID);
    	VideoStr   = intent.getStringExtra("VideoStr" );
    	DeviceType   = intent.getStringExtra("DeviceType"   );
    }
    
    private Handler mHandler = null;
    private void initFrm(){
	   TextView tv=  (TextView)findViewById(R.id.textViewDvrName);  
	   tv.setText(DeviceName+" "+VideoStr);
		// Message 0 only reads its data; no other what value is handled.
		mHandler = new Handler() {   
			@Override
	        public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            switch(msg.what){  
		            case 0:
		            	msg.getData();
		            	break; 
	            }     
	        }
		};		 
   }
	
	
	private void Play(){  
		Toast.makeText(this, getString(R.string.language17), Toast.LENGTH_SHORT).show(); 
		view.PlayVideo(DeviceID);
	}

	public void StopVideo(){
	    // The stop goes to the server off the UI thread.
	    new Thread() {
	    	public void run() {
	    		String[] FanHuiStr = new String[1];  
	    		String TempPass="";
	    		// The connection password comes from the matching entry in MyDeviceList, with the
	    		// last match winning. It stays "" when the list is null or no entry matches.
	    		if(lhBaseUserInfo.MyDeviceList!=null)
	    			for(UserDeviceList d : lhBaseUserInfo.MyDeviceList)
	    				if(d.DeviceID.equals(DeviceID)) TempPass=d.DeviceConPass;
	    		System.out.println("StopVideo SendUserPlayOpea ");
	    		Boolean t = lhNetClient.SendUserPlayOpea(DeviceID,"86","1","1",TempPass, FanHuiStr);
	    		if(t){
	    			// The view is stopped whether or not the request succeeded, and on this
	    			// background thread.
	    			view.StopVideo();
	    		}  
	    		else{
	    			view.StopVideo();
	    		}
	    	}
	    }.start();
   }
  
  @Override
  protected void onStart() {
  	super.onStart();
  }

  @Override
  protected void onRestart() {
  	super.onRestart();
  }
	
  @Override
	protected void onStop() {
		super.onStop();
	}
	  
  @Override
  protected void onDestroy() {
      // Rotation or the system can destroy the screen without Back or a double tap: the view is
      // released here too. The server stop goes only when the screen is leaving, as a rotated
      // screen plays the same stream again.
      if (view != null && view.isConnect && isFinishing())
    	  StopVideo();
      if (view != null)
    	  view.OnDestroy(miPlayhandle);
      super.onDestroy();
  }
  
  public boolean onKeyDown(int keyCode,KeyEvent event){
    	boolean handled;
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	  {
    		System.out.println("按下了back键   onKeyDown()");
    		// Same steps as the double tap: stop on the server if connected, then release the
    		// view.
    		if (view != null && view.isConnect)
    		{
    			StopVideo(); 
    		}
    		if (view != null)
    			view.OnDestroy(miPlayhandle);
     		
            // The default handling of Back then closes the activity.
            handled = super.onKeyDown(keyCode, event);
    	  } 
    	  else
    	  { 
    	   	handled = super.onKeyDown(keyCode, event);
    	  }
    	  return handled;
    }
}
