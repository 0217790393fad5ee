/*
 * Robolectric tests of the More Apps wall fed by the local ad server. They cover the best-match
 * panel, the paged ad list, ad clicks, the three-dots menus, the user-details prompt and several
 * entry activities. startWall builds a wall and waits until the best-match panel names an app.
 * scrollToEnd fakes a scroll onto the last adapter item and waits for an exact item count. row
 * asks the adapter for a view at one position. Expected names and counts come from the server's
 * ads: six on page 0 and three on page 1.
 */
package com.evvinex.appartnerwidget;

import static com.evvinex.appartnerwidget.TestSupport.flurryLogged;
import static com.evvinex.appartnerwidget.TestSupport.requested;
import static com.evvinex.appartnerwidget.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The More Apps wall and what is done on it. */
@RunWith(RobolectricTestRunner.class)
public class WallTest {

	private Context app;

	@Before
	public void setUp() {
		// Drains earlier tests' requests and resets the statics the wall fills, such as
		// Utils.bestMatchLayoutParts.
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Returns only after the best-match request has answered, so Utils.bestMatchLayoutParts is
	 * set.
	 */
	private AppWall startWall(Intent intent) throws Exception {
		final AppWall wall = Robolectric.buildActivity(AppWall.class, intent).setup().get();
		TestSupport.waitForBestMatch();
		return wall;
	}

	/** Scrolls the wall's list to its end, the loading row, and waits for the next page. */
	private static void scrollToEnd(AppWall wall, int newCount) throws Exception {
		// onScroll with first visible count-1, one visible and total count reports the last item,
		// the loading row, as on screen, which triggers the next page. newCount must be exact, or
		// waitFor times out.
		final MobileArrayAdapter adapter = wall.getListAdapter();
		int count = adapter.getCount();
		wall.getOnScrollListener().onScroll((ListView) wall.findViewById(android.R.id.list), count - 1, 1, count);
		waitFor(() -> adapter.getCount() == newCount);
	}

	private static View row(AppWall wall, int position) throws Exception {
		// Passes no convert view. At position 2 the adapter returns the stored best-match row
		// itself, as secondLaunch asserts.
		return wall.getListAdapter().getView(position, null, (ListView) wall.findViewById(android.R.id.list));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void launcherOpensWallWithBestMatchAndMoreAppsRows() throws Exception {
		Intent toWall = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
		AppWall wall = startWall(toWall);
		final BestMatchLayoutParts bm = Utils.bestMatchLayoutParts;
		assertEquals("Block Cascade", bm.appName.getText().toString());
		assertEquals("Puzzle", bm.appCategory.getText().toString());
		assertTrue(bm.appDescription.getText().toString().startsWith("Slide and drop blocks"));
		assertEquals(R.drawable.rating_4_5, shadowOf(bm.ratingImage.getDrawable()).getCreatedFromResId());
		// Images are fetched on other threads, so both drawables are polled.
		waitFor(() -> bm.bigImage.getDrawable() != null && bm.smallImage.getDrawable() != null);

		// page 0: six ads in three rows, then the loading row again
		scrollToEnd(wall, 8);
		// After page 0 the count is 8, with position 7 the loading item. Position 4 holds the
		// first pair: Block Cascade left and Dungeon Lanterns right.
		View row = row(wall, 4);
		assertEquals("Block Cascade", text(row, R.id.txt_app_name_left));
		assertEquals("Dungeon Lanterns", text(row, R.id.txt_app_name_right));
		assertEquals("loading", wall.getListAdapter().getItem(7));

		// page 1: the last three ads, a full row and a row of one, and no loading row
		scrollToEnd(wall, 9);
		// Pages count from 0, so this is the second page of six.
		assertTrue(requested("GET /get_more_apps?page=1&results=6"));
		// The count rises by one to 9: the loading item is replaced by position 7 and position 8.
		// Position 8 holds only a left ad, so its right name is empty.
		assertEquals("Royal Solitaire", text(row(wall, 7), R.id.txt_app_name_left));
		View single = row(wall, 8);
		assertEquals("Gem Sorter", text(single, R.id.txt_app_name_left));
		assertEquals("", text(single, R.id.txt_app_name_right));
	}

	@Test
	public void bestMatchArrowsBrowseAndHideAtTheEnds() throws Exception {
		startWall(new Intent(app, AppWall.class));
		final BestMatchLayoutParts bm = Utils.bestMatchLayoutParts;
		assertEquals(View.INVISIBLE, bm.leftArrow.getVisibility());
		waitFor(() -> bm.bigImage.getDrawable() != null);
		// the next app's big image can't be loaded: no other app's picture stays
		Utils.bestMatchAds.getJSONObject(1).put("big_image_url", "http://unreachable.example/big.png");
		// Shows index 1 of bestMatchAds, whose image URL was just broken. A null drawable proves
		// the previous picture was cleared rather than kept.
		bm.rightArrow.performClick();
		assertEquals("Dungeon Lanterns", bm.appName.getText().toString());
		assertNull(bm.bigImage.getDrawable());
		assertEquals(View.VISIBLE, bm.leftArrow.getVisibility());
		// Index 1 plus 7 clicks reaches index 8, Gem Sorter, the last best match, where the right
		// arrow hides. One left click goes back to index 7.
		for (int i = 0; i < 7; i++) {
			bm.rightArrow.performClick();
		}
		assertEquals("Gem Sorter", bm.appName.getText().toString());
		assertEquals(View.INVISIBLE, bm.rightArrow.getVisibility());
		bm.leftArrow.performClick();
		assertEquals("Goal Rush", bm.appName.getText().toString());
		assertEquals(View.VISIBLE, bm.rightArrow.getVisibility());
	}

	@Test
	public void secondLaunchBuildsItsOwnBestMatchPanel() throws Exception {
		ActivityController<AppWall> first = Robolectric.buildActivity(AppWall.class).setup();
		TestSupport.waitForBestMatch();
		// The first wall is fully destroyed before the second starts. The statics must then point
		// at the second wall, its row and a working menu.
		first.pause().stop().destroy();
		AppWall wall = startWall(new Intent(app, AppWall.class));
		assertSame(wall, Utils.bestMatchLayoutParts.getAppWall());
		assertSame(Utils.bestMatchRowView, row(wall, 2));
		Utils.bestMatchLayoutParts.threeDots.performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void closingTheWallBeforeTheBestMatchAnswersCrashesNothing() throws Exception {
		// the wall's requests wait behind this task until the wall is gone
		final CountDownLatch hold = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time, so this blocking task holds the wall's
		// AsyncTasks queued until countDown, or at most 30 seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set for the executor thread.
				Thread.currentThread().interrupt();
			}
		});
		// The wall is gone while its request still waits, and the panel parts stay null.
		Robolectric.buildActivity(AppWall.class).setup().pause().stop().destroy();
		assertNull(Utils.bestMatchLayoutParts);
		hold.countDown();
		// Once released, the request still stores the ads. The next wall must then build its own
		// panel without error.
		waitFor(() -> Utils.bestMatchAds != null);
		AppWall wall = startWall(new Intent(app, AppWall.class));
		assertSame(wall, Utils.bestMatchLayoutParts.getAppWall());
		assertEquals("Block Cascade", Utils.bestMatchLayoutParts.appName.getText().toString());
	}

