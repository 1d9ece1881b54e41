package com.lanrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.ViewFlipper;

import com.braderio.lhBaseUserInfo;
import com.prirodex.hn_demo.act.PlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import shadows.ShadowJNIUtils;

import standin.CloudServer;
import standin.CloudState.Device;
import xm.eye.preview.H264View;

/** Recorder live view, alarm playback, IP camera live view, first-run guide. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoJobsTest {
	static final String RECORDER = "1001234400000002", CAMERA = "1001235000000003";
	final CloudServer server = AppHost.cloud();
	final AppHost host = new AppHost();

	@After
	public void stop() throws InterruptedException {
		host.stopServices();
	}

	private void openDevice(String deviceId) {
		for (int i = 0; i < lhBaseUserInfo.MyDeviceList.size(); i++)
			if (lhBaseUserInfo.MyDeviceList.get(i).DeviceID.equals(deviceId))
				host.tapRow(host.list(R.id.listView1), i);
	}

	/** What the view draws, or null for a draw between the decoder's resize steps. */
	private static Bitmap picture(H264View view) {
		try {
			Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(b));
			return b;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** True once the view draws a decoded picture (the stand-in's frames are never black). */
	private static boolean showsPicture(H264View view) {
		Bitmap b = picture(view);
		return b != null && (b.getPixel(b.getWidth() / 4, b.getHeight() / 4) & 0xffffff) != 0;
	}

	private void back(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.run(300);
	}

	@Test
	public void recorderLiveView() {
		host.loginToHub();
		openDevice(RECORDER);
		assertTrue(host.runUntil(() -> host.top() instanceof frmdvr4, 3000));
		// the recorder's changed password, stored as FrmSetDevicePass stores it, goes with start and stop
		Device recorder = server.state.devices.get(RECORDER);
		recorder.ctrlPass = "4321";
		lhBaseUserInfo.EditDeviceConPass(host.top().getIntent().getStringExtra("id"), "4321");
		ListView channels = host.top().findViewById(R.id.listViewVideo);
		channels.performItemClick(channels.getAdapter().getView(1, null, channels), 1, 1);
		assertEquals(1, recorder.channel); // start command for the second channel
		assertTrue(host.runUntil(() -> host.top() instanceof frmdvr4video, 3000));
		Activity video = host.top();
		H264View view = video.findViewById(R.id.view);
		assertTrue(host.runUntil(() -> showsPicture(view), 10000));
		assertEquals(View.INVISIBLE, video.findViewById(R.id.waitProgressPicMain).getVisibility());

		// turning the phone makes the screen anew: the old one lets go of its stream, and the recorder keeps sending
		host.stack.get(host.stack.size() - 1).controller.recreate();
		Activity turned = host.top();
		assertTrue(host.runUntil(() -> showsPicture(turned.findViewById(R.id.view)), 10000));
		assertTrue(host.runUntil(() -> server.mediaClients() == 1, 3000));
		assertEquals(1, recorder.channel);

		server.replyDelay = 1500; // Back does not wait for the stop's answer
		long pressed = System.currentTimeMillis();
		back(turned);
		assertTrue(System.currentTimeMillis() - pressed < 1500);
		assertTrue(turned.isFinishing());
		assertTrue(host.runUntil(() -> recorder.channel == -1, 5000)); // stop command
	}

	@Test
	public void alarmPlaybackAndReplay() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		host.loginToHub();
		openDevice(RECORDER);
		assertTrue(host.runUntil(() -> host.top() instanceof frmdvr4, 3000));
		((TabHost) host.top().findViewById(R.id.tabhost)).setCurrentTab(1);
		// the recorder's one alarm, 103, has a recording
		host.tapRow(host.shownList(R.id.listViewAlarm, 1), 0);
		assertTrue(host.runUntil(() -> host.top() instanceof FrmAlarmValue, 3000));
		Activity detail = host.top();
		assertTrue(host.screenText().contains("Motion at gate"));

		File cached = new File(Environment.getExternalStorageDirectory(), "RecList/103.h264");
		// frame by frame the recording plays on as it comes; Back before its end keeps no part as the recording
		server.recordingPace = 150;
		detail.findViewById(R.id.textViewPlay).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof frmplayvideo, 3000));
		H264View slow = host.top().findViewById(R.id.view);
		assertTrue(host.runUntil(() -> showsPicture(slow), 10000));
		Bitmap first = picture(slow);
		assertTrue(host.runUntil(() -> picture(slow) != null && !first.sameAs(picture(slow)), 3000));
		back(host.top());
		assertTrue(host.runUntil(() -> !cached.exists(), 3000));
		server.recordingPace = 0;

		detail.findViewById(R.id.textViewPlay).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof frmplayvideo, 3000));
		Activity play = host.top();
		assertTrue(host.runUntil(() -> showsPicture(play.findViewById(R.id.view)), 10000));
		long size = cached.length();
		assertTrue(size > 1000);
		back(play);
		assertTrue(host.top() == detail);

		// replay fetches the recording again instead of playing the cached copy
		new FileOutputStream(cached).close();
		detail.findViewById(R.id.textViewRePlay).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof frmplayvideo && host.top() != play, 3000));
		Activity replay = host.top();
		assertTrue(host.runUntil(() -> showsPicture(replay.findViewById(R.id.view)), 10000));
		assertTrue(host.runUntil(() -> cached.length() == size, 3000));
	}

	/** Robolectric's surface holder never reports its surface: the test calls the screen's callback itself. */
	private void createSurface(Activity screen) {
		SurfaceView surface = screen.findViewById(R.id.surface);
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(surface.getHolder());
		host.run(200);
	}

	@Test
	public void ipCameraLiveView() {
		host.loginToHub();
		openDevice(CAMERA);
		assertTrue(host.runUntil(() -> host.top() instanceof frmIpcPlayer, 5000));
		Activity player = host.top();
		assertEquals(CAMERA, player.getSharedPreferences("serverInfo", 0).getString("sip_id", null));
		assertEquals(View.VISIBLE, player.findViewById(R.id.waitProgressView).getVisibility());
		createSurface(player);
		assertEquals(View.GONE, player.findViewById(R.id.waitProgressView).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.waitProgressPic).getVisibility());

		// a link without the SIP fields keeps the stored ones; a stream the camera refuses is reported
		player.finish();
		host.run(100);
		server.state.devices.get(CAMERA).link = CAMERA;
		ShadowJNIUtils.refuseStream = true;
		try {
			openDevice(CAMERA);
			assertTrue(host.runUntil(() -> host.top() instanceof frmIpcPlayer, 5000));
			Activity again = host.top();
			assertEquals("5060", again.getSharedPreferences("serverInfo", 0).getString("sip_port", null));
			createSurface(again);
			assertEquals(View.GONE, again.findViewById(R.id.waitProgressPic).getVisibility());
			assertEquals(host.app.getString(R.string.Sys_fail), ShadowToast.getTextOfLatestToast());

			// with none stored, the screen says so and closes
			again.finish();
			host.run(100);
			again.getSharedPreferences("serverInfo", 0).edit().clear().commit();
			ShadowToast.reset();
			openDevice(CAMERA);
			assertTrue(host.runUntil(() -> ShadowToast.shownToastCount() > 0, 5000));
			assertEquals(host.app.getString(R.string.Sys_fail), ShadowToast.getTextOfLatestToast());
			assertTrue(host.top() instanceof MainActivity);
		} finally {
			ShadowJNIUtils.refuseStream = false;
		}
	}

	@Test
	public void sdkPlayerScreenPlays() throws Exception {
		// the screen's SIP server setting, pointed at this machine
		host.app.getSharedPreferences("serverInfo", 0).edit().putString("sip_ip", CloudServer.HOST).commit();
		Activity player = host.launch(new Intent(host.app, PlayerActivity.class));
		assertEquals(View.VISIBLE, player.findViewById(R.id.waitProgressView).getVisibility());
		createSurface(player);
		assertEquals(View.GONE, player.findViewById(R.id.waitProgressView).getVisibility());
		assertTrue(player.findViewById(R.id.control_snapshot).isClickable());
		TelephonyManager phone = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);
		player.finish();
		host.run(100);
		// the screen's call-state listener goes with it
		Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
		listeners.setAccessible(true);
		assertFalse(((Iterable<?>) listeners.invoke(shadowOf(phone), PhoneStateListener.LISTEN_CALL_STATE)).iterator().hasNext());
	}

	@Test
	public void firstRunGuideLeadsToLogin() {
		assertTrue(host.startApp() instanceof UserScreen);
		ViewFlipper pages = host.top().findViewById(R.id.viewpager);
		assertEquals(2, pages.getChildCount());
		pages.showNext();
		host.top().findViewById(R.id.login).performClick();
		host.run(200);
		assertTrue(host.top() instanceof frmLogin);
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.buttonLoginyes).getVisibility());
	}

	@Test
	public void testVideoScreenShowsItsLayout() {
		host.launch(new Intent(host.app, frmtestvideo.class));
		assertTrue(host.screenText().contains(host.app.getString(R.string.app_name)));
	}
}
