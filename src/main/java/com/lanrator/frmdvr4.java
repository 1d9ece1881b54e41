/*
 * Shows one alarm panel: its arm state, arm and disarm buttons, a list of camera channels and a
 * paged, growing list of past alarm events. onCreate reads the device from the launching intent,
 * builds the two tabs and starts a worker thread that asks the server for the alarm count and the
 * first page; the worker then sends a message to the handler, which parses the XML reply into
 * listItem on the UI thread. Scrolling to the end fetches further pages through AddData. While the
 * activity is started, a BroadcastReceiver pushes live alarms to the top of the same list and
 * reports the link going online or offline.
 */
package com.lanrator;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.braderio.IhornNetClient;
import com.braderio.lhBaseDll;
import com.braderio.lhBaseUserInfo;
import com.braderio.lhDataDll;
import com.braderio.lhNetClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Keeps the device identity from the intent, the paging counters, the last raw reply and the
 * online flag as shared state; worker threads write getorderstr, and the UI thread reads it
 * afterwards.
 */
public class frmdvr4 extends BaseActivity{
	
	TextView tvTitle;
	ImageView ivMode;
	ImageView ivArmMode;
	TextView ttvArmValue;
	ImageView ivreturn;
	ImageView ivEdit;
	ImageView ivreturn2;
	ImageView ivEdit2;
	ImageView btnwc;
	ImageView btndis;
	ImageView btnhome;
	TextView tvwc;
	TextView tvdis;
	TextView tvhome;
	View.OnClickListener btnClick;
	ListView list;
	ListView listVideo;
	TabHost tabHost;
	
	/**
	 * DID is only the key for the stored control password and the extra passed to
	 * FrmSetDevicePass, while DeviceID goes into every network request and is matched against
	 * incoming alarms.
	 */
	String DID="";
	String DeviceID="";
	String DeviceName="";
	String DeviceAlarmValue="";
	String DeviceNetValue="";
	String DeviceType="";
	
	MyAlarmAdapter adapter;
	SimpleAdapter adapterVideo;
	DataReceiver dataReceiver;
	
