/*
 * The main screen after login. It shows a ListView over the shared device list, tab and menu
 * buttons that open the other screens, and a receiver for broadcasts that change online state, arm
 * state or end the session. The adapter keeps no copy of the list, so every refresh (onResume, the
 * add-device result, a pushed change) is just notifyDataSetChanged after lhBaseUserInfo has been
 * edited. Opening a device picks its screen by DeviceType; an IP camera first needs a link string
 * fetched on a worker thread. The receiver is registered in onCreate and unregistered in
 * onDestroy, so it lives as long as the activity.
 */
package com.lanrator;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.braderio.UserDeviceList;
import com.braderio.lhBaseDll;
import com.braderio.lhBaseUserInfo;
import com.braderio.lhDataDll;
import com.braderio.lhNetClient;

/**
 * The hub: lists lhBaseUserInfo.MyDeviceList, opens each device's screen and the alarm, message,
 * settings, add-device and sub-user screens, and logs out on FrmConfig's exit result or the
 * server's Exit broadcast.
 */
public class MainActivity extends BaseActivity {

	/** DeviceType (DeviceID.substring(6,8)) of an IP camera. */
	public static final String IPCAMERA_TYPE = "50";

	/**
	 * Request codes that tell the two results apart in onActivityResult.
	 */
	private static final int REQUEST_CONFIG = 1;
	private static final int REQUEST_ADDDEVICE = 2;

