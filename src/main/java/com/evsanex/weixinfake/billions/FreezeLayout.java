/*
 * Wraps one content view, stretched to fill the layout, with a centered progress box above it.
 * freeze(true) shows the box and keeps every touch from reaching the content; freeze(false) hides
 * it and restores normal touch handling.
 */
package com.evsanex.weixinfake.billions;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class FreezeLayout extends RelativeLayout {
	
	public FreezeLayout(Context context, View view) {
		super(context);
		
		addView(view, fillLayout());
		
		progressBox = (ViewGroup) View.inflate(context, R.layout.progress, null);
		progressBox.setVisibility(View.GONE);
		
		LayoutParams progressBoxLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressBoxLayout.addRule(CENTER_IN_PARENT);
		
		addView(progressBox, progressBoxLayout);
	}
	
	public static LayoutParams fillLayout() {
		LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layout.addRule(ALIGN_PARENT_LEFT);
		layout.addRule(ALIGN_PARENT_TOP);
		return layout;
	}
	
	private ViewGroup progressBox;
	/**
	 * The frozen state is read from the box's visibility, so no separate flag can disagree with
	 * it.
	 */
	private boolean freeze() {
		return progressBox.getVisibility() == View.VISIBLE;
	}
	
	public void freeze(boolean value) {
		progressBox.setVisibility(value ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * While frozen, intercepting takes each event away from the children, and onTouchEvent then
	 * declines to consume it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return freeze() || super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return freeze() ? false : super.onTouchEvent(event);
	}
}
