// Stand-in for Flurry Analytics' FlurryAgent: not the real library. Nothing is sent anywhere; each
// call is only written to the log. Members are those that utils/FlurryHelper calls.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /**
     * The context and API key are ignored and no session is started, unlike Flurry's agent, which
     * begins a reporting session here.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "start session");
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "end session");
    }

    public static void setUserId(String userId) {
        Log.d(TAG, "user id " + userId);
    }

    public static void logEvent(String eventName) {
        Log.d(TAG, eventName);
    }

    public static void logEvent(String eventName, boolean timed) {
        Log.d(TAG, eventName + (timed ? " (timed)" : ""));
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.d(TAG, eventName + " " + parameters);
    }

    public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        Log.d(TAG, eventName + " " + parameters + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String eventName) {
        Log.d(TAG, "end " + eventName);
    }

    public static void endTimedEvent(String eventName, Map<String, String> parameters) {
        Log.d(TAG, "end " + eventName + " " + parameters);
    }
}