	ListView list;
	DeviceAdapter adapter;
	ImageView ivServer, ivMenu;
	View.OnClickListener btnClick;
	DataReceiver dataReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmmain);
		initButton();
		initList();
		// Sets the icon from the current flag, so the screen starts in the right state before any
		// NetLink broadcast arrives.
		SetServerValue(lhBaseDll.isNetLink);

		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lanrator.customMsg");
		filter.addAction("com.lanrator.NetLink");
		filter.addAction("com.lanrator.Exit");
		// NOT_EXPORTED lets only broadcasts sent by this app reach the receiver. Apps targeting
		// Android 14 or later must pass an export flag, and the flag only exists from Android 13,
		// hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(dataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(dataReceiver, filter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws on return, so changes made to the device list on other screens while this one
		// was hidden appear.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy, matching the registration in onCreate.
		unregisterReceiver(dataReceiver);
		super.onDestroy();
	}

	private void initButton() {
		ivServer = (ImageView) findViewById(R.id.imageViewServerValue);
		ivMenu = (ImageView) findViewById(R.id.imageViewMenu);
		final View tabAlarm = findViewById(R.id.Layout2);
		final View tabMessage = findViewById(R.id.Layout3);
		final View tabSet = findViewById(R.id.Layout1);
		btnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == ivMenu) {
					ShowMenu();
				} else if (v == tabAlarm) {
					startActivity(new Intent(MainActivity.this, FrmAlarmList.class));
				} else if (v == tabMessage) {
					startActivity(new Intent(MainActivity.this, FrmMessageList.class));
				} else if (v == tabSet) {
					startActivityForResult(new Intent(MainActivity.this, FrmConfig.class), REQUEST_CONFIG);
				}
			}
		};
		ivMenu.setOnClickListener(btnClick);
		tabAlarm.setOnClickListener(btnClick);
		tabMessage.setOnClickListener(btnClick);
		tabSet.setOnClickListener(btnClick);
	}

	private void initList() {
		list = (ListView) findViewById(R.id.listView1);
		adapter = new DeviceAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions index the same list the adapter reads, so the tapped row and the
				// opened device match.
				OpenDevice(lhBaseUserInfo.MyDeviceList.get(position));
			}
		});
	}

	// The menu button: item 0 adds a device, item 1 manages the sub-users.
	private void ShowMenu() {
		String[] items = new String[] { getString(R.string.Add_Device), getString(R.string.User_Manage) };
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					startActivityForResult(new Intent(MainActivity.this, FrmAddDevice.class), REQUEST_ADDDEVICE);
				} else {
					startActivity(new Intent(MainActivity.this, FrmMyNextUserList.class));
				}
			}
		}).show();
	}

	private void OpenDevice(final UserDeviceList device) {
		String type = device.DeviceType;
		if (IsRecorder(type)) {
			Intent tt = new Intent(this, frmdvr4.class);
			PutDeviceExtras(tt, device);
			tt.putExtra("DeviceType", type);
			startActivity(tt);
		} else if (type.equals(IPCAMERA_TYPE)) {
			// The link string comes from the server, so it is asked for off the UI thread.
			new Thread() {
				@Override
				public void run() {
					final String[] FanHuiStr = new String[1];
					// A blocking network call; FanHuiStr receives the link string, and both
					// results are kept in finals so the UI runnable can read them.
					final boolean t = lhNetClient.SendLinkTer(device.DeviceID, FanHuiStr);
					// Starting an activity and showing a toast are done on the main thread, after
					// the worker has finished.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (t) {
								Intent tt = new Intent(MainActivity.this, frmIpcPlayer.class);
								tt.putExtra("LinkStr", FanHuiStr[0]);
								tt.putExtra("DeviceID", device.DeviceID);
								startActivity(tt);
							} else {
								Toast.makeText(MainActivity.this, getString(R.string.Fail_netSend), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}.start();
		} else {
			Intent tt = new Intent(this, frmGprs.class);
			PutDeviceExtras(tt, device);
			startActivity(tt);
		}
	}

	// Recorders, as frmdvr4 names them.
	private static boolean IsRecorder(String type) {
		// Exact string matches, so a type with spaces or a different number opens the GPRS screen.
		return type.equals("42") || type.equals("44") || type.equals("45");
	}

	private void PutDeviceExtras(Intent tt, UserDeviceList device) {
		tt.putExtra("id", device.ID);
		tt.putExtra("DeviceID", device.DeviceID);
		tt.putExtra("DeviceName", device.DeviceName);
		tt.putExtra("DeviceAlarmValue", device.DeviceAlarmValue);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A screen closed without setResult delivers null data, which is ignored here.
		if (data == null)
			return;
		// FrmConfig returns 3 with ExitStr "ok" to log out; FrmAddDevice returns 0 with TypeStr.
		if (requestCode == REQUEST_CONFIG && resultCode == 3 && "ok".equals(data.getStringExtra("ExitStr"))) {
			Logout();
		} else if (requestCode == REQUEST_ADDDEVICE && "addDeviceOk".equals(data.getStringExtra("TypeStr"))) {
			adapter.notifyDataSetChanged();
		}
	}

	private void Logout() {
		// Saves "0" as the login value before the login form opens.
		lhBaseUserInfo.SaveUserLoginValue(this, "0");
		// A new task for the login form closes every screen opened from the hub.
		Intent tt = new Intent(this, frmLogin.class);
		// NEW_TASK together with CLEAR_TASK empties the current task, and finish also ends this
		// screen, so back cannot return to the hub.
		tt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(tt);
		finish();
	}

	private void SetServerValue(boolean online) {
		ivServer.setImageResource(online ? R.drawable.networkon : R.drawable.networkoff);
	}

	// A pushed alarm: code 350 switches the device offline ("1") or online; zone alarms 401/441
	// (or the arm event type) change the arm state as frmGprs reads them. Field 3 holds the device.
	private void ShowAlarm(String StrTemp) {
		// At least 9 fields are needed; a shorter message, or one that arrives before a device
		// list exists, is ignored.
		String[] temp = StrTemp.split("#");
		if (temp.length <= 8 || lhBaseUserInfo.MyDeviceList == null)
			return;
		String cid = temp[1];
		String Tid = temp[3];
		String bNewEvent = temp[5];
		if (cid.equals("350")) {
			// With bNewEvent "1" the device's net value becomes "0", shown offline; any other
			// value sets "1", which the adapter shows as online.
			lhBaseUserInfo.EditDeviceNetValue(Tid, bNewEvent.equals("1") ? "0" : "1");
		} else if (cid.equals("401") || cid.equals("441")
				|| lhDataDll.GetEventType(cid).trim().equals(getString(R.string.language1))) {
			// With bNewEvent "1" the result is "3" (disarmed); otherwise 401 gives "1" (away), and
			// 441 or a matching event type gives "2" (stay).
			String arm = bNewEvent.equals("1") ? "3" : (cid.equals("401") ? "1" : "2");
			lhBaseUserInfo.EditAlarmValue(Tid, arm);
		} else {
			// Other codes change nothing, so the list is not redrawn.
			return;
		}
		adapter.notifyDataSetChanged();
	}

	private class DataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getBundleExtra("bundle");
			// Exit is handled before the bundle check, so it works even without a bundle.
			if (action.equals("com.lanrator.Exit")) {
				Toast.makeText(MainActivity.this, getString(R.string.Fail_ExitSystemReLogin), Toast.LENGTH_SHORT).show();
				Logout();
			} else if (bundle == null) {
				return;
			} else if (action.equals("com.lanrator.NetLink")) {
				// NetStr "0" means online; any other or missing value shows offline. The list is
				// redrawn only on reconnect.
				boolean online = "0".equals(bundle.getString("NetStr"));
				SetServerValue(online);
				if (online)
					adapter.notifyDataSetChanged();
			} else if (action.equals("com.lanrator.customMsg")) {
				String StrTemp = bundle.getString("Alarm");
				// Only message type "1" carries an alarm string to parse.
				if ("1".equals(bundle.getString("RecvMessageType")) && StrTemp != null)
					ShowAlarm(StrTemp);
			}
		}
	}

	// Rows read lhBaseUserInfo.MyDeviceList each time, because a new login replaces the list.
	private class DeviceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A null list gives 0 rows, so getItem and getView are never called before the list
			// exists.
			return lhBaseUserInfo.MyDeviceList == null ? 0 : lhBaseUserInfo.MyDeviceList.size();
		}

		@Override
		public Object getItem(int position) {
			return lhBaseUserInfo.MyDeviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.listdeviceinfo, parent, false);
			UserDeviceList device = lhBaseUserInfo.MyDeviceList.get(position);
			String type = device.DeviceType;
			int icon = R.drawable.devicegprs;
			if (IsRecorder(type))
				icon = R.drawable.devicelht300a;
			else if (type.equals(IPCAMERA_TYPE))
				icon = R.drawable.deviceip;
			((ImageView) convertView.findViewById(R.id.imageViewDeviceIcon)).setImageResource(icon);
			((TextView) convertView.findViewById(R.id.textViewDeviceName)).setText(device.DeviceName);

			// Only "1" counts as online; null or any other value shows offline.
			boolean online = "1".equals(device.DeviceNetValue);
			((ImageView) convertView.findViewById(R.id.imageViewDeviceNetValue))
					.setImageResource(online ? R.drawable.online : R.drawable.outline);
			((TextView) convertView.findViewById(R.id.textViewDeviceNetValue))
					.setText(online ? R.string.DeviceOn : R.string.DeviceOff);

			// Arm codes as frmGprs shows them: 1 away, 2 stay, 3 disarmed, anything else unknown.
			int armIcon = R.drawable.showalarm;
			int armText = R.string.Value_Unknown;
			if ("1".equals(device.DeviceAlarmValue)) {
				armIcon = R.drawable.alarmred;
				armText = R.string.Oper_AWAYAlarm;
			} else if ("2".equals(device.DeviceAlarmValue)) {
				armIcon = R.drawable.alarmyellow;
				armText = R.string.Oper_StayAlarm;
			} else if ("3".equals(device.DeviceAlarmValue)) {
				armIcon = R.drawable.alarmgreen;
				armText = R.string.Oper_Disarming;
			}
			((ImageView) convertView.findViewById(R.id.imageViewDeviceAlarmValue)).setImageResource(armIcon);
			((TextView) convertView.findViewById(R.id.textViewDeviceModeValue)).setText(armText);
			// Every icon and text is set on each call, so a recycled row never keeps another
			// device's state.
			return convertView;
		}
	}
}
