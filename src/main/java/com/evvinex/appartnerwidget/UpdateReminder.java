/*
 * Runs as a started service that takes a market URL and an ad id from its intent extras. It pulls
 * the package name out of the URL and asks the ad server for a campaign for that package. It then
 * stores the first returned ad as an install-later reminder and posts a notification, passing the
 * count the store call returns. The network work runs on a background thread, while the Flurry
 * session around it is opened on the calling thread and closed right after the thread is started.
 * Events and failures, failures with stack traces, go to Flurry through a helper that logs from
 * its own thread.
 */
package com.evvinex.appartnerwidget;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateReminder extends Service {

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) 
	{
		boolean LOG = Utils.isLog();
		
		
		// If opening the session throws, Flurry is initialised instead and the work goes on; the
		// command ends early only when both calls fail.
		try {
			FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_app_id));
		}
		catch (Exception e) {
			try {
				FlurryAgent.init(this, getResources().getString(R.string.flurry_app_id));
			}
			catch (Exception e1) {
				e1.printStackTrace();
				logFlurryErrorEvent("Update_Reminder_Failed", e1);
				FlurryAgent.onEndSession(this); 
				// START_NOT_STICKY keeps the system from recreating the service after it is killed
				// unless a new start intent arrives.
				return START_NOT_STICKY;
			}
		}
			
		// the campaign request runs off the main thread
		new Thread(new Runnable() {
			@Override
			public void run() {
			try {
			if (LOG) Log.i("moregames","started update reminder service ");
			
			// A missing extras bundle throws here and is reported through the catch below as
			// Update_Reminder_Failed.
			Bundle bundle = intent.getExtras();
			String url = (String) bundle.get("url");
			String marketUrl = (String) bundle.get("marketUrl");
			if (LOG) Log.i("moregames","update reminder: market url: " + marketUrl);
			String dateTime = (String) bundle.get("dateTime");
			String id = (String) bundle.get("id");
			logFlurryEvent("Update_Reminder_Called",null, url);

			// An empty or missing market URL skips the lookup, so only Update_Reminder_Called is
			// logged.
			if (!((marketUrl==null)||(marketUrl.equals("")))) {
			
				if (LOG) Log.i("moregames","started update reminder service for market url:"+marketUrl);
				
				String packageName = getPackageName(marketUrl);
				if (LOG) Log.i("moregames","extracted package name:"+packageName);
				
				// A URL without an id parameter yields no package; stopSelf is called from the
				// worker thread and run returns.
				if ((packageName==null) || (packageName.equals(""))) {
					UpdateReminder.this.stopSelf();
					return;
				}

			    UserDetails.User u = Utils.getUser(UpdateReminder.this);
		    	// The ugroup value joins gender, age group and advertising id with no separators.
		    	String getCampaignUrl = Constants.getAdServingDomain() + "/get_campaign_for_package?package_name=" + 
		    			packageName +"&ad_id=" + id + "&origin=wid_" + Utils.getInstalledVersion(UpdateReminder.this) + "_exreminder&ugroup=" + u.gender +u.ageGroup +Utils.getGAID(UpdateReminder.this);
		    	
		    	JSONObject json = AppWall.readJsonFromUrl(getCampaignUrl);
		    	if (LOG) Log.i("moregames","got campaign from server:"+json.toString());
	    		JSONArray ads = json.getJSONArray("ads");
	    		// Only the first ad is used; an empty array throws into the catch, so no reminder
	    		// is stored.
	    		JSONObject jsonObject = (JSONObject) ads.get(0);
	    		AppData appData = new AppData(jsonObject);
			    // A logging failure is swallowed so it cannot stop the reminder from being stored.
			    try {
			    	logFlurryEvent("Received_AppData_From_Server", null, appData.click_url);	
			    }
			    catch (Exception e) {
			    	
			    }

			    
			    int adsNum = 
			    	Utils.storeInstalLaterReminder(UpdateReminder.this.getApplicationContext(), appData);
	    		Utils.createNotification(null,UpdateReminder.this.getApplicationContext() ,true, "Laterz", adsNum);
			}
			} 
			
			catch (Exception e) {
				e.printStackTrace();
				logFlurryErrorEvent("Update_Reminder_Failed", e);
			}
			}
		}).start();
			// Does not wait for the worker thread started above.
			FlurryAgent.onEndSession(this); 
			return START_NOT_STICKY;
	}

	public static String getPackageName(String marketUrl) {

		int startIndex=0;
		int endIndex=-1;

		String packageName = "";

		if (marketUrl.contains("?id=")) {
			//the id is the first query parameter
			startIndex = (marketUrl.indexOf("?id=")+4);
			packageName = marketUrl.substring(startIndex);

			endIndex = (packageName.indexOf("&"));
			if (endIndex>=0) packageName = packageName.substring(0, endIndex);

		}

		else if (marketUrl.contains("&id=")) {
			//the id follows other query parameters
			startIndex = (marketUrl.indexOf("&id=")+4);
			packageName = marketUrl.substring(startIndex);

			endIndex = (packageName.indexOf("&"));
			if (endIndex>=0) packageName = packageName.substring(0, endIndex);
		}


		return packageName;
	}
	
	// start a new thread for logging flurry event.
	protected void logFlurryEvent(final String event, final String titleSend, final String urlSend) {
		 (new Thread(new Runnable() {
		    	@Override
		    	public void run() {
			    try {
					Map<String, String> articleParams = new HashMap<String, String>();
					// A null title or url is left out of the map instead of being stored as a null
					// value.
					if (titleSend != null) articleParams.put("title", titleSend);
					if (urlSend != null) articleParams.put("url", urlSend);
					FlurryAgent.logEvent(event, articleParams);
			    } catch (Exception e) {

			     }
		     }
		    })).start();
	}
	/**
	 * Prefixes the event name with "ERROR:" and sends the whole stack trace as the "title"
	 * parameter; a null exception sends an empty trace.
	 */
	public void logFlurryErrorEvent(String eventName, Exception e) {
		String trace = "";
		if (e!=null) {
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			trace = writer.toString();
		}
		logFlurryEvent("ERROR:" + eventName, trace, null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

}
