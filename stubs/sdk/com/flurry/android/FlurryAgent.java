// Stand-in for the Flurry analytics SDK, which cannot be had here: it only writes each call
// to the log (tag "FlurryAgent") and keeps the logged event names and the session state so a
// run and the tests can see them.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /** Names of the logged events, in order. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /** Parameters of each logged event, same order as {@link #events} (empty map when none). */
    public static final List<Map<String, String>> eventParams =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public static volatile boolean sessionOpen;

    private FlurryAgent() {
    }

    /**
     * Only logs the flag; unlike Flurry, later calls still log when it is false.
     */
    public static void setLogEnabled(boolean enabled) {
        Log.i(TAG, "setLogEnabled " + enabled);
    }

    public static void init(Context context, String key) {
        Log.i(TAG, "init " + key);
    }

    public static void onStartSession(Context context) {
        sessionOpen = true;
        Log.i(TAG, "onStartSession");
    }

    public static void onEndSession(Context context) {
        sessionOpen = false;
        Log.i(TAG, "onEndSession");
    }

    public static void logEvent(String name) {
        logEvent(name, null);
    }

    public static void logEvent(String name, Map<String, String> params) {
        Map<String, String> copy = params == null
                ? new HashMap<String, String>() : new HashMap<String, String>(params);
        synchronized (events) {
            events.add(name);
            eventParams.add(copy);
        }
        Log.i(TAG, "logEvent " + name + (params == null ? "" : " " + copy));
    }

    public static void endTimedEvent(String name) {
        Log.i(TAG, "endTimedEvent " + name);
    }

    /** For tests: forget everything recorded so far. */
    public static void reset() {
        synchronized (events) {
            events.clear();
            eventParams.clear();
        }
        sessionOpen = false;
    }
}
