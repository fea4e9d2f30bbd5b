package com.pelleren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.pelleren.stubs.PellerenServer;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * runs the stand-in service for each test, starts the SDK as an app does and
 * waits for its background work
 * 
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PellerenTestBase {

	PellerenServer server;
	Context context;
	/** exceptions handed on to the handler that the app had before the SDK */
	List<Throwable> handedOn = Collections.synchronizedList(new ArrayList<Throwable>());
	UncaughtExceptionHandler appHandler = (t, e) -> this.handedOn.add(e);

	@Before
	public void setUpService() throws Exception {
		this.startServer();
		this.context = RuntimeEnvironment.getApplication();
		this.restartApp();
	}

	@After
	public void tearDownService() throws Exception {
		this.flush();
		this.server.stop();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	void startServer() throws Exception {
		this.startServer(new File("stubs/apps.json"));
	}

	/**
	 * runs the stand-in service with the apps registered in data and points
	 * the SDK at it
	 */
	void startServer(File data) throws Exception {
		this.server = new PellerenServer(data, 0);
		System.setProperty("pelleren.server", this.server.getAddress());
	}

	/**
	 * a new process of the app: no SDK instance yet, the app's own crash
	 * handler installed
	 */
	void restartApp() throws Exception {
		Field instance = PellerenSDK.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Thread.setDefaultUncaughtExceptionHandler(this.appHandler);
	}

	PellerenSDK start(String key) throws Exception {
		PellerenSDK sdk = PellerenSDK.getPellerenSDKInstance(this.context, key);
		this.flush();
		return sdk;
	}

	Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * waits for the SDK's background tasks, which run one after another, and
	 * runs what they post to the main thread
	 */
	void flush() throws Exception {
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}
			}.execute().get(20, TimeUnit.SECONDS);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * 
	 * @return the data of the records of that type that the service lists for
	 *         the key
	 */
	List<String> records(String key, String type) throws Exception {
		URL url = new URL(this.server.getAddress() + "/records?secret_key=" + key);
		Scanner in = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A");
		JSONArray records = new JSONObject(in.next()).getJSONArray("records");
		in.close();
		List<String> data = new ArrayList<String>();
		for (int i = 0; i < records.length(); i++) {
			if (records.getJSONObject(i).getString("type").equals(type)) {
				data.add(records.getJSONObject(i).getString("data"));
			}
		}
		return data;
	}
}
