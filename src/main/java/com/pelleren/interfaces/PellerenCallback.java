package com.pelleren.interfaces;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * receives the uncaught exceptions that PellerenCrashReporter catches
 * 
 */
public interface PellerenCallback {

	/**
	 * 
	 * @param ehandler
	 *            the handler that was installed before the crash reporter
	 * @param t
	 *            the thread that crashed
	 * @param e
	 *            the uncaught exception
	 */
	void submitLogs(UncaughtExceptionHandler ehandler, Thread t, Throwable e);
}
