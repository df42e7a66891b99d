/*
 * Lets the user pick a crop area of an image, given by a content URI and an output size, and
 * returns that choice as a serializable description rather than as pixels. The activity decodes a
 * downsampled preview and hosts a custom view. The view draws the preview fitted to the screen
 * with a crop rectangle in the output's proportions; drags move the rectangle and pinches resize
 * it, all in preview-bitmap pixels. The rotate button turns the preview a quarter turn clockwise,
 * swaps the output dimensions and rebuilds the view. On completion the rectangle, sample size and
 * turn count go into a Cropper, whose bitmap method later decodes at the same sample size,
 * reapplies the turns and scales the chosen area to the requested size.
 */
package com.evsanex.weixinfake.billions;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evsanex.weixinfake.billions.util.Image;
import com.evsanex.weixinfake.billions.util.Util;

import java.io.Serializable;

public class ImageCropDialogActivity extends DialogActivity {
    public static final String URI = "uri";
    public static final String OUTPUT_WIDTH = "width";
    public static final String OUTPUT_HEIGHT = "height";
    public static final String CROPPER = "cropper";

    /**
     * With a 200x100 output, for example, the preview is requested at 600x300, subject to the
     * pixel cap below.
     */
    private static final int PREVIEW_CROP_RATIO = 3;    // the preview is sampled for this multiple of the output size
    private static final int MAX_PREVIEW_SIZE = 500000; // maximum 0.5M pixels for editing (preview)

    private Uri uri;
    private int outputWidth;
    private int outputHeight;
    /**
     * Kept so that Cropper decodes at the same scale, which makes the crop coordinates taken from
     * the preview valid for its bitmap.
     */
    private int sampleSize;
    private ImageView rotate;
    private CropperView cropperView;
    private FrameLayout container;
    /**
     * Counts clockwise quarter turns applied to the preview; it is never reduced modulo 4, so four
     * taps give 4, which Cropper turns into a full 360 degrees.
     */
    private int rotated = 0;
    private Bitmap bitmap;

    public ImageCropDialogActivity() {
        super(R.layout.image_dialog, LayoutParams.MATCH_PARENT);
    }

    /**
     * Asks the system chooser for any image and hands subclasses the picked URI, or null when none
     * came back or Image.size could not read its dimensions, so subclasses need only one null
     * check.
     */
    public static abstract class Browser implements Request {
        private final Activity activity;

        public Browser(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Intent getIntent() {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            return Intent.createChooser(intent, "");
        }

        @Override
        public void response(Intent intent) {
            Uri uri = intent.getData();
            if (uri != null) {
                Point size = Image.size(uri, activity.getContentResolver());
                if (size == null)
                    uri = null;
            }
            response(uri);
        }

        protected abstract void response(Uri uri);
    }

    @Override
    protected void onCreate(Intent intent) {
        uri = intent.getParcelableExtra(URI);
        outputWidth = intent.getIntExtra(OUTPUT_WIDTH, 0);
        outputHeight = intent.getIntExtra(OUTPUT_HEIGHT, 0);
        // Any missing URI or non-positive dimension cancels the dialog, as does each later
        // decoding failure, so the view is only built with a loaded bitmap.
        if ((uri != null) && (outputWidth > 0) && (outputHeight > 0)) {
            container = (FrameLayout) findViewById(R.id.container);
            Point size = Image.size(uri, getContentResolver());
            if (size != null) {
                sampleSize = Image.sampleSize(size, new Point(outputWidth * PREVIEW_CROP_RATIO, outputHeight * PREVIEW_CROP_RATIO), MAX_PREVIEW_SIZE);
                bitmap = Image.bitmap(uri, getContentResolver(), sampleSize);
                if (bitmap != null) {
                    rotate = (ImageView) findViewById(R.id.rotate);
                    rotate.setOnClickListener(this);
                    // CropperView reads bitmap and the output size in its constructor, so it must
                    // be created only after the bitmap has been decoded.
                    cropperView = new CropperView(this);
                    container.addView(cropperView, layout());
                } else {
                    cancel();
                }
            } else {
                cancel();
            }
        } else {
            cancel();
        }
    }

