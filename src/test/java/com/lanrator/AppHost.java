/*
 * Keeps a stack of Entry records for the activities it launched, newest last, and a map holding
 * one service instance per class name. Every wait goes through pump, which in each round publishes
 * the running task and services to the shadow ActivityManager, idles the main looper, then takes
 * up the services and activities the app started and the activities it finished, until a round
 * finds nothing to do. Tests start with cloud, usually log in with loginToHub, act with click,
 * type and tapRow, and end with stopServices.
 */
package com.lanrator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.braderio.lhBaseDll;
import com.braderio.lhBaseUserInfo;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import standin.CloudServer;

/**
 * The host's part of Android under Robolectric: Robolectric records startService and
 * startActivity but runs neither, so this creates and starts each service and launches each
 * activity that the app asks for, delivers activity results, and keeps the main looper running.
 */
public class AppHost {

	/** One launched activity, who started it and with which request code. */
	static class Entry {
		ActivityController<? extends Activity> controller;
		Entry caller;
		/**
		 * -1 means no result is delivered when this screen finishes.
		 */
		int requestCode = -1;
	}

	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The last entry is the screen in front.
	 */
	public final List<Entry> stack = new ArrayList<>();
	/**
	 * Keyed by class name, so a second start of the same service reuses its instance.
	 */
	public final Map<String, Service> services = new HashMap<>();
	/** The launcher is in front (home()); the app's screens stay in the stack, stopped. */
	private boolean home;

