/*
 * Hosts the main screen: a navigation list, hidden after each choice, over a fragment container.
 * Position 2 shows an AppWallFragment and every other position an AppFragment for that position.
 * onCreate copies the source of the opening into a static field that getOrigin reads, so each ad
 * request built by setExtraUrlParamsTopApps carries that source. The more-apps list grows page by
 * page: getListAdapter seeds five fixed rows ending in "loading", the scroll listener starts
 * LoadMoreApps when that row shows, and onPostExecute replaces the row with app pairs and a new
 * marker. The remaining methods show dialogs and start other screens for a row's app data.
 */
package com.evvinex.appartnerwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: a navigation list whose positions are AppFragment's view ids (0 App Manager,
 * 1 App Recovery, 2 More Apps, 3 Top Apps, 4 Wish List) over a fragment container.
 */
public class AppWall extends Activity {

	/**
	 * Read once when the class loads; it only gates the log line in hideVideoWebViews.
	 */
	static final boolean LOG = Utils.isLog();
	/** Number of ads asked for with each more-apps page. */
	private static final int PAGE_SIZE = 6;
	/**
	 * selectItem builds an AppWallFragment only for this position; every other position gets an
	 * AppFragment.
	 */
	private static final int MORE_APPS = 2;
	/**
	 * The first screen when openFrom is "wishlist"; every other opening starts on MORE_APPS.
	 */
	static final int WISH_LIST = 4;

	public static boolean showFirstTimeNotification = true;
	/** The source of the last opening, the last part of getOrigin. */
	private static String openFromStatic = "w";

	protected ImageLoader imageLoader;
	protected WebView restoreAppsWebview;
	/**
	 * Set only when the intent carries a data URI; clickedAppData wraps the same link.
	 */
	protected String clickUrl;
	protected LinearLayout clickedAppView;
	protected LinearLayout clickedAppLL;
	protected AppData clickedAppData;
	/**
	 * ageGroup and gender are filled from the saved user in onResume and joined into the ugroup
	 * parameter, so gender "f" with group 3 gives ugroup=f3.
	 */
	protected int ageGroup;
	protected String gender;
	/**
	 * True only when the wall was opened with openFrom "tutorial".
	 */
	protected boolean showInAppTutorial;

