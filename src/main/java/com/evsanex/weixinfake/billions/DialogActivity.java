/*
 * Base class for overlay dialogs. onCreate centers the subclass layout inside a RelativeLayout
 * backdrop, wires okay, cancel and the backdrop to onClick, then calls the subclass's
 * onCreate(Intent). Okay finishes with RESULT_OK and result(); the backdrop or cancel finishes
 * with RESULT_CANCELED. Queue gives each started dialog its own request code and routes the result
 * back to its Request.
 */
package com.evsanex.weixinfake.billions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public abstract class DialogActivity extends Activity implements View.OnClickListener {
	private final int layoutResource;
	private final int layoutSize;
	
	protected DialogActivity(int layoutResource, int layoutSize) {
		super();
		this.layoutResource = layoutResource;
		this.layoutSize = layoutSize;
	}
	
	private RelativeLayout layout;
	private View okay;
	private View cancel;

	@Override
	final protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			layout = clickable(new RelativeLayout(this));
			setContentView(layout);
			// The content is made clickable so that a tap on it reaches onClick as a no-op instead
			// of falling through to the backdrop, which would cancel.
			View contentSection = clickable(View.inflate(this, layoutResource, null));
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(layoutSize, layoutSize);
			layout.addRule(RelativeLayout.CENTER_IN_PARENT);
			this.layout.addView(contentSection, layout);
			// Every layout must contain R.id.okay and R.id.cancel, otherwise clickable calls
			// setOnClickListener on null and throws NullPointerException.
			okay = clickable(findViewById(R.id.okay));
			cancel = clickable(findViewById(R.id.cancel));
			onCreate(intent);
		} else {
			cancel();
		}
	}

	protected abstract void onCreate(Intent intent);

	protected <Type extends View> Type clickable(Type view) {
		view.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v == okay) {
			complete();
		} else if (Arrays
				.asList(new View[] { layout, cancel })
				.contains(v)) {
			cancel();
		}
	}

	protected void complete() {
		setResult(RESULT_OK, result());
		finish();
	}

	protected void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	protected abstract Intent result();

	public static interface Request {
		Intent getIntent();

		void response(Intent result);
	}

	public static class Queue {
		/**
		 * Each new Queue takes the next block of 10000 request codes: the first uses 0–9999, the
		 * second 10000–19999.
		 */
		private static int QueueCount = 0;
		private static final int QueueRequestLimit = 10000;

		private final Activity activity;

		public Queue(Activity activity) {
			super();
			this.activity = activity;
			// Slot 0 is null, so list position equals index minus indexRaise, and the first offer
			// of the second queue gets code 10001.
			requests.add(null);
		}

		private final List<Request> requests = new LinkedList<Request>();
		private final int indexRaise = QueueCount++ * QueueRequestLimit;

		public void offer(Request request) {
			// The index is read before add, so it names the slot the request is about to occupy.
			int index = requests.size() + indexRaise;
			requests.add(request);
			Intent intent = request.getIntent();
			activity.startActivityForResult(intent, index);
		}

		/**
		 * Returns false for codes outside this queue's block or already answered. Request.response
		 * runs only on RESULT_OK with data, but the slot is nulled either way, so a repeated
		 * result is ignored. Slots are never removed, so the list grows with every offer.
		 */
		public boolean response(int index, int resultCode, Intent result) {
			boolean service = false;
			int remain = index - indexRaise;
			if ((remain >= 0) && (remain < requests.size())) {
				Request request = requests.get(remain);
				if (request != null) {
					if ((resultCode == RESULT_OK) && (result != null)) {
						request.response(result);
					}
					requests.set(remain, null);
					service = true;
				}
			}
			return service;
		}
	}
}
