/*
 * Drives the alarm and message screens end to end: each test gets a freshly reset CloudServer and
 * a new AppHost, logs in to the hub, taps through screens and checks rows, dialogs, notifications
 * and the server's stored state. Rows are compared through AppHost.rowText, which joins a row's
 * visible texts with '|'. Waits go through host.run and host.runUntil, which keep the main looper
 * and the app's services moving while background replies arrive, and stop ends the service threads
 * after every test.
 */
package com.lanrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lanrator.AppHost.rowText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.braderio.lhBaseDll;
import com.braderio.lhDataDll;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.CloudServer;
import standin.CloudState;

/** The alarm list, the alarm detail, the message list and sending a message, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
	/**
	 * The hub's alarm host and recorder; both must be in the server's seed data for the lists and
	 * pushes below.
	 */
	static final String HOST_ID = "1001231000000001", RECORDER_ID = "1001234400000002";
	/**
	 * Built per test instance, so the server's data and the app's static login state are reset
	 * before every test.
	 */
	final CloudServer server = AppHost.cloud();
	final AppHost host = new AppHost();

	@After
	public void stop() throws InterruptedException {
		host.stopServices();
	}

	/**
	 * Searches the adapter rather than the laid-out children, so rows off screen are found too; a
	 * miss fails with the missing text.
	 */
	private int rowOf(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (rowText(list, i).contains(text))
				return i;
		throw new AssertionError(text + " not listed");
	}

	private void clickRow(ListView list, String text) {
		host.tapRow(list, rowOf(list, text));
	}

	/**
	 * getChildAt counts laid-out rows, so i is a position on screen; it is only used on short
	 * lists whose rows are all shown.
	 */
	private static CheckBox box(ListView list, int i) {
		return (CheckBox) list.getChildAt(i).findViewById(R.id.parent_list_checkbox);
	}

	private String s(int id) {
		return host.app.getString(id);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Looks an alarm up by memo in the server's state; get throws if none matches.
	 */
	private CloudState.Alarm alarm(String memo) {
		return server.state.alarms.stream().filter(a -> a.memo.equals(memo)).findFirst().get();
	}

	/** Job 1: the hub's alarm tab lists the stand-in's alarms page by page with their states; a pushed alarm comes on top. */
	@Test
	public void alarmListFromHub() {
		// Adds 20 alarms for the alarm host on top of the seeded ones.
		for (int i = 0; i < 20; i++)
			server.pushAlarm(HOST_ID, "130", "Zone " + i + " burglary");
		host.loginToHub();
		host.click(R.id.Layout2);
		assertTrue(host.top() instanceof FrmAlarmList);
		ListView list = host.shownList(R.id.listViewAlarmList, 20);
		// Only the first 20 rows load at once; scrolling to the last row fetches the rest, 25 in
		// all.
		assertEquals(20, list.getAdapter().getCount());
		list.setSelection(19); // scrolled to the end: the third page
		host.run(300);
		assertEquals(25, list.getAdapter().getCount());
		// A row reads device name and memo, the alarm's time and its state; the newest alarm is
		// first and still untreated.
		assertEquals("Home alarm Zone 19 burglary|" + alarm("Zone 19 burglary").time + "|" + s(R.string.Value_Untreated) + "|", rowText(list, 0));
		assertTrue(rowText(list, rowOf(list, "Zone 5 fire")).endsWith(s(R.string.Value_Unknown) + "|"));
		assertTrue(rowText(list, rowOf(list, "Arm away")).endsWith(s(R.string.Value_Yes) + "|"));
		// A pushed alarm reaches the open list without any tap and goes to the top.
		server.pushAlarm(HOST_ID, "130", "Door forced");
		assertTrue(host.runUntil(() -> list.getAdapter().getCount() == 26, 5000));
		assertTrue(rowText(list, 0).contains("Door forced"));
	}

	/** Scrolled to its end while replies are slow, the list answers at once and takes the next page when it comes. */
	private void nextPageInTheBackground(ListView list, int rows, int all) {
		// With a 1500 ms reply delay a blocking fetch would hold pump past the 1000 ms limit, so
		// passing both checks shows the page is fetched off the main thread and added later.
		server.replyDelay = 1500;
		long start = System.currentTimeMillis();
		list.setSelection(rows - 1);
		host.pump();
		assertTrue(System.currentTimeMillis() - start < 1000);
		assertEquals(rows, list.getAdapter().getCount());
		assertTrue(host.runUntil(() -> list.getAdapter().getCount() == all, 5000));
		server.replyDelay = 0;
		// The callers go on with the hub's views, so this tap on ivLogo must leave the hub in
		// front again.
		host.click(R.id.ivLogo);
	}

	/** Jobs 1 and 3: the hub's alarm list, the alarm host's and the recorder's, and the message list page off the UI thread. */
	@Test
	public void listsLoadTheirNextPageInTheBackground() {
		// Every list gets 20 extra entries so each needs a further page.
		for (int i = 0; i < 20; i++) {
			server.pushAlarm(HOST_ID, "130", "Zone " + i + " burglary");
			server.pushAlarm(RECORDER_ID, "130", "Motion " + i);
			server.pushMessage("demo", "Notice " + i, "Body " + i);
		}
		host.loginToHub();
		host.click(R.id.Layout2);
		// Expected totals after the next page: 30 on the hub's alarm list, then 22 messages.
		nextPageInTheBackground(host.shownList(R.id.listViewAlarmList, 20), 20, 30);
		host.click(R.id.Layout3);
		nextPageInTheBackground(host.shownList(R.id.listViewAlarmList, 20), 20, 22);
		for (int row = 0; row < 2; row++) { // the alarm host (23 alarms), the recorder (21)
			host.tapRow(host.list(R.id.listView1), row);
			((TabHost) host.top().findViewById(R.id.tabhost)).setCurrentTab(1);
			// 23 - 2 * row gives 23 for row 0 and 21 for row 1, the totals named above.
			nextPageInTheBackground(host.shownList(R.id.listViewAlarm, 20), 20, 23 - 2 * row);
		}
	}

	/** Job 1: with the app in the background a pushed alarm is notified; the notification opens the alarm list. */
	@Test
	public void alarmListFromNotification() {
		host.loginToHub();
		// With the app in the background the service raises a notification instead of updating a
		// screen.
		host.home();
		server.pushAlarm(HOST_ID, "110", "Kitchen smoke");
		assertTrue(host.runUntil(() -> notifications().size() == 1, 5000));
		Notification n = notifications().getAllNotifications().get(0);
		// The ticker is the warning prefix followed by the code's trimmed description from the
		// local database.
		assertEquals(s(R.string.Sys_Warning) + lhDataDll.GetCid("110").trim(), n.tickerText.toString());
		// Replays the intent saved in the notification's PendingIntent, as a tap on the
		// notification would.
		host.launch(shadowOf(n.contentIntent).getSavedIntent());
		assertTrue(host.top() instanceof FrmAlarmList);
		ListView list = host.shownList(R.id.listViewAlarmList, 6);
		assertTrue(rowText(list, 0).contains("Kitchen smoke"));
	}

	/** The alarms the service passed on to the screens (the Alarm strings of its customMsg broadcasts). */
	private List<String> alarmBroadcasts() {
		// Reads every broadcast recorded so far, so the result grows during a test; each entry
		// starts with the alarm's id and '#'.
		return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> "com.lanrator.customMsg".equals(i.getAction()))
				.map(i -> i.getBundleExtra("bundle").getString("Alarm")).collect(Collectors.toList());
	}

	/** Job 2 from FrmAlarmList: the detail of an unprocessed alarm, which is marked and then not passed on again. */
	@Test
	public void alarmDetailFromAlarmList() {
		host.loginToHub();
		host.click(R.id.Layout2);
		// Opening the detail marks the alarm in TempDoInfoqueue.
		clickRow(host.shownList(R.id.listViewAlarmList, 5), "Zone 3 burglary");
		assertTrue(host.top() instanceof FrmAlarmValue);
		CloudState.Alarm a = alarm("Zone 3 burglary");
		assertEquals(HOST_ID, host.text(R.id.textViewDid));
		assertEquals(s(R.string.Oper_AlarmDCid) + " " + lhDataDll.GetCid("130").trim(), host.text(R.id.textViewAlarmInfo));
		assertEquals(s(R.string.Oper_AlarmDDemo) + " Zone 3 burglary", host.text(R.id.textViewAlarmInfo2));
		assertEquals(s(R.string.Oper_AlarmDValue) + " " + s(R.string.Value_Untreated), host.text(R.id.textViewAlarmInfo3));
		assertEquals(s(R.string.Oper_AlarmDTime) + " " + a.time, host.text(R.id.textViewAlarmInfo5));
		assertEquals(s(R.string.Oper_ZoneNO) + " 3", host.text(R.id.textViewAlarmInfo6));
		assertTrue(lhBaseDll.TempDoInfoqueue.contains(String.valueOf(a.id)));
		// The marked alarm goes first and a new one after it; waiting until the new one is
		// broadcast gives the marked one its turn before checking that it never appeared.
		server.pushAlarm(a); // the marked alarm again, then a new one
		int fresh = server.pushAlarm(HOST_ID, "130", "Back door");
		assertTrue(host.runUntil(() -> alarmBroadcasts().stream().anyMatch(x -> x.startsWith(fresh + "#")), 5000));
		assertFalse(alarmBroadcasts().stream().anyMatch(x -> x.startsWith(a.id + "#")));
	}

	/** Job 2 from frmGprs (the alarm host's alarm tab). */
	@Test
	public void alarmDetailFromAlarmHost() {
		host.loginToHub();
		clickRow(host.list(R.id.listView1), "Home alarm");
		assertTrue(host.top() instanceof frmGprs);
		((TabHost) host.top().findViewById(R.id.tabhost)).setCurrentTab(1);
		// Tab 1, set just above, is the host's alarm tab, which must show at least 3 rows.
		clickRow(host.shownList(R.id.listViewAlarm, 3), "Zone 5 fire");
		assertTrue(host.top() instanceof FrmAlarmValue);
		assertEquals(s(R.string.Oper_AlarmDCid) + " " + lhDataDll.GetCid("110").trim(), host.text(R.id.textViewAlarmInfo));
		assertEquals(s(R.string.Oper_AlarmDValue) + " " + s(R.string.Value_Unknown), host.text(R.id.textViewAlarmInfo3));
		assertTrue(lhBaseDll.TempDoInfoqueue.contains(String.valueOf(alarm("Zone 5 fire").id)));
	}

	/** Job 2 from frmdvr4 (the recorder's alarm tab): an unprocessed 441 alarm is marked like any other. */
	@Test
	public void alarmDetailFromRecorder() {
		server.pushAlarm(RECORDER_ID, "441", "Armed stay");
		// zoneName is set on the server's record before login, so the alarm arrives with it and
		// the detail shows it on its own line.
		alarm("Armed stay").zoneName = "Hall";
		host.loginToHub();
		clickRow(host.list(R.id.listView1), "Recorder");
		assertTrue(host.top() instanceof frmdvr4);
		((TabHost) host.top().findViewById(R.id.tabhost)).setCurrentTab(1);
		clickRow(host.shownList(R.id.listViewAlarm, 2), "Armed stay");
		assertTrue(host.top() instanceof FrmAlarmValue);
		assertEquals(RECORDER_ID, host.text(R.id.textViewDid));
		assertEquals(s(R.string.Oper_AlarmDCid) + " " + lhDataDll.GetCid("441").trim(), host.text(R.id.textViewAlarmInfo));
		assertEquals(s(R.string.Oper_AlarmDValue) + " " + s(R.string.Value_Untreated), host.text(R.id.textViewAlarmInfo3));
		assertEquals(s(R.string.Oper_ZoneName) + " Hall", host.text(R.id.textViewAlarmInfo7));
		assertTrue(lhBaseDll.TempDoInfoqueue.contains(String.valueOf(alarm("Armed stay").id)));
	}

	/** Job 3: the hub's message tab lists the stand-in's messages page by page; one opens in its dialog; a pushed one comes on top. */
	@Test
	public void messageList() {
		// 20 messages on top of the 2 seeded ones give 22 after the next page.
		for (int i = 0; i < 20; i++)
			server.pushMessage("demo", "Notice " + i, "Body " + i);
		host.loginToHub();
		host.click(R.id.Layout3);
		assertTrue(host.top() instanceof FrmMessageList);
		ListView list = host.shownList(R.id.listViewAlarmList, 20);
		assertEquals(20, list.getAdapter().getCount());
		list.setSelection(19); // scrolled to the end: the third page
		host.run(300);
		assertEquals(22, list.getAdapter().getCount());
		assertTrue(rowText(list, 0).startsWith("Notice 19|Body 19|"));
		// Tapping the seeded Welcome message opens a dialog whose body is shown indented by three
		// spaces.
		clickRow(list, "Welcome");
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Welcome", ((TextView) d.findViewById(R.id.tv_dialog_title)).getText().toString());
		assertEquals("   Your account is ready.\nAdd a device to begin.", ((TextView) d.findViewById(R.id.tv_dialog_message)).getText().toString());
		d.dismiss();
		// n is read before the push so the wait below is for exactly one new row.
		int n = list.getAdapter().getCount();
		server.pushMessage("demo", "Fresh news", "Pushed body");
		assertTrue(host.runUntil(() -> list.getAdapter().getCount() == n + 1, 5000));
		assertTrue(rowText(list, 0).contains("Fresh news"));
	}

	/** Job 4: demo writes to recipients chosen in FrmParentsList; the stand-in stores and lists the message. */
	@Test
	public void sendMessage() {
		host.loginToHub();
		host.click(R.id.Layout3);
		host.click(R.id.buttonSendMessage);
		assertTrue(host.top() instanceof FrmSendMessage);
		// Sending with an empty title, then with an empty body, must each stop at its own alert.
		host.click(R.id.buttonSendMessage);
		assertEquals(s(R.string.Send_Message_title_null), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		host.type(R.id.messageTitle, "Dinner");
		host.click(R.id.buttonSendMessage);
		assertEquals(s(R.string.Send_Message_content_null), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		host.type(R.id.messageContent, "At seven");
		host.click(R.id.messageRecipients);
		assertTrue(host.top() instanceof FrmParentsList);
		ListView list = host.shownList(R.id.listViewParentList, 2);
		// The pause lets the list lay out its rows so box can reach their checkboxes.
		host.run(200);
		host.click(R.id.allCheck);
		assertTrue(box(list, 0).isChecked() && box(list, 1).isChecked());
		// Unchecking one row also clears the select-all box.
		box(list, 1).performClick(); // all but Grandma
		assertFalse(((CheckBox) host.top().findViewById(R.id.allCheck)).isChecked());
		host.click(R.id.buttonOk);
		assertTrue(host.top() instanceof FrmSendMessage);
		// Chosen recipients come back as numbers, each followed by a semicolon.
		assertEquals("13800000001;", host.text(R.id.messageRecipients));
		host.click(R.id.buttonSendMessage);
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& s(R.string.Send_Message_success).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 5000));
		int kid = server.state.byName("13800000001").id;
		// Exactly one message titled Dinner is stored, for the remaining recipient's user id and
		// with the typed body.
		assertEquals("[" + kid + ":At seven]", server.state.msgs.stream().filter(m -> m.title.equals("Dinner"))
				.map(m -> m.userId + ":" + m.body).collect(Collectors.toList()).toString());
		// Confirming the success alert leads back to the message list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(200);
		assertTrue(host.top() instanceof FrmMessageList);
	}
}
