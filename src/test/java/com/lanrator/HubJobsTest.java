package com.lanrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braderio.lhBaseDll;
import com.braderio.lhBaseUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServer;
import standin.CloudState;

/** Issue 6: the hub, the alarm host and recorder screens, adding a device and the settings, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class HubJobsTest {
	static final String HOST_ID = "1001231000000001", RECORDER_ID = "1001234400000002";
	CloudServer server;
	AppHost host;

	@Before
	public void start() {
		server = CloudServer.start();
		server.reset();
		lhBaseUserInfo.SoftVersionNum = 0;
		lhBaseUserInfo.MyDeviceList = null;
		lhBaseDll.isNetLink = false;
		host = new AppHost();
		lhBaseUserInfo.SavetUserFristLogin(host.app, "1");
	}

	@After
	public void stop() {
		// the services' threads and socket are static: stop them, so the next test logs in afresh
		for (Service s : host.services.values())
			s.onDestroy();
		lhBaseDll.sclient.StopSocketClient();
	}

	/** Launcher intent → frmLogin → demo's login → the hub with the device list from the command socket. */
	private void loginToHub() {
		host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		((EditText) host.top().findViewById(R.id.editTextDeviceName)).setText("demo");
		((EditText) host.top().findViewById(R.id.editTextUserPass)).setText("demo123");
		host.top().findViewById(R.id.buttonLoginyes).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && lhBaseDll.isNetLink
				&& lhBaseUserInfo.MyDeviceList != null && lhBaseUserInfo.MyDeviceList.size() == 3, 15000));
	}

	private String row(int listId, int i) {
		ListView list = (ListView) host.top().findViewById(listId);
		StringBuilder sb = new StringBuilder();
		collect(list.getAdapter().getView(i, null, list), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	private void tapRow(int listId, int i) {
		ListView list = (ListView) host.top().findViewById(listId);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		host.run(100);
	}

	private void click(int id) {
		host.top().findViewById(id).performClick();
		host.run(100);
	}

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	private String s(int id) {
		return host.app.getString(id);
	}

	private CloudState.Device device(String id) {
		return server.state.devices.get(id);
	}

	@Test
	public void hubListsTheDevicesAndFollowsPushedStates() {
		loginToHub();
		assertEquals("Home alarm|" + s(R.string.DeviceOn) + "|" + s(R.string.Oper_Disarming) + "|", row(R.id.listView1, 0));
		assertTrue(row(R.id.listView1, 1).startsWith("Recorder|"));
		assertTrue(row(R.id.listView1, 2).startsWith("Garden camera|"));
		server.pushAlarm(HOST_ID, "401", "Arm away by keypad");
		assertTrue(host.runUntil(() -> row(R.id.listView1, 0).endsWith(s(R.string.Oper_AWAYAlarm) + "|"), 5000));
	}

	@Test
	public void alarmHostArmsWithItsControlPasswordAndListsItsAlarms() {
		for (int i = 0; i < 11; i++)
			server.pushAlarm(HOST_ID, "130", "Zone burglary " + i);
		device(HOST_ID).ctrlPass = "1234";
		loginToHub();
		tapRow(R.id.listView1, 0);
		assertTrue(host.top() instanceof frmGprs);
		assertEquals("Home alarm", text(R.id.tvAppName));
		// the stored password (8888) is refused by the device
		click(R.id.imageViewBufang);
		assertEquals(s(R.string.language7), ShadowToast.getTextOfLatestToast());
		assertEquals(3, device(HOST_ID).arm);

		click(R.id.imageViewEdit);
		assertTrue(host.top() instanceof FrmSetDevicePass);
		((EditText) host.top().findViewById(R.id.editTextDevicePass)).setText("1234");
		click(R.id.buttonSave);
		assertTrue(host.top() instanceof frmGprs);

		int[] ops = { R.id.imageViewBufang, R.id.imageViewHomeBufang, R.id.imageViewcefang };
		int[] shown = { R.string.Oper_AWAYAlarm, R.string.Oper_StayAlarm, R.string.Oper_Disarming };
		for (int i = 0; i < 3; i++) {
			click(ops[i]);
			assertEquals(i + 1, device(HOST_ID).arm);
			String want = s(shown[i]);
			assertTrue(want, host.runUntil(() -> text(R.id.tvArmValue).equals(want), 5000));
		}

		// 14 alarms, 10 a page: the list loads the second page at its end
		ListView list = (ListView) host.top().findViewById(R.id.listViewAlarm);
		assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 14, 5000));
		tapRow(R.id.listViewAlarm, list.getAdapter().getCount() - 1);
		assertTrue(host.top() instanceof FrmAlarmValue);
		assertTrue(host.screenText(), host.screenText().contains("Zone 3 burglary"));
	}

	@Test
	public void recorderArmsListsItsAlarmsAndOpensAChannel() {
		loginToHub();
		tapRow(R.id.listView1, 1);
		assertTrue(host.top() instanceof frmdvr4);
		click(R.id.imageViewBufang);
		assertEquals(1, device(RECORDER_ID).arm);
		assertTrue(host.runUntil(() -> text(R.id.tvArmValue).equals(s(R.string.Oper_AWAYAlarm)), 5000));
		click(R.id.imageViewcefang);
		assertEquals(3, device(RECORDER_ID).arm);
		assertTrue(host.runUntil(() -> text(R.id.tvArmValue).equals(s(R.string.Oper_Disarming)), 5000));

		ListView alarms = (ListView) host.top().findViewById(R.id.listViewAlarm);
		assertTrue(host.runUntil(() -> alarms.getAdapter() != null
				&& row(R.id.listViewAlarm, alarms.getAdapter().getCount() - 1).contains("Motion at gate"), 5000));

		// a recorder of type 44 has four channels; the second opens live video on channel index 1
		ListView channels = (ListView) host.top().findViewById(R.id.listViewVideo);
		assertEquals(4, channels.getAdapter().getCount());
		channels.performItemClick(channels.getAdapter().getView(1, null, channels), 1, 1);
		Intent video = shadowOf(host.top()).peekNextStartedActivity();
		assertEquals(frmdvr4video.class.getName(), video.getComponent().getClassName());
		assertEquals(RECORDER_ID, video.getStringExtra("DeviceID"));
		assertEquals("2", video.getStringExtra("VideoID"));
		assertEquals("44", video.getStringExtra("DeviceType"));
		assertEquals(1, device(RECORDER_ID).channel);
		host.run(300);
		assertTrue(host.top() instanceof frmdvr4video);
	}

	@Test
	public void addDeviceLinksItOnTheServerAndListsIt() {
		loginToHub();
		click(R.id.imageViewMenu);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.run(100);
		assertTrue(host.top() instanceof FrmAddDevice);
		((EditText) host.top().findViewById(R.id.editTextDeviceName)).setText("Cellar");
		click(R.id.buttonAdd);
		String label = s(R.string.DeviceId);
		assertEquals(label.substring(0, label.length() - 1) + s(R.string.Error_Null), ShadowToast.getTextOfLatestToast());
		((EditText) host.top().findViewById(R.id.editTextDeviceId)).setText("10012310");
		click(R.id.buttonAdd);
		assertEquals(s(R.string.Error_iDLength), ShadowToast.getTextOfLatestToast());

		((EditText) host.top().findViewById(R.id.editTextDeviceId)).setText("1001231000000004");
		click(R.id.buttonAdd);
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 3000));
		assertTrue(server.state.linkOf(server.state.byName("demo").id, "1001231000000004") != null);
		assertEquals(4, ((ListView) host.top().findViewById(R.id.listView1)).getCount());
		assertTrue(row(R.id.listView1, 3).startsWith("Cellar|"));
	}

	@Test
	public void settingsChangePasswordShowAboutLogAndUpdateThenLogOut() {
		loginToHub();
		click(R.id.Layout1);
		assertTrue(host.top() instanceof FrmConfig);
		// the stand-in serves version 2 ("1.1"), newer than the app's 1
		assertTrue(host.runUntil(() -> text(R.id.textView3).equals(s(R.string.Sys_DownSoft) + " 1.1"), 5000));

		click(R.id.lanSetUserPass);
		assertTrue(host.top() instanceof FrmSetPass);
		((EditText) host.top().findViewById(R.id.editTextUserPassOld)).setText("wrong1");
		((EditText) host.top().findViewById(R.id.editTextUserPassNew)).setText("newpass1");
		((EditText) host.top().findViewById(R.id.editTextUserPassQ)).setText("newpass1");
		click(R.id.buttonSavePass);
		assertEquals(s(R.string.app_UserPass) + s(R.string.Error_Str), ShadowToast.getTextOfLatestToast());
		((EditText) host.top().findViewById(R.id.editTextUserPassOld)).setText("demo123");
		click(R.id.buttonSavePass);
		assertEquals("newpass1", server.state.byName("demo").pass);
		assertTrue(host.top() instanceof FrmConfig);

		click(R.id.lanMyLog);
		assertTrue(host.top() instanceof FrmUserLog);
		assertTrue(row(R.id.listViewAlarmList, 0).endsWith(s(R.string.Pass_EditPass) + " " + s(R.string.Sys_ok) + "|"));
		click(R.id.ivLogo);

		click(R.id.lanAbout);
		assertTrue(host.top() instanceof frmAboutSoft);
		assertEquals("1.1", text(R.id.textViewNewVersion));
		click(R.id.ivLogo);

		host.top().findViewById(R.id.lanDwon).performClick();
		Intent download = shadowOf(host.top()).peekNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://www.vendor-updates.example:8884/down/app/IHornCloud.apk", download.getDataString());
		host.run(100);

		click(R.id.lanExit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof frmLogin, 3000));
		assertEquals("0", lhBaseUserInfo.GetUserLoginValue(host.app));
	}
}