	@Test
	public void adClickKeepsConversionRecordAndOpensStoreOrWebLink() throws Exception {
		// openFrom "w" is expected to become the conversion origin of a clicked ad.
		AppWall wall = startWall(new Intent(app, AppWall.class).putExtra("openFrom", "w"));
		scrollToEnd(wall, 8);
		View row = row(wall, 4);

		// The left big image at position 4 is Block Cascade. It opens a chooser wrapping a
		// com.android.vending intent with the https details URL.
		row.findViewById(R.id.big_image_left).performClick();
		Intent chooser = shadowOf(wall).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent store = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.android.vending", store.getPackage());
		assertEquals("https://play.google.com/store/apps/details?id=com.example.games.blockcascade", store.getDataString());
		assertTrue(Utils.getConversionTrackingStartTime("com.example.games.blockcascade", wall) > 0);
		assertEquals("w", Utils.getConversionTrackingOrigin("com.example.games.blockcascade", wall));
		waitFor(() -> flurryLogged("ad_clicked"));

		// Dungeon Lanterns, the right ad, instead goes through the openUrl activity with its click
		// URL and package name as extras.
		row.findViewById(R.id.small_icon_right).performClick();
		Intent web = shadowOf(wall).getNextStartedActivity();
		assertEquals(openUrl.class.getName(), web.getComponent().getClassName());
		assertEquals("http://ads-reporting.example/click?ad_id=2", web.getStringExtra("url"));
		assertEquals("com.example.games.dungeonlanterns", web.getStringExtra("package_name"));
	}

