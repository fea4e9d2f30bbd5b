/*
 * Tests feedback sent from the dialog and from code, checking the records the service stores, the
 * listener's calls and the toasts. send fills the latest dialog's form through the tags
 * PellerenView sets, presses Send, flushes, and returns the dialog so a test can see whether it
 * closed. The listener appends "completed" or each error message to outcomes in call order, so
 * tests compare exact sequences. In the validation cases the dialog is expected to stay open with
 * an error on a field and nothing posted.
 */
package com.pelleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.pelleren.PellerenSDK.PellerenFeedbackCategory;
import com.pelleren.interfaces.PellerenListener;
import com.pelleren.utils.PellerenError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * jobs 4, 5 and 7: feedback from the dialog and from code
 */
public class FeedbackTest extends PellerenTestBase {

	/**
	 * JUnit builds a new test object for each test method, so this list starts empty in every test
	 */
	List<String> outcomes = new ArrayList<String>();
	PellerenListener listener = new PellerenListener() {
		@Override
		public void onPellerenActionCompleted() {
			FeedbackTest.this.outcomes.add("completed");
		}

		@Override
		public void onPellerenError(PellerenError error) {
			FeedbackTest.this.outcomes.add(error.getMessage());
		}
	};

	/**
	 * fills the shown dialog and presses Send
	 */
	Dialog send(String text, String email, int category, boolean addInfo)
			throws Exception {
		// the latest dialog shown, so openFeedbackDialog must have been called first
		Dialog dialog = ShadowDialog.getLatestDialog();
		// the content frame of the dialog holds the form, so tag lookups search only this dialog
		View form = dialog.findViewById(android.R.id.content);
		((EditText) form.findViewWithTag("pelleren_feedback")).setText(text);
		((EditText) form.findViewWithTag("pelleren_email")).setText(email);
		((Spinner) form.findViewWithTag("pelleren_feedback_category"))
				.setSelection(category);
		((CheckBox) form.findViewWithTag("pelleren_addinfo_checkbox"))
				.setChecked(addInfo);
		// the click runs Send's listener at once; flush then waits for the post and for anything
		// it puts on the main thread
		form.findViewWithTag("pelleren_send").performClick();
		this.flush();
		return dialog;
	}

	@Test
	public void dialogSendsFeedbackWithCategoryAndChosenDetails() throws Exception {
		PellerenSDK sdk = this.start("demo-key");
		// the test expects this value as devuuid in place of a generated id
		sdk.addMetaData("user-7");
		Activity activity = this.activity();

		sdk.openFeedbackDialog(activity, this.listener);
		// position 1 is the second category, expected as tag "bug"; with addInfo true the record
		// should carry device_state, and a valid send closes the dialog
		assertFalse(this.send("Crashes on start", "ann@example.org", 1, true)
				.isShowing());
		// opened without a listener, so only the first send can add "completed"
		sdk.openFeedbackDialog(activity);
		this.send("More colours", "", 2, false);

		List<String> feedbacks = this.records("demo-key", "feedback");
		assertEquals(2, feedbacks.size());
		JSONObject bug = new JSONObject(feedbacks.get(0)).getJSONObject("feedback");
		assertEquals("Crashes on start", bug.getString("text"));
		assertEquals("ann@example.org", bug.getString("email"));
		assertEquals("bug", bug.getString("tag"));
		assertTrue(bug.has("device_state"));
		assertEquals("user-7", bug.getString("devuuid"));
		JSONObject feature = new JSONObject(feedbacks.get(1))
				.getJSONObject("feedback");
		assertEquals("feature", feature.getString("tag"));
		// an empty email is expected to be stored as "unknown"
		assertEquals("unknown", feature.getString("email"));
		assertFalse(feature.has("device_state"));
		assertEquals(List.of("completed"), this.outcomes);
		// showedToast is true if any toast with that text was shown, not only the last one
		assertTrue(ShadowToast.showedToast("Feedback submitted successfully"));
		assertTrue(ShadowToast.showedToast("Thank you for your feedback"));
	}

	@Test
	public void dialogKeepsEmptyFeedbackAndBadEmailAndCancels() throws Exception {
		PellerenSDK sdk = this.start("demo-key");
		sdk.openFeedbackDialog(this.activity(), this.listener);

		// empty text: the dialog stays open, the feedback field shows an error and the listener
		// gets the message checked below
		Dialog dialog = this.send("", "ann@example.org", 0, false);
		assertTrue(dialog.isShowing());
		assertNotNull(((EditText) dialog.findViewById(android.R.id.content)
				.findViewWithTag("pelleren_feedback")).getError());
		assertEquals(List.of("Please enter valid feedback."), this.outcomes);

		// valid text with a malformed address is held back by the email check
		this.send("Fine app", "not-an-email", 0, false);
		assertTrue(dialog.isShowing());
		assertNotNull(((EditText) dialog.findViewById(android.R.id.content)
				.findViewWithTag("pelleren_email")).getError());
		// neither attempt reached the service
		assertTrue(this.records("demo-key", "feedback").isEmpty());

		dialog.findViewById(android.R.id.content).findViewWithTag("pelleren_cancel")
				.performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void codeSendsFeedbackThroughBothCalls() throws Exception {
		PellerenSDK sdk = this.start("demo-key");
		sdk.submitFeedback(this.listener, "bob@example.org", "Works well",
				PellerenFeedbackCategory.OTHER, false);
		// the overload without a listener, with an empty email; its record comes second because
		// background tasks run in order
		sdk.submitFeedback("", "Slow sync", PellerenFeedbackCategory.FEEDBACK, true);
		this.flush();

		List<String> feedbacks = this.records("demo-key", "feedback");
		assertEquals(2, feedbacks.size());
		assertEquals("other", new JSONObject(feedbacks.get(0)).getJSONObject(
				"feedback").getString("tag"));
		assertEquals("feedback", new JSONObject(feedbacks.get(1)).getJSONObject(
				"feedback").getString("tag"));
		// only the first call had a listener, so one "completed" is the whole list
		assertEquals(List.of("completed"), this.outcomes);
	}

	@Test
	public void codeReportsEmptyMessageAndUnreachableService() throws Exception {
		PellerenSDK sdk = this.start("demo-key");
		sdk.submitFeedback(this.listener, "", "", PellerenFeedbackCategory.BUG,
				false);
		this.flush();
		assertEquals(List.of(PellerenSDK.INVALID_INPUT_DESC), this.outcomes);

		// cleared so the next check sees only the second call's outcomes
		this.outcomes.clear();
		this.server.stop();
		sdk.submitFeedback(this.listener, "", "Hello", PellerenFeedbackCategory.BUG,
				false);
		this.flush();
		// contains allows other entries next to NETWORK_ERROR, while "completed" must be missing
		assertTrue(this.outcomes.contains(PellerenSDK.NETWORK_ERROR));
		assertFalse(this.outcomes.contains("completed"));
	}
}
