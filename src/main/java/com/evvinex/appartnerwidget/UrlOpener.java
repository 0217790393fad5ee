/*
 * Dispatches a tapped notification or link. A wish-list notification with no data clears the
 * active-notification count, reports the ad click through Utils and finishes. Other intents
 * without data go to openUrl with their url, title and package extras. Data URIs are routed by
 * scheme to AppWall, with a deep link and an openFrom flag, to LandingPage, or to openUrl with
 * http in place of the custom scheme. Once paused, the activity opens AppWall when it resumes.
 */
package com.evvinex.appartnerwidget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import io.fabric.sdk.android.Fabric;

public class UrlOpener extends Activity {
    final static boolean LOG = Utils.isLog();
    private String deepLink;
    private boolean openAppWall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
       Fabric.with(this, new Crashlytics());
        Log.i("appartnerwidget", "UrlOpener started");
		openAppWall = false; //an initialization for onPause.

		//initialize flurry
	    FlurryAgent.init(this, getResources().getString(R.string.flurry_app_id));
	    // Lets the main thread do any operation, network and disk access included, for the rest of
	    // its life.
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy); 
			
		Intent i = getIntent();
		String originalUrl = "";
		i.getExtras();
		
		//try to identify whether this is notification.
		try {
		Boolean isNotification = i.getBooleanExtra("is_notification", false);
		//Now we want to know if this notification was from wishlist
		Uri notificationUrl = i.getData();
		// A notification with no data URI is the wish-list case. If it also has no extras, control
		// falls through with an empty originalUrl that matches none of the schemes below.
		if ((isNotification==true) && (notificationUrl==null)) {
			Utils.setActiveNotifications(this,0);
			Bundle extras = i.getExtras();
			if (extras != null) {
				String app_url = extras.getString("url");
				String title = extras.getString("title");
				String package_name = extras.getString("package_name");

				String origin = extras.getString("origin");
				Utils.adClicked(this, package_name, title, app_url, origin, origin, false,"Wish_List_Notification");

				finish();
				return;


			}


		}
		else {
			// Not a notification and no data: the extras go to openUrl, and originalUrl stays
			// empty so the scheme checks below do nothing.
			if (notificationUrl==null) {
				startOpenUrl(i);
			}
			else originalUrl = notificationUrl.toString();
		}

		if (LOG) Log.i("moregames", "original url:" + originalUrl);

		if (originalUrl.equals("moregames://open.wish_list.mg")) {
			deepLink = originalUrl;
			openAppWall("wishlist");
		}
		else {
			if (originalUrl.equals("moregames://open.widget.instructions")) {
				deepLink = originalUrl;
				openAppWall("tutorial");
			}
			else {
				if (originalUrl.startsWith("moregames://")) {
					deepLink = originalUrl;
					openAppWall();
				}
				else {
					if (originalUrl.startsWith("mglandingpagemg://")) {
						Intent intent = new Intent(this, LandingPage.class);
						intent.setData(notificationUrl);
						startActivity(intent);
					} else {
						if (originalUrl.startsWith("mgopenurlmg://")) {
							Intent intent = new Intent(this, openUrl.class);
							intent.putExtra("url", originalUrl.replace("mgopenurlmg://", "http://"));
							intent.putExtra("title", "notification");
							startActivity(intent);
						}
					}
				}
			}
		}
		} catch (Exception e) {
		if (LOG) e.printStackTrace();
			// Any failure while dispatching falls back to opening the extras in openUrl.
			startOpenUrl(i);
	}

    }
      
	private void openAppWall() {
		openAppWall(null);
	}
	/**
	 * openFrom starts as "uo" and is overwritten by flag when one is given. CLEAR_TASK with
	 * NEW_TASK makes AppWall the root of a fresh task. finish only marks this activity to close,
	 * so starting AppWall afterwards still takes effect.
	 */
	private void openAppWall(String flag) {
		
       Intent i = new Intent(this, AppWall.class);
       i.putExtra("openFrom", "uo");
	   Log.i("moregames", "setting deep link: " + deepLink);
	   i.putExtra("deep_link", deepLink);
		if (flag != null) i.putExtra("openFrom", flag);
		if (LOG) Log.i("moregames","calling appwall from urlopener");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		finish();

       startActivity(i);

	}

	private void startOpenUrl(Intent i) {
		try {
			Bundle extras = i.getExtras();
			// Nothing is started when the intent has no extras.
			if (extras != null) {
				Intent newIntent = new Intent(this, openUrl.class);
				newIntent.putExtra("url", extras.getString("url"));
				newIntent.putExtra("title", extras.getString("title"));
				newIntent.putExtra("package_name", extras.getString("package_name"));
				newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				finish();
				startActivity(newIntent);
			}

		} catch (Exception e2) {
			if (LOG) e2.printStackTrace();
		}
	}

	@Override
    protected void onPause() {
       super.onPause();
		// Set on every pause, so the next resume of this instance opens AppWall.
		openAppWall=true;

	}
	
    @Override
    public void onResume() {
       super.onResume();
		//if this activity was paused before, open the app wall from here
		if (openAppWall==true) {
			openAppWall();
		}
	}

}
