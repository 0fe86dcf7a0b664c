// Plain stand-in for the AnyThink ad SDK: an interstitial that loads, then on show reports itself shown and closed.
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;

public class ATInterstitial {
    private final String placementId;
    private ATInterstitialListener listener;
    private boolean ready;

    /**
     * The context is not kept here, while the real SDK uses it to load and show the ad.
     */
    public ATInterstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        AdError error = ATSDK.checkLoad(placementId);
        ATSDK.later(ATSDK.ANSWER_DELAY_MS, () -> {
            if (error != null) {
                listener.onInterstitialAdLoadFail(error);
            } else {
                ready = true;
                listener.onInterstitialAdLoaded();
            }
        });
    }

    public void show(Activity activity) {
        if (!ready) {
            return;
        }
        ready = false;
        ATAdInfo info = new ATAdInfo(placementId);
        ATSDK.later(ATSDK.ANSWER_DELAY_MS, () -> listener.onInterstitialAdShow(info));
        ATSDK.later(2 * ATSDK.ANSWER_DELAY_MS, () -> listener.onInterstitialAdClose(info));
    }
}
