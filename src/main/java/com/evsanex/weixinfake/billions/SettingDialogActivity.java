/*
 * Lets the user pick a background image, cycle through date and hour formats, and toggle the
 * tutorial, then hands the choices back through result(). onCreate reads the starting values from
 * the launching intent. onStart begins a loop in run() that redraws the clock text once a second
 * and decodes the chosen background once its view has a size. onStop cancels the loop and recycles
 * the decoded bitmap but keeps the Uri, so the next start decodes it again. The background pair
 * holds the image Uri and its drawable, and a null drawable means decoding is still pending.
 */
package com.evsanex.weixinfake.billions;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanex.weixinfake.billions.util.Image;
import com.evsanex.weixinfake.billions.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SettingDialogActivity extends DialogActivity implements Runnable {

	public static final String TUTORIAL = "tutorial";
	public static final String DATE_FORMAT = "dateFormat";
	public static final String HOUR_FORMAT = "hourFormat";
	public static final String BACKGROUND = "background";
	public static final String INTRODUCABLE = "introducable";
	
	/**
	 * Upper bound passed to Image.sampleSize when it chooses how far to downsample the preview.
	 */
	private static final int MAX_PREVIEW_SIZE = 500000;
	private String dayFormat;
	private String hourFormat;
	private Pair<Uri, BitmapDrawable> background = null;
	private ImageView backgroundView;
	private TextView day;
	private TextView time;
	private TextView part;
	private ViewGroup tutorial;
	private ImageView tutorialTick;
	private TextView tutorialHint;
	private ViewGroup introduce;
	
	/**
	 * Bound to the looper of the thread that constructs the activity, so each posted run()
	 * executes on that thread.
	 */
	private Handler handler = new Handler();
	
	public SettingDialogActivity() {
		super(R.layout.setting_dialog, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onCreate(Intent intent) {
		//setting background
		backgroundView = clickable((ImageView)findViewById(R.id.background));
		Uri backgroundUri = intent.getParcelableExtra(BACKGROUND);
		if(backgroundUri!=null){
			// Only the Uri is stored here, and run() decodes the drawable later once
			// backgroundView has a measured size.
			background = Pair.create(backgroundUri, (BitmapDrawable)null);
		}
		//setting date and time format, set default from given bundle
		dayFormat = intent.getStringExtra(DATE_FORMAT);
		hourFormat = intent.getStringExtra(HOUR_FORMAT);
		// The clock, tutorial and introduce views are wired only when both formats arrive.
		if(dayFormat != null && hourFormat != null) {
			day = clickable((TextView)findViewById(R.id.date));
			time = clickable((TextView)findViewById(R.id.time));
			part = (TextView)findViewById(R.id.part);
			//setting tutorial enabling
			tutorial = clickable((ViewGroup)findViewById(R.id.tutorial));
			tutorialTick = (ImageView)findViewById(R.id.tutorial_tick);
			tutorialHint = (TextView)findViewById(R.id.tutorial_hint);
			boolean tutorialEnabled = intent.getBooleanExtra(TUTORIAL, false);
			tutorialEnabled(tutorialEnabled);
			//setting introduce
			introduce = (ViewGroup)findViewById(R.id.introduce);
			introduce.setOnClickListener(this);
			boolean introducable = intent.getBooleanExtra(INTRODUCABLE, false);
			// When the caller did not allow it, both the introduce entry and its title are hidden.
			if(!introducable) {
				View introduceTitle = findViewById(R.id.introduce_title);
				introduceTitle.setVisibility(View.GONE);
				introduce.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Draws at once and starts the loop, because run() reposts itself every second.
		run();
	}

	@Override
	protected void onStop() {
		// A null token removes every pending run() post, so the loop stops before the bitmap is
		// recycled.
		handler.removeCallbacksAndMessages(null);
		releaseBackground();
		super.onStop();
	}
	
	private void releaseBackground() {
		// There is nothing to release when no image is chosen or it was never decoded.
		if(background != null && background.second != null) {
			// The view is detached from the drawable first, so it never draws a recycled bitmap.
			backgroundView.setImageDrawable(null);
			Bitmap bitmap = background.second.getBitmap();
			bitmap.recycle();
			// Keeping the Uri lets run() decode the image again after the next onStart.
			background = Pair.create(background.first, (BitmapDrawable)null);
		}
	}
	
	private boolean tutorialEnabled() {
		// The tick's visibility is the only record of the tutorial setting, and result() reads it
		// from here.
		return tutorialTick.getVisibility() == View.VISIBLE;
	}
	
	private void tutorialEnabled(boolean enabled) {
		// INVISIBLE rather than GONE keeps the tick's space in the layout while it is hidden.
		int visibility = enabled ? View.VISIBLE : View.INVISIBLE;
		tutorialTick.setVisibility(visibility);
		tutorialHint.setVisibility(visibility);
	}

	@Override
	public void onClick(View v) {
		if(v==backgroundView){
			//pick up an image for background
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent = Intent.createChooser(intent, "");
			// The chosen image comes back in onActivityResult, which does not check the request
			// code.
			startActivityForResult(intent, 0);
		}else if(v==day) {
			String[] dayFormats = getResources().getStringArray(R.array.date_formats);
			// Replaces the format with the value Util.next returns from the resource array, then
			// redraws at once instead of waiting for the next tick.
			dayFormat = Util.next(dayFormats, dayFormat);
			refresh();
		}else if(v==time) {
			String[] hourFormats = getResources().getStringArray(R.array.hour_fomats);
			hourFormat = Util.next(hourFormats, hourFormat);
			refresh();
		}else if(v==tutorial) {
			boolean enabled = tutorialEnabled();
			tutorialEnabled(!enabled);
		}else if(v==introduce) {
			Intent intent = new Intent(this, IntroduceActivity.class);
			startActivity(intent);
		}else
			super.onClick(v);
	}
	
	@Override
	protected Intent result() {
		Intent intent = new Intent();
		// The background extra is present only when an image is set.
		if(background != null)
			intent.putExtra(BACKGROUND, background.first);
		intent.putExtra(DATE_FORMAT, dayFormat);
		intent.putExtra(HOUR_FORMAT, hourFormat);
		intent.putExtra(TUTORIAL, tutorialEnabled());
		return intent;
	}

	private void refresh() {
		// Cancels the scheduled tick and redraws now, and run() schedules the next tick a second
		// later.
		handler.removeCallbacks(this);
		run();
	}

	@Override
	public void run() {
		if(background != null) {
			// Decoding waits until backgroundView has been laid out, because the sample size
			// depends on its width and height, so each tick retries until then.
			if(background.second == null && backgroundView.getWidth() > 0 && backgroundView.getHeight() > 0) {
				//using background, resize and compress
				Point size = Image.size(background.first, getContentResolver());
				// A null size means the Uri could not be read, so a placeholder is shown and the
				// drawable stays null, which makes every tick try again.
				if(size != null) {
					int sampleSize = Image.sampleSize(size, new Point(backgroundView.getWidth(), backgroundView.getHeight()), MAX_PREVIEW_SIZE);
					Bitmap bitmap = Image.bitmap(background.first, getContentResolver(), sampleSize);
					BitmapDrawable drawable = new BitmapDrawable(bitmap);
					background = Pair.create(background.first, drawable);
					backgroundView.setImageDrawable(drawable);
				} else
					backgroundView.setImageResource(R.drawable.image_not_found);
			}
		}else
			backgroundView.setImageDrawable(null);
		//setting text on day time and hour time
		Calendar calendar = Calendar.getInstance();
		String text = new SimpleDateFormat(dayFormat).format(calendar.getTime());
		day.setText(text);
		// CalendarFormat supplies the day-part label and turns hourFormat into the pattern used
		// for the time text.
		WeChatView.CalendarFormat format = new WeChatView.CalendarFormat(this, calendar);
		text = format.part();
		part.setText(text);
		text = new SimpleDateFormat(format.timeFormat(hourFormat)).format(calendar.getTime());
		time.setText(text);
		// Removing first keeps a single pending post, even when run() is called directly from
		// onStart or refresh.
		handler.removeCallbacks(this);
		handler.postDelayed(this, 1000);
	}
	
	private void setBackground(Uri uri) {
		// The old bitmap is recycled before the field is replaced, so it is freed rather than
		// dropped.
		releaseBackground();
		if(uri!=null)
			background = Pair.create(uri, (BitmapDrawable)null);
		else
			background = null;
		refresh();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick, missing data and a Uri whose size cannot be read all clear the
		// background.
		if(resultCode == RESULT_OK && data != null){
			Uri uri = data.getData();
			if(uri != null) {
				// Reading the size checks that the Uri points to a readable image before it is
				// kept.
				Point size = Image.size(uri, getContentResolver());
				if(size!=null) //checking uri
					setBackground(uri);
				else
					setBackground(null);
			}else
				setBackground(null);
		}else
			setBackground(null);
	}
}
