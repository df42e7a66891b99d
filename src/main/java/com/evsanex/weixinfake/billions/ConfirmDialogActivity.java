/*
 * Confirmation dialog built on DialogActivity. The caller passes a message string resource and two
 * color resource ids as extras, and pressing okay returns CONFIRMED set to true.
 */
package com.evsanex.weixinfake.billions;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

public class ConfirmDialogActivity extends DialogActivity {
	public static final String BRIGHT_COLOR = "brightColor";
	public static final String DARK_COLOR = "darkColor";
	public static final String MESSAGE = "message";
	public static final String CONFIRMED = "confirmed";

	public ConfirmDialogActivity() {
		super(R.layout.confirm_dialog, LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	protected void onCreate(Intent intent) {
		int message = intent.getIntExtra(MESSAGE, 0);
		int brightColor = intent.getIntExtra(BRIGHT_COLOR, 0);
		int darkColor = intent.getIntExtra(DARK_COLOR, 0);
		// Styling is applied only when all three extras are nonzero. 0 is the getIntExtra default
		// and never a valid resource id, so if any extra is missing the layout keeps its own text
		// and colors.
		if ((message != 0) && (brightColor != 0) && (darkColor != 0)) {
			TextView messageView = (TextView) findViewById(R.id.message);
			messageView.setText(message);
			// The bright color goes on the confirm box, message box and cancel button, and the
			// dark color on okay.
			int brightColorValue = getResources().getColor(brightColor);
			View confirmBox = findViewById(R.id.confirmBox);
			confirmBox.setBackgroundColor(brightColorValue);
			View messageBox = findViewById(R.id.messageBox);
			messageBox.setBackgroundColor(brightColorValue);
			View cancel = findViewById(R.id.cancel);
			cancel.setBackgroundColor(brightColorValue);
			int darkColorValue = getResources().getColor(darkColor);
			View okay = findViewById(R.id.okay);
			okay.setBackgroundColor(darkColorValue);
		}
	}

	@Override
	protected Intent result() {
		// The cancel path returns RESULT_CANCELED with no intent, so CONFIRMED reaches the caller
		// only through okay.
		return new Intent().putExtra(CONFIRMED, true);
	}
}
