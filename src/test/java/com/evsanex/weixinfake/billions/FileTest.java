/*
 * Tests the save and open dialogs against real files in the app's files directory. The editor
 * opens the dialog, the test types a name or taps a listed row, and the result comes back through
 * Editor.reply. Saves use the .sav suffix and bundled templates the .tpl suffix, and they are
 * listed in separate templates and saves groups. Failures are checked through the MessageActivity
 * started next by the editor or the dialog, identified by its message resource id.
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
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evsanex.weixinfake.billions.util.Util;

@RunWith(RobolectricTestRunner.class)
public class FileTest {
	/**
	 * Sets the name field directly; the tests rely on this to drive the list filtering and the
	 * file choice.
	 */
	private static void type(Activity files, String name) {
		((FileActivity) files).name.setText(name);
	}

	private static void okay(Activity files) {
		files.findViewById(R.id.okay).performClick();
	}

	/**
	 * Searches the templates and then the saves by displayed name. A null result means no row
	 * exists, which the dump test uses to show that a row is gone.
	 */
	private static FileActivity.Item item(Activity files, String name) {
		for (int group : new int[] { R.id.templates, R.id.saves })
			for (FileActivity.Item item : FileActivity.getItems((ViewGroup) files.findViewById(group)))
				if (item.name().equals(name))
					return item;
		return null;
	}

	/**
	 * Consumes the next started-for-result intent, so each call checks one message and fails if
	 * that intent is not for MessageActivity. A return of 0 means the extra is absent.
	 */
	private static int message(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getIntExtra(MessageActivity.MESSAGE, 0);
	}

	private static File file(Editor editor, String name) {
		return new File(editor.activity.getFilesDir(), name);
	}

	@Test
	public void saveWritesTheChat() throws Exception {
		Editor editor = new Editor(false);
		editor.click(R.id.fromText);
		((WeChatView.TextBubble) editor.bubble(0)).setText("hello");
		editor.click(R.id.save);
		SaveFileActivity save = editor.open(SaveFileActivity.class);
		assertEquals("Save", ((TextView) save.findViewById(R.id.title)).getText().toString());
		// Okay with an empty name must keep the dialog open.
		okay(save);
		assertFalse(save.isFinishing());
		// The slash and the angle brackets are dropped as they are typed, so "my/ch<at>" becomes
		// "mychat" and the file is mychat.sav.
		type(save, "my/ch<at>");
		assertEquals("mychat", save.name.getText().toString());
		okay(save);
		editor.reply(save);
		assertEquals(R.string.saved, message(editor.activity));
		WeChatView.Template template = FileActivity.load(file(editor, "mychat.sav"));
		assertEquals(1, template.getBubbleDatas().size());
		// A directory named broken.sav makes the next write fail, which must be reported as
		// save_failed.
		assertTrue(file(editor, "broken.sav").mkdir());
		editor.click(R.id.save);
		save = editor.open(SaveFileActivity.class);
		type(save, "broken");
		okay(save);
		editor.reply(save);
		assertEquals(R.string.save_failed, message(editor.activity));
	}

	@Test
	public void listFiltersByTypedName() {
		Editor editor = new Editor(false);
		assertTrue(Util.WholeFile.write(file(editor, "alpha.sav"), new byte[0]));
		assertTrue(Util.WholeFile.write(file(editor, "beta.sav"), new byte[0]));
		editor.click(R.id.save);
		SaveFileActivity save = editor.open(SaveFileActivity.class);
		View templateHeader = save.findViewById(R.id.templateHeader), saveHeader = save.findViewById(R.id.saveHeader);
		// Eight bundled templates are listed.
		assertEquals(8, ((ViewGroup) save.findViewById(R.id.templates)).getChildCount());
		// "alp" matches no template, so that header hides; beta's row hides and alpha's shows.
		type(save, "alp");
		assertEquals(View.GONE, templateHeader.getVisibility());
		assertEquals(View.VISIBLE, saveHeader.getVisibility());
		assertEquals(View.VISIBLE, item(save, "alpha").getView().getVisibility());
		assertEquals(View.GONE, item(save, "beta").getView().getVisibility());
		// Matching is case-sensitive, so "Alp" matches nothing and the saves header hides too.
		// Clearing the name shows everything again.
		type(save, "Alp");
		assertEquals(View.GONE, saveHeader.getVisibility());
		type(save, "");
		assertEquals(View.VISIBLE, templateHeader.getVisibility());
		assertEquals(View.VISIBLE, item(save, "beta").getView().getVisibility());
	}

	@Test
	public void openReplacesTheChat() throws Exception {
		Editor editor = new Editor(false);
		((EditText) editor.view(R.id.receiver)).setText("Kim");
		editor.click(R.id.fromText);
		editor.click(R.id.toVoice);
		// The saved chat holds a from-text and a to-voice bubble with receiver Kim. bad.sav holds
		// three bytes that must fail to read as a template.
		assertTrue(Util.WholeFile.write(file(editor, "two.sav"), Util.serialize(editor.weChatView().save())));
		assertTrue(Util.WholeFile.write(file(editor, "bad.sav"), new byte[] { 1, 2, 3 }));
		((EditText) editor.view(R.id.receiver)).setText("");
		// Clearing the receiver and adding a date makes the current chat differ, so the test can
		// see the open replace it.
		editor.click(R.id.date);
		editor.click(R.id.open);
		OpenFileActivity open = editor.open(OpenFileActivity.class);
		item(open, "two").getView().performClick();
		editor.reply(open);
		assertEquals(2, editor.chat().getChildCount());
		assertEquals(WeChatView.ToVoiceBubble.class, editor.bubble(1).getClass());
		assertEquals("Kim", ((TextView) editor.view(R.id.receiver)).getText().toString());
		editor.click(R.id.open);
		open = editor.open(OpenFileActivity.class);
		type(open, "bad");
		okay(open);
		editor.reply(open);
		// A failed read reports read_failed and leaves the chat as it was.
		assertEquals(R.string.read_failed, message(editor.activity));
		assertEquals(2, editor.chat().getChildCount());
	}

	@Test
	public void openChoosesExactOrSingleName() {
		Editor editor = new Editor(false);
		Util.WholeFile.write(file(editor, "chat.sav"), new byte[0]);
		Util.WholeFile.write(file(editor, "chat2.sav"), new byte[0]);
		editor.click(R.id.open);
		OpenFileActivity open = editor.open(OpenFileActivity.class);
		// Okay with no name starts nothing.
		okay(open);
		assertNull(shadowOf(open).getNextStartedActivityForResult());
		String[] names = { "ch", "zzz" };
		// "ch" matches both chat and chat2, and "zzz" matches nothing. In both cases no file is
		// chosen, file_not_exist is reported and the dialog stays open.
		for (String name : names) {
			type(open, name);
			okay(open);
			assertEquals(R.string.file_not_exist, message(open));
			assertFalse(open.isFinishing());
		}
		// The exact name wins even though "chat2" also contains it. "at2" matches only one file,
		// so that file is chosen.
		type(open, "chat");
		assertEquals(file(editor, "chat.sav"), open.selectedFile());
		type(open, "at2");
		assertEquals(file(editor, "chat2.sav"), open.selectedFile());
		// Templates are matched too: "Rock" alone matches Rocket, and okay returns Rocket.tpl in
		// the FILE extra.
		type(open, "Rock");
		okay(open);
		assertEquals(file(editor, "Rocket.tpl"), shadowOf(open).getResultIntent().getSerializableExtra(FileActivity.FILE));
	}

	@Test
	public void templatesAreWrittenOnceAndOpen() {
		Editor editor = new Editor(false);
		editor.click(R.id.open);
		OpenFileActivity open = editor.open(OpenFileActivity.class);
		String[] names = { "Rude", "Cheater", "Masked hero", "Rocket", "Declare", "Average size", "Toilet", "Pregnant" };
		// Opening the dialog is expected to have written all eight templates as .tpl files.
		for (String name : names)
			assertTrue(file(editor, name + ".tpl").exists());
		TextView description = (TextView) item(open, "Cheater").getView().findViewById(R.id.description);
		assertEquals("Who was that at the cafe with ...", description.getText().toString());
		description = (TextView) item(open, "Declare").getView().findViewById(R.id.description);
		assertEquals("I have something to tell you. ...", description.getText().toString());
		item(open, "Rocket").getView().performClick();
		editor.reply(open);
		// Rocket is expected to load nine bubbles, starting with the text "Where are you?".
		assertEquals(9, editor.chat().getChildCount());
		assertEquals("Where are you?", ((WeChatView.TextBubble) editor.bubble(0)).getText().getText().toString());
	}

	@Test
	public void dumpDeletesFileAndRowForGood() {
		Editor editor = new Editor(false);
		Util.WholeFile.write(file(editor, "old.sav"), new byte[0]);
		editor.click(R.id.open);
		OpenFileActivity open = editor.open(OpenFileActivity.class);
		// Dumping works the same for a template and a save: the file is deleted and its row
		// removed at once.
		for (String name : new String[] { "Rude", "old" }) {
			FileActivity.Item item = item(open, name);
			item.getView().findViewById(R.id.dump).performClick();
			assertFalse(item.getFile().exists());
			assertNull(item(open, name));
		}
		open.finish();
		editor.click(R.id.open);
		open = editor.open(OpenFileActivity.class);
		// Reopening must not rewrite the dumped template, which leaves seven rows.
		assertNull(item(open, "Rude"));
		assertEquals(7, ((ViewGroup) open.findViewById(R.id.templates)).getChildCount());
	}

	@Test
	public void everyBubbleKindSurvivesTheRoundTrip() {
		Editor editor = new Editor(false);
		WeChatView weChatView = editor.weChatView();
		((EditText) editor.view(R.id.receiver)).setText("Kim");
		editor.click(R.id.fromText);
		WeChatView.TextBubble text = editor.bubble(0);
		editor.click(R.id.add);
		text.getText().requestFocus();
		((ViewGroup) ((ViewGroup) editor.view(R.id.emojis)).getChildAt(0)).getChildAt(5).performClick();
		editor.click(R.id.toText);
		((WeChatView.TextBubble) editor.bubble(1)).setText("bye");
		editor.click(R.id.fromVoice);
		((WeChatView.VoiceBubble) editor.bubble(2)).length(12);
		editor.click(R.id.toVoice);
		editor.click(R.id.date);
		Calendar day = Calendar.getInstance();
		day.set(2020, Calendar.MARCH, 4, 5, 7);
		((WeChatView.DateBubble) editor.bubble(4)).setCalendar(day);
		// Image bubbles are added in code because their buttons are hidden.
		weChatView.add(weChatView.new FromImageBubble());
		weChatView.add(weChatView.new ToImageBubble());
		editor.click(R.id.emojiLeft);
		editor.click(R.id.emojiRight);
		Editor.idle();
		// The image file does not exist. The final assertion reads this cropper back from the
		// saved data rather than from a loaded picture.
		ImageCropDialogActivity.Cropper cropper = new ImageCropDialogActivity.Cropper(
				Uri.fromFile(file(editor, "missing.png")).toString(), 2, 1, 0, 0, 10, 10);
		((WeChatView.ImageBubble) editor.bubble(5)).load(cropper);
		File saved = file(editor, "all.sav");
		// The chat and the receiver are saved, cleared and loaded from the file, so every value
		// checked below must have come through serialization.
		assertTrue(Util.WholeFile.write(saved, Util.serialize(weChatView.save())));
		weChatView.clear();
		((EditText) editor.view(R.id.receiver)).setText("");
		weChatView.load(FileActivity.load(saved));
		Editor.idle();
		Class<?>[] kinds = { WeChatView.FromTextBubble.class, WeChatView.ToTextBubble.class,
				WeChatView.FromVoiceBubble.class, WeChatView.ToVoiceBubble.class, WeChatView.DateBubble.class,
				WeChatView.FromImageBubble.class, WeChatView.ToImageBubble.class, WeChatView.FromEmojiBubble.class,
				WeChatView.ToEmojiBubble.class };
		assertEquals(kinds.length, editor.chat().getChildCount());
		for (int i = 0; i < kinds.length; i++)
			assertSame(kinds[i], editor.bubble(i).getClass());
		assertEquals("Kim", ((TextView) editor.view(R.id.receiver)).getText().toString());
		Spanned emoji = ((WeChatView.TextBubble) editor.bubble(0)).getText().getText();
		assertEquals("5", emoji.toString());
		assertEquals(1, emoji.getSpans(0, 1, ImageSpan.class).length);
		assertEquals("bye", ((WeChatView.TextBubble) editor.bubble(1)).getText().getText().toString());
		assertEquals(12, ((WeChatView.VoiceBubble) editor.bubble(2)).length());
		// The to-voice bubble was never set, so it carries the default of one second.
		assertEquals(1, ((WeChatView.VoiceBubble) editor.bubble(3)).length());
		WeChatView.DateBubble date = editor.bubble(4);
		assertEquals(day.getTime(), date.getCalendar().getTime());
		// The date text joins the day, the part of day and the time. The time's own leading space
		// separates it from the part.
		assertEquals("2020-03-04 Dawn 5:07", date.getDateText().getText().toString());
		assertEquals(1, ((ImageCropDialogActivity.Cropper) weChatView.save().getBubbleDatas().toArray(
				new WeChatView.Template.BubbleData[0])[5].getSerializables().peek()).getRotated());
	}
}
