/*
 * Handles a choice in the installed-apps spinner of the top-apps screen. The chosen package name
 * is read from the row's view, sent as a pixel request and recorded as a recent app. If a
 * best-match view exists, it is reloaded from its first entry. Afterwards the spinner and the
 * selected row are removed and the ranked list is revealed.
 */
package com.evvinex.appartnerwidget;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.net.URLEncoder;

class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
	final SpinnerSetupRunnable setupRunnable;

	SpinnerItemSelectedListener(SpinnerSetupRunnable setupRunnable) {
		this.setupRunnable = setupRunnable;
	}

	@Override
	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
			long id) {
		// The name comes from the row's text view, not the adapter, so it depends on the row
		// layout holding txt_installed_app_package_name.
		TextView textView_packageName = (TextView)selectedItemView.findViewById(R.id.txt_installed_app_package_name);
		String selectedPackageName= textView_packageName.getText().toString();

		//if here, an app was selected for top apps, submit package name
		if ("".equals(selectedPackageName))
			return;
		else
		{
			setupRunnable.loadRunnable.listener.activity.logFlurryEvent("TOP_APPS_USER_CHOICE_SUBMITTED",selectedPackageName);
			if (AppFragment.LOG)
				Log.i("moregames", "submiting top app");
			try
			{
				// Set before the request is sent, so the flag stays true even if sending fails and
				// the catch below runs.
				AppFragment.isTopAppSubmitted= true;
				String urlString= "http://api.example/set_top_app?package_name=";
				// Encoding keeps characters such as spaces or & from breaking the query string.
				String urlParam= URLEncoder.encode(selectedPackageName, "UTF-8");
				Utils.sendPixel(urlString+ urlParam);
				Utils.addToRecentApps(setupRunnable.loadRunnable.listener.activity, selectedPackageName, null);
				if (Utils.bestMatchLayoutParts!= null)
				{
					AppWall context= setupRunnable.loadRunnable.listener.activity;
					// back to the first best match; showing it sets the arrows for the list
					Utils.bestMatchLayoutParts.currentApp = 0;
					Utils.loadBestMatch(context, context, AppWall.getOrigin(setupRunnable.loadRunnable.listener.activity), false);
					Utils.bestMatchLayoutParts.setArrowsClickable();
				}
			} catch(Exception e1)
			{
				e1.printStackTrace();
				setupRunnable.loadRunnable.listener.activity.logFlurryErrorEvent("Failed_Submitting_Top_App",e1);
			}
										
			String msg=setupRunnable.loadRunnable.listener.activity.getResources().getString(R.string.top_app_submitted);
			Utils.makeToast(msg,setupRunnable.loadRunnable.listener.activity);
			setupRunnable.loadRunnable.listener.linearLayout.removeView(setupRunnable.loadRunnable.listener.appsSpinner);
			setupRunnable.loadRunnable.listener.linearLayout.removeView(selectedItemView);
			// Reveals the list 500 ms after removing the spinner, without holding up the UI thread.
			final View topAppsList = setupRunnable.loadRunnable.listener.ll_top_apps_list;
			topAppsList.postDelayed(new Runnable() {
				@Override
				public void run() {
					topAppsList.setVisibility(View.VISIBLE);
				}
			}, 500);
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parentView) {

	}
}