	public Activity launch(Intent intent) {
		pendingIntent(intent, null, -1);
		// pump lets the new screen settle and picks up anything it starts in turn.
		pump();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** Runs the main looper and the host's duties for the given time. */
	public void run(long millis) {
		// Pumps at least once even for 0 ms, and once more after the time is up.
		long end = System.currentTimeMillis() + millis;
		do {
			pump();
			sleep(20);
		} while (System.currentTimeMillis() < end);
		pump();
	}

	/** Runs the host until the condition holds or the time runs out; returns the condition. */
	public boolean runUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			pump();
			if (condition.getAsBoolean())
				return true;
			sleep(20);
		}
		// A last pump and check after the deadline, so a condition met in the final round still
		// counts.
		pump();
		return condition.getAsBoolean();
	}

	/** The user presses Home: the screen in front stops and the launcher comes to the front. */
	public void home() {
		// Only the screen in front is stopped, and only on the first press; the screens below were
		// paused when they were covered.
		if (!home && !stack.isEmpty())
			stack.get(stack.size() - 1).controller.pause().stop();
		home = true;
		pump();
	}

	public void pump() {
		// At most 20 rounds per call, so a screen that starts something on every round cannot keep
		// pump going forever.
		for (int round = 0; round < 20; round++) {
			// The reports are refreshed before the looper runs, so app code reading
			// getRunningTasks or getRunningServices sees the current front screen and services.
			reportTask();
			reportServices();
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			// Plain | calls all three steps every round; with || a started service would skip the
			// activity steps for that round.
			boolean busy = startServices() | startActivities() | finishActivities();
			if (!busy)
				break;
		}
	}

	private boolean startServices() {
		ShadowApplication shadowApp = shadowOf(app);
		boolean any = false;
		Intent intent;
		// Drains every start recorded so far; an intent that resolves to no service is dropped but
		// still counts as work.
		while ((intent = shadowApp.getNextStartedService()) != null) {
			any = true;
			ComponentName component = intent.getComponent();
			if (component == null) {
				ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
				if (info == null)
					continue;
				component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			}
			Service service = services.get(component.getClassName());
			try {
				if (service == null) {
					@SuppressWarnings("unchecked")
					Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
					service = Robolectric.buildService(type, intent).create().get();
					services.put(component.getClassName(), service);
				}
				// The instance is created once and gets onStartCommand for every start; the
				// startId passed is the number of distinct services created so far, not a count of
				// starts.
				service.onStartCommand(intent, 0, services.size());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return any;
	}

	/** Robolectric keeps one list of started activities, newest first; the caller is the screen in front. */
	private boolean startActivities() {
		// Any activity's shadow reads the application-wide list, so a throwaway Activity serves as
		// the probe.
		ShadowActivity probe = shadowOf(new Activity());
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		ShadowActivity.IntentForResult next;
		// Inserting at 0 reverses the newest-first list, so launches happen in the order the app
		// asked: B, A is read back and launched as A, B.
		while ((next = probe.getNextStartedActivityForResult()) != null)
			started.add(0, next);
		shadowOf(app).clearNextStartedActivities();
		// The caller is whichever screen is in front when the start is picked up.
		for (ShadowActivity.IntentForResult forResult : started)
			pendingIntent(forResult.intent, stack.isEmpty() ? null : stack.get(stack.size() - 1), forResult.requestCode);
		return !started.isEmpty();
	}

	private void pendingIntent(Intent intent, Entry caller, int requestCode) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info == null)
				return;
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			intent.setComponent(component);
		}
		// Intents for other packages are ignored.
		if (!component.getPackageName().equals(app.getPackageName()))
			return;
		// With CLEAR_TOP the newest screen of the target class and everything above it are closed,
		// and a fresh instance is built; the old one is never reused.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).controller.get().getClass().getName().equals(component.getClassName())) {
					while (stack.size() > i)
						close(stack.remove(stack.size() - 1));
					break;
				}
			}
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
			// The screen in front is paused only while the app is in front; after home() it is
			// already stopped.
			if (!stack.isEmpty() && !home)
				stack.get(stack.size() - 1).controller.pause();
			// Any launch brings the app back from the launcher.
			home = false;
			Entry entry = new Entry();
			entry.caller = caller;
			entry.requestCode = requestCode;
			entry.controller = Robolectric.buildActivity(type, intent);
			stack.add(entry);
			// setup runs create, start, post-create, resume and visible in one go.
			entry.controller.setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** getRunningTasks(1), as the platform reports it: the screen in front, or the launcher's. */
	private void reportTask() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The launcher's component is reported as the front task while home() is in effect or
		// nothing is open.
		task.topActivity = home || stack.isEmpty() ? new ComponentName("com.android.launcher", "com.android.launcher.Launcher")
				: top().getComponentName();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** getRunningServices, as the platform reports it to the app: its own services that run. */
	private void reportServices() {
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		for (String name : services.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, name);
			running.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
	}

	private boolean finishActivities() {
		boolean any = false;
		// Scans from the top down, so removing an entry does not shift the ones still to be
		// checked.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry entry = stack.get(i);
			Activity activity = entry.controller.get();
			if (!activity.isFinishing())
				continue;
			any = true;
			stack.remove(i);
			close(entry);
			ShadowActivity shadow = shadowOf(activity);
			// A result reaches the caller only for a start with a request code, and only while the
			// caller is still open.
			if (entry.requestCode >= 0 && entry.caller != null && stack.contains(entry.caller))
				shadowOf(entry.caller.controller.get()).callOnActivityResult(entry.requestCode,
						shadow.getResultCode(), shadow.getResultIntent());
			// Only when the removed screen was the top does the one below resume: with [A, B] and
			// B finishing at 1 the size drops to 1 and A resumes; with A finishing under B nothing
			// resumes.
			if (i == stack.size() && !stack.isEmpty())
				stack.get(stack.size() - 1).controller.resume();
		}
		return any;
	}

	private void close(Entry entry) {
		try {
			entry.controller.pause().stop().destroy();
		} catch (RuntimeException e) {
			// an activity already past one of these steps
		}
	}

	/** The visible texts of the screen in front, one a line. */
	public String screenText() {
		StringBuilder text = new StringBuilder();
		Activity activity = top();
		if (activity != null)
			collect(activity.getWindow().getDecorView(), text, '\n');
		return text.toString();
	}

	/** The visible texts of a list's row i, '|' after each. */
	public static String rowText(ListView list, int i) {
		StringBuilder text = new StringBuilder();
		// getView with a null convertView builds a fresh row, so rows off screen can be read too.
		collect(list.getAdapter().getView(i, null, list), text, '|');
		return text.toString();
	}

	private static void collect(View view, StringBuilder text, char end) {
		// An invisible view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty TextViews, EditTexts among them, show their hint in brackets; other views add no
		// text of their own.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append(end);
		else if (view instanceof TextView && ((TextView) view).getHint() != null)
			text.append('[').append(((TextView) view).getHint()).append(']').append(end);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text, end);
	}

	/** The stand-in cloud with its seed back, and the app's static login state as at the process' start. */
	public static CloudServer cloud() {
		// The app keeps login and device state in static fields that outlive a test within one
		// process, so they are reset along with the server.
		CloudServer server = CloudServer.start();
		server.reset();
		lhBaseDll.isNetLink = false;
		lhBaseUserInfo.IsLogin = false;
		lhBaseUserInfo.SoftVersionNum = 0;
		lhBaseUserInfo.MyDeviceList = null;
		lhBaseUserInfo.MyUserList = null;
		return server;
	}

	/** The user opens the app from the launcher. */
	public Activity startApp() {
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Fills in the login form in front and taps its login button. */
	public void login(String name, String pass) {
		type(R.id.editTextDeviceName, name);
		type(R.id.editTextUserPass, pass);
		click(R.id.buttonLoginyes);
	}

	/** Launcher intent (the guide already seen) → frmLogin → demo's login → the hub with the device list from the command socket. */
	public void loginToHub() {
		// Marks the first-run guide as seen so the launcher intent leads to frmLogin.
		lhBaseUserInfo.SavetUserFristLogin(app, "1");
		startApp();
		lhBaseDll.isNetLink = false; // set again once the command socket has logged in and fetched the device list
		login("demo", "demo123");
		// Allows up to 15 seconds for the hub in front, the command link up and the three seeded
		// devices listed.
		assertTrue(runUntil(() -> top() instanceof MainActivity && lhBaseDll.isNetLink
				&& lhBaseUserInfo.MyDeviceList != null && lhBaseUserInfo.MyDeviceList.size() == 3, 15000));
	}

	/** The service threads and the command socket outlive a test: end them, as the system would at the process' end. */
	public void stopServices() throws InterruptedException {
		// Thread references are taken before onDestroy; each thread is then interrupted and given
		// up to 5 seconds to end.
		lhMainServer main = (lhMainServer) services.get(lhMainServer.class.getName());
		lhCheckNetServer net = (lhCheckNetServer) services.get(lhCheckNetServer.class.getName());
		Thread[] threads = { main == null ? null : main.CheckSysTemthread, net == null ? null : net.StartNetthread,
				net == null ? null : net.ShowAlarmThread };
		for (Service s : services.values())
			s.onDestroy();
		for (Thread t : threads) {
			if (t != null) {
				t.interrupt();
				t.join(5000);
			}
		}
		// The static command socket is stopped last.
		if (lhBaseDll.sclient != null)
			lhBaseDll.sclient.StopSocketClient();
	}

	public void click(int id) {
		top().findViewById(id).performClick();
		// 200 ms of pumping lets the click's handlers and any screens it starts run.
		run(200);
	}

	/** Taps the view; the tap returns at once, the request waiting on its own thread. */
	public void tapWithoutWaiting(int id) {
		long start = System.currentTimeMillis();
		top().findViewById(id).performClick();
		// A tap that blocks the main thread on network I/O fails the 1-second limit.
		assertTrue(System.currentTimeMillis() - start < 1000);
	}

	public void type(int id, String text) {
		((TextView) top().findViewById(id)).setText(text);
	}

	public String text(int id) {
		return ((TextView) top().findViewById(id)).getText().toString();
	}

	public ListView list(int id) {
		return top().findViewById(id);
	}

	/** The list in front once its adapter has at least the given rows. */
	public ListView shownList(int id, int rows) {
		ListView list = list(id);
		assertTrue(runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= rows, 5000));
		return list;
	}

	public void tapRow(ListView list, int i) {
		// The row view is built fresh from the adapter; position and id are both i.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		run(200);
	}

	/** Draws the screen in front into a PNG file. */
	public void screenshot(String path) throws Exception {
		View root = top().getWindow().getDecorView();
		// Falls back to 480 by 800 when the screen has not been laid out.
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so callers can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
