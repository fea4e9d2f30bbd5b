package com.pelleren.utils;

/**
 * error raised by PellerenSDK and reported to the app
 * 
 */
public class PellerenError extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * 
	 * @param message
	 */
	public PellerenError(String message) {
		super(message);
	}
}
