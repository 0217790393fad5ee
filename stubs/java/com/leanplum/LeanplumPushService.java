// Plain stand-in for the Leanplum SDK's push service, which is not served / not reachable here.
// Only keeps what it is given; a test can take the customizer and hand it a push.
package com.leanplum;

import android.util.Log;

public final class LeanplumPushService {
    private static final String TAG = "LeanplumPushService";
    private static LeanplumPushNotificationCustomizer customizer;

    private LeanplumPushService() {
    }

    public static void setGcmSenderId(String senderId) {
        Log.i(TAG, "setGcmSenderId " + senderId);
    }

    public static synchronized void setCustomizer(LeanplumPushNotificationCustomizer c) {
        customizer = c;
        Log.i(TAG, "setCustomizer");
    }

    public static synchronized LeanplumPushNotificationCustomizer getCustomizer() {
        return customizer;
    }
}
