// Plain stand-in for the AnyThink ad SDK: no network, no real ads; it only lets the project's code run.
package com.anythink.core.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

public class ATSDK {
    private static final String TAG = "ATSDK";
    /** How long a stand-in callback waits on the main looper, as a network answer would. */
    public static final long ANSWER_DELAY_MS = 300;
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static boolean networkLogDebug;
    private static String appId;
    private static String appKey;
    private static Map<String, Object> customMap;

    public static void setNetworkLogDebug(boolean debug) {
        networkLogDebug = debug;
    }

    /**
     * Here this only logs whether init has run; the real check also reports on the integrated
     * network adapters.
     */
    public static void integrationChecking(Context context) {
        Log.i(TAG, "integrationChecking: " + (appId == null ? "not initialised" : "initialised") + " in " + context.getPackageName());
    }

    /**
     * This only stores the id and key; the real SDK also starts its own setup here.
     */
    public static void init(Context context, String id, String key) {
        appId = id;
        appKey = key;
    }

    public static void initCustomMap(Map<String, Object> map) {
        customMap = map;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static Map<String, Object> getCustomMap() {
        return customMap;
    }

    /** The stand-in's answer to a load: an error when the SDK is not set up or the placement id is empty, else null. */
    public static AdError checkLoad(String placementId) {
        if (networkLogDebug) {
            Log.d(TAG, "load " + placementId);
        }
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            return new AdError("2002", "SDK not initialised: call ATSDK.init with an app id and key first");
        }
        if (placementId == null || placementId.isEmpty()) {
            return new AdError("3001", "placement id is empty");
        }
        return null;
    }

    /** Runs an answer later on the main looper. */
    public static void later(long delayMs, Runnable answer) {
        HANDLER.postDelayed(answer, delayMs);
    }
}
