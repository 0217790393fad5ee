// Plain stand-in for the Flurry analytics SDK, which is not served / not reachable here.
// Records what it is given in memory and to android.util.Log; reaches no network.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static final List<Event> events = new ArrayList<Event>();
    private static int sessions;

    /** One logged event: its name and a copy of its params (null if none were given). */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params == null ? null : new HashMap<String, String>(params);
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private FlurryAgent() {
    }

    public static void init(Context context, String key) {
        Log.i(TAG, "init " + key);
    }

    public static synchronized boolean isSessionActive() {
        return sessions > 0;
    }

    public static synchronized void onStartSession(Context context, String key) {
        sessions++;
        Log.i(TAG, "onStartSession " + key);
    }

    public static synchronized void onEndSession(Context context) {
        if (sessions > 0) sessions--;
        Log.i(TAG, "onEndSession");
    }

    public static synchronized void logEvent(String name, Map<String, String> params) {
        events.add(new Event(name, params));
        Log.i(TAG, "logEvent " + name + " " + params);
    }

    public static synchronized List<Event> getLoggedEvents() {
        return new ArrayList<Event>(events);
    }

    public static synchronized void clearLoggedEvents() {
        events.clear();
    }
}
