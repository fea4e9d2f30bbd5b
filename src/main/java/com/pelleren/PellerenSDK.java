/*
 * Provides one shared object that configures crash reporting, feedback submission and update
 * checks against a remote service reached through PellerenNetworkUtils. The constructor checks the
 * context, the INTERNET permission and the key. initsdk then compares the stored version code and
 * key with the current ones. It either runs a full network init or reuses the stored key and only
 * sends stored crashes. Crashes arrive from PellerenCrashReporter through the callback field into
 * reportLogs. reportLogs submits them, or appends them to the private file pelleren.trace, which
 * submitCrashes sends later. pellerenSecretKey acts as the shared readiness flag: feedback, update
 * checks and live crash submission all need it non-empty.
 */
package com.pelleren;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelleren.interfaces.PellerenCallback;
import com.pelleren.interfaces.PellerenListener;
import com.pelleren.utils.PellerenCrashReporter;
import com.pelleren.utils.PellerenError;
import com.pelleren.utils.PellerenId;
import com.pelleren.utils.PellerenNetworkUtils;
import com.pelleren.utils.PellerenUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PellerenSDK enables crash reporting,feedback submission and auto update
 * checking for app
 * 
 * 
 */
public class PellerenSDK {

	/**
	 * SDK related data
	 */
	static final String SDK_VERSION = "PellerenAndroidSDK "
			+ PellerenSDK.SDK_VERSION_CODE;
	/**
	 * Keys of the two entries inside the device_state object that getDeviceState builds; the
	 * network entry is left out when no network info is returned.
	 */
	static final String DEVICEINFO = "device_info";
	static final String NETWORKINFO = "network_state";
	/**
	 * Preference key for the version code that last completed a full init; initsdk compares it
	 * with the running version code.
	 */
	static final String PELLEREN_VERSION_CODE = "version_code";
	/**
	 * The same string is the JSON field carrying the key in every request and the preference key
	 * under which the key is stored once a full init succeeds.
	 */
	static final String PELLEREN_APP_ID = "secret_key";
	static final String SDK_VERSION_CODE = "1.0";
	/**
	 * Reported for every feedback failure whose message is non-empty, including JSON errors, not
	 * only connectivity problems.
	 */
	static final String NETWORK_ERROR = "Error occured, please check network connection";
	static final String INVALID_INPUT_DESC = "Please enter valid feedback";

	/**
	 * Set by the first getPellerenSDKInstance call and then returned to every caller.
	 */
	private static PellerenSDK sInstance = null;
	private Context context = null;

	/**
	 * Non-empty only after a full init succeeded or the stored key was reused, and reset to empty
	 * when init fails. Public entry points and reportLogs check it before sending anything.
	 */
	private String pellerenSecretKey;
	/**
	 * Sent as the devuuid field with init, crash and feedback payloads whenever it is non-empty.
	 */
	private String meta_data = "";
	/**
	 * Read when a background task calls enableCrashReporting(), so enableCrashReporting(false)
	 * only takes effect if it is set before that task runs.
	 */
	private boolean enableCrash = true;
	/**
	 * -1 marks the size as not yet measured; initWindow fills both once.
	 */
	private int screenWidth = -1;
	private int screenHeight = -1;
	/**
	 * Holds the category from the dialog spinner's last Send click.
	 */
	PellerenFeedbackCategory defaultfeedbackCategory = PellerenFeedbackCategory.FEEDBACK;
	/**
	 * Preference key under which the generated device id is stored and read back as the uuid
	 * field.
	 */
	private String PELLEREN_DEVICE_ID = "uuid";
	/**
	 * Read at crash time in reportLogs to choose between forwarding the crash and killing the
	 * process.
	 */
	private CrashReportingMode defaultReportingMode = CrashReportingMode.DEFAULT;

	/**
	 * Activity the update check reports to; registerUpdateReceiver sets it and
	 * unRegisterUpdateReceiver clears it.
	 */
	Activity receiverActivity = null;
	PellerenCrashReporter exceptionHandler = null;

	/**
	 * Kept so unRegisterUpdateReceiver can dismiss the update dialog and cancel a running check.
	 */
	AlertDialog dialog = null;
	AsyncTask<Void, Void, JSONObject> updateTask = null;
	AsyncTask<Void, Integer, Boolean> downloadTask = null;

	/**
	 * The context is stored before the other checks, so even when the permission or key check
	 * fails and only a log line is written, the instance keeps a context. Its key then stays unset
	 * and initsdk never runs.
	 */
	PellerenSDK(final Context ctx, final String app_secret_key) {

		if (ctx != null) {
			this.context = ctx;

			if (!PellerenUtils.permissionLookup(this.context,
					Manifest.permission.INTERNET)) {
				PellerenUtils
						.writelog("please add android.permission.INTERNET in manifest file, failed to get PellerenSDK instance");
			} else if (TextUtils.isEmpty(app_secret_key)) {
				PellerenUtils
						.writelog("invalid secret_key, failed to get PellerenSDK instance");
			} else {
				PellerenUtils.writelog("initializing " + PellerenSDK.SDK_VERSION);
				// Auto launch setup sdk immediately
				initsdk(app_secret_key);
			}
		} else {
			PellerenUtils
					.writelog("invalid parameters,  failed to get PellerenSDK instance");
		}
	}

	/**
	 * 
	 * @param ctx
	 * @param app_secret_key
	 * @param developer_data
	 */
	PellerenSDK(final Context ctx, final String app_secret_key,
			String developer_data) {
		if (ctx != null) {
			this.context = ctx;

			if (!PellerenUtils.permissionLookup(this.context,
					Manifest.permission.INTERNET)) {
				PellerenUtils
						.writelog("please add android.permission.INTERNET in manifest file, failed to get PellerenSDK instance");
			} else if (TextUtils.isEmpty(app_secret_key)) {
				PellerenUtils
						.writelog("invalid secret_key,failed to get PellerenSDK instance");
			} else if (TextUtils.isEmpty(developer_data)) {
				PellerenUtils
						.writelog("invalid developer data,failed to get PellerenSDK instance");
			} else {
				meta_data = developer_data;
				PellerenUtils.writelog("initializing " + PellerenSDK.SDK_VERSION);
				// Auto launch setup sdk immediately
				initsdk(app_secret_key);
			}
		} else {
			PellerenUtils
					.writelog("invalid parameters, failed to get PellerenSDK instance");
		}

	}

