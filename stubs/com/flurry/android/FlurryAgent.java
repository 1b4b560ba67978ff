/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which no registry
 * serves. It has only the members the game calls. Nothing is sent anywhere: the session state,
 * the events and the errors it is given are kept here and written to the log.
 */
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

    private static boolean logEnabled = true;
    private static String versionName;
    private static String userId;
    private static String apiKey;
    private static boolean sessionActive;
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setVersionName(String name) {
        versionName = name;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void init(Context context, String key) {
        apiKey = key;
        log("init version=" + versionName + " user=" + userId);
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    public static void onStartSession(Context context) {
        sessionActive = true;
        log("session started");
    }

    public static void onEndSession(Context context) {
        sessionActive = false;
        log("session ended");
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        String entry = eventId + " " + (parameters == null ? new HashMap<String, String>() : parameters);
        events.add(entry);
        log("event " + entry);
    }

    public static void onError(String errorId, String message, Throwable exception) {
        String entry = "error " + errorId + ": " + message;
        events.add(entry);
        Log.w(TAG, entry, exception);
    }

    /** The events and errors received so far, oldest first. */
    public static List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<String>(events);
        }
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        } else {
            Log.v(TAG, message);
        }
    }
}
