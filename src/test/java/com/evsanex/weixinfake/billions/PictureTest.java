/*
 * Tests choosing and cropping pictures for avatars, image bubbles and the chat background, the
 * crop dialog's gestures and rotation, Image.sampleSize, and the settings dialog. The helpers
 * write a red-and-blue test picture into the cache, read bitmaps out of image views, read
 * Cropper's private ints by reflection, press okay to get the Cropper the dialog returns, and
 * build multi-pointer touch events. The Editor helper carries each flow from the main screen: a
 * click starts a picker, choose supplies a picture, open returns the crop or settings dialog that
 * was started, and reply hands that dialog's result back. Checks on colors and sizes rest on the
 * known halves of the test picture.
 */
package com.evsanex.weixinfake.billions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.evsanex.weixinfake.billions.util.Image;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest {
	/** A picture whose left half is red and right half blue. */
	private static Uri picture(Activity activity, String name, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.RED);
		// The clip restricts the next fill to the right half; for a width of 200 the blue starts
		// at x = 100.
		canvas.clipRect(width / 2, 0, width, height);
		canvas.drawColor(Color.BLUE);
		File file = new File(activity.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The encoder follows the file extension: ".png" names give PNG data and any other
			// name gives JPEG.
			bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		}
		return Uri.fromFile(file);
	}

	private static Bitmap bitmap(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/**
	 * Reads a private int field declared on Cropper; a wrong name throws NoSuchFieldException.
	 */
	private static int field(Object cropper, String name) throws Exception {
		Field field = ImageCropDialogActivity.Cropper.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(cropper);
	}

	/**
	 * Pressing okay sets the dialog's result, and the Cropper comes back as a Serializable extra
	 * of the result intent.
	 */
	private static ImageCropDialogActivity.Cropper crop(ImageCropDialogActivity dialog) {
		dialog.findViewById(R.id.okay).performClick();
		return (ImageCropDialogActivity.Cropper) shadowOf(dialog).getResultIntent().getSerializableExtra(ImageCropDialogActivity.CROPPER);
	}

	private static View cropperView(Activity dialog) {
		return ((ViewGroup) dialog.findViewById(R.id.container)).getChildAt(0);
	}

	/**
	 * Builds one pointer per x value, with ids 0 to n-1 and every pointer at y = 50, so a single
	 * event can carry a two-finger pinch.
	 */
	private static void touch(View view, int action, float... xs) {
		int count = xs.length;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 50;
		}
		// Moves the clock 20 ms forward before each event so that successive events carry
		// increasing times.
		Editor.idleFor(20);
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now - 100, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void avatarIsCroppedForEveryBubbleOfItsSide() throws Exception {
		Editor editor = new Editor(false);
		editor.click(R.id.fromText);
		editor.click(R.id.toText);
		editor.click(R.id.fromVoice);
		WeChatView.AvatarBubble bubble = editor.bubble(0);
		bubble.getAvatar().performClick();
		Uri uri = picture(editor.activity, "face.png", 200, 100);
		editor.choose(uri);
		ImageCropDialogActivity dialog = editor.open(ImageCropDialogActivity.class);
		// The crop dialog is asked for an output exactly as wide as the avatar view.
		assertEquals(bubble.getAvatar().getWidth(), dialog.getIntent().getIntExtra(ImageCropDialogActivity.OUTPUT_WIDTH, 0));
		assertNotNull(cropperView(dialog));
		dialog.findViewById(R.id.okay).performClick();
		editor.reply(dialog);
		Bitmap avatar = bitmap(bubble.getAvatar());
		// The 200 x 100 picture ends up 40 wide; its corner is transparent, and red at x = 10 and
		// blue at x = 30 show that the crop covers both halves, on either side of the middle.
		assertEquals(40, avatar.getWidth());
		assertEquals(0, Color.alpha(avatar.getPixel(0, 0)));
		assertEquals(Color.RED, avatar.getPixel(10, 20));
		assertEquals(Color.BLUE, avatar.getPixel(30, 20));
		// All from-side bubbles share one Bitmap instance, including a from bubble added
		// afterwards.
		assertSame(avatar, bitmap(((WeChatView.AvatarBubble) editor.bubble(2)).getAvatar()));
		assertNull(((WeChatView.AvatarBubble) editor.bubble(1)).getAvatar().getDrawable());
		editor.click(R.id.fromText);
		assertSame(avatar, bitmap(((WeChatView.AvatarBubble) editor.bubble(3)).getAvatar()));
		// A long click clears the avatar on every from-side bubble, including bubble 3.
		bubble.getAvatar().performLongClick();
		assertNull(bubble.getAvatar().getDrawable());
		assertNull(((WeChatView.AvatarBubble) editor.bubble(3)).getAvatar().getDrawable());
		bubble.getAvatar().performClick();
		editor.choose(uri);
		dialog = editor.open(ImageCropDialogActivity.class);
		dialog.findViewById(R.id.okay).performClick();
		// Deleting the file after okay but before the reply makes loading fail, so the not-found
		// drawable is shown.
		assertTrue(new File(uri.getPath()).delete());
		editor.reply(dialog);
		assertEquals(R.drawable.image_not_found, shadowOf(bubble.getAvatar().getDrawable()).getCreatedFromResId());
		bubble.getAvatar().performClick();
		// Choosing with no picture leaves the avatar without a drawable, replacing the not-found
		// image.
		editor.choose(null);
		assertNull(bubble.getAvatar().getDrawable());
	}

	@Test
	public void cropFrameMovesScalesAndRotates() throws Exception {
		Editor editor = new Editor(false);
		// A 200 x 100 picture with a square 60 x 60 output.
		Intent intent = new Intent().putExtra(ImageCropDialogActivity.URI, picture(editor.activity, "wide.png", 200, 100))
				.putExtra(ImageCropDialogActivity.OUTPUT_WIDTH, 60).putExtra(ImageCropDialogActivity.OUTPUT_HEIGHT, 60);
		ImageCropDialogActivity dialog = Robolectric.buildActivity(ImageCropDialogActivity.class, intent).setup().get();
		View view = cropperView(dialog);
		// A one-finger drag from x = 100 to 140 and then to 300.
		touch(view, MotionEvent.ACTION_DOWN, 100);
		touch(view, MotionEvent.ACTION_MOVE, 140);
		touch(view, MotionEvent.ACTION_MOVE, 300);
		touch(view, MotionEvent.ACTION_UP, 300);
		touch(view, MotionEvent.ACTION_DOWN, -150);
		// The pointer index in the shifted bits marks pointer 1 as the finger going down; the
		// pinch then brings the fingers from 600 px apart down to 280.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -150, 450);
		touch(view, MotionEvent.ACTION_MOVE, -130, 430);
		touch(view, MotionEvent.ACTION_MOVE, 10, 290);
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 290);
		touch(view, MotionEvent.ACTION_UP, 10);
		ImageCropDialogActivity.Cropper cropper = crop(dialog);
		// After the drag and the pinch, the square frame is 50 x 50 and starts at x = 125.
		assertEquals(50, field(cropper, "width"));
		assertEquals(50, field(cropper, "height"));
		assertEquals(125, field(cropper, "x"));
		// With output 120 x 60, a 2:1 ratio matching the picture, the frame grows to the full
		// 200-pixel width.
		dialog = Robolectric.buildActivity(ImageCropDialogActivity.class,
				intent.putExtra(ImageCropDialogActivity.OUTPUT_WIDTH, 120)).setup().get();
		assertEquals(200, field(crop(dialog), "width"));
		// Reuses the intent, which still asks for 120 x 60.
		dialog = Robolectric.buildActivity(ImageCropDialogActivity.class, intent).setup().get();
		dialog.findViewById(R.id.rotate).performClick();
		cropper = crop(dialog);
		// After one rotation the frame is 100 x 200, the size of the turned picture.
		assertEquals(1, cropper.getRotated());
		assertEquals(100, field(cropper, "width"));
		assertEquals(200, field(cropper, "height"));
		// Requested at 10 x 20, the turned picture has its red half on top and its blue half
		// below.
		Bitmap turned = cropper.bitmap(dialog.getContentResolver(), new Point(10, 20));
		assertEquals(Color.RED, turned.getPixel(5, 2));
		assertEquals(Color.BLUE, turned.getPixel(5, 17));
	}

	@Test
	public void imageBubblesShowTheCroppedPictureAtTheAllowedSize() throws Exception {
		Editor editor = new Editor(false);
		WeChatView weChatView = editor.weChatView();
		weChatView.add(weChatView.new FromImageBubble());
		editor.click(R.id.emojiRight);
		Uri uri = picture(editor.activity, "large.jpg", 1200, 800);
		// Each bubble asks for its own width limit, and the height keeps the 3:2 ratio of the 1200
		// x 800 picture: 150 gives 100, and 200 gives 133 by integer division.
		int[] limits = { 150, 200 };
		for (int i = 0; i < limits.length; i++) {
			WeChatView.ImageBubble bubble = editor.bubble(i);
			ImageView image = (ImageView) bubble.getBody().findViewById(R.id.image);
			image.performClick();
			editor.choose(uri);
			ImageCropDialogActivity dialog = editor.open(ImageCropDialogActivity.class);
			assertEquals(limits[i], dialog.getIntent().getIntExtra(ImageCropDialogActivity.OUTPUT_WIDTH, 0));
			assertEquals(limits[i] * 2 / 3, dialog.getIntent().getIntExtra(ImageCropDialogActivity.OUTPUT_HEIGHT, 0));
			dialog.findViewById(R.id.okay).performClick();
			editor.reply(dialog);
			Bitmap shown = bitmap(image);
			assertEquals(limits[i], shown.getWidth());
			// The first bubble's corner pixel is transparent and the second's is opaque, though
			// both use the same JPEG.
			assertEquals(i == 0 ? 0 : 255, Color.alpha(shown.getPixel(0, 0)));
		}
		weChatView.add(weChatView.new ToImageBubble());
		Editor.idle();
		((WeChatView.ImageBubble) editor.bubble(2)).getBody().findViewById(R.id.image).performClick();
		// The 100 x 50 picture is requested at its own size.
		editor.choose(picture(editor.activity, "small.png", 100, 50));
		ImageCropDialogActivity dialog = editor.open(ImageCropDialogActivity.class);
		assertEquals(100, dialog.getIntent().getIntExtra(ImageCropDialogActivity.OUTPUT_WIDTH, 0));
		assertEquals(50, dialog.getIntent().getIntExtra(ImageCropDialogActivity.OUTPUT_HEIGHT, 0));
	}

	@Test
	public void sampleSizeTakesTheLargerRatio() {
		// For 1000 x 700, the ratios are 4000 / 1000 = 4 and 3000 / 700 ≈ 4.3, so the larger gives
		// 4; a picture smaller than the target gives 1.
		assertEquals(12, Image.sampleSize(new Point(4000, 3000), new Point(1000, 1000), 1000000));
		assertEquals(4, Image.sampleSize(new Point(4000, 3000), new Point(1000, 700), 100000000));
		assertEquals(1, Image.sampleSize(new Point(100, 100), new Point(1000, 1000), 1000000));
	}

	@Test
	public void settingDialogAppliesItsChoices() throws Exception {
		Editor editor = new Editor(false);
		// A stored identity is what makes the introduce entry visible in the dialog.
		Site.setting().edit().putString("identity", "10001").commit();
		editor.click(R.id.date);
		editor.click(R.id.setting);
		SettingDialogActivity dialog = editor.open(SettingDialogActivity.class);
		TextView date = (TextView) dialog.findViewById(R.id.date), time = (TextView) dialog.findViewById(R.id.time);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.introduce).getVisibility());
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.tutorial_tick).getVisibility());
		// One click each switches to the formats asserted below: month-first dates and 24-hour "
		// HH:mm" times.
		date.performClick();
		time.performClick();
		assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date()), date.getText().toString());
		assertEquals(new SimpleDateFormat(" HH:mm").format(new Date()), time.getText().toString());
		dialog.findViewById(R.id.tutorial).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.tutorial_tick).getVisibility());
		dialog.findViewById(R.id.introduce).performClick();
		assertEquals(IntroduceActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
		ImageView background = (ImageView) dialog.findViewById(R.id.background);
		background.performClick();
		// The background picker is started for a result; the test answers it with an 80 x 60
		// picture.
		Intent chooser = shadowOf(dialog).getNextStartedActivityForResult().intent;
		shadowOf(dialog).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture(dialog, "wall.png", 80, 60)));
		Editor.idle();
		assertNotNull(background.getDrawable());
		// Okay applies the choices: the main screen's background, the stored date and hour
		// formats, the tutorial flag and the date bubble's text.
		dialog.findViewById(R.id.okay).performClick();
		editor.reply(dialog);
		assertNotNull(((ImageView) editor.view(R.id.background)).getDrawable());
		assertEquals("MM/dd/yyyy", Site.setting().getString("dateFormat", null));
		assertEquals("HH", Site.setting().getString("hourFormat", null));
		assertTrue(Site.setting().getBoolean(WeChatedActivity.TUTORIAL, false));
		String shown = ((WeChatView.DateBubble) editor.bubble(0)).getDateText().getText().toString();
		assertTrue(shown, shown.endsWith(new SimpleDateFormat(" HH:mm").format(new Date())));
		editor.click(R.id.setting);
		dialog = editor.open(SettingDialogActivity.class);
		// On the second visit the changes are made and then cancelled, so the stored format and
		// the earlier background stay.
		dialog.findViewById(R.id.date).performClick();
		dialog.findViewById(R.id.background).performClick();
		chooser = shadowOf(dialog).getNextStartedActivityForResult().intent;
		// A missing file leaves the dialog's background without a drawable.
		shadowOf(dialog).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("none.png"))));
		Editor.idle();
		assertNull(((ImageView) dialog.findViewById(R.id.background)).getDrawable());
		dialog.findViewById(R.id.cancel).performClick();
		editor.reply(dialog);
		assertEquals("MM/dd/yyyy", Site.setting().getString("dateFormat", null));
		assertNotNull(((ImageView) editor.view(R.id.background)).getDrawable());
		// Without an identity the introduce entry is gone, and the dialog still opens normally.
		Site.setting().edit().remove("identity").commit();
		editor.click(R.id.setting);
		dialog = editor.open(SettingDialogActivity.class);
		assertEquals(View.GONE, dialog.findViewById(R.id.introduce).getVisibility());
		assertFalse(dialog.isFinishing());
	}
}