	/**
	 * creates new instance of Pelleren monitor
	 * 
	 * @param context
	 * @return PellerenSDK instance
	 */
	public static synchronized PellerenSDK getPellerenSDKInstance(
			Context context, String app_secret_key) {
		// Only the first call builds the instance. Arguments of later calls are ignored, even a
		// different key, and an instance whose checks failed is still returned without retrying.
		if (PellerenSDK.sInstance == null) {
			PellerenSDK.sInstance = new PellerenSDK(context, app_secret_key);
		}
		return PellerenSDK.sInstance;
	}

	/**
	 * creates new instance of Pelleren monitor with developer data
	 * 
	 * @param context
	 * @param app_secret_key
	 * @param developer_data
	 * @return
	 */
	public static synchronized PellerenSDK getPellerenSDKInstance(
			Context context, String app_secret_key, String developer_data) {
		if (PellerenSDK.sInstance == null) {
			PellerenSDK.sInstance = new PellerenSDK(context, app_secret_key,
					developer_data);
		}
		return PellerenSDK.sInstance;
	}

	/**
	 * generates new device id and stores it in preference if none is stored
	 */
	private void initDeviceId() {

		// The id is generated only when none is stored. An empty id from PellerenId is not stored,
		// so the next call tries again.
		String deviceId = PellerenUtils.readPreference(this.context,
				this.PELLEREN_DEVICE_ID);
		if (TextUtils.isEmpty(deviceId)) {
			PellerenId pellerenId = new PellerenId(this.context);
			if (pellerenId != null) {
				String id = pellerenId.get();
				if (!TextUtils.isEmpty(id)) {
					PellerenUtils.writePreference(this.context,
							this.PELLEREN_DEVICE_ID, id);
				}
			}
		}
	}

	/**
	 * initializes whether its a new install or app update
	 * 
	 * @param app_secret_key
	 */
	private void initsdk(final String app_secret_key) {
		// Chooses the init path. With no stored version or a different one, it runs a full init
		// flagged as a new install. With the same version but a different key, it also runs a full
		// init. Otherwise it reuses the stored key.
		if (this.context == null || TextUtils.isEmpty(app_secret_key)) {
			PellerenUtils
					.writelog("invalid parameters, failed to confiure sdk");
		} else {
			String versionCode = PellerenUtils
					.getAppVersionCode(this.context);
			if (!TextUtils.isEmpty(versionCode)) {

				String prevVersionCode = PellerenUtils.readPreference(
						this.context, PellerenSDK.PELLEREN_VERSION_CODE);
				// Example: stored version code 4, running 5. The flag is cleared so an update
				// offer can be shown again, and initConfig runs with init and new_install true.
				if (TextUtils.isEmpty(prevVersionCode)
						|| !prevVersionCode.equalsIgnoreCase(versionCode)) {
					// a new version: its next update is announced again
					PellerenUtils.clearPreference(this.context, "is_update_shown");
					this.initConfig(true, true, versionCode, app_secret_key);
				} else {
					String prevAppKey = PellerenUtils.readPreference(
							this.context, PellerenSDK.PELLEREN_APP_ID);
					// Same version but a new key: the stored key is dropped and a full init
					// registers the new one.
					if (!prevAppKey.equalsIgnoreCase(app_secret_key)) {
						// secret key changed since the last successful init
						PellerenUtils.clearPreference(this.context,
								PellerenSDK.PELLEREN_APP_ID);
						this.initConfig(true, true, versionCode, app_secret_key);
					} else {
						// Nothing changed since the last successful init, so no init request is
						// sent; the stored key is reused and only stored crashes are sent.
						this.initConfig(false, false, versionCode, prevAppKey);
					}
				}
			} else {
				PellerenUtils
						.writelog("invalid versionCode, failed to confiure sdk.");
			}

		}
	}

	/**
	 * generates window height and width
	 */
	private void initWindow() {
		// Measures the default display once. For example, a 1080 by 1920 display stores 1080 and
		// 1920, and later calls keep those values.
		if (this.screenWidth == -1 || this.screenHeight == -1) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			((WindowManager) this.context
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(displaymetrics);
			this.screenWidth = displaymetrics.widthPixels;
			this.screenHeight = displaymetrics.heightPixels;
		}
	}

	/**
	 * 
	 * @param requestType
	 * @return json
	 * @throws JSONException
	 */
	private JSONObject getDevicePostData(String requestType)
			throws JSONException {

		// Common request envelope for init, crash, feedback and config requests. It carries the
		// current pellerenSecretKey, which is still unset during a first init, so initConfig
		// overwrites that field.
		JSONObject object = new JSONObject();
		object.put("pelleren_sdk", PellerenSDK.SDK_VERSION_CODE);
		object.put("request_type", requestType);
		object.put("date", System.currentTimeMillis());
		object.put(PellerenSDK.PELLEREN_APP_ID, this.pellerenSecretKey);

		object.put("app_version", PellerenUtils.getAppVersion(this.context));
		object.put("app_version_code",
				PellerenUtils.getAppVersionCode(this.context));

		if (this.context != null) {
			object.put("app_package", this.context.getPackageName());
		}

		return object;
	}

	/**
	 * 
	 * @return
	 * @throws JSONException
	 */
	private JSONObject getParameters() throws JSONException {
		// Small parameter object sent alongside each payload to PellerenNetworkUtils. initConfig
		// overwrites its key field for the same reason as above.
		JSONObject object = new JSONObject();
		object.put(PellerenSDK.PELLEREN_APP_ID, this.pellerenSecretKey);
		object.put("pelleren_sdk", PellerenSDK.SDK_VERSION_CODE);
		return object;
	}

	/**
	 * 
	 * @return
	 * @throws JSONException
	 */
	private JSONObject getDeviceState() throws JSONException {
		// Combines device info sized by screenWidth and screenHeight with network state;
		// initWindow must run first or the device info receives -1 sizes.
		JSONObject device_state = new JSONObject();
		device_state.put(PellerenSDK.DEVICEINFO,
				PellerenUtils.getDeviceInfo(this.screenWidth, this.screenHeight));

		JSONObject network = PellerenUtils.haveInternet(this.context);
		if (network != null) {
			device_state.put(PellerenSDK.NETWORKINFO, network);
		}
		return device_state;
	}

	/**
	 * enables crash reporting,by default crash reporting is on
	 */
	public void enableCrashReporting(boolean enable) {
		this.enableCrash = enable;
	}

