package com.king.appx;

import android.app.Activity;
import android.os.Handler;

/**
 * Stand-in for the cover-ad SDK's entry point, which no registry serves. Ad services are not
 * rebuilt here: coverShow shows no ad and leaves the activity as it is.
 */
public class GuangUtlis {
	public static void coverShow(Activity activity, Handler handler, String appId, String appSecret) {
	}
}
