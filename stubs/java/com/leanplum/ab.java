// Plain stand-in for the Leanplum SDK class that the timer task ae calls back into; the SDK is
// not served / not reachable here. The callback only logs a heartbeat; no network.
package com.leanplum;

import android.util.Log;

final class ab {
    // Named as the accessor that ae.run() calls.
    static void access$2700(ab owner) {
        owner.heartbeat();
    }

    private void heartbeat() {
        Log.i("Leanplum", "heartbeat");
    }
}