    private static FrameLayout.LayoutParams layout() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onClick(View v) {
        if (v == rotate) {
            // The view is rebuilt rather than reused because CropperView computes its centered
            // starting rectangle from the current bitmap and output size; the previous crop
            // position is discarded.
            container.removeAllViews();
            Matrix matrix = new Matrix();
            matrix.postRotate(90.0f); // clockwise
            rotated++;
            // The turned copy is made before the original is recycled, since createBitmap reads
            // its pixels from it.
            Bitmap rotated = Image.Management.add(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
            bitmap.recycle();
            bitmap = rotated;
            // swap width and height
            int t = outputWidth;
            // For example, a 200x100 output becomes 100x200, so the new rectangle keeps the
            // output's shape relative to the turned preview.
            outputWidth = outputHeight;
            outputHeight = t;
            cropperView = new CropperView(this);
            container.addView(cropperView, layout());
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected Intent result() {
        Intent intent = new Intent();
        if (cropperView != null) {
            Rect crop = cropperView.crop();
            Cropper cropper = new Cropper(uri.toString(), sampleSize, rotated, crop.left, crop.top, crop.width(), crop.height());
            intent.putExtra(CROPPER, cropper);
        }
        return intent;
    }

    /**
     * Nulling the field makes every CropperView null check stop drawing and ignore gestures once
     * the dialog closes.
     */
    private void releaseBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    protected void complete() {
        releaseBitmap();
        super.complete();
    }

    @Override
    protected void cancel() {
        releaseBitmap();
        super.cancel();
    }

    /**
     * The crop rectangle is held as x, y, width, height in preview-bitmap pixels; drawing converts
     * it to view coordinates with displayRatio and displayOffset, and drag distances are converted
     * back by dividing by the ratio.
     */
    private class CropperView extends View {
        private int width;

        private int height;

        private int x;

        private int y;

        private GestureDetector gestureDetector;

        private ScaleGestureDetector scaleGestureDetector;

        public CropperView(Context context) {
            super(context);
            // The smaller ratio gives the largest rectangle in the output's proportions that fits:
            // a 1000x600 bitmap with 200x100 output gives xr=5, yr=6, ir=5, a 1000x500 rectangle
            // at x=0, y=50.
            float xr = (float) bitmap.getWidth() / outputWidth;
            float yr = (float) bitmap.getHeight() / outputHeight;
            float ir = Math.min(xr, yr);
            width = Util.range(1, Math.round(outputWidth * ir), bitmap.getWidth());
            height = Util.range(1, Math.round(outputHeight * ir), bitmap.getHeight());
            x = (bitmap.getWidth() - width) / 2;
            y = (bitmap.getHeight() - height) / 2;
            // getHandler() is null before the view is attached, in which case GestureDetector uses
            // the calling thread's looper.
            gestureDetector = new GestureDetector(ImageCropDialogActivity.this, new Scroll(), getHandler(), true);
            scaleGestureDetector = new ScaleGestureDetector(ImageCropDialogActivity.this, new Scale());
        }

        /**
         * Scale that fits the whole bitmap in the view without enlarging it: a 1000x600 bitmap in
         * a 500x800 view gives min(1, 0.5, 1.33) = 0.5. It is 0 once the bitmap is released and
         * also before layout while the view size is 0, which callers take as no mapping.
         */
        private float displayRatio() {
            float ratio;
            if (bitmap != null) {
                float xr = (float) getWidth() / bitmap.getWidth();
                float yr = (float) getHeight() / bitmap.getHeight();
                ratio = Math.min(1.0f, Math.min(xr, yr));
            } else {
                ratio = 0.0f;
            }
            return ratio;
        }

        /**
         * Centers the scaled bitmap; in the example above the display is 500x300, so the offset is
         * (0, 250).
         */
        private PointF displayOffset() {
            PointF offset;
            if (bitmap != null) {
                float ratio = displayRatio();
                float displayWidth = bitmap.getWidth() * ratio;
                float displayHeight = bitmap.getHeight() * ratio;
                float displayXOffset = (getWidth() - displayWidth) / 2;
                float displayYOffset = (getHeight() - displayHeight) / 2;
                offset = new PointF(displayXOffset, displayYOffset);
            } else {
                offset = null;
            }
            return offset;
        }

        /**
         * Maps a bitmap-space rectangle into view coordinates and clamps it to the view bounds;
         * null whenever displayRatio or displayOffset gives no mapping.
         */
        private RectF displayRectF(Rect rectinBitmap) {
            RectF rectinDisplay;
            float ratio = displayRatio();
            if (ratio > 0.0f) {
                PointF offset = displayOffset();
                if (offset != null) {
                    float displayLeft = offset.x + rectinBitmap.left * ratio;
                    float displayTop = offset.y + rectinBitmap.top * ratio;
                    float displayRight = offset.x + rectinBitmap.right * ratio;
                    float displayBottom = offset.y + rectinBitmap.bottom * ratio;
                    displayLeft = Util.range(0.0f, displayLeft, getWidth());
                    displayTop = Util.range(0.0f, displayTop, getHeight());
                    displayRight = Util.range(0.0f, displayRight, getWidth());
                    displayBottom = Util.range(0.0f, displayBottom, getHeight());
                    rectinDisplay = new RectF(displayLeft, displayTop, displayRight, displayBottom);
                } else {
                    rectinDisplay = null;
                }
            } else {
                rectinDisplay = null;
            }
            return rectinDisplay;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (bitmap != null) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                // bitmap
                Rect source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                RectF target = displayRectF(source);
                if (target != null)
                    canvas.drawBitmap(bitmap, source, target, paint);

                // crop rect
                paint.setStyle(Paint.Style.STROKE);

                // crop border: black
                paint.setColor(Color.BLACK);
                Rect rect = new Rect(x, y, x + width, y + height);
                RectF rf = displayRectF(rect);
                if (rf != null) {
                    canvas.drawRect(rf, paint);

                    // crop border: white
                    paint.setColor(Color.WHITE);
                    // The white outline lies one pixel outside the black one, so the border shows
                    // against both light and dark pixels.
                    RectF rff = new RectF(rf.left - 1, rf.top - 1, rf.right + 1, rf.bottom + 1);
                    canvas.drawRect(rff, paint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Both detectors are called before combining results, since writing them inside a
            // single || would skip the gesture detector whenever the scale detector consumed the
            // event.
            boolean scaled = scaleGestureDetector.onTouchEvent(event);
            boolean scrolled = gestureDetector.onTouchEvent(event);
            return scaled || scrolled;
        }

        public Rect crop() {
            return new Rect(x, y, x + width, y + height);
        }

        private class Scroll extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
                boolean consumed = true;
                if (bitmap != null) {
                    float ratio = displayRatio();
                    if (ratio > 0.0f) {
                        // distanceX is the previous minus the current finger position, so
                        // subtracting it moves the rectangle with the finger; dividing by the
                        // ratio converts view pixels to bitmap pixels (at 0.5, a 10 px drag moves
                        // 20 px). Each clamp keeps the rectangle inside the bitmap.
                        x = (int) (x - distanceX / ratio);
                        x = Util.range(0, x, bitmap.getWidth() - width);
                        y = (int) (y - distanceY / ratio);
                        y = Util.range(0, y, bitmap.getHeight() - height);
                        invalidate();
                    } else {
                        consumed = false;
                    }
                }
                return consumed;
            }
        }

        private class Scale extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                boolean consumed;
                if (bitmap != null) {
                    // The factor is capped so the rectangle cannot grow past either bitmap edge;
                    // e.g. a 500x250 rectangle in a 1000x600 bitmap allows at most min(2, 2.4) =
                    // 2.
                    float ratio = detector.getScaleFactor();
                    float max1 = (float) bitmap.getWidth() / width;
                    float max2 = (float) bitmap.getHeight() / height;
                    float max = Math.min(max1, max2);
                    ratio = Math.min(ratio, max);
                    int w = Math.round(width * ratio);
                    // Height follows from the new width and the output proportions instead of
                    // being scaled on its own, keeping the shape; the integer division truncates,
                    // e.g. w=333 with 200x100 output gives 166.
                    int h = Math.round(outputHeight * w / outputWidth);
                    w = Util.range(1, w, bitmap.getWidth());
                    h = Util.range(1, h, bitmap.getHeight());
                    // Shifting by half the growth scales around the rectangle's center; the clamps
                    // then pull it back inside the bitmap if the growth pushed it past an edge.
                    x = x - (w - width) / 2;
                    y = y - (h - height) / 2;
                    x = Util.range(0, x, bitmap.getWidth() - w);
                    y = Util.range(0, y, bitmap.getHeight() - h);
                    width = w;
                    height = h;
                    invalidate();
                    consumed = true;
                } else {
                    consumed = false;
                }
                return consumed;
            }
        }
    }

    /**
     * Records a crop so it can be redone from the source image later; the URI is kept as a String
     * because Uri is Parcelable but not Serializable.
     */
    public static class Cropper implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String uri;
        private final int sampleSize;
        private final int rotated;
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        public final int getRotated() {
            return rotated;
        }

        public Cropper(String uri, int sampleSize, int rotated, int x, int y, int width, int height) {
            this.uri = uri;
            this.sampleSize = sampleSize;
            this.rotated = rotated;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public final Uri getUri() {
            return Uri.parse(uri);
        }

        /**
         * Decodes at the stored sample size, turns the image, then scales the stored rectangle to
         * exactly outputSize, stretching it if outputSize's proportions differ. Returns null when
         * decoding fails or the rectangle no longer fits the turned image. The source is recycled
         * on every path that decoded it, and the returned bitmap belongs to the caller.
         */
        public Bitmap bitmap(ContentResolver contentResolver, Point outputSize) {
            Uri uri = getUri();
            Bitmap source = Image.bitmap(uri, contentResolver, sampleSize);
            Bitmap cropped;
            if (source != null) {
                if (rotated > 0) {
                    Matrix matrix = new Matrix();
                    // Counts above 3 still work as full turns plus a remainder, e.g. 5 gives 450
                    // degrees, one quarter turn.
                    matrix.postRotate(rotated * 90); // clockwise
                    Bitmap rotated = Image.Management.add(Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true));
                    source.recycle();
                    source = rotated;
                }
                if ((x + width <= source.getWidth()) && (y + height <= source.getHeight())) {
                    cropped = Image.Management.add(Bitmap.createBitmap(outputSize.x, outputSize.y, source.getConfig()));
                    Canvas canvas = new Canvas(cropped);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    Rect from = new Rect(x, y, x + width, y + height);
                    Rect to = new Rect(0, 0, outputSize.x, outputSize.y);
                    canvas.drawBitmap(source, from, to, paint);
                    source.recycle();
                } else {
                    source.recycle();
                    cropped = null;
                }
            } else {
                cropped = null;
            }
            return cropped;
        }
    }
}
