/*
 * Handles the package-removal broadcast by restarting LeanplumService; reading the action does not
 * change what happens.
 */
package com.evvinex.appartnerwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PackageRemovedReceiver extends BroadcastReceiver {
	private static Context context;
	static final boolean LOG = Utils.isLog();
	static final String packageInstalledStatus = "PACKAGE_INSTALLED";	
	static final String similarPackagesStatus = "SIMILAR_PACKAGES";
	static final String noSimilarStatus = "NO_SIMILAR";
	static final String errorStatus = "ERROR";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Logged even when LOG is off, unlike the other messages here.
		Log.i("moregames","package removed receiver called");
		
		try {

		String action = intent.getAction();

		// the result is not used; only a missing action ends up in the catch
		action.equals("android.intent.action.PACKAGE_REMOVED");
		} catch (Exception e) {
			if (LOG) Log.w("moregames", "package added name could not be fetched");	
		}
		
		//restart leanplum service
		try {
			// Runs whether or not reading the action threw above, so every removal broadcast
			// restarts the service.
			context.startService(new Intent(context, LeanplumService.class));
		} catch (Exception e) {
			if (LOG) Log.w("moregames", "could not restart leanplum service for updating packge");	
		}
		

		
	}
	

	
	

}
