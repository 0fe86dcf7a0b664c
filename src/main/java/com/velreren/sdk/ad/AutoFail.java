/*
 * Guards each positionId of a load-and-show with a delayed timeout on the main looper. AdBase arms
 * it before dispatching a request, and onError clears it; callers clear it for a show or click. If
 * the timer fires while still armed, it reports ad_error with TIMEOUT_CODE through the adapter's
 * onError.
 */
package com.velreren.sdk.ad;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-position guard of a load-and-show: armed when the request is dispatched, disarmed by a show,
 * a click or an error; still armed after TIMEOUT_MS, it reports a timeout through onError.
 */
public class AutoFail {
    public static final long TIMEOUT_MS = 15000;
    public static final int TIMEOUT_CODE = 408;
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Map<Integer, Runnable> ARMED = new HashMap<>();

    static void arm(AdBase ad, int adType, String adId, int positionId) {
        // Clearing first means a new request for a positionId replaces the old timer, even if its
        // adType differs.
        clear(positionId);
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // Removing itself before onError means onError's clear finds nothing left to
                // cancel.
                ARMED.remove(positionId);
                ad.onError(adType, adId, positionId, TIMEOUT_CODE, ad.getName() + " timed out: not shown, clicked or failed within " + TIMEOUT_MS + " ms");
            }
        };
        ARMED.put(positionId, timeout);
        HANDLER.postDelayed(timeout, TIMEOUT_MS);
    }

    public static void clear(int positionId) {
        Runnable timeout = ARMED.remove(positionId);
        if (timeout != null) {
            HANDLER.removeCallbacks(timeout);
        }
    }
}
