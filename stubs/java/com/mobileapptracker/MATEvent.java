// Plain stand-in for the MobileAppTracker attribution SDK, which is not served / not reachable here.
package com.mobileapptracker;

public class MATEvent {
    private final String name;

    public MATEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
