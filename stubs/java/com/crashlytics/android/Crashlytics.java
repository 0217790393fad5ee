// Plain stand-in for the Crashlytics SDK, which is not served / not reachable here. Does nothing.
package com.crashlytics.android;

public class Crashlytics {
    public Crashlytics() {
    }
}
