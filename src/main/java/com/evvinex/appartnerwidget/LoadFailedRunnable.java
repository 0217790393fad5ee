/*
 * Runs on the UI thread after a failed app load: shows a toast and removes the chooser button, so
 * this screen offers no retry.
 */
package com.evvinex.appartnerwidget;

class LoadFailedRunnable implements Runnable {
	final LoadAppsRunnable loadRunnable;

	LoadFailedRunnable(LoadAppsRunnable loadRunnable) {
		this.loadRunnable = loadRunnable;
	}

	@Override
	public void run() {
		String msg="Failed to load applications.\nTry again later.";
		Utils.makeToast(msg, loadRunnable.listener.activity);
		loadRunnable.listener.linearLayout.removeView(loadRunnable.listener.chooseApps);
	}
}
