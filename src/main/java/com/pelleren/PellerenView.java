/*
 * Builds the feedback form as a white, padded vertical layout: a title, a multi-line feedback
 * field, an email field, a category spinner, a device-info checkbox and a row of Send and Cancel
 * buttons. Each input and button gets a string tag, and code that reads the form looks them up
 * with findViewWithTag, as FeedbackTest does. The form attaches no listeners itself. Spinner
 * positions follow the order of PellerenFeedbackCategory.values(), so a chosen position maps back
 * to a category by index.
 */
package com.pelleren;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelleren.PellerenSDK.PellerenFeedbackCategory;

/**
 * the feedback form of the feedback dialog, its views found by their tags
 * 
 */
public class PellerenView extends LinearLayout {

	/**
	 * builds the form
	 * 
	 * @param context
	 */
	public PellerenView(Context context) {
		// a light theme keeps text and hints readable on the white background
		super(new ContextThemeWrapper(context,
				android.R.style.Theme_DeviceDefault_Light));
		// points the parameter at the themed wrapper so that every child view below is built with
		// the light theme, not the caller's theme
		context = this.getContext();
		this.setOrientation(LinearLayout.VERTICAL);
		// solid, as the dialog's theme is translucent
		this.setBackgroundColor(Color.WHITE);
		// setPadding takes pixels, so this padding shrinks on denser screens
		this.setPadding(24, 24, 24, 24);

		TextView title = new TextView(context);
		title.setText("Send feedback");
		title.setTextSize(20);
		this.addView(title);

		EditText feedback = new EditText(context);
		// the tag is the only handle other code has on this field; renaming it breaks every
		// findViewWithTag lookup
		feedback.setTag("pelleren_feedback");
		feedback.setHint("Your feedback");
		feedback.setMinLines(4);
		// the multi-line flag lets Enter add a newline instead of ending input
		feedback.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		this.addView(feedback);

		EditText email = new EditText(context);
		email.setTag("pelleren_email");
		email.setHint("Your email (optional)");
		// this only picks a keyboard suited to addresses; it checks nothing
		email.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		this.addView(email);

		TextView categoryLabel = new TextView(context);
		categoryLabel.setText("Category");
		this.addView(categoryLabel);

		// in the enum's order, as PellerenSDK.fromInt maps the position
		PellerenFeedbackCategory[] categories = PellerenFeedbackCategory.values();
		String[] labels = new String[categories.length];
		for (int i = 0; i < categories.length; i++) {
			// labels are for display only, e.g. a name A_B shows as "A B"; the chosen position,
			// not the label, identifies the category
			labels[i] = categories[i].name().replace('_', ' ');
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner category = new Spinner(context);
		category.setTag("pelleren_feedback_category");
		category.setAdapter(adapter);
		this.addView(category);

		CheckBox addInfo = new CheckBox(context);
		addInfo.setTag("pelleren_addinfo_checkbox");
		addInfo.setText("Include device info");
		this.addView(addInfo);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		// width 0 with weight 1 on both buttons splits the row's width equally between them
		buttons.addView(this.createButton(context, "pelleren_send", "Send"),
				new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(this.createButton(context, "pelleren_cancel", "Cancel"),
				new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		this.addView(buttons);
	}

	/**
	 * 
	 * @param context
	 * @param tag
	 * @param text
	 * @return a button with its tag and text
	 */
	private View createButton(Context context, String tag, String text) {
		// the tag set here is how Send and Cancel are found and clicked
		Button button = new Button(context);
		button.setTag(tag);
		button.setText(text);
		return button;
	}
}
