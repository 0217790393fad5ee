// Plain stand-in for the Facebook app events SDK, which is not served / not reachable here.
// Records event names to android.util.Log; reaches no network.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String name) {
        Log.i("AppEventsLogger", "logEvent " + name);
    }
}
