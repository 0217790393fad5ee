/*
 * Runs Leanplum setup each time the service is started, then keeps running as a sticky service. It
 * reads a stored string-to-integer map through Utils.readHashmap and copies it into Leanplum user
 * attributes. If nothing is stored, it calls GetCategories.getCategories and starts Leanplum
 * without attributes on this run. A push customizer shapes each incoming Leanplum notification
 * from its extras. If package_name matches an installed launcher app, a generic notification
 * opening AppWall replaces the promotion. Otherwise the notification uses the pushed title, an
 * optional open_url, and a downloaded icon.
 */
package com.evvinex.appartnerwidget;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumDeviceIdMode;
import com.leanplum.LeanplumPushNotificationCustomizer;
import com.leanplum.LeanplumPushService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LeanplumService extends Service {
	
	/**
	 * Read once when the class loads; every Log.i call here checks it.
	 */
	static final boolean LOG = Utils.isLog();
	
	public LeanplumService() {

	}

	@Override
    public IBinder onBind(Intent intent) {
        // Binding yields no interface; all work happens in onStartCommand.
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// A null result means no stored map, so attributes stays null and the no-attribute
    	// Leanplum.start overload is used below.
    	HashMap<String, Integer> from_file = Utils.readHashmap(this);
    	Map<String, Object> attributes = null;

    	if (from_file != null){
    		
    		if(LOG) Log.i("moregames", "categories map : " + from_file.toString());
    		attributes = new HashMap<String, Object>();
    		for (String key : from_file.keySet()) {
    			// Auto-unboxing, so a null value stored in the map would throw
    			// NullPointerException here.
    			int currVal = from_file.get(key);
    			if(LOG) Log.i("moregames", "adding leanplum attribute : " + key + ", value: " + currVal);
    			attributes.put(key, currVal);
    		}
    		// The same map is passed again to Leanplum.start below.
    		Leanplum.setUserAttributes(attributes);
    	}
    	else{
    		GetCategories.getCategories(this);
    	}
    	
    	Leanplum.setAppIdForProductionMode("YOUR_LEANPLUM_APP_ID",
    			"YOUR_LEANPLUM_PRODUCTION_KEY");
    	LeanplumPushService.setGcmSenderId("YOUR_GCM_SENDER_ID");
    	// Leanplum calls this for each push and changes the supplied builder in place before the
    	// notification is shown.
    	LeanplumPushNotificationCustomizer customizer = new LeanplumPushNotificationCustomizer() {
			@Override
				public void customize(NotificationCompat.Builder builder,Bundle extras) {
				
				if (LOG) Log.i("moregames", "creating notification from leanplum");
				
				String title = (String) extras.get("title");
				 if (LOG) Log.i("moregames", "leanplum notification title: " + title);

				 String icon_url = (String) extras.get("icon_url");
				 if (LOG) Log.i("moregames", "leanplum notification icon_url: " + icon_url);

				 // When this is false the installed-package check is skipped and the promotional
				 // notification is always built.
				 Boolean to_notify = true;
				 String notify_package = "no_package";	 
				 try {
					 notify_package = (String) extras.get("package_name");
					 if (LOG) Log.i("moregames", "check if installed: " + notify_package);
					 
					 // A missing package_name disables the installed check and restores the
					 // sentinel value for logging.
					 if (notify_package == null)
					 {
						to_notify = false;
						notify_package = "no_package";
					 }

					 if (LOG) Log.i("moregames", "leanplum notification package_name: " + notify_package);
				 } catch (Exception ee) {
					 // Reached, for example, when the extra is not a String and the cast throws
					 // ClassCastException.
					 to_notify = false;
				 }
				 
				 String to_open_url = "";	 
				 try {
					 to_open_url = (String) extras.get("open_url");
					 if (LOG) Log.i("moregames", "open_url: " + to_open_url);
					 
					 if (to_open_url == null)
						 to_open_url = "";
				 } catch (Exception ee) {
					 // A non-String open_url also disables the installed check, and to_open_url
					 // stays empty.
					 to_notify = false;
				 }

				 final PackageManager pm = getApplicationContext().getPackageManager();
				 Intent intent_c=new Intent(Intent.ACTION_MAIN, null);
				 intent_c.addCategory(Intent.CATEGORY_LAUNCHER);

				 // Only apps with a launcher activity are listed.
				 List<ResolveInfo> launchables=pm.queryIntentActivities(intent_c, 0);
				 Collections.sort(launchables,
						 new ResolveInfo.DisplayNameComparator(pm));

				 // If the promoted package is already installed, show a generic notification opening the app wall instead
				 for (ResolveInfo resolveInfo : launchables) {
					 ActivityInfo activity = resolveInfo.activityInfo;
					 // Names are lower-cased, so a pushed package_name containing capitals, e.g.
					 // "com.Example.App", never matches.
					 String p_name = activity.applicationInfo.packageName.toLowerCase(Locale.ENGLISH);

					 if (to_notify && p_name.equals(notify_package))
					 {
						if (LOG) Log.i("moregames", "notification won't be sent due to installed package: " + notify_package);
						
						builder.setAutoCancel(true)
						.setSmallIcon(R.drawable.ic_launcher)
						.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher))
			           	.setContentTitle(getApplicationContext().getResources().getString(R.string.notification_title))
			           	.setContentText(getApplicationContext().getResources().getString(R.string.notification_text))
						.setWhen(0);
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							builder.setPriority(Notification.PRIORITY_MAX);
						
						Intent resultIntent = new Intent(getApplicationContext(), AppWall.class);
						resultIntent.putExtra("openFrom", "n");
						// FLAG_CANCEL_CURRENT cancels an existing matching PendingIntent so the
						// new extras are used.
						PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent,PendingIntent.FLAG_CANCEL_CURRENT);
						
						builder.setContentIntent(pending);
						// The early return skips the promotional title, URL and icon steps below.
						return;
					 }
				 }

				 builder.setContentTitle(title);
				 builder.setSmallIcon(R.drawable.ic_launcher);
				 builder.setWhen(0);
				 
				 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					builder.setPriority(Notification.PRIORITY_MAX);
				  
				 // Without open_url no content intent is set here, and the builder keeps whatever
				 // Leanplum supplied.
				 if (!to_open_url.equals(""))
				 {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(to_open_url));
					PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, i,PendingIntent.FLAG_CANCEL_CURRENT);
					
					builder.setContentIntent(pending);
				 }

				 // This download runs synchronously inside customize. A null icon_url makes new
				 // URL throw MalformedURLException, an IOException, so the launcher icon is used.
				 try {
					 URL url = new URL(icon_url);

					 HttpURLConnection connection = (HttpURLConnection)url.openConnection();
					 connection.setDoInput(true);
					 connection.connect();

					 InputStream input = connection.getInputStream();

					 // decodeStream returns null for data it cannot decode, which leaves no large
					 // icon.
					 Bitmap myBitmap = BitmapFactory.decodeStream(input);
					 input.close();
					 connection.disconnect();
					 builder.setLargeIcon(myBitmap);
				 }
				 catch (IOException e) {
					 builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher));
					 if (LOG) Log.i("moregames", "failed to set icon_url using default");
				 }
				 
			}
		};

		LeanplumPushService.setCustomizer(customizer);
				
		// The keys, sender id, customizer and device id mode are all set before Leanplum.start.
		Leanplum.setDeviceIdMode(LeanplumDeviceIdMode.ADVERTISING_ID);
    	
    	if (attributes == null || attributes.size() == 0)
    		Leanplum.start(this.getApplicationContext());
    	else
    		Leanplum.start(this.getApplicationContext(), attributes);
    	
    	// The system may recreate the service after killing it, which runs this setup again.
    	return START_STICKY;
    }

}
