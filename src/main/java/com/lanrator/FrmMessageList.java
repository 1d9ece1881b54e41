/*
 * Shows the signed-in user's messages as a list that loads page by page and keeps updating itself.
 * A background thread first asks the server for the message count and then for page zero. The
 * reply string is left in getorderstr, and the handler then builds the list from it on the UI
 * thread, or shows a refresh panel if the reply was empty. Scrolling to the bottom fetches the
 * next page through AddData, which parses it into the same listItem collection behind the adapter.
 * While the activity is started, a broadcast receiver puts pushed messages at the top of that
 * collection.
 */
package com.lanrator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.braderio.IhornNetClient;
import com.braderio.lhBaseDll;
import com.braderio.lhBaseUserInfo;
import com.braderio.lhDataDll;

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
 * The screen's state is read and written both by loader threads and by the UI thread, with no
 * locking; getorderstr and the page counters pass results between them.
 */
public class FrmMessageList extends BaseActivity {
	ListView list;
	DataReceiverDvr dataReceiver;
	View.OnClickListener btnClick;
	private Button sendMessageButton;
	TextView tvBodyInfo;

	ImageView ivreturn;
	
	LinearLayout lanRefersh;
	/**
	 * Backs the adapter and holds one map per message row; it stays null until the first non-empty
	 * page arrives.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	MyMessageAdapter adapter;
	private LinearLayout waitBgView;
    private ProgressBar waitPic;
    /**
     * Total message count reported by the server; it stays 0 if the count request fails.
     */
    private int MaxNum = 0;
    
