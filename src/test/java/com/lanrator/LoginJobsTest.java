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
import android.widget.CheckBox;
import android.widget.EditText;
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

/** Login, registration, password recovery and the background services, from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	private CloudServer server;
	private AppHost host;

	@Before
	public void start() {
		server = CloudServer.start();
		server.reset();
		host = new AppHost();
		lhBaseUserInfo.SavetUserFristLogin(host.app, "1");
	}

	/** Service threads outlive a test method: stop them, as the system would at the process' end. */
	@After
	public void stopServices() throws InterruptedException {
		lhCheckNetServer net = (lhCheckNetServer) host.services.get(lhCheckNetServer.class.getName());
		lhMainServer main = (lhMainServer) host.services.get(lhMainServer.class.getName());
		Thread[] threads = { main == null ? null : main.CheckSysTemthread, net == null ? null : net.StartNetthread,
				net == null ? null : net.ShowAlarmThread };
		for (Service s : host.services.values())
			s.onDestroy();
		for (Thread t : threads) {
			if (t != null) {
				t.interrupt();
				t.join(5000);
			}
		}
		lhBaseDll.sclient.CloseCmdSocket();
		lhBaseDll.isNetLink = false;
		lhBaseUserInfo.IsLogin = false;
	}

	private Activity startApp() {
		return host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
	}

	private void login(Activity form, String name, String pass) {
		((EditText) form.findViewById(R.id.editTextDeviceName)).setText(name);
		((EditText) form.findViewById(R.id.editTextUserPass)).setText(pass);
		form.findViewById(R.id.buttonLoginyes).performClick();
		host.pump();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private int broadcasts(String action, String key, String value) {
		int n = 0;
		for (Intent i : shadowOf(host.app).getBroadcastIntents())
			if (action.equals(i.getAction()) && (key == null || value.equals(i.getBundleExtra("bundle").getString(key))))
				n++;
		return n;
	}

	@Test
	public void knownUserReachesTheHub() {
		login(startApp(), "demo", "demo123");
		assertTrue(host.top() instanceof MainActivity);
		assertEquals(1, lhBaseUserInfo.UserId);
		assertEquals(6, lhBaseUserInfo.UserType);
	}

	@Test
	public void emptyNameOrPasswordShowsItsMessage() {
		Activity form = startApp();
		login(form, "", "demo123");
		assertEquals("User name must not be empty", text(form, R.id.tvErrorinfo));
		login(form, "demo", "");
		assertEquals("Password must not be empty", text(form, R.id.tvErrorinfo));
		assertTrue(host.top() instanceof frmLogin);
	}

	/** The refused reply has no "result": the failure branch reads ret_code from the whole reply. */
	@Test
	public void wrongPasswordShowsTheTextForTheServersCode() {
		Activity form = startApp();
		login(form, "demo", "wrong1");
		assertEquals("Password error", text(form, R.id.tvErrorinfo));
		assertEquals("", text(form, R.id.editTextUserPass));
		assertTrue(host.top() instanceof frmLogin);
	}

	/** Save password, then the server ends the session: Exit broadcast, back to the login form, filled in. */
	@Test
	public void savedPasswordRefillsTheFormAfterAForcedLogout() {
		Activity form = startApp();
		((CheckBox) form.findViewById(R.id.checkBoxSavePass)).setChecked(true);
		login(form, "demo", "demo123");
		assertTrue(host.runUntil(() -> lhBaseDll.isNetLink, 15000));
		server.forceLogout("demo");
		assertTrue(host.runUntil(() -> host.top() instanceof frmLogin, 10000));
		assertTrue(broadcasts("com.lanrator.Exit", null, null) > 0);
		assertEquals("Your session has ended, please log in again", ShadowToast.getTextOfLatestToast());
		Activity again = host.top();
		assertEquals("demo", text(again, R.id.editTextDeviceName));
		assertEquals("demo123", text(again, R.id.editTextUserPass));
		assertTrue(((CheckBox) again.findViewById(R.id.checkBoxSavePass)).isChecked());
	}

	/** A saved login (LoginValue 1) opens the hub at once; the services log in again through the access server. */
	@Test
	public void savedLoginGoesStraightToTheHub() {
		lhBaseUserInfo.saveShare(host.app, "1", "demo", "demo123");
		lhBaseUserInfo.SaveUserLoginValue(host.app, "1");
		startApp();
		assertTrue(host.top() instanceof MainActivity);
		assertTrue(host.runUntil(() -> lhBaseDll.isNetLink && lhBaseUserInfo.UserId == 1, 15000));
	}

	@Test
	public void registerAddsAUserWhoCanLogIn() {
		Activity form = startApp();
		form.findViewById(R.id.buttonRegister).performClick();
		host.pump();
		Activity reg = host.top();
		assertTrue(reg instanceof FrmRegister);
		((EditText) reg.findViewById(R.id.etadd_UserName)).setText("13912345678");
		((EditText) reg.findViewById(R.id.etadd_UserPass)).setText("secret1");
		((EditText) reg.findViewById(R.id.etadd_PassConfirm)).setText("secret1");
		reg.findViewById(R.id.buttonRegister).performClick();
		assertEquals("Registration successful", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		assertTrue(host.top() instanceof frmLogin);
		assertNotNull(server.state.byName("13912345678"));
		login(host.top(), "13912345678", "secret1");
		assertTrue(host.top() instanceof MainActivity);
	}

	@Test
	public void registerChecksTheFieldsAndATakenName() {
		startApp().findViewById(R.id.buttonRegister).performClick();
		host.pump();
		Activity reg = host.top();
		String[][] cases = {
				{ "1234", "secret1", "secret1", "Please use an 11-digit mobile number as the user name" },
				{ "13912345678", "abc", "abc", "The password must be 6 to 20 characters long" },
				{ "13912345678", "secret1", "secret2", "The two passwords do not match" },
				{ "13800000001", "secret1", "secret1", "Registration failed" } };
		for (String[] c : cases) {
			((EditText) reg.findViewById(R.id.etadd_UserName)).setText(c[0]);
			((EditText) reg.findViewById(R.id.etadd_UserPass)).setText(c[1]);
			((EditText) reg.findViewById(R.id.etadd_PassConfirm)).setText(c[2]);
			reg.findViewById(R.id.buttonRegister).performClick();
			assertEquals(c[3], dialogMessage());
		}
		assertNull(server.state.byName("13912345678"));
	}

	@Test
	public void forgotPasswordByEmail() {
		startApp().findViewById(R.id.textViewForgetpass).performClick();
		host.pump();
		Activity get = host.top();
		assertTrue(get instanceof FrmGetPass);
		String[][] cases = {
				{ "demo.vendor.example", "Email error" },
				{ "nobody@vendor.example", "No user has this email" },
				{ "demo@vendor.example", "A new password has been sent to your email" } };
		for (String[] c : cases) {
			((EditText) get.findViewById(R.id.editTextUserEmail)).setText(c[0]);
			get.findViewById(R.id.buttonSave).performClick();
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		host.pump();
		assertTrue(host.top() instanceof frmLogin);
	}

	/** Nothing in the app opens these two screens; started, they register over the access server and add the first device. */
	@Test
	public void regUserThenAddOneDeviceOpensTheHub() {
		Activity reg = host.launch(new Intent(host.app, FrmRegUser.class));
		int[] ids = { R.id.editTextDeviceName, R.id.editTextDeviceId, R.id.editTextPass2, R.id.editTextRealName,
				R.id.editTextEmail, R.id.editTextMob, R.id.editTextaddress };
		String[] values = { "alice", "alice123", "alice123", "Alice", "alice@vendor.example", "13700000007", "1 Main St" };
		for (int i = 0; i < ids.length; i++)
			((EditText) reg.findViewById(ids[i])).setText(values[i]);
		reg.findViewById(R.id.buttonyes).performClick();
		assertEquals("Registration succeeded", ShadowToast.getTextOfLatestToast());
		assertTrue(reg.isFinishing());
		assertNotNull(server.state.byName("alice"));

		login(startApp(), "alice", "alice123");
		assertTrue(host.top() instanceof MainActivity);
		Activity add = host.launch(new Intent(host.app, FrmAddOneDevice.class));
		((EditText) add.findViewById(R.id.editTextDeviceName)).setText("Cabin");
		((EditText) add.findViewById(R.id.editTextDeviceId)).setText("1001231000000004");
		add.findViewById(R.id.buttonAdd).performClick();
		host.pump();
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
		login(startApp(), "demo", "demo123");
		assertTrue(host.runUntil(() -> lhBaseDll.isNetLink && broadcasts("com.lanrator.NetLink", "NetStr", "0") > 0, 15000));
		assertTrue(host.services.containsKey(lhMainServer.class.getName()));
		assertTrue(host.services.containsKey(lhCheckNetServer.class.getName()));
		assertTrue(lhBaseDll.sclient.isLogin);
		assertEquals("1", lhBaseUserInfo.MyDeviceList.get(0).DeviceNetValue);
		int beats = server.heartbeats;

		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		server.pushAlarm("1001231000000001", "130", "Hall");
		assertTrue(host.runUntil(() -> broadcasts("com.lanrator.customMsg", "RecvMessageType", "1") > 0, 5000));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		host.home();
		server.pushAlarm("1001231000000001", "130", "Hall");
		assertTrue(host.runUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 5000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Warning:", shadowOf(n).getContentTitle());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(FrmAlarmList.class.getName(), open.getComponent().getClassName());
		server.pushMessage("demo", "Hi", "Dinner at 7");
		assertTrue(host.runUntil(() -> "Hi".equals(String.valueOf(shadowOf(nm).getNotification(1).tickerText)), 5000));
		host.launch(open);
		assertTrue(host.top() instanceof FrmAlarmList);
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
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.pump();
		assertNotNull(host.services.get(lhMainServer.class.getName()));
		assertTrue(host.runUntil(() -> lhBaseDll.isNetLink, 15000));
		Service net = host.services.remove(lhCheckNetServer.class.getName());
		net.onDestroy();
		assertTrue(host.runUntil(() -> host.services.containsKey(lhCheckNetServer.class.getName()), 10000));
		assertTrue(host.services.get(lhCheckNetServer.class.getName()) != net);
		assertTrue(host.runUntil(() -> broadcasts("com.lanrator.NetLink", "NetStr", "0") >= 2, 10000));

		int links = broadcasts("com.lanrator.NetLink", "NetStr", "0");
		startApp();
		assertTrue(host.top() instanceof MainActivity);
		assertTrue(host.runUntil(() -> lhBaseUserInfo.IsLogin && broadcasts("com.lanrator.NetLink", "NetStr", "0") > links, 15000));
	}
}