	/**
	 * Turns a horizontal fling into a tab switch; onTouchEvent feeds it only the touches that
	 * reach the activity itself.
	 */
	private GestureDetector detector = new GestureDetector(
			new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {

					// A rightward move of more than 80 raw pixels goes to the next tab, and a
					// leftward one to the previous tab; shorter moves fall through to the default,
					// which does not consume the fling.
					if (e2.getRawX() - e1.getRawX() > 80) {
						showNext();
					} else if (e1.getRawX() - e2.getRawX() > 80) {
						showPre();
					} else {
						return super.onFling(e1, e2, velocityX, velocityY);
					}
					return true;
				}
			});
	/**
	 * Rows of the alarm list, keyed HStr, AlarmTime, AlarmMemo, AlarmValue and VideoInfo; it stays
	 * null until the handler first builds it, so live alarms that arrive earlier are dropped.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	  private ArrayList<HashMap<String, Object>> listItemVideo;
	  private int currentColor = 0xfff4842d;
	  /**
	   * Mirrors the tab index for the fling handlers, which toggle it between 0 and 1.
	   */
	  int swipeTab=0;
	  private int MaxNum=0;

	  private int indexTest=100;

	  /**
	   * mypage is the last page requested, counted from 0; sumpage is the highest page the scroll
	   * listener may request.
	   */
	  int mypage=0;
	  int sumpage=0;
 /**
  * Raw reply of the last page request, written by a worker thread and parsed on the UI thread;
  * empty means the request failed.
  */
 private String getorderstr="";

	public  boolean isFristAdd=true;
	public  boolean isFrist=true;
	/** A page is on its way; the list asks for no other meanwhile. */
	private boolean isAdding=false;

	/**
	 * Runs on the main thread. arg1 5 means the first page has been fetched, and arg1 1 carries a
	 * link-state change in arg2.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// getAlarmList sends obtainMessage(5, 5, 5, "5"), so arg1 is 5 here; DataReceiver
			// sends obtainMessage(1, 1, 1 or 2, …), so arg1 is 1 there.
			if(msg.arg1==5)
			{
			// If the first fetch failed, the list gets no adapter or listeners, and listItem stays
			// null.
			if(getorderstr.length()>0)
			   {
			    list =(ListView)findViewById(R.id.listViewAlarm);
				// A fresh list is filled before the adapter is built on it; AddData and
				// ShowMainAlarmInfoEvent later add to this same instance and notify the adapter.
				listItem = new ArrayList<HashMap<String, Object>>();
				if(list==null)
				{
					Log.v("test","null");
				}
				   GetReturnA(getorderstr);
				adapter = new MyAlarmAdapter(frmdvr4.this,listItem);
					list.setOnItemClickListener
			   (new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView parent, View view,
							int position, long id)
					 {
						// HStr is the '#'-joined record built in GetReturnA or
						// ShowMainAlarmInfoEvent; DoAlarm splits it again.
						String TempStr=(String) listItem.get(position).get("HStr");
						DoAlarm(TempStr,view,position);
					 }
				}
			);
				   list.setOnScrollListener(new AbsListView.OnScrollListener() {    //给ListView添加滑动监听函数
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) { }
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// Loads more only when the last row is visible, pages remain and no page
						// is in flight. For example, with 25 alarms sumpage is 2, so pages 1 and 2
						// follow page 0.
						if (firstVisibleItem + visibleItemCount == totalItemCount&&mypage<sumpage&&!isAdding)
						{
							// Only the first time, this waits 200 ms on the UI thread before the
							// first extra page is requested.
							if(isFrist)
							{
								isFrist=false;
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

							}
							AddData();
						}
					}
				});
				// The listeners are set before the adapter, so the first layout pass can already
				// trigger onScroll.
				list.setAdapter(adapter);
				list.setItemsCanFocus(false);

				 }
			}
			else if(msg.arg1==1)
			{
				// An arg2 of 1 comes from NetStr "0" and makes the middle panel clickable; an arg2
				// of 2 comes from NetStr "1" and makes it not clickable.
				if(msg.arg2==1)
				{
					online();
				}
				else
				{
					outline();
				}
			}
		};
	};
	private int VideoNum=4;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmdvr4);
		
		// InitData must run first, because every init step and the alarm fetch read the device
		// fields it fills.
		InitData();
		InitFrm();
		getAlarmList();
	}
	/**
	 * Every touch is passed to the gesture detector, but the result still comes from the default
	 * handling, so the detector never swallows an event.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		  //继承了Activity的onTouchEvent方法，直接监听点击事件
				Log.e("touch", "touch");
				  detector.onTouchEvent(event);//在touch方法里面解析事件

		return super.onTouchEvent(event)	;	
		}
	protected void showNext() {
		// From tab 0 this gives 1 and from tab 1 it gives 0, so with two tabs a fling in either
		// direction just flips between them.
		tabHost.setCurrentTab(swipeTab = swipeTab == 1 ? 0 : ++swipeTab);
		Log.i("kennet", swipeTab + "");
	}

	protected void showPre() {
		tabHost.setCurrentTab(swipeTab = swipeTab == 0 ? 1 : --swipeTab);
	}

	@Override
	protected void onStart() {
		// A new receiver is registered on each start and the same instance is removed in onStop,
		// so alarms and link changes are only shown while the activity is started.
		dataReceiver=new DataReceiver();
		IntentFilter filter =new IntentFilter();
		filter.addAction("com.lanrator.customMsg");
		filter.addAction("com.lanrator.NetLink");
		//注册
		this.registerReceiver(dataReceiver,filter);
		super.onStart();
	}

	@Override
	protected void onStop() {
		this.unregisterReceiver(dataReceiver);
		super.onStop();
	}
	
	private void InitData(){
		Intent intent = getIntent();
		// getStringExtra returns null for a missing extra, and initTitle and initVideoList call
		// methods on DeviceID, DeviceAlarmValue and DeviceType, so the launching intent must
		// supply them.
		DID=intent.getStringExtra("id");
		DeviceID  =intent.getStringExtra("DeviceID");
		DeviceName=intent.getStringExtra("DeviceName");
		DeviceAlarmValue=intent.getStringExtra("DeviceAlarmValue");
		DeviceType=intent.getStringExtra("DeviceType");	
	}
	
	private void InitFrm(){
		initTitle();
		initButton();
		InitTab();
		initUserType();
		initVideoList();
		
	}
	private void initUserType(){
		// User type 5 gets neither the state panel nor the control buttons; InitTab also leaves
		// out its alarm tab.
		if(lhBaseUserInfo.UserType==5)
		{
			LinearLayout landevicevalue=(LinearLayout)findViewById(R.id.landevicevalue);
			landevicevalue.setVisibility(View.GONE);
			LinearLayout lancontrol=(LinearLayout)findViewById(R.id.lancontrol);
			lancontrol.setVisibility(View.GONE);
		}
	}
	private void online()
	{
		LinearLayout lmid=(LinearLayout)findViewById(R.id.lmid);
		// Only clickability changes here; the button images and enabled states are handled by
		// SetDeviceOnline and SetDeviceOutline.
		lmid.setClickable(true);
	}
	private void outline()
	{
		LinearLayout lmid=(LinearLayout)findViewById(R.id.lmid);
		lmid.setClickable(false);
	}
	
	private void initTitle(){
		tvTitle=(TextView)findViewById(R.id.tvAppName);
		tvTitle.setText(DeviceName);
		tvTitle=(TextView)findViewById(R.id.tvAppName2);
		tvTitle.setText(DeviceName);
		
		TextView tvDid=(TextView)findViewById(R.id.textViewDid);
		// Only IDs longer than 16 characters are written, cut to 16; shorter ones leave the text
		// from the layout.
		if(DeviceID.length()>16){
			tvDid.setText(DeviceID.substring(0, 16).toString());
		}
	    if(!DeviceAlarmValue.equals(""))
	    {
	    	// The arm value must be decimal text, because parseInt throws otherwise; its number
	    	// picks the display in SetDeviceArmValue, where 0 or an unknown value shows the
	    	// unknown state.
	    	int tempAlarmValue=Integer.parseInt(DeviceAlarmValue);
	    	SetDeviceArmValue(tempAlarmValue);
	    }
		
	}
	  /**
	   * Restyles all indicators after a tab change: the current one gets TextColor2 on a
	   * TextColor10 background, and the others get the reverse pair.
	   */
	  public void onTabChanged456(String tabId) {
		  int currentIndex = tabHost.getCurrentTab();
		  TabWidget tabWidget = tabHost.getTabWidget();
		  for (int i = 0; i < tabHost.getChildCount(); i++) {
		      View view = tabWidget.getChildAt(i);
		      view.setBackgroundColor(getResources().getColor(R.color.MainBottomoTextColor2));
		  }
		  for (int i = 0; i < tabWidget.getChildCount(); i++) {
		      View view = tabWidget.getChildTabViewAt(i);
		      TextView textView= (TextView) view.findViewById(android.R.id.title);
		      textView.setGravity(Gravity.CENTER_HORIZONTAL);
		      if (i != currentIndex) {
		    	  textView.setTextColor(getResources().getColor(R.color.MainBottomoTextColor10));
		    	  view.setBackgroundColor(getResources().getColor(R.color.MainBottomoColor));
		      }
		      else
		      {
		    	  textView.setTextColor(getResources().getColor(R.color.MainBottomoTextColor2));
		    	  view.setBackgroundColor(getResources().getColor(R.color.MainBottomoTextColor10));
		      }  
		  }
	  }
	  
	  /**
	   * Tab 1 holds the controls and video list, and tab 2 the alarm history; for user type 5 only
	   * tab 1 exists and no tab-change listener is set.
	   */
	  private void InitTab() {
			tabHost = (TabHost) findViewById(R.id.tabhost);
			tabHost.setup();
			TabHost.TabSpec tab1 = tabHost.newTabSpec("tab1").setIndicator(getString(R.string.Oper_ConCon),null)
					.setContent(R.id.view1);
			tabHost.addTab(tab1);
			
			TabHost.TabSpec tab2 = tabHost.newTabSpec("tab2").setIndicator(getString(R.string.Oper_ConAlarm),null)
					.setContent(R.id.view2);
			// The spec is built in every case but added only for other user types.
			if(lhBaseUserInfo.UserType!=5){
				tabHost.addTab(tab2);
			}
			   TabWidget tabWidget = tabHost.getTabWidget();
			   for (int i = 0; i < tabHost.getChildCount(); i++) {
			      View view = tabWidget.getChildAt(i);
			      view.setBackgroundColor(getResources().getColor(R.color.MainBottomoTextColor2));
			   }
			// This sets the initial styling the same way onTabChanged456 does, with index 0
			// treated as current.
			if(lhBaseUserInfo.UserType!=5){
				  for (int i = 0; i < tabWidget.getChildCount(); i++) {
					      View view = tabWidget.getChildTabViewAt(i);
					      tabWidget.setStripEnabled(false);
					      view.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
					      TextView textView= (TextView) view.findViewById(android.R.id.title);
					      textView.setGravity(Gravity.CENTER_HORIZONTAL);
					      if (i != 0) {
					    	  textView.setTextColor(getResources().getColor(R.color.MainBottomoTextColor10));
					    	  view.setBackgroundColor(getResources().getColor(R.color.MainBottomoColor));
					      }
					      else
					      {
					    	  textView.setTextColor(getResources().getColor(R.color.MainBottomoTextColor2));
					    	  view.setBackgroundColor(getResources().getColor(R.color.MainBottomoTextColor10));
					      }
					      textView.setTextSize(20);
					  }
					   tabHost.setCurrentTab(0);
					  tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			                   @Override
			                   public void onTabChanged(String tabId) {
			                	   onTabChanged456(tabId);
			                   }
			                  });
			}
			else
			{
				tabHost.setCurrentTab(0);
			}
	  }
	private void initButton(){
		btnwc= (ImageView)findViewById(R.id.imageViewBufang);
		btndis= (ImageView)findViewById(R.id.imageViewcefang);
		btnhome= (ImageView)findViewById(R.id.imageViewHomeBufang);

		tvwc=(TextView)findViewById(R.id.textViewWcAlarm);
		tvdis=(TextView)findViewById(R.id.textViewDisAlarm);
		tvhome=(TextView)findViewById(R.id.textViewHomeAlarm);
		
		
		ivreturn=(ImageView)findViewById(R.id.ivLogo);
		ivEdit=(ImageView)findViewById(R.id.imageViewEdit);
		ivEdit.setVisibility(View.INVISIBLE);
		ivreturn2=(ImageView)findViewById(R.id.ivLogo2);
		ivEdit2=(ImageView)findViewById(R.id.imageViewEdit2);
		ivEdit2.setVisibility(View.INVISIBLE);
		// One listener serves the image and the label of each action, so tapping either one does
		// the same thing.
		btnClick = new View.OnClickListener(){
	        public void onClick(View v) {
	            if(v == btnwc||v == tvwc){
	            	wcAlarm();
	            }
	            else if(v == btndis||v == tvdis){
		            	DisAlarm();
		        }
	            else if(v == btnhome||v == tvhome){
	            	HomeAlarm();
	            }
	            else if(v == ivEdit||v == ivEdit2){
	            	SetDevice();
	            }
	            
	            else if(v == ivreturn||v == ivreturn2){
	            	GotoReturn();
	            }	

	        }
		};	
		
		btnwc.setOnClickListener(btnClick);
		btndis.setOnClickListener(btnClick);
		btnhome.setOnClickListener(btnClick);
		tvwc.setOnClickListener(btnClick);
		tvdis.setOnClickListener(btnClick);
		tvhome.setOnClickListener(btnClick);
		ivreturn.setOnClickListener(btnClick);
		ivEdit.setOnClickListener(btnClick);
		ivreturn2.setOnClickListener(btnClick);
		ivEdit2.setOnClickListener(btnClick);
	}
	
	private void wcAlarm(){
		String[] FanHuiStr=new String[1];
		String TempPass=lhBaseUserInfo.ReadDeviceConPass(DID);
		// Sends operation "1" with the stored control password; FanHuiStr is a one-slot out
		// parameter that holds the error code when the call returns false.
		Boolean sent=lhNetClient.SendUserOpea(DeviceID,"1",TempPass,FanHuiStr);
		if (sent) {
        	Toast.makeText(frmdvr4.this, getString(R.string.Sys_Success), Toast.LENGTH_SHORT).show();
        	lhDataDll.AddLog(getString(R.string.language4), DeviceName+" "+getString(R.string.Oper_AWAYAlarm)+" " +getString(R.string.Sys_ok));
        } else {
        	// Closing the progress dialog does nothing when DoshowFrm never created it.
        	CloseDialog();
        	showError(FanHuiStr[0]);
        }
	}
	private void HomeAlarm(){
		String[] FanHuiStr=new String[1];
		String TempPass=lhBaseUserInfo.ReadDeviceConPass(DID);
		Boolean sent=lhNetClient.SendUserOpea(DeviceID,"2",TempPass,FanHuiStr);
		if (sent) {
        	Toast.makeText(frmdvr4.this, getString(R.string.Sys_Success), Toast.LENGTH_SHORT).show();
        	lhDataDll.AddLog(getString(R.string.language4), DeviceName+" "+getString(R.string.Oper_StayAlarm)+" " +getString(R.string.Sys_ok));
        } else {
        	CloseDialog();
        	showError(FanHuiStr[0]);
        }
	}
	
	private void DisAlarm(){
		String[] FanHuiStr=new String[1];
		String TempPass=lhBaseUserInfo.ReadDeviceConPass(DID);
		Boolean sent=lhNetClient.SendUserOpea(DeviceID,"3",TempPass,FanHuiStr);
		if (sent) {
        	Toast.makeText(frmdvr4.this, getString(R.string.Sys_Success), Toast.LENGTH_SHORT).show();
        	lhDataDll.AddLog(getString(R.string.language4), DeviceName+" "+getString(R.string.Oper_Disarming)+" " +getString(R.string.Sys_ok));
        } else {
        	CloseDialog();	
        	showError(FanHuiStr[0]);
        }
	}
	private void showError(String ErrorStr)
	{
		try{
		// The code comes as text: -2 and -1 give network messages, 0 to 9 give their own strings
		// and anything else gives the generic failure; a null or non-numeric code throws, and the
		// empty catch then shows no toast at all.
		int Error=Integer.parseInt(ErrorStr);
		switch(Error)
		{
		case -2: Toast.makeText(frmdvr4.this, getString(R.string.Fail_NetLink), Toast.LENGTH_SHORT).show();
	     break;
		case -1: Toast.makeText(frmdvr4.this, getString(R.string.Fail_netSend), Toast.LENGTH_SHORT).show();
	     break;
		case 0: Toast.makeText(frmdvr4.this, getString(R.string.language5), Toast.LENGTH_SHORT).show();
		     break;
		case 1: Toast.makeText(frmdvr4.this, getString(R.string.language6), Toast.LENGTH_SHORT).show();
	     break;
		case 2: Toast.makeText(frmdvr4.this, getString(R.string.language7), Toast.LENGTH_SHORT).show();
	     break;
		case 3: Toast.makeText(frmdvr4.this, getString(R.string.language8), Toast.LENGTH_SHORT).show();
	     break;
		case 4: Toast.makeText(frmdvr4.this, getString(R.string.language9), Toast.LENGTH_SHORT).show();
	     break;
		case 5: Toast.makeText(frmdvr4.this, getString(R.string.language10), Toast.LENGTH_SHORT).show();
	     break;
		case 6: Toast.makeText(frmdvr4.this, getString(R.string.language11), Toast.LENGTH_SHORT).show();
	     break;
		case 7: Toast.makeText(frmdvr4.this, getString(R.string.language12), Toast.LENGTH_SHORT).show();
	     break;
		case 8: Toast.makeText(frmdvr4.this, getString(R.string.language13), Toast.LENGTH_SHORT).show();
	     break;
		case 9: Toast.makeText(frmdvr4.this, getString(R.string.language14), Toast.LENGTH_SHORT).show();
	     break;
		default: Toast.makeText(frmdvr4.this, getString(R.string.Sys_fail), Toast.LENGTH_SHORT).show();
	     break;
		}
		}
		 catch (Exception e) {
			}
	}
	
	private void SetDevice()
	{
		Intent intent = new Intent(frmdvr4.this, FrmSetDevicePass.class);
     	intent.putExtra("id", DID);
     	// Only the DID is passed; the password screen looks the device up by it.
     	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);	
	}
	
	private void GotoReturn()
	{
		finish();
	}
	
	private void initVideoList(){
		listVideo=(ListView)findViewById(R.id.listViewVideo);
		listItemVideo = new ArrayList<HashMap<String, Object>>();
		
		// Types "45" and "42" get one camera channel, and every other type gets four.
		if(DeviceType.equals("45"))
		{
			VideoNum=1;
		}
		else if(DeviceType.equals("42"))
		{
			VideoNum=1;
		}
		else
		{
			VideoNum=4;
		}
		
		for(int i=1;i<=VideoNum;i++){
			HashMap<String, Object> map = new HashMap<String, Object>();
			// IDs are 1-based text, so a four-channel device lists "1" to "4" with names like
			// "<language15> 3".
			map.put("ID", String.format("%d",i));
        	map.put("VideoName",String.format("%s %d",getString(R.string.language15),i));
        	listItemVideo.add(map);
		}
		
		// Only VideoName is shown; ID is read back from the same map when a row is tapped.
		adapterVideo=new SimpleAdapter(this, listItemVideo, R.layout.listvideoinfo,new String[] { "VideoName" },new int[] { R.id.textViewVideo});
		listVideo.setAdapter(adapterVideo);
		listVideo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				HashMap<String, Object> item = listItemVideo.get(position);
				String VideoID= (String) item.get("ID");
				String VideoStr= (String) item.get("VideoName");
				GoToVdieo(VideoID,VideoStr);
			}
			});
	}
	
	private void GoToVdieo(String VideoID,String VideoStr)
	{
	     // The list ID becomes a 0-based channel index, so row "1" sends "0"; rows from
	     // initVideoList always pass the >= 0 check.
	     int TempVideoID=Integer.parseInt(VideoID.trim().toString())-1;
	     if(TempVideoID>=0){
	    	 String[] FanHuiStr=new String[1];
	 		 String TempPass=lhBaseUserInfo.ReadDeviceConPass(DID);
	 		// The video screen opens only after the device accepts the play request; otherwise a
	 		// generic failure toast is shown.
	 		Boolean t=lhNetClient.SendUserPlayOpea(DeviceID,"85",String.format("%d", TempVideoID),"1",TempPass,FanHuiStr);
	 		if(t){
		    	 Intent intent = new Intent(this, frmdvr4video.class);
		     	 intent.putExtra("DeviceID", DeviceID);
		     	 intent.putExtra("DeviceName", DeviceName);
		     	 intent.putExtra("VideoID", VideoID);
		     	 intent.putExtra("VideoStr", VideoStr);
		     	 intent.putExtra("DeviceType", DeviceType);
		     	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
	 		}
	 		else
	 		{
	 			Toast.makeText(frmdvr4.this, getString(R.string.Sys_fail), Toast.LENGTH_SHORT).show();
	 		}
	     }
	}
	
	@SuppressLint("DefaultLocale") private void getAlarmList()
	{
		  // The count must be known before the first page, because sumpage limits later scrolling;
		  // both calls block, so they run off the UI thread.
		  Thread thread = new Thread(){
				 public void run(){
					try {
				       sendGetTerListNum();
					   String num= String.format("%d", mypage);
					   sendGetTerList(num);
						Thread.sleep(10);
	        		}
	        		 catch (InterruptedException e) {
	    				e.printStackTrace();
	    			}
					
	        		// The message is sent even when both requests fail, and the handler then
	        		// checks getorderstr.
	        		Message m = handler.obtainMessage(5, 5, 5,"5");
			        handler.sendMessage(m);
				}};

		 thread.start();
		 
	}
	private void sendGetTerListNum()
	{
		try {
			String[] FanHuiStr=new String[1];			      			
			Boolean t=IhornNetClient.SendQuserDeviceAlarmNum(DeviceID, FanHuiStr);
			if(t)
			{
				// A non-numeric reply throws and is swallowed, which leaves MaxNum and sumpage
				// unchanged.
				MaxNum=Integer.parseInt(FanHuiStr[0]);
				if(MaxNum>0)
				{
				   // Integer division by the page size of 10, so 25 gives 2, 30 gives 3 and 9
				   // gives 0, which means only page 0 is ever requested.
				   sumpage=MaxNum/10;
				}
				
			}
             				      			
 		}
 		 catch (Exception e) {
 				}
	}
	private void AddData()
	{

		// The counter moves before the thread starts, because sendGetTerList reads mypage rather
		// than its argument.
		mypage++;
		final String num= String.format("%d", mypage);
		// Set on the UI thread before the fetch starts and cleared on the UI thread after the rows
		// are added, so onScroll cannot start a second fetch in between.
		isAdding=true;
		// The page is asked for off the UI thread and added to the list back on it.
		new Thread(){
			public void run(){
				sendGetTerList(num);
				runOnUiThread(new Runnable(){
					public void run(){
						// A failed fetch leaves getorderstr empty, so nothing is parsed, but the
						// flag is still cleared and the page number stays advanced.
						if(getorderstr.length()>0)
						{
							GetReturnA(getorderstr);
						}
						adapter.notifyDataSetChanged();
						isAdding=false;
					}
				});
			}
		}.start();
	}
	private void sendGetTerList(String Num)
	{
		try {
			// Clearing the reply first lets a failed or throwing request leave the field empty,
			// and callers treat that as nothing to parse.
			getorderstr="";
			String[] FanHuiStr=new String[1];			      			
			// Asks for 10 records of page mypage; this size must match the divisor in
			// sendGetTerListNum.
			Boolean t=IhornNetClient.SendQuserDeviceAlarmListByDeviceID(DeviceID, String.format("%d",mypage), "10", FanHuiStr);
			if(t)
			{
				  getorderstr=FanHuiStr[0];
			}
             				      			
 		}
 		 catch (Exception e) {
 				}
	}
	private void GetReturnA(String Str)
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// the response comes from the network, so entities must not be resolved
		dbf.setExpandEntityReferences(false);
		try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException e) {
				// feature not supported by this parser
		}
		DocumentBuilder db = null;
		try {
				db = dbf.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
				e.printStackTrace();
		}
		Document doc = null;
		try
		{
			// Drops whatever follows the last "</BODY>", whose 7 characters are kept; if the tag
			// is missing, lastIndexOf gives -1 and only the first six characters remain.
			String TempXml=Str.substring(0, Str.lastIndexOf("</BODY>")+7).toString();
  		    InputStream mis=String2InputStream(TempXml);
			// A malformed reply ends parsing with no rows added; after an IOException, doc stays
			// null, and the NullPointerException that follows is caught below and only logged.
			doc = db.parse(mis);
		}

		catch (SAXException e) {
			return ;
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		try{
		Element root = doc.getDocumentElement();
		NodeList ds = root.getElementsByTagName("AObj");
		for (int i = 0; i < ds.getLength(); i++) {
			Element dss = (Element) ds.item(i);
			String ATime=dss.getAttribute("ET");
			String AValue=lhhornBaseDll.GetReturnAlarmValue(frmdvr4.this,dss.getAttribute("ES"));
		    String AMemo=dss.getAttribute("ED").trim().toString();
			String Video=dss.getAttribute("VideoInfo");
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Eleven attributes are joined by '#' in a fixed order: DoAlarm reads index 0 as the
			// record id, index 1 as the event code and index 3 as the ES value. DID appears twice.
			String oidstr= dss.getAttribute("id")+"#"+dss.getAttribute("EC")+"#"+dss.getAttribute("ED")+"#"+dss.getAttribute("ES")+"#"+dss.getAttribute("ET")+"#"+dss.getAttribute("EBB")+"#"+dss.getAttribute("DID")+"#"+dss.getAttribute("VideoInfo")+"#"+dss.getAttribute("ZoneNo")+"#"+dss.getAttribute("DID")+"#"+dss.getAttribute("ZoneName");
			map.put("HStr", oidstr);
			map.put("AlarmTime",ATime);
			map.put("AlarmMemo",AMemo);
			map.put("AlarmValue",AValue);
			map.put("VideoInfo",Video);
			listItem.add(map);          
		}                 
		}
		catch(Exception e)
		{
			Log.v("e", String.format("%s",e.toString()));
		}
	}
	private InputStream String2InputStream(String str) { 
		// getBytes uses the platform default charset, so non-ASCII text in the reply is parsed in
		// that encoding.
		return new ByteArrayInputStream(str.getBytes()); 
		}

	private void DoAlarm(String StrTemp,View view,
			     int position)
	{
		// split drops trailing empty fields, so a record whose last attributes are empty comes
		// back shorter when it is rejoined below.
		String[]  AlarmInfo=StrTemp.split("#");
		String DBID=AlarmInfo[0].toString();
		String CodeID=AlarmInfo[1].toString();
		String TempCid=lhDataDll.GetEventType(CodeID).trim().toString();
		if(!TempCid.equals(getString(R.string.language1))&&!CodeID.equals("401")&&CodeID.equals("441")){
		}
		// An index 3 other than "2" also queues the record id in lhBaseDll.TempDoInfoqueue; both
		// branches open FrmAlarmValue with the same rejoined record.
		if(!AlarmInfo[3].equals("2"))
		{
			 lhBaseDll.TempDoInfoqueue.offer(DBID);
			 String s="";
		     for(int i=0; i<AlarmInfo.length;i++)
			 {
			   s=s+AlarmInfo[i]+"#";
			 }
		     // Each field is followed by '#' and the last one is cut off, so "a#b#c" is rebuilt as
		     // "a#b#c".
		     String s1=s.substring(0,s.length()-1).toString();
		     Intent tt = new Intent(frmdvr4.this, FrmAlarmValue.class);
			 tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 tt.putExtra("HStr", s1);
			 startActivity(tt);
		}
		else
		{
		    String s="";
		    // This field already equals "2" in this branch, so the record passes through
		    // unchanged.
		    AlarmInfo[3]="2";
		    for(int i=0; i<AlarmInfo.length;i++)
		    {
			  s=s+AlarmInfo[i]+"#";
		    }
		    String s1=s.substring(0,s.length()-1).toString();
			Intent tt = new Intent(frmdvr4.this, FrmAlarmValue.class);
			tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			tt.putExtra("HStr", s1);
			startActivity(tt);
		}
	}
	
	
    private void ShowMainAlarmInfoEvent(String dbid, String cid,String memoShow,
			String memo, String Tid, String Time, String bNewEvent, String HostNo, String VideoInfo, String ZoneNo) {
    	System.out.println("ShowMainAlarmInfoEvent"+dbid);
    	// The event is shown if its device matches DeviceID exactly, or matches the first 16
    	// characters of a longer ID, the same cut that initTitle shows.
    	if(Tid.equals(DeviceID)||(DeviceID.length()>16&&Tid.equals(DeviceID.substring(0, 16).toString())))
    	{
	    	String TempCid=lhDataDll.GetEventType(cid).trim().toString();
			// Arm events update the state display and get the language1 memo; code 350 reports the
			// link; every other code shows the raw memo instead of the GetCid text.
			if(TempCid.equals(getString(R.string.language1))||cid.equals("401")||cid.equals("441"))
			{
				ShowAlarmValue(cid,bNewEvent);
				memoShow=getString(R.string.language1);
	        }
			else if(cid.equals("350"))
			{
				// bNewEvent "1" marks the device offline; any other value brings it back online
				// and appends language16 to the memo.
				if(bNewEvent.equals("1")){
					SetDeviceOutline();
				}else{
					SetDeviceOnline();
					memoShow+=getString(R.string.language16);
				}
			}
			else
			{
				memoShow=memo;
			}
			// Live rows always carry the alarm value of "0", and it sits at index 3 of HStr, the
			// field DoAlarm tests.
			String AValue=lhhornBaseDll.GetReturnAlarmValue(frmdvr4.this,"0");
			HashMap<String, Object> map = new HashMap<String, Object>();
			String oidstr= dbid+"#"+cid+"#"+memo+"#"+AValue+"#"+Time+"#"+bNewEvent+"#"+HostNo+"#"+VideoInfo+"#"+ZoneNo+"#"+Tid;
			
			map.put("HStr", oidstr);
			map.put("AlarmTime",Time);
			map.put("AlarmMemo",memoShow);
			map.put("AlarmValue",AValue);
			map.put("VideoInfo",VideoInfo);
			// New events go to the top. When a row is added past 100, the 101st is removed, so the
			// list holds at most 100 rows, and older pages fetched by scrolling are dropped.
			if(listItem!=null)
			{
				listItem.add(0,map);
				if(listItem.size()>100)
				{
				    listItem.remove(100);
				}
				adapter.notifyDataSetChanged();
			}
	    }		
	}
    
    
	private void ShowAlarmValue(String cid,String bNewEvent)
	{
		CloseDialog();
		// A bNewEvent of "1" shows disarmed (3); otherwise code 401 shows away (1) and any other
		// arm code shows stay (2).
		if(bNewEvent.equals("1")){
			SetDeviceArmValue(3);
        }
        else
        {
        	if(cid.equals("401"))
        	{
        		SetDeviceArmValue(1);
        	}
        	else
        	{
        		SetDeviceArmValue(2);
        	}
        }
	}
	
	private void SetDeviceArmValue(int arm)
	{
			ivArmMode= (ImageView)findViewById(R.id.imageViewValue);
			ttvArmValue=(TextView)findViewById(R.id.tvArmValue);
			btnwc= (ImageView)findViewById(R.id.imageViewBufang);
			btndis= (ImageView)findViewById(R.id.imageViewcefang);
			btnhome= (ImageView)findViewById(R.id.imageViewHomeBufang);
			// Each state lights only its matching button green; 0 and any unknown value share the
			// unknown display with all buttons blue.
			switch(arm)
			{
			case 0:
				ivArmMode.setImageResource(R.drawable.showalarm);
				ttvArmValue.setText(getString(R.string.Value_Unknown));
				
				btnwc.setImageResource(R.drawable.bufangblue);
				btndis.setImageResource(R.drawable.cefangblue);
				btnhome.setImageResource(R.drawable.homebufangblue);
			break;
			case 1:
				ivArmMode.setImageResource(R.drawable.showyes);
				ttvArmValue.setText(getString(R.string.Oper_AWAYAlarm));
				
				btnwc.setImageResource(R.drawable.bufanggreen);
				btndis.setImageResource(R.drawable.cefangblue);
				btnhome.setImageResource(R.drawable.homebufangblue);
			break;
			case 2:
				ivArmMode.setImageResource(R.drawable.showyes);
				ttvArmValue.setText(getString(R.string.Oper_StayAlarm));
				
				btnwc.setImageResource(R.drawable.bufangblue);
				btndis.setImageResource(R.drawable.cefangblue);
				btnhome.setImageResource(R.drawable.homebufanggreen);
			break;
			case 3:
				ivArmMode.setImageResource(R.drawable.showno);
				ttvArmValue.setText(getString(R.string.Oper_Disarming));
				btnwc.setImageResource(R.drawable.bufangblue);
				btndis.setImageResource(R.drawable.cefanggreen);
				btnhome.setImageResource(R.drawable.homebufangblue);
			break;
			default:
				ivArmMode.setImageResource(R.drawable.showalarm);
				ttvArmValue.setText(getString(R.string.Value_Unknown));
				
				btnwc.setImageResource(R.drawable.bufangblue);
				btndis.setImageResource(R.drawable.cefangblue);
				btnhome.setImageResource(R.drawable.homebufangblue);
			break;
			}
	}
   public boolean isOnline=true;
	private void SetDeviceOnline(){
		// Guarded by isOnline, so repeated online reports do nothing; the state image set by
		// SetDeviceOutline stays until the next arm event.
		if(!isOnline)
		{
			btnwc.setEnabled(true);
			btnwc.setImageResource(R.drawable.bufangblue);
			btndis.setEnabled(true);
			btndis.setImageResource(R.drawable.cefangblue);
			btnhome.setEnabled(true);
			btnhome.setImageResource(R.drawable.homebufangblue);
			tvwc.setEnabled(true);
			tvdis.setEnabled(true);
			tvhome.setEnabled(true);
			isOnline=true;
		}
	}
	
	private void SetDeviceOutline(){
		// Disables the images and the labels of all three actions, so neither one can send a
		// command while the device is offline.
		if(isOnline)
		{
			ivMode= (ImageView)findViewById(R.id.imageViewValue);
			ivMode.setImageResource(R.drawable.showno);
			btnwc.setEnabled(false);
			btnwc.setImageResource(R.drawable.bufangoff);
			
			btndis.setEnabled(false);
			btndis.setImageResource(R.drawable.cefangoff);
			
			btnhome.setEnabled(false);
			btnhome.setImageResource(R.drawable.homebufangoff);
			
			tvwc.setEnabled(false);
			
			tvdis.setEnabled(false);
			
			tvhome.setEnabled(false);
			isOnline=false;
		}
	}
    
	ProgressDialog dialog = null;
    private void DoshowFrm(){
        // The dialog is reused once created; CloseDialog only cancels it and never clears the
        // reference.
        if (dialog == null) {
        	dialog = new ProgressDialog(this);	
        }
        dialog.setProgressStyle(3);
        dialog.setTitle(getString(R.string.Cmd_Head));
        dialog.setMessage(getString(R.string.Cmd_Body));
        dialog.setIcon(R.drawable.sendmess);
        dialog.setCancelable(true);
        dialog.show();
	}

	private void CloseDialog(){
		// This is safe to call before any dialog exists, which is the case in every command path
		// shown.
		if (dialog != null) {
	       	  dialog.cancel();
        }
	}
	
	/**
	 * Runs on the main thread, between the registration in onStart and the removal in onStop.
	 */
	private class DataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.lanrator.customMsg")){
				Bundle bundle = intent.getBundleExtra("bundle");       
		        if (null != bundle) {
		        	String StrTemp=bundle.getString("Alarm");
		        	System.out.println("DataReceiver"+StrTemp);
		        	if(StrTemp!=null)
		        	{
		        		// The Alarm extra is '#'-separated in this order: id, code, memo, device,
		        		// time, bNewEvent, host, video info and zone; shorter strings are ignored.
		        		String[] temp=StrTemp.split("#");
		        		// fields 0..8 are read below
		        		if(temp.length>8)
		        		{
		        		       String memoShow=lhDataDll.GetCid(temp[1].toString()).trim().toString();
		        		       ShowMainAlarmInfoEvent(temp[0].toString(),temp[1].toString(),memoShow,temp[2].toString(),temp[3].toString(),temp[4].toString(),temp[5].toString(),temp[6].toString(),temp[7].toString(),temp[8].toString());
		        		}
		        	}
		        }
			}
			else if(intent.getAction().equals("com.lanrator.NetLink")){
				Bundle bundle = intent.getBundleExtra("bundle");       
		        if (null != bundle) {
		        	String Str=bundle.getString("NetStr");
		        	// Only "0" and "1" are handled; other NetStr values are ignored.
		        	if(Str.equals("0")){
		        		Message m1 = handler.obtainMessage(1, 1, 1,"online");
		   		        handler.sendMessage(m1);	
		        	}else if(Str.equals("1")){
		        		Message m2 = handler.obtainMessage(1, 1, 2,"outline");
		   		        handler.sendMessage(m2);       		
		        	}
		        }
			}

		}	
	}
}
