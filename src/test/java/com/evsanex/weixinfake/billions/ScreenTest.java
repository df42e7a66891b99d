/*
 * Checks layout on Robolectric's default phone with real text measuring. The emoji grid must fit
 * its width at the icons' natural size. The panel's labels must wrap only at spaces, and turning
 * on the introduced setting may grow the panel by one text line at most. A date value eight days
 * back must fit on one line, and the confirm box must be 280 dp wide.
 */
package com.evsanex.weixinfake.billions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The screens on Robolectric's default phone, 320 x 470 dp at mdpi, with real text measures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest {
	/** Asserts that each label shown in the group breaks between words only, and returns the most lines. */
	private static int wholeWords(ViewGroup group) {
		// Invisible and gone labels are skipped, but nested groups are searched whatever their
		// visibility.
		int lines = 0;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup)
				lines = Math.max(lines, wholeWords((ViewGroup) child));
			else if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
				Layout layout = ((TextView) child).getLayout();
				// The last line may end anywhere; each earlier line must end just after a space.
				for (int line = 0; line < layout.getLineCount() - 1; line++)
					assertEquals(' ', layout.getText().charAt(layout.getLineEnd(line) - 1));
				lines = Math.max(lines, layout.getLineCount());
			}
		}
		return lines;
	}

	@Test
	public void screensFitTheDefaultPhone() {
		Editor editor = new Editor(false);
		editor.click(R.id.add);
		ViewGroup emojis = editor.view(R.id.emojis);
		for (int row = 0; row < emojis.getChildCount(); row++) {
			// Child 12, the thirteenth icon, is the last in its row; it must keep its drawable's
			// intrinsic width and end inside the grid.
			ImageView last = (ImageView) ((ViewGroup) emojis.getChildAt(row)).getChildAt(12);
			assertEquals(last.getDrawable().getIntrinsicWidth(), last.getWidth());
			assertTrue(last.getRight() <= emojis.getWidth());
		}
		ViewGroup panel = editor.view(R.id.panel);
		int lines = wholeWords(panel), height = panel.getHeight();
		// A second editor created after the flag is set is compared with the first panel's line
		// count and height.
		Site.setting().edit().putBoolean("introduced", true).commit();
		ViewGroup shown = new Editor(false).view(R.id.panel);
		assertTrue(wholeWords(shown) <= lines + 1);
		// The extra height may be at most one line height of the share label.
		assertTrue(shown.getHeight() - height <= ((TextView) shown.findViewById(R.id.share)).getLineHeight());

		editor.click(R.id.date);
		WeChatView.DateBubble date = editor.bubble(0);
		Calendar day = Calendar.getInstance();
		// Moves the date bubble eight days back before opening its value dialog.
		day.add(Calendar.DATE, -8);
		date.setCalendar(day);
		date.getDateText().performClick();
		TextView dateValue = editor.open(DateValueDialogActivity.class).findViewById(R.id.date);
		assertEquals(1, dateValue.getLineCount());
		editor.click(R.id.dump);
		View confirmBox = editor.open(ConfirmDialogActivity.class).findViewById(R.id.confirmBox);
		// 280 dp is converted to pixels with the display density and rounded, as layout does.
		assertEquals(Math.round(280 * editor.activity.getResources().getDisplayMetrics().density), confirmBox.getWidth());
	}
}
