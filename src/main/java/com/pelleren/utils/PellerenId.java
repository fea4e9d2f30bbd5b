package com.pelleren.utils;

import android.content.Context;

import java.util.UUID;

/**
 * identifies this install of the app
 * 
 */
public class PellerenId {

	/**
	 * 
	 * @param context
	 *            the app that is installed; the id itself is random
	 */
	public PellerenId(Context context) {
	}

	/**
	 * 
	 * @return a new id for this install
	 */
	public String get() {
		return UUID.randomUUID().toString();
	}
}
