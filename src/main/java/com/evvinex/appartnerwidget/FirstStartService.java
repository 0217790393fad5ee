/*
 * When started, opens the store app's browsing screen and then the app's main screen, falling back
 * to the tutorial screen when the main activity cannot be found.
 */
package com.evvinex.appartnerwidget;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

public class FirstStartService extends Service {

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("appartnerwidget","FirstStartService: Started");

		Intent link = new Intent(android.content.Intent.ACTION_VIEW).setClassName(
			 	  "com.android.vending", "com.android.vending.AssetBrowserActivity").setData(Uri.parse("https://play.google.com/store/apps"));
		// Activities started from a service context need FLAG_ACTIVITY_NEW_TASK.
		link.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(link);
		} catch (ActivityNotFoundException e) {
			// no store app: the main screen still opens
			e.printStackTrace();
		}
		
		try{
		Intent myIntent = new Intent(this,MainActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Lets MainActivity tell that this service opened it.
		myIntent.putExtra("fromService", true);
		Log.i("appartnerwidget","FirstStartService: Starting MainActivity");
		startActivity(myIntent);
		}
		catch (ActivityNotFoundException e){
			e.printStackTrace();
			Intent myIntent = new Intent(this,tutorial.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(myIntent);
		}
		
		// The system does not restart the service after killing it; only a new start command runs
		// it again.
		return Service.START_NOT_STICKY;
	}


}
