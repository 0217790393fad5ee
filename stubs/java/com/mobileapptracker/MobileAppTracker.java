// Plain stand-in for the MobileAppTracker attribution SDK, which is not served / not reachable here.
// Records what it is given to android.util.Log; reaches no network.
package com.mobileapptracker;

import android.util.Log;

public final class MobileAppTracker {
    private static final MobileAppTracker instance = new MobileAppTracker();

    private MobileAppTracker() {
    }

    public static MobileAppTracker getInstance() {
        return instance;
    }

    public void measureEvent(MATEvent event) {
        Log.i("MobileAppTracker", "measureEvent " + event.getName());
    }
}
