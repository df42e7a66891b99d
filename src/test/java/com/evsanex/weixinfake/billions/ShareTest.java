/*
 * Tests sharing a chat: capturing it into a PNG in the public Pictures directory and opening the
 * preview, the messages for absent storage or no free file name, the preview's image, chooser and
 * share count, when the rate prompt comes, and the empty ad areas on file screens. The taken
 * helper fills in file names in advance to steer which counter a capture gets, and preview writes
 * a 400 x 300 PNG into the cache and launches the preview on it. Simulated time is advanced with
 * Editor.idleFor so that delayed steps such as the capture and the chooser run.
 */
package com.evsanex.weixinfake.billions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
	private static File pictures() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}

	/** Creates the given counters of each name the capture may take in the coming seconds. */
	private static void taken(int... counters) throws Exception {
		pictures().mkdirs();
		Calendar time = Calendar.getInstance();
		for (int second = 0; second < 10; second++, time.add(Calendar.SECOND, 1))
			for (int counter : counters)
				new File(pictures(), new SimpleDateFormat("yyyyMMdd_kkmmss_").format(time.getTime()) + counter + ".png").createNewFile();
	}

	/**
	 * Reads the MESSAGE extra of the next activity the app started for a result.
	 */
	private static int message(Activity activity) {
		return shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra(MessageActivity.MESSAGE, 0);
	}

	@Test
	public void shareCapturesTheChatAndOpensThePreview() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		taken(1);
		Editor editor = new Editor(false);
		editor.click(R.id.fromText);
		EditText text = ((WeChatView.TextBubble) editor.bubble(0)).getText();
		// The progress view is the second child of the content view's first child.
		View progress = ((ViewGroup) ((ViewGroup) editor.view(android.R.id.content)).getChildAt(0)).getChildAt(1);
		editor.click(R.id.share);
		// While the capture runs, progress shows, the panel hides, no bubble has focus and the
		// text cursor is hidden; afterwards progress hides and the cursor shows again.
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(View.GONE, editor.view(R.id.panel).getVisibility());
		assertNull(editor.weChatView().focus());
		assertFalse(text.isCursorVisible());
		Editor.idleFor(2000);
		Intent preview = shadowOf(editor.activity).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		File file = new File(((Uri) preview.getParcelableExtra(PreviewActivity.URI)).getPath());
		assertEquals(pictures(), file.getParentFile());
		// taken(1) used counter 1 for these seconds, so the capture took counter 2.
		assertTrue(file.getName(), file.getName().matches("\\d{8}_\\d{6}_2\\.png"));
		assertTrue(file.length() > 0);
		assertEquals(View.GONE, progress.getVisibility());
		assertTrue(text.isCursorVisible());
	}

	@Test
	public void shareWithoutStorageOrFreeNameShowsAMessage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Editor editor = new Editor(false);
		editor.click(R.id.share);
		// With storage removed, the message comes at once and nothing is written to Pictures.
		assertEquals(R.string.external_absent, message(editor.activity));
		Editor.idleFor(2000);
		assertFalse(pictures().exists() && pictures().list().length > 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With counters 1 through 19 all taken, the capture fails with capture_fail.
		taken(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19);
		editor.click(R.id.share);
		Editor.idleFor(2000);
		assertEquals(R.string.capture_fail, message(editor.activity));
	}

	private static ActivityController<PreviewActivity> preview(String name) throws Exception {
		Uri uri = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), name));
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(uri.getPath())) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Robolectric.buildActivity(PreviewActivity.class, new Intent().putExtra(PreviewActivity.URI, uri)).setup();
	}

	@Test
	public void previewShowsThePictureThenTheShareChooser() throws Exception {
		ActivityController<PreviewActivity> controller = preview("shot.png");
		PreviewActivity preview = controller.get();
		Editor.idleFor(500);
		ImageView image = (ImageView) preview.findViewById(R.id.preview);
		// The shown bitmap is no wider than the 400-pixel source.
		assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() <= 400);
		assertTrue(((TextView) preview.findViewById(R.id.filePath)).getText().toString().endsWith("shot.png"));
		assertEquals(0, ((ViewGroup) preview.findViewById(R.id.advertisement)).getChildCount());
		// After a further second, the preview opens the share chooser by itself and raises the
		// share count from 0 to 1.
		Editor.idleFor(1000);
		Intent chooser = shadowOf(preview).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(preview.getString(R.string.share_via), chooser.getStringExtra(Intent.EXTRA_TITLE).toString());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(preview.getIntent().getParcelableExtra(PreviewActivity.URI), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(1, Site.setting().getInt(PreviewActivity.SHARE_COUNT, 0));
		preview.findViewById(R.id.okay).performClick();
		assertTrue(preview.isFinishing());
	}

	@Test
	public void ratePromptComesOnEveryEighthShareUpToThree() throws Exception {
		// The first address uses the market scheme and the second uses http; only http gets a
		// registered handler below.
		Site.setting().edit().putString(PreviewActivity.RATE_ADDRESSES, "market://details?id=a\nhttp://example.org/a").commit();
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		ComponentName browser = new ComponentName("org.example", "org.example.Browser");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
		// Each preset count is the share before the preview, so shares 8, 16 and 24 prompt, while
		// share 7 and share 32, a fourth multiple of eight, do not.
		int[] counts = { 6, 7, 15, 23, 31 };
		boolean[] asked = { false, true, true, true, false };
		for (int i = 0; i < counts.length; i++) {
			// Starts are not checked for a handler while the preview runs, and the loop drains
			// every start queued so far.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
			Site.setting().edit().putInt(PreviewActivity.SHARE_COUNT, counts[i]).commit();
			ActivityController<PreviewActivity> controller = preview("rate.png");
			Editor.idleFor(1500);
			while (shadowOf(controller.get()).getNextStartedActivityForResult() != null)
				shadowOf(controller.get()).getNextStartedActivity();
			// With checking back on, the prompt is looked for once the activity comes back through
			// restart and resume.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			controller.pause().stop().restart().start().resume();
			ShadowActivity.IntentForResult next = shadowOf(controller.get()).getNextStartedActivityForResult();
			Intent confirm = next != null ? next.intent : null;
			assertEquals("share " + (counts[i] + 1), asked[i], confirm != null);
			if (confirm == null)
				continue;
			assertEquals(R.string.rate, confirm.getIntExtra(ConfirmDialogActivity.MESSAGE, 0));
			assertEquals(R.color.preview_bright, confirm.getIntExtra(ConfirmDialogActivity.BRIGHT_COLOR, 0));
			ConfirmDialogActivity dialog = Robolectric.buildActivity(ConfirmDialogActivity.class, confirm).setup().get();
			// The prompt for share 8 is declined; the later ones are accepted.
			dialog.findViewById(i == 1 ? R.id.cancel : R.id.okay).performClick();
			// The dialog's result is handed back to the preview by hand.
			shadowOf(controller.get()).receiveResult(confirm, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
			assertEquals(i > 1, Site.setting().getBoolean(PreviewActivity.RATED, false));
			if (i > 1) {
				// Only the http address has a handler, so it is the one opened; RATED is then
				// cleared before the next round.
				assertEquals(Uri.parse("http://example.org/a"), shadowOf(controller.get()).getNextStartedActivity().getData());
				Site.setting().edit().remove(PreviewActivity.RATED).commit();
			}
		}
	}

	@Test
	public void fileScreensEmptyTheirAdArea() {
		Editor editor = new Editor(false);
		editor.click(R.id.open);
		OpenFileActivity open = editor.open(OpenFileActivity.class);
		assertNotNull(open.findViewById(R.id.advertisement));
		// The open-file screen has an advertisement area but no views inside it.
		assertEquals(0, ((ViewGroup) open.findViewById(R.id.advertisement)).getChildCount());
	}
}
