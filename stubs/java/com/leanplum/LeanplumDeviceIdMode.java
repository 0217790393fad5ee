// Plain stand-in for the Leanplum SDK, which is not served / not reachable here.
package com.leanplum;

public enum LeanplumDeviceIdMode {
    ADVERTISING_ID
}
