/*
 * Tests the SDK start. The example app's first launch should post one init record with its
 * package, a new-install flag, a non-empty uuid and device info. A restart with the same version
 * and key should post no second init yet leave the SDK working. A new version code or a new key
 * should post init again and store the key. Starts with an unknown key, an empty key, an empty
 * device id or no requested permissions should leave no dialog and no init record.
 */
package com.pelleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;

import com.pelleren.example.ExampleActivity;
import com.pelleren.utils.PellerenUtils;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * job 1: the start
 */
public class StartTest extends PellerenTestBase {

	@Test
	public void exampleAppRegistersOnceAndThenStartsWithoutInit() throws Exception {
		// setup runs the activity through creation and resume, so whatever it starts is queued
		// before flush
		ActivityController<ExampleActivity> app = Robolectric
				.buildActivity(ExampleActivity.class).setup();
		this.flush();
		List<String> inits = this.records(ExampleActivity.SECRET_KEY, "init");
		assertEquals(1, inits.size());
		JSONObject init = new JSONObject(inits.get(0));
		assertEquals("com.pelleren", init.getString("app_package"));
		assertTrue(init.getBoolean("new_install"));
		JSONObject state = init.getJSONObject("init");
		assertFalse(state.getString("uuid").isEmpty());
		assertTrue(state.getJSONObject("device_state").has("device_info"));
		// the activity is ended before restartApp so the second launch acts as a new process
		app.pause().stop().destroy();

		// same version and key: no init, but the SDK is configured
		this.restartApp();
		Activity activity = Robolectric.buildActivity(ExampleActivity.class)
				.setup().get();
		this.flush();
		assertEquals(1, this.records(ExampleActivity.SECRET_KEY, "init").size());
		((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)
				.performClick();
		// a showing dialog shows the SDK was configured, since an unconfigured SDK opens none, as
		// the last test checks
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void newVersionOrNewKeySendsInitAgain() throws Exception {
		this.start("demo-key");
		// changing the mutable package info is seen by getAppVersionCode, which reads versionCode
		// through the package manager
		PackageInfo info = shadowOf(this.context.getPackageManager())
				.getInternalMutablePackageInfo("com.pelleren");
		info.versionCode = 2;
		this.restartApp();
		this.start("demo-key");
		List<String> inits = this.records("demo-key", "init");
		assertEquals(2, inits.size());
		// a string, as getAppVersionCode returns Integer.toString of the code
		assertEquals("2", new JSONObject(inits.get(1)).getString("app_version_code"));

		this.restartApp();
		this.start("download-key");
		assertEquals(1, this.records("download-key", "init").size());
		// the new key is expected to replace the stored one
		assertEquals("download-key",
				PellerenUtils.readPreference(this.context, "secret_key"));
	}

	@Test
	public void refusedStartsLeaveTheSdkUnconfigured() throws Exception {
		Activity activity = this.activity();

		// unknown to the service
		this.start("unknown-key").openFeedbackDialog(activity);
		assertNull(ShadowDialog.getLatestDialog());
		// readPreference returns "" when nothing is stored, so no key was saved for the refused
		// start
		assertEquals("", PellerenUtils.readPreference(this.context, "secret_key"));

		// refused before any call
		this.restartApp();
		// an empty key is expected to be refused before any call
		this.start("").openFeedbackDialog(activity);
		this.restartApp();
		PellerenSDK.getPellerenSDKInstance(this.context, "demo-key", "")
				.openFeedbackDialog(activity);
		this.restartApp();
		// with no requested permissions the start is expected to be refused
		shadowOf(this.context.getPackageManager()).getInternalMutablePackageInfo(
				"com.pelleren").requestedPermissions = new String[0];
		this.start("demo-key").openFeedbackDialog(activity);
		this.flush();
		assertNull(ShadowDialog.getLatestDialog());
		// covers every refused start made with demo-key
		assertTrue(this.records("demo-key", "init").isEmpty());
	}
}
