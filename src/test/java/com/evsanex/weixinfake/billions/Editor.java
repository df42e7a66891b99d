package com.evsanex.weixinfake.billions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.robolectric.Robolectric;

/** Test helpers: the launched editor, its bubbles, and the dialogs it opens for a result. */
public class Editor {
	public final WeChatedActivity activity;
	private Intent started;

	public Editor(boolean tutorial) {
		Site.setting().edit().putBoolean(WeChatedActivity.TUTORIAL, tutorial).commit();
		activity = Robolectric.setupActivity(WeChatedActivity.class);
	}

	public <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	public WeChatView weChatView() {
		return (WeChatView) ((ViewGroup) view(R.id.container)).getChildAt(0).getTag();
	}

	public ViewGroup chat() {
		return view(R.id.chat);
	}

	@SuppressWarnings("unchecked")
	public <T extends WeChatView.Bubble> T bubble(int index) {
		return (T) chat().getChildAt(index).getTag();
	}

	public void click(int id) {
		view(id).performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long milliseconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	/** Starts the activity the editor asked for a result, as the phone would. */
	public <T extends Activity> T open(Class<T> type) {
		started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(new ComponentName(activity, type), started.getComponent());
		return Robolectric.buildActivity(type, started).setup().get();
	}

	/** Plays the picture chooser the editor opened: it hands back the address, or nothing for null. */
	public void choose(Uri picture) {
		started = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
		assertEquals("image/*", target.getType());
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(picture));
		idle();
	}

	/** Hands the finished activity's result back to the editor. */
	public void reply(Activity finished) {
		shadowOf(activity).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** A tap on the background beside a dialog's box. */
	public static void tapBeside(Activity dialog) {
		((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
	}
}
