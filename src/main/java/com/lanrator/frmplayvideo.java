/*
 * Plays a recorded video for an event full screen in an H264View. onCreate reads device and event
 * details from the intent, and gives the view its progress bar, label and the screen size. It then
 * plays Eventid through PlayReFile when the re extra is exactly "re", and through PlayFile
 * otherwise. Back stops playback on the server when the view reports a connection, releases the
 * view and lets the activity close.
 */
package com.lanrator;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.braderio.UserDeviceList;
import com.braderio.lhBaseUserInfo;
import com.braderio.lhNetClient;

import xm.eye.preview.H264View;

public class frmplayvideo extends BaseActivity { 
	private H264View view; 
	private int miPlayhandle;
	ProgressBar waitPic;
	String DeviceID="";
	String DeviceName="";
	String VideoID="";	
	String VideoStr ="";
	String DeviceType ="44"; 
	String Eventid = "";
	String re = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android requires requestWindowFeature to come
		// before content is set.
		HideStatusBar();
		setContentView(R.layout.frmplayvideo);
		InitData();
		// A missing DeviceType extra leaves it null, and parseInt throws.
		int Dtype = Integer.parseInt(DeviceType);
		view = new H264View(this,Dtype);
	    view = (H264View) findViewById(R.id.view);  
	    view.DType = Dtype;
	    DisplayMetrics metric = new DisplayMetrics(); 
	    getWindowManager().getDefaultDisplay().getMetrics(metric);  
	    view.waitPic = (ProgressBar)this.findViewById(R.id.waitProgressPicMain);
	    view.tv = (TextView)this.findViewById(R.id.textViewDvrName);
		H264View.WndWidth = metric.widthPixels;
		H264View.WndHeight = metric.heightPixels; 
 
		initFrm();
		
		// Only the exact value "re" picks PlayReFile. If the re extra is missing, re is null and
		// equals throws.
		if(re.equals("re")){
			 Log.v("test", "222222222222");
			Toast.makeText(this, getString(R.string.language17), Toast.LENGTH_SHORT).show();
			view.PlayReFile(Eventid );	
		}else{
			 Log.v("test", "222222222222");
			Toast.makeText(this, getString(R.string.language17), Toast.LENGTH_SHORT).show();
			view.PlayFile(Eventid );	
		}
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
    	// Trimmed and lowered by one: for example "1" becomes "0". A missing extra makes trim
    	// throw.
    	int TempVideoID   = Integer.parseInt(intent.getStringExtra("VideoID" ).trim().toString())-1;
    	VideoID  = String.format("%d",TempVideoID);
    	VideoStr   = intent.getStringExtra("VideoStr" );
    	DeviceType   = intent.getStringExtra("DeviceType"   );
    	Eventid   = intent.getStringExtra("Eventid"   );
    	re   = intent.getStringExtra("re");
    }
    
    private Handler mHandler = null;
    private void initFrm(){
	  TextView tv=  (TextView)findViewById(R.id.textViewDvrName);  
	  // The label starts empty here, unlike the live view, which shows the device name.
	  tv.setText("");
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
		
		Log.v("test", "222222222222");
		Toast.makeText(this, getString(R.string.language17), Toast.LENGTH_SHORT).show();
		view.PlayVideo(DeviceID);
	}

	/**
	 * Runs on the calling thread; from onKeyDown that is the UI thread, which waits for the
	 * server's answer before the view stops.
	 */
	private void StopVideo(){
	    String[] FanHuiStr = new String[1];  
	    String TempPass="";
	    // The password comes from the last matching MyDeviceList entry, and stays "" if the list
	    // is null or no entry matches.
	    if(lhBaseUserInfo.MyDeviceList!=null)
	    	for(UserDeviceList d : lhBaseUserInfo.MyDeviceList)
	    		if(d.DeviceID.equals(DeviceID)) TempPass=d.DeviceConPass;
	    Boolean t = lhNetClient.SendUserPlayOpea(DeviceID,"86","1","1",TempPass, FanHuiStr);
	    // The view is stopped whether the request succeeded or not.
	    if(t){
		    view.StopVideo();
	    }  
	    else{
		       view.StopVideo();
	    }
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
      super.onDestroy();
  }
 
  public boolean onKeyDown(int keyCode,KeyEvent event){
    	boolean handled;
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	  {
    		System.out.println("\u93b8\u5909\u7b05\u6d5c\u54f9ack\u95bf\ufffd  onKeyDown()");
    		// The server stop is sent only while connected; the view is released either way, then
    		// the default Back handling closes the activity.
    		if (view != null && view.isConnect)
    		{
    			StopVideo(); 
    		}
    		if (view != null)
    			view.OnDestroy(miPlayhandle);
     		
            handled = super.onKeyDown(keyCode, event);
    	  } 
    	  else
    	  { 
    	   	handled = super.onKeyDown(keyCode, event);
    	  }
    	  return handled;
    }
}
