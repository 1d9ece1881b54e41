/*
 * Drives the hub and the screens it opens, starting each time from a login as demo. Every check
 * goes through the app's own taps and then reads CloudServer.state to see what the server
 * recorded. Pushes such as pushAlarm arrive on a worker thread, so screen checks after them poll
 * with runUntil instead of reading at once. The server's devices are addressed by HOST_ID,
 * RECORDER_ID and one more ID, and the hub lists them in that order: alarm host, recorder, camera.
 * The last test swaps the default uncaught-exception handler and always restores it in a finally
 * block.
 */
package com.lanrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.lanrator.AppHost.rowText;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.braderio.lhBaseUserInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServer;
import standin.CloudState;

/** The hub, the alarm host and recorder screens, adding a device and the settings, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class HubJobsTest {
	/**
	 * The 16-digit IDs of the server's alarm host and recorder; the recorder's type, 44, is its
	 * fifth and sixth digits, as the video intent later shows.
	 */
	static final String HOST_ID = "1001231000000001", RECORDER_ID = "1001234400000002";
	/**
	 * JUnit builds a new instance for each test, so every test gets a fresh server and host from
	 * these field initialisers.
	 */
	final CloudServer server = AppHost.cloud();
	final AppHost host = new AppHost();

	@After
	public void stop() throws InterruptedException {
		// Stops the background services after each test, so their threads do not carry over into
		// the next one.
		host.stopServices();
	}

	/**
	 * Reads an app string resource, so that expected texts follow the strings the app itself
	 * shows.
	 */
	private String s(int id) {
		return host.app.getString(id);
	}

	private CloudState.Device device(String id) {
		return server.state.devices.get(id);
	}

	@Test
	public void hubListsTheDevicesAndFollowsPushedStates() {
		host.loginToHub();
		// rowText gives a row's texts, each followed by "|": here the name, the online state and
		// the arm state.
		assertEquals("Home alarm|" + s(R.string.DeviceOn) + "|" + s(R.string.Oper_Disarming) + "|", rowText(host.list(R.id.listView1), 0));
		assertTrue(rowText(host.list(R.id.listView1), 1).startsWith("Recorder|"));
		assertTrue(rowText(host.list(R.id.listView1), 2).startsWith("Garden camera|"));
		// Alarm code 401 is the away-arm event: the hub's first row must change to AWAYAlarm once
		// the push is handled.
		server.pushAlarm(HOST_ID, "401", "Arm away by keypad");
		assertTrue(host.runUntil(() -> rowText(host.list(R.id.listView1), 0).endsWith(s(R.string.Oper_AWAYAlarm) + "|"), 5000));
	}

	@Test
	public void alarmHostArmsWithItsControlPasswordAndListsItsAlarms() {
		// These 11 pushed alarms join 3 that the server already holds for this host, for the 14
		// rows counted below.
		for (int i = 0; i < 11; i++)
			server.pushAlarm(HOST_ID, "130", "Zone burglary " + i);
		device(HOST_ID).ctrlPass = "1234";
		host.loginToHub();
		host.tapRow(host.list(R.id.listView1), 0);
		assertTrue(host.top() instanceof frmGprs);
		assertEquals("Home alarm", host.text(R.id.tvAppName));
		// the stored password (8888) is refused by the device
		host.click(R.id.imageViewBufang);
		assertEquals(s(R.string.language7), ShadowToast.getTextOfLatestToast());
		// The refused command leaves arm at 3, the value the disarm button sets below, so nothing
		// changed on the device.
		assertEquals(3, device(HOST_ID).arm);

		host.click(R.id.imageViewEdit);
		assertTrue(host.top() instanceof FrmSetDevicePass);
		host.type(R.id.editTextDevicePass, "1234");
		host.click(R.id.buttonSave);
		assertTrue(host.top() instanceof frmGprs);

		// These arrays pair each button with the state it should show. Index i sends arm value i +
		// 1: away is 1, stay is 2 and disarm is 3.
		int[] ops = { R.id.imageViewBufang, R.id.imageViewHomeBufang, R.id.imageViewcefang };
		int[] shown = { R.string.Oper_AWAYAlarm, R.string.Oper_StayAlarm, R.string.Oper_Disarming };
		for (int i = 0; i < 3; i++) {
			host.click(ops[i]);
			assertEquals(i + 1, device(HOST_ID).arm);
			String want = s(shown[i]);
			assertTrue(want, host.runUntil(() -> host.text(R.id.tvArmValue).equals(want), 5000));
		}

		// 14 alarms, 10 a page: the list loads the second page at its end
		ListView list = host.shownList(R.id.listViewAlarm, 14);
		// The last of 14 rows lies past the first page of 10. Its text, "Zone 3 burglary", is none
		// of the pushed "Zone burglary i" texts, so the row came from the second page.
		host.tapRow(list, list.getAdapter().getCount() - 1);
		assertTrue(host.top() instanceof FrmAlarmValue);
		assertTrue(host.screenText(), host.screenText().contains("Zone 3 burglary"));
	}

	@Test
	public void recorderArmsListsItsAlarmsAndOpensAChannel() {
		host.loginToHub();
		host.tapRow(host.list(R.id.listView1), 1);
		assertTrue(host.top() instanceof frmdvr4);
		host.click(R.id.imageViewBufang);
		assertEquals(1, device(RECORDER_ID).arm);
		assertTrue(host.runUntil(() -> host.text(R.id.tvArmValue).equals(s(R.string.Oper_AWAYAlarm)), 5000));
		host.click(R.id.imageViewcefang);
		assertEquals(3, device(RECORDER_ID).arm);
		assertTrue(host.runUntil(() -> host.text(R.id.tvArmValue).equals(s(R.string.Oper_Disarming)), 5000));

		ListView alarms = host.list(R.id.listViewAlarm);
		assertTrue(host.runUntil(() -> alarms.getAdapter() != null
				&& rowText(alarms, alarms.getAdapter().getCount() - 1).contains("Motion at gate"), 5000));

		// a recorder of type 44 has four channels; the second opens live video on channel index 1
		ListView channels = host.list(R.id.listViewVideo);
		assertEquals(4, channels.getAdapter().getCount());
		// Tapping position 1 must start the video screen with VideoID "2" (the 1-based channel)
		// and set the device's channel to index 1.
		channels.performItemClick(channels.getAdapter().getView(1, null, channels), 1, 1);
		Intent video = shadowOf(host.top()).peekNextStartedActivity();
		assertEquals(frmdvr4video.class.getName(), video.getComponent().getClassName());
		assertEquals(RECORDER_ID, video.getStringExtra("DeviceID"));
		assertEquals("2", video.getStringExtra("VideoID"));
		assertEquals("44", video.getStringExtra("DeviceType"));
		assertEquals(1, device(RECORDER_ID).channel);
		// The intent was only peeked; running 300 ms lets the video screen actually open.
		host.run(300);
		assertTrue(host.top() instanceof frmdvr4video);
	}

	@Test
	public void addDeviceLinksItOnTheServerAndListsIt() {
		host.loginToHub();
		host.click(R.id.imageViewMenu);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.run(100);
		assertTrue(host.top() instanceof FrmAddDevice);
		host.type(R.id.editTextDeviceName, "Cellar");
		host.click(R.id.buttonAdd);
		String label = s(R.string.DeviceId);
		// The empty-ID message is the DeviceId label without its last character, followed by
		// Error_Null.
		assertEquals(label.substring(0, label.length() - 1) + s(R.string.Error_Null), ShadowToast.getTextOfLatestToast());
		host.type(R.id.editTextDeviceId, "10012310");
		host.click(R.id.buttonAdd);
		// Eight digits instead of the full 16 gives the length error.
		assertEquals(s(R.string.Error_iDLength), ShadowToast.getTextOfLatestToast());

		host.type(R.id.editTextDeviceId, "1001231000000004");
		host.click(R.id.buttonAdd);
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 3000));
		assertTrue(server.state.linkOf(server.state.byName("demo").id, "1001231000000004") != null);
		// The three listed devices plus the new one make 4, and the new one is row index 3.
		assertEquals(4, host.list(R.id.listView1).getCount());
		assertTrue(rowText(host.list(R.id.listView1), 3).startsWith("Cellar|"));
	}

	@Test
	public void settingsChangePasswordShowAboutLogAndUpdateThenLogOut() {
		host.loginToHub();
		host.click(R.id.Layout1);
		assertTrue(host.top() instanceof FrmConfig);
		// the stand-in serves version 2 ("1.1"), newer than the app's 1
		assertTrue(host.runUntil(() -> host.text(R.id.textView3).equals(s(R.string.Sys_DownSoft) + " 1.1"), 5000));

		host.click(R.id.lanSetUserPass);
		assertTrue(host.top() instanceof FrmSetPass);
		host.type(R.id.editTextUserPassOld, "wrong1");
		host.type(R.id.editTextUserPassNew, "newpass1");
		host.type(R.id.editTextUserPassQ, "newpass1");
		host.click(R.id.buttonSavePass);
		String refused = s(R.string.app_UserPass) + s(R.string.Error_Str);
		// A wrong old password yields the UserPass label joined with Error_Str. It comes from the
		// reply, so the test polls for it.
		assertTrue(host.runUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 5000));
		host.type(R.id.editTextUserPassOld, "demo123");
		// on a slow network the tap returns at once and the reply closes the screen later
		server.replyDelay = 1500;
		host.tapWithoutWaiting(R.id.buttonSavePass);
		assertTrue(host.runUntil(() -> host.top() instanceof FrmConfig, 5000));
		assertEquals("newpass1", server.state.byName("demo").pass);
		server.replyDelay = 0;

		host.click(R.id.lanMyLog);
		assertTrue(host.top() instanceof FrmUserLog);
		// The change just made must be the first row of the user log, ending in the password-edit
		// text and ok.
		assertTrue(rowText(host.list(R.id.listViewAlarmList), 0).endsWith(s(R.string.Pass_EditPass) + " " + s(R.string.Sys_ok) + "|"));
		host.click(R.id.ivLogo);

		host.click(R.id.lanAbout);
		assertTrue(host.top() instanceof frmAboutSoft);
		assertEquals("1.1", host.text(R.id.textViewNewVersion));
		host.click(R.id.ivLogo);

		// The download row starts a view intent for the update file's address. It is read back
		// from the screen's started activities and not opened.
		host.top().findViewById(R.id.lanDwon).performClick();
		Intent download = shadowOf(host.top()).peekNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://www.vendor-updates.example:8884/down/app/IHornCloud.apk", download.getDataString());
		host.run(100);

		host.click(R.id.lanExit);
		// Confirming the exit dialog returns to the login form. It also stores LoginValue "0", so
		// the next start does not go straight to the hub.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof frmLogin, 3000));
		assertEquals("0", lhBaseUserInfo.GetUserLoginValue(host.app));
	}

	/** A version file that is not "key=value" lines (an error page) leaves the version unread; no screen's thread dies. */
	@Test
	public void settingsAndAboutBearAnErrorPageForTheVersionFile() {
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
		// Every uncaught exception on any thread is collected instead of ending the run. The
		// platform handler is put back in finally so later tests are unaffected.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			server.versionFile = "<html>\n<body>Service unavailable</body>\n</html>\n";
			host.loginToHub();
			host.click(R.id.Layout1);
			host.click(R.id.lanAbout);
			assertTrue(host.top() instanceof frmAboutSoft);
			// The about screen hides its spinner once the version fetch is over, even though the
			// file could not be read.
			assertTrue(host.runUntil(() -> host.top().findViewById(R.id.waitProgressPicAlarm).getVisibility() == View.GONE, 5000));
			// An empty list prints as "[]": no thread died while the error page was handled.
			assertEquals("[]", crashes.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(platform);
		}
	}
}
