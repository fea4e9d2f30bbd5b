package com.pelleren.utils;

import android.content.Context;

import com.pelleren.interfaces.PellerenCallback;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * uncaught exception handler that hands each crash, with the handler it
 * replaced, to PellerenSDK
 * 
 */
public class PellerenCrashReporter implements UncaughtExceptionHandler {

	private static PellerenCrashReporter sInstance = null;

	private UncaughtExceptionHandler previousHandler = null;
	private PellerenCallback callback = null;

	/**
	 * 
	 * @return the crash reporter of this process
	 */
	public static synchronized PellerenCrashReporter getInstance() {
		if (PellerenCrashReporter.sInstance == null) {
			PellerenCrashReporter.sInstance = new PellerenCrashReporter();
		}
		return PellerenCrashReporter.sInstance;
	}

	/**
	 * installs the crash reporter as default uncaught exception handler
	 * 
	 * @param context
	 * @param callback
	 */
	public synchronized void init(Context context, PellerenCallback callback) {
		this.callback = callback;
		UncaughtExceptionHandler current = Thread
				.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			this.previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	/**
	 * 
	 * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread,
	 *      java.lang.Throwable)
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// without an earlier handler the thread's group handles it, as the VM would
		UncaughtExceptionHandler ehandler = (this.previousHandler != null) ? this.previousHandler
				: t.getThreadGroup();
		this.callback.submitLogs(ehandler, t, e);
	}
}
