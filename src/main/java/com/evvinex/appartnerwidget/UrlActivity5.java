/*
 * Acts as a pass-through activity. onCreate records the link it was opened with in the static
 * clickUrl, and onStart logs a Flurry event with that link, then opens AppWall with the link as
 * intent data and finishes. onCreate must set clickUrl before onStart reads it.
 */
package com.evvinex.appartnerwidget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class UrlActivity5 extends Activity {
	public static String clickUrl;
	final static boolean LOG = Utils.isLog();
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
 
        super.onCreate(savedInstanceState);
    	try {

            Intent i = getIntent();
            // An intent without data throws on toString and falls into the catch.
            clickUrl = i.getData().toString();
        }
        catch (Exception e) {
        	// no link: a plain wall, not the last launch's link
        	clickUrl = null;
        }
	}
	
    @Override
    protected void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this); 
     }
    
	private void openAppWall() {
       Intent i = new Intent(this, AppWall.class);
       i.putExtra("openFrom", "u");
       // With no link, AppWall gets only the openFrom extra "u".
       if (clickUrl != null) i.setData(Uri.parse(clickUrl));
       startActivity(i);
       finish();

	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    // Initialises Flurry on every start before opening the session that onStop ends.
	    FlurryAgent.init(this, getResources().getString(R.string.flurry_app_id));
	    FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_app_id));
	    Map<String, String> articleParams = new HashMap<String, String>();
     	// A null clickUrl goes into the map as is.
     	articleParams.put("click_url", clickUrl);
     	FlurryAgent.logEvent("URL_Opened_With_More_Games", articleParams);
	
	    openAppWall();

	}



}
