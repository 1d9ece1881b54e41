/*
 * Shows one alarm panel device: a tab of arm, stay and disarm controls, and a tab with a paged
 * list of the device's alarm events. onCreate reads the device from the launching intent and
 * builds the views. It then fetches the event count and the first page on a worker thread and
 * hands the reply to handler, which parses the XML into listItem and binds MyAlarmAdapter.
 * Scrolling to the bottom asks for more pages through AddData. DataReceiver, registered between
 * onStart and onStop, passes pushed events to ShowMainAlarmInfoEvent, which updates the arm
 * display, the online state and the top of the list.
 */
package com.lanrator;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

public class frmGprs extends BaseActivity {

	ImageView btnwc, btndis, btnhome, ivreturn, ivEdit, ivreturn2, ivEdit2,
			ivArmMode, ivMode;

	TextView tvTitle, ttvArmValue, tvwc, tvdis, tvhome;

	LinearLayout lanRefersh;

	/**
	 * Filled from the launching intent in InitData. DID keys the stored control password and the
	 * settings screen, while DeviceID is what the network calls use and what pushed events are
	 * matched against.
	 */
	String DID = "", DeviceID = "", DeviceName = "", DeviceAlarmValue = "", DeviceNetValue = "";

	/**
	 * Total number of stored alarm events as reported by the server; it is only used to derive
	 * sumpage.
	 */
	private int MaxNum = 0;

	/**
	 * Cap on the number of rows when pushed events are inserted at the top of listItem.
	 */
	private int indexTest = 100;

	TabHost tabHost;

	ListView list;

	/**
	 * Rows behind the list, each a map of HStr, AlarmTime, AlarmMemo, AlarmValue and VideoInfo.
	 * Every change to it happens on the UI thread, in handler, in AddData's runOnUiThread block or
	 * in the receiver, followed by notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> listItem;

	MyAlarmAdapter adapter;

	/**
	 * mypage is the page index last requested, starting at 0, and sumpage is the highest index the
	 * scroll listener will reach, MaxNum / 10. For 35 events sumpage is 3, so pages 0 to 3 are
	 * fetched.
	 */
	int mypage = 0, sumpage = 0;

	/**
	 * Raw XML reply of the last list request. The worker thread writes it in sendGetTerList, and
	 * handler and AddData read it on the UI thread. It is reset to empty before each request, so a
	 * failed request reads as empty.
	 */
	private String getorderstr = "";

	public boolean isFristAdd = true;

	/**
	 * Cleared the first time the list bottom is reached, so the 200 ms pause before loading more
	 * happens only once.
	 */
	public boolean isFrist = true;

	/**
	 * A page is on its way; the list asks for no other meanwhile.
	 */
	private boolean isAdding = false;

	DataReceiver dataReceiver;

	/**
	 * Whether the control buttons are enabled. SetDeviceOnline and SetDeviceOutline act only when
	 * this changes, so repeated status events of the same kind are ignored.
	 */
	public boolean isOnline = true;

