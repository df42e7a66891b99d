package com.evsanex.weixinfake.billions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evsanex.weixinfake.billions.util.Util;

/**
 * Dialog for picking a voice length of 1 to 59, drawn as a slider bar and returned under LENGTH.
 */
public class VoiceLengthDialogActivity extends DialogActivity {
	public final static String LENGTH = "length";

	private TextView lengthText;

	private int length;
	
	public VoiceLengthDialogActivity() {
		super(R.layout.length_dialog, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onCreate(Intent intent) {
		// Defaults to 1 when the extra is missing; setLength clamps any out-of-range value.
		length = intent.getIntExtra(LENGTH, 1);
		
		lengthText = (TextView) findViewById(R.id.length);
		
		seekView = new SeekView(this);
		FrameLayout container = (FrameLayout) findViewById(R.id.container);
		container.addView(seekView, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		setLength(length);
	}
	
	private static final int MAX_LENGTH = 59;
	private void setLength(int value){
		length = Util.range(1,value,MAX_LENGTH);
		lengthText.setText(length + "\"");
		seekView.invalidate();
	}

	@Override
	protected Intent result() {
		return new Intent().putExtra(LENGTH, length);
	}
	
	private class SeekView extends View{
		public SeekView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			float width = getWidth();
			float height = getHeight();
			
			if(width > 0 && height > 0){
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			
				paint.setColor(0x80FFFFFF);
				if(width > height){
					// The knob centre moves from half to width minus half, so the circle of
					// diameter height always fits. For width 300 and height 40: range 260, half 20,
					// and length 59 puts the centre at 280 with the right edge at 300.
					float range = width - height;
					float ratio = (float)length / MAX_LENGTH;
					float half = height / 2;
					// The bar covers the middle half of the height, from height/4 to 3*height/4.
					canvas.drawRect(
							half + (range * ratio), half / 2,
							width, height - half / 2,
							paint);
					
					
					paint.setColor(Color.WHITE);
					canvas.drawRect(
							0, half / 2,
							half + (range * ratio), height - half / 2,
							paint);
					canvas.drawCircle(half + (range * ratio), height / 2, height / 2, paint);
				}else{
					// A view no wider than it is tall gets no knob, only a filled area.
					canvas.drawRect(
							0, 0,
							width, height,
							paint);				
				}
			}
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean handled = false;
			
			final int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE: {
				
				float width = getWidth();
				float height = getHeight();

				if(width > 0 && height > 0 && width > height){
					float range = width - height;
					// Map the touch position onto the length scale; setLength clamps it
					int value = Math.round((event.getX() - height / 2) / range * MAX_LENGTH);
					// With range 260 and height 40, a touch at x 150 gives round(29.5) = 30.
					setLength(value);
				}
				// All down, move and up events are consumed, even when the size is too small to
				// map. Consuming ACTION_DOWN keeps the rest of the gesture coming to this view.
				handled = true;
			}
			}
			
			return handled;
		}
	}

	private SeekView seekView;

}
