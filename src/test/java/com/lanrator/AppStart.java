/*
 * Boots the app once under Robolectric the way the launcher would, with the first-run guide marked
 * as seen. CloudServer is started before AppHost is built, so the app's first requests find a
 * server. After three seconds of running, the test prints the front screen and its text and saves
 * a screenshot. It then checks that the login form is in front and that the main service was
 * started.
 */
package com.lanrator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.braderio.lhBaseUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.CloudServer;

/**
 * The app's start under Robolectric, its host here: starts the stand-in servers, launches frmLogin
 * with the launcher intent (the guide already seen), runs what the app asks the system for, then prints the screen in front
 * and saves a screenshot of it (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		CloudServer.start();
		AppHost host = new AppHost();
		// as on a device where the first-run guide was already seen (the guide has its own test)
		lhBaseUserInfo.SavetUserFristLogin(host.app, "1");
		host.startApp();
		// Three seconds lets the login form, and the services it asks for, work through their
		// queued steps before the screen is read.
		host.run(3000);
		System.out.println("Screen in front: " + host.top().getClass().getSimpleName());
		System.out.println(host.screenText());
		host.screenshot("target/screen.png");
		assertTrue(host.top() instanceof frmLogin);
		// lhMainServer has an entry in host.services only once the app's request to start it has
		// been carried out during the run.
		assertNotNull(host.services.get(lhMainServer.class.getName()));
	}
}