	/**
	 * Progress dialog created on first use by DoshowFrm and reused after that; CloseDialog cancels
	 * it if it exists.
	 */
	ProgressDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmgprs);

		// The intent extras must be read before InitFrm, since the title and arm display are built
		// from them.
		InitData();

		InitFrm();

		// Starts the background load; the list stays empty until handler receives the reply.
		getAlarmList();

	}

	@Override
	protected void onStart() {

		// A new receiver is registered on each start and removed in onStop, so pushed alarms
		// update this screen only while it is started.
		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lanrator.customMsg");
		// From Android 13 the export flag can be passed; RECEIVER_NOT_EXPORTED keeps broadcasts
		// from other apps out of this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(dataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(dataReceiver, filter);
		}

		super.onStart();
	}

	@Override
	protected void onStop() {
		// Pairs with the registration in onStart. Unregistering a receiver that is not registered
		// throws, so the two calls must stay in matching lifecycle methods.
		unregisterReceiver(dataReceiver);
		super.onStop();
	}

	private void InitData() {
		Intent intent = getIntent();
		// The launcher must supply DeviceID and DeviceAlarmValue, because initTitle reads their
		// length and contents directly.
		DID = intent.getStringExtra("id");
		DeviceID = intent.getStringExtra("DeviceID");
		DeviceName = intent.getStringExtra("DeviceName");
		DeviceAlarmValue = intent.getStringExtra("DeviceAlarmValue");
	}

	private void InitFrm() {
		// initTitle runs before initButton, so nothing it calls can rely on the button fields yet.
		initTitle();
		initButton();
		InitTab();
		initUserType();
	}

	private void initTitle() {
		tvTitle = (TextView) findViewById(R.id.tvAppName);
		tvTitle.setText(DeviceName);

		// Both title views get the device name; afterwards tvTitle refers to the second one.
		tvTitle = (TextView) findViewById(R.id.tvAppName2);
		tvTitle.setText(DeviceName);

		TextView tvDid = (TextView) findViewById(R.id.textViewDid);
		// Only IDs longer than 16 characters are written here, cut to their first 16; a shorter ID
		// leaves the view with its layout text. ShowMainAlarmInfoEvent accepts the same
		// 16-character prefix as a match.
		if (DeviceID.length() > 16) {
			tvDid.setText(DeviceID.substring(0, 16).toString());
		}

		// An empty value keeps the arm display as laid out. Otherwise the extra must be a decimal
		// integer: 0 to 3 pick a state in SetDeviceArmValue, and any other number shows unknown.
		if (!DeviceAlarmValue.equals("")) {
			int tempAlarmValue = Integer.parseInt(DeviceAlarmValue);
			this.SetDeviceArmValue(tempAlarmValue);
		}
	}

	/**
	 * Restyles the tabs after a switch. The selected tab gets the swapped text and background
	 * colours and the others get the normal pair, matching the initial styling in InitTab.
	 */
	public void onTabChanged456(String tabId) {
		View view;
		int currentIndex = tabHost.getCurrentTab();

		TabWidget tabWidget = tabHost.getTabWidget();
		for (int i = 0; i < tabHost.getChildCount(); i++) {
			view = tabWidget.getChildAt(i);
			view.setBackgroundColor(getResources().getColor(
					R.color.MainBottomoTextColor2));
		}

		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			view = tabWidget.getChildTabViewAt(i);
			TextView textView = (TextView) view
					.findViewById(android.R.id.title);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			if (i != currentIndex) {
				textView.setTextColor(getResources().getColor(
						(R.color.MainBottomoTextColor10)));
				view.setBackgroundColor(getResources().getColor(
						(R.color.MainBottomoColor)));
			} else {
				textView.setTextColor(getResources().getColor(
						(R.color.MainBottomoTextColor2)));
				view.setBackgroundColor(getResources().getColor(
						R.color.MainBottomoTextColor10));
			}
		}
	}

	private void initUserType() {
		int Ltype = lhBaseUserInfo.UserType;

	}

	/**
	 * Builds two tabs over the content views view1 and view2 and styles them as if the first were
	 * selected.
	 */
	private void InitTab() {
		tabHost = (TabHost) findViewById(R.id.tabhost);
		// setup is required before tabs can be added to a TabHost that is found by id rather than
		// hosted by a TabActivity.
		tabHost.setup();
		View view;

		TabHost.TabSpec tab1 = tabHost
				.newTabSpec("tab1")
				.setIndicator(getString(R.string.Oper_ConCon), null)
				.setContent(R.id.view1);
		tabHost.addTab(tab1);

		TabHost.TabSpec tab2 = tabHost
				.newTabSpec("tab2")
				.setIndicator(getString(R.string.Oper_ConAlarm), null)
				.setContent(R.id.view2);
		tabHost.addTab(tab2);

		TabWidget tabWidget = tabHost.getTabWidget();

		for (int i = 0; i < tabHost.getChildCount(); i++) {
			view = tabWidget.getChildAt(i);
			view.setBackgroundColor(getResources().getColor(
					R.color.MainBottomoTextColor2));
		}

		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			view = tabWidget.getChildTabViewAt(i);
			tabWidget.setStripEnabled(false);
			view.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.tab_bg));
			TextView textView = (TextView) view
					.findViewById(android.R.id.title);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			// Index 0 gets the selected colours because setCurrentTab(0) below opens it;
			// onTabChanged456 uses the same colour pairs later.
			if (i != 0) {
				textView.setTextColor(getResources().getColor(
						(R.color.MainBottomoTextColor10)));
				view.setBackgroundColor(getResources().getColor(
						(R.color.MainBottomoColor)));
			} else {
				textView.setTextColor(getResources().getColor(
						(R.color.MainBottomoTextColor2)));
				view.setBackgroundColor(getResources().getColor(
						R.color.MainBottomoTextColor10));
			}
			// With one argument, TextView.setTextSize takes scaled pixels, so this is 24sp.
			textView.setTextSize(24);
		}

		tabHost.setCurrentTab(0);

		// Registered after setCurrentTab(0), so the initial selection does not go through
		// onTabChanged456; the loop above already styled it.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				onTabChanged456(tabId);
			}
		});
	}

	private void initButton() {
		// The refresh bar stays hidden until a list request comes back empty. handler then shows
		// it, and a tap on it retries through resh.
		lanRefersh = (LinearLayout) findViewById(R.id.lanrefersh);
		lanRefersh.setVisibility(View.GONE);

		btnwc = (ImageView) findViewById(R.id.imageViewBufang);
		btndis = (ImageView) findViewById(R.id.imageViewcefang);
		btnhome = (ImageView) findViewById(R.id.imageViewHomeBufang);

		tvwc = (TextView) findViewById(R.id.textViewWcAlarm);
		tvdis = (TextView) findViewById(R.id.textViewDisAlarm);
		tvhome = (TextView) findViewById(R.id.textViewHomeAlarm);

		ivreturn = (ImageView) findViewById(R.id.ivLogo);
		ivEdit = (ImageView) findViewById(R.id.imageViewEdit);
		ivreturn2 = (ImageView) findViewById(R.id.ivLogo2);
		ivEdit2 = (ImageView) findViewById(R.id.imageViewEdit2);

		// The edit buttons are hidden but still carry the listener that opens the password screen.
		ivEdit.setVisibility(View.INVISIBLE);
		ivEdit2.setVisibility(View.INVISIBLE);

		// One listener serves every control and picks the action by comparing the clicked view
		// with the stored fields, so each icon and its label trigger the same command.
		btnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == btnwc || v == tvwc) {
					wcAlarm();
				} else if (v == btndis || v == tvdis) {
					DisAlarm();
				} else if (v == btnhome || v == tvhome) {
					HomeAlarm();
				} else if (v == ivEdit || v == ivEdit2) {
					SetDevice();
				} else if (v == lanRefersh) {
					resh();
				} else if (v == ivreturn || v == ivreturn2) {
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
		lanRefersh.setOnClickListener(btnClick);
	}

	/**
	 * Sends operation code 1 for DeviceID with the control password stored under DID. The codes 1,
	 * 2 and 3 sent by wcAlarm, HomeAlarm and DisAlarm match the arm values 1, 2 and 3 drawn by
	 * SetDeviceArmValue. On failure FanHuiStr[0] goes to showError, which expects a numeric code.
	 */
	private void wcAlarm() {
		String[] FanHuiStr = new String[1];
		String TempPass = lhBaseUserInfo.ReadDeviceConPass(DID);
		Boolean t = lhNetClient.SendUserOpea(DeviceID, "1", TempPass,
				FanHuiStr);
		// Success only shows a toast and writes a log entry. In this class the arm display changes
		// only through ShowAlarmValue, when a matching event is received.
		if (t == true) {
			Toast.makeText(frmGprs.this, getString(R.string.Sys_Success),
					Toast.LENGTH_SHORT).show();
			lhDataDll.AddLog(
					getString(R.string.language4),
					(DeviceName + " " + getString(R.string.Oper_AWAYAlarm)
							+ " " + getString(R.string.Sys_ok)));
		} else {
			CloseDialog();
			showError(FanHuiStr[0]);
		}
	}

	/**
	 * Same as wcAlarm, with operation code 2 and the stay-alarm log text.
	 */
	private void HomeAlarm() {
		String[] FanHuiStr = new String[1];
		String TempPass = lhBaseUserInfo.ReadDeviceConPass(DID);
		Boolean t = lhNetClient.SendUserOpea(DeviceID, "2", TempPass,
				FanHuiStr);
		if (t == true) {
			Toast.makeText(frmGprs.this, getString(R.string.Sys_Success),
					Toast.LENGTH_SHORT).show();
			lhDataDll.AddLog(
					getString(R.string.language4),
					(DeviceName + " ") + getString(R.string.Oper_StayAlarm)
							+ " " + getString((R.string.Sys_ok)));
		} else {
			CloseDialog();
			showError(FanHuiStr[0]);
		}
	}

	/**
	 * Same as wcAlarm, with operation code 3 and the disarm log text.
	 */
	private void DisAlarm() {
		String[] FanHuiStr = new String[1];
		String TempPass = lhBaseUserInfo.ReadDeviceConPass(DID);
		Boolean t = lhNetClient.SendUserOpea(DeviceID, "3", TempPass,
				FanHuiStr);
		if (t == true) {
			Toast.makeText(frmGprs.this, getString(R.string.Sys_Success),
					Toast.LENGTH_SHORT).show();
			lhDataDll.AddLog(
					getString(R.string.language4),
					(DeviceName + " ") + getString(R.string.Oper_Disarming)
							+ " " + getString((R.string.Sys_ok)));
		} else {
			CloseDialog();
			showError(FanHuiStr[0]);
		}
	}

	/**
	 * Hides the refresh bar again before reloading; if the new reply is also empty, handler shows
	 * it once more.
	 */
	private void resh() {
		lanRefersh = (LinearLayout) findViewById(R.id.lanrefersh);
		lanRefersh.setVisibility(View.GONE);
		Log.v("test", "refesh");
		this.getAlarmList();
	}

	/**
	 * Maps a numeric reply code to a toast: -2 and -1 to network failures, 0 to 9 to their own
	 * messages, and any other number to the generic failure text.
	 */
	private void showError(String ErrorStr) {
		try {
			// A null or non-numeric code makes parseInt throw, and the empty catch below then
			// shows no toast at all.
			int Error = Integer.parseInt(ErrorStr);
			switch (Error) {
			case -2:
				Toast.makeText(this, getString(R.string.Fail_NetLink),
						Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(this, getString(R.string.Fail_netSend),
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(this, getString(R.string.language5),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(this, getString(R.string.language6),
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(this, getString(R.string.language7),
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(this, getString(R.string.language8),
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(this, getString(R.string.language9),
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(this, getString(R.string.language10),
						Toast.LENGTH_SHORT).show();
				break;
			case 6:
				Toast.makeText(this, getString(R.string.language11),
						Toast.LENGTH_SHORT).show();
				break;
			case 7:
				Toast.makeText(this, getString(R.string.language12),
						Toast.LENGTH_SHORT).show();
				break;
			case 8:
				Toast.makeText(this, getString(R.string.language13),
						Toast.LENGTH_SHORT).show();
				break;
			case 9:
				Toast.makeText(this, getString(R.string.language14),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(this, getString(R.string.Sys_fail),
						Toast.LENGTH_SHORT).show();
				break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the password screen for this device's DID. FLAG_ACTIVITY_CLEAR_TOP closes any
	 * activities above an existing instance of that screen in the task.
	 */
	private void SetDevice() {
		Intent intent = new Intent(frmGprs.this, FrmSetDevicePass.class);
		intent.putExtra("id", this.DID);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void GotoReturn() {
		finish();
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there and can touch
	 * views. Only arg1 == 1 is acted on, which is what getAlarmList posts.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 1:
				// An empty reply means the request failed or returned nothing, so the refresh bar
				// is shown instead of a list.
				if (getorderstr.length() > 0) {
					list = (ListView) findViewById(R.id.listViewAlarm);
					// listItem is created anew on each load. Pushed events can be inserted only
					// after this point, since ShowMainAlarmInfoEvent skips a null listItem.
					listItem = new ArrayList<HashMap<String, Object>>();

					if (list == null) {
						Log.v("test", "null");

					}
					GetReturnA(getorderstr);
					adapter = new MyAlarmAdapter(frmGprs.this, listItem);
					// rows listener
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView parent, View view,
								int position, long id) {
							// HStr holds the '#'-joined event fields built in GetReturnA or
							// ShowMainAlarmInfoEvent; DoAlarm splits them again by position.
							String TempStr = (String) listItem.get(position).get("HStr");
							DoAlarm(TempStr, view, position);
						}
					});

					list.setOnScrollListener(new AbsListView.OnScrollListener() {
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
							// True when the last row is on screen. A page is requested only while
							// pages remain and none is in flight, so repeated scroll callbacks
							// start no duplicate request.
							if (firstVisibleItem + visibleItemCount == totalItemCount) {
								if (mypage < sumpage && !isAdding) {
									// The first time the bottom is reached, the UI thread pauses
									// 200 ms before loading more.
									if (isFrist) {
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
				} else {
					lanRefersh = (LinearLayout) findViewById(R.id.lanrefersh);
					lanRefersh.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Fetches the count and then page mypage on a worker thread, keeping the network calls off the
	 * UI thread. The count comes first because sumpage gates the scroll listener. A message is
	 * posted afterwards even when a request failed, so handler can choose between the list and the
	 * refresh bar.
	 */
	@SuppressLint("DefaultLocale")
	private void getAlarmList() {

		Thread thread = new Thread() {
			public void run() {
				try {
					sendGetTerListNum();
					String num = String.format("%d", mypage);
					sendGetTerList(num);
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// obtainMessage takes what, arg1, arg2 and obj; handler reads only arg1.
				Message m = handler.obtainMessage(1, 1, 1, "1");
				handler.sendMessage(m);
			}
		};
		thread.start();
	}

	/**
	 * Stores the event count and derives sumpage by integer division: 35 gives 3, and 9 gives 0,
	 * so no further page is requested. A failed call or a non-numeric reply leaves both values as
	 * they were.
	 */
	private void sendGetTerListNum() {
		try {

			String[] FanHuiStr = new String[1];
			Boolean t = IhornNetClient.SendQuserDeviceAlarmNum(DeviceID,
					FanHuiStr);
			if (t == true) {
				MaxNum = Integer.parseInt(FanHuiStr[0]);
				if (MaxNum > 0) {
					sumpage = MaxNum / 10;
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * mypage is advanced before the request, so a page that comes back empty is not requested
	 * again. isAdding blocks the scroll listener until the UI-thread part clears it.
	 */
	private void AddData() {
		mypage++;
		final String num = String.format("%d", mypage);
		isAdding = true;
		// The page is asked for off the UI thread and added to the list back on it.
		new Thread() {
			public void run() {
				sendGetTerList(num);
				runOnUiThread(new Runnable() {
					public void run() {
						// An empty reply appends nothing, but isAdding is still cleared, so later
						// scrolling can load again.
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

	/**
	 * Requests up to 10 events of page mypage for DeviceID and leaves the reply in getorderstr.
	 * The field is cleared first, so any failure, including an exception, reads as an empty reply.
	 */
	private void sendGetTerList(String Num) {

		try {
			getorderstr = "";

			String[] FanHuiStr = new String[1];
			Boolean t = IhornNetClient.SendQuserDeviceAlarmListByDeviceID(
					DeviceID,
					String.format("%d", mypage), "10", FanHuiStr);

			if (t == true) {
				getorderstr = FanHuiStr[0];
			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * Parses one XML reply and appends a row to listItem, which must already exist, for each AObj
	 * element. Under HStr each row keeps ten attributes joined with '#', in the order id, EC, ED,
	 * ES, ET, EBB, DID, VideoInfo, ZoneNo, DID, which DoAlarm later reads by position.
	 */
	private void GetReturnA(String Str) {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// refuse DOCTYPE declarations so no external entities are resolved
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// parser does not support this feature
		}
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		Document doc = null;

		try {
			// "</BODY>" is 7 characters, so endIndex + 7 cuts the reply just after the closing tag
			// and drops anything that follows it.
			int endIndex = Str.lastIndexOf("</BODY>");
			// A reply of 7 characters or fewer is not parsed. doc then stays null, and the read in
			// the next try fails and is only logged.
			if (Str.length() > 7) {
				// For a 120-character reply with "</BODY>" starting at index 100, the substring
				// keeps characters 0 to 106.
				String TempXml = Str.substring(0, endIndex + 7).toString();
				InputStream mis = String2InputStream(TempXml);

				doc = db.parse(mis);
			}
		} catch (SAXException e) {

			// Malformed XML returns here and leaves listItem unchanged.
			return;
		} catch (IOException e) {

			e.printStackTrace();
		}

		try {
			Element root = doc.getDocumentElement();
			NodeList ds = root.getElementsByTagName("AObj");
			for (int i = 0; i < ds.getLength(); i++) {
				Element dss = (Element) ds.item(i);
				String ATime = dss.getAttribute("ET");
				String AValue = dss.getAttribute("ES");
				// ES is kept raw in HStr but shown as the text returned by GetReturnAlarmValue.
				AValue = lhhornBaseDll.GetReturnAlarmValue(frmGprs.this,
						AValue);
				String AMemo = dss.getAttribute("ED");
				AMemo = AMemo.trim().toString();
				String Video = dss.getAttribute("VideoInfo");

				HashMap<String, Object> map = new HashMap<String, Object>();
				String oidstr = dss.getAttribute("id") + "#"
						+ dss.getAttribute("EC") + "#" + dss.getAttribute("ED")
						+ "#" + dss.getAttribute("ES") + "#"
						+ dss.getAttribute("ET") + "#" + dss.getAttribute("EBB")
						+ "#" + dss.getAttribute("DID") + "#"
						+ dss.getAttribute("VideoInfo") + "#"
						+ dss.getAttribute("ZoneNo") + "#"
						+ dss.getAttribute("DID");

				map.put("HStr", oidstr);
				map.put("AlarmTime", ATime);
				map.put("AlarmMemo", AMemo);
				map.put("AlarmValue", AValue);
				map.put("VideoInfo", Video);
				listItem.add(map);
			}

		} catch (Exception e) {
			// A failure while reading elements is only logged; rows added before it stay in the
			// list.
			Log.v("e", String.format("%s", e.toString()));
		}
	}

	private InputStream String2InputStream(String str) {
		// getBytes encodes with the platform default charset, and the parser decodes these bytes.
		return new ByteArrayInputStream(str.getBytes());
	}

	/**
	 * Opens the alarm detail screen for a tapped row and passes HStr rebuilt from its '#' fields.
	 * HStr needs at least four fields, since field 3 is read. When field 3 is not "2", the row's
	 * database id is first offered to the shared lhBaseDll.TempDoInfoqueue.
	 */
	private void DoAlarm(String StrTemp, View view, int position) {
		String TempCid, CodeID;
		// split drops trailing empty fields, so a row whose last attributes were empty gives a
		// shorter array and a shorter rebuilt string.
		String[] AlarmInfo = StrTemp.split("#");
		String DBID = AlarmInfo[0].toString();

		CodeID = AlarmInfo[1].toString();
		TempCid = lhDataDll.GetEventType(CodeID);
		TempCid = TempCid.trim().toString();
		if (!TempCid.equals(getString(R.string.language1)) && !CodeID.equals("401") &&
				CodeID.equals("441")) {
		}

		// 判断信息是否已经处理
		if (AlarmInfo[3].equals("2")) {

			String s = "";
			AlarmInfo[3] = "2";
			for (int i = 0; i < AlarmInfo.length; i++) {
				s = s + AlarmInfo[i] + "#";
			}
			// The loop leaves a trailing '#' that the substring removes: fields 7 and 130 give
			// "7#130#", so s1 is "7#130".
			String s1 = s.substring(0, s.length() - 1).toString();

			Intent tt = new Intent(frmGprs.this, FrmAlarmValue.class);
			tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			tt.putExtra("HStr", s1);
			startActivity(tt);
		} else {

			// 保存当前DBID到
			lhBaseDll.TempDoInfoqueue.offer(DBID);

			String s = "";
			for (int i = 0; i < AlarmInfo.length; i++) {
				s = s + AlarmInfo[i] + "#";
			}
			String s1 = s.substring(0, s.length() - 1).toString();
			Intent tt = new Intent(frmGprs.this, FrmAlarmValue.class);
			tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			tt.putExtra("HStr", s1);
			this.startActivity(tt);
		}
	}

	//网关报警消息处理
	private void ShowMainAlarmInfoEvent(String dbid, String cid,
			String memoShow, String memo, String Tid, String Time,
			String bNewEvent, String HostNo, String VideoInfo, String ZoneNo) {

		// The event matches either the full DeviceID or, for a longer ID, its first 16 characters,
		// the same truncation shown in the title.
		if (Tid.equals(DeviceID)
				|| (DeviceID.length() > 16 && Tid.equals(DeviceID.substring(0, 16).toString()))) {
			// Handles one pushed event for this device: it updates the state as below, then
			// inserts a row at the top of the list. The row uses GetReturnA's ten-field HStr
			// layout, with Tid in the last slot and AValue computed from "0" rather than from the
			// event.
			String TempCid;

			// Events of the language1 type, or with cid 401 or 441, change the arm display. cid
			// 350 marks the device offline when bNewEvent is "1" and back online otherwise. Any
			// other event only shows its memo.
			TempCid = lhDataDll.GetEventType(cid);
			TempCid = TempCid.trim().toString();
			if (TempCid.equals(getString(R.string.language1))
					|| cid.equals("401") ||
					cid.equals("441")) {
				this.ShowAlarmValue(cid, bNewEvent);
				memoShow = getString(R.string.language1);
			} else if (cid.equals("350")) {
				if (bNewEvent.equals("1")) {
					this.SetDeviceOutline();
				} else {
					this.SetDeviceOnline();
					// The online case keeps the text from GetCid and appends the language16 text
					// to it.
					memoShow = memoShow + getString(R.string.language16);
				}
			} else {
				memoShow = memo;
			}

			String AValue = lhhornBaseDll.GetReturnAlarmValue(frmGprs.this,
					"0");
			HashMap<String, Object> map = new HashMap<String, Object>();

			String oidstr = dbid + "#" + cid + "#" + memo + "#" + AValue + "#"
					+ Time + "#" + bNewEvent + "#" + HostNo + "#" + VideoInfo
					+ "#" + ZoneNo + "#" + Tid;

			map.put("HStr", oidstr);
			map.put("AlarmTime", Time);
			map.put("AlarmMemo", memoShow);
			map.put("AlarmValue", AValue);
			map.put("VideoInfo", VideoInfo);

			// No row is added before the first page has loaded, since listItem is still null then;
			// the state changes above still apply.
			if (listItem != null) {
				listItem.add(0, map);
				// After the insert, a list longer than 100 rows loses the row at index 100; for a
				// list of 100 rows, that is the bottom row.
				if (listItem.size() > indexTest) {
					listItem.remove(indexTest);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	//防区报警消息处理
	private void ShowAlarmValue(String cid, String bNewEvent) {
		// Closes any progress dialog, then maps the event to an arm value: bNewEvent "1" gives 3;
		// otherwise cid 401 gives 1 and any other cid gives 2.
		CloseDialog();
		if (bNewEvent.equals("1")) {
			this.SetDeviceArmValue(3);// 撤防
		} else {
			if (cid.equals("401")) {
				this.SetDeviceArmValue(1); // 外出报警
			} else {
				this.SetDeviceArmValue(2); // 在家或其他
			}
		}
	}

	//防区状态
	private void SetDeviceArmValue(int arm) {
		Log.v("test", "\u951f\u65a4\u62f7\u951f\u622a\u7889\u62f7\u72b6\u6001:" + arm);
		// Looks its views up itself because initTitle calls it before initButton has set the
		// button fields.
		ivArmMode = (ImageView) findViewById(R.id.imageViewValue);
		ttvArmValue = (TextView) findViewById(R.id.tvArmValue);

		btnwc = (ImageView) findViewById(R.id.imageViewBufang);
		btndis = (ImageView) findViewById(R.id.imageViewcefang);
		btnhome = (ImageView) findViewById(R.id.imageViewHomeBufang);

		// States 1 to 3 show the matching button in green and the other two in blue; 0 and any
		// other value show the unknown state with all three buttons blue.
		switch (arm) {
		case 0:
			ivArmMode.setImageResource(R.drawable.showalarm);
			ttvArmValue.setText(getString(R.string.Value_Unknown));
			btnwc.setImageResource(R.drawable.bufangblue);
			btndis.setImageResource(R.drawable.cefangblue);
			btnhome.setImageResource(R.drawable.homebufangblue);
			break;
		case 1:
			Log.v("test", "\u951f\u501f\u5907\u4e3a\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
			ivArmMode.setImageResource(R.drawable.showyes);
			ttvArmValue.setText(getString(R.string.Oper_AWAYAlarm));

			btnwc.setImageResource(R.drawable.bufanggreen);
			btndis.setImageResource(R.drawable.cefangblue);
			btnhome.setImageResource(R.drawable.homebufangblue);
			break;
		case 2:
			Log.v("test", "\u951f\u501f\u5907\u4e3a\u951f\u8282\u5bb6\u8be7\u62f7\u951f\u65a4\u62f7");
			ivArmMode.setImageResource(R.drawable.showyes);
			ttvArmValue.setText(getString(R.string.Oper_StayAlarm));

			btnwc.setImageResource(R.drawable.bufangblue);
			btndis.setImageResource(R.drawable.cefangblue);
			btnhome.setImageResource(R.drawable.homebufanggreen);
			break;
		case 3:
			Log.v("test", "\u951f\u501f\u5907\u4e3a\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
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

	//网关状态
	private void SetDeviceOnline() {
		// Acts only on a change from offline. It restores the blue button images but leaves the
		// status image set by SetDeviceOutline until the next arm value arrives.
		if (!isOnline) {
			btnwc.setEnabled(true);
			btnwc.setImageResource(R.drawable.bufangblue);
			btndis.setEnabled(true);
			btndis.setImageResource(R.drawable.cefangblue);

			btnhome.setEnabled(true);
			btnhome.setImageResource(R.drawable.homebufangblue);

			tvwc.setEnabled(true);
			tvdis.setEnabled(true);
			tvhome.setEnabled(true);
			isOnline = true;
		}
	}

	//网关状态
	private void SetDeviceOutline() {
		// Disables the three buttons and their labels and shows their off images, so the arm
		// commands cannot be tapped while the device reports offline.
		if (isOnline) {
			ivMode = (ImageView) findViewById(R.id.imageViewValue);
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
			isOnline = false;
		}
	}

	/**
	 * Reuses one dialog, creating it on first use, and makes it cancelable so the back key can
	 * dismiss it.
	 */
	private void DoshowFrm() {
		if (dialog == null)
			dialog = new ProgressDialog(this);
		dialog.setProgressStyle(3);// 设置为圆圈风格
		dialog.setTitle(getString(R.string.Cmd_Head));
		dialog.setMessage(getString(R.string.Cmd_Body));
		dialog.setIcon(R.drawable.sendmess);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Shared click listener, assigned in initButton.
	 */
	View.OnClickListener btnClick;

	private void CloseDialog() {
		if (dialog != null)
			dialog.cancel();
	}

	/**
	 * Forwards the app's custom message broadcast to ShowMainAlarmInfoEvent. The alarm text sits
	 * under the key Alarm in the bundle extra named bundle. Its '#' fields 0 to 8 fill dbid, cid,
	 * memo, Tid, Time, bNewEvent, HostNo, VideoInfo and ZoneNo.
	 */
	private class DataReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.lanrator.customMsg")) {

				Bundle bundle = intent.getBundleExtra("bundle");
				if (bundle != null) {
					String StrTemp = bundle.getString("Alarm");
					if (StrTemp == null)
						return;

					// Users of type 5 get no list rows or state changes from pushed events.
					if (lhBaseUserInfo.UserType == 5) {
						return;
					}

					String[] temp = StrTemp.split("#");

					// Messages with fewer than nine fields are dropped, and fields after the ninth
					// are ignored.
					if (temp.length > 8) {
						// The shown memo starts as the trimmed text GetCid returns for the event
						// code.
						String memoShow = lhDataDll.GetCid(temp[1].toString()).trim().toString();

						ShowMainAlarmInfoEvent(temp[0].toString(),
								temp[1].toString(), memoShow, temp[2].toString(),
								temp[3].toString(), temp[4].toString(),
								temp[5].toString(), temp[6].toString(),
								temp[7].toString(), temp[8].toString());
					}
				}
			}
		}
	}
	
}
