// Plain stand-in for the Leanplum SDK, which is not served / not reachable here.
// Records what it is given in memory and to android.util.Log; reaches no network.
package com.leanplum;

import android.content.Context;
import android.util.Log;

import com.leanplum.callbacks.VariablesChangedCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Leanplum {
    private static final String TAG = "Leanplum";
    private static final Map<String, Object> userAttributes = new HashMap<String, Object>();
    private static final List<VariablesChangedCallback> pending = new ArrayList<VariablesChangedCallback>();
    private static boolean started;

    private Leanplum() {
    }

    public static void setAppIdForProductionMode(String id, String key) {
        Log.i(TAG, "setAppIdForProductionMode " + id);
    }

    public static synchronized void setUserAttributes(Map<String, Object> attributes) {
        if (attributes != null) userAttributes.putAll(attributes);
        Log.i(TAG, "setUserAttributes " + attributes);
    }

    public static void setDeviceIdMode(LeanplumDeviceIdMode mode) {
        Log.i(TAG, "setDeviceIdMode " + mode);
    }

    public static void start(Context context) {
        start(context, null);
    }

    /** Marks the SDK started and runs the handlers added before it. */
    public static void start(Context context, Map<String, Object> attributes) {
        List<VariablesChangedCallback> toRun;
        synchronized (Leanplum.class) {
            if (attributes != null) userAttributes.putAll(attributes);
            started = true;
            toRun = new ArrayList<VariablesChangedCallback>(pending);
            pending.clear();
            Log.i(TAG, "start " + attributes);
        }
        for (VariablesChangedCallback callback : toRun) {
            callback.variablesChanged();
        }
    }

    /** Runs the handler at once after start; before start, keeps it until start. */
    public static void addVariablesChangedHandler(VariablesChangedCallback callback) {
        synchronized (Leanplum.class) {
            if (!started) {
                pending.add(callback);
                return;
            }
        }
        callback.variablesChanged();
    }

    public static void track(String event) {
        Log.i(TAG, "track " + event);
    }

    public static synchronized boolean isStarted() {
        return started;
    }

    public static synchronized Map<String, Object> getUserAttributes() {
        return new HashMap<String, Object>(userAttributes);
    }

    /** Forgets everything recorded, as if the SDK was never started. */
    public static synchronized void reset() {
        userAttributes.clear();
        pending.clear();
        started = false;
    }
}
