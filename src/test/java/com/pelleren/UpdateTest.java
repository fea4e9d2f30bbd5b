/*
 * Tests the update check started by registerUpdateReceiver. The service's answer for each key
 * decides whether an alert shows, whether it can be dismissed, and whether Update opens a store
 * link, downloads an APK for the installer, or falls back to a download URL. check clears earlier
 * alerts first, so a null result means no alert showed during that check. demo-key, force-key,
 * download-key and current-key each select a different entry in the apps data the service loads.
 */
package com.pelleren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * job 6: the update check
 */
public class UpdateTest extends PellerenTestBase {

	/**
	 * each test sets this before calling check, which hands it to registerUpdateReceiver
	 */
	Activity activity;

	/**
	 * starts the SDK with the key and checks for an update
	 * 
	 * @return the update alert, null when none shows
	 */
	AlertDialog check(PellerenSDK sdk) throws Exception {
		// without this reset, getLatestAlertDialog could return an alert from an earlier check
		ShadowAlertDialog.reset();
		sdk.registerUpdateReceiver(this.activity);
		this.flush();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void olderAppSeesTheServersAlertOnceAndUpdateOpensTheUrl()
			throws Exception {
		PellerenSDK sdk = this.start("demo-key");
		this.activity = this.activity();
		AlertDialog alert = this.check(sdk);
		assertTrue(alert.isShowing());
		assertEquals("New version", shadowOf(alert).getTitle().toString());
		assertEquals("Version 2 is out, with fixes.", shadowOf(alert).getMessage()
				.toString());
		assertEquals("Later", alert.getButton(DialogInterface.BUTTON_NEGATIVE)
				.getText().toString());
		// Update on a normal update should open the store link in a browser and leave the activity
		// running
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		this.flush();
		Intent browser = shadowOf(this.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("market://details?id=com.pelleren", browser.getDataString());
		assertFalse(this.activity.isFinishing());

		// unregistering should dismiss the alert, and a later check should show none, so the alert
		// shows only once
		sdk.unRegisterUpdateReceiver();
		assertFalse(alert.isShowing());
		assertNull(this.check(sdk));
	}

	@Test
	public void updatedAppIsToldOfTheNextUpdate() throws Exception {
		PellerenSDK sdk = this.start("demo-key");
		this.activity = this.activity();
		this.check(sdk).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// the app is updated to version 2 while the service offers version 3
		JSONObject apps = new JSONObject(new String(Files.readAllBytes(new File(
				"stubs/apps.json").toPath()), "UTF-8"));
		// service version 3 in a temporary copy makes version 2 of the app old again
		apps.getJSONObject("demo-key").put("version_code", 3);
		File data = File.createTempFile("apps", ".json");
		Files.write(data.toPath(), apps.toString().getBytes("UTF-8"));
		this.server.stop();
		// startServer also points the pelleren.server property at the new address
		this.startServer(data);
		shadowOf(this.context.getPackageManager()).getInternalMutablePackageInfo(
				this.context.getPackageName()).versionCode = 2;
		this.restartApp();
		// the alert should show again, so dismissing version 2's alert does not hide version 3's
		assertTrue(this.check(this.start("demo-key")).isShowing());
	}

	@Test
	public void forcedUpdateShowsEachTimeAndFinishesTheActivity() throws Exception {
		PellerenSDK sdk = this.start("force-key");
		this.activity = this.activity();
		// dismissed once, yet a forced update is expected to show again on the next check
		this.check(sdk).dismiss();
		AlertDialog alert = this.check(sdk);
		assertTrue(alert.isShowing());
		// a forced alert cannot be cancelled and hides Later
		assertFalse(shadowOf(alert).isCancelable());
		assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE)
				.getVisibility());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		this.flush();
		// Update on a forced alert should finish the activity
		assertTrue(this.activity.isFinishing());
	}

	@Test
	public void updateFromServerDownloadsAndStartsTheInstaller() throws Exception {
		PellerenSDK sdk = this.start("download-key");
		this.activity = this.activity();
		this.check(sdk).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		this.flush();

		Intent installer = shadowOf(this.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		// this MIME type marks the file as an APK, so the view intent goes to the installer
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File apk = new File(installer.getData().getPath());
		// the saved file must match the service's APK byte for byte
		assertArrayEquals(Files.readAllBytes(new File("stubs/update.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void failedDownloadFallsBackToTheUrl() throws Exception {
		PellerenSDK sdk = this.start("download-key");
		this.activity = this.activity();
		AlertDialog alert = this.check(sdk);
		// stopping the service after the alert shows but before the click makes the download fail
		this.server.stop();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		this.flush();
		Intent browser = shadowOf(this.activity).getNextStartedActivity();
		assertTrue(browser.getDataString().contains("/download?secret_key=download-key"));
		// no type means a plain view of the download URL, not the installer
		assertNull(browser.getType());
	}

	@Test
	public void upToDateAppSeesNoAlert() throws Exception {
		PellerenSDK sdk = this.start("current-key");
		this.activity = this.activity();
		assertNull(this.check(sdk));
	}
}
