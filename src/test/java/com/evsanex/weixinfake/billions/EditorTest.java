/*
 * Drives the chat editor activity under Robolectric through the Editor helper, using clicks, key
 * events, touch events and dialog results fed back by hand, then checks the resulting views and
 * bubbles. A dialog is opened by taking the editor's next started-for-result intent and building
 * that activity. The test acts on it and replies with its result code and intent. Clicks through
 * the helper idle the main looper, so posted work runs before the assertions. Bubbles are read
 * through tags on the chat's child views, and voice length is judged by the layout weight of the
 * voiceBalance view.
 */
package com.evsanex.weixinfake.billions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.evsanex.weixinfake.billions.util.Util;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	/**
	 * Robolectric records the resource id a drawable was inflated from, so views can be compared
	 * with R.drawable constants instead of bitmaps.
	 */
	private static int drawable(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/**
	 * This only works on views whose background is a ColorDrawable; any other background fails
	 * with a ClassCastException.
	 */
	private static int color(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	/**
	 * Builds a single-pointer event at time zero with y fixed at 1, so only the x coordinate
	 * carries meaning for the seek bar and the step buttons.
	 */
	private static void touch(View view, int action, float x) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1, 0));
	}

	/**
	 * Calls onKeyUp directly and skips key dispatch, so the activity's handling runs at once
	 * without a matching key-down.
	 */
	private static void key(Activity activity, int keyCode) {
		activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/**
	 * The tests expect the voiceBalance weight to shrink as the voice grows, so it stands in for
	 * the drawn width of a voice bubble.
	 */
	private static float weight(WeChatView.Bubble bubble) {
		return ((LinearLayout.LayoutParams) bubble.getBody().findViewById(R.id.voiceBalance).getLayoutParams()).weight;
	}

	@Test
	public void panelOpensAndCloses() {
		Editor editor = new Editor(false);
		View panel = editor.view(R.id.panel);
		ImageView arrow = editor.view(R.id.panelDirection);
		// The panel starts shown, so the first click on its bar hides it and turns the arrow to
		// menu_up.
		editor.click(R.id.panelBar);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(R.drawable.menu_up, drawable(arrow));
		editor.click(R.id.panelDirection);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(R.drawable.menu_down, drawable(arrow));
		// The menu key toggles the same panel: this press hides it, and the next press shows it
		// again for the emoji step.
		key(editor.activity, KeyEvent.KEYCODE_MENU);
		assertEquals(View.GONE, panel.getVisibility());
		key(editor.activity, KeyEvent.KEYCODE_MENU);
		editor.click(R.id.add);
		// Laying out the root content child 150 pixels shorter than the window and running
		// onGlobalLayout stands in for a soft keyboard opening. That is expected to hide both the
		// panel and the emoji box.
		View freezeLayout = ((ViewGroup) editor.view(android.R.id.content)).getChildAt(0);
		freezeLayout.layout(0, 0, freezeLayout.getWidth(), freezeLayout.getRootView().getHeight() - 150);
		editor.activity.onGlobalLayout();
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.GONE, editor.view(R.id.emojiBox).getVisibility());
	}

	@Test
	public void panelButtonsAddBubbles() {
		Editor editor = new Editor(false);
		int[] buttons = { R.id.fromText, R.id.toText, R.id.fromVoice, R.id.toVoice, R.id.date };
		Class<?>[] kinds = { WeChatView.FromTextBubble.class, WeChatView.ToTextBubble.class,
				WeChatView.FromVoiceBubble.class, WeChatView.ToVoiceBubble.class, WeChatView.DateBubble.class };
		// Each button appends one bubble of the matching class at index i and gives it focus, so
		// the loop index is also the chat position.
		for (int i = 0; i < buttons.length; i++) {
			editor.click(buttons[i]);
			assertEquals(kinds[i], editor.bubble(i).getClass());
			assertSame(editor.bubble(i), editor.weChatView().focus());
		}
		// The image button is hidden, so image bubbles can only be added in code.
		assertEquals(View.GONE, editor.view(R.id.fromImage).getVisibility());
	}

	@Test
	public void bubbleControlsMoveDeleteAndFocus() {
		Editor editor = new Editor(false);
		editor.click(R.id.fromText);
		editor.click(R.id.toText);
		editor.click(R.id.date);
		WeChatView.Bubble first = editor.bubble(0);
		WeChatView.TextBubble second = editor.bubble(1);
		WeChatView.Bubble third = editor.bubble(2);
		// The first bubble has no up arrow and the last has no down arrow, because neither can
		// move further.
		assertEquals(View.GONE, first.getBody().findViewById(R.id.up).getVisibility());
		assertEquals(View.VISIBLE, first.getBody().findViewById(R.id.down).getVisibility());
		assertEquals(View.GONE, third.getBody().findViewById(R.id.down).getVisibility());
		// Focusing a bubble's text shows only that bubble's control row.
		second.getText().requestFocus();
		assertEquals(View.VISIBLE, second.getControl().getVisibility());
		assertEquals(View.GONE, third.getControl().getVisibility());
		// Moving the middle bubble up makes it first, which hides its up arrow. Moving it down
		// puts it back at index 1.
		second.getBody().findViewById(R.id.up).performClick();
		assertSame(second, editor.bubble(0));
		assertEquals(View.GONE, second.getBody().findViewById(R.id.up).getVisibility());
		second.getBody().findViewById(R.id.down).performClick();
		assertSame(second, editor.bubble(1));
		third.getBody().findViewById(R.id.delete).performClick();
		assertEquals(2, editor.chat().getChildCount());
		// Focus in the bottom text box, outside any bubble, leaves the view with no focused
		// bubble.
		editor.view(R.id.textBox).requestFocus();
		assertNull(editor.weChatView().focus());
	}

	@Test
	public void voiceLengthDialogSetsLength() {
		Editor editor = new Editor(false);
		editor.click(R.id.fromVoice);
		WeChatView.VoiceBubble voice = editor.bubble(0);
		voice.getVoice().performClick();
		VoiceLengthDialogActivity dialog = editor.open(VoiceLengthDialogActivity.class);
		TextView length = (TextView) dialog.findViewById(R.id.length);
		assertEquals("1\"", length.getText().toString());
		View seek = ((ViewGroup) dialog.findViewById(R.id.container)).getChildAt(0);
		// The thumb's centre runs from height/2 to height/2 + range. An x of height/2 + range ×
		// 30/59 therefore lies 30/59 along the track and is expected to read 30".
		float range = seek.getWidth() - seek.getHeight();
		touch(seek, MotionEvent.ACTION_DOWN, seek.getHeight() / 2f + range * 30 / 59);
		assertEquals("30\"", length.getText().toString());
		// An x of 2 × range lies past the track's end and is expected to clamp at the 59" maximum.
		touch(seek, MotionEvent.ACTION_MOVE, range * 2);
		assertEquals("59\"", length.getText().toString());
		// The length at release is the one handed back, so 10/59 along the track gives 10".
		touch(seek, MotionEvent.ACTION_UP, seek.getHeight() / 2f + range * 10 / 59);
		dialog.findViewById(R.id.okay).performClick();
		editor.reply(dialog);
		assertEquals("10\"", voice.getVoiceLength().getText().toString());
		float weight = weight(voice);
		voice.getVoiceLength().performClick();
		dialog = editor.open(VoiceLengthDialogActivity.class);
		// A fresh dialog is touched near the end of the track and then dismissed by a tap beside
		// it. The reply must leave the length at 10.
		touch(seek = ((ViewGroup) dialog.findViewById(R.id.container)).getChildAt(0), MotionEvent.ACTION_DOWN, range);
		Editor.tapBeside(dialog);
		editor.reply(dialog);
		assertEquals(10, voice.length());
		// Lengthening from 10 to 30 must lower the balance weight, so longer voices draw wider.
		voice.length(30);
		assertTrue(weight(voice) < weight);
	}

	@Test
	public void voiceCurveFollowsItsComment() {
		Editor editor = new Editor(false);
		editor.click(R.id.toVoice);
		WeChatView.VoiceBubble voice = editor.bubble(0);
		int[] lengths = { 1, 10, 30, 59, 80 };
		// The expected curved lengths feed weight = 1 − 0.8 × (curved − 1) / 58, which spans 1.0
		// at one second to 0.2 at 59. For 10 seconds the curve gives 14, so the weight is 1 − 0.8
		// × 13 / 58 ≈ 0.8207. At 80 seconds the label shows 80" but the weight is that of 59.
		int[] curved = { 1, 14, 37, 59, 59 };
		for (int i = 0; i < lengths.length; i++) {
			voice.length(lengths[i]);
			assertEquals(lengths[i] + "\"", voice.getVoiceLength().getText().toString());
			assertEquals(1.0f - 0.8f * (curved[i] - 1) / 58, weight(voice), 0.001f);
		}
	}

	@Test
	public void dateDialogStepsAndHandsBackTheDate() {
		Editor editor = new Editor(false);
		editor.click(R.id.date);
		WeChatView.DateBubble date = editor.bubble(0);
		WeChatView.CalendarFormat now = new WeChatView.CalendarFormat(editor.activity, Calendar.getInstance());
		// A new date bubble for today shows only the part of day and the time, with no day word.
		assertEquals(now.part() + now.time(), date.getDateText().getText().toString());
		date.getDateText().performClick();
		DateValueDialogActivity dialog = editor.open(DateValueDialogActivity.class);
		View dateUp = dialog.findViewById(R.id.date_up);
		// Today is the upper end of the range, so the up arrow starts hidden. One press and
		// release of down gives Yesterday and shows the up arrow.
		assertEquals(View.INVISIBLE, dateUp.getVisibility());
		touch(dialog.findViewById(R.id.date_down), MotionEvent.ACTION_DOWN, 0);
		touch(dialog.findViewById(R.id.date_down), MotionEvent.ACTION_UP, 0);
		assertEquals(editor.activity.getString(R.string.yesterday),
				((TextView) dialog.findViewById(R.id.date)).getText().toString());
		assertEquals(View.VISIBLE, dateUp.getVisibility());
		TextView minute = (TextView) dialog.findViewById(R.id.minute);
		int before = Integer.parseInt(minute.getText().toString());
		// Holding minute_up for a second is expected to repeat the step, so the minute advances
		// seven times in all. The modulo 60 allows for wrapping past the hour.
		touch(dialog.findViewById(R.id.minute_up), MotionEvent.ACTION_DOWN, 0);
		Editor.idleFor(1000);
		touch(dialog.findViewById(R.id.minute_up), MotionEvent.ACTION_UP, 0);
		Editor.idleFor(1000);
		assertEquals((before + 7) % 60, Integer.parseInt(minute.getText().toString()));
		dialog.findViewById(R.id.okay).performClick();
		editor.reply(dialog);
		// dateValue counts days, so a difference of 1 from today means the bubble now holds
		// yesterday.
		assertEquals(1, Util.dateValue(Calendar.getInstance()) - Util.dateValue(date.getCalendar()));
		assertTrue(date.getDateText().getText().toString().startsWith(editor.activity.getString(R.string.yesterday) + " "));
	}

	@Test
	public void dateDialogClampsToItsRange() {
		// A date three days ahead is past the allowed end. The assertions on value expect the
		// dialog to change the very Calendar put in the extra, moving it back to today.
		Calendar value = Calendar.getInstance();
		value.add(Calendar.DATE, 3);
		DateValueDialogActivity dialog = Robolectric.buildActivity(DateValueDialogActivity.class,
				new Intent().putExtra(DateValueDialogActivity.VALUE, value)).setup().get();
		assertEquals(Util.dateValue(Calendar.getInstance()), Util.dateValue(value));
		// From a date years in the past, one step down is expected to land on today while keeping
		// the 12 o'clock hour.
		value.set(2011, Calendar.FEBRUARY, 1, 12, 0, 0);
		dialog = Robolectric.buildActivity(DateValueDialogActivity.class,
				new Intent().putExtra(DateValueDialogActivity.VALUE, value)).setup().get();
		touch(dialog.findViewById(R.id.date_down), MotionEvent.ACTION_DOWN, 0);
		touch(dialog.findViewById(R.id.date_down), MotionEvent.ACTION_UP, 0);
		assertEquals(Util.dateValue(Calendar.getInstance()), Util.dateValue(value));
		assertEquals(12, value.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void dateBubblesKeepOrderThreeMinutesApart() {
		Editor editor = new Editor(false);
		editor.click(R.id.date);
		editor.click(R.id.fromText);
		editor.click(R.id.date);
		WeChatView.DateBubble first = editor.bubble(0), second = editor.bubble(2);
		long now = System.currentTimeMillis();
		// Dates must stay in chat order at least three minutes apart. Moving the first to one hour
		// ahead pushes the second to that time plus 180000 ms, and moving the second to one hour
		// back pulls the first to that time minus 180000 ms.
		first.setCalendar(Util.calendar(now + 3600000));
		assertEquals(now + 3600000 + 180000, second.getCalendar().getTimeInMillis());
		second.setCalendar(Util.calendar(now - 3600000));
		assertEquals(now - 3600000 - 180000, first.getCalendar().getTimeInMillis());
	}

	@Test
	public void newAndReopenedDatesMoveNoOtherDate() {
		Editor editor = new Editor(false);
		WeChatView weChatView = editor.weChatView();
		editor.click(R.id.date);
		editor.click(R.id.fromText);
		editor.click(R.id.date);
		// The two dates are two days ago and one day ago. They are already in order and more than
		// three minutes apart, so neither the reload nor a new date bubble has cause to move them.
		long dayBefore = System.currentTimeMillis() - 2 * 86400000L, dayAfter = dayBefore + 86400000L;
		((WeChatView.DateBubble) editor.bubble(0)).setCalendar(Util.calendar(dayBefore));
		((WeChatView.DateBubble) editor.bubble(2)).setCalendar(Util.calendar(dayAfter));
		// Reloading the saved template must restore both dates exactly rather than stamping them
		// anew.
		weChatView.load(weChatView.save());
		assertEquals(dayBefore, ((WeChatView.DateBubble) editor.bubble(0)).getCalendar().getTimeInMillis());
		assertEquals(dayAfter, ((WeChatView.DateBubble) editor.bubble(2)).getCalendar().getTimeInMillis());
		editor.click(R.id.date);
		assertEquals(dayBefore, ((WeChatView.DateBubble) editor.bubble(0)).getCalendar().getTimeInMillis());
	}

	@Test
	public void calendarFormatDayPartAndTime() {
		Editor editor = new Editor(false);
		Calendar day = Calendar.getInstance();
		WeChatView.CalendarFormat format = new WeChatView.CalendarFormat(editor.activity, day);
		// Today is named only when INCLUDE is asked for; EXCLUDE gives null.
		assertEquals("Today", format.day(WeChatView.CalendarFormat.TodayText.INCLUDE));
		assertNull(format.day(WeChatView.CalendarFormat.TodayText.EXCLUDE));
		day.add(Calendar.DATE, -1);
		assertEquals("Yesterday", format.day(WeChatView.CalendarFormat.TodayText.EXCLUDE));
		day.add(Calendar.DATE, -1);
		String[] names = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
		// Two days back is named by its weekday only when it still falls earlier in the current
		// Sunday-first week; otherwise it is named by its yyyy-MM-dd date.
		String expected = day.get(Calendar.DAY_OF_WEEK) < Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
				? names[day.get(Calendar.DAY_OF_WEEK) - 1]
				: new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		assertEquals(expected, format.day(WeChatView.CalendarFormat.TodayText.EXCLUDE));
		day.set(2020, Calendar.MARCH, 4, 5, 7);
		assertEquals("2020-03-04", format.day(WeChatView.CalendarFormat.TodayText.EXCLUDE));
		// At 05:07 the part of day is Dawn and the time is " 5:07", with a leading space and no
		// zero padding on the hour.
		assertEquals("Dawn", format.part());
		assertEquals(" 5:07", format.time());
		// The hours probe the expected boundaries: 6 and 11 fall in Morning, 12 is Noon, 14 is
		// Afternoon and 18 is Evening.
		int[] hours = { 6, 11, 12, 14, 18 };
		String[] parts = { "Morning", "Morning", "Noon", "Afternoon", "Evening" };
		for (int i = 0; i < hours.length; i++) {
			day.set(Calendar.HOUR_OF_DAY, hours[i]);
			assertEquals(parts[i], format.part());
		}
	}

	@Test
	public void emojiBoxInsertsEmojiAndAddsEmojiBubbles() {
		Editor editor = new Editor(false);
		View emojiBox = editor.view(R.id.emojiBox);
		editor.click(R.id.add);
		assertEquals(View.VISIBLE, emojiBox.getVisibility());
		ViewGroup rows = editor.view(R.id.emojis);
		assertEquals(3, rows.getChildCount());
		ImageView emoji = (ImageView) ((ViewGroup) rows.getChildAt(1)).getChildAt(0);
		EditText textBox = editor.view(R.id.textBox);
		textBox.requestFocus();
		emoji.performClick();
		// An emoji is inserted as its index written in digits and covered by one ImageSpan. The
		// first emoji of row 1 gives "13", with the span ending at 2.
		assertEquals("13", textBox.getText().toString());
		ImageSpan[] spans = textBox.getText().getSpans(0, 2, ImageSpan.class);
		assertEquals(1, spans.length);
		assertEquals(2, textBox.getText().getSpanEnd(spans[0]));
		editor.click(R.id.fromText);
		WeChatView.TextBubble text = editor.bubble(0);
		text.getText().requestFocus();
		// The emoji goes into whichever text field has focus, here the bubble's text rather than
		// the bottom text box.
		emoji.performClick();
		assertEquals("13", text.getText().getText().toString());
		// The side buttons add a From and a To emoji bubble after the existing text bubble.
		editor.click(R.id.emojiLeft);
		editor.click(R.id.emojiRight);
		assertEquals(WeChatView.FromEmojiBubble.class, editor.bubble(1).getClass());
		assertEquals(WeChatView.ToEmojiBubble.class, editor.bubble(2).getClass());
		// A second click on add closes the emoji box.
		editor.click(R.id.add);
		assertEquals(View.GONE, emojiBox.getVisibility());
	}

	@Test
	public void emojiIndexAndSpansSurviveSaveAndLoad() {
		Editor editor = new Editor(false);
		editor.click(R.id.add);
		ViewGroup rows = editor.view(R.id.emojis);
		assertEquals(R.drawable.e023, drawable((ImageView) ((ViewGroup) rows.getChildAt(0)).getChildAt(1)));
		editor.click(R.id.toText);
		WeChatView.TextBubble text = editor.bubble(0);
		text.setText("hi");
		text.getText().requestFocus();
		text.getText().setSelection(2);
		((ViewGroup) rows.getChildAt(0)).getChildAt(12).performClick();
		// With the caret at 2 after "hi", the index-12 emoji makes "hi12". The save and load must
		// keep its span on positions 2 to 4.
		WeChatView.Template template = editor.weChatView().save();
		editor.weChatView().load(template);
		Spanned loaded = ((WeChatView.TextBubble) editor.bubble(0)).getText().getText();
		assertEquals("hi12", loaded.toString());
		ImageSpan[] spans = loaded.getSpans(0, loaded.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		assertEquals(2, loaded.getSpanStart(spans[0]));
		assertEquals(4, loaded.getSpanEnd(spans[0]));
	}

	@Test
	public void inputModeSwitches() {
		Editor editor = new Editor(false);
		// The voice and keyboard buttons swap the text field for the voice control and back.
		editor.click(R.id.voice_button);
		assertEquals(View.VISIBLE, editor.view(R.id.voice).getVisibility());
		assertEquals(View.VISIBLE, editor.view(R.id.keyboard_button).getVisibility());
		assertEquals(View.GONE, editor.view(R.id.text).getVisibility());
		editor.click(R.id.keyboard_button);
		assertEquals(View.VISIBLE, editor.view(R.id.text).getVisibility());
		assertEquals(View.VISIBLE, editor.view(R.id.voice_button).getVisibility());
		assertEquals(View.GONE, editor.view(R.id.voice).getVisibility());
	}

	@Test
	public void receiverNameIsEditable() {
		Editor editor = new Editor(false);
		EditText receiver = editor.view(R.id.receiver);
		assertTrue(receiver.isEnabled());
		receiver.setText("Sam");
		// The typed receiver name is carried into the saved template.
		assertEquals("Sam", editor.weChatView().save().getReceiver());
	}

	@Test
	public void clearingAsksForConfirmation() {
		Editor editor = new Editor(false);
		editor.click(R.id.fromText);
		editor.click(R.id.toText);
		// Both back and dump ask the same dump question in the edit colours. A tap beside the
		// dialog cancels and keeps both bubbles.
		for (int button : new int[] { R.id.back, R.id.dump }) {
			editor.click(button);
			ConfirmDialogActivity dialog = editor.open(ConfirmDialogActivity.class);
			assertEquals(editor.activity.getString(R.string.dump),
					((TextView) dialog.findViewById(R.id.message)).getText().toString());
			assertEquals(editor.activity.getColor(R.color.edit_bright), color(dialog.findViewById(R.id.confirmBox)));
			assertEquals(editor.activity.getColor(R.color.edit_dark), color(dialog.findViewById(R.id.okay)));
			Editor.tapBeside(dialog);
			editor.reply(dialog);
			assertEquals(2, editor.chat().getChildCount());
		}
		editor.click(R.id.back);
		ConfirmDialogActivity dialog = editor.open(ConfirmDialogActivity.class);
		// Cancel also keeps the chat; only okay after dump clears it.
		dialog.findViewById(R.id.cancel).performClick();
		editor.reply(dialog);
		assertEquals(2, editor.chat().getChildCount());
		editor.click(R.id.dump);
		dialog = editor.open(ConfirmDialogActivity.class);
		dialog.findViewById(R.id.okay).performClick();
		editor.reply(dialog);
		assertEquals(0, editor.chat().getChildCount());
	}

	@Test
	public void backKeyClosesStepByStepThenExits() {
		Editor editor = new Editor(false);
		editor.click(R.id.fromText);
		editor.click(R.id.add);
		// Back closes one layer per press. The first press closes the emoji box and leaves the
		// panel shown; the second clears focus and hides the panel together.
		key(editor.activity, KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, editor.view(R.id.emojiBox).getVisibility());
		assertEquals(View.VISIBLE, editor.view(R.id.panel).getVisibility());
		key(editor.activity, KeyEvent.KEYCODE_BACK);
		assertNull(editor.weChatView().focus());
		assertEquals(View.GONE, editor.view(R.id.panel).getVisibility());
		// The third press only warns with the exit toast. A press 1100 ms later counts as a new
		// first press and warns again, while the press right after it finishes the activity.
		key(editor.activity, KeyEvent.KEYCODE_BACK);
		assertEquals(editor.activity.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
		Editor.idleFor(1100);
		key(editor.activity, KeyEvent.KEYCODE_BACK);
		assertFalse(editor.activity.isFinishing());
		key(editor.activity, KeyEvent.KEYCODE_BACK);
		assertTrue(editor.activity.isFinishing());
	}

	@Test
	public void tutorialStepsThroughItsStagesOnce() {
		Editor editor = new Editor(true);
		ViewGroup freezeLayout = (ViewGroup) ((ViewGroup) editor.view(android.R.id.content)).getChildAt(0);
		// The tutorial overlay is the last child of the content root and is marked by a
		// TutorialView tag.
		View overlay = freezeLayout.getChildAt(freezeLayout.getChildCount() - 1);
		assertTrue(overlay.getTag() instanceof TutorialView);
		key(editor.activity, KeyEvent.KEYCODE_MENU);
		assertEquals(View.VISIBLE, editor.view(R.id.panel).getVisibility());
		// The first three taps must add no bubbles.
		overlay.performClick();
		overlay.performClick();
		overlay.performClick();
		assertEquals(0, editor.chat().getChildCount());
		int clicks = 0;
		// Each step gets 700 ms before the next tap, until the overlay detaches. The cap of 30
		// stops an endless loop if it never does; 14 taps are expected.
		while (overlay.getParent() != null && clicks++ < 30) {
			Editor.idleFor(700);
			overlay.performClick();
		}
		assertEquals(14, clicks);
		assertEquals(4, editor.chat().getChildCount());
		WeChatView.TextBubble from = editor.bubble(1), to = editor.bubble(3);
		assertEquals(editor.activity.getString(R.string.tutorialFromTextValue), from.getText().getText().toString());
		assertEquals(editor.activity.getString(R.string.tutorialToTextValue), to.getText().getText().toString());
		assertEquals(editor.activity.getString(R.string.tutorialNameValue), ((TextView) editor.view(R.id.receiver)).getText().toString());
		assertEquals(R.drawable.baby1, drawable(from.getAvatar()));
		assertEquals(R.drawable.baby2, drawable(to.getAvatar()));
		// Finishing the tutorial stores the flag as false, so the next launch builds the layout
		// with two children and no overlay.
		assertFalse(Site.setting().getBoolean(WeChatedActivity.TUTORIAL, true));
		WeChatedActivity next = Robolectric.setupActivity(WeChatedActivity.class);
		ViewGroup nextLayout = (ViewGroup) ((ViewGroup) next.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, nextLayout.getChildCount());
	}

	@Test
	public void messageShowsInColoursAndCloses() {
		Editor editor = new Editor(false);
		MessageActivity.show(editor.activity, R.string.saved, R.color.file_bright, R.color.file_dark);
		MessageActivity message = editor.open(MessageActivity.class);
		assertEquals("Saved", ((TextView) message.findViewById(R.id.message)).getText().toString());
		assertEquals(editor.activity.getColor(R.color.file_bright), color(message.findViewById(R.id.messageBox)));
		assertEquals(editor.activity.getColor(R.color.file_dark), color(message.findViewById(R.id.okay)));
		// Tapping the message text itself must not close the dialog; okay or a tap beside it does.
		message.findViewById(R.id.message).performClick();
		assertFalse(message.isFinishing());
		message.findViewById(R.id.okay).performClick();
		assertTrue(message.isFinishing());
		MessageActivity.show(editor.activity, R.string.saved, R.color.file_bright, R.color.file_dark);
		message = editor.open(MessageActivity.class);
		Editor.tapBeside(message);
		assertTrue(message.isFinishing());
	}
}
