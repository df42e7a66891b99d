/*
 * Shows a full-window message card whose text and colors come from resource ids passed as intent
 * extras. show builds that intent and starts the activity, and onCreate reads the extras back to
 * build the layout. A tap on either the surrounding background or the card's button closes it. If
 * any extra is absent or zero, the activity finishes without setting a layout.
 */
package com.evsanex.weixinfake.billions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;

public class MessageActivity extends Activity implements View.OnClickListener {
    public static final String MESSAGE = "message";
    public static final String BRIGHT_COLOR = "brightColor";
    public static final String DARK_COLOR = "darkColor";

    private static final int MARGIN = 20;

    private RelativeLayout background;
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	Intent intent = getIntent();
	if (intent != null) {

	    // Zero is both the default for an absent extra and the value treated as "not given", so
	    // all three extras must be nonzero resource ids.
	    int message = intent.getIntExtra(MESSAGE, 0);
	    int brightColor = intent.getIntExtra(BRIGHT_COLOR, 0);
	    int darkColor = intent.getIntExtra(DARK_COLOR, 0);
	    if (message != 0 && brightColor != 0 && darkColor != 0) {

		// Background
		background = new RelativeLayout(this);
		// The bare RelativeLayout fills the window, so a tap outside the card reaches this
		// listener and closes the activity.
		setContentView(background);
		background.setOnClickListener(this);

		// Message
		View messageView = View.inflate(this, R.layout.message, null);
		RelativeLayout.LayoutParams messageLayout = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		messageLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		messageLayout.setMargins(MARGIN, MARGIN, MARGIN, MARGIN);
		background.addView(messageView, messageLayout);

		// Button
		button = (Button) messageView.findViewById(R.id.okay);
		button.setOnClickListener(this);

		// Text
		TextView text = (TextView) messageView.findViewById(R.id.message);
		// message is a string resource id, so the resource-id overload of setText is used.
		text.setText(message);

		// Color
		int brightColorValue = getResources().getColor(brightColor);
		messageView.setBackgroundColor(brightColorValue);
		View messageBox = messageView.findViewById(R.id.messageBox);
		messageBox.setBackgroundColor(brightColorValue);
		int darkColorValue = getResources().getColor(darkColor);
		button.setBackgroundColor(darkColorValue);

	    } else {
		finish();
	    }
	} else {
	    finish();
	}
    }

    public static void show(Activity activity, int message, int brightColor, int darkColor) {
	Intent intent = new Intent(activity, MessageActivity.class);
	intent.putExtra(MESSAGE, message);
	intent.putExtra(BRIGHT_COLOR, brightColor);
	intent.putExtra(DARK_COLOR, darkColor);
	// Started for a result with request code 0, so the calling activity gets a callback when this
	// one finishes.
	activity.startActivityForResult(intent, 0);
    }

    @Override
    public void onClick(View v) {
	// Only the background and the button close the card; contains compares with equals, which for
	// views is identity.
	if (Arrays.asList(new View[] { background, button }).contains(v)) {
	    finish();
	}
    }
}
