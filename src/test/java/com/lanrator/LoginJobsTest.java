/*
 * Covers login, registration, password recovery and the background services, each driven from the
 * app's start against CloudServer. Before each test the first-run guide is marked as seen, and
 * after it the services are stopped. Server replies and pushes arrive on worker threads, so checks
 * poll through soon or runUntil. broadcasts counts the app's sent intents and filters them on one
 * extra inside their "bundle" extra. The service tests depend on order: the command socket must be
 * up (lhBaseDll.isNetLink) before a push or a forced logout can reach the app.
 */
package com.lanrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.braderio.lhBaseDll;
import com.braderio.lhBaseUserInfo;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServer;

/** Login, registration, password recovery and the background services, from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	/**
	 * JUnit creates a new instance for each test, so each test gets its own server and host.
	 */
	private final CloudServer server = AppHost.cloud();
	private final AppHost host = new AppHost();

	@Before
	public void start() {
		// Set before any start, so the launcher opens the login form and not the first-run guide.
		lhBaseUserInfo.SavetUserFristLogin(host.app, "1");
	}

	@After
	public void stop() throws InterruptedException {
		host.stopServices();
	}

	/**
	 * Reads the newest alert dialog's message. It fails when no dialog has been shown, which is
	 * why one caller checks for null first.
	 */
	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The replies come on a worker thread: the screen shows them a moment later. */
	private boolean soon(BooleanSupplier condition) {
		return host.runUntil(condition, 5000);
	}

	/**
	 * Counts broadcasts with the given action. When key is null every one counts; otherwise the
	 * string under key in the "bundle" extra must equal value. For example,
	 * broadcasts("com.lanrator.NetLink", "NetStr", "0") counts only the NetLink broadcasts that
	 * carry NetStr "0".
	 */
	private int broadcasts(String action, String key, String value) {
		int n = 0;
		for (Intent i : shadowOf(host.app).getBroadcastIntents())
			if (action.equals(i.getAction()) && (key == null || value.equals(i.getBundleExtra("bundle").getString(key))))
				n++;
		return n;
	}

	@Test
	public void knownUserReachesTheHub() {
		host.startApp();
		host.login("demo", "demo123");
		assertTrue(soon(() -> host.top() instanceof MainActivity));
		// These are demo's user ID and user type as the server's login reply gives them.
		assertEquals(1, lhBaseUserInfo.UserId);
		assertEquals(6, lhBaseUserInfo.UserType);
	}

	@Test
	public void emptyNameOrPasswordShowsItsMessage() {
		host.startApp();
		host.login("", "demo123");
		assertEquals("User name must not be empty", host.text(R.id.tvErrorinfo));
		host.login("demo", "");
		assertEquals("Password must not be empty", host.text(R.id.tvErrorinfo));
		assertTrue(host.top() instanceof frmLogin);
	}

	/** The refused reply (err_msg not "ok") logs no one in: the failure branch reads its ret_code. With no reply, the link failure shows. */
	@Test
	public void wrongPasswordOrNoServerShowsItsText() {
		host.startApp();
		host.login("demo", "wrong1");
		assertTrue(soon(() -> "Password error".equals(host.text(R.id.tvErrorinfo))));
		// After a refusal the password field is emptied, and the name is kept.
		assertEquals("", host.text(R.id.editTextUserPass));
		assertTrue(host.top() instanceof frmLogin);
		// Stopping the server makes the same correct login fail with the link error rather than
		// the password error.
		CloudServer.stop();
		host.login("demo", "demo123");
		assertTrue(soon(() -> "Cannot connect to the server".equals(host.text(R.id.tvErrorinfo))));
		assertTrue(host.top() instanceof frmLogin);
	}

	/** Save password, then the server ends the session: Exit broadcast, back to the login form, filled in. */
	@Test
	public void savedPasswordRefillsTheFormAfterAForcedLogout() {
		((CheckBox) host.startApp().findViewById(R.id.checkBoxSavePass)).setChecked(true);
		host.login("demo", "demo123");
		// The forced logout travels over the services' socket, so the socket must be connected
		// before it is sent.
		assertTrue(host.runUntil(() -> lhBaseDll.isNetLink, 15000));
		server.forceLogout("demo");
		assertTrue(host.runUntil(() -> host.top() instanceof frmLogin, 10000));
		// key is null, so any Exit broadcast counts.
		assertTrue(broadcasts("com.lanrator.Exit", null, null) > 0);
		assertEquals("Your session has ended, please log in again", ShadowToast.getTextOfLatestToast());
		// On the login form the user name sits in editTextDeviceName; both fields are refilled
		// from the saved password.
		assertEquals("demo", host.text(R.id.editTextDeviceName));
		assertEquals("demo123", host.text(R.id.editTextUserPass));
		assertTrue(((CheckBox) host.top().findViewById(R.id.checkBoxSavePass)).isChecked());
	}

	/** A saved login (LoginValue 1) opens the hub at once; the services log in again through the access server. */
	@Test
	public void savedLoginGoesStraightToTheHub() {
		// These store the remember flag "1", the name and the password, then LoginValue "1". Both
		// are needed for the launcher to skip the form.
		lhBaseUserInfo.saveShare(host.app, "1", "demo", "demo123");
		lhBaseUserInfo.SaveUserLoginValue(host.app, "1");
		host.startApp();
		assertTrue(host.top() instanceof MainActivity);
		assertTrue(host.runUntil(() -> lhBaseDll.isNetLink && lhBaseUserInfo.UserId == 1, 15000));
	}

	/** On a slow network the register and login taps return at once; the login's spinner turns until the reply. */
	@Test
	public void registerAddsAUserWhoCanLogIn() {
		// With replies held back 1.5 s, every tap below returns before its answer, so the results
		// are polled for.
		server.replyDelay = 1500;
		host.startApp();
		host.click(R.id.buttonRegister);
		assertTrue(host.top() instanceof FrmRegister);
		host.type(R.id.etadd_UserName, "13912345678");
		host.type(R.id.etadd_UserPass, "secret1");
		host.type(R.id.etadd_PassConfirm, "secret1");
		host.tapWithoutWaiting(R.id.buttonRegister);
		// The null check comes first, since dialogMessage fails while no dialog exists.
		assertTrue(soon(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Registration successful".equals(dialogMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// pump lets the register screen finish after the dialog's button, so the login form is in
		// front again.
		host.pump();
		assertTrue(host.top() instanceof frmLogin);
		assertNotNull(server.state.byName("13912345678"));
		host.type(R.id.editTextDeviceName, "13912345678");
		host.type(R.id.editTextUserPass, "secret1");
		host.tapWithoutWaiting(R.id.buttonLoginyes);
		// The spinner is checked straight after the tap: the reply is still 1.5 s away.
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.waitProgressPicAlarm).getVisibility());
		assertTrue(soon(() -> host.top() instanceof MainActivity));
	}

	@Test
	public void registerChecksTheFieldsAndATakenName() {
		host.startApp();
		host.click(R.id.buttonRegister);
		Activity reg = host.top();
		// Each case gives the name, the password, the confirmation and the dialog message
		// expected. The last name is already held by a user on the server, so that case is refused
		// by the server and not by the form.
		String[][] cases = {
				{ "1234", "secret1", "secret1", "Please use an 11-digit mobile number as the user name" },
				{ "13912345678", "abc", "abc", "The password must be 6 to 20 characters long" },
				{ "13912345678", "secret1", "secret2", "The two passwords do not match" },
				{ "13800000001", "secret1", "secret1", "Registration failed" } };
		for (String[] c : cases) {
			host.type(R.id.etadd_UserName, c[0]);
			host.type(R.id.etadd_UserPass, c[1]);
			host.type(R.id.etadd_PassConfirm, c[2]);
			// The click goes to the register screen kept in reg, which stays in front through
			// every case.
			reg.findViewById(R.id.buttonRegister).performClick();
			assertTrue(soon(() -> c[3].equals(dialogMessage())));
		}
		// None of the cases may have created the user.
		assertNull(server.state.byName("13912345678"));
	}

	@Test
	public void forgotPasswordByEmail() {
		server.replyDelay = 1500;
		host.startApp();
		host.click(R.id.textViewForgetpass);
		Activity get = host.top();
		assertTrue(get instanceof FrmGetPass);
		// The cases are an email without "@", an email no user has, and demo's own email, which
		// succeeds.
		String[][] cases = {
				{ "demo.vendor.example", "Email error" },
				{ "nobody@vendor.example", "No user has this email" },
				{ "demo@vendor.example", "A new password has been sent to your email" } };
		for (String[] c : cases) {
			host.type(R.id.editTextUserEmail, c[0]);
			host.tapWithoutWaiting(R.id.buttonSave);
			assertTrue(soon(() -> c[1].equals(ShadowToast.getTextOfLatestToast())));
		}
		// After the success toast the recovery screen closes; pump runs that so the login form is
		// in front.
		host.pump();
		assertTrue(host.top() instanceof frmLogin);
	}

	/** Nothing in the app opens these two screens; started, they register over the access server and add the first device. */
	@Test
	public void regUserThenAddOneDeviceOpensTheHub() {
		// The screen is started with an explicit intent because no screen in the app leads to it.
		Activity reg = host.launch(new Intent(host.app, FrmRegUser.class));
		int[] ids = { R.id.editTextDeviceName, R.id.editTextDeviceId, R.id.editTextPass2, R.id.editTextRealName,
				R.id.editTextEmail, R.id.editTextMob, R.id.editTextaddress };
		String[] values = { "alice", "alice123", "alice123", "Alice", "alice@vendor.example", "13700000007", "1 Main St" };
		for (int i = 0; i < ids.length; i++)
			host.type(ids[i], values[i]);
		server.replyDelay = 1500;
		host.tapWithoutWaiting(R.id.buttonyes);
		assertTrue(soon(() -> "Registration succeeded".equals(ShadowToast.getTextOfLatestToast())));
		// On success the screen finishes itself.
		assertTrue(reg.isFinishing());
		assertNotNull(server.state.byName("alice"));
		server.replyDelay = 0;

		host.startApp();
		host.login("alice", "alice123");
		assertTrue(soon(() -> host.top() instanceof MainActivity));
		host.launch(new Intent(host.app, FrmAddOneDevice.class));
		host.type(R.id.editTextDeviceName, "Cabin");
		host.type(R.id.editTextDeviceId, "1001231000000004");
		host.click(R.id.buttonAdd);
		assertTrue(host.top() instanceof MainActivity);
		assertNotNull(server.state.linkOf(server.state.byName("alice").id, "1001231000000004"));
	}

	/**
	 * After the login the services connect the command socket and fetch the device list (NetLink "0"). A pushed
	 * alarm reaches the screens as customMsg; only while another app is in front does it also post a notification,
	 * which opens the alarm list. The socket keeps its heartbeat (the first after 10 s).
	 */
	@Test
	public void servicesConnectAndTurnPushesIntoBroadcastsAndNotifications() {
		host.startApp();
		host.login("demo", "demo123");
		// Both conditions are needed: the socket is linked, and a NetLink broadcast with NetStr
		// "0" marks the fetched device list.
		assertTrue(host.runUntil(() -> lhBaseDll.isNetLink && broadcasts("com.lanrator.NetLink", "NetStr", "0") > 0, 15000));
		assertTrue(host.services.containsKey(lhMainServer.class.getName()));
		assertTrue(host.services.containsKey(lhCheckNetServer.class.getName()));
		assertTrue(lhBaseDll.sclient.isLogin);
		assertEquals("1", lhBaseUserInfo.MyDeviceList.get(0).DeviceNetValue);
		// The heartbeat count is taken now, so the last check sees a new beat and not an earlier
		// one.
		int beats = server.heartbeats;

		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		server.pushAlarm("1001231000000001", "130", "Hall");
		assertTrue(host.runUntil(() -> broadcasts("com.lanrator.customMsg", "RecvMessageType", "1") > 0, 5000));
		// With the app in front, the alarm gives only the broadcast and no notification.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		// Every customMsg broadcast is limited to the app's own package.
		for (Intent i : shadowOf(host.app).getBroadcastIntents())
			if (i.getAction().equals("com.lanrator.customMsg"))
				assertEquals(host.app.getPackageName(), i.getPackage());

		// Sending the app home puts another app in front, so the same alarm must now also post a
		// notification.
		host.home();
		server.pushAlarm("1001231000000001", "130", "Hall");
		assertTrue(host.runUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 5000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Warning:", shadowOf(n).getContentTitle());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(FrmAlarmList.class.getName(), open.getComponent().getClassName());
		server.pushMessage("demo", "Hi", "Dinner at 7");
		// The pushed message is posted as notification id 1, with its title as the ticker text.
		assertTrue(host.runUntil(() -> "Hi".equals(String.valueOf(shadowOf(nm).getNotification(1).tickerText)), 5000));
		host.launch(open);
		assertTrue(host.top() instanceof FrmAlarmList);
		// The first heartbeat is due 10 s after connecting, so a 12 s wait must see the count
		// rise.
		assertTrue(host.runUntil(() -> server.heartbeats > beats, 12000));
	}

	/**
	 * BootReceiver starts the watchdog, which logs in again, starts the net service and restarts it when it is gone.
	 * Opening the app then hands the login to the net service, which logs in again itself and reconnects.
	 */
	@Test
	public void bootStartsTheWatchdogWhichKeepsTheNetServiceRunning() {
		lhBaseUserInfo.saveShare(host.app, "1", "demo", "demo123");
		lhBaseUserInfo.SaveUserLoginValue(host.app, "1");
		// A boot broadcast with a saved login; pump runs BootReceiver, which must start
		// lhMainServer.
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.pump();
		assertNotNull(host.services.get(lhMainServer.class.getName()));
		assertTrue(host.runUntil(() -> lhBaseDll.isNetLink, 15000));
		// Removing the net service from the host's map and destroying it makes it look gone. The
		// watchdog must then start a new instance, not bring back the old one.
		Service net = host.services.remove(lhCheckNetServer.class.getName());
		net.onDestroy();
		assertTrue(host.runUntil(() -> host.services.containsKey(lhCheckNetServer.class.getName()), 10000));
		assertTrue(host.services.get(lhCheckNetServer.class.getName()) != net);
		// The restarted service links again, so a second NetLink "0" broadcast appears.
		assertTrue(host.runUntil(() -> broadcasts("com.lanrator.NetLink", "NetStr", "0") >= 2, 10000));

		// Counting first lets the check below see a link made after the app opened.
		int links = broadcasts("com.lanrator.NetLink", "NetStr", "0");
		host.startApp();
		assertTrue(host.top() instanceof MainActivity);
		assertTrue(host.runUntil(() -> lhBaseUserInfo.IsLogin && broadcasts("com.lanrator.NetLink", "NetStr", "0") > links, 15000));
	}
}
