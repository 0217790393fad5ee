// Plain stand-in for the MobileAppTracker attribution SDK's install-referrer receiver, which is
// not served / not reachable here. Records the "referrer" extra in memory and to android.util.Log.
package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Tracker extends BroadcastReceiver {
    private static String lastReferrer;

    public Tracker() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        synchronized (Tracker.class) {
            lastReferrer = referrer;
        }
        Log.i("Tracker", "referrer " + referrer);
    }

    /** The referrer last received (null where the intent had none). */
    public static synchronized String getLastReferrer() {
        return lastReferrer;
    }
}
