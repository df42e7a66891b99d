/*
 * Dialog for editing a Calendar passed as VALUE. Three UpDown pairs step the day, hour and minute
 * by one, and holding a button repeats the step. Every step goes through addValue, which redraws
 * through showValue. showValue also pulls the date back into range and hides the buttons that
 * would leave it. result returns the edited calendar.
 */
package com.evsanex.weixinfake.billions;

import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.evsanex.weixinfake.billions.util.Util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateValueDialogActivity extends DialogActivity {
	public static final String VALUE = "value";

	public DateValueDialogActivity() {
		super(R.layout.date_dialog, LayoutParams.WRAP_CONTENT);
	}

	private TextView dateText;
	private UpDown dateUpDown;
	private TextView partText;
	private TextView hourText;
	private UpDown hourUpDown;
	private TextView minuteText;
	private UpDown minuteUpDown;
	private Calendar calendar;

	@Override
	protected void onCreate(Intent intent) {
		// A missing or non-Calendar extra finishes the dialog as canceled, and the view fields
		// stay null.
		Serializable value = intent.getSerializableExtra(VALUE);
		if (value instanceof Calendar) {
			calendar = (Calendar) value;
			dateText = (TextView) findViewById(R.id.date);
			dateUpDown = new UpDown(Calendar.DAY_OF_MONTH,
					findViewById(R.id.date_up), findViewById(R.id.date_down));
			partText = (TextView) findViewById(R.id.part);
			hourText = (TextView) findViewById(R.id.hour);
			hourUpDown = new UpDown(Calendar.HOUR_OF_DAY, findViewById(R.id.hour_up),
					findViewById(R.id.hour_down));
			minuteText = (TextView) findViewById(R.id.minute);
			minuteUpDown = new UpDown(Calendar.MINUTE,
					findViewById(R.id.minute_up), findViewById(R.id.minute_down));
			showValue();
		} else {
			cancel();
		}
	}

	/**
	 * releaseDay is 1 February 2011 at 01:01:01, because Calendar months start at 0. When the
	 * calendar falls before it, or its Util.dateValue exceeds the current one, only the year,
	 * month and day are reset to today; the time of day is kept.
	 */
	private void showValue() {
		Calendar releaseDay = Calendar.getInstance();
		releaseDay.set(2011, 1, 1, 1, 1, 1);
		Calendar curr = Calendar.getInstance();
		if ((Util.dateValue(calendar) > Util.dateValue(curr))
				|| calendar.before(releaseDay)) {
			calendar.set(curr.get(Calendar.YEAR), curr.get(Calendar.MONTH),
					curr.get(Calendar.DAY_OF_MONTH));
		}
		WeChatView.CalendarFormat calendarFormat = new WeChatView.CalendarFormat(
				this, calendar);
		String date = calendarFormat
				.day(WeChatView.CalendarFormat.TodayText.INCLUDE);
		dateText.setText(date);
		// The date's up button shows only while the calendar's dateValue is below today's.
		dateUpDown.getUp().setVisibility(
				(Util.dateValue(calendar) < Util.dateValue(curr)) ? View.VISIBLE
						: View.INVISIBLE);
		String part = calendarFormat.part();
		partText.setText(part);
		String hourFormat = calendarFormat.hourFormat();
		String hour = new SimpleDateFormat(hourFormat).format(calendar
				.getTime());
		hourText.setText(hour);
		String minute = new SimpleDateFormat(getString(R.string.minute_format))
				.format(calendar.getTime());
		minuteText.setText(minute);
		// The down buttons hide once the calendar is no longer after releaseDay, which stops
		// further stepping back.
		int visibility = calendar.after(releaseDay) ? View.VISIBLE
				: View.INVISIBLE;
		for (UpDown upDown : new UpDown[] { dateUpDown, hourUpDown, minuteUpDown }) {
			upDown.getDown().setVisibility(visibility);
		}
	}

	@Override
	protected Intent result() {
		return new Intent().putExtra(VALUE, calendar);
	}

	/**
	 * Calendar.add carries into larger fields, so minute 59 plus 1 moves to the next hour, and
	 * showValue then applies its clamp.
	 */
	private void addValue(int field, int value) {
		calendar.add(field, value);
		showValue();
	}

	/**
	 * Ties one Calendar field to an up button stepping +1 and a down button stepping -1.
	 */
	private class UpDown {
		private final int field;
		private final Button up;
		private final Button down;

		public final View getUp() {
			return up.getView();
		}

		public final View getDown() {
			return down.getView();
		}

		public UpDown(int field, View up, View down) {
			this.field = field;
			this.up = new Button(up, 1);
			this.down = new Button(down, -1);
		}

		private class Button implements View.OnTouchListener, Runnable {
			private final View view;
			private final int step;

			public final View getView() {
				return view;
			}

			public Button(View view, int step) {
				this.view = view;
				this.step = step;
				view.setOnTouchListener(this);
			}

			/**
			 * Milliseconds a press must last before repeating starts.
			 */
			private static final long STAY_THESHOLD = 500;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A press steps once at once and schedules run after 500 ms. Every other action,
				// ACTION_MOVE included, removes all pending callbacks, so even slight finger
				// movement stops the repeat. Returning true consumes the event.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					click();
					handler.postDelayed(this, STAY_THESHOLD);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_CANCEL:
				default:
					handler.removeCallbacksAndMessages(null);
					break;
				}
				return true;
			}

			private final Handler handler = new Handler();

			private void click() {
				addValue(field, step);
			}

			@Override
			public void run() {
				// Hands off to a Press, which steps every 100 ms and reposts itself until
				// removeCallbacksAndMessages(null) clears this button's own Handler.
				handler.post(this.new Press());
			}

			private class Press implements Runnable {
				private static final long PERIOD = 100;

				@Override
				public void run() {
					click();
					handler.postDelayed(this, PERIOD);
				}
			}
		}
	}
}
