package com.pelleren.interfaces;

import com.pelleren.utils.PellerenError;

/**
 * tells the app how a feedback action ended
 * 
 */
public interface PellerenListener {

	/**
	 * the action is done
	 */
	void onPellerenActionCompleted();

	/**
	 * the action failed
	 * 
	 * @param error
	 */
	void onPellerenError(PellerenError error);
}
