// Plain stand-in for the MobileAppTracker attribution SDK's install-referrer receiver, which is
// not served / not reachable here. Records the "referrer" extra in memory and to android.util.Log.
package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tracker extends BroadcastReceiver {
    private static final List<String> referrers = new ArrayList<String>();

    public Tracker() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        synchronized (Tracker.class) {
            referrers.add(referrer);
        }
        Log.i("Tracker", "referrer " + referrer);
    }

    /** Every referrer received, in order (null where the intent had none). */
    public static synchronized List<String> getReferrers() {
        return new ArrayList<String>(referrers);
    }

    public static synchronized String getLastReferrer() {
        return referrers.isEmpty() ? null : referrers.get(referrers.size() - 1);
    }

    public static synchronized void clearReferrers() {
        referrers.clear();
    }
}
