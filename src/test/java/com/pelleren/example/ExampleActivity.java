/*
 * Gets the SDK object once in onCreate, shows a single button that opens its feedback dialog, and
 * registers the SDK's update receiver in onResume and removes it in onPause, so it listens only
 * while the activity is in the foreground.
 */
package com.pelleren.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelleren.PellerenSDK;

/**
 * example host app: starts the SDK, checks for updates while it is shown and
 * opens the feedback dialog from a button
 * 
 */
public class ExampleActivity extends Activity {

	/** the app's key, as stubs/apps.json registers it */
	public static final String SECRET_KEY = "demo-key";

	PellerenSDK pelleren;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set here because onResume and the click handler use the field without a null
		// check.
		this.pelleren = PellerenSDK.getPellerenSDKInstance(
				this.getApplicationContext(), ExampleActivity.SECRET_KEY);

		Button feedback = new Button(this);
		feedback.setText("Send feedback");
		feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExampleActivity.this.pelleren
						.openFeedbackDialog(ExampleActivity.this);
			}
		});
		this.setContentView(feedback);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.pelleren.registerUpdateReceiver(this);
	}

	@Override
	protected void onPause() {
		// Matches the onResume registration, so each pause removes exactly one receiver.
		this.pelleren.unRegisterUpdateReceiver();
		super.onPause();
	}
}
