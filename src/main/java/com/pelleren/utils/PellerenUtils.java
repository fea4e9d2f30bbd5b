package com.pelleren.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * helpers of PellerenSDK: log, preferences, app and device state
 * 
 */
public class PellerenUtils {

	static final String TAG = "PellerenSDK";
	static final String PREFERENCES = "pelleren";

	/**
	 * 
	 * @param message
	 */
	public static void writelog(String message) {
		Log.d(PellerenUtils.TAG, message);
	}

	/**
	 * 
	 * @param context
	 * @param permission
	 * @return true when the app's manifest declares the permission
	 */
	public static boolean permissionLookup(Context context, String permission) {
		return context.getPackageManager().checkPermission(permission,
				context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * 
	 * @param context
	 * @return the SDK's preferences
	 */
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PellerenUtils.PREFERENCES,
				Context.MODE_PRIVATE);
	}

	/**
	 * 
	 * @param context
	 * @param key
	 * @return the stored value, empty when none is stored
	 */
	public static String readPreference(Context context, String key) {
		return PellerenUtils.getPreferences(context).getString(key, "");
	}

	/**
	 * 
	 * @param context
	 * @param key
	 * @param defaultValue
	 * @return the stored value, defaultValue when none is stored
	 */
	public static boolean readPreference(Context context, String key,
			boolean defaultValue) {
		return PellerenUtils.getPreferences(context).getBoolean(key,
				defaultValue);
	}

	/**
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void writePreference(Context context, String key,
			String value) {
		PellerenUtils.getPreferences(context).edit().putString(key, value)
				.commit();
	}

	/**
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void writePreference(Context context, String key,
			boolean value) {
		PellerenUtils.getPreferences(context).edit().putBoolean(key, value)
				.commit();
	}

	/**
	 * 
	 * @param context
	 * @param key
	 */
	public static void clearPreference(Context context, String key) {
		PellerenUtils.getPreferences(context).edit().remove(key).commit();
	}

	/**
	 * 
	 * @param context
	 * @return the app's package info, null when it can't be read
	 */
	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			PellerenUtils.writelog("package info not found");
			return null;
		}
	}

	/**
	 * 
	 * @param context
	 * @return the app's version name, empty when unknown
	 */
	public static String getAppVersion(Context context) {
		PackageInfo info = PellerenUtils.getPackageInfo(context);
		return (info == null || info.versionName == null) ? "" : info.versionName;
	}

	/**
	 * 
	 * @param context
	 * @return the app's version code, empty when unknown
	 */
	public static String getAppVersionCode(Context context) {
		PackageInfo info = PellerenUtils.getPackageInfo(context);
		return (info == null) ? "" : Integer.toString(info.versionCode);
	}

	/**
	 * 
	 * @param context
	 * @return the app's label
	 */
	public static String getAppName(Context context) {
		return context.getApplicationInfo()
				.loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * 
	 * @param width
	 * @param height
	 * @return the device's model, system and screen
	 * @throws JSONException
	 */
	public static JSONObject getDeviceInfo(int width, int height)
			throws JSONException {
		JSONObject info = new JSONObject();
		info.put("manufacturer", Build.MANUFACTURER);
		info.put("model", Build.MODEL);
		info.put("os_version", Build.VERSION.RELEASE);
		info.put("sdk_int", Build.VERSION.SDK_INT);
		info.put("screen_width", width);
		info.put("screen_height", height);
		return info;
	}

	/**
	 * 
	 * @param context
	 * @return the active network's state, null when there is none
	 * @throws JSONException
	 */
	public static JSONObject haveInternet(Context context) throws JSONException {
		if (!PellerenUtils.permissionLookup(context,
				android.Manifest.permission.ACCESS_NETWORK_STATE)) {
			return null;
		}
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (info == null) {
			return null;
		}
		JSONObject network = new JSONObject();
		network.put("type", info.getTypeName());
		network.put("connected", info.isConnected());
		network.put("roaming", info.isRoaming());
		return network;
	}

	/**
	 * 
	 * @param context
	 * @param filter
	 *            logcat filter spec, none when empty
	 * @return the last lines of the app's log, empty when it can't be read
	 */
	public static String getLogSnapshot(Context context, String filter) {
		StringBuilder log = new StringBuilder();
		try {
			String command = "logcat -d -t 200 -v time";
			if (filter != null && !filter.isEmpty()) {
				command += " " + filter;
			}
			java.lang.Process process = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				log.append(line).append('\n');
			}
			reader.close();
		} catch (IOException e) {
			PellerenUtils.writelog("log snapshot not available");
		}
		return log.toString();
	}

	/**
	 * 
	 * @return the memory of this VM
	 * @throws JSONException
	 */
	public static JSONObject getMemSnapShot() throws JSONException {
		Runtime runtime = Runtime.getRuntime();
		JSONObject memory = new JSONObject();
		memory.put("max", runtime.maxMemory());
		memory.put("total", runtime.totalMemory());
		memory.put("free", runtime.freeMemory());
		return memory;
	}

	/**
	 * opens the url in a browser
	 * 
	 * @param context
	 * @param url
	 */
	public static void launchUrl(Context context, String url) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			PellerenUtils.writelog("no browser to open " + url);
		}
	}
}
