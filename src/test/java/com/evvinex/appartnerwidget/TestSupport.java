package com.evvinex.appartnerwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import com.evvinex.appartnerwidget.adserver.AdServer;
import com.flurry.android.FlurryAgent;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Shared set-up of the tests: the ad server, and the app's statics that outlive a test. */
final class TestSupport {

	private TestSupport() {
	}

	static void reset() {
		// An earlier test's request tasks may still be running. They finish and post their results
		// on the old statics, before a result can meet the reset ones.
		FutureTask<Void> drained = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(drained);
		try {
			drained.get(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
		AdServer.start();
		AdServer.clearRequests();
		FlurryAgent.clearLoggedEvents();
		Utils.bestMatchRowView = null;
		Utils.bestMatchTitle = null;
		Utils.bestMatchAds = null;
		Utils.bestMatchLayoutParts = null;
		AppFragment.isTopAppSubmitted = false;
		Constants.PROD_AD_SERVING = "http://ads-reporting.example";
	}

	/** Runs the main looper until the condition holds, while other threads do their part. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.call());
	}

	/** Waits until the wall's best-match panel shows an app. */
	static void waitForBestMatch() throws Exception {
		waitFor(() -> Utils.bestMatchLayoutParts != null && Utils.bestMatchLayoutParts.appName.getText().length() > 0);
	}

	/** An ad for the wish list, with a store link. */
	static AppData appData(String title, String packageName, String id) {
		AppData a = new AppData("http://ads-reporting.example/images/icon.png", title, "market://details?id=" + packageName,
				"", "Install", "4.0", "", "", "Puzzle", packageName, "");
		a.setId(id);
		return a;
	}

	/** Installs an app with a launcher activity, 4 MB in size. */
	static void installLauncherApp(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.publicSourceDir = "/data/app/" + packageName + ".apk";
		PackageStats stats = new PackageStats(packageName);
		stats.codeSize = 3145728;
		stats.dataSize = 1048576;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		pm.addPackage(info, stats);
		ComponentName activity = new ComponentName(packageName, packageName + ".Main");
		pm.addActivityIfNotPresent(activity);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(activity, launcher);
	}

	/**
	 * Sends the broadcast to the one manifest receiver whose filter takes it, and returns that
	 * receiver's name (Robolectric leaves the data of manifest filters out of its own matching).
	 */
	static String broadcast(Intent intent) {
		Context app = RuntimeEnvironment.getApplication();
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		assertEquals(1, receivers.size());
		String name = receivers.get(0).activityInfo.name;
		app.sendBroadcast(new Intent(intent).setClassName(app, name));
		shadowOf(Looper.getMainLooper()).idle();
		return name;
	}

	/** Whether the server got a request starting with the given text. */
	static boolean requested(String prefix) {
		for (String r : AdServer.requests()) {
			if (r.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	static boolean flurryLogged(String name) {
		for (FlurryAgent.Event e : FlurryAgent.getLoggedEvents()) {
			if (e.name.equals(name)) {
				return true;
			}
		}
		return false;
	}
}
