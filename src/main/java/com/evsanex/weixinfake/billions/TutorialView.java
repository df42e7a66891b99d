/*
 * Runs a click-through sequence of stages over a relative layout whose first child is a quote
 * zone. A subclass calls set with the first stage, and refresh shows that stage's view and text in
 * the quote zone. For a title stage, refresh instead adds an inflated title overlay above the
 * quote zone. Each click on the layout moves to the stage's next and refreshes, and a null next
 * makes the subclass's finish run. Clicks on a title stage are ignored until a delayed callback
 * turns advancing back on.
 */
package com.evsanex.weixinfake.billions;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

public abstract class TutorialView  implements View.OnClickListener{
	/**
	 * Gates onClick, and stays false while a title stage's delay is still pending.
	 */
	private boolean stageNextable = false;
	
	/**
	 * Milliseconds that a title stage blocks clicks before SwitchNextable runs.
	 */
	private static final long TITLE_PERIOD = 700;
	
	protected interface Stage{
		View view();
		int text();
		Stage next();
	}
	
	protected interface TitleStage extends Stage{
		int index();
	}
	
	private RelativeLayout relativeLayout;
	public RelativeLayout getRelativeLayout() {
		return relativeLayout;
	}

	private QuoteZone quoteZone;
	private Activity activity;
	
	public TutorialView(Activity activity,View parent){
		this.activity = activity;
		
		relativeLayout = new RelativeLayout(activity);
		relativeLayout.setTag(this);
		quoteZone = new QuoteZone(activity,parent);
		// The quote zone is child 0, and refresh removes every child from index 1 on, so it must
		// be added first.
		relativeLayout.addView(quoteZone, layout());
		relativeLayout.setOnClickListener(this);
	}

	private static LayoutParams layout(){
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		return layoutParams;
	}
	
	private Stage stage = null;

	private Handler handler = new Handler();
	
	protected void set(Stage stage){
		this.stage = stage;
		refresh();
	}
	
	private void refresh(){
		// Keep only the quote zone, drop any previous title overlay
		while(relativeLayout.getChildCount() > 1){
			relativeLayout.removeViews(1, relativeLayout.getChildCount()-1);
		}
		
		if(stage != null){
			if(stage instanceof TitleStage){
				// The title text goes into the overlay, so the quote zone gets 0 as its text.
				quoteZone.set(stage.view(),0);

				View title = View.inflate(activity,R.layout.tutorial_title,null);
				TextView index = (TextView)title.findViewById(R.id.index);
				TitleStage titleStage = (TitleStage)stage;
				index.setText(Integer.toString(titleStage.index()));
				TextView text = (TextView)title.findViewById(R.id.text);
				text.setText(stage.text());
				relativeLayout.addView(title, layout());
				
				// Title stages can only be skipped after a short delay
				handler.removeCallbacksAndMessages(null);
				stageNextable = false;
				// Earlier callbacks were removed just above, so an older title's timer cannot
				// unlock this stage early.
				handler.postDelayed(new SwitchNextable(), TITLE_PERIOD);
			} else {
				quoteZone.set(stage.view(),stage.text());
				// Stages that are not titles accept the next click at once.
				stageNextable = true;
			}
		}else{
			quoteZone.set(null,0);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(stage != null && stageNextable){
			stage = stage.next();
			refresh();
			
			if(stage == null){
				// refresh has already cleared the quote zone for the null stage before finish
				// runs.
				finish();
			}
		}
	}
	
	protected abstract void finish();
	
	protected class SwitchNextable implements Runnable{
		@Override
		public void run() {
			stageNextable = true;
		}
	}
}