	/**
	 * Source of this opening, "w" when the intent has none; it also goes to the adapter and to the
	 * ad-click and notification calls.
	 */
	private String openFrom;
	private ListView drawer;
	/**
	 * Row keys of the more-apps list; the last key is "loading" while more pages may follow.
	 */
	private ArrayList<String> titles;
	private MobileArrayAdapter listAdapter;
	/**
	 * One entry per row, in row order, with null for fixed and marker rows; the adapter receives a
	 * fresh array copy after each change.
	 */
	private ArrayList<TwoApps> values = new ArrayList<TwoApps>();
	/**
	 * Index of the next page to request; it rises after each result arrives.
	 */
	private int page = 0;
	/**
	 * Keeps onScroll from starting a second request while one is still running.
	 */
	private boolean isLoadingApps = false;
	/**
	 * Limits the best-match tip to one showing per wall instance.
	 */
	private boolean isThreeDotTipShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Saves the running version code through Utils; if the lookup throws, the error is
			// only printed and the wall still opens.
			Utils.saveInstalledVersionCode(this, getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Intent intent = getIntent();
		// MainActivity passes "m" or "fs" and the tutorial screen passes "tutorial"; with no
		// extra, the source is "w".
		openFrom = intent.getStringExtra("openFrom");
		if (openFrom == null) {
			openFrom = "w";
		}
		// The static copy outlives this instance, so getOrigin reports the latest opening even
		// when a static caller asks.
		openFromStatic = openFrom;
		showInAppTutorial = "tutorial".equals(openFrom);
		String deepLink = intent.getStringExtra("deep_link");
		if (deepLink != null) {
			logFlurryEvent("Opened_Deep_Link", deepLink);
		}
		Uri data = intent.getData();
		if (data != null) {
			clickUrl = data.toString();
			clickedAppData = new AppData("", "original_link", clickUrl, "", "Install", "0.0", "", "", "",
					UpdateReminder.getPackageName(clickUrl), "");
		}

		setContentView(R.layout.app_wall);
		drawer = (ListView) findViewById(R.id.left_drawer);
		// Entries come from navigation_entries in order, so a clicked position is the number
		// selectItem switches on.
		drawer.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1,
				getResources().getStringArray(R.array.navigation_entries)));
		drawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// A wish-list opening starts on position 4; every other opening starts on position 2.
		selectItem("wishlist".equals(openFrom) ? WISH_LIST : MORE_APPS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the user details may have been chosen since the wall read them
		if (gender == null || "".equals(gender)) {
			UserDetails.User u = Utils.getUser(this);
			ageGroup = u.ageGroup;
			gender = u.gender;
		}
	}

	@Override
	protected void onDestroy() {
		// the best-match panel is kept in Utils; let the next wall build its own
		if (Utils.bestMatchLayoutParts != null && Utils.bestMatchLayoutParts.getAppWall() == this) {
			Utils.bestMatchLayoutParts = null;
			Utils.bestMatchRowView = null;
			Utils.bestMatchTitle = null;
		}
		super.onDestroy();
	}

	/** Shows the screen of a navigation position and checks its entry. */
	protected void selectItem(int position) {
		// A new fragment is built on every selection, and replace drops the previous screen's
		// fragment.
		Fragment fragment = position == MORE_APPS ? new AppWallFragment(this) : new AppFragment(this, position);
		getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		setTitle(getResources().getStringArray(R.array.navigation_entries)[position]);
		drawer.setItemChecked(position, true);
		// The list hides after each choice; the home button shows it again.
		drawer.setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The home button toggles the list between shown and gone, and consumes the click.
			drawer.setVisibility(drawer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public ListView getDrawer() {
		return drawer;
	}

	/**
	 * With isMoreApps, restores the more-apps title, icon and check mark; the options menu is
	 * rebuilt in either case.
	 */
	protected void updateMenuOptions(boolean isMoreApps) {
		if (isMoreApps) {
			setTitle(getResources().getStringArray(R.array.navigation_entries)[MORE_APPS]);
			getActionBar().setIcon(R.drawable.ic_launcher);
			drawer.setItemChecked(MORE_APPS, true);
		}
		invalidateOptionsMenu();
	}

	/**
	 * For an installed version of 12 and openFrom "m", the result is "wid_12_m".
	 */
	public static String getOrigin(Context context) {
		return "wid_" + Utils.getInstalledVersion(context) + "_" + openFromStatic;
	}

	/**
	 * Blocking network call; the only shown caller runs it in doInBackground. Lines are joined
	 * without separators, which JSON parsing does not need, and the connection is closed even when
	 * reading or parsing throws.
	 */
	public static JSONObject readJsonFromUrl(String url) throws IOException, JSONException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			return new JSONObject(sb.toString());
		} finally {
			conn.disconnect();
		}
	}

	protected String getScreenWidthUrlParam() {
		return "&screen_width=" + getResources().getDisplayMetrics().widthPixels;
	}

	protected String getIsWifiParamString() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// is_wifi is 1 only for a connected active Wi-Fi network; no network at all gives 0.
		boolean isWifi = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
		return "&is_wifi=" + (isWifi ? "1" : "0");
	}

	protected String setExtraUrlParamsTopApps() {
		// Query tail shared by ad requests: origin, ugroup as gender followed by age group, screen
		// width, whatever Utils.getGAID returns, and is_wifi.
		return "&origin=" + getOrigin(this) + "&ugroup=" + gender + ageGroup + getScreenWidthUrlParam()
				+ Utils.getGAID(this) + getIsWifiParamString();
	}

	protected MobileArrayAdapter getListAdapter() {
		// Built once. Five fixed row keys get five nulls in values so the two lists keep the same
		// length; later calls return the same adapter.
		if (listAdapter == null) {
			titles = new ArrayList<String>(Arrays.asList("original", "title_best_match", "best_match", "title_other_apps", "loading"));
			values.addAll(Arrays.asList(new TwoApps[titles.size()]));
			listAdapter = new MobileArrayAdapter(this, this, titles, openFrom);
			listAdapter.setValues(values.toArray(new TwoApps[0]));
		}
		return listAdapter;
	}

	/** Loads the next page of ads once the last row, the loading row, shows. */
	protected AbsListView.OnScrollListener getOnScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last row is on screen, no request is running and the last key is
				// "loading". After a short page the last key changes, so paging stops.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && !isLoadingApps
						&& titles != null && "loading".equals(titles.get(titles.size() - 1))) {
					isLoadingApps = true;
					// For page 0 this asks get_more_apps?page=0&results=6, followed by the extra
					// parameters.
					new LoadMoreApps().execute(Constants.getAdServingDomain() + "/get_more_apps?page=" + page
							+ "&results=" + PAGE_SIZE + setExtraUrlParamsTopApps());
				}
			}
		};
	}

	/**
	 * Fetches one page of ads and appends them to the list as rows of two.
	 */
	private class LoadMoreApps extends AsyncTask<String, Void, List<AppData>> {
		@Override
		protected List<AppData> doInBackground(String... urls) {
			List<AppData> apps = new ArrayList<AppData>();
			try {
				// Any network or JSON failure is logged and keeps only the ads read before it; an
				// empty result then ends paging with an "empty" row.
				JSONArray ads = readJsonFromUrl(urls[0]).getJSONArray("ads");
				for (int i = 0; i < ads.length(); i++) {
					JSONObject ad = ads.getJSONObject(i);
					AppData appData = new AppData(ad);
					// recommended defaults to false and image2 to null when the ad omits them.
					appData.setIsRecommendedForYou(ad.optBoolean("recommended", false));
					appData.setImage2(ad.optString("image2", null));
					apps.add(appData);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logFlurryErrorEvent("Failed_Loading_More_Apps", e);
			}
			return apps;
		}

		@Override
		protected void onPostExecute(List<AppData> apps) {
			// Removes the loading row from the adapter and its null, which is the last entry of
			// values.
			listAdapter.remove("loading");
			values.remove(values.size() - 1);
			ArrayList<String> rows = new ArrayList<String>();
			// Pairs ads two to a row. On page 0, five ads give rows apps_0_0, apps_0_2 and
			// apps_0_4, and the last row has a null second app.
			for (int i = 0; i < apps.size(); i += 2) {
				values.add(new TwoApps(apps.get(i), i + 1 < apps.size() ? apps.get(i + 1) : null));
				rows.add("apps_" + page + "_" + i);
			}
			// a marker row has no apps
			if (apps.size() == PAGE_SIZE) {
				// Only a full page of six adds a new loading row, so scrolling asks for the next
				// page. An empty page ends with an "empty" row, and 1 to 5 ads end the list with
				// no marker.
				rows.add("loading");
				values.add(null);
			} else if (apps.isEmpty()) {
				rows.add("empty");
				values.add(null);
			}
			// The adapter receives a fresh array of all pairs. The batch's keys carry the current
			// page number, and page is raised only after they are added.
			listAdapter.setValues(values.toArray(new TwoApps[0]));
			listAdapter.addItems(rows, page);
			page++;
			// Cleared last, so the next onScroll can ask for the next page.
			isLoadingApps = false;
		}
	}

	protected void logFlurryEvent(String eventName, String value) {
		Utils.logFlurryEvent(this, eventName, value);
	}

	protected void logFlurryErrorEvent(String eventName, Exception e) {
		Utils.logFlurryErrorEvent(this, eventName, e);
	}

	protected void openUserDetails() {
		startActivity(new Intent(this, UserDetails.class));
	}

	/** Opens a store web link in the store app. */
	protected void openMarketUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Restricts the view intent to the Play Store package; if that app is missing,
		// startActivity throws ActivityNotFoundException.
		intent.setPackage("com.android.vending");
		startActivity(intent);
	}

	protected void showTextDialog(String text) {
		new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Shows the text with a continue button, which runs r. Once the user chose not to see it
	 * again, r runs at once instead.
	 */
	protected void showTextConfirmDialog(final String prefKey, String text, final Runnable r, boolean isCancelable, boolean showDontShowAgain) {
		if (!Utils.getIsShowConfirmDialog(prefKey, this)) {
			r.run();
			return;
		}
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.install_later_confirm_dialog);
		// When not cancelable, back does not close the dialog; only continue dismisses it and runs
		// r.
		dialog.setCancelable(isCancelable);
		((TextView) dialog.findViewById(R.id.txt_install_later_confirm_text)).setText(text);
		final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkbox_install_later_confirm);
		checkBox.setVisibility(showDontShowAgain ? View.VISIBLE : View.GONE);
		dialog.findViewById(R.id.txt_install_later_confirm_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A ticked box switches this prefKey's dialog off for later calls; r still runs
				// this time, after the dialog is dismissed.
				if (checkBox.isChecked()) {
					Utils.setIsShowConfirmDialog(prefKey, AppWall.this, false);
				}
				dialog.dismiss();
				r.run();
			}
		});
		dialog.show();
	}

	protected void showDescription(AppData appData) {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.description_dialog);
		dialog.setCancelable(true);
		((TextView) dialog.findViewById(R.id.txt_app_description_dialog)).setText(Html.fromHtml(appData.description));
		dialog.show();
	}

	protected void showThreeDotMenuDialog(final View rowView, final AppData appData, boolean isBestMatch, String rubric,
			Boolean showInstallLater, Boolean showRemove, Boolean isOriginalClickedApp, final String feature) {
		// The menu is built from string ids, so a click maps back through options to its action
		// whatever items are left out. Without install later and remove, item 0 is install and
		// item 1 is description.
		final List<Integer> options = new ArrayList<Integer>();
		options.add(R.string.menu_install);
		if (showInstallLater) {
			options.add(R.string.menu_install_later);
		}
		options.add(R.string.menu_description);
		if (showRemove) {
			options.add(R.string.menu_remove);
		}
		String[] labels = new String[options.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = getString(options.get(i));
		}
		new AlertDialog.Builder(this).setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int option = options.get(which);
				if (option == R.string.menu_install) {
					// Install goes through Utils.adClicked with the row's package, title and click
					// URL.
					Utils.adClicked(AppWall.this, appData.packageName, appData.title, appData.click_url, openFrom, openFrom,
							appData.getIsRecommendedForYou(), feature);
				} else if (option == R.string.menu_install_later) {
					// The reminder is stored and the toast shown before the notification is built
					// on a background thread.
					Utils.storeInstalLaterReminder(AppWall.this, appData);
					Utils.makeToast(getString(R.string.added_to_wishlist), AppWall.this);
					// the notification downloads the app's icon
					new Thread(new Runnable() {
						public void run() {
							Utils.createNotification(appData, AppWall.this, false, openFrom);
						}
					}).start();
				} else if (option == R.string.menu_description) {
					showDescription(appData);
				} else {
					// Remove is the only other option; the row view leaves its parent at once, so
					// the list updates without reloading.
					Utils.removeInstallLater(AppWall.this, appData);
					((ViewGroup) rowView.getParent()).removeView(rowView);
				}
			}
		}).show();
	}

	protected void showAppManagerMenuDialog(View rowView, final String packageName) {
		String[] labels = {getString(R.string.menu_open_app), getString(R.string.menu_uninstall)};
		new AlertDialog.Builder(this).setTitle(packageName).setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 opens the app only when it has a launch intent, and otherwise does
				// nothing; item 1 asks the system to uninstall the package.
				if (which == 0) {
					Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
					if (launch != null) {
						startActivity(launch);
					}
				} else {
					startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
				}
			}
		}).show();
	}

	/** While another app opens store links, tells that choosing this one adds them to the wish list. */
	protected void showDefaultAppsDialog() {
		boolean isShowingUs;
		try {
			// Any exception from the check counts as this app not being shown, so the explanation
			// appears then too.
			isShowingUs = new PackageAddedReceiver().isShowingMG(this);
		} catch (Exception e) {
			// no app at all opens store links
			isShowingUs = false;
		}
		if (!isShowingUs) {
			// The explanation cannot be cancelled with back and offers don't-show-again; its
			// continue action does nothing further.
			showTextConfirmDialog("com.evvinex.appartnerwidget.showdefaultappsconfirm",
					getString(R.string.default_apps_explanation), new Runnable() {
						public void run() {
						}
					}, false, true);
		}
	}

	protected void showBestMatchThreeDotTip() {
		if (!isThreeDotTipShown) {
			// Set before showing, so a second call on the same wall is ignored.
			isThreeDotTipShown = true;
			showTextDialog(getString(R.string.best_match_three_dot_tip));
		}
	}

	/** The wall shows no video view, so there is nothing to hide. */
	protected void hideVideoWebViews() {
		if (LOG) {
			Log.i("moregames", "no video views to hide");
		}
	}
}
