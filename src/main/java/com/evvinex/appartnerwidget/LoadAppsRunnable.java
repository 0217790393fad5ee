/*
 * Loads the installed apps for the top-apps chooser on a worker thread, then posts
 * SpinnerSetupRunnable to the UI thread on success, or LoadFailedRunnable if setListData throws or
 * memory runs out.
 */
package com.evvinex.appartnerwidget;

class LoadAppsRunnable implements Runnable {
	final AppFragment.MyOnClickListener listener;

	LoadAppsRunnable(AppFragment.MyOnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			AppFragment.setListData(listener.customListViewValuesArr,listener.activity);
			listener.activity.runOnUiThread(new SpinnerSetupRunnable(this));
		} catch (RuntimeException e1) {
			listener.activity.runOnUiThread(new LoadFailedRunnable(this));
		} catch (OutOfMemoryError e) {
			listener.activity.runOnUiThread(new LoadFailedRunnable(this));
		}
	}
}
