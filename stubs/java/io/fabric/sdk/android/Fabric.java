// Plain stand-in for the Fabric SDK, which is not served / not reachable here.
// Records that it was set up to android.util.Log; reaches no network.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "with " + kits.length + " kit(s)");
    }
}
