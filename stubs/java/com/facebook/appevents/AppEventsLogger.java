// Plain stand-in for the Facebook app events SDK, which is not served / not reachable here.
// Records event names in memory and to android.util.Log; reaches no network.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    private static final List<String> events = new ArrayList<String>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String name) {
        synchronized (AppEventsLogger.class) {
            events.add(name);
        }
        Log.i("AppEventsLogger", "logEvent " + name);
    }

    public static synchronized List<String> getLoggedEvents() {
        return new ArrayList<String>(events);
    }

    public static synchronized void clearLoggedEvents() {
        events.clear();
    }
}
