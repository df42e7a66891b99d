/*
 * Launches WeChatedActivity and checks that the chat view is shown, the panel is visible and a
 * tutorial overlay was attached.
 */
package com.evsanex.weixinfake.billions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeChatedActivityTest {
	@Test
	public void launchShowsChatPanelAndTutorial() {
		WeChatedActivity activity = Robolectric.setupActivity(WeChatedActivity.class);

		assertTrue(activity.findViewById(R.id.chat).isShown());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.panel).getVisibility());
		// The overlay is found by its TutorialView tag among the children of the content frame's
		// first child, not by id.
		ViewGroup freezeLayout = (ViewGroup) activity.findViewById(android.R.id.content);
		freezeLayout = (ViewGroup) freezeLayout.getChildAt(0);
		boolean tutorial = false;
		for (int i = 0; i < freezeLayout.getChildCount(); i++) {
			// With |=, the flag stays true once any child matches.
			tutorial |= freezeLayout.getChildAt(i).getTag() instanceof TutorialView;
		}
		assertTrue(tutorial);
	}
}
