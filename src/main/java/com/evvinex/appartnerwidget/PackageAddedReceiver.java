/*
 * Handles the broadcast sent when a package is installed. For a fresh install, not a replacement,
 * it reports an ad conversion if the app's ad was clicked under 30 minutes earlier, drops the
 * package from the install-later list and files the app under categories by its label. Afterwards,
 * whatever the action or any failure in that step, it starts LeanplumService. It then fetches
 * categories when a stored timestamp shows more than 10 days have passed, and may post a wish-list
 * notification. The timestamps that throttle these two steps are read and rewritten on each
 * broadcast, either in shared preferences or through Utils.
 */
package com.evvinex.appartnerwidget;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PackageAddedReceiver extends BroadcastReceiver {
	private static Context context;
	static final boolean LOG = Utils.isLog();
	static final String packageInstalledStatus = "PACKAGE_INSTALLED";	
	static final String similarPackagesStatus = "SIMILAR_PACKAGES";
	static final String noSimilarStatus = "NO_SIMILAR";
	static final String errorStatus = "ERROR";


	@Override
	public void onReceive(Context context, Intent intent) {
		if (LOG) Log.i("moregames","package added receiver called");
		Boolean isTesting = false;
		String countryCode = Utils.getCountryCode(context, true);
		if (null != countryCode) {
			countryCode = countryCode.toUpperCase(Locale.ENGLISH);
		}
		
		if (isTesting) {
			try {
				ComponentName cN = new ComponentName("com.evvinex.appartnerwidget", "com.evvinex.appartnerwidget.CatchAds1");
				context.getPackageManager().
				setComponentEnabledSetting(cN,
				     PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);
			}
			catch (Exception e) {}
		}


		try {

		String action = intent.getAction();


		// A null action throws here and lands in the catch below, which only logs; the service
		// restart and the later checks still run.
		if (action.equals("android.intent.action.PACKAGE_ADDED")) { 
			// A missing extras bundle throws here and skips all the install bookkeeping; a bundle
			// without the replacing flag reads as false, so it counts as a fresh install.
			Boolean extra_replacing = intent.getExtras().getBoolean(Intent.EXTRA_REPLACING);

			if (LOG) Log.i("moregames", "extra_replacing_value:" + extra_replacing);
			if (!extra_replacing) {//when replacing it calls the add package so we dont want to track it twice...
	
				//check if conversion needs to be tracked
				String packageName = intent.getData().toString();
				// The data URI reads like "package:com.example.app", and stripping the scheme
				// prefix leaves the bare package name that trackIsConversion and
				// removeInstallLater are given.
				trackIsConversion(packageName.replace("package:", ""), context);
				
				Utils.removeInstallLater(context, packageName.replace("package:", ""));
				
				// The whole URI string is passed, and getApplicationName matches it by its ending
				// ":" plus the package name.
				String appName = getApplicationName(context,intent.getData().toString());
				if (LOG) Log.i("moregames", "add app to categories. appname:"+appName + ", packagename:" + packageName);
				// Unlike the two calls above, this passes packageName with its "package:" prefix
				// still on.
				Utils.addAppToCategories(context, packageName, appName);


			}


			
		}
		} catch (Exception e) {
			if (LOG) Log.w("moregames", "package added name could not be fetched");	
		}
		
		//restart leanplum service
		try {
			// Reached on every broadcast, even when reading the action or extras failed above.
			context.startService(new Intent(context, LeanplumService.class));
		} catch (Exception e) {
			if (LOG) Log.w("moregames", "could not restart leanplum service for updating packge");	
		}
		
		//get categories
		 if (isCategoriesToday(context)) {
			 if (LOG) Log.w("moregames", "categories today=true");	
			 GetCategories.getCategories(context);
		 }
		 
		 //check wish list
		 int waitingApps = Utils.getWishlistSize(context);
		 if (LOG) Log.i("moregames","packageaddedreceiver, waitingapps:" + waitingApps);
		 // The size check comes first, so shouldSendWishListNotification, which resets the stored
		 // wish-list times when it answers yes, is not consulted for an empty list.
		 if (waitingApps >=1 && shouldSendWishListNotification(context, waitingApps)) {
         	Utils.createNotification(null, context, true,"4d", waitingApps);
         }

	}



	/**
	 * Returns true when more than 10 days have passed since LAST_CATEGORY_DATE, and then moves
	 * that date to now. On the first call the date is missing and reads as 0, so it is set to now
	 * and the result is false, which puts the first fetch 10 days out. Example: last is
	 * 1,000,000,000 ms and the interval is 864,000,000 ms. At now = 1,864,000,001, the test
	 * 1,000,000,001 > 1,000,000,000 is true.
	 */
	private Boolean isCategoriesToday(Context context) {
		Boolean categoriesToday = false;
		long daysInterval = 10; //categories are fetched every 10 days
		long daysIntervalInMs = daysInterval * 24 * 60 * 60 * 1000;

		if (LOG) Log.i("moregames","reading from shared prefrences");
		// MODE_MULTI_PROCESS makes the preferences reread values written by another process of the
		// app instead of serving a cached copy.
		SharedPreferences prefs = context.getSharedPreferences("com.evvinex.appartnerwidget",Context.MODE_MULTI_PROCESS);
		long lastLong = prefs.getLong("LAST_CATEGORY_DATE", 0);
		if (LOG) Log.i("moregames", "last category date long = " + lastLong);
		Date currentDate = new Date();
		Long currentLong = currentDate.getTime();
		if (lastLong == 0) {
			lastLong = currentLong;
			prefs.edit().putLong("LAST_CATEGORY_DATE", currentLong).apply();

		}
		if (LOG) Log.i("moregames", "current long = " + currentLong);
		categoriesToday = ((currentLong - daysIntervalInMs) > lastLong);
		if (categoriesToday) {
			prefs.edit().putLong("LAST_CATEGORY_DATE", currentLong).apply();
		}
		else {
			// The milliseconds left until the test above would pass; only logged.
			Long willBeReadyIn = lastLong - (currentLong - daysIntervalInMs);
			if (LOG) Log.i("moregames","categories check will be ready in " + willBeReadyIn.toString() + " ms");
		}
		
		return categoriesToday;
	}
	
	private Boolean isToday(Context context) {
		Boolean isToday = false;
		try {
			int notificationSent = Utils.getNotificationSent(context);
			int notificationClicked = Utils.getNotificationClicked(context);
			double clickedSentRatio = - 1;
			if (notificationSent > 0) {
				clickedSentRatio = (double) notificationClicked / (double) notificationSent;
				if (LOG) Log.i("moregames","clickedSent Ratio: " + clickedSentRatio);
			}

			Boolean isShowingMG = isShowingMG(context);
			if (LOG) Log.i("moregames","is Showing MG: " + isShowingMG);

			int userRate = getUserRate(notificationSent, notificationClicked);
			if (LOG) Log.i("moregames","user rate: " + userRate);

			long daysInterval = getDaysInterval(userRate, isShowingMG);
			if (LOG) Log.i("moregames","daysInterval in ms: " + daysInterval);


			if (LOG) Log.i("moregames","reading from shared prefrences");
			SharedPreferences prefs = context.getSharedPreferences("com.evvinex.appartnerwidget",Context.MODE_MULTI_PROCESS);
			long lastLong = prefs.getLong("LAST_DATE", 0);
			if (LOG) Log.i("moregames", "last long = " + lastLong);
			Date currentDate = new Date();
			Long currentLong = currentDate.getTime();
			if (lastLong == 0) {
				lastLong = currentLong;
				prefs.edit().putLong("LAST_DATE", currentLong).apply();

			}
			if (LOG) Log.i("moregames", "current long = " + currentLong);
			isToday = ((currentLong - daysInterval) > lastLong);

			if (isToday) {
				prefs.edit().putLong("LAST_DATE", currentLong).apply();
			}
			else {
				Long willBeReadyIn = lastLong - (currentLong - daysInterval);
				if (LOG) Log.i("moregames","will be ready in " + willBeReadyIn.toString() + " ms");
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
			if (LOG) Log.w("mroegames", "could not get LAST_DATE from sharedprefs");
		}
		return isToday;
	}
	

	
	public Boolean isShowingMG(Context context) {
		Boolean isShowingMG = false;
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details"));
		ResolveInfo ri = context.getPackageManager().resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY);
		String riString = ri.toString();
		if ("android".equals(ri.activityInfo.packageName) || (riString.contains("com.evvinex.appartnerwidget"))) {			
			if (LOG) Log.i("moregames","resolve info: " + ri.toString());
			isShowingMG=true;
		}
		
		return (isShowingMG);
	}

	
	/**
	 * Buckets the ratio of clicked to sent notifications into 1, for the highest ratio, through 4.
	 * With fewer than 2 notifications sent, the middle value 2 is returned. Example: 3 clicked of
	 * 10 sent gives 0.3, which is under 0.5 but at least 0.2, so the result is 3.
	 */
	private int getUserRate(int notificationSent, int notificationClicked) {
		int userRate = 2;
		if (notificationSent >= 2) {
			double clickedSentRatio = (double) notificationClicked / (double) notificationSent;
			if (clickedSentRatio >= 0.8) userRate = 1;
			else {
				if (clickedSentRatio >= 0.5) userRate = 2;
				else {
					if (clickedSentRatio >= 0.2) userRate = 3;
					else {
						if (clickedSentRatio < 0.2) userRate = 4;
					}
				}
			}
		}


		return userRate;
	}



	/**
	 * Maps the rate bucket to a wait in days and returns it in milliseconds. The wait is longer
	 * when isShowingUs is true, and a bucket outside 1 to 4 keeps the 3-day default. Example: rate
	 * 2 without isShowingUs gives 2.5 days, and 2.5 * 86,400,000 = 216,000,000 ms; the double
	 * keeps the half day.
	 */
	private long getDaysInterval(int userRate, Boolean isShowingUs) {
		long interval=3; //default number of days.
		double daysInterval = 3; //default number of days.
		if (isShowingUs) {
			if (userRate == 1) daysInterval = 3;
			if (userRate == 2) daysInterval = 5;
			if (userRate == 3) daysInterval = 7;
			if (userRate == 4) daysInterval = 11;
		}
		else {
			if (userRate == 1) daysInterval = 1.5;
			if (userRate == 2) daysInterval = 2.5;
			if (userRate == 3) daysInterval = 4;
			if (userRate == 4) daysInterval = 7;
		}
		interval = (long) (daysInterval * 24 * 60 * 60 * 1000);
		return interval;
	}

	/**
	 * Scans the installed packages for one whose name ends the URI right after a colon, so
	 * "package:com.example.app" matches com.example.app but not example.app, and returns its
	 * visible label. Returns "unknown" when nothing matches.
	 */
	private String getApplicationName(Context context, String packageUri)
	{
		// get a list of installed apps.
		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
		
		for ( int i = 0; i < packs.size(); i++)
		{
		      PackageInfo packInfo = packs.get( i );
		      
		      if (packageUri.endsWith(":" + packInfo.packageName)) {
		          String appName = packInfo.applicationInfo.loadLabel(
		        		  context.getPackageManager()).toString();
		          return appName;
		      }
		}
		return "unknown";
	}
	
	/**
	 * Both branches that answer true also move the stored opened and added times to now, so the
	 * caller is expected to post the notification whenever this returns true.
	 */
	private Boolean shouldSendWishListNotification(Context context, int waitingApps) {
		boolean toSend = false;
		
		//after sending the notification both the last opened and the last added times are set
		//to now, so the same apps won't trigger another notification right away.
		long currentTime = System.currentTimeMillis();
		long lastAdded = Utils.getLastWishListAdded(context,currentTime);
		long lastOpened =  Utils.getLastWishListOpened(context, currentTime);
		long lastAddedToCurrent = currentTime - lastAdded;
		long lastOpenedToCurrent = currentTime - lastOpened;
		if (LOG) Log.i("moregames","gap between current time to last added to wishlist: " + lastAddedToCurrent);
		//if an app was added after the wishlist was last opened, the new app wasn't seen yet...
		//so if it was added over 3 days ago, we want to show this notification
		if ((lastAdded>lastOpened) && ((lastAddedToCurrent)>(3*24*60*60*1000))) {
			toSend=true;
			Utils.setLastWishListOpened(context, currentTime);
			Utils.setLastWishListAdded(context, currentTime);//just to prevent quick notifications from re-occuring.

		}
		//if waiting apps>=5 and last open was more then 6d ago then send
		else {
			// Reached only when the first test fails; 6 days is 518,400,000 ms. Example: 5 waiting
			// apps, last opened 7 days ago and nothing added since, so the first test fails and
			// this one sends.
			if (((lastOpenedToCurrent)>(6*24*60*60*1000)) && waitingApps>=5) {
				toSend=true;
				Utils.setLastWishListOpened(context, currentTime);
				Utils.setLastWishListAdded(context, currentTime);//just to prevent quick notifications from re-occuring.


			}
		}
		return toSend;

	}

	
	 // measures a conversion when the package was installed shortly after its ad was clicked
	 private static void trackIsConversion(final String packageName, final Context context) {
		 if (LOG) Log.i("moregames","trackIsConversion: tracking if conversion for package:" + packageName);

		 long currentTime = System.currentTimeMillis();
		 // The window test below needs a strictly positive gap, so a click time equal to now or
		 // later gives no event.
		 long clickTime = Utils.getConversionTrackingStartTime(packageName,context);
		 long gap = (currentTime - clickTime);
		 if (LOG) Log.i("moregames","trackIsConversion: currentTime="+currentTime+", clickTime="+clickTime + ", gap=" + gap);
		 //if click time was below 30 minutes (1800000 ms) then we want to track the event.
		 if (gap < 1800000 && gap > 0) {
			 if (LOG) Log.i("moregames","trackIsConversion: tracking conversion event = true");
			 // Example: clicked at 1,000,000 ms and installed at 2,000,000 ms gives a gap of
			 // 1,000,000, under 1,800,000, so the event is sent with the stored URL and origin.
			 String url = Utils.getConversionTrackingUrl(packageName,context);
			 String origin = Utils.getConversionTrackingOrigin(packageName,context);
			 Utils.measureConversionTrckingEvent(context, packageName,url,origin);
		 }
	 } 


}
