/*
 * getMode always returns GOOGLE_PLAY, because mode is a fixed constant; WEBSITE is the other
 * defined value.
 */
package com.evsanex.weixinfake.billions;

public class Atmosphere {
	public static final String GOOGLE_PLAY = "googlePlay";
	public static final String WEBSITE = "website";
	
	private static final String mode = GOOGLE_PLAY;

	public static final String getMode() {
		return mode;
	}
}