	/**
	 * installs the crash handler if crash reporting is enabled
	 */
	private void enableCrashReporting() {
		// Installs the crash handler and passes it callback, which routes every caught crash to
		// reportLogs.
		if (this.enableCrash) {
			PellerenUtils.writelog("configuring crash reporting");
			this.exceptionHandler = PellerenCrashReporter.getInstance();
			this.exceptionHandler.init(this.context, this.callback);
		}
	}

	/**
	 * sets up crash reporting and submits stored crash reports in background
	 */
	private synchronized void sendOfflineCrash() {
		// Used on the path where no init request is sent. The device id and screen size are filled
		// here because initConfig's full path is skipped.
		if (this.context != null) {
			new AsyncTask<String, Void, String>() {

				@Override
				protected String doInBackground(String... params) {
					PellerenSDK.this.enableCrashReporting();
					PellerenSDK.this.initDeviceId();
					PellerenSDK.this.initWindow();
					return PellerenSDK.this.submitCrashes();
				}

			}.execute();
		} else {
			PellerenUtils.writelog("crashreport:" + PellerenSDK.NETWORK_ERROR);
		}
	}

	/**
	 * 
	 * @return
	 */
	protected String submitCrashes() {
		// Sends the whole stored file text, not JSON, as the log body. The file is deleted only
		// when the call returns a non-null result, and a thrown error keeps it for the next
		// attempt. The method always returns an empty string.
		try {
			String oldStackTrace = PellerenSDK.checkOfflineCrash(this.context);
			if (!TextUtils.isEmpty(oldStackTrace)) {
				JSONObject postParams = this.getParameters();

				JSONObject result = PellerenNetworkUtils.submitLogs(
						postParams.toString(), oldStackTrace);

				this.clearCrashReports(result);

				PellerenUtils
						.writelog("crashreport:offline crash report submitted successfully");
			}
		} catch (PellerenError e) {
			PellerenUtils.writelog("crashreport:" + e.getMessage());
		} catch (JSONException e) {
			PellerenUtils.writelog("crashreport:JSONException");
		}

		return "";
	}

	/**
	 * 
	 * @param result
	 */
	private void clearCrashReports(JSONObject result) {
		// A null result or missing context leaves pelleren.trace in place so its crashes are sent
		// again later.
		if (result != null && this.context != null) {
			this.context.deleteFile("pelleren.trace");
		}
	}

	/**
	 * 
	 * @param init
	 * @param new_install
	 * @param version_code
	 * @param secret_key
	 */
	private synchronized void initConfig(final boolean init,
			final boolean new_install, final String version_code,
			final String secret_key) {
		// The init branch runs the network registration off the main thread. The other branch only
		// adopts the stored key and sends stored crashes. Nothing happens without a context.
		if (this.context != null) {

			if (init) {
				new AsyncTask<String, Void, String>() {

					@Override
					protected String doInBackground(String... params) {

						try {
							// The device id, screen size and crash handler are set up first
							// because the payload built below reads the stored uuid and the screen
							// dimensions.
							PellerenSDK.this.initDeviceId();
							PellerenSDK.this.initWindow();
							PellerenSDK.this.enableCrashReporting();

							JSONObject object = PellerenSDK.this
									.getDevicePostData("init");
							// Replaces the key field that getDevicePostData filled from the
							// not-yet-set pellerenSecretKey.
							object.put(PellerenSDK.PELLEREN_APP_ID, secret_key);
							object.put("new_install", new_install);
							object.put("app_version_code", version_code);

							JSONObject initObject = new JSONObject();
							JSONObject device_state = PellerenSDK.this
									.getDeviceState();
							initObject.put("device_state", device_state);
							initObject.put("locale", Locale.getDefault());
							initObject.put(
									"uuid",
									PellerenUtils.readPreference(
											PellerenSDK.this.context,
											PellerenSDK.this.PELLEREN_DEVICE_ID));

							if (!TextUtils
									.isEmpty(PellerenSDK.this.meta_data)) {
								initObject.put("devuuid",
										PellerenSDK.this.meta_data);
							}

							object.put("init", initObject);

							JSONObject postParams = PellerenSDK.this
									.getParameters();
							postParams.put(PellerenSDK.PELLEREN_APP_ID,
									secret_key);

							// A PellerenError or JSONException thrown here skips the lines below.
							// The key and version code are then not stored, and the next launch
							// attempts a full init again.
							JSONObject init_result = PellerenNetworkUtils
									.initConfig(postParams.toString(),
											object.toString());
							PellerenSDK.this.parseResult(null, init_result);

							// The key becomes active and is saved only after the init call
							// returned, then stored crashes are sent under it.
							PellerenSDK.this.pellerenSecretKey = secret_key;
							PellerenUtils.writePreference(PellerenSDK.this.context,
									PellerenSDK.PELLEREN_APP_ID,
									PellerenSDK.this.pellerenSecretKey);
							PellerenUtils.writePreference(PellerenSDK.this.context,
									PellerenSDK.PELLEREN_VERSION_CODE,
									version_code);

							PellerenUtils.writelog("confiured "
									+ PellerenSDK.SDK_VERSION + " successfully");

							PellerenSDK.this.submitCrashes();

						} catch (PellerenError e) {
							// Failure empties the key, so feedback and update checks refuse to run
							// and new crashes are written to pelleren.trace instead of being sent.
							PellerenSDK.this.pellerenSecretKey = "";
							PellerenUtils.writePreference(PellerenSDK.this.context,
									"init",
									false);
							PellerenUtils.writelog("failed to configure "
									+ PellerenSDK.SDK_VERSION + " "
									+ e.getMessage());

						} catch (JSONException e) {
							PellerenSDK.this.pellerenSecretKey = "";
							PellerenUtils.writePreference(PellerenSDK.this.context,
									"init",
									false);
							PellerenUtils.writelog("failed to configure "
									+ PellerenSDK.SDK_VERSION + " "
									+ e.getMessage());
						}
						return "";
					}

				}.execute();

			} else {
				// Nothing is sent for init on this path; the key was already accepted on an
				// earlier launch.
				this.pellerenSecretKey = secret_key;
				PellerenUtils.writelog("confiured " + PellerenSDK.SDK_VERSION
						+ " successfully");
				this.sendOfflineCrash();
			}
		}
	}

