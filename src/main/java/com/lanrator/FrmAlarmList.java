/*
 * Shows the account's alarm records as a paged list and opens a tapped record in FrmAlarmValue. A
 * background thread first asks IhornNetClient for the alarm count, then for page 0 of ten records.
 * The reply XML lands in getorderstr, and a handler message makes the UI thread parse it into
 * listItem and bind MyAlarmAdapter. Scrolling to the bottom fetches the next page the same way,
 * guarded by isAdding. While the activity is started, a broadcast receiver puts live alarms at the
 * top of the same list.
 */
package com.lanrator;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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

@SuppressLint("DefaultLocale")
public class FrmAlarmList extends BaseActivity{

	// 声明组件
	private int MaxNum = 0;
	ListView list;
	MyAlarmAdapter adapter;
	/**
	 * Rows shown by adapter, each keyed HStr, AlarmTime, AlarmMemo, AlarmValue and VideoInfo. It
	 * stays null until the first handler message, and ShowMainAlarmInfoEvent checks for that.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	ImageView ivreturn;
	View.OnClickListener btnClick;
	LinearLayout lanRefersh;
	private LinearLayout waitBgView;
	private ProgressBar waitPic;
	// 得到的记录集
	int mypage = 0;
	/**
	 * Highest page index the scroll listener may reach, set to MaxNum / 10; mypage, above, is the
	 * 0-based page last requested. Example: 25 alarms give sumpage 2, so pages 0, 1 and 2 are
	 * fetched.
	 */
	int sumpage = 0;
	/**
	 * Raw reply of the last page request. It is emptied before each request, so it stays empty
	 * when the request fails or throws.
	 */
	private String getorderstr = "";
	public boolean isFristAdd = true;
	private String DeviceID="";
	/**
	 * Cleared by the first bottom-of-list fetch, which pauses the UI thread 200 ms before it
	 * starts.
	 */
	public boolean isFrist=true;
	/** A page is on its way; the list asks for no other meanwhile. */
	private boolean isAdding = false;
	/**
	 * Registered in onStart and unregistered in onStop, so live alarms reach the list only while
	 * the activity is started.
	 */
	DataReceiverDvr dataReceiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmalarmlist);
		initFrm();
	}

	private void initFrm() {
		initButton();
		getAlarmList();
	}

	private void initButton() {
		lanRefersh = (LinearLayout) findViewById(R.id.lanrefersh);
		lanRefersh.setVisibility(View.GONE);
		ivreturn = (ImageView) findViewById(R.id.ivLogo);
		btnClick = new View.OnClickListener() {
			public void onClick(View v) {
				if (v == ivreturn) {
					GotoReturn();
				} else if (v == lanRefersh) {
					resh();
				}
			}
		};
		ivreturn.setOnClickListener(btnClick);
		lanRefersh.setOnClickListener(btnClick);
		// 显示进度条
		showProgree();
	}

	private void resh() {
		lanRefersh = (LinearLayout) findViewById(R.id.lanrefersh);
		lanRefersh.setVisibility(View.GONE);
		showProgree();
		Log.v("test", "refesh");
		getAlarmList();
	}

	private void showProgree() {
		waitBgView = (LinearLayout) findViewById(R.id.waitProgressViewAlarm);
		// The wait area is 300 pixels tall while shown and 0 in CloseProgree, so it takes no room
		// once hidden.
		waitBgView.getLayoutParams().height = 300;
		waitPic = (ProgressBar) findViewById(R.id.waitProgressPicAlarm);
		waitBgView.setVisibility(View.VISIBLE);
		waitPic.setVisibility(View.VISIBLE);
	}

	private void CloseProgree() {
		waitBgView = (LinearLayout) findViewById(R.id.waitProgressViewAlarm);
		waitBgView.getLayoutParams().height = 0;
		waitPic = (ProgressBar) findViewById(R.id.waitProgressPicAlarm);
		waitBgView.setVisibility(View.GONE);
		waitPic.setVisibility(View.GONE);
	}

	@SuppressLint("DefaultLocale")
	private void getAlarmList() {
		// The count must arrive before a page is asked for, because it sets MaxNum and sumpage.
		Thread thread = new Thread() {
			public void run() {
				try {
					sendGetTerListNum();
					Thread.sleep(10);
					if (MaxNum > 0) {
						sumpage = MaxNum / 10;
						String num = String.format("%d", mypage);
						sendGetTerList(num);
						Thread.sleep(10);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The message is sent whether or not a page came back; the handler picks the list
				// or the retry bar from getorderstr.
				Message m = handler.obtainMessage(1, 1, 1, "1");
				handler.sendMessage(m);
			}
		};
		thread.start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				if (getorderstr.length() > 0) {

					list = (ListView) findViewById(R.id.listViewAlarmList);
					list.setVisibility(android.view.View.VISIBLE);

					// A fresh list is built per load, so a refresh replaces the rows rather than
					// adding to them.
					listItem = new ArrayList<HashMap<String, Object>>();
					registerForContextMenu(list);
					GetReturnA(getorderstr);
					adapter = new MyAlarmAdapter(FrmAlarmList.this,listItem);
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										public void onItemClick(AdapterView parent,View view, int position, long id) {
											String TempStr = (String)listItem.get(position).get("HStr");
											ShowAlarm(TempStr,view,position);
									}
					});
					list.setOnScrollListener(new AbsListView.OnScrollListener() {
						public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount,int totalItemCount) {
							// Fires when the last row is visible. isAdding stops repeated scroll
							// events from starting a second fetch before the first is merged.
							if (firstVisibleItem + visibleItemCount == totalItemCount) {
								if (mypage < sumpage && !isAdding) {
									if(isFrist){
										isFrist = false;
										try {
											Thread.sleep(200);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									AddData();
								}
							}
						}
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
						}
					});
					list.setAdapter(adapter);
					list.setItemsCanFocus(false);
					CloseProgree();
				} else {
					CloseProgree();
					list = (ListView) findViewById(R.id.listViewAlarmList);
					list.setVisibility(android.view.View.GONE);
					lanRefersh = (LinearLayout) findViewById(R.id.lanrefersh);
					lanRefersh.setVisibility(android.view.View.VISIBLE);
				}
			}
		}
	};

	private void AddData() {
		// mypage is advanced before the request because sendGetTerList reads the page number from
		// it.
		mypage++;
		final String num = String.format("%d", mypage);
		isAdding = true;
		// The page is asked for off the UI thread and added to the list back on it.
		new Thread() {
			public void run() {
				sendGetTerList(num);
				runOnUiThread(new Runnable() {
					public void run() {
						// A failed page leaves getorderstr empty, so no rows are added, but
						// isAdding is still cleared so scrolling can start the next fetch.
						if (getorderstr.length() > 0) {
							GetReturnA(getorderstr);
						}
						adapter.notifyDataSetChanged();
						isAdding = false;
					}
				});
			}
		}.start();
	}

	private void sendGetTerList(String Num) {
		try {
			getorderstr = "";
			String[] FanHuiStr = new String[1];
			// Asks for ten records of page mypage. The reply comes back through the one-element
			// array, and any exception leaves getorderstr empty.
			Boolean t = IhornNetClient.SendQuserAllDeviceAlarmList(String.format("%d",mypage),"10", FanHuiStr);
			if (t) {
				getorderstr = FanHuiStr[0];
			}
		} catch (Exception ex) {

		}
	}

	private void sendGetTerListNum() {
		try {
			String[] FanHuiStr = new String[1];
			Boolean t = IhornNetClient.SendQuserAllDeviceAlarmNum(FanHuiStr);
			if (t) {
				// A reply that is not a number throws into the empty catch, leaving MaxNum
				// unchanged.
				MaxNum = Integer.parseInt(FanHuiStr[0]);
				if (MaxNum == 0) {
					// 在后台线程中调用,提示需切回界面线程
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(FrmAlarmList.this,
									getString(R.string.neterror), Toast.LENGTH_SHORT)
									.show();
						}
					});
				}
			}
		} catch (Exception ex) {

		}
	}

	private void GetReturnA(String Str) { // 用DOM方式解析XML
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// With this feature on, a reply holding a DOCTYPE fails to parse and adds no rows. A
			// parser without the feature goes on without it.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// 解析器不支持该特性时继续
		}
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		Document doc = null;
		try {
			String TempXml="";
			// Drops anything after the last closing BODY tag before parsing. Example: a
			// 100-character reply whose tag starts at 80 gives 87 and keeps characters 0 to 86.
			int sizeATemp = Str.lastIndexOf("</BODY>")+"</BODY>".length();
			if(Str.length()>=sizeATemp){
				TempXml = Str.substring(0, sizeATemp).toString();
				Log.v("test",getString(R.string.length) +Str.length());
				InputStream mis = String2InputStream(TempXml); 
				doc = db.parse(mis); // 用输入流创建Document对象
			}
		} catch (SAXException e) {
			// Malformed XML adds no rows and leaves listItem as it was.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(doc!=null){
			try {
				Element root = doc.getDocumentElement(); // 获得XML文档的根节点
				NodeList ds = root.getElementsByTagName("AObj"); // 获得根节点下面子节点AObj的集合
	
				for (int i = 0; i < ds.getLength(); i++) { // 遍历子节点数组
	
					HashMap<String, Object> map = new HashMap<String, Object>();
					String ATime = "";
					String AValue = "";
					String DName = "";
					String Video = "";
					String AMemo = "";
	
					Element dss = (Element) ds.item(i); // 获得AObj节点
					ATime = dss.getAttribute("ET");
					AValue = lhhornBaseDll.GetReturnAlarmValue(FrmAlarmList.this,dss.getAttribute("ES"));
					DName = lhBaseUserInfo.GetDeviceName(dss.getAttribute("DID").trim().toString());
					AMemo = DName+" "+dss.getAttribute("ED").trim().toString();
					Video = dss.getAttribute("VideoInfo");
	
					// HStr packs ten attributes joined by '#': id, EC, ED, ES, ET, EBB, DID,
					// VideoInfo, ZoneNo and DID again. ShowAlarm reads fields by these positions.
					String oidstr = dss.getAttribute("id") + "#"+ dss.getAttribute("EC") + "#" + dss.getAttribute("ED")+ "#" + dss.getAttribute("ES") + "#"+ dss.getAttribute("ET") + "#"+ dss.getAttribute("EBB") + "#"+ dss.getAttribute("DID") + "#"+ dss.getAttribute("VideoInfo") + "#"+ dss.getAttribute("ZoneNo") + "#"+dss.getAttribute("DID");
	
					map.put("HStr", oidstr);
					map.put("AlarmTime", ATime);
					map.put("AlarmMemo", AMemo);
					map.put("AlarmValue", AValue);
					map.put("VideoInfo", Video);
					listItem.add(map);
				}
			} catch (Exception e) {
				Log.v("e", String.format("%s", e.toString()));
			}
		}
	}

	private InputStream String2InputStream(String str) {
		return new ByteArrayInputStream(str.getBytes());
	}

	private void ShowAlarm(String StrTemp,View view,int position) {
		// Index 0 is the record id, 1 the event code and 3 the ES value, as packed by GetReturnA
		// or ShowMainAlarmInfoEvent.
		String[] AlarmInfo = StrTemp.split("#");
		String DBID = AlarmInfo[0].toString();
		String CodeID = AlarmInfo[1].toString();
		String TempCid = lhDataDll.GetEventType(CodeID).trim().toString();
		if ((!TempCid.equals(getString(R.string.language1))) && (!CodeID.equals("401")) && (!CodeID.equals("441"))) {
		}
		if (!AlarmInfo[3].equals("2")) {
			// Only records whose field 3 is not "2" have their id queued in
			// lhBaseDll.TempDoInfoqueue. Both branches then open FrmAlarmValue with the same
			// rebuilt string.
			lhBaseDll.TempDoInfoqueue.offer(DBID);
			String s = "";

			// Rejoins the fields with '#' and strips the final one. split has already dropped
			// trailing empty fields, so the result can be shorter than HStr.
			for (int i = 0; i < AlarmInfo.length; i++)
				s += AlarmInfo[i] + "#";

			s = s.substring(0, s.length() - 1).toString();
			Intent tt = new Intent(FrmAlarmList.this, FrmAlarmValue.class);
			// If FrmAlarmValue is already in the task, CLEAR_TOP closes the activities above it
			// instead of stacking another copy.
			tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			tt.putExtra("HStr", s);
			startActivity(tt);
		} else {
			String s = "";
			AlarmInfo[3] = "2";
			for (int i = 0; i < AlarmInfo.length; i++)
				s += AlarmInfo[i] + "#";

			s = s.substring(0, s.length() - 1).toString();
			Intent tt = new Intent(FrmAlarmList.this, FrmAlarmValue.class);
			tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			tt.putExtra("HStr", s);
			startActivity(tt);
		}

	}

	private void GotoReturn() {
		finish();
	}
	
	@Override
	protected void onStart() {
		dataReceiver=new DataReceiverDvr();
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.lanrator.customMsg");
		registerReceiver(dataReceiver, filter);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		this.unregisterReceiver(dataReceiver);
		super.onStop();
	}
	
	private class DataReceiverDvr extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.lanrator.customMsg")){
				Bundle bundle=intent.getBundleExtra("bundle");
				if(bundle!=null){
					String StrTemp=bundle.getString("Alarm");
					if(StrTemp!=null){
						String[] temp = StrTemp.split("#");
						// Nine or more '#' fields are needed because temp[0] to temp[8] are read;
						// shorter messages are only logged.
						if(temp.length>8){
							Log.v("AlarmList", getApplication().getString(R.string.AlarmMsg)+StrTemp);
							String memoShow = lhDataDll.GetCid(temp[1].toString()).trim().toString();
							// temp[2] is the memo and temp[3] the device id, then come the time,
							// new-event flag, host number, video info and zone number.
							ShowMainAlarmInfoEvent(temp[0].toString(),temp[1].toString(),
									memoShow,temp[2].toString(),temp[3].toString(),
									temp[4].toString(),temp[5].toString(),temp[6].toString(),temp[7].toString(),temp[8].toString());
						}else{
							Log.v("test", getApplication().getString(R.string.language2)+temp.length+getApplication().getString(R.string.language3)+StrTemp);
						}
					}
				}
			}
		}
	}
	
	private void ShowMainAlarmInfoEvent(String dbid,String cid,String memoShow,String memo,String Tid,String Time,String bNewEvent,String HostNo,String VideoInfo,
	String ZoneNo){
		// Live alarms take the alarm text for code "0", and that text, not a raw ES code, fills
		// field 3 of HStr.
		String AValue = lhhornBaseDll.GetReturnAlarmValue(FrmAlarmList.this,"0");
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Same field order as GetReturnA's HStr, with the device id last, so ShowAlarm reads both
		// kinds of row alike.
		String oidstr = dbid+"#"+cid+"#"+memo+"#"+AValue+"#"+Time+"#"+bNewEvent+"#"+HostNo+"#"+VideoInfo+"#"+ZoneNo+"#"+Tid;
		String showStr = lhBaseUserInfo.GetDeviceName(Tid)+memo;
		map.put("HStr", oidstr);
		map.put("AlarmTime", Time);
		map.put("AlarmMemo", showStr);
		map.put("AlarmValue", AValue);
		map.put("VideoInfo", VideoInfo);
		// Before the first page is bound, listItem is null and the alarm is dropped; otherwise the
		// alarm goes to the top of the list.
		if(listItem!=null){
			listItem.add(0,map);
			adapter.notifyDataSetChanged(); 
		}
	}
}
