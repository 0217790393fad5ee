/*
 * Robolectric tests for the broadcast receivers and services. Each test sends a system broadcast
 * or starts a service, then checks started services and activities, the analytics classes'
 * recorded events and state, stored preferences and ad-server requests. Broadcasts go through
 * TestSupport.broadcast, which asserts that exactly one manifest receiver matches. setUp resets
 * the shared statics and Leanplum before each test. Several receivers are expected to start
 * LeanplumService, which is checked through the application's started-service queue.
 */
package com.evvinex.appartnerwidget;

import static com.evvinex.appartnerwidget.TestSupport.broadcast;
import static com.evvinex.appartnerwidget.TestSupport.flurryLogged;
import static com.evvinex.appartnerwidget.TestSupport.requested;
import static com.evvinex.appartnerwidget.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.flurry.android.FlurryAgent;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumPushService;
import com.mobileapptracker.Tracker;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Receivers and services. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {

	private Application app;

	@Before
	public void setUp() {
		TestSupport.reset();
		// Clears Leanplum's started state and attributes, so isStarted checks prove a start within
		// this test.
		Leanplum.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Consumes the next entry of the started-service queue; with none queued, getComponent is
	 * called on null.
	 */
	private void assertLeanplumServiceStarted() {
		assertEquals(LeanplumService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void installedAppIsTrackedLeavesTheWishListAndIsCounted() throws Exception {
		String pkg = "com.example.games.blockcascade";
		// Records the conversion start for the package; the activity it starts is dropped from the
		// queue.
		Utils.adClicked(app, pkg, "Block Cascade", "https://play.google.com/store/apps/details?id=" + pkg, "w", "w", false, "More_Apps");
		shadowOf(app).clearNextStartedActivities();
		// A Puzzle app that is also on the wish list, so the install is expected to remove it and
		// count its category.
		AppData ad = new AppData("", "Block Cascade", "", "", "Install", "4.3", "", "", "Puzzle", pkg, "");
		Utils.storeInstalLaterReminder(app, ad);
		// categories were last refreshed eleven days ago
		app.getSharedPreferences("com.evvinex.appartnerwidget", 0).edit()
				.putLong("LAST_CATEGORY_DATE", System.currentTimeMillis() - 11L * 24 * 3600 * 1000).commit();

		// The data URI carries the package name, and a uid extra is supplied as well.
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_UID, 10123);
		assertEquals(PackageAddedReceiver.class.getName(), broadcast(added));
		assertEquals(0, Utils.getWishlistSize(app));
		assertLeanplumServiceStarted();
		// Three background effects are awaited together: the Flurry conversion event, the POST
		// ranking request, and the stored c_puzzle counter reaching 1.
		waitFor(() -> flurryLogged("conversion_tracked_original") && requested("POST /get_category_ranking")
				&& app.getSharedPreferences("com.evvinex.appartnerwidget", 0).getInt("c_puzzle", 0) == 1);
		// A GET ranking request is also expected, with a URL-encoded packages parameter that
		// begins with the installed package.
		assertTrue(requested("GET /get_category_ranking?packages=%7B%22packages%22%3A%5B%22" + pkg));
	}

	@Test
	public void removedAppRestartsTheMarketingService() {
		Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone"));
		assertEquals(PackageRemovedReceiver.class.getName(), broadcast(removed));
		assertLeanplumServiceStarted();
	}

	@Test
	public void installReferrerGoesToTheTrackerAndIsLogged() {
		// The referrer value is expected both in the tracker and as the referrer param of the last
		// Flurry event, app_installed.
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=wall");
		assertEquals(Receiver.class.getName(), broadcast(referrer));
		assertEquals("utm_source=wall", Tracker.getLastReferrer());
		FlurryAgent.Event last = FlurryAgent.getLoggedEvents().get(FlurryAgent.getLoggedEvents().size() - 1);
		assertEquals("app_installed", last.name);
		assertEquals("utm_source=wall", last.params.get("referrer"));
	}

	@Test
	public void bootStartsTheMarketingService() {
		assertEquals(StartupIntentReceiver.class.getName(), broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
		assertLeanplumServiceStarted();
	}

	@Test
	public void marketingServiceSendsCategoriesAndTurnsPushesIntoNotifications() throws Exception {
		HashMap<String, Integer> categories = new HashMap<String, Integer>();
		categories.put("c_puzzle", 3);
		// Stored category counters are expected to become Leanplum user attributes, so c_puzzle
		// reads back as 3.
		Utils.storeHashmap(categories, app);
		// Start flags 0 and start id 1.
		Robolectric.buildService(LeanplumService.class).create().startCommand(0, 1);
		assertTrue(Leanplum.isStarted());
		assertEquals(3, Leanplum.getUserAttributes().get("c_puzzle"));

		// a push for an app that isn't installed: its title, and open_url on tap
		Bundle push = new Bundle();
		push.putString("title", "Try Goal Rush");
		push.putString("icon_url", "http://ads-reporting.example/images/icon_8.png");
		push.putString("open_url", "market://details?id=com.example.games.goalrush");
		push.putString("package_name", "com.example.games.goalrush");
		NotificationCompat.Builder builder = new NotificationCompat.Builder(app);
		// The package_name in the bundle decides which notification is built. For an app that is
		// not installed, the push title is kept and open_url becomes the tap intent's data.
		LeanplumPushService.getCustomizer().customize(builder, push);
		Notification n = builder.build();
		assertEquals("Try Goal Rush", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("market://details?id=com.example.games.goalrush", shadowOf(n.contentIntent).getSavedIntent().getDataString());

		// a push for an installed app opens the wall instead
		push.putString("package_name", app.getPackageName());
		builder = new NotificationCompat.Builder(app);
		LeanplumPushService.getCustomizer().customize(builder, push);
		n = builder.build();
		// The title switches to the notification_title resource, and the tap opens AppWall with
		// openFrom "n".
		assertEquals(app.getString(R.string.notification_title), n.extras.getString(Notification.EXTRA_TITLE));
		Intent wall = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AppWall.class.getName(), wall.getComponent().getClassName());
		assertEquals("n", wall.getStringExtra("openFrom"));
	}

	@Test
	public void marketingServiceFetchesCategoriesWhenNoneAreStored() throws Exception {
		// No counters are stored here, so the service is expected to request the ranking itself.
		Robolectric.buildService(LeanplumService.class).create().startCommand(0, 1);
		assertTrue(Leanplum.isStarted());
		waitFor(() -> requested("POST /get_category_ranking"));
	}

	@Test
	public void firstStartOpensTheStoreAndTheMainScreen() {
		Robolectric.buildService(FirstStartService.class).create().startCommand(0, 1);
		// the latest first
		Intent main = shadowOf(app).getNextStartedActivity();
		// MainActivity carries fromService=true; the store intent was started before it.
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("fromService", false));
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals("com.android.vending", store.getComponent().getPackageName());
		assertEquals("https://play.google.com/store/apps", store.getDataString());
		// MainActivity started with fromService forwards to the wall with openFrom "fs".
		Intent toWall = shadowOf(Robolectric.buildActivity(MainActivity.class, main).setup().get()).getNextStartedActivity();
		assertEquals("fs", toWall.getStringExtra("openFrom"));

		// without the store app, the main screen still opens
		shadowOf(app).checkActivities(true);
		// With checkActivities(true), starting an activity that resolves to nothing throws, so the
		// store launch fails here. The service must still go on to start MainActivity.
		Robolectric.buildService(FirstStartService.class).create().startCommand(0, 1);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