	@Test
	public void threeDotMenuAddsToWishListWithNotificationAndShowsDescription() throws Exception {
		AppWall wall = startWall(new Intent(app, AppWall.class));
		scrollToEnd(wall, 8);
		View row = row(wall, 4);
		// Item 1 of the left ad's menu stores the reminder at once; its notification is posted
		// later, hence waitFor.
		row.findViewById(R.id.clickable_open_menu_left).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Add to Wish List", shadowOf(menu).getItems()[1].toString());
		shadowOf(menu).clickOnItem(1);
		assertEquals("Block Cascade", Utils.getInstalLaterReminders(wall).get(0).title);
		final NotificationManager nm = (NotificationManager) wall.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).size() == 1);
		assertEquals("Block Cascade", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

		row.findViewById(R.id.clickable_open_menu_left).performClick();
		// Item 2 opens a dialog with the ad's description.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Dialog description = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) description.findViewById(R.id.txt_app_description_dialog)).getText().toString()
				.startsWith("Slide and drop blocks"));

		// install, from the best match's three dots
		Utils.bestMatchLayoutParts.threeDots.performClick();
		// Item 0 of the best-match menu starts the same chooser as an ad click.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(wall).getNextStartedActivity().getAction());
	}

	@Test
	public void userDetailsAreAskedSavedSentAndUsedInLaterRequests() throws Exception {
		AppWall wall = startWall(new Intent(app, AppWall.class));
		// No user is stored after the reset, so the wall's first started activity asks for
		// details.
		Intent ask = shadowOf(wall).getNextStartedActivity();
		assertEquals(UserDetails.class.getName(), ask.getComponent().getClassName());

		UserDetails details = Robolectric.buildActivity(UserDetails.class, ask).setup().get();
		((Spinner) details.findViewById(R.id.spinner_age_group)).setSelection(2);
		((RadioButton) details.findViewById(R.id.radio_female)).setChecked(true);
		// Age-group index 2 with female is stored as gender "f" plus age group 3. It is sent as
		// gender=Female&age_group=20-29, with android_id null.
		details.findViewById(R.id.btn_user_details_continue).performClick();
		assertTrue(details.isFinishing());
		UserDetails.User user = Utils.getUser(details);
		assertEquals("f3", user.gender + user.ageGroup);
		waitFor(() -> requested("GET /upload_user?android_id=") && flurryLogged("Completed_User_Details"));
		assertTrue(requested("GET /upload_user?android_id=null&gender=Female&age_group=20-29"));

		// Clears the server's request log but not stored preferences, so the saved user survives
		// into the second wall.
		TestSupport.reset();
		startWall(new Intent(app, AppWall.class));
		assertTrue(requested("GET /get_best_matches?recent_apps="));
		// Every /get_ request of the second wall must carry &ugroup=f3.
		for (String r : com.evvinex.appartnerwidget.adserver.AdServer.requests()) {
			if (r.contains("/get_")) {
				assertTrue(r, r.contains("&ugroup=f3"));
			}
		}
	}

	@Test
	public void storeLinkOpensWallWithTheOriginalLinkOnTop() throws Exception {
		String link = "https://play.google.com/store/apps/details?id=com.example.games.goalrush&referrer=x";
		// Android's "open with" list tells the two store-link catchers apart
		PackageManager pm = app.getPackageManager();
		// Exactly two activities resolve the store link, and their labels tell them apart.
		Set<String> labels = new HashSet<String>();
		for (ResolveInfo r : pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0)) {
			labels.add(r.loadLabel(pm).toString());
		}
		assertEquals(new HashSet<String>(Arrays.asList("More games", "Install later")), labels);
		// UrlActivity5 forwards with openFrom "u". The wall takes the link's id parameter as
		// clickedAppData.packageName.
		UrlActivity5 catcher = Robolectric.buildActivity(UrlActivity5.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
		Intent toWall = shadowOf(catcher).getNextStartedActivity();
		assertEquals("u", toWall.getStringExtra("openFrom"));
		AppWall wall = startWall(toWall);
		assertEquals("com.example.games.goalrush", wall.clickedAppData.packageName);

		// Position 0 holds the original-link button, whose chooser wraps the full link including
		// its referrer.
		row(wall, 0).findViewById(R.id.btn_original_link).performClick();
		Intent chooser = shadowOf(wall).getNextStartedActivity();
		assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
		waitFor(() -> flurryLogged("original_link_clicked"));
	}

	@Test
	public void tutorialOpensWallWithTheBestMatchTip() throws Exception {
		// The tutorial activity finishes during setup after starting the wall. The wall then sets
		// showInAppTutorial and later shows the best-match tip dialog.
		tutorial t = Robolectric.buildActivity(tutorial.class).setup().get();
		assertTrue(t.isFinishing());
		Intent toWall = shadowOf(t).getNextStartedActivity();
		AppWall wall = startWall(toWall);
		assertTrue(wall.showInAppTutorial);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(wall.getString(R.string.best_match_three_dot_tip), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
