/*
 * Robolectric checks of how links move between activities. openUrl follows a web link in a hidden
 * WebView and hands store links to the Play Store, UrlOpener routes custom schemes and
 * notification taps, CatchAds1 turns a caught store link into an install-later reminder, and
 * LandingPage loads its page. Started activities and services are read from Robolectric shadows
 * rather than run, except for UpdateReminder, which one test builds and runs; server calls are
 * checked through TestSupport.requested.
 */
package com.evvinex.appartnerwidget;

import static com.evvinex.appartnerwidget.TestSupport.requested;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Links and deep links. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

	private Context app;

	@Before
	public void setUp() {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
	}

	private Intent view(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	/**
	 * The next intent the activity asked to start, or null when none is left; the tests use null
	 * to show that nothing launched.
	 */
	private static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void webLinkIsFollowedHiddenUntilTheStoreElseThePackagesStorePage() {
		// A click link with a title and package name; openUrl loads it at once but keeps the
		// WebView invisible.
		Intent i = new Intent(app, openUrl.class).putExtra("url", "http://ads-reporting.example/click?ad_id=2")
				.putExtra("title", "Dungeon Lanterns").putExtra("package_name", "com.example.games.dungeonlanterns");
		openUrl opener = Robolectric.buildActivity(openUrl.class, i).create().get();
		WebView page = (WebView) opener.findViewById(R.id.webview);
		assertEquals("http://ads-reporting.example/click?ad_id=2", shadowOf(page).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, page.getVisibility());
		WebViewClient client = shadowOf(page).getWebViewClient();

		// a landing page that stays put: the store page of package_name
		client.onPageFinished(page, "http://ads-reporting.example/landing");
		// Advancing the main looper eight seconds lets openUrl's delayed fallback run, which opens
		// the package's market details link with a SEARCH action.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		Intent store = started(opener);
		assertEquals("android.intent.action.SEARCH", store.getAction());
		assertEquals("market://details?id=com.example.games.dungeonlanterns", store.getDataString());

		// without a package name, the page is shown
		opener = Robolectric.buildActivity(openUrl.class, new Intent(app, openUrl.class).putExtra("url", "http://x.example/a")).create().get();
		page = (WebView) opener.findViewById(R.id.webview);
		shadowOf(page).getWebViewClient().onPageFinished(page, "http://x.example/a");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		// Without a package name there is no fallback: the page becomes visible and nothing
		// starts.
		assertEquals(View.VISIBLE, page.getVisibility());
		assertNull(started(opener));
	}

	@Test
	public void openUrlMarketRedirectAndHistoryBranches() {
		openUrl market = Robolectric.buildActivity(openUrl.class, new Intent(app, openUrl.class).putExtra("url", "market://details?id=a.b")).create().get();
		// A market URL is started directly, without loading a page.
		assertEquals("market://details?id=a.b", started(market).getDataString());

		openUrl web = Robolectric.buildActivity(openUrl.class, new Intent(app, openUrl.class).putExtra("url", "http://x.example/r")).create().get();
		WebView page = (WebView) web.findViewById(R.id.webview);
		// A redirect to a Play Store web link is intercepted and started unchanged.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://play.google.com/store/apps/details?id=c.d"));
		assertEquals("https://play.google.com/store/apps/details?id=c.d", started(web).getDataString());
		// one store launch per screen
		shadowOf(page).getWebViewClient().onPageFinished(page, "market://details?id=e.f");
		// A second store link on the same screen starts nothing.
		assertNull(started(web));

		// Reopened from recent apps, openUrl starts the wall with openFrom "background" instead of
		// following the link.
		Intent fromHistory = new Intent(app, openUrl.class).putExtra("url", "http://x.example/r")
				.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		Intent wall = started(Robolectric.buildActivity(openUrl.class, fromHistory).create().get());
		assertEquals(AppWall.class.getName(), wall.getComponent().getClassName());
		assertEquals("background", wall.getStringExtra("openFrom"));
	}

	@Test
	public void urlOpenerRoutesDeepLinksAndNotificationTaps() {
		Intent wall = started(Robolectric.buildActivity(UrlOpener.class, view("moregames://open.more.apps")).setup().get());
		assertEquals(AppWall.class.getName(), wall.getComponent().getClassName());
		assertEquals("moregames://open.more.apps", wall.getStringExtra("deep_link"));
		assertEquals("uo", wall.getStringExtra("openFrom"));

		// The widget-instructions link opens the wall with the source "tutorial", which turns on
		// showInAppTutorial.
		Intent tutorialWall = started(Robolectric.buildActivity(UrlOpener.class, view("moregames://open.widget.instructions")).setup().get());
		assertEquals("tutorial", tutorialWall.getStringExtra("openFrom"));

		// mglandingpagemg links go to LandingPage with the URI unchanged; LandingPage swaps the
		// scheme itself.
		Intent landing = started(Robolectric.buildActivity(UrlOpener.class, view("mglandingpagemg://pages.example/promo")).setup().get());
		assertEquals(LandingPage.class.getName(), landing.getComponent().getClassName());
		assertEquals("mglandingpagemg://pages.example/promo", landing.getDataString());

		// mgopenurlmg links become an http url extra for openUrl.
		Intent open = started(Robolectric.buildActivity(UrlOpener.class, view("mgopenurlmg://x.example/go")).setup().get());
		assertEquals(openUrl.class.getName(), open.getComponent().getClassName());
		assertEquals("http://x.example/go", open.getStringExtra("url"));

		// A notification tap goes to openUrl with its click URL and starts conversion tracking for
		// the package, seen as a start time above zero.
		Intent tap = new Intent(app, UrlOpener.class).putExtra("is_notification", true)
				.putExtra("url", "http://ads-reporting.example/click?ad_id=6").putExtra("title", "Star Striker")
				.putExtra("package_name", "com.example.games.starstriker").putExtra("origin", "il");
		Intent clicked = started(Robolectric.buildActivity(UrlOpener.class, tap).setup().get());
		assertEquals(openUrl.class.getName(), clicked.getComponent().getClassName());
		assertEquals("http://ads-reporting.example/click?ad_id=6", clicked.getStringExtra("url"));
		assertTrue(Utils.getConversionTrackingStartTime("com.example.games.starstriker", app) > 0);
	}

	@Test
	public void installLaterSavesTheLinkAndTheReminderStoresItsCampaign() throws Exception {
		// Catching a store link saves a placeholder reminder titled laterz_item_title, posts one
		// notification and shows the confirm dialog with its don't-show-again box visible.
		Activity catcher = Robolectric.buildActivity(CatchAds1.class, view("market://details?id=com.example.games.goalrush")).setup().get();
		assertEquals(app.getString(R.string.laterz_item_title), Utils.getInstalLaterReminders(app).get(0).title);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.checkbox_install_later_confirm).getVisibility());
		((CheckBox) confirm.findViewById(R.id.checkbox_install_later_confirm)).setChecked(true);
		// Continuing with the box ticked finishes the catcher and switches the install-later
		// dialog off for later catches.
		confirm.findViewById(R.id.txt_install_later_confirm_continue).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(catcher.isFinishing());
		assertFalse(Utils.getIsShowInstallLaterConfirmDialog(app));

		// The catcher also started UpdateReminder; running it fetches the campaign for the caught
		// package.
		Intent reminder = shadowOf(catcher).getNextStartedService();
		assertEquals(UpdateReminder.class.getName(), reminder.getComponent().getClassName());
		Robolectric.buildService(UpdateReminder.class, reminder).create().startCommand(0, 1);
		// the campaign takes the place of the saved link
		TestSupport.waitFor(() -> "Goal Rush".equals(Utils.getInstalLaterReminders(app).get(0).title));
		assertTrue(requested("GET /get_campaign_for_package?package_name=com.example.games.goalrush"));
		// Still one wish-list entry and one notification, because the placeholder is replaced
		// rather than joined; the notification now uses the single-reminder title.
		assertEquals(1, Utils.getWishlistSize(app));
		assertEquals(1, shadowOf(nm).size());
		assertEquals(app.getString(R.string.install_reminder_single_laterz_title),
				shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void installLaterWithoutTheDialogFollowsAWebLinkToTheStore() {
		// With the dialog switched off, the catcher loads a web link instead of finishing at once.
		Utils.setIsShowInstallLaterConfirmDialog(app, false);
		Activity catcher = Robolectric.buildActivity(CatchAds1.class, view("http://ads-reporting.example/click?ad_id=8")).setup().get();
		assertFalse(catcher.isFinishing());
		WebView page = (WebView) catcher.findViewById(R.id.webview);
		// The market link the page redirects to is intercepted and passed to a service as
		// marketUrl, and the catcher finishes.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=com.example.games.goalrush"));
		assertEquals("market://details?id=com.example.games.goalrush", shadowOf(catcher).getNextStartedService().getStringExtra("marketUrl"));
		assertTrue(catcher.isFinishing());
	}

	@Test
	public void landingPageShowsThePage() {
		// The mglandingpagemg scheme is loaded as http, with host and path unchanged.
		LandingPage page = Robolectric.buildActivity(LandingPage.class, view("mglandingpagemg://pages.example/promo")).setup().get();
		assertEquals("http://pages.example/promo", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
