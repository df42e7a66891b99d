/*
 * Draws a translucent overlay that dims everything except a highlighted view, with an optional
 * caption drawn on a filled rounded box. set chooses the view and caption and triggers a redraw.
 * onDraw finds the view's position relative to the parent given to the constructor, grows it by
 * MASK_MARGIN, and passes that rectangle to drawMask and drawText. With no view, the whole area is
 * dimmed and the caption is centered.
 */
package com.evsanex.weixinfake.billions;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewParent;

public class QuoteZone extends View {
    private static final int MASK_COLOR = 0x80000000;

    private static final int TEXT_COLOR = Color.WHITE;
    private static final int TEXT_BACKGROUND_COLOR = 0xFFFF8800;

    private static final int TEXT_MARGIN = 4;
    private static final int MASK_MARGIN = 5;
    private static final int TEXT_SIZE = 22;

    private View view = null;

    private String text = null;
    private View parent = null;

    private final Activity activity;

    public QuoteZone(Activity activity, View parent) {
	super(activity);
	this.activity = activity;
	this.parent = parent;
    }

    public void set(View quoteView, int quoteTextId) {
	view = quoteView;
	// A resource id of 0 means no caption.
	text = quoteTextId == 0 ? null : activity.getString(quoteTextId);
	invalidate();
    }

    private Point viewOffset() {
	Point offset;
	if (view != null) {
	    int left = view.getLeft();
	    int top = view.getTop();
	    ViewParent p = view.getParent();
	    // Offsets are summed up the parent chain until parent is reached. Example: a view at
	    // (10,20) inside a container at (0,100) under parent gives (10,120). If parent is never
	    // reached, the sum runs to the root.
	    while (p instanceof View && p != parent) {
		View v = (View) p;
		left += v.getLeft();
		top += v.getTop();
		p = v.getParent();
	    }
	    offset = new Point(left, top);
	} else {
	    offset = null;
	}
	return offset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
	super.onDraw(canvas);

	Rect viewRect = null;
	if (view != null) {
	    Point offset = viewOffset();
	    viewRect = new Rect(offset.x - MASK_MARGIN, offset.y - MASK_MARGIN, offset.x + view.getWidth() + MASK_MARGIN,
		    offset.y + view.getHeight() + MASK_MARGIN);
	}

	drawMask(canvas, viewRect);
	drawText(canvas, viewRect);

    }

    private void drawMask(Canvas canvas, Rect viewRect) {
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	paint.setStyle(Paint.Style.FILL);
	paint.setColor(MASK_COLOR);
	if (viewRect != null) {
	    // Four bands leave a hole over the view: the top and bottom bands span the full width, and
	    // the side bands span only the hole's height.
	    Rect topRect = new Rect(0, 0, getWidth(), viewRect.top);
	    canvas.drawRect(topRect, paint);
	    Rect leftRect = new Rect(0, viewRect.top, viewRect.left, viewRect.bottom);
	    canvas.drawRect(leftRect, paint);
	    Rect rightRect = new Rect(viewRect.right, viewRect.top, getWidth(), viewRect.bottom);
	    canvas.drawRect(rightRect, paint);
	    Rect bottomRect = new Rect(0, viewRect.bottom, getWidth(), getHeight());
	    canvas.drawRect(bottomRect, paint);
	} else {
	    Rect drawRect = new Rect(0, 0, getWidth(), getHeight());
	    canvas.drawRect(drawRect, paint);
	}
    }

    private void drawText(Canvas canvas, Rect viewRect) {
	if (text != null && text.length() > 0) {
	    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG
		    | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
	    paint.setColor(TEXT_COLOR);
	    paint.setTextSize(TEXT_SIZE);

	    StaticLayout layout = new StaticLayout(text, paint, getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0F,
		    false);
	    int lineCount = layout.getLineCount();
	    if (lineCount > 0) {
		// save and restore undo the translate below.
		canvas.save();
		int textWidth = 0;
		for (int i = 0; i < lineCount; i++) {
		    // The right edge of the widest line gives the caption width; the layout spans the full
		    // view width with normal alignment.
		    textWidth = Math.max(textWidth, (int) Math.ceil(layout.getLineRight(i)));
		}
		int textHeight = layout.getLineBottom(lineCount - 1);

		int tx, ty;
		if (viewRect != null) {
		    // The caption starts at the hole's left edge, clamped to 0, and shifts left if it
		    // would overflow the right edge. It goes above the hole if it fits. Example: hole top
		    // 30 and text height 50 give ty -20, so it moves below the hole. If it also overflows
		    // there, it is pulled up to end at the hole's bottom or the view's bottom, whichever
		    // is lower.
		    tx = Math.max(viewRect.left, 0);
		    if (tx + textWidth > getWidth()) {
			tx = getWidth() - textWidth;
		    }
		    ty = viewRect.top - textHeight;
		    if (ty < 0) {
			ty = viewRect.bottom;
			if (ty + textHeight > getHeight()) {
			    ty = Math.min(viewRect.bottom, getHeight()) - textHeight;
			}
		    }
		} else {
		    tx = (getWidth() - textWidth) / 2;
		    ty = (getHeight() - textHeight) / 2;
		}
		canvas.translate(tx, ty);

		Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(TEXT_BACKGROUND_COLOR);
		// The box extends TEXT_MARGIN past the text on every side, around the translated origin
		// where the layout draws at (0,0).
		RectF backgroundRect = new RectF(-TEXT_MARGIN, -TEXT_MARGIN, textWidth + TEXT_MARGIN, textHeight
			+ TEXT_MARGIN);
		final int roundRadius = 12;
		canvas.drawRoundRect(backgroundRect, roundRadius, roundRadius, backgroundPaint);
		layout.draw(canvas);

		canvas.restore();
	    }
	}
    }
}
