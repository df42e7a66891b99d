/*
 * Tests the app's registration and introduction flows against a local test site started before
 * each test and stopped after it, using Robolectric activities and the shared settings store. Each
 * test first prepares the site, either by registering and introducing accounts directly through
 * the console or by stopping, replacing or restarting the server. It then launches an activity and
 * waits with Site.await until the settings or views change. Where the app schedules a retry on the
 * main looper, the test moves the looper clock forward by hand so that the retry runs.
 */
package com.evsanex.weixinfake.billions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class IntroductionTest {
	private SiteServer server;
	private final InternetConsole console = new InternetConsole(5000, 5000);

	@Before
	public void start() throws Exception {
		// Tests that restart the site reassign this field, so the @After method stops whichever
		// instance is current.
		server = Site.start();
		// commit writes synchronously, so the flag is already stored when a test launches its
		// first activity.
		Site.setting().edit().putBoolean(WeChatedActivity.TUTORIAL, false).commit();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Makes the site record the introduction directly, bypassing the app, and returns the single
	 * line it answers; tests expect "done".
	 */
	private String introduce(String introducer, String introducee) {
		return console.httpSingleLine("wecheat_introduce.php?introducer=" + introducer + "&introducee=" + introducee);
	}

	@Test
	public void registrationStoresIdentity() throws Exception {
		Robolectric.setupActivity(WeChatedActivity.class);
		// Registration completes in the background, so the test waits for the identity before
		// checking that it is all digits.
		Site.await(() -> Site.setting().getString("identity", null) != null);
		assertTrue(Site.setting().getString("identity", null).matches("\\d+"));
	}

	@Test
	public void registrationRetriesWhileServerIsUnreachable() throws Exception {
		// With the site down, the activity's first registration attempt fails.
		server.stop();
		Robolectric.setupActivity(WeChatedActivity.class);
		// Waits until a delayed task is pending on the main looper, which the test relies on being
		// the scheduled retry.
		Site.await(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
		assertNull(Site.setting().getString("identity", null));
		server = Site.start();
		// Advancing the looper clock by 30 seconds runs the pending retry, which now reaches the
		// restarted site.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Site.await(() -> Site.setting().getString("identity", null) != null);
	}

	@Test
	public void registrationStopsAfterTheRetryFails() throws Exception {
		server.stop();
		AtomicInteger tries = new AtomicInteger();
		// A bare server bound to the port of the site address takes the site's place, so the test
		// decides every registration answer.
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(InternetConsole.SITE_ADDRESS).getPort()), 0);
		refusing.createContext("/wecheat_register.php", exchange -> {
			// The retry's answer breaks off after its first line.
			boolean retry = tries.incrementAndGet() > 1;
			// A length of 0 streams the body chunked to its end, while 100 promises more bytes
			// than the six written, so closing the exchange cuts the retry's body short.
			exchange.sendResponseHeaders(200, retry ? 100 : 0);
			exchange.getResponseBody().write((retry ? "12345\n" : "rejected").getBytes());
			exchange.getResponseBody().flush();
			exchange.close();
		});
		refusing.start();
		try {
			Robolectric.setupActivity(WeChatedActivity.class);
			Site.await(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			// Two requests reach the server: the first attempt and one retry.
			Site.await(() -> tries.get() == 2);
			// Twenty further 30-second advances, each followed by a short sleep for background
			// work, give any third attempt the chance to arrive; the count must stay at 2 and the
			// truncated "12345" must not be stored.
			for (int i = 0; i < 20; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
				Thread.sleep(50);
			}
			assertEquals(2, tries.get());
			assertNull(Site.setting().getString("identity", null));
		} finally {
			refusing.stop(0);
		}
	}

	@Test
	public void introducerCheckShowsImageButtons() throws Exception {
		// The first account introduces the second on the site before the app starts, so the app's
		// check finds its identity already introduced someone.
		String introducer = console.register(), introducee = console.register();
		assertEquals("done", introduce(introducer, introducee));
		Site.setting().edit().putString("identity", introducer).commit();
		ActivityController<WeChatedActivity> controller = Robolectric.buildActivity(WeChatedActivity.class).setup();
		View fromImage = controller.get().findViewById(R.id.fromImage);
		// The image buttons stay hidden until the check has stored the introduced flag.
		assertEquals(View.GONE, fromImage.getVisibility());
		Site.await(() -> Site.setting().getBoolean("introduced", false));
		// The stored flag reaches the views only after a pause and resume.
		controller.pause().resume();
		assertEquals(View.VISIBLE, fromImage.getVisibility());
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.toImage).getVisibility());
	}

	@Test
	public void introduceScreenIntroduces() throws Exception {
		String identity = console.register(), friend = console.register();
		Site.setting().edit().putString("identity", identity).commit();
		// The identity is stored before launch, so the screen shows it straight away.
		IntroduceActivity activity = Robolectric.setupActivity(IntroduceActivity.class);
		assertEquals(identity, ((TextView) activity.findViewById(R.id.identity)).getText().toString());
		View button = activity.findViewById(R.id.introduce_button);
		((EditText) activity.findViewById(R.id.introducee)).setText(friend);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// The loading view shows while the request is in flight; afterwards the introducing part
		// hides and the introduced part shows.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.introduce_loading).getVisibility());
		Site.await(() -> activity.findViewById(R.id.introduced).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.introducing).getVisibility());
		assertTrue(Site.setting().getBoolean("introduced", false));
	}

	@Test
	public void introduceScreenRefusalsAndChecks() throws Exception {
		String identity = console.register(), introduced = console.register(), other = console.register(),
				introducer = console.register();
		// other already introduced "introduced", and introducer already introduced identity; these
		// two links produce the duplicated and reverse refusals below.
		assertEquals("done", introduce(other, introduced));
		assertEquals("done", introduce(introducer, identity));
		// With no stored identity, the introduce screen finishes as soon as it opens.
		assertTrue(Robolectric.setupActivity(IntroduceActivity.class).isFinishing());
		Site.setting().edit().putString("identity", identity).commit();
		IntroduceActivity activity = Robolectric.setupActivity(IntroduceActivity.class);
		Site.await(() -> activity.findViewById(R.id.introducee_message).getVisibility() == View.GONE);
		assertRefusal(activity, identity, R.string.introduce_self);
		// 99999 belongs to no registered account here, so the memberless warning is expected.
		assertRefusal(activity, "99999", R.string.introduce_memberless);
		assertRefusal(activity, introduced, R.string.introduce_duplicated);
		assertRefusal(activity, introducer, R.string.introduce_reverse);
		// With the site down, the otherwise valid introducee "other" can only fail on the network;
		// the site is restarted afterwards so that @After has a running instance to stop.
		server.stop();
		assertRefusal(activity, other, R.string.introduce_failure);
		server = Site.start();
	}

	/**
	 * Types the introducee, submits it, waits until the warning view is visible and compares its
	 * text with the given string resource.
	 */
	private void assertRefusal(IntroduceActivity activity, String introducee, int warning) throws Exception {
		TextView warningView = (TextView) activity.findViewById(R.id.warning);
		((EditText) activity.findViewById(R.id.introducee)).setText(introducee);
		activity.findViewById(R.id.introduce_button).performClick();
		Site.await(() -> warningView.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(warning), warningView.getText().toString());
	}

	@Test
	public void firstPreviewStoresRateAddresses() throws Exception {
		// The file does not exist; the preview still launches, and the test only looks at the
		// stored rate addresses.
		Intent intent = new Intent().putExtra(PreviewActivity.URI, Uri.fromFile(new File("missing.png")));
		Robolectric.buildActivity(PreviewActivity.class, intent).setup();
		// Waits a second for background work, then runs the posted main-looper tasks; with the
		// site started without arguments, nothing is stored.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Site.setting().getString(PreviewActivity.RATE_ADDRESSES, null));
		server.stop();
		// Given three entries, the stored value keeps the two googlePlay addresses in order,
		// joined by a newline, and leaves out the website entry.
		server = Site.start("googlePlay=market://details?id=a", "googlePlay=http://example.org/a", "website=http://example.org/w");
		Robolectric.buildActivity(PreviewActivity.class, intent).setup();
		Site.await(() -> Site.setting().getString(PreviewActivity.RATE_ADDRESSES, null) != null);
		assertEquals("market://details?id=a\nhttp://example.org/a", Site.setting().getString(PreviewActivity.RATE_ADDRESSES, null));
	}
}
