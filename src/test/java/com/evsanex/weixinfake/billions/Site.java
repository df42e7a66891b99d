package com.evsanex.weixinfake.billions;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import site.SiteServer;

/** Test helpers: the site server stand-in on the port the build gives, and waiting for the app. */
public class Site {
	public static SiteServer start(String... rateAddresses) throws Exception {
		return new SiteServer(URI.create(InternetConsole.SITE_ADDRESS).getPort(), rateAddresses);
	}

	public static SharedPreferences setting() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(WeChatedActivity.SETTING, Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds, for 10 s at most. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("timed out");
	}
}
