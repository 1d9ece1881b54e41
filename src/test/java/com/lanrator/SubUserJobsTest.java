/*
 * Drives the sub-user screens from a login as demo. openList waits for the relogin that fills
 * MyUserList before it opens Users from the hub's menu. Each change is then checked three ways: on
 * the screen, in CloudState, and in the app's log file on external storage. In the server's data,
 * demo has two sub-users: row 0 is Kid (13800000001) and row 1 is Grandma (13800000002), and
 * Grandma has the recorder. Some tests set accessTrailer after openList, so only the later replies
 * carry the extra bytes.
 */
package com.lanrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListView;

import com.braderio.lhBaseUserInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServer;
import standin.CloudState.User;

/** The sub-user screens, from the app's start against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class SubUserJobsTest {

	final CloudServer server = AppHost.cloud();
	final AppHost host = new AppHost();

	@After
	public void stop() throws InterruptedException {
		host.stopServices();
	}

	/** Logs in as demo from the launcher, waits for the access-server relogin, opens Users from the hub's menu. */
	private ListView openList() {
		// Opening the menu before MyUserList is filled would show an empty list, so the relogin is
		// awaited first.
		host.loginToHub();
		assertTrue(host.runUntil(() -> lhBaseUserInfo.MyUserList != null, 10000));
		host.click(R.id.imageViewMenu);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The list is also waited on until it has drawn rows, since its data comes from a reply.
		assertTrue(host.runUntil(() -> host.top() instanceof FrmMyNextUserList && host.list(R.id.listView1).getChildCount() > 0, 5000));
		return host.list(R.id.listView1);
	}

	/**
	 * Presses the newest dialog's positive button, then pumps so the action that button starts
	 * runs.
	 */
	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	private static String log() throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "lhLogs/lhLog.txt");
		// Returns "" when the log file does not exist, so a missing log fails the contains check
		// instead of throwing.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void listShowsTheSubUsersOfTheLogin() {
		// screenText puts each text on its own line, so a row shows as the name line followed by
		// the real name line.
		assertEquals(2, openList().getAdapter().getCount());
		assertTrue(host.screenText().contains("13800000001\nKid\n"));
		assertTrue(host.screenText().contains("13800000002\nGrandma\n"));
	}

	@Test
	public void addSubUser() throws Exception {
		openList();
		host.click(R.id.ivadd);
		assertTrue(host.top() instanceof frmadduser);
		host.type(R.id.etadd_UserName, "13800000003");
		host.type(R.id.etadd_UserPass, "new123");
		host.type(R.id.etadd_PassConfirm, "new123");
		host.type(R.id.etadd_RealName, "Aunt");
		host.type(R.id.etadd_Email, "aunt@vendor.example");
		host.type(R.id.etadd_Phone, "13800000003");
		host.click(R.id.btnadd_OK);
		assertTrue(host.runUntil(() -> host.top() instanceof FrmMyNextUserList && host.list(R.id.listView1).getChildCount() == 3, 3000));
		assertTrue(host.screenText().contains("13800000003\nAunt\n"));
		// frmadduser adds the new user to MyUserList once; a second add would make this 4.
		assertEquals(3, lhBaseUserInfo.MyUserList.size()); // frmadduser has added it there once
		User aunt = server.state.byName("13800000003");
		assertEquals("Aunt", aunt.realName);
		assertEquals(server.state.byName("demo").id, aunt.parentId);
		// The app writes one log line per server change; the checks match its text exactly.
		assertTrue(log().contains("Add  sub-user 13800000003 succeeded"));
	}

	@Test
	public void addSubUserChecksEachField() {
		openList();
		host.click(R.id.ivadd);
		// An empty form is checked field by field: the name comes first.
		host.click(R.id.btnadd_OK);
		assertEquals("User name must not be empty", ShadowToast.getTextOfLatestToast());
		host.type(R.id.etadd_UserName, "13800000003");
		host.type(R.id.etadd_UserPass, "new123");
		host.type(R.id.etadd_PassConfirm, "new124");
		host.click(R.id.btnadd_OK);
		assertEquals("The two passwords do not match", ShadowToast.getTextOfLatestToast());
		host.type(R.id.etadd_PassConfirm, "new123");
		host.type(R.id.etadd_Email, "aunt.vendor.example");
		host.click(R.id.btnadd_OK);
		assertEquals("Email error", ShadowToast.getTextOfLatestToast());
		host.type(R.id.etadd_Email, "aunt@vendor.example");
		host.type(R.id.etadd_Phone, "138-0000");
		host.click(R.id.btnadd_OK);
		assertEquals("Mobile error", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof frmadduser);
		assertNull(server.state.byName("13800000003"));
	}

	@Test
	public void editSubUser() throws Exception {
		ListView list = openList();
		// Set after openList, so only the replies of this edit carry the extra bytes, and the edit
		// must still succeed with them.
		server.accessTrailer = "\0\0\0\0"; // bytes after the user's record
		host.tapRow(list, 0);
		host.click(R.id.ivedit);
		assertTrue(host.top() instanceof frmEditNextUser);
		assertEquals("Kid", host.text(R.id.etadd_RealName));
		host.type(R.id.etadd_RealName, "Kiddo");
		host.click(R.id.btnadd_OK);
		assertTrue(host.runUntil(() -> host.top() instanceof FrmMyNextUserList && host.screenText().contains("13800000001\nKiddo\n"), 3000));
		assertEquals("Kiddo", server.state.byName("13800000001").realName);
		assertTrue(log().contains("Edit  sub-user 13800000001 succeeded"));
	}

	@Test
	public void allocateDevices() throws Exception {
		ListView list = openList();
		server.accessTrailer = "\0\0\0\0"; // bytes after the list of Grandma's devices
		// Row 1 is Grandma. Her devices come from a reply, so the allocation screen is polled for.
		list.getChildAt(1).findViewById(R.id.btn_allocaDev).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof frmallocationdev, 3000));
		ListView devices = (ListView) host.top().findViewById(R.id.lvDevList);
		// On the default screen all three device rows are drawn.
		assertTrue(host.runUntil(() -> devices.getChildCount() == 3, 2000));
		CheckBox alarm = null, recorder = null, camera = null;
		// Boxes are matched by the device ID in their text, so the checks do not depend on row
		// order.
		for (int i = 0; i < devices.getChildCount(); i++) {
			CheckBox box = (CheckBox) devices.getChildAt(i).findViewById(R.id.check_hostAAA);
			String text = box.getText().toString();
			if (text.contains("1001231000000001")) alarm = box;
			if (text.contains("1001234400000002")) recorder = box;
			if (text.contains("1001235000000003")) camera = box;
		}
		// Grandma has the recorder
		assertFalse(alarm.isChecked());
		assertTrue(recorder.isChecked());
		assertFalse(camera.isChecked());
		// Ticking the alarm host and unticking the recorder should add one link and remove the
		// other. The camera stays unlinked.
		alarm.performClick();
		recorder.performClick();
		host.click(R.id.btnSave);
		confirm();
		assertTrue(host.runUntil(() -> host.top() instanceof FrmMyNextUserList, 3000));
		int gran = server.state.byName("13800000002").id;
		assertNotNull(server.state.linkOf(gran, "1001231000000001"));
		assertNull(server.state.linkOf(gran, "1001234400000002"));
		assertNull(server.state.linkOf(gran, "1001235000000003"));
		// Each change is logged with its action, device ID and the sub-user's numeric ID.
		assertTrue(log().contains("Assign devices Add 1001231000000001 sub-user " + gran + " succeeded"));
		assertTrue(log().contains("Assign devices Delete 1001234400000002 sub-user " + gran + " succeeded"));
	}

	/** On a screen that shows two of the three device rows: a tick outlives scrolling, select-all reaches every row, a refused Save stays. */
	@Test
	@Config(qualifiers = "h320dp")
	public void allocateDevicesOnASmallScreen() {
		// At h320dp only two of the three device rows fit, so the third row's view is made only on
		// scrolling.
		ListView list = openList();
		list.getChildAt(1).findViewById(R.id.btn_allocaDev).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof frmallocationdev, 3000));
		ListView devices = (ListView) host.top().findViewById(R.id.lvDevList);
		assertTrue(host.runUntil(() -> devices.getChildCount() == 2, 2000));
		((CheckBox) devices.getChildAt(0).findViewById(R.id.check_hostAAA)).performClick(); // the alarm host
		// Scrolling to the third row and back gives the first row's view again. The tick must
		// survive, so it is kept apart from the view.
		devices.setSelection(2);
		host.run(200);
		devices.setSelection(0);
		host.run(200);
		assertTrue(((CheckBox) devices.getChildAt(0).findViewById(R.id.check_hostAAA)).isChecked());
		// check_host ticks every device, including the one that was never drawn, so all three are
		// linked at the end.
		host.click(R.id.check_host);
		User gran = server.state.byName("13800000002");
		// With parentId 0 the server refuses the Save.
		gran.parentId = 0; // the server no longer counts Grandma as demo's sub-user (changed on another phone)
		host.click(R.id.btnSave);
		confirm();
		// On the refusal the screen shows Fail_data and stays open, with its ticks kept, so the
		// same Save can succeed once parentId is restored.
		assertEquals(host.app.getString(R.string.Fail_data), ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof frmallocationdev);
		gran.parentId = server.state.byName("demo").id;
		host.click(R.id.btnSave);
		confirm();
		assertTrue(host.runUntil(() -> host.top() instanceof FrmMyNextUserList, 3000));
		for (String d : new String[] { "1001231000000001", "1001234400000002", "1001235000000003" })
			assertNotNull(d, server.state.linkOf(gran.id, d));
	}

	@Test
	public void deleteSubUser() throws Exception {
		ListView list = openList();
		// With no row chosen, delete only shows a toast.
		host.click(R.id.ivdel);
		assertEquals("Please select a sub-user first", ShadowToast.getTextOfLatestToast());
		host.tapRow(list, 1);
		// Viewing and cancelling Grandma's details must keep her as the chosen row for the delete.
		host.click(R.id.ivedit); // a look at Grandma's details first
		host.click(R.id.btnadd_Cancel);
		host.click(R.id.ivdel);
		confirm();
		// The list shrinks to one drawn row after the server confirms the delete.
		assertTrue(host.runUntil(() -> list.getChildCount() == 1, 3000));
		assertFalse(host.screenText().contains("Grandma"));
		assertNull(server.state.byName("13800000002"));
		assertTrue(log().contains("Delete sub-user 13800000002 succeeded"));
		// Grandma was the last row, so Edit now opens the first row, Kid.
		host.click(R.id.ivedit); // the deleted row was the last: Edit opens the first
		assertTrue(host.top() instanceof frmEditNextUser);
		assertEquals("Kid", host.text(R.id.etadd_RealName));
	}

	@Test
	public void subUserDetailsShowTheirHStr() {
		// HStr holds the name and the real name joined by "#". The details screen shows each under
		// its label, followed by a blank line.
		host.launch(new Intent(host.app, frmNextUserValue.class).putExtra("HStr", "13800000001#Kid"));
		assertEquals("Sub-user details", host.text(R.id.tvAppName));
		String info = host.text(R.id.textViewAlarmInfo);
		assertTrue(info, info.startsWith("User name:13800000001\n\nReal name:Kid\n\n"));
	}
}
