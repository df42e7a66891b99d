/*
 * Builds an editable mock chat screen: a scrollable column of message rows (date stamps, text,
 * voice, image and emoji, each sent from one side or the other), an input bar and an emoji picker.
 * Each row inflates its own layout and tags its root view with itself, so the chat container's
 * children are the only list of rows, and only the focused row shows its move-up, move-down and
 * delete controls. Edits that need a picker are queued as DialogActivity requests, whose getIntent
 * starts an activity and whose response applies the result. save walks the rows into a
 * serializable Template of class plus ordered values, and load clears the chat and rebuilds rows
 * that poll those values back in the same order. Avatars are shared per direction through two
 * fields, and date text is built from patterns kept in shared preferences.
 */
package com.evsanex.weixinfake.billions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evsanex.weixinfake.billions.util.Image;
import com.evsanex.weixinfake.billions.util.Linq;
import com.evsanex.weixinfake.billions.util.Matrix;
import com.evsanex.weixinfake.billions.util.Util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeChatView implements View.OnClickListener, View.OnFocusChangeListener
{
	public final View getView() { return view; }
	public final EditText getReceiverText() { return receiverText; }
	public final Emoji getEmoji() { return emoji; }
	private final WeChatedActivity weChatedActivity;
	private final View view;
	private final View backButton;
	private final EditText receiverText;
	private final ImageView backgroundImage;
	private final ScrollView scroll;
	private final ViewGroup chat;
	private final ImageView voiceButton;
	private final Button voiceRecord;
	private final ImageView addButton;
	private final Emoji emoji;
	private final ImageView keyboardButton;
	private final ViewGroup keyboardText;
	private final EditText keyboardTextBox;

	/**
	 * Queue of dialog requests; every picker opened by a row or by the back button goes through
	 * offer on this one queue.
	 */
	private final DialogActivity.Queue dialogs;
	public DialogActivity.Queue getDialogs() { return dialogs; }

	/**
	 * Inflates the chat layout, tags its root with this object and wires the controls; the emoji
	 * box starts hidden and the input bar starts in keyboard mode, so the text row shows and the
	 * record button is gone.
	 */
	public WeChatView(WeChatedActivity weChatedActivity)
	{
		super();

		this.weChatedActivity = weChatedActivity;
		this.view = View.inflate(weChatedActivity, R.layout.wechat, null);
		this.view.setTag(this);

		this.backButton = clickable(this.view.findViewById(R.id.back));
		this.receiverText = (EditText)this.view.findViewById(R.id.receiver);
		this.backgroundImage = (ImageView)this.view.findViewById(R.id.background);
		this.scroll = (ScrollView)this.view.findViewById(R.id.scroll);
		this.chat = (ViewGroup)this.view.findViewById(R.id.chat);

		this.voiceButton = clickable((ImageView)this.view.findViewById(R.id.voice_button));
		this.voiceRecord = (Button)this.view.findViewById(R.id.voice);

		this.addButton = clickable((ImageView)this.view.findViewById(R.id.add));

		this.emoji = new Emoji((ViewGroup)this.view.findViewById(R.id.emojiBox));
		this.emoji.menu(SwitchMode.OFF);

		this.keyboardButton = clickable((ImageView)this.view.findViewById(R.id.keyboard_button));
		this.keyboardText = (ViewGroup)this.view.findViewById(R.id.text);
		this.keyboardTextBox = (EditText)this.view.findViewById(R.id.textBox);
		// The text box clears row selection when it gains focus, and it is made emoji-capable so
		// that emoji taps with no focused field land here.
		this.keyboardTextBox.setOnFocusChangeListener(this);
		this.emoji.emojiable(this.keyboardTextBox);

		setMode(InputMode.KEYBOARD);

		this.dialogs = new DialogActivity.Queue(this.weChatedActivity);
	}

	/**
	 * Every row body is added full width and content height, both on add and when moved up or
	 * down.
	 */
	private static LinearLayout.LayoutParams bubbleLayout()
	{
		return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Reports whether v or any descendant holds focus, searching children depth first and stopping
	 * at the first hit; rows use it so that focus moving between their own fields keeps their
	 * controls shown.
	 */
	private static boolean focused(View v)
	{
		final boolean result;
		if (v.isFocused())
		{
			result = true;
		}
		else if (v instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup)v;
			final int len = g.getChildCount();
			int i = 0;
			boolean f = false;
			while (i < len)
			{
				f = focused(g.getChildAt(i));
				if (f) break;
				i = i + 1;
			}
			result = f;
		}
		else
		{
			result = false;
		}
		return result;
	}

	/**
	 * Returns a new s.x by s.y bitmap holding b scaled to fit and clipped to corners of radius r.
	 * It paints an opaque rounded rectangle first, then draws b with SRC_IN so only pixels inside
	 * that shape take b's colour. b is recycled here, so callers must not use it afterwards.
	 */
	public static Bitmap roundCorner(Bitmap b, Point s, float r)
	{
		Bitmap o = Image.Management.add(Bitmap.createBitmap(s.x, s.y, Bitmap.Config.ARGB_8888));

		Canvas c = new Canvas(o);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		final RectF border = new RectF(0.0f, 0.0f, o.getWidth(), o.getHeight());
		c.drawRoundRect(border, r, r, p);

		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		final Rect rs = new Rect(0, 0, b.getWidth(), b.getHeight());
		final Rect rd = new Rect(0, 0, o.getWidth(), o.getHeight());
		c.drawBitmap(b, rs, rd, p);

		b.recycle();

		return o;
	}

	/**
	 * Registers this object as the click listener and returns v unchanged, so a lookup can be
	 * wrapped inline in a field assignment.
	 */
	protected <Type extends View> Type clickable(Type v)
	{
		v.setOnClickListener(this);
		return v;
	}

	/**
	 * Appends the row at the bottom and recomputes which move arrows show, then posts a
	 * scroll-and-select step; posting defers it until after this call returns, so it acts on a
	 * chat that already holds the new row.
	 */
	public void add(Bubble b)
	{
		chat.addView(b.getBody(), bubbleLayout());
		retifyControls();
		handler.post(new ScrollDownFocus(b));
	}

	private class ScrollDownFocus implements Runnable
	{
		private final Bubble bubble;
		public ScrollDownFocus(Bubble b)
		{
			super();
			bubble = b;
		}
		@Override
		public void run()
		{
			// With a null bubble only the scroll happens.
			scroll.fullScroll(ScrollView.FOCUS_DOWN);
			if (bubble != null)
			{
				focus(bubble);
			}
		}
	}

	/**
	 * Builds the row list from the chat container's children in display order by reading each
	 * child's tag, which the Bubble constructor sets. The result is a snapshot, so callers may
	 * remove rows while iterating it.
	 */
	private Bubble[] get()
	{
		List<Bubble> bs = new LinkedList<Bubble>();
		final int len = chat.getChildCount();
		int i = 0;
		while (i < len)
		{
			View b = chat.getChildAt(i);
			Bubble bubble = (Bubble)b.getTag();
			bs.add(bubble);

			i = i + 1;
		}
		return bs.toArray(new Bubble[0]);
	}

	/**
	 * Detaches the body and refreshes the arrows of the remaining rows; image and emoji rows also
	 * release their bitmap.
	 */
	private void remove(Bubble b)
	{
		View v = b.getBody();
		chat.removeView(v);
		retifyControls();
		if (b instanceof ImageBubble)
		{
			ImageBubble i = (ImageBubble)b;
			i.dispose();
		}
	}

	/**
	 * Removes every row; iterating the snapshot from get keeps removals from skipping children.
	 */
	public void clear()
	{
		for (Bubble b : get())
		{
			remove(b);
		}
	}

	/**
	 * Shows the up arrow on every row but the first and the down arrow on every row but the last.
	 * With three rows the first shows only down, the middle both and the last only up; a lone row
	 * shows neither.
	 */
	private void retifyControls()
	{
		Bubble[] bs = get();
		int i = 0;
		while (i < bs.length)
		{
			Bubble b = bs[i];
			b.up.setVisibility(i > 0 ? View.VISIBLE : View.GONE);
			b.down.setVisibility((i + 1) < bs.length ? View.VISIBLE : View.GONE);

			i = i + 1;
		}
	}

	/**
	 * Returns the first row, top to bottom, whose control group is not gone, which after
	 * focus(Bubble) is the selected one; returns null when none is selected.
	 */
	public Bubble focus()
	{
		Bubble r = null;
		for (Bubble b : get())
		{
			if (b.getControl().getVisibility() != View.GONE)
			{
				r = b;
				break;
			}
		}
		return r;
	}

	/**
	 * Hides the control group of every other row and shows this one's; null hides them all, as
	 * happens when the input text box gains focus.
	 */
	public void focus(Bubble bubble)
	{
		for (Bubble b : get())
		{
			if (b != bubble)
			{
				b.getControl().setVisibility(View.GONE);
			}
		}
		if (bubble != null)
		{
			bubble.getControl().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each row offers its values into its own queue in the order its load method will poll them,
	 * and the row's runtime class is stored beside the queue so load can pick the matching
	 * constructor.
	 */
	public Template save()
	{
		final String receiver = this.receiverText.getText().toString();
		Queue<Template.BubbleData> bubbleDatas = new LinkedList<Template.BubbleData>();
		for (Bubble bubble : get())
		{
			Queue<Serializable> serializables = new LinkedList<Serializable>();
			bubble.save(serializables);
			Template.BubbleData bubbleData = new Template.BubbleData(bubble.getClass(), serializables);
			bubbleDatas.add(bubbleData);
		}
		return new Template(receiver, bubbleDatas);
	}

	/**
	 * Replaces the chat: clears it, keeps the current receiver text when the template has none,
	 * then rebuilds rows in template order. Each known class is constructed, fed its value queue
	 * and added, which also scrolls to and selects it; data whose class matches none of the nine
	 * listed, including a null class, is skipped.
	 */
	public void load(Template template)
	{
		clear();
		if (template.getReceiver() != null)
		{
			this.receiverText.setText(template.getReceiver());
		}
		for (Template.BubbleData bubbleData : template.getBubbleDatas())
		{
			Bubble bubble = null;
			if (bubbleData.getBubbleClass() == DateBubble.class)
			{
				bubble = new DateBubble();
			}
			else if (bubbleData.getBubbleClass() == FromTextBubble.class)
			{
				bubble = new FromTextBubble();
			}
			else if (bubbleData.getBubbleClass() == ToTextBubble.class)
			{
				bubble = new ToTextBubble();
			}
			else if (bubbleData.getBubbleClass() == FromVoiceBubble.class)
			{
				bubble = new FromVoiceBubble();
			}
			else if (bubbleData.getBubbleClass() == ToVoiceBubble.class)
			{
				bubble = new ToVoiceBubble();
			}
			else if (bubbleData.getBubbleClass() == FromImageBubble.class)
			{
				bubble = new FromImageBubble();
			}
			else if (bubbleData.getBubbleClass() == ToImageBubble.class)
			{
				bubble = new ToImageBubble();
			}
			else if (bubbleData.getBubbleClass() == FromEmojiBubble.class)
			{
				bubble = new FromEmojiBubble();
			}
			else if (bubbleData.getBubbleClass() == ToEmojiBubble.class)
			{
				bubble = new ToEmojiBubble();
			}
			if (bubble != null)
			{
				bubble.load(bubbleData.getSerializables());
				add(bubble);
			}
		}
	}

	public void background(BitmapDrawable drawable)
	{
		this.backgroundImage.setImageDrawable(drawable);
	}

	/**
	 * Base of every chat row, listening to its own buttons and to focus inside its body.
	 */
	public abstract class Bubble implements View.OnClickListener, View.OnFocusChangeListener
	{
		protected final View body;
		public final View getBody() { return body; }
		protected final ViewGroup control;
		public final ViewGroup getControl() { return control; }
		protected final View up;
		protected final View down;
		protected final View delete;
		/**
		 * Inflates the given layout, makes the root report focus changes, tags it with this row
		 * for get, and wires the up, down and delete buttons found inside the row's control group.
		 */
		public Bubble(int id)
		{
			super();
			this.body = focusable(View.inflate(weChatedActivity, id, null));
			this.body.setTag(this);

			this.control = (ViewGroup)this.body.findViewById(R.id.control);
			this.up = clickable(this.control.findViewById(R.id.up));
			this.down = clickable(this.control.findViewById(R.id.down));
			this.delete = clickable(this.control.findViewById(R.id.delete));
		}
		protected <Type extends View> Type focusable(Type v)
		{
			v.setOnFocusChangeListener(this);
			return v;
		}
		protected <Type extends View> Type clickable(Type v)
		{
			v.setOnClickListener(this);
			return v;
		}
		/**
		 * Position of this row's body among the chat children, or -1 if it is not in the chat.
		 */
		private int memberIndex()
		{
			int r = -1;
			final int len = chat.getChildCount();
			int i = 0;
			while (i < len)
			{
				View v = chat.getChildAt(i);
				if (v == this.body)
				{
					r = i;
					break;
				}
				i = i + 1;
			}
			return r;
		}
		@Override
		public void onClick(View view)
		{
			// Up takes the index before removal and reinserts one slot earlier: for A, B, C,
			// moving B removes it and inserts at 0, giving B, A, C. Down inserts at index + 1
			// after removal, so moving B gives A, C, B. Each is ignored at its end of the list.
			if (view == this.up)
			{
				int index = memberIndex();
				if (index > 0)
				{
					chat.removeView(this.body);
					chat.addView(this.body, index - 1, bubbleLayout());
					retifyControls();
				}
			}
			else if (view == this.down)
			{
				int index = memberIndex();
				if ((index + 1) < chat.getChildCount())
				{
					chat.removeView(this.body);
					chat.addView(this.body, index + 1, bubbleLayout());
					retifyControls();
				}
			}
			else if (view == this.delete)
			{
				remove(this);
			}
		}
		@Override
		public void onFocusChange(View view, boolean focused)
		{
			// Selects this row whenever focus is anywhere inside its body, not only on the view
			// that fired.
			if (focused(this.body))
			{
				focus(this);
			}
		}
		/**
		 * save and load form a pair: load must poll exactly the values save offered, in the same
		 * order and of the same types.
		 */
		public abstract void save(Queue<Serializable> serializables);
		public abstract void load(Queue<Serializable> serializables);
	}

	/**
	 * Row with an avatar picture. Avatars are shared per direction: the constructor copies the
	 * current fromAvatar or toAvatar into the new row, and setAvatar changes every row of the same
	 * direction at once.
	 */
	public abstract class AvatarBubble extends Bubble implements View.OnClickListener, View.OnLongClickListener
	{
		protected final ImageView avatar;
		public final ImageView getAvatar() { return avatar; }
		public AvatarBubble(int id, BubbleDirection bubbleDirection)
		{
			super(id);
			this.bubbleDirection = bubbleDirection;

			this.avatar = focusable(clickable((ImageView)this.body.findViewById(R.id.avatar)));
			this.avatar.setOnLongClickListener(this);
			ManagedImage.set(avatar, bubbleDirection == BubbleDirection.FROM ? fromAvatar : (bubbleDirection == BubbleDirection.TO ? toAvatar : null));
		}
		protected final BubbleDirection bubbleDirection;
		@Override
		public void onClick(View v)
		{
			// Tapping the avatar selects the row and queues an image browser; other views fall
			// back to move and delete handling.
			if (v == this.avatar)
			{
				focus(this);
				dialogs.offer(new BrowserDialog());
			}
			else
			{
				super.onClick(v);
			}
		}
		@Override
		public boolean onLongClick(View v)
		{
			// A long press on the avatar clears it on every row of this direction and consumes the
			// event.
			boolean r = false;
			if (v == this.avatar)
			{
				setAvatar(null);
				r = true;
			}
			return r;
		}
		/**
		 * Applies image to every avatar row of the same direction, then recycles the image stored
		 * for that direction and stores the new one, so the field matches what those rows show. A
		 * null image clears the avatars.
		 */
		public void setAvatar(ManagedImage image)
		{
			for (Bubble bubble : get())
			{
				if (bubble instanceof AvatarBubble)
				{
					AvatarBubble aBubble = (AvatarBubble)bubble;
					if (aBubble.bubbleDirection == this.bubbleDirection)
					{
						ManagedImage.set(aBubble.avatar, image);
					}
				}
			}
			if (this.bubbleDirection == BubbleDirection.FROM)
			{
				if (fromAvatar != null)
				{
					fromAvatar.recycle();
				}
				fromAvatar = image;
			}
			else if (this.bubbleDirection == BubbleDirection.TO)
			{
				if (toAvatar != null)
				{
					toAvatar.recycle();
				}
				toAvatar = image;
			}
		}
		private class BrowserDialog extends ImageCropDialogActivity.Browser
		{
			public BrowserDialog()
			{
				super(weChatedActivity);
			}
			@Override
			protected void response(Uri uri)
			{
				// A chosen uri moves on to the crop dialog; no uri clears the avatar.
				if (uri != null)
				{
					dialogs.offer(new ImageDialog(uri));
				}
				else
				{
					setAvatar(null);
				}
			}
		}
		private class ImageDialog implements DialogActivity.Request
		{
			private final Uri uri;
			public ImageDialog(Uri uri)
			{
				super();
				this.uri = uri;
			}
			@Override
			public Intent getIntent()
			{
				Intent i = new Intent(weChatedActivity, ImageCropDialogActivity.class);
				i.putExtra(ImageCropDialogActivity.URI, this.uri);
				// Crop output is requested at the avatar view's current pixel size, so the result
				// fits the view without further scaling.
				i.putExtra(ImageCropDialogActivity.OUTPUT_WIDTH, avatar.getWidth());
				i.putExtra(ImageCropDialogActivity.OUTPUT_HEIGHT, avatar.getHeight());
				return i;
			}
			@Override
			public void response(Intent i)
			{
				// Three outcomes: a cropped bitmap becomes a rounded drawable, a cropper that
				// yields no bitmap shows the not-found picture, and a result with no cropper
				// clears the avatar.
				ImageCropDialogActivity.Cropper cropper = (ImageCropDialogActivity.Cropper)i.getSerializableExtra(ImageCropDialogActivity.CROPPER);
				BitmapDrawable drawable = null;
				if (cropper != null)
				{
					Bitmap bitmap = cropper.bitmap(weChatedActivity.getContentResolver(), new Point(avatar.getWidth(), avatar.getHeight()));
					if (bitmap != null)
					{
						Point s = new Point(avatar.getWidth(), avatar.getHeight());
						// The radius is a fraction of the shorter side; 0.1 of an 80 by 96 avatar
						// gives 8 pixels.
						float r = Math.min(s.x, s.y) * AVATAR_CORNER_RADIUS;
						Bitmap b = roundCorner(bitmap, s, r);
						drawable = new BitmapDrawable(weChatedActivity.getResources(), b);
					}
				}
				ManagedImage m;
				if (drawable != null)
				{
					m = new BitmapDrawableImage(drawable);
				}
				else if (cropper != null)
				{
					m = new ResourceImage(R.drawable.image_not_found);
				}
				else
				{
					m = null;
				}
				setAvatar(m);
			}
		}
		public static final float AVATAR_CORNER_RADIUS = 0.1f;
	}

	/**
	 * Row with an editable text field that accepts emoji spans.
	 */
	public abstract class TextBubble extends AvatarBubble
	{
		private final EditText text;
		public final EditText getText() { return text; }
		public TextBubble(int id, BubbleDirection bubbleDirection)
		{
			super(id, bubbleDirection);
			this.text = focusable((EditText)this.body.findViewById(R.id.text));

			emoji.emojiable(this.text);
		}
		@Override
		public void save(Queue<Serializable> serializables)
		{
			// A spannable buffer is saved as EmojiTextData so that emoji positions survive; any
			// other buffer is saved as plain text.
			Editable editable = this.text.getText();
			if (editable instanceof SpannableStringBuilder)
			{
				SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder)editable;
				Template.EmojiTextData emojiTextData = new Template.EmojiTextData(spannableStringBuilder);
				serializables.offer(emojiTextData);
			}
			else
			{
				serializables.offer(editable.toString());
			}
		}
		@Override
		public void load(Queue<Serializable> serializables)
		{
			// Expects an EmojiTextData in the queue. The plain text, which holds each emoji as its
			// index digits, is set first, and image spans are then laid back over the recorded
			// ranges.
			Template.EmojiTextData emojiTextData = (Template.EmojiTextData)serializables.poll();
			SpannableStringBuilder sb = new SpannableStringBuilder(emojiTextData.getText());
			this.text.setText(sb);
			for (Template.EmojiTextData.EmojiSpan emojiSpan : emojiTextData.getEmojiSpans())
			{
				emoji.set(this.text, emojiSpan);
			}
		}
		public void setText(String t)
		{
			this.text.setText(t);
		}
	}

	public class FromTextBubble extends TextBubble
	{
		public FromTextBubble()
		{
			super(R.layout.from_text, BubbleDirection.FROM);
		}
	}

	public class ToTextBubble extends TextBubble
	{
		public ToTextBubble()
		{
			super(R.layout.to_text, BubbleDirection.TO);
		}
	}

	/**
	 * Voice message row. The length label is the only store of the duration: length() parses it
	 * back, and save writes that value.
	 */
	public class VoiceBubble extends AvatarBubble
	{
		private final View voice;
		public final View getVoice() { return voice; }
		private final View voiceBalance;
		private final TextView voiceLength;
		public final TextView getVoiceLength() { return voiceLength; }
		public VoiceBubble(int id, BubbleDirection bubbleDirection)
		{
			super(id, bubbleDirection);

			this.voice = focusable(clickable(this.body.findViewById(R.id.voice)));
			this.voiceBalance = focusable(this.body.findViewById(R.id.voiceBalance));
			this.voiceLength = focusable(clickable((TextView)this.body.findViewById(R.id.length)));

			length(length());
		}
		/**
		 * Reads the first run of digits in the label, so a label of 12" gives 12. With no digits,
		 * or a run too long for an int, it returns 1.
		 */
		public int length()
		{
			int r = 1;
			final Pattern pattern = Pattern.compile("\\d+");
			final Matcher matcher = pattern.matcher(this.voiceLength.getText());
			if (matcher.find())
			{
				final String digits = matcher.group(0);
				try
				{
					r = Integer.parseInt(digits);
				}
				catch (NumberFormatException ex)
				{
				}
			}
			return r;
		}
		public void length(int length)
		{
			// Short lengths are raised along a quadratic curve, then mapped linearly to the bubble's width weight.
			final int l;
			Matrix m = new Matrix
			(
				-176.0f, -2.0f, 0.0f,
				0.0f, 1.0f, 1.0f,
				1740.0f, 59.0f, 1.0f
			);
			Matrix.Vector curve = m.solve(new Matrix.Vector(0.0f, 1.0f, 59.0f));
			// The curve value goes through Util.range with MINIMUM_LENGTH and MAXIMUM_LENGTH
			// before the line below turns it into the balance view's layout weight.
			l = Util.range(MINIMUM_LENGTH, Math.round(curve.getX() / 2.0f * (length * length) + curve.getY() * length + curve.getZ()), MAXIMUM_LENGTH);

			float balance = l;
			Matrix.Vector line = new Matrix
			(
				1.0f, 1.0f,
				59.0f, 1.0f
			).solve(new Matrix.Vector(MAXIMUM_BALANCE, MINIMUM_BALANCE));
			balance = line.getX() * balance + line.getY();

			LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)this.voiceBalance.getLayoutParams();
			// The weight goes through Util.range with MINIMUM_BALANCE and MAXIMUM_BALANCE, so the
			// visible voice shape changes width with the length.
			layout.weight = Util.range(MINIMUM_BALANCE, balance, MAXIMUM_BALANCE);
			this.voiceBalance.setLayoutParams(layout);

			// The label shows the requested length, not the curved value, so length() reads back
			// exactly what was set: 12 gives the label 12".
			this.voiceLength.setText(length + "\"");
		}
		@Override
		public void onClick(View v)
		{
			// Tapping the voice shape or its label selects the row and opens the length dialog.
			List<View> vs = Arrays.asList(new View[] { this.voice, this.voiceLength });
			if (vs.contains(v))
			{
				focus(this);
				dialogs.offer(new LengthDialog());
			}
			else
			{
				super.onClick(v);
			}
		}
		@Override
		public void save(Queue<Serializable> serializables)
		{
			serializables.offer(length());
		}
		@Override
		public void load(Queue<Serializable> serializables)
		{
			final int l = (Integer)serializables.poll();
			length(l);
		}
		/**
		 * Sends the current length to the dialog and applies the returned one, using 1 when the
		 * result carries none.
		 */
		private class LengthDialog implements DialogActivity.Request
		{
			@Override
			public Intent getIntent()
			{
				Intent i = new Intent(weChatedActivity, VoiceLengthDialogActivity.class);
				final int length = length();
				i.putExtra(VoiceLengthDialogActivity.LENGTH, length);
				return i;
			}
			@Override
			public void response(Intent i)
			{
				final int length = i.getIntExtra(VoiceLengthDialogActivity.LENGTH, 1);
				length(length);
			}
		}
		public static final int MINIMUM_LENGTH = 1;
		public static final int MAXIMUM_LENGTH = 59;
		public static final float SMALL_LENGTH_MAGNIFICENCE = 3.0f;
		private static final float MINIMUM_BALANCE = 0.2f;
		private static final float MAXIMUM_BALANCE = 1.0f;
	}

	public class FromVoiceBubble extends VoiceBubble
	{
		public FromVoiceBubble()
		{
			super(R.layout.from_voice, BubbleDirection.FROM);
		}
	}

	public class ToVoiceBubble extends VoiceBubble
	{
		public ToVoiceBubble()
		{
			super(R.layout.to_voice, BubbleDirection.TO);
		}
	}
	/**
	 * Picture row. bitmap is the decoded image this row owns and recycles in dispose; cropper is
	 * the crop description that save stores and load replays.
	 */
	public class ImageBubble extends AvatarBubble
	{
		private final ImageView image;
		private ImageCropDialogActivity.Cropper cropper = null;
		private Bitmap bitmap = null;
		public ImageBubble(int id, BubbleDirection bubbleDirection)
		{
			super(id, bubbleDirection);

			this.image = focusable(clickable((ImageView)this.body.findViewById(R.id.image)));
		}
		/**
		 * Detaches the drawable before recycling, so the view no longer draws the bitmap being
		 * freed.
		 */
		public void dispose()
		{
			image.setImageDrawable(null);
			if (bitmap != null)
			{
				bitmap.recycle();
				bitmap = null;
			}
		}
		@Override
		public void onClick(View v)
		{
			if (v == this.image)
			{
				// The picker opens only if the heap limit minus the bytes Image.Management reports
				// for images leaves at least MEMORY_REQUIRE, which is 3 × 2 × 1024 × 1024 =
				// 6,291,456 bytes; otherwise only a message is shown.
				final Runtime runtime = Runtime.getRuntime();
				final long memory = runtime.maxMemory();
				final long using = Image.Management.totalSize();
				final long available = memory - using;
				Log.d(LOG_TAG, using / 1024 + "KB / " + memory / 1024 + "KB is used for image.");
				if (available >= MEMORY_REQUIRE)
				{
					focus(this);
					dialogs.offer(new BrowserDialog());
				}
				else
				{
					MessageActivity.show(weChatedActivity, R.string.image_memory_lack, R.color.edit_bright, R.color.edit_dark);
				}
			}
			else
			{
				super.onClick(v);
			}
		}
		private class BrowserDialog extends ImageCropDialogActivity.Browser
		{
			public BrowserDialog()
			{
				super(weChatedActivity);
			}
			@Override
			protected void response(Uri uri)
			{
				if (uri != null)
				{
					// A uri whose size cannot be read opens nothing.
					final Point s = allowedSize(uri);
					if (s != null)
					{
						dialogs.offer(new ImageDialog(uri, s));
					}
				}
			}
		}
		/**
		 * Returns the size from Image.size scaled so its longer side fits the limit in pixels,
		 * keeping the aspect ratio and at least 1 per side. With the 150 dp limit at a display
		 * density of 2 the limit is 300 pixels, so 1200 by 800 uses ratio 0.25 and becomes 300 by
		 * 200. Sizes already within the limit, and a null size, pass through unchanged.
		 */
		private Point allowedSize(Uri uri)
		{
			Point r = Image.size(uri, weChatedActivity.getContentResolver());
			if (r != null)
			{
				DisplayMetrics displayMetrics = weChatedActivity.getResources().getDisplayMetrics();
				final int dimensionLimit = Math.max(1, (int)Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getDimensionLimit(), displayMetrics)));
				final float dimension = Math.max(r.x, r.y);
				if (dimension > dimensionLimit)
				{
					final float ratio = dimensionLimit / dimension;
					r.x = Util.range(1, Math.round(r.x * ratio), dimensionLimit);
					r.y = Util.range(1, Math.round(r.y * ratio), dimensionLimit);
				}
			}
			return r;
		}
		private class ImageDialog implements DialogActivity.Request
		{
			private final Uri uri;
			private final Point size;
			public ImageDialog(Uri uri, Point size)
			{
				super();
				this.uri = uri;
				this.size = size;
			}
			@Override
			public Intent getIntent()
			{
				Intent i = new Intent(weChatedActivity, ImageCropDialogActivity.class);
				i.putExtra(ImageCropDialogActivity.URI, this.uri);
				i.putExtra(ImageCropDialogActivity.OUTPUT_WIDTH, this.size.x);
				i.putExtra(ImageCropDialogActivity.OUTPUT_HEIGHT, this.size.y);
				return i;
			}
			@Override
			public void response(Intent i)
			{
				ImageCropDialogActivity.Cropper cropper = (ImageCropDialogActivity.Cropper)i.getSerializableExtra(ImageCropDialogActivity.CROPPER);
				load(cropper);
			}
		}
		/**
		 * Longest side in dp; EmojiBubble overrides it with a larger limit.
		 */
		protected float getDimensionLimit()
		{
			return DIMENSION_LIMIT;
		}
		protected boolean roundCorner()
		{
			return true;
		}
		/**
		 * Rebuilds the picture from a crop description. The old bitmap is released first, and the
		 * cropper is kept even when decoding fails, so save still records it.
		 */
		public void load(ImageCropDialogActivity.Cropper cropper)
		{
			dispose();
			this.cropper = cropper;
			boolean ok = false;
			final Uri uri = cropper != null ? cropper.getUri() : null;
			if (uri != null)
			{
				Point s = allowedSize(uri);
				if (s != null)
				{
					// An odd rotation count means a quarter turn, so width and height swap before
					// decoding.
					if ((cropper.getRotated() % 2) == 1)
					{
						s = new Point(s.y, s.x);
					}
					if (s != null)
					{
						Bitmap b = cropper.bitmap(weChatedActivity.getContentResolver(), s);
						if (b != null)
						{
							Point bs = new Point(b.getWidth(), b.getHeight());
							// Photos get corners of CORNER_RADIUS pixels; roundCorner recycles b,
							// so bitmap ends up as the bitmap the view shows.
							if (roundCorner())
							{
								bitmap = WeChatView.roundCorner(b, bs, CORNER_RADIUS);
							}
							else
							{
								bitmap = b;
							}
							BitmapDrawable drawable = new BitmapDrawable(bitmap);
							image.setImageDrawable(drawable);
							ok = true;
						}
					}
				}
			}
			// Any failure, including a null cropper or uri, shows the not-found picture and leaves
			// no owned bitmap.
			if (!ok)
			{
				bitmap = null;
				image.setImageResource(R.drawable.image_not_found);
			}
		}
		@Override
		public void save(Queue<Serializable> serializables)
		{
			serializables.offer(this.cropper);
		}
		@Override
		public void load(Queue<Serializable> serializables)
		{
			ImageCropDialogActivity.Cropper cropper = (ImageCropDialogActivity.Cropper)serializables.poll();
			load(cropper);
		}
		private static final float DIMENSION_LIMIT = 150.0f;
		private static final float CORNER_RADIUS = 10.0f;
		private static final float MEMORY_REQUIRE = 3.0f * 2.0f * 1024.0f * 1024.0f;
	}

	/**
	 * Emoji row: the same pick, crop and save path as an image row, but with square corners and a
	 * 200 dp limit.
	 */
	public class EmojiBubble extends ImageBubble
	{
		public EmojiBubble(int id, BubbleDirection bubbleDirection)
		{
			super(id, bubbleDirection);
		}
		@Override
		protected boolean roundCorner()
		{
			return false;
		}
		@Override
		protected float getDimensionLimit()
		{
			return DIMENSION_LIMIT;
		}
		private static final float DIMENSION_LIMIT = 200.0f;
	}

	public class FromImageBubble extends ImageBubble
	{
		public FromImageBubble()
		{
			super(R.layout.from_image, BubbleDirection.FROM);
		}
	}

	public class ToImageBubble extends ImageBubble
	{
		public ToImageBubble()
		{
			super(R.layout.to_image, BubbleDirection.TO);
		}
	}

	public class FromEmojiBubble extends EmojiBubble
	{
		public FromEmojiBubble()
		{
			super(R.layout.from_emoji, BubbleDirection.FROM);
		}
	}

	public class ToEmojiBubble extends EmojiBubble
	{
		public ToEmojiBubble()
		{
			super(R.layout.to_emoji, BubbleDirection.TO);
		}
	}

	public enum BubbleDirection
	{
		FROM,
		TO,
	}

	/**
	 * Serializable snapshot of a chat: the receiver text and, for each row, its class and ordered
	 * values.
	 */
	public static class Template implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private final String receiver;
		public final String getReceiver() { return receiver; }
		private final Queue<BubbleData> bubbleDatas;
		public final Queue<BubbleData> getBubbleDatas() { return bubbleDatas; }
		public Template(String receiver, Queue<BubbleData> bubbleDatas)
		{
			this.receiver = receiver;
			this.bubbleDatas = bubbleDatas;
		}
		public static class BubbleData implements Serializable
		{
			private static final long serialVersionUID = 1L;
			private final Class<?> bubbleClass;
			public final Class<?> getBubbleClass() { return bubbleClass; }
			private final Queue<Serializable> serializables;
			public final Queue<Serializable> getSerializables() { return serializables; }
			public BubbleData(Class<?> bubbleClass, Queue<Serializable> serializables)
			{
				this.bubbleClass = bubbleClass;
				this.serializables = serializables;
			}
			/**
			 * Wraps the given values in a queue in argument order.
			 */
			public BubbleData(Class<?> bubbleClass, Serializable... context)
			{
				this(bubbleClass, new LinkedList<Serializable>(Arrays.asList(context)));
			}
			/**
			 * Builds data that TextBubble.load accepts: one EmojiTextData with no emoji spans. A
			 * direction other than FROM or TO gives a null class, which load skips.
			 */
			public static BubbleData textBubble(BubbleDirection bubbleDirection, String text)
			{
				return new BubbleData
				(
					bubbleDirection == BubbleDirection.FROM ? FromTextBubble.class : (bubbleDirection == BubbleDirection.TO ? ToTextBubble.class : null),
					new EmojiTextData(text)
				);
			}
			/**
			 * Builds data for VoiceBubble.load, whose single value is the length boxed as an
			 * Integer.
			 */
			public static BubbleData voiceBubble(BubbleDirection bubbleDirection, int length)
			{
				return new BubbleData
				(
					bubbleDirection == BubbleDirection.FROM ? FromVoiceBubble.class : (bubbleDirection == BubbleDirection.TO ? ToVoiceBubble.class : null),
					length
				);
			}
		}
		/**
		 * Text plus the ranges where emoji image spans sat; the text itself carries each emoji as
		 * its index digits.
		 */
		public static class EmojiTextData implements Serializable
		{
			private static final long serialVersionUID = 1L;
			private final String text;
			public final String getText() { return text; }
			private final List<EmojiSpan> emojiSpans;
			public List<EmojiSpan> getEmojiSpans()
			{
				return emojiSpans;
			}
			public class EmojiSpan implements Serializable
			{
				private static final long serialVersionUID = 1L;
				public EmojiSpan(int index, int length)
				{
					this.index = index;
					this.length = length;
				}
				private final int index;
				public int getIndex()
				{
					return index;
				}
				private final int length;
				public int getLength()
				{
					return length;
				}
			}
			public EmojiTextData(String text)
			{
				super();

				this.emojiSpans = new LinkedList<EmojiSpan>();

				this.text = text;
			}
			public EmojiTextData(SpannableStringBuilder source)
			{
				super();

				this.emojiSpans = new LinkedList<EmojiSpan>();

				this.text = source.toString();

				// Records the start and length of every ImageSpan: a span over 13 in hi13 is
				// stored as index 2, length 2.
				ImageSpan[] imageSpans = source.getSpans(0, source.length(), ImageSpan.class);
				if (imageSpans != null)
				{
					for (ImageSpan imageSpan : imageSpans)
					{
						final int start = source.getSpanStart(imageSpan);
						final int end = source.getSpanEnd(imageSpan);

						this.emojiSpans.add(new EmojiSpan(start, end - start));
					}
				}
			}
		}
	}

	/**
	 * Confirmation before clearing. clear runs only when the result says confirmed, and a missing
	 * flag counts as not confirmed.
	 */
	public class ClearDialog implements DialogActivity.Request
	{
		@Override
		public Intent getIntent()
		{
			Intent intent = new Intent(weChatedActivity, ConfirmDialogActivity.class);
			intent.putExtra(ConfirmDialogActivity.MESSAGE, R.string.dump);
			intent.putExtra(ConfirmDialogActivity.BRIGHT_COLOR, R.color.edit_bright);
			intent.putExtra(ConfirmDialogActivity.DARK_COLOR, R.color.edit_dark);
			return intent;
		}
		@Override
		public void response(Intent intent)
		{
			boolean confirmed = intent.getBooleanExtra(ConfirmDialogActivity.CONFIRMED, false);
			if (confirmed)
			{
				clear();
			}
		}
	}

	/**
	 * Timestamp row between messages; its time is kept in order against the neighbouring date
	 * rows.
	 */
	public class DateBubble extends Bubble
	{
		private final TextView dateText;
		public final TextView getDateText() { return dateText; }
		public DateBubble()
		{
			super(R.layout.date);

			this.dateText = focusable(clickable((TextView)this.body.findViewById(R.id.date)));

			// This runs before the row is in the chat, so retifyDates finds no index and moves no
			// neighbour here.
			setCalendar(Calendar.getInstance());
		}
		private Calendar calendar;
		public Calendar getCalendar() { return this.calendar; }
		public void setCalendar(Calendar calendar)
		{
			this.calendar = calendar;
			retifyDates();
			setText();
		}
		// Keeps the neighbouring date bubbles in order, at least SAFE_TIME_GAP apart.
		private
		void retifyDates()
		{
			// Only date rows count as neighbours, in display order. If the previous one is not
			// strictly earlier, it moves to this time minus the gap; if the next is not strictly
			// later, it moves to this time plus the gap. Because the neighbour's setCalendar runs
			// its own check, shifts cascade outward until the order holds: setting 10:00 below a
			// 10:01 row moves that row to 9:57.
			List<Bubble> dates = Linq.where(get(), new Linq.Where<Bubble>()
			{
				@Override
				public boolean where(Bubble record)
				{
					return record instanceof DateBubble;
				}
			});
			final int index = dates.indexOf(this);
			if (index > 0)
			{
				DateBubble prev = (DateBubble)dates.get(index - 1);

				final Calendar prevCalendar = prev.getCalendar();
				if (!prevCalendar.before(calendar))
				{
					prev.setCalendar(Util.calendar(calendar.getTimeInMillis() - SAFE_TIME_GAP));
				}
			}
			if (index >= 0 && (index + 1) < dates.size())
			{
				DateBubble next = (DateBubble)dates.get(index + 1);

				final Calendar nextCalendar = next.getCalendar();
				if (!nextCalendar.after(calendar))
				{
					next.setCalendar(Util.calendar(calendar.getTimeInMillis() + SAFE_TIME_GAP));
				}
			}
		}
		/**
		 * 3 × 60 × 1000 = 180,000 milliseconds, three minutes.
		 */
		private static final long SAFE_TIME_GAP = 3 * 60 * 1000L;
		public void setText()
		{
			// The day word or date (omitted for today) comes first, then the part of day, then the
			// time, all from the current preferences.
			CalendarFormat cf = new CalendarFormat(weChatedActivity, calendar);

			String d = cf.day(CalendarFormat.TodayText.EXCLUDE);
			String p = cf.part();
			String t = cf.time();

			String s = (d != null ? d + " " : "") + p + t;
			this.dateText.setText(s);
		}
		@Override
		public void onClick(View v)
		{
			if (v == this.dateText)
			{
				focus(this);
				dialogs.offer(new ValueDialog());
			}
			else
			{
				super.onClick(v);
			}
		}
		@Override
		public void save(Queue<Serializable> serializables)
		{
			serializables.offer(this.calendar.getTime());
		}
		@Override
		public void load(Queue<Serializable> serializables)
		{
			// Loading sets the time directly and skips retifyDates, so the saved order is taken as
			// is.
			final Date date = (Date)serializables.poll();
			this.calendar.setTime(date);
			setText();
		}
		private class ValueDialog implements DialogActivity.Request
		{
			@Override
			public Intent getIntent()
			{
				Intent i = new Intent(weChatedActivity, DateValueDialogActivity.class);
				// A clone is sent, so the dialog's edits reach this row only through response.
				i.putExtra(DateValueDialogActivity.VALUE, (Calendar)calendar.clone());
				return i;
			}
			@Override
			public void response(Intent i)
			{
				Serializable value = i.getSerializableExtra(DateValueDialogActivity.VALUE);
				// Anything other than a Calendar in the result leaves the date unchanged.
				if (value instanceof Calendar)
				{
					setCalendar((Calendar)value);
				}
			}
		}
	}

	public static class CalendarFormat extends DateFormat
	{
		private final Calendar calendar;
		public CalendarFormat(Activity activity, Calendar calendar)
		{
			super(activity);
			this.calendar = calendar;
		}
		public String day(TodayText todayText)
		{
			String r = null;
			final Calendar n = Calendar.getInstance();
			// gap is the date value of now minus that of the shown date. From 2 to 6 a weekday
			// name is used only if the shown weekday comes earlier than today's in the
			// Sunday-first week: a Monday seen from Thursday reads monday, while a Friday seen
			// from the next Monday falls back to the date pattern. Larger gaps use the date
			// pattern; a gap of 0 or less gives today only with INCLUDE and otherwise null.
			final long gap = Util.dateValue(n) - Util.dateValue(calendar);
			if (gap >= 1)
			{
				// A gap of 1 shows "yesterday".
				if (gap < 2)
				{
					r = activity.getString(R.string.yesterday);
				}
				else if (gap < 7)
				{
					final int day = calendar.get(Calendar.DAY_OF_WEEK);
					if (day < n.get(Calendar.DAY_OF_WEEK))
					{
						int[] names = new int[]
						{
							R.string.sunday,
							R.string.monday,
							R.string.tuesday,
							R.string.wednesday,
							R.string.thursday,
							R.string.friday,
							R.string.saturday,
						};
						// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence day - 1.
						r = activity.getString(names[day - 1]);
					}
				}
				if (r == null)
				{
					final String format = dayFormat();
					r = new SimpleDateFormat(format).format(calendar.getTime());
				}
			}
			else if (todayText == TodayText.INCLUDE)
			{
				r = activity.getString(R.string.today);
			}
			return r;
		}
		public static enum TodayText
		{
			INCLUDE,
			EXCLUDE,
		}
		public String part()
		{
			int part = 0;
			// Hours 0 to 5 give dawn, 6 to 11 morning, 12 and 13 noon, 14 to 17 afternoon and 18
			// onward evening; 13:30 reads noon.
			final int hour = calendar.get(Calendar.HOUR_OF_DAY);
			if (hour < 6)
			{
				part = R.string.dawn;
			}
			else if (hour < 12)
			{
				part = R.string.morning;
			}
			else if (hour < 14)
			{
				part = R.string.noon;
			}
			else if (hour < 18)
			{
				part = R.string.afternoon;
			}
			else
			{
				part = R.string.evening;
			}
			return activity.getString(part);
		}
		public String time()
		{
			final String format = timeFormat();
			return new SimpleDateFormat(format).format(calendar.getTime());
		}
	}

	/**
	 * Reads and writes the day and hour patterns in the WeChatedActivity.SETTING preferences,
	 * falling back to string resources when no value is stored.
	 */
	public static class DateFormat
	{
		protected final Activity activity;
		public DateFormat(Activity activity)
		{
			super();
			this.activity = activity;
		}
		private static final String DATE_FORMAT = "dateFormat";
		public String dayFormat()
		{
			SharedPreferences p = activity.getSharedPreferences(WeChatedActivity.SETTING, Context.MODE_PRIVATE);
			String r = p.getString(DATE_FORMAT, null);
			if (r == null)
			{
				r = activity.getString(R.string.date_format);
			}
			return r;
		}
		public void dayFormat(String format)
		{
			Util.SharedPreferences p = new Util.SharedPreferences(activity, WeChatedActivity.SETTING);
			p.putString(DATE_FORMAT, format);
		}
		public String timeFormat()
		{
			return timeFormat(hourFormat());
		}
		/**
		 * Replaces the default hour pattern inside the resource time pattern with the given one;
		 * if the time pattern does not contain the default, it comes back unchanged.
		 */
		public String timeFormat(String hourFormat)
		{
			String format = activity.getString(R.string.time_format);
			String oldHourFormat = activity.getString(R.string.hour_format);
			return format.replace(oldHourFormat, hourFormat);
		}
		private static final String HOUR_FORMAT = "hourFormat";
		public String hourFormat()
		{
			SharedPreferences p = activity.getSharedPreferences(WeChatedActivity.SETTING, Context.MODE_PRIVATE);
			String r = p.getString(HOUR_FORMAT, null);
			if (r == null)
			{
				r = activity.getString(R.string.hour_format);
			}
			return r;
		}
		public void hourFormat(String format)
		{
			Util.SharedPreferences p = new Util.SharedPreferences(activity, WeChatedActivity.SETTING);
			p.putString(HOUR_FORMAT, format);
		}
	}

	/**
	 * Image that can be put on an ImageView and released later; the static set with null clears
	 * the view instead.
	 */
	public static abstract class ManagedImage
	{
		public static void set(ImageView imageView, ManagedImage image)
		{
			if (image != null)
			{
				image.set(imageView);
			}
			else
			{
				imageView.setImageDrawable(null);
			}
		}
		public abstract void set(ImageView imageView);
		public abstract void recycle();
	}

	public static class BitmapDrawableImage extends ManagedImage
	{
		private final BitmapDrawable bitmapDrawable;
		public BitmapDrawableImage(BitmapDrawable bitmapDrawable)
		{
			this.bitmapDrawable = bitmapDrawable;
		}
		@Override
		public void set(ImageView imageView)
		{
			imageView.setImageDrawable(bitmapDrawable);
		}
		@Override
		public void recycle()
		{
			// Frees the bitmap once, skipping it if it is already recycled.
			Bitmap bitmap = this.bitmapDrawable.getBitmap();
			if (bitmap != null)
			{
				if (!bitmap.isRecycled())
				{
					bitmap.recycle();
				}
			}
		}
	}

	public static class ResourceImage extends ManagedImage
	{
		private final int resource;
		public ResourceImage(int resource)
		{
			this.resource = resource;
		}
		@Override
		public void set(ImageView imageView)
		{
			imageView.setImageResource(resource);
		}
		/**
		 * A resource image owns no bitmap, so there is nothing to free.
		 */
		@Override
		public void recycle()
		{
		}
	}

	private enum InputMode
	{
		VOICE,
		KEYBOARD
	}

	private void setMode(InputMode mode)
	{
		// Voice mode shows the keyboard switch and the record button and hides the voice switch
		// and text row; keyboard mode is the exact reverse, so exactly one of the two switch
		// buttons shows.
		int visibility = mode == InputMode.VOICE ? View.VISIBLE : View.GONE;
		this.keyboardButton.setVisibility(visibility);
		this.voiceRecord.setVisibility(visibility);

		visibility = mode == InputMode.KEYBOARD ? View.VISIBLE : View.GONE;
		this.voiceButton.setVisibility(visibility);
		this.keyboardText.setVisibility(visibility);
	}

	/**
	 * Emoji picker. Its left and right buttons add emoji rows, and its grid of icons inserts emoji
	 * into text fields.
	 */
	public class Emoji implements View.OnClickListener
	{
		private final ViewGroup emojiBox;
		private final ViewGroup emojiLeft;
		private final ViewGroup emojiRight;
		private final ViewGroup emojiGroup;
		private List<ImageView> emojiImages = null;
		public Emoji(ViewGroup emojiBox)
		{
			this.emojiBox = emojiBox;
			this.emojiLeft = (ViewGroup)this.emojiBox.findViewById(R.id.emojiLeft);
			this.emojiLeft.setOnClickListener(this);
			this.emojiRight = (ViewGroup)this.emojiBox.findViewById(R.id.emojiRight);
			this.emojiRight.setOnClickListener(this);
			this.emojiGroup = (ViewGroup)this.emojiBox.findViewById(R.id.emojis);
		}
		private List<ImageView> getEmojiImages()
		{
			// Builds the grid once, on first use. Row i takes every third icon starting at i, so
			// each of the 3 rows holds 13 of the 39 icons. emojiImages follows that row order, not
			// the array order: list index 0 is the first icon, 13 the second and 26 the third.
			// Text stores the list index, so changing the array or the row count changes what
			// saved text shows.
			if (emojiImages == null)
			{
				int[] emojis = new int[]
				{
					R.drawable.e00e, R.drawable.e011, R.drawable.e012, R.drawable.e023, R.drawable.e056, R.drawable.e057, R.drawable.e058, R.drawable.e528,
					R.drawable.e10a, R.drawable.e10b, R.drawable.e10c, R.drawable.e12f, R.drawable.e20c, R.drawable.e230, R.drawable.e231, R.drawable.e401,
					R.drawable.e403, R.drawable.e404, R.drawable.e405, R.drawable.e407, R.drawable.e408, R.drawable.e409, R.drawable.e40a, R.drawable.e40b,
					R.drawable.e40c, R.drawable.e40d, R.drawable.e40e, R.drawable.e40f, R.drawable.e410, R.drawable.e411, R.drawable.e412, R.drawable.e413,
					R.drawable.e416, R.drawable.e417, R.drawable.e418, R.drawable.e41f, R.drawable.e420, R.drawable.e445, R.drawable.e525,
				};
				this.emojiImages = new ArrayList<ImageView>();
				int i = 0;
				final int rowCount = 3;
				while (i < rowCount)
				{
					LinearLayout row = new LinearLayout(weChatedActivity);
					row.setOrientation(LinearLayout.HORIZONTAL);
					emojiGroup.addView(row, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					int j = i;
					while (j < emojis.length)
					{
						final int image = emojis[j];
						ImageView e = new ImageView(weChatedActivity);
						e.setOnClickListener(this);
						e.setImageResource(image);
						row.addView(e, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						emojiImages.add(e);

						j = j + rowCount;
					}
					i = i + 1;
				}
			}
			return emojiImages;
		}
		public void emojiable(EditText e)
		{
			// Re-sets the field's text as a SpannableStringBuilder; the insert and restore paths
			// act only when getText() is one.
			String source = e.getText().toString();
			e.setText(new SpannableStringBuilder(source));
		}
		@Override
		public void onClick(View v)
		{
			if (v == this.emojiLeft)
			{
				WeChatView.this.add(new FromEmojiBubble());
			}
			else if (v == this.emojiRight)
			{
				WeChatView.this.add(new ToEmojiBubble());
			}

			if (getEmojiImages().contains(v))
			{
				// An icon tap goes to whichever EditText holds focus in the chat view, or to the
				// input text box when none does.
				View view = WeChatView.this.view.findFocus();
				EditText e = null;
				if (view instanceof EditText)
				{
					e = (EditText)view;
				}
				else
				{
					e = keyboardTextBox;
				}
				if (e.getText() instanceof SpannableStringBuilder)
				{
					add(e, (ImageView)v);
				}
			}
		}
		private ImageSpan get(EditText e, int index)
		{
			ImageSpan r = null;
			// Makes a fresh span for a list index; the drawable is a new copy, so its bounds do
			// not touch the icon in the grid. Its side is the text size × 1.1 rounded up, so
			// 40-pixel text gives 44. Out-of-range indexes give null.
			if (index >= 0 && index < getEmojiImages().size())
			{
				ImageView imageView = getEmojiImages().get(index);
				Drawable drawable = imageView.getDrawable();
				drawable = drawable.getConstantState().newDrawable();
				final int size = (int)Math.ceil(e.getTextSize() * 1.1);
				drawable.setBounds(0, 0, size, size);
				r = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
			}
			return r;
		}
		// The emoji is stored in the text as its index and shown through an ImageSpan over it.
		private void add(EditText e, ImageView imageView)
		{
			if (e.getText() instanceof SpannableStringBuilder)
			{
				SpannableStringBuilder ssb = (SpannableStringBuilder)e.getText();

				int index = getEmojiImages().indexOf(imageView);
				if (index >= 0)
				{
					// The digits go in at the selection start, and the span covers exactly them;
					// EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the span.
					// Inserting list index 13 at cursor 2 of hi gives hi13 with a span from 2 to
					// 4.
					final int cursor = e.getSelectionStart();
					String text = Integer.toString(index);
					ssb.insert(cursor, text);
					ImageSpan imageSpan = get(e, index);
					if (imageSpan != null)
					{
						ssb.setSpan(imageSpan, cursor, cursor + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		/**
		 * Restores one saved span: the digits in the recorded range are parsed back to a list
		 * index and covered by a new image span; digits that fail to parse are skipped after the
		 * trace is printed.
		 */
		private void set(EditText e, Template.EmojiTextData.EmojiSpan emojiSpan)
		{
			Editable editable = e.getText();
			if (editable instanceof SpannableStringBuilder)
			{
				SpannableStringBuilder ssb = (SpannableStringBuilder)editable;
				final String t = ssb.toString();
				final int s = emojiSpan.getIndex();
				final int f = emojiSpan.getIndex() + emojiSpan.getLength();
				final String tInt = t.substring(s, f);
				int index = -1;
				try
				{
					index = Integer.valueOf(tInt);
				}
				catch (NumberFormatException ex)
				{
					ex.printStackTrace();
				}
				if (index >= 0)
				{
					ImageSpan imageSpan = get(e, index);
					if (imageSpan != null)
					{
						ssb.setSpan(imageSpan, s, f, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		public SwitchMode menu()
		{
			int visibility = emojiBox.getVisibility();
			return visibility == View.VISIBLE ? SwitchMode.ON : SwitchMode.OFF;
		}
		public void menu(SwitchMode switchMode)
		{
			// Showing the box builds the grid if needed and hides the soft keyboard.
			if (switchMode == SwitchMode.ON)
			{
				emojiBox.setVisibility(View.VISIBLE);
				getEmojiImages();
				weChatedActivity.hideKeyboard();
			}
			else if (switchMode == SwitchMode.OFF)
			{
				emojiBox.setVisibility(View.GONE);
			}
		}
	}

	public enum SwitchMode
	{
		ON,
		OFF
	}

	@Override
	public void onClick(View v)
	{
		// The back button queues the clear confirmation. It sits outside the else chain, which
		// toggles the input mode or the emoji box.
		if (v == this.backButton)
		{
			dialogs.offer(new ClearDialog());
		}

		if (v == this.voiceButton)
		{
			setMode(InputMode.VOICE);
		}
		else if (v == this.keyboardButton)
		{
			setMode(InputMode.KEYBOARD);
		}
		else if (v == this.addButton)
		{
			SwitchMode m = emoji.menu();
			switch (m)
			{
				case ON:
					emoji.menu(SwitchMode.OFF);
					break;
				case OFF:
					emoji.menu(SwitchMode.ON);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
		// Focusing the input text box deselects every row.
		if (view == this.keyboardTextBox)
		{
			if (hasFocus)
			{
				focus(null);
			}
		}
	}

	/**
	 * Current avatar for each direction, copied into new avatar rows and replaced through
	 * setAvatar.
	 */
	private ManagedImage fromAvatar = null;
	private ManagedImage toAvatar = null;
	/**
	 * The no-argument Handler posts to the looper of the thread that builds this view.
	 */
	private final Handler handler = new Handler();
	private final static String LOG_TAG = "ImageBubble";

	public void updateDateFormat()
	{
		// Redraws every date row's text, so a changed day or hour pattern shows at once.
		for (Bubble bubble : get())
		{
			if (bubble instanceof DateBubble)
			{
				((DateBubble)bubble).setText();
			}
		}
	}
}
