/*
 * Supplies the rows of the app wall list by turning each entry of a title list into a view: marker
 * strings pick a special row, and any other entry becomes a row of one or two apps taken from the
 * TwoApps array at the same position. Some rows are built once and cached outside the adapter (in
 * Utils and in the AppWall), then handed back on later calls. Clicks on app images, the three-dot
 * areas and badges go to small listener classes that call back into AppWall and Utils. setValues
 * must have supplied an array that lines up with the titles before app rows are drawn. Flurry
 * logging runs on a background thread.
 */
package com.evvinex.appartnerwidget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobileArrayAdapter extends ArrayAdapter<String> {
	/**
	 * Read once when the class loads, so the Utils setting at that moment controls every log call
	 * here.
	 */
	static final boolean LOG = Utils.isLog();

	private final String TAG = "moregames";
	private final Context context;
	private final AppWall appWall;
	private ArrayList<String> titles;
	private TwoApps[] values;
	private String baseOrigin; //the original origin parameter passed to the More_Apps intent.
	/**
	 * Both origin fields start equal to the constructor's baseOrigin; baseOrigin is passed on with
	 * origin to click handling.
	 */
	private String origin; // the origin parameter can change if the user clicked an item from the widget.

	private Boolean isAfterLoading = false;

	public MobileArrayAdapter(AppWall appWall, Context context, ArrayList<String> titles, String baseOrigin) {
		// ArrayAdapter is given the same list object that is kept in titles, so items later added
		// through super.add show up in titles too.
		super(context, R.layout.list_app, titles);
		this.appWall = appWall;
		this.context = context;
		this.titles = titles;
		this.baseOrigin = baseOrigin;
		this.origin = baseOrigin;
	}

	protected void clearImageCache () {
		if (LOG) {
			Log.i(TAG, "start clearing imageLoader memory cache");
		}
		if (appWall.imageLoader != null) {
			appWall.imageLoader.clearCache();
		}

		if (LOG) {
			Log.i(TAG, "finished clearing imageLoader memory cache");
		}
	}

	/**
	 * Element i must describe the app row at list position i, because getView indexes this array
	 * by position and not by a separate counter.
	 */
	protected void setValues(TwoApps[] values) {
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored: every call either inflates a new layout or returns one of the
		// cached shared views below.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The AppWall image loader is created lazily here on first use and then shared by every
		// row.
		if (appWall.imageLoader == null) {
			appWall.imageLoader = new ImageLoader(appWall, android.os.Build.VERSION.SDK_INT);
		}
		View rowView = null;
		if (titles.get(position).equals("best_match")) {
			// The best-match row is built once, stored in Utils and returned for every later
			// request, so its parts and the content load are set up only on the first call.
			if (Utils.bestMatchRowView == null) {
				Utils.bestMatchLayoutParts = new BestMatchLayoutParts(context, appWall, origin);
				Utils.bestMatchRowView = inflater.inflate(R.layout.best_match_layout, parent, false);
				Utils.bestMatchLayoutParts.bigImage = (ImageView) Utils.bestMatchRowView.findViewById(R.id.big_image);
				Utils.bestMatchLayoutParts.smallImage = (ImageView) Utils.bestMatchRowView.findViewById(R.id.small_icon);
				Utils.bestMatchLayoutParts.ratingImage = (ImageView) Utils.bestMatchRowView.findViewById(R.id.img_rating_stars);
				Utils.bestMatchLayoutParts.appName = (TextView) Utils.bestMatchRowView.findViewById(R.id.txt_app_name);
				Utils.bestMatchLayoutParts.appDescription = (TextView) Utils.bestMatchRowView.findViewById(R.id.txt_app_desc);
				Utils.bestMatchLayoutParts.leftArrow = (RelativeLayout) Utils.bestMatchRowView.findViewById(R.id.left_arrow);
				Utils.bestMatchLayoutParts.rightArrow = (RelativeLayout) Utils.bestMatchRowView.findViewById(R.id.right_arrow);
				Utils.bestMatchLayoutParts.appCategory = (TextView) Utils.bestMatchRowView.findViewById(R.id.txt_category);
				Utils.bestMatchLayoutParts.threeDots = (ImageView) Utils.bestMatchRowView.findViewById(R.id.bm_img_three_dots);
				Utils.bestMatchLayoutParts.freeButton = (FrameLayout) Utils.bestMatchRowView.findViewById(R.id.bm_free_button);
				Utils.bestMatchLayoutParts.configureArrow(0);
				Utils.bestMatchLayoutParts.setArrowsClickable();
				// Clearing the row's own listener and focus leaves clicks to its child views; the
				// same pair of calls follows each row built below.
				Utils.bestMatchRowView.setOnClickListener(null);
				Utils.bestMatchRowView.setFocusable(false);
				// Runs only on the first build of this row, using the origin value current at that
				// moment.
				Utils.loadBestMatch(appWall, context, origin, false);
				rowView = Utils.bestMatchRowView;
			} else {
				Utils.bestMatchRowView.setOnClickListener(null);
				Utils.bestMatchRowView.setFocusable(false);
				rowView = Utils.bestMatchRowView;
			}
		} else 	if (titles.get(position).equals("empty")) {
			Log.i("Laterz", "empty item in row:" + position);
			rowView = inflater.inflate(R.layout.list_empty, parent, false);
			rowView.setOnClickListener(null);
			rowView.setFocusable(false);
		} else 	if (titles.get(position).equals("title_best_match")) {
			// The section title is cached in Utils the same way as the best-match row, so its text
			// is set only once.
			if (Utils.bestMatchTitle == null) {
				Utils.bestMatchTitle = inflater.inflate(R.layout.title_row, parent, false);
				TextView title = (TextView) Utils.bestMatchTitle.findViewById(R.id.title_text);
				title.setText(context.getResources().getString(R.string.best_match_for_you));
				Utils.bestMatchTitle.setOnClickListener(null);
				Utils.bestMatchTitle.setFocusable(false);
				rowView = Utils.bestMatchTitle;
			} else {
				rowView = Utils.bestMatchTitle;
			}
		} else 	if (titles.get(position).equals("title_other_apps")) {
			if (LOG) {
				Log.i(TAG, "creating title other apps values:" + values.toString());
			}			
			rowView = inflater.inflate(R.layout.title_row, parent, false);
			TextView title = (TextView) rowView.findViewById(R.id.title_text);
			title.setText(context.getResources().getString(R.string.more_apps));
			rowView.setOnClickListener(null);
			rowView.setFocusable(false);
		} else 	if (titles.get(position).equals("loading")) {
			// Only OutOfMemoryError is caught here; if the frame animation cannot be loaded, the
			// layout named empty is shown instead.
			try {
				if (LOG) {
					Log.i(TAG, "creating loading, values:" + values.toString());
				}			
				Log.i("Laterz", " creating 'loading item' in row:" + position);
				rowView = inflater.inflate(R.layout.list_image, parent, false);
				ImageView imageView = (ImageView) rowView.findViewById(R.id.animation_image);
				imageView.setBackgroundResource(R.drawable.list_loading);
				AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
				frameAnimation.start();
				isAfterLoading = true;
				rowView.setOnClickListener(null);
				rowView.setFocusable(false);
			} catch (OutOfMemoryError e) {
				rowView = inflater.inflate(R.layout.empty, parent, false);
				rowView.setOnClickListener(null);
				rowView.setFocusable(false);
			}
		} else if (!titles.get(position).equals("original")) { //i.e. the row contains more apps
			// Any exception while building an app row, such as a missing array element or a rating
			// that cannot be parsed, ends up in the catch below: the stack trace is sent to Flurry
			// and an empty row is shown.
			try {                
				int index = position;
				if (LOG) {
					Log.i(TAG, "creating row, values:" + values.toString());
				}
				Log.i("Laterz", "creating row:" + index);
				View.OnClickListener click_listener = null;
				rowView = inflater.inflate(R.layout.list_two_apps_new, parent, false);
				TextView textView = (TextView) rowView.findViewById(R.id.txt_app_name_left);
				textView.setText(values[index].a1.title);
				textView.setTypeface(null, Typeface.BOLD);
				TextView category = (TextView) rowView.findViewById(R.id.txt_category_left);
				category.setText(values[index].a1.category);
				ImageView smallImageView = (ImageView) rowView.findViewById(R.id.small_icon_left);
				smallImageView.setBackgroundColor(Color.WHITE);
				String imageUrl = values[index].a1.icon;
				// Only the left app passes getImage2() to DisplayImage; the right app passes null
				// in the same position.
				appWall.imageLoader.DisplayImage(imageUrl, values[index].a1.getImage2(), smallImageView, context, false);
				ImageView bigImageView = (ImageView) rowView.findViewById(R.id.big_image_left);
				ImageView badge = (ImageView) rowView.findViewById(R.id.img_big_image_left_badge);
				// The badge is optional decoration, so a failure inside setBadge is swallowed and
				// the row is still built.
				if (values[index].a1.getIsRecommendedForYou()) {
					try {
						setBadge(badge, appWall);
					} catch (Exception e) {}
				}
				bigImageView.setBackgroundColor(Color.WHITE);
				String bigImageUrl = values[index].a1.big_image_url;
				// An empty big-image URL makes the big slot load the small icon URL instead.
				if (!"".equals(bigImageUrl)) {
					appWall.imageLoader.DisplayImage(bigImageUrl, values[index].a1.getImage2(), bigImageView, context, true);
				} else {
					// no big image: show the icon instead
					appWall.imageLoader.DisplayImage(imageUrl, null, bigImageView, context, true);
				}

				ImageView ratingImage = (ImageView) rowView.findViewById(R.id.img_rating_stars_left);
				// A rating string that is not a number throws here; the inner try below does not
				// cover this call.
				Double appRating = Double.parseDouble(values[index].a1.rating);
				if (LOG) {
					Log.i(TAG, "apprating as string:" + values[index].a1.rating + " as double:" + appRating);
				}
				// Example: a rating of "4.0" becomes 4.5 before the drawable lookup, and "3.5"
				// becomes 4.0.
				appRating = appRating+0.5; //so get rating as 4_5 etc
				Drawable drawableRating;
				try {
					drawableRating = BestMatchLayoutParts.getRatingDrawable(context, appRating);
				} catch (Exception e) {
					e.printStackTrace();
					drawableRating = context.getResources().getDrawable(R.drawable.rating_4_5);
				}

				ratingImage.setImageDrawable(drawableRating);

				// Only the small and big images get this listener; the text views and the row
				// itself do not react to clicks.
				click_listener = new MyOnClickListener(values[index].a1.click_url, values[index].a1.title, origin, values[index].a1.packageName, appWall, baseOrigin,
						values[index].a1.getIsRecommendedForYou(), "More_Apps");

				LinearLayout threeDots = (LinearLayout) rowView.findViewById(R.id.clickable_open_menu_left);

				// The menu listener holds this row view and the AppData and is created with
				// showInstallLater true, showRemove false and not the original clicked app.
				OnClickListener listenerShowThreeDotMenuLeft = new MyOnClickListenerShowThreeDotMenu(values[index].a1, rowView,
						appWall, true, false, false, "More_Apps");
				threeDots.setOnClickListener(listenerShowThreeDotMenuLeft);



				smallImageView.setOnClickListener(click_listener);
				bigImageView.setOnClickListener(click_listener);

				// The impression pixel is sent every time getView builds this row. An empty
				// imp_url skips it.
				if (!"".equals(values[index].a1.imp_url)) {
					Utils.sendPixel(values[index].a1.imp_url);
				}
				// The right half is filled only when the pair holds a second app; otherwise the
				// right views stay as the layout defines them.
				if (values[index].isTwo()) {
					textView = (TextView) rowView.findViewById(R.id.txt_app_name_right);
					textView.setText(values[index].a2.title);
					textView.setTypeface(null, Typeface.BOLD);
					TextView categoryRight = (TextView) rowView.findViewById(R.id.txt_category_right);
					categoryRight.setText(values[index].a2.category);
					smallImageView = (ImageView) rowView.findViewById(R.id.small_icon_right);
					imageUrl = values[index].a2.icon;
					appWall.imageLoader.DisplayImage(imageUrl, null, smallImageView, context, false);
					bigImageView = (ImageView) rowView.findViewById(R.id.big_image_right);
					bigImageView.setBackgroundColor(Color.WHITE);

					badge = (ImageView) rowView.findViewById(R.id.img_big_image_right_badge);
					if (values[index].a2.getIsRecommendedForYou()) {
						try {
							setBadge(badge, appWall);
						} catch (Exception e) {}
					}


					bigImageUrl = values[index].a2.big_image_url;
					if (!"".equals(bigImageUrl)) {
						appWall.imageLoader.DisplayImage(bigImageUrl, null, bigImageView, context, true);
					} else {
						appWall.imageLoader.DisplayImage(imageUrl, null, bigImageView, context, true);
					}

					ratingImage = (ImageView) rowView.findViewById(R.id.img_rating_stars_right);
					appRating = Double.parseDouble(values[index].a2.rating);
					if (LOG) {
						Log.i(TAG, "apprating as string:" + values[index].a2.rating + " as double:" + appRating);
					}
					appRating = appRating+0.5; //so get rating as 4_5 etc
					try {
						drawableRating = BestMatchLayoutParts.getRatingDrawable(context, appRating);
					} catch (Exception e) {
						e.printStackTrace();
						drawableRating = context.getResources().getDrawable(R.drawable.rating_4_5);
					}

					ratingImage.setImageDrawable(drawableRating);

					click_listener = new MyOnClickListener(values[index].a2.click_url, values[index].a2.title, origin, values[index].a2.packageName, appWall, baseOrigin,
							values[index].a2.getIsRecommendedForYou(), "More_Apps");

					threeDots = (LinearLayout) rowView.findViewById(R.id.clickable_open_menu_right);

					OnClickListener listenerShowThreeDotMenuRight = new MyOnClickListenerShowThreeDotMenu(values[index].a2, rowView,
							appWall, true, false, false, "More_Apps");
					threeDots.setOnClickListener(listenerShowThreeDotMenuRight);


					smallImageView.setOnClickListener(click_listener);
					bigImageView.setOnClickListener(click_listener);

					if (!"".equals(values[index].a2.imp_url)) {
						Utils.sendPixel(values[index].a2.imp_url);
					}
				}

				rowView.setOnClickListener(null);
				rowView.setFocusable(false);
			} catch (Exception e) {
				final Writer writer = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(writer);
				e.printStackTrace(printWriter);
				final String s = writer.toString();

				logFlurryErrorEvent("error_creating_appwall_row", s);
				rowView = inflater.inflate(R.layout.list_empty, parent, false);
				rowView.setOnClickListener(null);
				rowView.setFocusable(false);
			}
		} else {//i.e. the row contains the original ad.
			// With no clickUrl on the AppWall, the row shown for the original ad is the layout
			// named empty.
			if (appWall.clickUrl == null) {//didn't get original ad
				rowView = inflater.inflate(R.layout.empty, parent, false);
				rowView.setOnClickListener(null);
				rowView.setFocusable(false);
			} else { //got original ad 
				// The original-ad view is stored on the AppWall and reused for later requests, so
				// the link listener is attached only once.
				if (appWall.clickedAppView == null) {
					Log.i("Laterz", "creating row:" + position);
					appWall.clickedAppView = (LinearLayout) inflater.inflate(R.layout.original_ad, parent, false);
					appWall.clickedAppLL = (LinearLayout) appWall.clickedAppView.findViewById(R.id.original_link_ll);
					OnClickListener click_listener = new MyOnClickListenerOriginalLink(appWall);
					TextView skipToOriginalClickedApp = (TextView) appWall.clickedAppView.findViewById(R.id.btn_original_link);
					skipToOriginalClickedApp.setOnClickListener(click_listener);
					appWall.clickedAppView.setOnClickListener(null);
					appWall.clickedAppView.setFocusable(false);
					rowView = appWall.clickedAppView;
				} else {// use the view created before
					rowView = appWall.clickedAppView;
				}
			}
		}

		return rowView;
	}
	
	/**
	 * bringToFront draws the badge above the big image it overlaps. Tapping it opens a text dialog
	 * on the AppWall.
	 */
	private static void setBadge(ImageView badge, final AppWall appWall) {
		badge.setVisibility(View.VISIBLE);
		
		badge.setImageResource(R.drawable.recommended_badge);
		badge.bringToFront();

		OnClickListener listenerBadge = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				appWall.showTextDialog(appWall.getResources().getString(R.string.people_like_you));
			}
		};

		badge.setOnClickListener(listenerBadge);
		
	}

	/**
	 * Log events to Flurry.
	 */
	protected void logFlurryErrorEvent(final String event, final String error) {
		// Runs on a new thread so the caller does not wait. Each event opens and closes its own
		// Flurry session, and any failure is dropped without notice.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (LOG) {
						Log.i(TAG, "logging Flurry error event. error: " + error);
					}

					FlurryAgent.onStartSession(context, context.getResources().getString(R.string.flurry_app_id));
					Map<String, String> articleParams = new HashMap<String, String>();
					articleParams.put("error", error);

					FlurryAgent.logEvent(event, articleParams);
					FlurryAgent.onEndSession(context);
				} catch (Exception e) {}
			}
		}).start();

	}
	
	/**
	 * Log events to Flurry.
	 * @param originSend  the origin of the ad.
	 * @param urlSend  the url of the ad
	 * @param titleSend  this string will show with the url in Flurry if not set to null.
	 */
	protected void logFlurryEvent(final String originSend, final String urlSend, final String titleSend) {
		// The url is always sent, while a null title or origin is left out of the parameters.
		// Example: title "original_link" logs "original_link_clicked", and any other title, or
		// null, logs "ad_clicked".
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (LOG) {
						Log.i(TAG, "logging Flurry event. url:" + urlSend + ", title:" + titleSend + ", origin:" + originSend);
					}

					FlurryAgent.onStartSession(context, context.getResources().getString(R.string.flurry_app_id));
					Map<String, String> articleParams = new HashMap<String, String>();
					articleParams.put("url", urlSend);
					if (titleSend != null) {
						articleParams.put("title", titleSend);
					}
					if (originSend != null) {
						articleParams.put("origin", originSend);
					}
					String event = "ad_clicked";
					if ((titleSend != null) && titleSend.equals("original_link")) {
						event = "original_link_clicked";
					}					
					FlurryAgent.logEvent(event, articleParams);
					FlurryAgent.onEndSession(context);
				} catch (Exception e) {}
			}
		}).start();
	}


	/**
	 * Appends each given title to the adapter through myAddAll.
	 */
	public void addItems(ArrayList<String> titles, int loadNum) {
		myAddAll(titles);
	}

	/**
	 * Adds all the elements to the title array that are part of the specified collection.
	 * @param collection The collection to insert into the title array.
	 */
	public void myAddAll(List<String> collection){
	       // Items are added one at a time through ArrayAdapter.add, which by default notifies the
	       // list after each addition.
	       for(String curr : collection){
	           super.add(curr);
	       }
	   }


	/**
	 * Called when an app from the app wall is clicked.
	 *
	 */
	static public class MyOnClickListener implements OnClickListener {

		String click_url;
		String title;
		String origin;
		String packageName;
		AppWall appWall;
		String baseOrigin;
		Boolean isRecommended;
		String feature;

		/**
		 * @param url  the url of the ad
		 * @param title  the title of the ad
		 * @param orig  the origin of the click; null is stored as an empty string.
		 */
		public MyOnClickListener(String url, String title, String orig, String packName, AppWall aw, String baseOrigin, Boolean isRecommended, String feature) {
			click_url = url;
			this.title = title;
			if (orig != null) {
				origin = orig;
			} else {
				origin = "";
			}
			packageName = packName;
			appWall = aw;
			this.baseOrigin = baseOrigin;
			this.isRecommended = isRecommended;
			this.feature = feature;
		}

		protected void setUrl(String url) {
			click_url = url;
		}

		/**
		 * Video web views are hidden first, then the stored URL, package, origins, recommended
		 * flag and feature go to Utils.adClicked.
		 */
		public void onClick(View v) {
			appWall.hideVideoWebViews();
			Utils.adClicked(appWall, packageName, title, click_url, origin, baseOrigin, isRecommended, feature);
		}
	}

	/*
	 * Opens the app that was originally clicked.
	 */
	static public class MyOnClickListenerOriginalLink implements OnClickListener {
		AppWall appWall;
		public MyOnClickListenerOriginalLink(AppWall aw) {
			appWall = aw;
		}

		/**
		 * The clicked app's data is read from the AppWall when the click happens, not when the
		 * listener is created. The string "original" is passed as origin, base origin and feature,
		 * and the recommended flag is false.
		 */
		public void onClick(View v) {
			appWall.hideVideoWebViews();
			Utils.adClicked(appWall, appWall.clickedAppData.packageName, appWall.clickedAppData.title, appWall.clickedAppData.click_url, 
					"original", "original", false, "original");
		}
	}


	/**
	 * Displays the Three Dot Menu dialog with all the options. 
	 * The user can choose one option and perform the action.
	 */
	private static void showThreeDotMenu(View rowView, AppData appData, final AppWall appWall, Boolean showInstallLater, Boolean showRemove, Boolean isOriginalClickedApp, String feature) {
		// Always passes false as the third argument and the APP_WALL rubric; the other settings
		// come from the listener.
		appWall.showThreeDotMenuDialog(rowView, appData, false, Constants.Rubrics.APP_WALL, showInstallLater, showRemove, isOriginalClickedApp, feature);
	}

	static public class MyOnClickListenerShowThreeDotMenu implements OnClickListener {

		AppData appData;
		View rowView;
		AppWall appWall;
		Boolean showInstallLater;
		Boolean showRemove;
		Boolean isOriginalClickedApp;
		String feature;
		public MyOnClickListenerShowThreeDotMenu(AppData ad, View rv, AppWall appWall, Boolean showInstallLater, Boolean showRemove, boolean isOriginalClickedApp, String feature) {
			appData = ad;
			rowView = rv;
			this.appWall = appWall;
			this.showInstallLater = showInstallLater;
			this.showRemove = showRemove;
			this.isOriginalClickedApp = isOriginalClickedApp;
			this.feature = feature;
		}

		/**
		 * Uses the row view and AppData captured when the row was built, so the menu refers to the
		 * app shown in that row half.
		 */
		public void onClick(View v) {
			appWall.hideVideoWebViews();
			showThreeDotMenu(rowView, appData, appWall, showInstallLater, showRemove, isOriginalClickedApp, feature);
		}
	}

}
