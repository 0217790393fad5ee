/*
 * Takes a broadcast carrying a "referrer" extra and hands the intent to the mobile app tracker
 * first. It then logs an "app_installed" Flurry event with that referrer inside a session opened
 * and closed around the single event.
 */
package com.evvinex.appartnerwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.mobileapptracker.Tracker;

import java.util.HashMap;
import java.util.Map;

public class Receiver extends BroadcastReceiver {
	static final boolean LOG = Utils.isLog();
	
	@Override
	public void onReceive(Context context, Intent intent) {	
		
		if (LOG) Log.i("moregames", "receiver called");
		//pass the install referrer on to the mobile app tracker
		new Tracker().onReceive(context, intent);
		//log the referrer to flurry as well
		
		try {
			// Falls back to "no referrer" both when there are no extras and when the extra is
			// absent, so the event never carries null.
			String referrer = "no referrer";
			Bundle extras = intent.getExtras();
			if (extras != null) {
				referrer = extras.getString("referrer");
			}
			if (referrer==null) referrer="no referrer";
			if (LOG) Log.i("moregames", "Referrer is: " + referrer);
			// Opens a session just for this event; any exception from here on ends in the catch,
			// which only logs.
			FlurryAgent.onStartSession(context, context.getResources().getString(R.string.flurry_app_id));
			Map<String, String> articleParams = new HashMap<String, String>();
			articleParams.put("referrer", referrer);

			FlurryAgent.logEvent("app_installed", articleParams);
			FlurryAgent.onEndSession(context); 
		}
		catch (Exception e) {
			if (LOG) Log.w("moregames", "no referrer");
		}
		
		
		
	}

}
