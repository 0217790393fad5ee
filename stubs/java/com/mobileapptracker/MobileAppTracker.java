// Plain stand-in for the MobileAppTracker attribution SDK, which is not served / not reachable here.
// Records what it is given in memory and to android.util.Log; reaches no network.
package com.mobileapptracker;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class MobileAppTracker {
    private static final MobileAppTracker instance = new MobileAppTracker();
    private static final List<String> events = new ArrayList<String>();

    private MobileAppTracker() {
    }

    public static MobileAppTracker getInstance() {
        return instance;
    }

    public void measureEvent(MATEvent event) {
        synchronized (MobileAppTracker.class) {
            events.add(event.getName());
        }
        Log.i("MobileAppTracker", "measureEvent " + event.getName());
    }

    public static synchronized List<String> getMeasuredEvents() {
        return new ArrayList<String>(events);
    }

    public static synchronized void clearMeasuredEvents() {
        events.clear();
    }
}
