// Plain stand-in for the Fabric SDK, which is not served / not reachable here.
// Records that it was set up, in memory and to android.util.Log; reaches no network.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Fabric {
    private static final List<Object> kits = new ArrayList<Object>();
    private static boolean initialized;

    private Fabric() {
    }

    public static synchronized void with(Context context, Object... given) {
        initialized = true;
        kits.addAll(Arrays.asList(given));
        Log.i("Fabric", "with " + given.length + " kit(s)");
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized List<Object> getKits() {
        return new ArrayList<Object>(kits);
    }
}
