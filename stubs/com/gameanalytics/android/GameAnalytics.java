/*
 * Stand-in for the GameAnalytics SDK (com.gameanalytics.android.GameAnalytics), which no registry
 * serves. It has only the members the game calls. Nothing is sent anywhere: the session state,
 * the design and error events it is given are kept here and written to the log.
 */
package com.gameanalytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GameAnalytics {

    private static final String TAG = "GameAnalytics";

    /** Severity given with error events. */
    public static final String ERROR_SEVERITY = "error";

    private static int debugLogLevel;
    private static String gameKey;
    private static String version;
    private static String userId;
    private static boolean sessionStarted;
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private GameAnalytics() {
    }

    public static void initialise(Context context, String key, String secretKey, String versionName) {
        gameKey = key;
        version = versionName;
        log("initialised version=" + version);
    }

    public static void setDebugLogLevel(int level) {
        debugLogLevel = level;
    }

    public static boolean isSessionStarted() {
        return sessionStarted;
    }

    public static void startSession(Context context) {
        sessionStarted = true;
        log("session started user=" + userId);
    }

    public static void stopSession() {
        sessionStarted = false;
        log("session stopped");
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void newDesignEvent(String eventId, float value, String area, float x, float y, float z) {
        String entry = "design " + eventId + " value=" + value + " area=" + area + " at " + x + "," + y + "," + z;
        events.add(entry);
        log(entry);
    }

    public static void newErrorEvent(String message, String severity) {
        String entry = severity + " " + message;
        events.add(entry);
        Log.w(TAG, entry);
    }

    /** The events received so far, oldest first. */
    public static List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<String>(events);
        }
    }

    private static void log(String message) {
        if (debugLogLevel > 0) {
            Log.i(TAG, message);
        } else {
            Log.v(TAG, message);
        }
    }
}
