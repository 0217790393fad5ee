/*
 * Drives the install-later wish list and its reminders through Utils and the package-added
 * receiver under Robolectric, and checks the results in the app's preferences file, the
 * FlurryAgent stub's recorded events and the shadow notification manager. The helpers write the
 * preference keys the code reads (click times and URLs, the stored list, the added and opened
 * times) and then send the install broadcast. Each test that installs also proves the receiver
 * ran, because the broadcast helper clears LAST_CATEGORY_DATE first and requires it afterwards.
 */
package com.evvinex.appartnerwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.flurry.android.FlurryAgent;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Wish list storage, the install broadcast's conversion and reminder rules, the reminder notification. */
@RunWith(RobolectricTestRunner.class)
public class WishListRulesTest {
	/**
	 * Durations in milliseconds, subtracted from System.currentTimeMillis() to backdate stored
	 * times; DAY is 86,400,000.
	 */
	private static final long MIN = 60000L, DAY = 24 * 60 * MIN;
	private final Context ctx = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		TestSupport.reset();
		// This is the same file name the code under test uses, so values written here are the ones
		// it reads; mode 0 is MODE_PRIVATE.
		prefs = ctx.getSharedPreferences("com.evvinex.appartnerwidget", 0);
	}

	/**
	 * Flattens the stored list, in its order, to "package:id," pairs, so one string comparison
	 * checks both contents and order, e.g. "b:2,a:3,".
	 */
	private String list() {
		StringBuilder s = new StringBuilder();
		for (AppData a : Utils.getInstalLaterReminders(ctx)) {
			s.append(a.packageName).append(':').append(a.getId()).append(',');
		}
		return s.toString();
	}

	@Test
	public void samePackageMovesToTheEnd() {
		Utils.storeInstalLaterReminder(ctx, TestSupport.appData("t", "a", "1"));
		Utils.storeInstalLaterReminder(ctx, TestSupport.appData("t", "b", "2"));
		// Storing "a" again drops its earlier entry and appends the new one, so the count stays 2
		// and "a" now carries id 3 at the end.
		assertEquals(2, Utils.storeInstalLaterReminder(ctx, TestSupport.appData("t", "a", "3")));
		assertEquals("b:2,a:3,", list());
	}

	@Test
	// each round on a new preferences file, where the time written beside the list could wipe it
	public void theFirstEntryInNewPreferencesIsKept() throws Exception {
		for (int i = 0; i < 100; i++) {
			ctx.deleteSharedPreferences("com.evvinex.appartnerwidget");
			// The pause lets the clock advance between rounds, so the rounds do not all store the
			// same time.
			Thread.sleep(1);
			Utils.storeInstalLaterReminder(ctx, TestSupport.appData("t", "a", "1"));
			assertEquals("a:1,", list());
		}
	}

	@Test
	public void sameAdIdIsReplacedInPlace() {
		Utils.storeInstalLaterReminder(ctx, TestSupport.appData("t", "a", "1"));
		Utils.storeInstalLaterReminder(ctx, TestSupport.appData("t", "b", "2"));
		// A matching ad id wins over the package: "c" takes the slot of id 1 at the front instead
		// of being appended.
		assertEquals(2, Utils.storeInstalLaterReminder(ctx, TestSupport.appData("t", "c", "1")));
		assertEquals("c:1,b:2,", list());
	}

	@Test
	public void onlyThe20MostRecentAreKept() {
		int n = 0;
		for (int i = 0; i < 23; i++) {
			n = Utils.storeInstalLaterReminder(ctx, TestSupport.appData("t", "p" + i, "" + i));
		}
		assertEquals(20, n);
		List<AppData> l = Utils.getInstalLaterReminders(ctx);
		assertEquals(20, l.size());
		// With 23 stored, p0 to p2 are dropped from the front; the list runs oldest first, so
		// index 0 is p3 and index 19 is the latest, p22.
		assertEquals("p3", l.get(0).packageName);
		assertEquals("p22", l.get(19).packageName);
	}

	@Test
	public void removeInstallLaterDropsOnlyThatPackage() {
		for (String p : new String[] {"a", "b", "c"}) {
			Utils.storeInstalLaterReminder(ctx, TestSupport.appData("t", p, p));
		}
		Utils.removeInstallLater(ctx, "b");
		// An unknown package changes nothing and raises nothing; the list still holds a and c.
		Utils.removeInstallLater(ctx, "zz");
		assertEquals("a:a,c:c,", list());
	}

	/**
	 * Sends the install broadcast as the platform does (it always carries EXTRA_UID). Robolectric
	 * registers manifest receivers without their data filters, so the intent is addressed to the
	 * receiver that the manifest resolves it to.
	 */
	private void install(String pkg) {
		// Removing the key first means its presence afterwards can only come from this broadcast's
		// receiver.
		prefs.edit().remove("LAST_CATEGORY_DATE").commit();
		Intent i = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_UID, 10123);
		assertEquals(PackageAddedReceiver.class.getName(), TestSupport.broadcast(i));
		assertTrue("receiver ran", prefs.contains("LAST_CATEGORY_DATE"));
	}

	private void click(String pkg, long ago, String url) {
		// The click time is stored as now minus ago, e.g. ago = 10 * MIN puts the click ten
		// minutes back; the url decides which conversion name is logged.
		prefs.edit().putLong(Constants.clickedApp + pkg, System.currentTimeMillis() - ago)
				.putString(Constants.clickedAppUrl + pkg, url)
				.putString(Constants.clickedAppOrigin + pkg, "w").commit();
	}

	private static String conversionOf(String pkg) {
		for (FlurryAgent.Event e : FlurryAgent.getLoggedEvents()) {
			// Any event name starting with "conversion" matches, so both conversion_tracked and
			// conversion_tracked_original are found.
			if (e.name.startsWith("conversion") && pkg.equals(e.params.get("package_name"))) {
				return e.name;
			}
		}
		return null;
	}

	@Test
	public void installWithin30MinutesOfTheClickIsAConversion() throws Exception {
		// 31 minutes is just past the window and 10 minutes inside it; the http click url and the
		// market url lead to the two different event names asserted below.
		click("late", 31 * MIN, "http://ads-reporting.example/click?ad_id=6");
		click("web", 10 * MIN, "http://ads-reporting.example/click?ad_id=2");
		click("store", 10 * MIN, "market://details?id=store");
		for (String p : new String[] {"late", "web", "store"}) {
			install(p);
		}
		// Waits for both in-window conversions, so the null for "late" is checked only after the
		// other events were logged.
		TestSupport.waitFor(() -> conversionOf("web") != null && conversionOf("store") != null);
		assertEquals("conversion_tracked", conversionOf("web"));
		assertEquals("conversion_tracked_original", conversionOf("store"));
		assertNull(conversionOf("late"));
	}

	private void wishList(int waiting, long addedAgo, long openedAgo) {
		long now = System.currentTimeMillis();
		// Only the array's length matters here, since the entries are empty objects: waiting = 3
		// writes "[{},{},{}]".
		prefs.edit().putString(Utils.STRING_INSTALL_LATER_REMINDER, "[" + String.join(",", Collections.nCopies(waiting, "{}")) + "]")
				.putLong(Utils.LAST_WISHLIST_ADDED, now - addedAgo)
				.putLong(Utils.LAST_WISHLIST_OPENED, now - openedAgo).commit();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void unseenAppAddedOver3DaysAgoNotifiesOnce() throws Exception {
		// The list was opened 5 days ago but last added to 4 days ago, so the newest addition is
		// unseen and older than 3 days, and one notification is posted.
		wishList(1, 4 * DAY, 5 * DAY);
		install("x");
		assertEquals(1, notifications().size());
		// both times move to now, so the next install does not notify again
		TestSupport.waitFor(() -> prefs.getLong(Utils.LAST_WISHLIST_ADDED, 0) > System.currentTimeMillis() - MIN
				&& prefs.getLong(Utils.LAST_WISHLIST_OPENED, 0) > System.currentTimeMillis() - MIN);
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// The manager was cleared just above, so a zero count here comes from this install alone.
		install("y");
		assertEquals(0, notifications().size());
	}

	@Test
	public void fiveWaitingAndOpenedOver6DaysAgoNotifies() {
		// Here the list was opened after the last addition (7 vs 8 days ago), so only the five
		// waiting apps and the open older than 6 days can trigger it.
		wishList(5, 8 * DAY, 7 * DAY);
		install("x");
		assertEquals(1, notifications().size());
	}

	@Test
	public void otherwiseNoWishListNotification() {
		wishList(4, 2 * DAY, 7 * DAY); // unseen but recent; old open but 4 apps
		install("x");
		wishList(4, 8 * DAY, 7 * DAY); // seen
		install("y");
		wishList(5, 6 * DAY, 5 * DAY); // 5 apps but opened recently
		install("z");
		// The shadow keeps every notification posted in this test, so zero covers all three
		// installs.
		assertEquals(0, notifications().size());
	}

	private Notification posted() {
		// Reads the first notification the shadow holds; the tests call it only after one was
		// posted.
		return notifications().getAllNotifications().get(0);
	}

	private String title() {
		return String.valueOf(posted().extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	@Test
	public void singleLaterzNotificationOpensTheWishList() {
		// The last argument is the count of waiting apps; with 1, the single-app title and text
		// are used.
		Utils.createNotification(null, ctx, true, "o", 1);
		assertEquals(ctx.getString(R.string.install_reminder_single_laterz_title), title());
		assertEquals(ctx.getString(R.string.install_reminder_single_laterz_text),
				String.valueOf(posted().extras.getCharSequence(Notification.EXTRA_TEXT)));
		// getSavedIntent gives the intent the PendingIntent was built from, so its target
		// component and data URI can be checked without firing it.
		Intent i = shadowOf(posted().contentIntent).getSavedIntent();
		assertEquals(UrlOpener.class.getName(), i.getComponent().getClassName());
		assertEquals("moregames://open.wish_list.mg", i.getDataString());
	}

	@Test
	public void multipleNotificationTitleCountsTheWaitingApps() {
		Utils.createNotification(null, ctx, true, "o", 3);
		assertEquals("3 " + ctx.getString(R.string.install_reminder_multiple_title), title());
		// no count given: the wish list's size is shown and stored plus one
		prefs.edit().putString(Utils.STRING_INSTALL_LATER_REMINDER, "[{},{}]").commit();
		// With -1 the count comes from the stored list, two entries here, and
		// getActiveNotifications then reports that count plus one, 3.
		Utils.createNotification(null, ctx, true, "o", -1);
		assertEquals("2 " + ctx.getString(R.string.install_reminder_multiple_title), title());
		assertEquals(3, Utils.getActiveNotifications(ctx));
	}
}