    /**
     * Zero-based index of the page most recently asked for.
     */
    int mypage = 0;
    /**
     * Last page index that scrolling may load, taken from MaxNum by integer division by the page
     * size of 10.
     */
    int sumpage = 0;
    /**
     * Raw XML reply of the latest page request, or empty if that request failed.
     */
    private String getorderstr = "";
    public boolean isFristAdd = true;
    /**
     * Set to false once the first scroll to the bottom has paused before loading.
     */
    public boolean isFrist = true;
    /** A page is on its way; the list asks for no other meanwhile. */
    private boolean isAdding = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.listmessagelist);
		initFrm();
	}
	
	/**
	 * The progress panel is shown in initButton before the first load starts.
	 */
	private void initFrm() {
		initButton();
		getAlarmList();
	}

	private void initButton() {
		 lanRefersh=(LinearLayout) findViewById(R.id.lanrefersh);
		 lanRefersh.setVisibility(View.GONE);
		 sendMessageButton = (Button) findViewById(R.id.buttonSendMessage);
		 // Only user type 6 can send messages, so the send button is hidden for every other type.
		 if (lhBaseUserInfo.UserType!=6){
			 //根据用户的身份选择不同的菜单
			 sendMessageButton.setVisibility(View.GONE);
		  }
		 ivreturn=(ImageView) findViewById(R.id.ivLogo);
		 // One shared listener handles all three clickable views by comparing the clicked view
		 // with each field.
		 btnClick = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					 
					 if (v == ivreturn) {
						 
						GotoReturn();
					 }
					 else if (v == lanRefersh) {
						 
						 resh();
					 }
					 else if (v == sendMessageButton) {
						 gotoSendMessage();
					 }
				}
			};
			sendMessageButton.setOnClickListener(btnClick);
			ivreturn.setOnClickListener(btnClick);
			lanRefersh.setOnClickListener(btnClick);
			showProgree();
	}
	
	/**
	 * 转到新增消息界面
	 */
	private void gotoSendMessage() {
		Intent tt=new Intent(this,FrmSendMessage.class);
    	// CLEAR_TOP reuses an existing send screen in this task instead of stacking a second one.
    	tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(tt); 
	}

	/**
	 * 刷新
	 */
	private void resh() {
		 // Hides the refresh panel and shows the progress panel, then runs the same load as the
		 // first start.
		 lanRefersh=(LinearLayout) findViewById(R.id.lanrefersh);
		 lanRefersh.setVisibility(View.GONE);
		 showProgree();
		 Log.v("test","refesh");
		 getAlarmList();

	}
	/**
     * 显示进度条
     */
	private void showProgree() {
		 
		waitBgView = (LinearLayout) findViewById(R.id.waitProgressViewAlarm);
		// The panel is given a fixed height of 300 when shown and 0 when closed, so it takes no
		// room in the layout while hidden.
		waitBgView.getLayoutParams().height=300;
		waitPic = (ProgressBar) findViewById(R.id.waitProgressPicAlarm);
		waitBgView.setVisibility(View.VISIBLE);
		waitPic.setVisibility(View.VISIBLE);
	}
	/**
     * 关闭进度条
     */
	private void CloseProgree() {
		waitBgView = (LinearLayout) findViewById(R.id.waitProgressViewAlarm);
		waitBgView.getLayoutParams().height=0;
		waitPic = (ProgressBar) findViewById(R.id.waitProgressPicAlarm);
		waitBgView.setVisibility(View.GONE);
		waitPic.setVisibility(View.GONE);
	}

	@SuppressLint("DefaultLocale")
	private void getAlarmList() {
    	// The count and first-page requests run here so that network calls stay off the UI thread;
    	// only the handler touches views.
    	Thread thread=new Thread(){

    		public void run() {
    			try {
    				sendGetTerListNum();
    				Thread.sleep(10);
    				if (MaxNum>0){
    					// With 25 messages this gives 10 as the page size and sumpage 2, so pages
    					// 0, 1 and 2 can be loaded.
    					sumpage = MaxNum/10;
    					
    					String num = String.format("%d", mypage);
    					// The first page is only asked for when the count is positive; otherwise
    					// getorderstr keeps its earlier value.
    					sendGetTerList(num);
    					Thread.sleep(10);
    				}
    				
				}  catch (InterruptedException e){
					e.printStackTrace();
				}
				// The handler is sent arg1 1 whether the requests worked or not, and it decides
				// what to show from getorderstr.
				Message m=handler.obtainMessage(1, 1,1,"1");
				handler.sendMessage(m);
    		}
    	};
    	thread.start();
    }
	 
    /**
     * Created while the activity is constructed, so its messages are handled on the main thread,
     * where views may be changed.
     */
    Handler handler=new Handler(){
    	
    	@Override
    	public void handleMessage(Message msg) {
    		if (msg.arg1==1){
    			// A non-empty reply builds a fresh list; an empty one swaps the list for the
    			// refresh panel.
    			if (getorderstr.length()>0){
        			list =(ListView) findViewById(R.id.listViewAlarmList);
            		list.setVisibility(View.VISIBLE);
            		//如果用户不是业主就调整列表的布局
                	if (lhBaseUserInfo.UserType!=6){
                		// For users who are not type 6 the list takes the free height through
                		// weight 1 with a height of 0 and 6-pixel side margins.
                		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        		list.getLayoutParams());
                        params.setMargins(6, 0, 6, 0);
                        params.height = 0;
                        params.weight = 1.0f;
                        params.width = ViewGroup.LayoutParams.FILL_PARENT;
                		list.setLayoutParams(params); // causes layout update
                	}
                	   
                    // A new collection is made on each load, so a refresh replaces the rows
                    // instead of adding to them.
                    listItem = new ArrayList<HashMap<String, Object>>();
                    registerForContextMenu(list);
                    GetReturnA(getorderstr);
                    adapter=new MyMessageAdapter(FrmMessageList.this,listItem);
                    // 设置单击事件
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

        				@Override
        				public void onItemClick(AdapterView parent, View view,
        						int position, long id) {
        					// The row's HStr holds the '#'-joined fields, and body is the text
        					// with its line breaks restored.
        					HashMap<String, Object> item = listItem.get(position);
        		    		String TempStr = (String) item.get("HStr");
        		    		String body = (String) item.get("body");
        		    		ShowMessage(TempStr,body);
        				}
                    	
                    });
                    
                    list.setOnScrollListener(new AbsListView.OnScrollListener(){

    					@Override
    					public void onScroll(AbsListView view, int firstVisibleItem,
    							int visibleItemCount, int totalItemCount) {
    						// True once the last row is on screen, so reaching the bottom asks for
    						// the next page.
    						if (firstVisibleItem + visibleItemCount == totalItemCount) {
    							//检查是不是最后一页
    							if (mypage < sumpage && !isAdding){
    								//还不是最后一页则继续执行加载下一页
    								if (isFrist){
    									// The first request for another page waits 200 ms on the
    									// UI thread before going ahead.
    									isFrist = false;
    									try {
										Thread.sleep(200);
    									} catch (InterruptedException e) {
										e.printStackTrace();
    									}
    								}
    								
    							    // The isAdding check above keeps repeated scroll callbacks
    							    // from asking for a page that is still in flight.
    							    AddData();
    							}
    						}
    					}

    					@Override
    					public void onScrollStateChanged(AbsListView view,
    							int scrollState) {
    						
    					}
                    	
                    });
                    
                    // 绑定adapter
                    list.setAdapter(adapter);   
                    list.setItemsCanFocus(false);
                    // The progress panel is hidden once the adapter is bound.
                    CloseProgree();
            	}
            	else{
            		CloseProgree();
             		//没数据打开显示刷新的界面
             		list =(ListView) findViewById(R.id.listViewAlarmList);
                	list.setVisibility(View.GONE);
             		lanRefersh=(LinearLayout) findViewById(R.id.lanrefersh);
             		lanRefersh.setVisibility(View.VISIBLE);
            	}
    		}
    		
    	}
    };

	//显示信息消息
	private void ShowMessage(String Hstr,String body){
		
			// HStr is id#title#body#lookvalue#addtime#looktime, so index 1 is the title; the
			// dialog shows the body passed in, not index 2.
			String[] TempStr=Hstr.split("#");
			// At least four fields are needed; a shorter string opens no dialog.
			if (TempStr.length>=4){
				
				//信息标题
				String Titleb=TempStr[1].toString();
				@SuppressWarnings("unused")
				String rawBody=TempStr[2].toString(); 
				// The dialog must be shown before its window content can be replaced with the
				// custom layout.
				AlertDialog alertDialog = new AlertDialog.Builder(FrmMessageList.this).create();
		    	alertDialog.show();
		    	Window window = alertDialog.getWindow(); 
		    	window.setContentView(R.layout.dialog_main_info);
		    	TextView  tv_title=(TextView)window.findViewById(R.id.tv_dialog_title);
		    	tv_title.setText(Titleb);
		    	TextView  tv_message=(TextView)window.findViewById(R.id.tv_dialog_message);
		    	tv_message.setSingleLine(false); 
		        tv_message.setText("   "+body);
			}
	}
	
	//添加更多
	private void AddData(){
		// The page number is raised before the request, so mypage names the page being fetched.
		mypage = mypage + 1;
    	final String num = String.format("%d", mypage);
    	// Cleared only on the UI thread after the rows are added, so no second page is fetched
    	// until this one is shown.
    	isAdding = true;
    	// The page is asked for off the UI thread and added to the list back on it.
    	new Thread() {
    		public void run() {
    			sendGetTerList(num);
    			runOnUiThread(new Runnable() {
    				public void run() {
    					// An empty reply adds no rows; the page counter still moves on, so that
    					// page is not asked for again.
    					if (getorderstr.length()>0){
    						GetReturnA(getorderstr);
    					}
    					adapter.notifyDataSetChanged(); 
    					isAdding = false;
    				}
    			});
    		}
    	}.start();
	}
	
	/**
	 * 发送并获取消息数据
	 * @param Num
	 */
	private void sendGetTerList(String Num) {
		try{    
			// Cleared first so a failed or throwing request leaves an empty string rather than the
			// previous page.
			getorderstr = "";
			String[] FanHuiStr=new String[1];	
			//发送获取消息列表的信息
			Boolean t= IhornNetClient.SendQuserMessageListByAppid(
					"MessageList",
					String.format("%d", lhBaseUserInfo.UserId),
					String.format("%d", mypage),
					"10",
					FanHuiStr);
			// On success the server fills the one-element out array with the XML reply; the page
			// number sent is read from mypage.
			if (t==true){
					getorderstr = FanHuiStr[0];
	 			}
		}
	 catch (Exception e){
	       
	 }
	}
	
	/**
	 * 发送获取消息数据总数
	 */
	private void sendGetTerListNum(){
		try{
			String[] FanHuiStr=new String[1];	
			//发送获取获取最大消息数
			Boolean t= IhornNetClient.SendQuserMessageNum(
					"MessageNum",
					String.format("%d", lhBaseUserInfo.UserId),
					FanHuiStr);
			if (t){
					// A reply that is not a number throws and is swallowed, and MaxNum keeps its
					// earlier value.
					MaxNum = Integer.parseInt(FanHuiStr[0]);
					// A count of zero is reported as a network error toast, and no page is then
					// requested.
					if (MaxNum==0){
						// Called on the loading thread; the toast is shown on the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(FrmMessageList.this,getString(R.string.neterror), Toast.LENGTH_SHORT).show();
							}
						});
					}
	 			}
	 		}
	 catch (Exception e){
	 }
	}
	/**
	 * 解析返回数据并添加到adapter;
	 * @param Str
	 */
	private void GetReturnA(String Str) {
		//先将换行换成字符串,以解决mbody出现的换行问题
		String s=Str.replaceAll("\n", "brtttban");
		Log.v("test","获取数据="+s);
        // Line breaks in the reply were swapped for the marker brtttban above, so that they
        // survive parsing inside the mbody attributes.
        DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
        //禁止DOCTYPE声明,防止外部实体注入
        try {
                // DOCTYPE declarations are refused; if the parser lacks that feature, entity
                // reference expansion is turned off instead.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
                dbf.setExpandEntityReferences(false);
        }
        DocumentBuilder db=null;
        try {
                db=dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
                e.printStackTrace();
        }
        
        Document doc=null;
        try {
        	// Everything after the last closing BODY tag is dropped; 7 is that tag's length, so
        	// the tag itself is kept.
        	int endIndex=s.lastIndexOf("</BODY>");
        	int sizeATemp=endIndex+7;
        	if (s.length()>=sizeATemp){
                String TempXml=s.substring(0, endIndex+7).toString();
                Log.v("test",getString(R.string.length)+s.length());
        		InputStream mis=String2InputStream(TempXml);
        		doc=db.parse(mis);
        	}
        	
        } 
        catch (SAXException e) {
           // Malformed XML adds no rows at all.
           return;
        }
        catch (IOException e) {
                e.printStackTrace();
        }
         
        if (doc!=null){
        	try{
        		Element root=doc.getDocumentElement();
	            // Each AObj element becomes one row, in the order it appears in the reply.
	            NodeList ds=root.getElementsByTagName("AObj");
	            
	            for (int i=0;i<ds.getLength();i++){
	                //逐层设置信息数据
	            	Element dss=(Element)ds.item(i);
	            	HashMap<String, Object> map=new HashMap<String, Object>();
	            	// The six attributes are joined with '#' in the order ShowMessage and
	            	// ShowAlarm split them; a '#' inside a value would move the later fields.
	            	String oidstr = dss.getAttribute("id")+"#"+
	            			dss.getAttribute("mtitle")+"#"+
	            			dss.getAttribute("mbody")+"#"+
	            			dss.getAttribute("lookvalue")+"#"+
	            			dss.getAttribute("addtime")+"#"+
	            			dss.getAttribute("looktime");
	            	//去掉标题首尾的空格
	            	String title=dss.getAttribute("mtitle").trim().toString();
        			//将正文中的换行换回\n;
        			String body=dss.getAttribute("mbody").toString().replaceAll("brtttban", "\n");
        			Log.v("testbody2",body);
					
		 				// The adapter reads these keys; title is trimmed and body has its real
		 				// line breaks back.
		 				map.put("HStr", oidstr);
		 				map.put("id", dss.getAttribute("id"));
		 				map.put("lookvalue", dss.getAttribute("lookvalue"));
		 				map.put("addtime", dss.getAttribute("addtime"));
		 				map.put("title", title);
		 				map.put("body", body);
		 				listItem.add(map);
		 			
	            }
        	}
            catch (Exception e)
		    {
		         Log.v("e", String.format("%s",e.toString()));
		    } 
        }
}
	
	/**
	 * 字符串转换为输入流
	 * @param str
	 * @return
	 */
	private InputStream String2InputStream(String str){
        // The bytes use the platform's default charset, which the parser must then read the XML
        // as.
        return new ByteArrayInputStream(str.getBytes()); 
	}
	 
	
	/**
	 * 现实当前报警，决策
	 * @param StrTemp
	 * @param view
	 * @param position
	 */
	private void ShowAlarm(String StrTemp,View view,int position){
		// Expects the '#'-joined row format, with the database id at index 0 and the event code at
		// index 1.
		String[] AlarmInfo=StrTemp.split("#");
		
		//获取事件编码
		String DBID=AlarmInfo[0].toString();
		String CodeID=AlarmInfo[1].toString();
		//显示事件类型
		String TempCid=lhDataDll.GetEventType(CodeID).trim().toString();
		if (!TempCid.equals(getString(R.string.language1))){
			//非感应不可以选择
			
		}
		else{
			//感应
			if (CodeID.equals("401")){
				
				
			}
			else if (CodeID.equals("441")){
				//触发时间
				
			}
		}
		
		// Both branches rejoin the fields into HStr and open the alarm detail screen; only when
		// field 3 is not 2 is the id also queued in TempDoInfoqueue first.
		if (AlarmInfo[3].equals("2")){
			StrTemp="";
			AlarmInfo[3]="2";
			for(int i=0;i<AlarmInfo.length;i++){
				StrTemp=StrTemp+AlarmInfo[i]+"#";
			}
			
			// The rejoin loop leaves one trailing '#', which this removes.
			StrTemp=StrTemp.substring(0, StrTemp.length()-1).toString();
			
			Intent tt=new Intent(this,FrmAlarmValue.class);
	    	tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	tt.putExtra("HStr", StrTemp); 
	    	startActivity(tt); 
		}
		else{
			lhBaseDll.TempDoInfoqueue.offer(DBID);
			StrTemp="";
			
			for(int i=0;i<AlarmInfo.length;i++){
				StrTemp=StrTemp+AlarmInfo[i]+"#";
			}
			
			StrTemp=StrTemp.substring(0, StrTemp.length()-1).toString();
			
			Intent tt=new Intent(this,FrmAlarmValue.class);
	    	tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	tt.putExtra("HStr", StrTemp); 
	    	startActivity(tt); 
		}	
		
	}
	
	/**
	 * 返回按钮
	 */
	private void GotoReturn(){
		this.finish();
	}
	
	@Override
	protected void onStart() {
		// 注册监听消息处
		dataReceiver=new DataReceiverDvr();
		IntentFilter filter=new IntentFilter();
        //接收者只接收com.lanrator.customMsg广播
		filter.addAction("com.lanrator.customMsg");
		// From API 33 the flag must be given; NOT_EXPORTED lets only this app's own broadcasts
		// reach the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(dataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(dataReceiver, filter);
		}
		super.onStart();
	}

	/**
	 * Paired with the registration in onStart, so the receiver is live only while the screen is
	 * started.
	 */
	@Override
	protected void onStop() {
		// 取消注册广播接收器
		unregisterReceiver(dataReceiver);
		super.onStop();
	}

	/**
	 * 自定义广播接收器
	 * 接收处理事件消息
	 */
	private class DataReceiverDvr extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.lanrator.customMsg")){
				Bundle bundle=intent.getBundleExtra("bundle");
				if (bundle!=null){
					// Only type 2 pushes are handled here; a bundle without RecvMessageType would
					// throw on equals.
					if (bundle.getString("RecvMessageType").equals("2")){
						//接收到的是信息处理推送
						String StrTemp=bundle.getString("Alarm");
						
						if (StrTemp!=null){
							// The pushed string needs at least id, title, body, lookvalue and
							// addtime; looktime is passed as empty.
							String[] temp=StrTemp.split("#");
							//添加信息
							if (temp.length>=5){
								
								Log.v("FrmMessageList", StrTemp);
								ShowMainMessageInfoEvent(temp[0].toString(),temp[1].toString(),temp[2].toString(),temp[3].toString(),temp[4].toString(),"");
							}else{
								Log.v("test", getApplication().getString(R.string.language2) + temp.length + getApplication().getString(R.string.language3)+ StrTemp);
							}
						}
						
					}
					 
				}
				
			}
			
		}
		
	}
	
	/**
	 * 将推送过来的信息添加到列表顶部
	 * @param id
	 * @param mtitle
	 * @param mbody
	 * @param lookvalue
	 * @param addtime
	 * @param looktime
	 */
	private void ShowMainMessageInfoEvent(String id,String mtitle ,String mbody,String lookvalue, String addtime, String looktime){
		HashMap<String, Object> map=new HashMap<String, Object>();
    	// Built in the same '#'-joined form as parsed rows, so clicking a pushed row opens the
    	// dialog the same way.
    	String oidstr = id+"#"+
    			mtitle+"#"+
    			mbody+"#"+
    			lookvalue+"#"+
    			addtime+"#"+
    			looktime;
    			
		map.put("HStr", oidstr);
		map.put("id", id);
		map.put("lookvalue", lookvalue);
		map.put("title", mtitle);
		map.put("body", mbody);
		map.put("addtime", addtime);
		map.put("HStr", oidstr);
		// Before the first page has built the list, listItem is null and the pushed message is not
		// shown.
		if (listItem!=null)
		{
	      	// Added at index 0 so the newest message appears at the top; the page counters are
	      	// left as they are.
	      	listItem.add(0,map);
			adapter.notifyDataSetChanged();
		}
		
	}
}