	/**
	 * Given to PellerenCrashReporter. It receives the handler that reportLogs later forwards to,
	 * plus the crashing thread and throwable.
	 */
	PellerenCallback callback = new PellerenCallback() {
		@Override
		public void submitLogs(final UncaughtExceptionHandler ehandler,
				final Thread t, final Throwable e) {
			PellerenSDK.this.reportLogs(ehandler, t, e);
		}
	};

	/**
	 * 
	 * @param ehandler
	 * @param t
	 * @param e
	 */
	synchronized void reportLogs(final UncaughtExceptionHandler ehandler,
			final Thread t, final Throwable e) {

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				// These placeholders stay in place when the throwable has no stack frames.
				// Otherwise the top frame supplies the file, class, method and line reported.
				String className = "unknown";
				String fileName = "unknown";
				String methodName = "unknown";
				int lineNo = 0;
				String consoleStacktrace = "";
				if (e != null) {
					StackTraceElement[] elements = e.getStackTrace();
					if (elements != null && elements.length > 0) {
						StackTraceElement topElement = elements[0];
						if (topElement != null) {
							className = topElement.getClassName();
							fileName = topElement.getFileName();
							lineNo = topElement.getLineNumber();
							methodName = topElement.getMethodName();
						}
					}
				}

				// Full printed trace. It is sent inside the JSON when a key is set and saved raw
				// when it is not.
				Writer result = new StringWriter();
				PrintWriter printWriter = new PrintWriter(result);
				e.printStackTrace(printWriter);
				String stacktrace = result.toString();
				consoleStacktrace = stacktrace;
				printWriter.close();

				try {
					PellerenUtils.writelog("crashreport:found new problem");

					// Without an accepted key the crash cannot be sent, so the raw trace is kept
					// for submitCrashes after a later successful init.
					if (TextUtils.isEmpty(PellerenSDK.this.pellerenSecretKey)) {
						PellerenSDK.this.writeToOfflineCrash(stacktrace);
					} else {
						JSONObject postParams = PellerenSDK.this.getParameters();
						// The raw trace is replaced by the JSON crash payload from here on. A
						// failure after this point therefore saves JSON text, while an earlier
						// failure saves the raw trace.
						stacktrace = PellerenSDK.this.getCrashReportJSON(
								stacktrace, fileName, className, methodName,
								lineNo);
						JSONObject call_result = PellerenNetworkUtils
								.submitLogs(postParams.toString(), stacktrace);

						PellerenSDK.this.parseResult(null, call_result);
						PellerenUtils
								.writelog("crashreport:crash report submitted successfully");
					}

				} catch (PellerenError e1) {
					// Any send or JSON failure falls back to the offline file, so the crash is
					// retried on the next start.
					PellerenSDK.this.writeToOfflineCrash(stacktrace);
					PellerenUtils.writelog("crashreport:" + e1.getMessage());
				} catch (JSONException e1) {
					PellerenSDK.this.writeToOfflineCrash(stacktrace);
					PellerenUtils.writelog("crashreport:" + e1.getMessage());
				}

				// mode handling
				if (PellerenSDK.this.defaultReportingMode == CrashReportingMode.DEFAULT) {
					ehandler.uncaughtException(t, e);
				} else {
					PellerenUtils.writelog("Error occured : " + consoleStacktrace);
					Process.killProcess(Process.myPid());
					System.exit(10);
				}
				return true;
			}

		}.execute();
	}

	/**
	 * 
	 * @param newCrash
	 */
	synchronized void writeToOfflineCrash(String newCrash) {
		// Appends a crash to pelleren.trace unless it matches the entire current file, ignoring
		// case. Nothing is written for a missing context or an empty crash.
		if (this.context == null || TextUtils.isEmpty(newCrash)) {
			PellerenUtils.writelog("crashreport:failed to analyse new problem");
		} else {
			try {
				StringBuilder builder = new StringBuilder();
				String oldCrash = PellerenSDK.checkOfflineCrash(this.context);
				PellerenUtils.writelog("crashreport:analysing new problem");
				if (!TextUtils.isEmpty(oldCrash)) {
					// Compares with the whole file text, not each entry, so a match only happens
					// when the file holds exactly this one crash.
					if (oldCrash.equalsIgnoreCase(newCrash)) {
						PellerenUtils.writelog("crashreport:analysed as old problem");
						return;
					}
					String separator = System.getProperty("line.separator");

					// When the file already has content, the new crash gets a trailing line
					// separator. A crash written to an empty file gets none.
					builder.append(newCrash).append(separator);
					newCrash = builder.toString();
					PellerenUtils.writelog("crashreport:analysed as new problem");
				}

				// MODE_APPEND keeps earlier crashes, so the file builds up until submitCrashes
				// deletes it after a successful send.
				FileOutputStream trace = this.context
						.openFileOutput("pelleren.trace",
								Context.MODE_APPEND);
				trace.write(newCrash.getBytes());
				trace.close();
			} catch (IOException ioe) {
				PellerenUtils.writelog("crashreport:failed to save new problem");
			}
		}
	}

	/**
	 * 
	 * @return
	 */
	public static String checkOfflineCrash(Context context) {

		// Reads pelleren.trace line by line and adds a separator after every line, the last
		// included. It returns an empty string for a null context or a missing file, and partial
		// text if reading fails midway.
		StringBuffer sb = new StringBuffer();
		String lineSep = "";
		if (context != null) {
			try {
				lineSep = System.getProperty("line.separator");
				BufferedReader br = new BufferedReader(new InputStreamReader(
						context.openFileInput("pelleren.trace")));
				String nextLine = "";
				while ((nextLine = br.readLine()) != null) {
					sb.append(nextLine);
					// Note: BufferedReader strips the EOL character.
					sb.append(lineSep);
				}
				br.close();
			} catch (FileNotFoundException e) {
				PellerenUtils.writelog("crashreport:not found any crash");
			} catch (IOException e) {

			}
		}
		return sb.toString();
	}

	/**
	 * returns crash report json upon program crash
	 * 
	 * @param stacktrace
	 * @return json
	 * @throws JSONException
	 * @throws PellerenError
	 */
	private String getCrashReportJSON(final String stacktrace,
			final String fileName, final String className,
			final String methodName, final int lineNo) throws JSONException,
			PellerenError {

		// Wraps the crash in the common envelope with request_type crash. Details go under the
		// crash field together with a logcat snapshot, a memory snapshot and the device state.
		JSONObject values = this.getDevicePostData("crash");

		JSONObject crashData = new JSONObject();
		crashData.put("full_exception", stacktrace);

		crashData.put("file", fileName);
		crashData.put("class", className);
		crashData.put("method", methodName);

		crashData.put("logcat", PellerenUtils.getLogSnapshot(this.context, ""));
		crashData.put("memdump", PellerenUtils.getMemSnapShot());

		crashData.put("lineno", Integer.toString(lineNo));

		JSONObject deviceState = this.getDeviceState();

		crashData.put("device_state", deviceState);

		crashData.put("uuid",
				PellerenUtils.readPreference(this.context, this.PELLEREN_DEVICE_ID));

		values.put("crash", crashData);

		// devuuid is added after crashData was attached to values. It still appears in the output
		// because values holds that same object until it is turned into a string.
		if (!TextUtils.isEmpty(this.meta_data)) {
			crashData.put("devuuid", this.meta_data);
		}

		return values.toString();
	}

	// public methods
	/**
	 * open feedback dialog
	 * 
	 * @param activity
	 * @param actionListener
	 */
	public void openFeedbackDialog(Activity activity,
			PellerenListener actionListener) {
		// This overload requires a listener as well as a configured key and an activity; failure
		// is only logged.
		if (activity == null || TextUtils.isEmpty(this.pellerenSecretKey)
				|| actionListener == null) {
			PellerenUtils
					.writelog("feedback:failed to open feedback dialog , sdk not configured properly");
		} else {
			this.openDefaultDialog(activity, actionListener);
		}
	}

	/**
	 * 
	 * @param activity
	 */
	public void openFeedbackDialog(Activity activity) {
		if (activity == null || TextUtils.isEmpty(this.pellerenSecretKey)) {
			PellerenUtils
					.writelog("feedback:failed to open feedback dialog , sdk not configured properly");
		} else {
			// No listener is passed, so validation and submission results are only shown as toasts
			// and logs.
			this.openDefaultDialog(activity, null);
		}
	}

	/**
	 * 
	 * @param activity
	 * @param actionListener
	 */
	private void openDefaultDialog(final Activity activity,
			final PellerenListener actionListener) {

		// The dialog widgets are found by tag, so the send handler checks each lookup for null and
		// does nothing if any is missing.
		LinearLayout v = new PellerenView(activity);

		if (v != null) {
			final Dialog screenDialog = new Dialog(activity,
					android.R.style.Theme_Translucent_NoTitleBar);

			final EditText feedback = (EditText) v
					.findViewWithTag("pelleren_feedback");
			final EditText email = (EditText) v
					.findViewWithTag("pelleren_email");
			final Spinner spinner = (Spinner) v
					.findViewWithTag("pelleren_feedback_category");
			final CheckBox checkbox = (CheckBox) v
					.findViewWithTag("pelleren_addinfo_checkbox");

			Button send = (Button) v.findViewWithTag("pelleren_send");
			if (send != null) {
				send.setOnClickListener(new View.OnClickListener() {

					/*
					 * (non-Javadoc)
					 * 
					 * @see android.view.View.OnClickListener#onClick(android.view
					 * .View)
					 */
					@Override
					public void onClick(View v) {
						if (feedback != null && email != null
								&& checkbox != null && spinner != null) {
							String fvalue = feedback.getText().toString();
							String evalue = email.getText().toString();

							// The email is optional. An empty one passes and is later sent as
							// unknown, while a non-empty invalid one blocks sending.
							if (!TextUtils.isEmpty(evalue)
									&& !validateEmail(evalue)) {
								email.setError("Please enter valid email.");
								return;
							}

							int pos = spinner.getSelectedItemPosition();
							// The spinner position maps through fromInt. For example, position 1
							// gives BUG, and an out-of-range position gives OTHER.
							defaultfeedbackCategory = PellerenSDK.fromInt(pos);

							// Empty feedback keeps the dialog open with an inline error and
							// reports the error to the listener if one is present.
							if (TextUtils.isEmpty(fvalue)) {
								feedback.setError("Please enter valid feedback.");
								reportErrorBack(actionListener,
										new PellerenError(
												"Please enter valid feedback."));
							} else {
								// The dialog closes before the background submission starts, so
								// the result arrives only as a toast and listener call.
								if (screenDialog.isShowing()) {
									screenDialog.dismiss();
								}
								PellerenUtils
										.writelog("feedback:submitting feedback");
								showToastMessage(activity,
										"Please wait, submitting feedback.");
								submitFeedback(activity, actionListener, evalue, fvalue,
										defaultfeedbackCategory,
										checkbox.isChecked());
							}
						}
					}
				});
			}

			Button cancel = (Button) v.findViewWithTag("pelleren_cancel");
			if (cancel != null) {
				cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						screenDialog.dismiss();
					}
				});
			}

			// Uses the shorter screen side as the width, for example 1080 for 1080 by 1920. It
			// falls back to FILL_PARENT while the size is still -1.
			int width = Math.min(this.screenWidth, this.screenHeight);
			width = (width <= 0) ? ViewGroup.LayoutParams.FILL_PARENT : width;

			// The no-title feature is requested before setContentView because Android rejects
			// feature requests once content is added.
			screenDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			screenDialog.getWindow()
					.setLayout(width, ViewGroup.LayoutParams.FILL_PARENT);
			screenDialog.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			screenDialog.setContentView(v);
			screenDialog.show();

		}
	}

	/**
	 * 
	 * @param evalue
	 * @return
	 */
	protected boolean validateEmail(String evalue) {
		final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@"
				+ "[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(evalue);
		return matcher.matches();
	}

	/**
	 * 
	 * @param actionListener
	 * @param email
	 * @param message
	 * @param feedbackCategory
	 * @param includeSystemDetails
	 */
	public void submitFeedback(PellerenListener actionListener, String email,
			String message, PellerenFeedbackCategory feedbackCategory,
			boolean includeSystemDetails) {
		// Public overloads pass no activity, so no toasts appear and parseResult only logs the
		// server message.
		this.submitFeedback(null, actionListener, email, message,
				feedbackCategory, includeSystemDetails);
	}

	/**
	 * 
	 * @param email
	 * @param message
	 * @param feedbackCategory
	 * @param includeSystemDetails
	 */
	public void submitFeedback(String email, String message,
			PellerenFeedbackCategory feedbackCategory,
			boolean includeSystemDetails) {
		this.submitFeedback(null, null, email, message, feedbackCategory,
				includeSystemDetails);
	}

	/**
	 * submits feedback
	 * 
	 * @param activity
	 * @param actionListener
	 * @param email
	 * @param message
	 * @param feedbackCategory
	 * @param includeSystemDetails
	 */
	private void submitFeedback(final Activity activity,
			final PellerenListener actionListener, final String email,
			final String message, final PellerenFeedbackCategory feedbackCategory,
			final boolean includeSystemDetails) {

		// Without a context the request is dropped with only a log line, and the listener is never
		// called.
		if (this.context == null) {
			PellerenUtils.writelog("feedback:SDK not configured properly");
		} else {

			new AsyncTask<Void, Void, Boolean>() {

				/*
				 * (non-Javadoc)
				 * 
				 * @see android.os.AsyncTask#doInBackground(Params[])
				 */
				@Override
				protected Boolean doInBackground(Void... params) {
					boolean returnValue = false;

					try {
						// An empty message returns false without a network call; onPostExecute
						// then reports invalid input rather than a network error.
						if (TextUtils.isEmpty(message)) {
							return false;
						} else {
							JSONObject postParams = PellerenSDK.this
									.getParameters();

							JSONObject object = PellerenSDK.this
									.getDevicePostData("feedback");

							JSONObject feedbackObject = new JSONObject();

							feedbackObject.put("text", message);
							// An empty email is sent as the literal unknown.
							if (TextUtils.isEmpty(email)) {
								feedbackObject.put("email", "unknown");
							} else {
								feedbackObject.put("email", email);
							}

							feedbackObject.put("uuid", PellerenUtils
									.readPreference(PellerenSDK.this.context,
											PellerenSDK.this.PELLEREN_DEVICE_ID));
							String category = PellerenSDK
									.getOriginalCategory(feedbackCategory);
							feedbackObject.put("tag", category);

							// Device and network state are attached only when the caller opts in.
							if (includeSystemDetails) {
								JSONObject device_state = PellerenSDK.this
										.getDeviceState();
								feedbackObject.put("device_state",
										device_state);
							}

							if (!TextUtils.isEmpty(PellerenSDK.this.meta_data)) {
								feedbackObject.put("devuuid",
										PellerenSDK.this.meta_data);
							}

							object.put("feedback", feedbackObject);

							JSONObject result = PellerenNetworkUtils
									.submitFeedback(postParams.toString(),
											object.toString());

							PellerenSDK.this.parseResult(activity, result);

							returnValue = true;
						}

					} catch (JSONException e) {
						PellerenUtils.writelog("feedback-JSONException");
					} catch (PellerenError e) {
						PellerenUtils.writelog(e.getMessage());
					}
					return returnValue;
				}

				/*
				 * (non-Javadoc)
				 * 
				 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
				 */
				@Override
				protected void onPostExecute(Boolean result) {
					// Runs on the main thread. It tells an empty message apart from every other
					// failure by checking the message again, since doInBackground returns only a
					// boolean.
					if (result) {
						PellerenUtils.writelog("Feedback submitted successfully");
						showToastMessage(activity,
								"Feedback submitted successfully");
						reportSuccessBack(actionListener);
					} else {
						if (TextUtils.isEmpty(message)) {
							showToastMessage(activity,
									PellerenSDK.INVALID_INPUT_DESC);
							reportErrorBack(
									actionListener,
									new PellerenError(PellerenSDK.INVALID_INPUT_DESC));
						} else {
							showToastMessage(activity, PellerenSDK.NETWORK_ERROR);
							reportErrorBack(actionListener, new PellerenError(
									PellerenSDK.NETWORK_ERROR));
						}
					}
					super.onPostExecute(result);
				}

				/*
				 * (non-Javadoc)
				 * 
				 * @see android.os.AsyncTask#onPreExecute()
				 */
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}
			}.execute();
		}
	}

	/**
	 * parse result
	 * 
	 * @param activity
	 * @param result
	 */
	protected void parseResult(Activity activity, JSONObject result) {
		// Shows and logs body.message from a server response when present. A response without it,
		// or malformed JSON, is ignored silently.
		if (result != null && result.has("body")) {
			try {
				JSONObject body = result.getJSONObject("body");
				if (body != null && body.has("message")) {
					String message = body.getString("message");
					showToastMessage(activity, message);
					PellerenUtils.writelog(message);
				}
			} catch (JSONException e) {

			}
		}
	}

	/**
	 * 
	 * @param actionListener
	 */
	protected void reportSuccessBack(PellerenListener actionListener) {
		// Listener callbacks are optional; a null listener turns both report methods into no-ops.
		if (actionListener != null) {
			actionListener.onPellerenActionCompleted();
		}
	}

	/**
	 * 
	 * @param actionListener
	 * @param e
	 */
	protected void reportErrorBack(PellerenListener actionListener,
			PellerenError e) {
		if (actionListener != null && e != null) {
			actionListener.onPellerenError(e);
		}
	}

	/**
	 * 
	 * @param activity
	 * @param message
	 */
	private void showToastMessage(final Activity activity, final String message) {
		// Toasts are posted through runOnUiThread because callers include background tasks.
		// Without an activity nothing is shown.
		if (activity != null && !TextUtils.isEmpty(message)) {
			activity.runOnUiThread(new Runnable() {

				/*
				 * (non-Javadoc)
				 * 
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run() {
					Toast.makeText(activity, message, Toast.LENGTH_SHORT)
							.show();
				}
			});
		}

	}

	/**
	 * add meta data for later filtering of feedback and crash reports, sent
	 * along with them to the server
	 * 
	 * @param metaData
	 */
	public void addMetaData(String metaData) {
		// Empty metadata keeps the previous value and only logs.
		if (!TextUtils.isEmpty(metaData)) {
			this.meta_data = metaData;
		} else {
			PellerenUtils.writelog("Invalid identifier");
		}
	}

	/**
	 * 
	 * @param mode
	 */
	public void setCrashReportingMode(CrashReportingMode mode) {
		// A null mode keeps the current one.
		if (mode != null) {
			this.defaultReportingMode = mode;
		}
	}

	/**
	 * dismisses the update dialog and cancels a running update check
	 */
	public void unRegisterUpdateReceiver() {
		// Does nothing until a key is accepted. Otherwise it dismisses the update dialog, cancels
		// an unfinished check and forgets the activity.
		if (!TextUtils.isEmpty(this.pellerenSecretKey)) {
			PellerenUtils.writelog("unregistred update receiver");
			if (this.dialog != null) {
				this.dialog.dismiss();
				this.dialog = null;
			}

			if (this.updateTask != null
					&& this.updateTask.getStatus() != AsyncTask.Status.FINISHED) {
				this.updateTask.cancel(true);
				this.updateTask = null;
			}
			this.receiverActivity = null;
		}
	}

	/**
	 * register UpdateReciever
	 * 
	 * @param activity
	 */
	public void registerUpdateReceiver(final Activity activity) {

		// The activity is stored before the readiness check, so it is kept even when no check
		// starts.
		this.receiverActivity = activity;

		if (this.receiverActivity == null
				|| TextUtils.isEmpty(this.pellerenSecretKey)) {
			return;
		}

		// Only one update check runs at a time; an unfinished earlier one is cancelled first.
		if (this.updateTask != null
				&& this.updateTask.getStatus() != AsyncTask.Status.FINISHED) {
			this.updateTask.cancel(true);
			this.updateTask = null;
		}

		this.updateTask = new AsyncTask<Void, Void, JSONObject>() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.os.AsyncTask#onCancelled()
			 */
			@Override
			protected void onCancelled() {
				PellerenUtils.writelog("canceling updates");
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.os.AsyncTask#doInBackground(Params[])
			 */
			@Override
			protected JSONObject doInBackground(Void... params) {
				try {
					PellerenUtils.writelog("checking updates");
					JSONObject request = PellerenSDK.this
							.getDevicePostData("config");
					// Sends the common envelope with request_type config. Any error logs and
					// yields null, which onPostExecute treats as no update.
					return PellerenNetworkUtils.config(request.toString());
				} catch (PellerenError e) {
					PellerenUtils.writelog(e.getMessage());
				} catch (JSONException e) {
					PellerenUtils.writelog("JSONException");
				}
				return null;
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
			@Override
			protected void onPostExecute(JSONObject result) {

				try {
					// A dialog is considered only when the activity is still registered and the
					// response has show_update true. A missing update_msg throws JSONException,
					// which is ignored silently.
					if (PellerenSDK.this.receiverActivity != null
							&& result != null
							&& result.optBoolean("show_update", false)) {

						JSONObject msgObject = result.getJSONObject("update_msg");
						if (msgObject != null) {
							PellerenUtils.writelog("New update available");

							final String title = msgObject.optString(
									"message_title", "");
							final String description = msgObject.optString("message",
									"");
							final String targetUrl = msgObject.optString("target_url",
									"");
							final boolean forceUpdate = msgObject.optBoolean(
									"force_market_open", false);
							final boolean updateFromServer = msgObject
									.optBoolean("update_from_server", false);
							final String button1_title = msgObject
									.optString("button1_title", "Update");
							final String button2_title = msgObject.optString(
									"button2_title", "Dismiss");
							// is_update_shown limits a normal update prompt to once per app
							// version; initsdk clears it when the version changes. A forced update
							// ignores it and is offered on every check.
							boolean isUpdateShown = PellerenUtils.readPreference(
									PellerenSDK.this.context, "is_update_shown",
									false);

							if (!isUpdateShown || forceUpdate) {

								// All three of title, message and URL are required; missing any of
								// them skips the dialog silently.
								if (!TextUtils.isEmpty(title)
										&& !TextUtils.isEmpty(description)
										&& !TextUtils.isEmpty(targetUrl)) {
									PellerenSDK.this.receiverActivity.runOnUiThread(

									new Runnable() {

										@Override
										public void run() {

											// Built on the activity passed to
											// registerUpdateReceiver and stored in dialog so
											// unRegisterUpdateReceiver can dismiss it.
											PellerenSDK.this.dialog = new AlertDialog.Builder(
													activity).create();
											PellerenSDK.this.dialog.setIcon(
													android.R.drawable.ic_dialog_alert);
											PellerenSDK.this.dialog.setTitle(title);
											PellerenSDK.this.dialog
													.setMessage(description);
											PellerenSDK.this.dialog.setButton(
													DialogInterface.BUTTON_POSITIVE,
													button1_title,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {

															// With update_from_server the APK is downloaded and
															// installed by startDownload. Otherwise the URL is
															// opened, and for a forced update the activity is
															// closed.
															if (updateFromServer) {
																PellerenSDK.this
																		.startDownload(
																				activity,
																				forceUpdate,
																				targetUrl);
															} else {
																PellerenUtils.launchUrl(
																		activity,
																		targetUrl);
																if (forceUpdate
																		&& activity != null) {
																	activity
																			.finish();
																}
															}

														}
													});

											// A forced update gets no dismiss button and, below,
											// cannot be cancelled, so the positive button is the
											// only way out.
											if (!forceUpdate) {
												PellerenSDK.this.dialog
														.setButton(
																DialogInterface.BUTTON_NEGATIVE,
																button2_title,
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		if (forceUpdate
																				&& activity != null) {
																			activity.finish();
																		}
																	}
																});
											}

											PellerenSDK.this.dialog
													.setCancelable(!forceUpdate);
											PellerenSDK.this.dialog.show();
											// The flag is written only after the dialog is shown,
											// so a check that found no complete message does not
											// use up the once-per-version prompt.
											PellerenUtils.writePreference(
													PellerenSDK.this.context,
													"is_update_shown", true);

										}
									});
								}
							}
						}
					} else {
						PellerenUtils.writelog("no update available");
					}
				} catch (JSONException e) {

				}
				super.onPostExecute(result);
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.os.AsyncTask#onPreExecute()
			 */
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
		}.execute();

	}

	/**
	 * Maps a spinner position to a category by ordinal, for example 2 to FEATURE_REQUEST. A
	 * negative or too-large position gives OTHER.
	 */
	static PellerenFeedbackCategory fromInt(int value) {
		for (PellerenFeedbackCategory state : PellerenFeedbackCategory.values()) {

			if (state.ordinal() == value) {
				return state;
			}
		}
		return PellerenFeedbackCategory.OTHER;
	}

	/**
	 * Server tags: BUG to bug, FEATURE_REQUEST to feature, FEEDBACK to feedback; OTHER and null
	 * both give other.
	 */
	static String getOriginalCategory(PellerenFeedbackCategory category) {
		String result = "other";
		if (PellerenFeedbackCategory.BUG == category) {
			result = "bug";
		} else if (PellerenFeedbackCategory.FEATURE_REQUEST == category) {
			result = "feature";
		} else if (PellerenFeedbackCategory.FEEDBACK == category) {
			result = "feedback";
		}
		return result;
	}

	/**
	 * Public enum constants
	 * 
	 */
	public enum PellerenFeedbackCategory {
		/**
		 * fromInt matches spinner positions against ordinals, so reordering these constants
		 * changes which category each position selects.
		 */
		FEEDBACK, BUG, FEATURE_REQUEST, OTHER
	}

	public enum CrashReportingMode {
		/**
		 * DEFAULT forwards a crash to the handler passed in by the crash reporter; SILENT logs it
		 * and kills the process.
		 */
		DEFAULT, SILENT
	}

	/**
	 * 
	 * @param activity
	 * @param forceUpdate
	 * @param targetUrl
	 */
	private void startDownload(final Activity activity,
			final boolean forceUpdate, final String targetUrl) {

		// Any unfinished earlier download is cancelled so only one runs at a time.
		if (this.downloadTask != null
				&& this.downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
			this.downloadTask.cancel(true);
			this.downloadTask = null;
		}

		this.downloadTask = new AsyncTask<Void, Integer, Boolean>() {

			/** The progress dialog. */
			private ProgressDialog mProgressDialog;

			// The file name becomes the app name, an underscore, the current milliseconds and
			// .apk, for example MyApp_1700000000000.apk.
			private String outFileName = PellerenUtils.getAppName(activity) + "_";
			boolean downloadToSDCard = false;

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.os.AsyncTask#onPreExecute()
			 */
			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				this.mProgressDialog = new ProgressDialog(activity);
				this.mProgressDialog.setMessage("Downloading new version...");
				this.mProgressDialog.setIndeterminate(false);
				this.mProgressDialog.setCancelable(false);
				this.mProgressDialog.setMax(100);
				this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				this.mProgressDialog.show();
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.os.AsyncTask#doInBackground(Params[])
			 */
			@Override
			protected Boolean doInBackground(Void... params) {

				try {

					// External storage is used only with the write permission and mounted media;
					// otherwise the APK goes to the app's private files directory. installFile
					// rebuilds the same path from downloadToSDCard, so the two must stay in sync.
					if (PellerenUtils.permissionLookup(PellerenSDK.this.context,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						String state = Environment.getExternalStorageState();
						if (Environment.MEDIA_MOUNTED.equals(state)) {
							this.downloadToSDCard = true;
						}

					}

					URL u = new URL(targetUrl);
					HttpURLConnection c = (HttpURLConnection) u.openConnection();
					c.setRequestMethod("GET");
					c.setDoInput(true);
					c.connect();

					int lengthOfFile = c.getContentLength();

					if (TextUtils.isEmpty(this.outFileName)) {
						this.outFileName = "new_";
					}

					this.outFileName += System.currentTimeMillis() + ".apk";

					OutputStream out = null;
					if (this.downloadToSDCard) {

						File downloadDirectory = new File(
								Environment.getExternalStorageDirectory()
										+ "/Pelleren");
						if (!downloadDirectory.exists()) {
							downloadDirectory.mkdir();
						}

						out = new FileOutputStream(downloadDirectory + "/"
								+ this.outFileName);
					} else {
						out = PellerenSDK.this.context.openFileOutput(this.outFileName,
								Context.MODE_WORLD_READABLE);
					}

					InputStream in = c.getInputStream();

					byte[] buffer = new byte[1024];
					int readLength;

					long total = 0;
					int cProgress;
					int lastProgress = 0;
					// Progress is whole percent of the reported content length and is published
					// only when it changes. For example, with 2048 bytes and two 1024-byte reads
					// it publishes 50 and then 100.
					while ((readLength = in.read(buffer)) > 0) {
						total += readLength;
						// publishing the progress....
						cProgress = (int) ((total * 100) / lengthOfFile);
						if (cProgress != lastProgress) {
							publishProgress(cProgress);
							lastProgress = cProgress;
						}

						out.write(buffer, 0, readLength);
					}

					out.flush();
					out.close();
					in.close();

					PellerenUtils.writelog("Downloaded latest version: "
							+ this.outFileName + " | Size: " + total);

				} catch (Exception e) {
					// Any failure, whether network, file or an invalid URL, returns false, and
					// onPostExecute falls back to opening the URL in a browser.
					return false;
				}

				return true;
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
			@Override
			protected void onPostExecute(Boolean result) {

				if (this.mProgressDialog != null) {
					this.mProgressDialog.dismiss();
				}

				// If the install intent cannot be started, the URL is opened instead. A forced
				// update then closes the activity whatever the outcome.
				if (result) {
					if (!installFile(activity, this.downloadToSDCard,
							this.outFileName)) {
						showToastMessage(activity,
								"Failed to download, launching browser");
						PellerenUtils.launchUrl(activity, targetUrl);
					}
				} else {
					showToastMessage(activity,
							"Failed to auto download latest version, Launching in browser");
					PellerenUtils.launchUrl(activity, targetUrl);
				}

				if (forceUpdate && activity != null) {
					activity.finish();
				}

			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
			 */
			@Override
			protected void onProgressUpdate(Integer... values) {
				if (this.mProgressDialog != null) {
					// values[0] is the whole percent published by doInBackground, shown against
					// the dialog's maximum of 100.
					this.mProgressDialog.setProgress(values[0]);
				}
			}

		}.execute();
	}

	/**
	 * 
	 * @param activity
	 * @param downloadedToSDCard
	 * @param fileName
	 * @return
	 */
	private boolean installFile(final Activity activity,
			final boolean downloadedToSDCard, final String fileName) {
		// Returns true once the package installer intent starts without throwing, not when
		// installation finishes. Any exception returns false.
		boolean hasInstalled = false;
		try {

			File file;
			if (downloadedToSDCard) {
				file = new File(Environment.getExternalStorageDirectory()
						+ "/Pelleren/" + fileName);
			} else {
				// Must match the location startDownload wrote to: /Pelleren on external storage,
				// or the private files directory.
				file = new File(activity.getFilesDir(), fileName);
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			activity.startActivity(intent);
			hasInstalled = true;
		} catch (Exception e) {
			hasInstalled = false;
		}

		return hasInstalled;
	}
}
