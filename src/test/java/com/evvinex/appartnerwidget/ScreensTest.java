/*
 * Robolectric tests that open the wall's navigation-drawer screens and check them against the
 * local ad server. Each test builds AppWall, often through openEntry, and idles the main looper
 * before reading views, dialogs and started intents. Screens that load over the network are polled
 * with waitFor. Wish-list storage, the best-match statics, the top-app flag and the ad-serving URL
 * are shared statics, so every test depends on setUp resetting them before any wall is built.
 */
package com.evvinex.appartnerwidget;

import static com.evvinex.appartnerwidget.TestSupport.requested;
import static com.evvinex.appartnerwidget.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The navigation entries' screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Application context, used for stored reminders and the notification service.
	 */
	private Context app;

	@Before
	public void setUp() {
		// Must run before any activity is built: it drains pending AsyncTask work and restores
		// statics such as Constants.PROD_AD_SERVING, which the failing-load test overwrites.
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds a wall through its full lifecycle and clicks a drawer position, passing the position
	 * as the id too. In these tests 0 is App Manager, 1 App Recovery, 3 top apps and 4 the wish
	 * list.
	 */
	private AppWall openEntry(int position) {
		AppWall wall = Robolectric.buildActivity(AppWall.class).setup().get();
		wall.getDrawer().performItemClick(null, position, position);
		// Runs the work the click posted, so the chosen screen exists before the caller asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return wall;
	}

	/**
	 * App Manager and App Recovery show this dialog first and only load their content once
	 * continue is pressed. If no dialog was shown, this throws.
	 */
	private static void clickContinue() {
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_install_later_confirm_continue).performClick();
	}

	@Test
	public void wishListNotificationLinkShowsSavedAppsNewestFirstAndRemovesThem() throws Exception {
		// Stored in order First then Second, so "newest first" means Second appears at index 0.
		Utils.storeInstalLaterReminder(app, TestSupport.appData("First", "com.example.first", "1"));
		Utils.storeInstalLaterReminder(app, TestSupport.appData("Second", "com.example.second", "2"));
		// The test then expects exactly one posted notification from this call.
		Utils.createNotification(null, app, true, "Laterz", 2);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());

		// UrlOpener only forwards the deep link: the wall intent it starts carries openFrom
		// "wishlist".
		UrlOpener opener = Robolectric.buildActivity(UrlOpener.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("moregames://open.wish_list.mg"))).setup().get();
		Intent toWall = shadowOf(opener).getNextStartedActivity();
		assertEquals("wishlist", toWall.getStringExtra("openFrom"));
		// Opening from that intent selects drawer position 4 directly and clears the reminder
		// notification, so its count goes from 1 to 0.
		AppWall wall = Robolectric.buildActivity(AppWall.class, toWall).setup().get();
		LinearLayout list = (LinearLayout) wall.findViewById(R.id.ll_install_later_list);
		assertEquals(2, list.getChildCount());
		assertEquals("Second", ((TextView) list.getChildAt(0).findViewById(R.id.txt_install_later_button_title)).getText().toString());
		assertEquals(4, wall.getDrawer().getCheckedItemPosition());
		assertEquals(0, shadowOf(nm).size());

		// Item 2 of the row's three-dots menu is Remove. Clicking it updates both the view list (2
		// to 1) and stored reminders, leaving First.
		list.getChildAt(0).findViewById(R.id.relative_wish_list_three_dots).performClick();
		assertEquals("Remove", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[2].toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(1, list.getChildCount());
		assertEquals(1, Utils.getWishlistSize(wall));
		assertEquals("First", Utils.getInstalLaterReminders(wall).get(0).title);
	}

	@Test
	public void emptyWishListShowsTheExampleBlock() {
		// Nothing is stored since the reset, so the example block shows and the list is empty.
		AppWall wall = openEntry(4);
		assertEquals(View.VISIBLE, wall.findViewById(R.id.ll_install_later_example).getVisibility());
		assertEquals(0, ((LinearLayout) wall.findViewById(R.id.ll_install_later_list)).getChildCount());
	}

	@Test
	public void topAppsListsRankedAppsAndSubmitsTheFavouriteApp() throws Exception {
		TestSupport.installLauncherApp("com.example.alpha");
		TestSupport.installLauncherApp("com.example.notes");
		AppWall wall = Robolectric.buildActivity(AppWall.class).setup().get();
		// Blocks until the best-match panel shows a name, so bestMatchLayoutParts is non-null
		// below.
		TestSupport.waitForBestMatch();
		final BestMatchLayoutParts bm = Utils.bestMatchLayoutParts;
		// Moves the best match off the first app, so the check near the end can show that
		// submitting a top app resets it.
		bm.rightArrow.performClick();
		wall.getDrawer().performItemClick(null, 3, 3);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		final LinearLayout topApps = (LinearLayout) wall.findViewById(R.id.ll_top_apps_list);
		// The list fills on another thread; 8 rows match results=8 in the request.
		waitFor(() -> topApps.getChildCount() == 8);
		assertTrue(requested("GET /get_top_apps?results=8&origin=wid_"));
		assertEquals("1.", ((TextView) topApps.getChildAt(0).findViewById(R.id.txt_top_apps_rank)).getText().toString());
		assertEquals("Block Cascade", ((TextView) topApps.getChildAt(0).findViewById(R.id.txt_top_app_name)).getText().toString());
		assertNotNull(((ImageView) topApps.getChildAt(0).findViewById(R.id.img_top_app_icon)).getDrawable());
		// The ranked list stays GONE until a favourite app is submitted, and becomes VISIBLE at
		// the check after selection.
		assertEquals(View.GONE, topApps.getVisibility());

		wall.findViewById(R.id.btn_choose_app).performClick();
		final LinearLayout chooser = (LinearLayout) wall.findViewById(R.id.ll_top_apps);
		// The choose button is replaced by a Spinner. The wait accepts either sign, and the loop
		// then finds the spinner at any child index, the last one winning.
		waitFor(() -> chooser.getChildAt(0) instanceof Spinner || chooser.findViewById(R.id.btn_choose_app) == null);
		Spinner spinner = null;
		for (int i = 0; i < chooser.getChildCount(); i++) {
			if (chooser.getChildAt(i) instanceof Spinner) {
				spinner = (Spinner) chooser.getChildAt(i);
			}
		}
		// the prompt, then every installed app, the first by name too
		assertEquals(3, spinner.getAdapter().getCount());
		// Position 1 is the first entry after the prompt; a null convert view builds a new row.
		View alpha = spinner.getAdapter().getView(1, null, spinner);
		assertEquals("com.example.alpha", ((TextView) alpha.findViewById(R.id.txt_installed_app_package_name)).getText().toString());
		// Calls the listener directly with position 1, submitting com.example.alpha.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, alpha, 1, 1);
		// Runs main-looper work delayed up to 500 ms after the selection; only then are the list
		// and the submitted flag set.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, topApps.getVisibility());
		assertTrue(AppFragment.isTopAppSubmitted);
		// The set_top_app request is sent off the main thread, hence the polling.
		waitFor(() -> requested("GET /set_top_app?package_name=com.example.alpha"));

		// the best match starts again at the first app, its arrows right for the list
		assertEquals("Block Cascade", bm.appName.getText().toString());
		assertEquals(View.INVISIBLE, bm.leftArrow.getVisibility());
		assertEquals(View.VISIBLE, bm.rightArrow.getVisibility());
		bm.rightArrow.performClick();
		assertEquals("Dungeon Lanterns", bm.appName.getText().toString());
	}

	@Test
	public void topAppsShowTheErrorTextWhenTheLoadFails() throws Exception {
		// An unreachable host makes the top-apps request fail; setUp restores the URL for the next
		// test.
		Constants.PROD_AD_SERVING = "http://unreachable.example";
		AppWall wall = openEntry(3);
		final TextView loading = (TextView) wall.findViewById(R.id.txt_top_apps_loading);
		waitFor(() -> wall.getString(R.string.something_went_wrong).equals(loading.getText().toString()));
	}

	@Test
	public void appManagerListsInstalledAppsTwoARowWithSizesAndMenus() throws Exception {
		// Each app is 3145728 code bytes plus 1048576 data bytes, 4194304 in all, which displays
		// as "4.0 MB".
		for (String p : new String[] {"com.example.alpha", "com.example.beta", "com.example.gamma"}) {
			TestSupport.installLauncherApp(p);
		}
		AppWall wall = openEntry(0);
		assertEquals("App Manager", wall.getTitle().toString());
		clickContinue();
		final ListView list = (ListView) wall.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null);
		// The adapter reports 3 positions. Position 0 shows both halves, while position 2 has its
		// right half invisible.
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		View lastRow = list.getAdapter().getView(2, null, list);
		// Lets work posted while the rows were built finish before the size text is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("4.0 MB", ((TextView) row.findViewById(R.id.txt_app_size_left)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.rightApp).getVisibility());
		assertEquals(View.INVISIBLE, lastRow.findViewById(R.id.rightApp).getVisibility());

		// The right half of position 0 is com.example.beta. Its menu is titled with the package
		// name, and item 1 starts ACTION_DELETE on a package: URI.
		row.findViewById(R.id.rightApp).performClick();
		assertEquals("com.example.beta", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent uninstall = shadowOf(wall).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.beta", uninstall.getDataString());
	}

	@Test
	public void appRecoveryShowsTheStoresAppsPageAndOpensDetailLinksInTheStore() {
		AppWall wall = openEntry(1);
		assertEquals("App Recovery", wall.getTitle().toString());
		WebView page = wall.restoreAppsWebview;
		// The page stays INVISIBLE until continue is pressed.
		assertEquals(View.INVISIBLE, page.getVisibility());
		clickContinue();
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals("https://play.google.com/apps", shadowOf(page).getLastLoadedUrl());

		String detail = "https://play.google.com/store/apps/details?id=com.example.games.goalrush";
		// Returning true means the page does not load the detail link; instead an intent aimed at
		// com.android.vending with the same URL is started.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, detail));
		Intent store = shadowOf(wall).getNextStartedActivity();
		assertEquals("com.android.vending", store.getPackage());
		assertEquals(detail, store.getDataString());
	}
}
