/*
 * Runs on the UI thread after the installed apps load, turning the chooser button into a filled
 * spinner and opening it.
 */
package com.evvinex.appartnerwidget;

import android.content.res.Resources;
import android.view.WindowManager;

class SpinnerSetupRunnable implements Runnable {
	final LoadAppsRunnable loadRunnable;

	SpinnerSetupRunnable(LoadAppsRunnable loadRunnable) {
		this.loadRunnable = loadRunnable;
	}

	@Override
	public void run() {
		//if here, no problems.
		Resources res =loadRunnable.listener.activity.getResources();
		loadRunnable.listener.adapter = new AppDropDownCustomAdapter(loadRunnable.listener.activity, R.layout.installed_apps_spinner_row,loadRunnable.listener.customListViewValuesArr,res,"Select your favorite app");
		loadRunnable.listener.appsSpinner.setAdapter(loadRunnable.listener.adapter);
		// The spinner is inserted at the button's old index, so it keeps the button's place among
		// its siblings.
		int i= loadRunnable.listener.linearLayout.indexOfChild(loadRunnable.listener.chooseApps);
		loadRunnable.listener.linearLayout.removeViewAt(i);
		loadRunnable.listener.linearLayout.addView(loadRunnable.listener.appsSpinner,i);
		try {
			loadRunnable.listener.appsSpinner.performClick();
		} catch (WindowManager.BadTokenException e) {
			// the window may already be gone; the spinner can still be opened later
		}
		// The listener is attached only after the spinner is filled and opened.
		loadRunnable.listener.appsSpinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(this));
		
	}
}
