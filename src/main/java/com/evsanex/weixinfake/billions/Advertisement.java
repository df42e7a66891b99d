/*
 * Provides an on/off mode enum, a fixed list of id strings and set, which empties the view found
 * by R.id.advertisement. identity builds a regular expression from UnusedLabel and concatenates
 * the ids that it does not fully match.
 */
package com.evsanex.weixinfake.billions;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Advertisement {
	public enum SwitchMode {
		ON, OFF
	}

	private static final String UnusedLabel = "unused";

	private static final String[] AdvertisementId = { "YOUR_APP_ID",
			"1u14n66u9s785ed", "b9un68u5is42e5d" };

	public static void set(Activity activity, SwitchMode switchMode) {
		ViewGroup advertisement = (ViewGroup) activity
				.findViewById(R.id.advertisement);
		advertisement.removeAllViews();
	}

	// Joins the ids that do not contain the letters of UnusedLabel in order
	private static String identity() {
		// For the label "unused", the pattern becomes \w*u\w*n\w*u\w*s\w*e\w*d\w*, which matches
		// any run of word characters containing those letters in that order.
		String unusedPattern = "\\w*";
		for (int i = 0; Advertisement.UnusedLabel.length() > i; ++i) {
			unusedPattern += Advertisement.UnusedLabel.substring(i, i + 1)
					+ "\\w*";
		}
		Pattern unusedCheck = Pattern.compile(unusedPattern);
		String identity = "";
		for (String advertisementId : Advertisement.AdvertisementId) {
			Matcher advertisementValid = unusedCheck
					.matcher(advertisementId);
			// matches() requires the whole id to be word characters, so an id with a character
			// such as "-" never matches and is always joined.
			if (!advertisementValid.matches()) {
				identity += advertisementId;
			}
		}
		return identity;
	}
}
