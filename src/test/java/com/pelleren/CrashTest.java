/*
 * Tests crash reporting. Once the SDK starts, an uncaught exception on a worker thread should
 * reach the service as a crash record and then go on to the handler the app had before. With the
 * service down, crashes should be saved once each and sent together at the next start. A third
 * test expects the app's handler to stay in place when reporting is switched off right after the
 * instance is obtained.
 */
package com.pelleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;

/**
 * jobs 2, 3 and 7: crash reports, online and saved offline
 */
public class CrashTest extends PellerenTestBase {

	/**
	 * an uncaught exception on a thread of the app
	 */
	void crash(String message) throws Exception {
		Thread thread = new Thread(() -> {
			throw new IllegalStateException(message);
		});
		thread.start();
		// join returns only after the thread has died, which is after its uncaught-exception
		// handler has run
		thread.join();
		this.flush();
	}

	@Test
	public void crashReachesServiceThenThePreviousHandler() throws Exception {
		// the three-argument start passes a device id, which the test expects back as devuuid
		PellerenSDK.getPellerenSDKInstance(this.context, "demo-key", "dev-42");
		this.flush();
		this.crash("boom");

		List<String> crashes = this.records("demo-key", "crash");
		assertEquals(1, crashes.size());
		JSONObject crash = new JSONObject(crashes.get(0)).getJSONObject("crash");
		assertEquals("CrashTest.java", crash.getString("file"));
		assertEquals("com.pelleren.CrashTest", crash.getString("class"));
		assertTrue(crash.getString("method").contains("crash"));
		assertTrue(Integer.parseInt(crash.getString("lineno")) > 0);
		assertTrue(crash.getString("full_exception").contains(
				"IllegalStateException: boom"));
		assertTrue(crash.getJSONObject("device_state").has("device_info"));
		assertEquals("dev-42", crash.getString("devuuid"));
		// handedOn only grows through appHandler, so one entry shows the crash was passed on after
		// it was reported
		assertEquals(1, this.handedOn.size());
		assertEquals("boom", this.handedOn.get(0).getMessage());
	}

	@Test
	public void offlineCrashesAreSavedOnceEachAndSentAtTheNextStart()
			throws Exception {
		this.server.stop();
		this.start("demo-key");
		this.crash("first");
		this.crash("first");
		this.crash("second");
		String saved = PellerenSDK.checkOfflineCrash(this.context);
		// two occurrences split the text into three parts, so length − 1 = 2: "first" twice and
		// "second" once leave two saved reports
		assertEquals(2, saved.split("IllegalStateException").length - 1);
		// all three crashes still reach the app's handler, including the one that was not saved
		// again
		assertEquals(3, this.handedOn.size());

		this.startServer();
		this.restartApp();
		this.start("demo-key");
		List<String> crashes = this.records("demo-key", "crash");
		// both saved reports arrive in a single crash record
		assertEquals(1, crashes.size());
		assertTrue(crashes.get(0).contains("IllegalStateException: first"));
		assertTrue(crashes.get(0).contains("IllegalStateException: second"));
		assertEquals("", PellerenSDK.checkOfflineCrash(this.context));
	}

	@Test
	public void crashReportingOffInstallsNoHandler() throws Exception {
		// holds the SDK's background start until the app has switched it off
		CountDownLatch appReady = new CountDownLatch(1);
		// this task blocks the background queue, so the SDK's start waits behind it until
		// countDown
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					appReady.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		PellerenSDK.getPellerenSDKInstance(this.context, "demo-key")
				.enableCrashReporting(false);
		appReady.countDown();
		this.flush();
		// assertSame checks identity, so a wrapping handler would fail
		assertSame(this.appHandler, Thread.getDefaultUncaughtExceptionHandler());
	}
}
